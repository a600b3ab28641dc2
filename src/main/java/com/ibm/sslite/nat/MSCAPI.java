package com.ibm.sslite.nat;

/**
 * Interface to the native mscapi library encapsulating MSCAPI functions.  
 */
public class MSCAPI {

  /** <code>true</code> if MSCAPI functions not available */
  public static final boolean noMSCAPI;

  static {
    // A local is used because the final field must be assigned exactly once, which cannot be done
    // from both the try and the catch.
    boolean _noMSCAPI;
    try {
      Class cls = null;
      try {
        // Loading either browser-VM class skips the explicit library load, and noMSCAPI stays
        // false.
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
      // Any failure here, including UnsatisfiedLinkError or SecurityException from loadLibrary,
      // marks the native functions as unavailable.
      _noMSCAPI = true;
    }
    noMSCAPI = _noMSCAPI;
  }


  /**
   * Callers should test noMSCAPI first. Calling a native method whose library was never loaded
   * throws UnsatisfiedLinkError.
   */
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
    byte[] message,
    int  digestAlg,
    int signFlags)
    throws Exception;

  public native static byte[] verifyAndSign(
    String   certBlob,
    String   providerName,
    int      keySpec,
    byte[]   nonce,
    int      signFlags,
    int      errFlags,
    byte[]   additionalCerts)
    throws Exception;
    
  public native static byte[] getPrivateKey(
    String    dllName,
    String	  providerName,
    int       keySpec,
    byte[]    message)
    throws Exception;

  public native static byte[] addCertToStore(
    byte[] cert, 
    String provider, 
    String storeName, 
    int storeUserFlag,
    String storeLoc,
    int openStoreFlag)
    throws Exception;
  
  public native static void importKeyPair(
    String provider, 
    String keyName, 
    int spec, 
    byte[] items, 
    int openFlags, 
    int keyImportFlags, 
    byte[] r,
    byte[] s, 
    byte[] a, 
    byte[] b, 
    byte[] c4, 
    byte[] d)
    throws Exception;

  public native static void importKeyPairPwd(
    String provider,    
    String keyName,     
    int    keySpec,     
    byte[] userCert,    
    int    keyLen,      
    int    exp,         
    byte[] r,           
    byte[] s,           
    byte[] a,           
    byte[] b,           
    byte[] c4,          
    byte[] d1,          
    byte[] importBlob)  
    throws Exception;

  public native static void deleteCertFromStore(
    byte[] cert,
    byte[] storeLoc,
    int openStoreFlag)
    throws Exception;

  public native static void deleteKeyPair(
    String keyName,
    String provider)
    throws Exception;

  public native static byte[] generateKeyPair(
    String keyName,
    String provider,
    int keyLen,
    int keyUsage)
    throws Exception;

  // like generateKeyPair(), but with additional parameter 'fsoft'
  public native static byte[] generateKeyPairEx(
    String keyContainer,
    String provider,
    int keyLen,
    int keyUsage,
    boolean fsoft)
    throws Exception;

  public native static void setFriendlyName(
    String friendlyName,
    byte[] userCert,
    byte[] storeLoc,
    int openStoreFlag)
    throws Exception;

  public native static void setFlags(
    byte[] userCert,
    byte[] storeLoc,
    byte[] arg3,
    int arg4)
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
