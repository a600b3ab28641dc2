package com.ibm.terminal.tester.gui.dialog;

/**
 * Host, port and keystore type used to fetch a host's certificates and to save one of them.
 *
 */
public class HostInformation
{
    private String host;
    
    private int port;
    
    /**
     * Keystore type as the dialog shows it; TerminalPreferences accepts "PKCS12" and "JKS".
     */
    private String storeType;
    
    /**
     * Constructor.
     * 
     * @param host Host name or address.
     * @param port TLS port of the host.
     */
    public HostInformation(String host, int port)
    {
        this.host = host;
        this.port = port;
    }
    
    public String getHost()
    {
        return host;
    }
    
    public int getPort()
    {
        return port;
    }
    
    public String getStoreType()
    {
        return storeType;
    }
    
    public void setStoreType(String storeType)
    {
        this.storeType = storeType;
    }
}
