package com.ibm.hod5sslight;

/** class for native MSCAPI methods */
public class MSCAPI {
    /**
     * Name passed to System.loadLibrary, which maps it to the platform's library file name.
     */
    private static final String LIB = "mscapi";
    /**
     * True only when loading the native library threw. When a browser security class is found,
     * loading is skipped and this stays false.
     */
    public static final boolean noMSCAPI;
    public static native byte[] queryCerts(int storeFlags) throws Exception;
    public static native byte[] queryKeyPairs() throws Exception;
    public static native byte[] sign(String context, String container, int keyspec, byte[] certhash, int algo, int flags) throws Exception;
    public static native byte[] verifyAndSign(String defaultProvider, String container, int providerType, byte[] certhash, int algo, int keySpec, byte[] aux) throws Exception;
    public static native byte[] getPrivateKey(String context, String container, int keyspec, byte[] cert) throws Exception;
    public static native byte[] addCertToStore(byte[] x509, String storeName, String container, int keyspec, String context, int storeFlags) throws Exception;
    public static native void importKeyPair(String context, String container, int providerType, byte[] name, int keyspec, int keyLength, byte[] modulus, byte[] exponent1, byte[] exponent2, byte[] coefficient, byte[] privateExponent, byte[] w21) throws Exception;
    public static native void importKeyPairPwd(String context, String container, int providerType, byte[] name, int keyLength, int keyUsage, byte[] pwd, byte[] modulus, byte[] exponent1, byte[] exponent2, byte[] coefficient, byte[] privateExponent, byte[] w21) throws Exception;
    public static native void deleteCertFromStore(byte[] x509, byte[] context, int keyspec) throws Exception;
    public static native void deleteKeyPair(String context, String container) throws Exception;
    public static native byte[] generateKeyPair(String context, String container, int providerType, int keyspec) throws Exception;
    public static native void setFriendlyName(String context, byte[] store, byte[] certhash, int keyspec) throws Exception;
    public static native void setFlags(byte[] store, byte[] certhash, byte[] provinfo, int flags) throws Exception;
    public static native byte[] queryProviders() throws Exception;
    public static native byte[] generateRandom(String provider, int cb) throws Exception;
    public static native int getDLLVersion() throws Exception;
    // the native library is only loaded when no browser security classes are present
    static {
        boolean t;
        try {
            // The Netscape class is looked up first. The Microsoft class is tried only when that
            // lookup fails.
            Class c= null; try
            { c= Class.forName("netscape.security.PrivilegeManager"); }
            catch (Throwable ignore) {
                try {
                    c= Class.forName("com.ms.security.PermissionID");
                } catch (Throwable t2) {}
            }
            // Only when neither browser class exists is the library loaded here.
            if (c== null) System.loadLibrary(LIB);
            t= false;
        }
        catch (Throwable t2) { t= true; }
        noMSCAPI= t;
    }
}
