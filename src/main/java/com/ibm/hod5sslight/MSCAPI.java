/*
 * Declares static native entry points, backed by the "mscapi" library, for certificate stores, key
 * pairs, signing, providers and random data. A static initializer decides whether to load that
 * library and records the outcome in noMSCAPI before any native method can be called.
 */
package com.ibm.hod5sslight;

/** class for native MSCAPI methods */
public class MSCAPI {
    private static final String LIB = "mscapi";
    /**
     * Set once by the static initializer: true only when a Throwable escapes the lookups or the
     * library load, and false otherwise, including when a browser class was found and loading was
     * skipped.
     */
    public static final boolean noMSCAPI;
    public static native byte[] queryCerts(int storeFlags) throws Exception;
    public static native byte[] queryKeyPairs() throws Exception;
    public static native byte[] sign(String provider, String container, int keyspec, byte[] hash, int len, int algo) throws Exception;
    public static native byte[] verifyAndSign(String provider, String container, int keyspec, byte[] hash, int len, int algo, byte[] pwd) throws Exception;
    public static native byte[] getPrivateKey(String provider, String container, int keyspec, byte[] pwd) throws Exception;
    public static native byte[] addCertToStore(byte[] x509, String provider, String container, int keyspec, String label, int storeFlags) throws Exception;
    public static native void importKeyPair(String provider, String container, int keyspec, byte[] modulus, int keyLength, int publicExponent, byte[] privateExponent, byte[] prime1, byte[] prime2, byte[] exponent1, byte[] exponent2, byte[] coefficient) throws Exception;
    public static native void importKeyPairPwd(String provider, String container, int keyspec, byte[] modulus, int keyLength, int publicExponent, byte[] privateExponent, byte[] prime1, byte[] prime2, byte[] exponent1, byte[] exponent2, byte[] coefficient, byte[] pwd) throws Exception;
    public static native void deleteCertFromStore(byte[] serial, byte[] issuer, int storeFlags) throws Exception;
    public static native void deleteKeyPair(String provider, String container) throws Exception;
    public static native byte[] generateKeyPair(String provider, String container, int keyspec, int keyLength) throws Exception;
    public static native void setFriendlyName(String label, byte[] serial, byte[] issuer, int storeFlags) throws Exception;
    public static native void setFlags(byte[] flags, byte[] serial, byte[] issuer, int storeFlags) throws Exception;
    public static native byte[] queryProviders() throws Exception;
    public static native byte[] generateRandom(String provider, int cb) throws Exception;
    public static native int getDLLVersion() throws Exception;
    // the native library is only loaded when no browser security classes are present
    static {
        boolean t;
        try {
            // The Netscape class is tried first and the Microsoft class only if that lookup
            // throws, so c stays null only when neither class can be found.
            Class c= null; try
            { c= Class.forName("netscape.security.PrivilegeManager"); }
            catch (Throwable ignore) {
                try {
                    c= Class.forName("com.ms.security.PermissionID");
                } catch (Throwable t2) {}
            }
            // System.loadLibrary maps the name to a platform file, such as mscapi.dll on Windows,
            // and an UnsatisfiedLinkError here reaches the outer catch.
            if (c== null) System.loadLibrary(LIB);
            t= false;
        }
        catch (Throwable t2) { t= true; }
        // Assigning through the local t gives the final field exactly one assignment on every
        // path.
        noMSCAPI= t;
    }
}
