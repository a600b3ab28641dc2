package com.ibm.terminal.tester.gui.dialog;

/**
 * This class contains static variables related to the keystore used by the terminal tester. We read and store information about the
 * Customized Certificate Authorities trusted by the terminal.
 * 
 */
public class KeystoreConstants
{
    /**
     * JKS keystore type.
     */
    public static final String KEYSTORE_TYPE_JKS = "jks";
    
    /**
     * JKS keystore file.
     */
    public static final String JKS_KEYSTORE_FILE = "CustomizedCAs.jks";
    
    /**
     * JKS keystore password.
     */
    public static final String JKS_PASSWORD = "hodpwd";
    
    /**
     * PKCS12 keystore type.
     */
    public static final String KEYSTORE_TYPE_PKCS12 = "pkcs12";
    
    /**
     * PKCS12 keystore password.
     */
    public static final String PKCS12_PASSWORD = "hod";
    
    /**
     * PKCS12 keystore file.
     */
    public static final String PKCS12_KEYSTORE_FILE = "CustomizedCAs.p12";
}
