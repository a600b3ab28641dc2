/*
 * Declares static native entry points backed by a native mscapi library: certificate stores, key
 * pairs, signing, providers and random bytes. At class load it decides once whether that library
 * can be used. Results come back as byte arrays, ints, booleans or nothing, and every method
 * declares throws Exception. Checking noMSCAPI first avoids calling into a library that failed to
 * load.
 */
package com.ibm.sslite.nat;

/**
 * Interface to the native mscapi library encapsulating MSCAPI functions.  
 */
public class MSCAPI {

  /** <code>true</code> if MSCAPI functions not available */
  public static final boolean noMSCAPI;

  static {
    // A local is needed because a static final field must be assigned exactly once, which
    // assignments in both the try and the catch would not allow.
    boolean _noMSCAPI;
    try {
      Class cls = null;
      try {
        // If either probed security class is present, the library is not loaded here, yet noMSCAPI
        // still ends up false.
        cls = Class.forName("netscape.security.PrivilegeManager");
      }
      catch (Throwable t) {
        try {
          cls = Class.forName("com.ms.security.PermissionID");
        }
        catch (Throwable x) {
          cls = null;
        }
      }
      if (cls == null)
      {
        // Neither Netscape nor Microsoft JVM, load the library explicitly
        System.loadLibrary("mscapi");
      }
      _noMSCAPI = false;
    }
    catch (Throwable t) {
      // Any failure, including the UnsatisfiedLinkError that System.loadLibrary throws when the
      // library is not found, marks the functions unavailable.
      _noMSCAPI = true;
    }
    noMSCAPI = _noMSCAPI;
  }


  public native static byte[] queryCerts(int storeType)
    throws Exception;

  public native static byte[] queryCertsFromCSPs(int storeType,
                                                 String[] providerNames)
    throws Exception;

  public native static byte[] queryKeyPairs()
    throws Exception;

  public native static byte[] queryKeyPairsFromCSPs(String[] providerNames)
    throws Exception;

  public native static byte[] sign(
    String providerName,
    String keyName,
    int  keySpec,
    byte[] hash,
    int  len,
    int algId)
    throws Exception;

  /**
   * Same arguments as sign, plus a trailing password.
   */
  public native static byte[] verifyAndSign(
    String   providerName,
    String   keyName,
    int      keySpec,
    byte[]   hash,
    int      len,
    int      algId,
    byte[]   password)
    throws Exception;
    
  public native static byte[] getPrivateKey(
    String    providerName,
    String	  keyName,
    int       keySpec,
    byte[]    password)
    throws Exception;

  public native static byte[] addCertToStore(
    byte[] cert, 
    String provider, 
    String keyName, 
    int keySpec,
    String label,
    int storeType)
    throws Exception;
  
  public native static void importKeyPair(
    String provider, 
    String keyName, 
    int keySpec, 
    byte[] modulus, 
    int keyLen, 
    int exp, 
    byte[] d,
    byte[] p, 
    byte[] q, 
    byte[] dp, 
    byte[] dq, 
    byte[] qinv)
    throws Exception;

  /**
   * Same arguments as importKeyPair, plus a trailing password.
   */
  public native static void importKeyPairPwd(
    String provider,    
    String keyName,     
    int    keySpec,     
    byte[] modulus,     
    int    keyLen,      
    int    exp,         
    byte[] d,           
    byte[] p,           
    byte[] q,           
    byte[] dp,          
    byte[] dq,          
    byte[] qinv,        
    byte[] password)    
    throws Exception;

  public native static void deleteCertFromStore(
    byte[] serial,
    byte[] issuer,
    int storeType)
    throws Exception;

  public native static void deleteKeyPair(
    String provider,
    String keyName)
    throws Exception;

  /**
   * keyName comes before provider here, while generateKeyPairEx takes provider first and a keySpec
   * in place of keyUsage.
   */
  public native static byte[] generateKeyPair(
    String keyName,
    String provider,
    int keyLen,
    int keyUsage)
    throws Exception;

  // like generateKeyPair(), but with additional parameter 'exportable'
  public native static byte[] generateKeyPairEx(
    String provider,
    String keyName,
    int keySpec,
    int keyLen,
    boolean exportable)
    throws Exception;

  /**
   * Like deleteCertFromStore and setFlags, this picks the certificate by serial and issuer bytes
   * within the given store type.
   */
  public native static void setFriendlyName(
    String friendlyName,
    byte[] serial,
    byte[] issuer,
    int storeType)
    throws Exception;

  public native static void setFlags(
    byte[] flags,
    byte[] serial,
    byte[] issuer,
    int storeType)
    throws Exception;

  public native static byte[] queryProviders()
    throws Exception;

  public native static byte[] queryProvidersByType(int providerType)
    throws Exception;

  public native static byte[] generateRandom(String provider, int length)
    throws Exception;

  public native static int getDLLVersion ()
    throws Exception;

  public native static int getProviderType(String provider)
    throws Exception;

  public native static boolean nxPersonalHasPAP(String smartCardName, String provider) 
    throws Exception;

  public native static boolean nxPersonalIsHwToken(String arg1, String arg2) 
    throws Exception;
}
