package com.ibm.terminal.tester.gui.dialog;

/**
 * Holds the host information, certificate and alias of a keystore entry.
 *
 */
public class KeyStoreData
{
    
    /**
     * Contains the target host information.
     */
    HostInformation hostInfo;
    
    /**
     * The certificate and the alias are set on their own. Nothing here checks that they belong to
     * the same keystore entry.
     */
    private HostCertificate hostCertificate;
    
    private String alias;
    
    /**
     * Constructor.
     */
    public KeyStoreData()
    {
        
    }
    
    /**
     * Set the Host information to be used for the Host connection.
     * 
     * @param hostInfo Target host information.
     */
    public void setHostInfo(HostInformation hostInfo)
    {
        this.hostInfo = hostInfo;
    }
    
    /**
     * Accepts the Host keystore password; the value is not stored.
     * 
     * @param keyStorePwd Host keystore password.
     */
    public void setKeystorePwd(String keyStorePwd)
    {
    }
    
    /**
     * Gets the Host information to be used for establish a Host connection.
     * 
     * @return Host information.
     */
    public HostInformation getHostInformation()
    {
        // Returns whatever setHostInfo last stored, or null if it was never called.
        return hostInfo;
    }
    
    /**
     * Gets the host certificate
     * 
     * @return Host certificate.
     */
    public HostCertificate getHostCertificate()
    {
        return hostCertificate;
    }
    
    /**
     * Sets the host certificate.
     * 
     * @param hostCertificate Host certificate.
     */
    public void setHostCertificate(HostCertificate hostCertificate)
    {
        this.hostCertificate = hostCertificate;
    }
    
    /**
     * Gets the host alias.
     * 
     * @return Host alias
     */
    public String getAlias()
    {
        return alias;
    }
    
    /**
     * Sets the host alias.
     * 
     * @param alias Host alias.
     */
    public void setAlias(String alias)
    {
        this.alias = alias;
    }

}
