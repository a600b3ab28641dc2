package com.ibm.terminal.tester.gui.dialog;

import com.ibm.terminal.tester.common.properties.TerminalPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;

/**
 * Saves a host certificate into the customized-CA store of the chosen keystore type
 * (TerminalPreferences gives its file and password).
 *
 */
public class CertificateHandler
{
    private CertificateHandler()
    {
    }
    
    /**
     * Gets a handler for the certificates of the given host. The store type is read from the host
     * information of the data handed to saveCertificate.
     * 
     * @param hostInfo Host the certificates come from.
     * @return Certificate handler.
     */
    public static CertificateHandler getInstance(HostInformation hostInfo)
    {
        return new CertificateHandler();
    }
    
    /**
     * Stores the certificate under the alias of the given data. An existing store of the type is
     * loaded and added to; otherwise a new one is written, creating its folder if needed.
     * 
     * @param data Certificate, alias and host information (for the store type) to save.
     * @return true if the store was written, false on any failure.
     */
    public boolean saveCertificate(KeyStoreData data)
    {
        try
        {
            String storeType = data.getHostInformation().getStoreType();
            File file = new File(TerminalPreferences.getCertificateFilePath(storeType));
            char[] password = TerminalPreferences.getCertificatePassword(storeType).toCharArray();
            KeyStore keyStore = KeyStore.getInstance(storeType);
            if (file.exists())
            {
                FileInputStream in = new FileInputStream(file);
                try
                {
                    keyStore.load(in, password);
                }
                finally
                {
                    in.close();
                }
            }
            else
            {
                keyStore.load(null, password);
            }
            keyStore.setCertificateEntry(data.getAlias(), data.getHostCertificate().getCertificate());
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            try
            {
                keyStore.store(out, password);
            }
            finally
            {
                out.close();
            }
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }
}
