package com.ibm.hod5sslight;

import java.util.StringTokenizer;

/**
 * <code>SSLContext</code> encapsulates the information constant over 
 * virtual connections.
 * 
 */

public class SSLContext 
implements Cloneable
{
	/**
	 * An SSLite/HOD version in BCD.
	 */
    public static final int VERSION = 0x0144;
	/**
	 * An SSLite/HOD version string.
	 */
    public static final String RELEASE = "SSLite 3.24.7160 (HOD/Debug)";

    /**
     * A string to be displayed when a CL3 library is loaded.
     */
    public static final String CL_RELEASE = CL3.RELEASE;

    /**
     * Values of the connection timeout type.
     */
    public static final int CONNECTION_TIMEOUT = 0;
    public static final int SESSION_TIMEOUT = 1;
    public static final int CONNECT_TIMEOUT = 2;

    /**
     * If {@code true}, asynchronous connection handling is used.
     */
    public boolean asyncConnections;

    /**
     * If {@code true}, trusted certificate confirmation is used.
     */
    public boolean certificateConfirmation;

    /**
     * If {@code true}, certificate handling hooks are used.
     */
    public boolean certificateHandling;

    /**
     * If {@code true}, a server asks its clients for a certificate.
     */
    public boolean clientAuthentication;

    /**
     * If {@code true}, a server accepts a first record that is not SSL as a plain connection
     * (when handlePlainConnection agrees).
     */
    public boolean plainConnections;

    /**
     * If {@code true}, debugging output is generated.
     */
    public boolean debug;

    /**
     * Debug trace flags.
     */
    public int trace;

    /**
     * Context ID.
     */
    int context_id;
    private static int contextCounter = 0;
    private static synchronized int newContextId()
    {
        return contextCounter++;
    }

    /**
     * A version of SSLv2.
     */
    public boolean SSLv20 = false;
    
    /**
     * A version of SSLv3.
     */
    public boolean SSLv30 = true;
    
    /**
     * A version of TLS.
     */
    public boolean SSLv31 = true;

    /**
     * Returns the protocol version.
     */
    public final int getProtocolVersion()
    {return SSLv31 ? SSLSession.SSL_V_31 : (SSLv30 ? SSLSession.SSL_V_30 : (SSLv20 ? SSLSession.SSL_V_20 : 0));}

    /**
     * Enabled connection timeouts (ms).
     */
    int[] timeout = {0, 3600000, 120000};

    /**
     * A set of enabled cypher suite codes; by default those of {@code csDefault}.
     */
    short[] cs_list = SSLContext.csDefault;

    /**
     * A set of enabled compression method codes.
     */
    byte[] cm_list = SSLContext.cmEnabled;

    /**
     * An array of enabled compression method codes.
     */
    static final byte[] cmEnabled = {0};

    /**
     * An array of enabled compression method names.
     */
    static final String[] cmName = {"NULL"};

    /**
     * An array of enabled cipher suite codes.
     */
    static final short[] csEnabled = {
     4, 5, 47, 53, 9,-258, 10,-257, 51, 57,
    21, 22, 50, 56,102, 18, 19,100, 98, 3,
     8,  6,101, 20, 99, 17,  1,  2, 52, 58, 
    24, 26, 27, 23, 25,-232,-230,-229,-233,-231
    };

    /**
     * An array of cipher suite codes enabled by default: those of {@code csEnabled} without 
     * NULL encryption, anonymous and export suites.
     */
    static final short[] csDefault = {
     4, 5, 47, 53, 9,-258, 10,-257, 51, 57,
    21, 22, 50, 56,102, 18, 19,-232,-230,-229
    };

    /**
     * An array of enabled cipher suite names.
     */
    static String[] csName;

    /**
     * An array of enabled cipher suite names.
     */
    static 
    {
        String s = 
        		 "SSL_RSA_WITH_RC4_128_MD5 "
        		+"SSL_RSA_WITH_RC4_128_SHA "
        		+"SSL_RSA_WITH_AES_128_CBC_SHA "
        		+"SSL_RSA_WITH_AES_256_CBC_SHA "
                +"SSL_RSA_WITH_DES_CBC_SHA "
                +"SSL_RSA_FIPS_WITH_DES_CBC_SHA "
                +"SSL_RSA_WITH_3DES_EDE_CBC_SHA "
                +"SSL_RSA_FIPS_WITH_3DES_EDE_CBC_SHA "
                +"SSL_DHE_RSA_WITH_AES_128_CBC_SHA "
                +"SSL_DHE_RSA_WITH_AES_256_CBC_SHA "
                +"SSL_DHE_RSA_WITH_DES_CBC_SHA "
                +"SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA "
                +"SSL_DHE_DSS_WITH_AES_128_CBC_SHA "
                +"SSL_DHE_DSS_WITH_AES_256_CBC_SHA "
                +"SSL_DHE_DSS_WITH_RC4_128_SHA "
                +"SSL_DHE_DSS_WITH_DES_CBC_SHA "
                +"SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA "
                +"SSL_RSA_EXPORT1024_WITH_RC4_56_SHA "
                +"SSL_RSA_EXPORT1024_WITH_DES_CBC_SHA "
                +"SSL_RSA_EXPORT_WITH_RC4_40_MD5 "            // 3
                +"SSL_RSA_EXPORT_WITH_DES40_CBC_SHA "         // 8
                +"SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5 "        // 6
                +"SSL_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA "
                +"SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA "     // 20
                +"SSL_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA "
                +"SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA "     // 17
                +"SSL_RSA_WITH_NULL_MD5 "                     // 1
                +"SSL_RSA_WITH_NULL_SHA "                     // 2
                +"SSL_DH_anon_WITH_AES_128_CBC_SHA "          // 52
                +"SSL_DH_anon_WITH_AES_256_CBC_SHA "          // 58
	            +"SSL_DH_anon_WITH_RC4_128_MD5 "              // 24
	            +"SSL_DH_anon_WITH_DES_CBC_SHA "              // 26
	            +"SSL_DH_anon_WITH_3DES_EDE_CBC_SHA "         // 27
	            +"SSL_DH_anon_EXPORT_WITH_RC4_40_MD5 "        // 23
	            +"SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA "     // 25
	            +"SSL_IBM_DH_EKE_WITH_RC4_128_MD5 "           // -232
	            +"SSL_IBM_DH_EKE_WITH_DES_CBC_SHA "           // -230
	            +"SSL_IBM_DH_EKE_WITH_3DES_EDE_CBC_SHA "      // -229
	            +"SSL_IBM_DH_EKE_EXPORT_WITH_RC4_40_MD5 "     // -233
	            +"SSL_IBM_DH_EKE_EXPORT_WITH_DES40_CBC_SHA "; // -231
        SSLContext.csName = (String[])getTokens(s, null, false);
    }

    /**
     * Limits for timeouts (min secs & max secs).
     */
    private static final int[][] timeoutLimit = {{0, 3600}, {0, 24 * 3600}, {0, 10 * 60}};

    /**
     * A list of tokens associated with this context.
     */
    SSLToken[] tokens;

    /**
     * A number of tokens associated with this context.
     */
    int nTokens;


    /**
     * Constructs the new {@code SSLContext}.
     */
    public SSLContext()
    {
        CL3.rng(null, new byte[0], 0, 0);
        tokens = new SSLToken[2];
        context_id = newContextId();
    }

    /**
     * Returns a list of enabled cipher suites.
     * 
     * @return the string array containing cipher suite names 
     */
    public synchronized String[] getEnabledCipherSuites()
    {
        String[] csn = new String[this.cs_list.length];
        for (int i=0; i<this.cs_list.length; i++)
        {
            csn[i] = getCipherSuite(this.cs_list[i]);
        }
        return csn;
    }

    /**
     * Returns a list of step up cipher suites.
     * 
     * @return the string array containing cipher suite names 
     */
    public synchronized String[] getStepUpCipherSuites()
    {
        return null;
    }

    /**
     * Sets a list of accepted cipher suites.
     * 
     * @param  cs {@code String} containing the list of cipher suite codes to be used in the order 
     *            of preference, separated by whitespace
     * @exception  SSLRuntimeException 
     */
    public synchronized void setEnabledCipherSuites(String cs)
    throws SSLRuntimeException
    {
        this.cs_list = (short[])getTokens(cs, csName, false);
    }

    /**
     * Returns a list of supported compression methods.
     * 
     * @return the string array containing compression method names 
     */
    public synchronized String[] getEnabledCompressionMethods() 
    {
        return cmName;
    }

    /**
     * Sets the connection timeout.
     * 
     * <br>The {@code CONNECTION_TIMEOUT} is the inactivity time within a live 
     *        connection.
     * <br>The {@code SESSION_TIMEOUT} is time during session is considered 
     *        valid.
     * <br>The {@code CONNECT_TIMEOUT} is time during the connection must be 
     *        established.
     * <br>Zero timeout means no timeout.
     * 
     * @param  type    an integer defining the connection timeout type
     * @param  timeout an integer specifying the connection timeout (in seconds)
     * @exception  SSLRuntimeException 
     * @see    #CONNECTION_TIMEOUT
     * @see    #SESSION_TIMEOUT
     * @see    #CONNECT_TIMEOUT
     */
    public synchronized void setTimeout(int type, int timeout)
    throws SSLRuntimeException
    {
        if ( type < 0
            || type >= 3
            || timeout < SSLContext.timeoutLimit[type][0]
            || timeout > SSLContext.timeoutLimit[type][1]
        )
        throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
        this.timeout[type] = timeout * 1000;
    }

    /**
     * Returns the connection timeout.
     * 
     * @param  type an integer defining the connection timeout type
     * @return during how many seconds the connection context is remembered
     * @see    #CONNECTION_TIMEOUT
     * @see    #SESSION_TIMEOUT
     * @see    #CONNECT_TIMEOUT
     */
    public synchronized int getTimeout(int type)
    {
        if (type < 0 || type >= 3)
        throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
        return this.timeout[type] / 1000;
    }

    /**
     * Imports a token associated with this context.
     * 
     * @param  token an {@code SSLToken} to be imported
     */
    public synchronized void importToken(SSLToken token)
    {
        int i;
        if (token != null)
        {
            for (i=0; i<nTokens; i++)
            if (token == tokens[i]) break;
            if (i == nTokens)
            {
                if (tokens.length == nTokens)
                {
                    SSLToken[] s = new SSLToken[i+2];
                    System.arraycopy(tokens, 0, s, 0, i);
                    tokens = s;
                }
                tokens[nTokens++] = token;
            }

            byte[] b;
            if ((b = token.random(32)) != null)
            {
                CL3.rngSeed(null, b, 0, 32);
            }
        }
        updated = true;
    }

    /**
     * Removes a token from the list of tokens associated with this context.
     * 
     * @param  token an {@code SSLToken} to be removed
     */
    public synchronized void removeToken(SSLToken token)
    {
        if (token != null)
        {
            for (int i=0; i<nTokens; i++)
            if (token == tokens[i])
            {
                if (i != --nTokens)
                {
                    System.arraycopy(tokens, i+1, tokens, i, nTokens-i);
                }
                return;
            }
        }
        throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    }

    /**
     * Is the context updated ?
     */
    boolean updated;

    /**
     * Handles the peer time.
     * 
     * @param  correlator an {@code Object} identifying the peer 
     * @param  time the peer time
     */
    protected void handlePeerTime(Object correlator, long time) 
    {
        if (this.debug) System.out.println("SSLContext: handlePeerTime[" + correlator + "]");
    }
    
    /**
     * Handles a new session (SSL_SESSION_ID_HIT only).
     * 
     * @param  correlator an {@code Object} identifying the peer 
     * @param  session an {@code SSLSession} whose {@code id} identifies the peer session (externalized)
     * @return whether to remember the session
     */
    protected boolean handleSession(Object correlator, SSLSession session) 
    {
        if (this.debug) System.out.println("SSLContext: handleSession[" + correlator + "]");
        return true;
    }
    
    /**
     * Handles a new connection (SSL_SESSION_ID_HIT only).
     * 
     * @param  correlator an {@code Object} identifying the peer 
     * @param  session an {@code SSLSession} whose {@code id} identifies the peer session (externalized)
     * @param  masterSecret an array containing the master secret 
     * @return whether to remember the session
     */
    protected boolean handleConnection(Object correlator, SSLSession session, byte[] masterSecret) 
    {
        if (this.debug) System.out.println("SSLContext: handleConnection[" + correlator + "]");
        return true;
    }
    
    /**
     * Handles the peer certificate if no suitable issuer is found.
     * 
     * @param  correlator an {@code Object} identifying the peer 
     * @param  cert an {@code SSLCert} describing the peer certificate
     * @return whether to accept the certificate
     */
    protected boolean handlePeerCertificate(Object correlator, SSLCert cert) {
        if (this.debug) System.out.println("SSLContext: handlePeerCertificate[" + correlator + "]");
        return false;
    }

    /**
     * Handles the trusted peer certificate.
     * 
     * @param  correlator an {@code Object} identifying the peer 
     * @param  cert an {@code SSLCert} describing the peer certificate
     * @return whether to accept the certificate
     */
    protected boolean confirmPeerCertificate(Object correlator, SSLCert cert) 
    {
        if (this.debug) System.out.println("SSLContext: confirmPeerCertificate[" + correlator + "]");
        return true;
    }
    
    /**
     * Handles the peer certificate if it is invalid.
     * 
     * @param  correlator an {@code Object} identifying the peer 
     * @param  peersCert an {@code SSLCert} describing the peer certificate
     * @param  invalidCert an {@code SSLCert} describing the invalid peer certificate
     * @param  exception an {@code SSLRuntimeException} thrown for the invalid peer certificate
     * @return whether to accept the invalid peer certificate
     */
    protected boolean handleInvalidPeerCertificate(Object correlator, SSLCert peersCert, SSLCert invalidCert, SSLRuntimeException exception) 
    {
        if (this.debug) System.out.println("SSLContext: handleInvalidPeerCertificate[" + correlator + "]");
        return false;
    }
    
    /**
     * Handles non-anonymous session with no peer certificate requested or received.
     * 
     * @param  correlator an {@code Object} identifying the peer 
     * @return whether to proceed with non-anonymous session without peer certificate
     */
    protected boolean handleNoPeerAuthentication(Object correlator) 
    {
        if (this.debug) System.out.println("SSLContext: handleNoPeerAuthentication[" + correlator + "]");
        return false;
    }
    
    /**
     * Handles a connection whose first record is not SSL (only with {@code plainConnections}).
     * 
     * @param  correlator an {@code Object} identifying the peer 
     * @return whether to go on with the connection as plain text
     */
    protected boolean handlePlainConnection(Object correlator) 
    {
        if (this.debug) System.out.println("SSLContext: handlePlainConnection[" + correlator + "]");
        return false;
    }
    
    /**
     * Handles a confirmation for a local certificate.
     * 
     * @param  correlator an {@code Object} identifying the peer 
     * @param  certificates an {@code SSLCert} array to be confirmed
     * @return the {@code SSLCert} confirmed or {@code null}
     */
    protected SSLCert confirmCertificate(Object correlator, SSLCert[] certificates) 
    {
        if (this.debug) System.out.println("SSLContext: confirmCertificate[" + correlator + "]");
        return certificates[0];
    }
    
    /**
     * Handles a query for a local certificate if no suitable certificate is found.
     * 
     * @param correlator an {@code Object} identifying the peer
     * @param dt an array of distinguished names encoded as per X.509
     * @param dtOffset an offset in the above array
     * @param dtLength a length of the available data in the above array
     * @param ka requested key agreement method
     * @param exportable whether a local certificate should be exportable
     * @return an {@code SSLCert} object describing the found certificat or {@code null}
     */
    protected SSLCert handleCertificate(Object correlator, byte[] dt, int dtOffset, int dtLength, int ka, boolean exportable) 
    {
        if (this.debug) System.out.println("SSLContext: handleCertificate[" + correlator + "]");
        return null;
    }

    /**
     * Handles a request for a new session ID and key shares for DH_EKE key exchange.
     * 
     * @param  correlator an {@code Object} identifying the peer 
     * @return an array of byte arrays containing the client's session ID, client's DH share of the key and server's DH share of the key  
     */
    protected byte[][] handleSecret(Object correlator) {
        if (this.debug) System.out.println("SSLContext: handleSecret[" + correlator + "]");
        return null;
    }
    
    /**
     * Handles a request for the server's key share for DH_EKE key exchange coming in the client hello message.
     * 
     * @param  correlator an {@code Object} identifying the peer 
     * @param  sid the session ID renegotiated by the client
     * @return an array of byte arrays containing the client's or server's DH share of the key  
     */
    protected byte[] handlePeerSecret(Object correlator, byte[] sid) 
    {
        if (this.debug) System.out.println("SSLContext: handlePeerSecret[" + correlator + "]");
        return null;
    }
    
    /**
     * Verifies a peer certificate.
     * 
     * @param  correlator an {@code Object} identifying the peer 
     * @param  cert an {@code SSLCert} to verify
     * @param  server a server indicator
     * @return whether the certificate is OK
     * @exception SSLRuntimeException
     */
    protected synchronized boolean verify(Object correlator, SSLCert cert, boolean server) throws SSLRuntimeException {
        SSLCert signee;
        SSLRuntimeException exception;
        for (int i=0; i<nTokens; i++) {
            if (tokens[i].verify(cert, server)) {
                signee = cert;
                do {
                    try {
                        signee.valid(true);
                    } catch (SSLRuntimeException invalid) {
                        if (invalid.reason == SSLRuntimeException.WRONG_FORMAT
                            || !handleInvalidPeerCertificate(correlator, cert, signee, invalid)
                        ) throw invalid;
                    }
                    if (signee.isRevoked()) {
                        exception = new SSLRuntimeException(SSLRuntimeException.CERT_REVOKED);
                        if (!handleInvalidPeerCertificate(correlator, cert, signee, exception)) throw exception;
                    }
                } while (signee.signer != signee && (signee = signee.signer) != null);
                return confirmPeerCertificate(correlator, cert);
            }
        }
        if ( cert.isRevoked()
             && !handleInvalidPeerCertificate(correlator, cert, cert, exception = new SSLRuntimeException(SSLRuntimeException.CERT_REVOKED))
        ) throw exception;
        return handlePeerCertificate(correlator, cert);
    }

    /**
     * Gets a private certificate.
     * 
     * @param  correlator an {@code Object} identifying the peer 
     * @param  dt an array of distinguished names encoded as per X.509
     * @param  dtOffset an offset in the above array
     * @param  dtLength a length of the available data in the above array
     * @param  ka requested key agreement method
     * @param  exportable whether for export
     * @return an {@code SSLCert} describing a private certificate
     */
    protected synchronized SSLCert getPrivateCertificate(Object correlator, byte[] dt, int dtOffset, int dtLength, int ka, boolean exportable) {
        SSLCert chain;
        SSLCert[] tmp = null, all = null;
        do {
            updated = false;
            for (int i=0; i<nTokens; i++)
            try {
                if (certificateConfirmation) {
                    if ( (tmp = tokens[i].getPrivateCertificates(dt, dtOffset, dtLength, ka, dt == null)) != null) {
                        if (all == null) {
                            all = tmp;
                        } else {
                            int len;
                            System.arraycopy(all, 0, all = new SSLCert[(len = all.length) + tmp.length], 0, len);
                            System.arraycopy(tmp, 0, all, len, tmp.length);
                        }
                    }
                } else {
                    if ( (chain = tokens[i].getPrivateCertificate(ka, exportable, dt == null)) != null) {
                        return chain;
                    }
                }
            } catch (Exception exception) {}
            if (all != null) return confirmCertificate(correlator, all);
            if ((chain = handleCertificate(correlator, dt, dtOffset, dtLength, ka, exportable)) != null) return chain;
        } while (updated);
        return null;
    }
    
  
    /**
     * Creates a clone of this object.
     * 
     * @return the clone
     */
    @Override
    public Object clone() 
    throws CloneNotSupportedException
    {
        SSLContext ret = (SSLContext)super.clone();
        ret.timeout = this.timeout.clone();
        ret.tokens = this.tokens.clone();
        return ret;
    }

    /**
     * Returns an array of tokens parsed from a string.
     * 
     * @param  s {@code String} containing tokens separated by whitespace
     * @param  tokens an array of {@code String}s used to search for a token
     * @param  isCipherSuite not used
     * @return an array of {@code String}s or {@code short}s depending on the type of request
     * @exception  SSLRuntimeException if a parsing error occurs
     */
    static final Object getTokens(String s, String[] tokens, boolean isCipherSuite)
    {
        boolean found;
        String token;
        StringTokenizer st = new StringTokenizer(s);
        int i, j, k, n;
        if ((n = st.countTokens()) <= 0)
        throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
        String[] tks = null;
        short[] cs = null;
        if (tokens == null)
        {
            tks = new String[n];
        }
        else 
        {
            cs = new short[n];
        }
        for (k=i=0; i<n; i++)
        {
            token = st.nextToken();

            if (tokens != null)   // a token list
            {
                if (token.startsWith("TLS"))
                {
                    token = "SSL" + token.substring(3);
                }
                for (found=false, j=0; !found && j<tokens.length; j++)
                {
                    if (found = token.equals(tokens[j]))
                    {
                        cs[k] = SSLContext.csEnabled[j];
                        // a repeated suite is dropped
                        int m;
                        for (m=k; --m>=0; )
                        {
                            if (cs[m] == cs[k]) break;
                        }
                        if (m < 0) k++;
                    }
                }
                if (!found)
                {
                    throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
                }
            }
            else tks[i] = token;
        }
        if (tokens == null)
        {
            return tks;
        }
        else 
        {
            if (k < n)
            {
                short[] cs1 = new short[k];
                System.arraycopy(cs, 0, cs1, 0, k);
                cs = cs1;
            }
            return cs;
        }
    }

    /**
     * Returns the name of an enabled cipher suite.
     * 
     * @param  cs a code of the cipher suite
     * @return the name of the cipher suite or "<UNKNOWN>" if this cipher suite is unknown
     */
    static final String getCipherSuite(short cs)
    {
        int i;
        for (i=0; i<SSLContext.csEnabled.length; i++)
        {
            if (cs == SSLContext.csEnabled[i]) 
            return csName[i];
        }
        return "<UNKNOWN>";
    }
}
