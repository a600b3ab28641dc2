package com.ibm.terminal.tester.gui.dialog;

import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.swing.SwingWorker;

/**
 * Fetches the certificate chain a host presents in a TLS handshake, off the event thread. get()
 * returns the chain as a list of HostCertificate, the host's own certificate first; a failure
 * reaches the caller as the ExecutionException of get().
 *
 */
public class CertificateWorker extends SwingWorker<List<HostCertificate>, Void>
{
    private HostInformation hostInfo;
    
    /**
     * Constructor.
     * 
     * @param hostInfo Host and port to connect to.
     */
    public CertificateWorker(HostInformation hostInfo)
    {
        this.hostInfo = hostInfo;
    }
    
    @Override
    protected List<HostCertificate> doInBackground() throws Exception
    {
        ChainRecorder recorder = new ChainRecorder();
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { recorder }, null);
        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(hostInfo.getHost(), hostInfo.getPort());
        try
        {
            socket.startHandshake();
        }
        finally
        {
            socket.close();
        }
        return recorder.certs;
    }
    
    /**
     * Records the chain the server presents and accepts it without judging it: the user is the one
     * deciding whether to trust it.
     */
    private static class ChainRecorder extends X509ExtendedTrustManager
    {
        private List<HostCertificate> certs = new ArrayList<HostCertificate>();
        
        public void checkServerTrusted(X509Certificate[] chain, String authType)
        {
            certs.clear();
            for (X509Certificate c : chain)
            {
                certs.add(new HostCertificate(c));
            }
        }
        
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
        {
            checkServerTrusted(chain, authType);
        }
        
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
        {
            checkServerTrusted(chain, authType);
        }
        
        public void checkClientTrusted(X509Certificate[] chain, String authType)
        {
        }
        
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
        {
        }
        
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
        {
        }
        
        public X509Certificate[] getAcceptedIssuers()
        {
            return new X509Certificate[0];
        }
    }
}
