package com.ibm.hod5sslight;

import java.io.IOException;

// Client side of an SSL connection.

class SSLClient extends SSLConnection {

    /**
     * CLIENT: The server requested a client certificate.
     */
    static final int CERT_REQ = 0x20;

    /**
     * CLIENT: A hello request from the server is accepted.
     */
    static final int HELLO_REQ = 0x40;

    /**
     * CLIENT: End of last message in server handshake.
     */
    static final int HELLO_DONE = 0x80;

    //************************
    // SSLv3.
    //************************

    /**
     * Static DH parameters with a 64-byte (512-bit) prime.
     */
    static CL3 DHParam64;

    /**
     * Static DH parameters with a 128-byte (1024-bit) prime.
     */
    static CL3 DHParam128;

    /**
     * Gets static DH parameters with the given prime size.
     *
     * @param size byte size of the prime.
     */
    private static synchronized CL3 getDHParam(final int size) {
        // Create DH spec.
        final CL3 result;
        if (size == 64) {
            result = DHParam64 = CL3.dhParamGen(CL3.DH_SHARED_PARAMS_512);
        } else {
            result = DHParam128 = CL3.dhParamGen(CL3.DH_SHARED_PARAMS_1024);
        }

        return result;

    }

    //*************************************************
    // Connection methods.
    //*************************************************

    /**
     * Server port.
     */
    private int server_port;

    /**
     * Authenticating to the server.
     */
    private boolean auth;

    /**
     * Installs a new context and starts a handshake immediately.
     */
    synchronized int install(final SSLContext newContext) {

        // A new context is only installed once the handshake is complete.
        if (newContext != null && handshake_state != HELLO_REQ)
            return 0;

        state = OPENING;
        handshake_state = HELLO;

        if (newContext != null) {
            context = newContext;
            SSLSession.uninstall(session, this, true);
        }

        // Allocate empty session for the client handshake.
        session = SSLSession.allocate(context, peer, server_port, context.timeout[SSLContext.SESSION_TIMEOUT]);

        return sendClientHello();

    }

    /**
     * ALERT protocol.
     */
    int alert(final int level, final int desc) {
        if (context.debug) System.out.println(">> alert.");

        return SSLException.HANDSHAKE_FAILURE;
    }

    //*************************
    // HANDSHAKE protocol.
    //*************************

    /**
     * HANDSHAKE: This method is called when the channel receives a protocol message.
     *
     * @param msg   message buffer.
     * @param type  message type.
     * @param off   message offset in the buffer.
     * @param len   length of the handshake message including the header.
     * @param ver   record protocol version, 0 for V2.
     * @return 0 if OK, -1 or alert if failed.
     */
    int handshake(final byte[] msg, final byte type, final int off, final int len, final int ver) {
        if (context.debug)
            System.out.println(">> handshakeV" + (ver == 0 ? "2" : "3") + " type = " + type);

        if (ver == 0) {

            // Only four server handshake messages are handled in V2.
            try {
                switch (type) {
                    case 4:
                        if ((handshake_state & HELLO) != 0)
                            return serverHelloV2(msg, off, len);
                        break;
                    case 5:
                        if ((handshake_state & 4) != 0)
                            return serverVerifyV2(msg, off, len);
                        break;
                    case 6:
                        if ((handshake_state & FINISHED) != 0)
                            return serverFinishedV2(msg, off, len);
                        break;
                    case 7:
                        if ((handshake_state & CERT_REQ) != 0)
                            return serverRequestCertificateV2(msg, off, len);
                        break;
                    default:
                        break;
                }
            } catch (Throwable t) {
            }

            return -1;

        } else {

            switch (type) {
                case 0:
                    if (context.debug)
                        System.out.println(">> helloRequest.");

                    // Ignore in the middle of a handshake.
                    if ((handshake_state & HELLO_REQ) != 0) {
                        try {
                            in.renegotiate(null);
                        } catch (Exception e) {
                        }
                    }

                    return 0;
                case 2:
                    if ((handshake_state & HELLO) != 0)
                        return serverHello(msg, off, len);
                    break;
                case 11:
                    if ((handshake_state & 5) != 0)
                        return serverCertificate(msg, off, len);
                    break;
                case 12:
                    if ((handshake_state & 9) != 0)
                        return serverKeyExchange(msg, off, len);
                    break;
                case 13:
                    if ((handshake_state & CERT_REQ) != 0)
                        return serverCertificateRequest(msg, off, len);
                    break;
                case 14:
                    if ((handshake_state & HELLO_DONE) != 0)
                        return serverHelloDone(msg, off, len);
                    break;
                case 20:
                    if ((handshake_state & FINISHED) != 0) {
                        final int result;
                        if ((result = finished(msg, off, len)) != 0) return result;

                        // Install the session in the context.
                        reset();
                        handshake_state = HELLO_REQ;
                        SSLSession.install(session, this);

                        return 0;
                    }
                    break;
                default:
                    break;
            }
        }

        return SSLException.UNEXPECTED_MESSAGE;
    }

    /**
     * HANDSHAKE: SSLv3.
     * This sub-protocol applies only to some key exchange methods,
     * including Diffie-Hellman and RSA.
     */
    private int serverKeyExchange(final byte[] msg, final int off, final int len) {
        if (context.debug) System.out.println(">> serverKeyExchange.");

        int end = len - 4;
        int pos = off + 4;

        // Count the key parameters: two for RSA, three for DH.
        int i = 0;
        final int param_cnt = (SSLConnection.getCS(session.cipher_suite) & 0xf00) == 256 ? 2 : 3;
        int l;
        while (end >= 3 && (l = CL3.msbf2(msg, pos)) != 0) {
            pos += 2 + l;
            end -= 2 + l;
            if (++i >= param_cnt) break;
        }

        if (i != param_cnt)
            return SSLException.ILLEGAL_PARAMETER;

        // The end of the key exchange parameters.
        key_exchange = CL3.importKey(CL3.TLS, msg, off + 4, pos - (off + 4));

        final int sl = len - 4 - end;
        // Check signature.
        SSLCert signer;

        l = -3;
        // Anonymous authentication - no signature.
        if ((signer = session.peer_cert) == null) {
            l = 0;
        } else if (end > 2) {
            l = signer.alg == SSLCert.RSA ? signer.keyL : msg[pos] == 0x30 ? end : end - 2;
        }
        // Length-prefixed signature.
        if (l == end - 2) {
            end = CL3.msbf2(msg, pos);
            pos += 2;
        }

        if (l != end)
            return SSLException.ILLEGAL_PARAMETER;

        // Export key check.
        if ((SSLConnection.getCS(session.cipher_suite) & 0x1000) != 0 &&
                CL3.getSize(key_exchange) > 64)
            return SSLException.HANDSHAKE_FAILURE;

        if (signer != null) try {
            // Authenticate signature.
            byte[] hash;
            if (signer
                    .verifySignature(hash = paramHash(msg, off + 4, sl, null, 0, signer.alg == SSLCert.RSA), 0,
                            hash.length,
                            signer.alg == SSLCert.DSA ? 0 : SSLCert.PLAIN, msg, pos, end))
                signer = null;
        } catch (Exception e) {
            exception = e;
        }

        // Accept the key exchange.
        if (signer == null) {
            reg(msg, off, len);
            handshake_state = handshake_state & CERT_REQ | HELLO_DONE;
            return 0;
        }
        return SSLException.HANDSHAKE_FAILURE;
    }

    /**
     * CLIENT: For example, this protocol:
     * <pre>C>> ClientHello</pre>
     * <pre>S<< ServerHello</pre>
     * <pre>S<< ServerCert</pre>
     * <pre>S<< [ServerKeyExchange]</pre>
     * <pre>S<< [CertificateRequest]</pre>
     * <pre>S<< ServerHelloDone</pre>
     * <pre>C>> [ClientCert]</pre>
     * <pre>C>> ClientKeyExchange</pre>
     * <pre>C>> [ClientCertVerif]</pre>
     * <pre>C>> [ChangeCipherSpec]</pre>
     * <pre>C>> [ClientFinished]</pre>
     * <pre>S<< [ChangeCipherSpec]</pre>
     * <pre>S<< [ServerFinished]</pre>.
     */
    private int serverHelloDone(final byte[] msg, final int off, final int len) {
        if (context.debug) System.out.println(">> serverHelloDone.");
        int result;

        reg(msg, off, len);

        // Client certificate.
        if (auth) {
            if (session.site_cert == null) {
                // TLS sends an empty certificate message, SSLv3 a no_certificate alert.
                if (version == SSLSession.SSL_V_31) {
                    result = reg(null, 0, 7);
                    if (sendHandshake(11, handshake, result, 3, false) != 0)
                        return -1;
                } else if (sendAlert(1, SSLException.NO_CERTIFICATE) != 0)
                    return -1;
            } else if ((result = sendCertificate()) != 0)
                return result;
        }

        // Key exchange.
        if ((result = sendClientKeyExchange()) != 0)
            return result;

        // Send certificate verify for site_cert.
        if (session.site_cert != null &&
                (result = sendCertificateVerify()) != 0)
            return result;

        update();

        // Send the CHANGE_CIPHER_SPEC and FINISHED message.
        handshake_state = CHANGE_CS;
        if ((session.cipher_suite & 0xff00) == 0xff00)
            return 0;

        return sendFinished(true);
    }

    /**
     * Processes the server certificate message.
     *
     * @param msg the message byte buffer.
     * @param off the offset in the byte buffer.
     * @param len the message length.
     */
    private int serverCertificate(final byte[] msg, final int off, final int len) {
        if (context.debug) System.out.println(">> serverCertificate.");

        // Get peer certificate.
        final int result;
        if ((result = certificate(msg, off, len)) != 0) return result;

        // Check the certificate algorithm against the cipher suite's signature algorithms.
        SSLCert cert = session.peer_cert;
        final int cs = SSLConnection.getCS(session.cipher_suite);
        int allowed = cs >>> 16;
        int authenticated = 0;
        do {
            if ((allowed & 0x7f) == 1 &&
                    cert.alg == SSLCert.RSA) {
                // Cert/Suite algorithms are compatible.
                authenticated = 1;

                // Check for export RSA - the certificate length.
                if ((cs & 0xf00) == 256 &&
                        ((cs & 0x1000) == 0 ||
                                cert.keyL <= 64))
                    authenticated = 2;
                break;
            } else if ((allowed & 0x7f) == 2 &&
                    cert.alg == SSLCert.DSA) {
                // Not compatible with Export RSA.
                authenticated = 1;
                break;
            }
        } while ((allowed >>>= 8) != 0);

        if (authenticated != 0) {
            handshake_state = authenticated == 1 ? 40 : 168;

            reg(msg, off, len);
            return 0;
        }

        return SSLException.ILLEGAL_PARAMETER;
    }

    /**
     * Processes the certificate request message.
     *
     * @param msg the message byte buffer.
     * @param off the offset in the byte buffer.
     * @param len the message length.
     */
    private int serverCertificateRequest(final byte[] msg, final int off, final int len) {
        if (context.debug) System.out.println(">> serverCertificateRequest.");

        // No peer certificate or anonymous authentication.
        if (session.peer_cert == null)
            return SSLException.HANDSHAKE_FAILURE;

        // Check parameters.
        int cnt;
        int dn_len;
        int dn_off;
        final int cs = SSLConnection.getCS(session.cipher_suite);
        if (((cnt = (msg[off + 4] & 0xff)) <= 0) ||
                ((dn_len = len - cnt - 7) < 0) ||
                (CL3.msbf2(msg, dn_off = off + cnt + 5) != dn_len))
            return SSLException.ILLEGAL_PARAMETER;

        session.site_cert = null;
        int type;
        int i = 0;
        do {
            if ((type = msg[off + i + 5]) != 1 &&
                    type != 2) continue;

            if ((cs & 0xf00) != 256) {
                if ((cs & 0xf00) != 768)
                    return SSLException.ILLEGAL_PARAMETER;

                // The requested type must match the server certificate's algorithm.
                if (session.peer_cert.alg != SSLCert.RSA ||
                        type != 1)
                    if (session.peer_cert.alg != SSLCert.DSA ||
                            type != 2) continue;
            }

            try {
                if ((session.site_cert =
                        context.getPrivateCertificate(corr, msg, dn_off + 2, dn_len,
                                type == 1 ? SSLCert.RSA : SSLCert.DSA, (cs & 0x1000) != 0)) != null)
                    break;
            } catch (Exception e) {
                exception = e;
                return SSLException.HANDSHAKE_FAILURE;
            }
        } while (++i < cnt);

        auth = true;
        handshake_state = HELLO_DONE;
        reg(msg, off, len);
        return 0;
    }

    /**
     * SERVER: V3 protocol.
     * Break out early if anonymous communication is not requested.
     */
    private int serverHello(final byte[] msg, final int off, final int len) {
        if (context.debug) System.out.println(">> serverHello.");
        int i;

        // Parse message.
        int l = 0;
        int pos = 0;
        byte comp = 0;
        short cs = -1;

        int mlen;
        if (len >= 39) {
            mlen = CL3.msbf2(msg, off + 4);

            // Negotiate the version on the first hello, later ones must match.
            if (c_version == 0) {
                c_version = version;
                if (mlen > version || version < SSLSession.SSL_V_30)
                    return SSLException.ILLEGAL_PARAMETER;
                if (!context.SSLv30 && mlen == SSLSession.SSL_V_30)
                    return SSLException.HANDSHAKE_FAILURE;
                version = mlen;
            } else if (c_version != mlen)
                return SSLException.HANDSHAKE_FAILURE;

            // Server time and random.
            context.handlePeerTime(corr, 1000L * (CL3.msbf(msg, off + 6, 4) & 0xffffffffL));
            peerRandom(msg, off + 6, 32);

            // Session id, cipher suite and compression.
            l = msg[(pos = off + 39) - 1];
            if (l >= 0 && l <= 32 && (len - 42) == l) {
                cs = (short) CL3.msbf2(msg, pos + l);
                comp = msg[pos + l + 2];
            }
        }

        // Return failure for invalid message.
        if (cs == -1) return SSLException.ILLEGAL_PARAMETER;

        if (context.debug) {
            System.out.println("SSL version: " + (version >>> 8) + "." + (byte) version);
            System.out.println(SSLContext.getCipherSuite(cs));
        }
        reg(msg, off, len);

        mlen = SSLConnection.getCS(cs);
        try {
            // Try to resume an existing session.
            if (session.session_id != null) {
                if (session.session_id.length == l &&
                        CL3.cmp(msg, pos, session.session_id, 0, l)) {
                    if (cs == session.cipher_suite && comp == 0) {
                        // Authenticate the server? Anonymous allowed only if requested.
                        if ((mlen & ~0xffff) == 0 &&
                                (cs & 0xff00) != 0xff00 &&
                                !context.handleNoPeerAuthentication(corr))
                            return SSLException.HANDSHAKE_FAILURE;

                        // Reuse master session and install it only on success.
                        update();
                        handshake_state = CHANGE_CS;
                        return 0;
                    }

                    // Reused session has inappropriate parameters.
                    return SSLException.HANDSHAKE_FAILURE;
                }

                // The id is not found in this session.
                SSLSession.uninstall(session, this, false);
                session = new SSLSession(context.context_id, peer, server_port, context.timeout[SSLContext.SESSION_TIMEOUT]);
            }

            // Create a new session.
            System.arraycopy(msg, pos, session.session_id = new byte[l], 0, l);
            session.version = version;

            for (l = 0, i = context.cs_list.length; l < i; l++)
                if (context.cs_list[l] == cs) break;
            if (l == i) return SSLException.HANDSHAKE_FAILURE;
            session.cipher_suite = cs;
            if (comp != 0)
                return SSLException.HANDSHAKE_FAILURE;

            // Query the user's callback - the session allocation can be denied.
            if (!context.handleSession(corr, session))
                return SSLException.HANDSHAKE_FAILURE;

            // Anonymous authentication - extra callback.
            if ((mlen & ~0xffff) == 0 &&
                    (cs & 0xff00) != 0xff00 &&
                    !context.handleNoPeerAuthentication(corr))
                return SSLException.HANDSHAKE_FAILURE;

            // Server will send cert if auth.
            handshake_state = (mlen & ~0xffff) != 0 ? CERT : KEY_EXCHANGE;
            return 0;
        } catch (Exception e) {
            exception = e;
        }

        return SSLException.HANDSHAKE_FAILURE;
    }

    //****************************************
    // HANDSHAKE protocol: Client messages.
    //****************************************

    /**
     * CLIENT: This method sends the client_hello message to the server.
     * Versions: V2 and V3.
     */
    private int sendClientHello() {
        if (context.debug) System.out.println("<< sendClientHello.");

        // Setup client's version and parameters.
        final short[] cs_list = context.cs_list;
        final int id_len = session.session_id == null ? 0 : session.session_id.length;
        if (version == 0) {
            // Resume previous version.
            if ((version = id_len != 0 ?
                    session.version : context.getProtocolVersion()) == 0)
                return -1;
        } else {
            // This is the initial version for this channel.
            c_version = version;
        }

        if (context.debug) {
            System.out.println("SSL client version: " + (version >>> 8) + "." + (byte) version);
            for (int m = 0; m < cs_list.length; m++)
                System.out.println(SSLContext.getCipherSuite(cs_list[m]));
        }

        int i, j;
        int k;
        byte[] out;

        // Send an SSL version 2 handshake if configured.
        if (context.SSLv20 && (session.version <= SSLSession.SSL_V_20) && (version <= SSLSession.SSL_V_20)) {
            if (context.debug) System.out.println("<< V2 client hello.");

            // Build message --
            reg(null, 0, 31 + (k = 3 * cs_list.length) + id_len);

            out = handshake;
            out[0] = 1;
            CL3.msbf2(version, out, 1);

            // Client cipher specs, with the V2 cipher kind for each V2 capable suite.
            for (i = 9, j = 0; j < cs_list.length; j++) {
                int l = 0;
                final int m;
                if ((m = cs_list[j]) == 4) l = 0x010080;
                else if (m == 3) l = 0x020080;
                if (l != 0) {
                    CL3.msbf(l, out, i, 3);
                    i += 3;
                    k += 3;
                }
                CL3.msbf2(m, out, i + 1);
                i += 3;
            }
            CL3.msbf2(k, out, 3);

            // Session id length.
            CL3.msbf2(id_len, out, 5);
            // Append the session id when resuming.
            if (id_len != 0) {
                System.arraycopy(session.session_id, 0, out, i, id_len);
                i += id_len;
            }

            // Setup client random.
            CL3.rng(null, random[0] = new byte[32], 16, 16);
            CL3.msbf2(16, out, 7);

            // Send only the upper 16 bytes.
            System.arraycopy(random[0], 16, out, i, 16);
            handshake_off = i + 16;
            return sendHandshakeV2(out, 0, handshake_off, true);
        }

        if (context.debug) System.out.println("<< V3 client hello.");

        // Setup client random.
        helloRandom();

        // Build CL3 hello message.
        reg(null, 0, 43 + id_len + 2 * cs_list.length);

        // Client version.
        out = handshake;
        CL3.msbf2(version, out, 4);

        // Send client random.
        System.arraycopy(random[0], 0, out, 6, 32);

        // Session ID.
        out[38] = (byte) id_len;
        if (id_len != 0)
            System.arraycopy(session.session_id, 0, out, 39, id_len);

        // Cipher suite list length and the suites.
        CL3.msbf2(2 * cs_list.length, out, i = 39 + id_len);
        j = 0;
        do {
            CL3.msbf2(cs_list[j], out, i += 2);
            j++;
        } while (j < cs_list.length);

        // One compression method.
        out[i + 2] = 1;

        return sendHandshake(1, out, 0, handshake_off - 4, true);
    }

    /**
     * CLIENT: SENDS the CERTIFICATE_VERIFY message to the server.
     */
    private int sendCertificateVerify() {
        if (context.debug) System.out.println("<< sendCertificateVerify.");

        try {
            // Build this record and add it to handshake messages.
            final byte[] result = version == SSLSession.SSL_V_31 ?
                    session.site_cert.generateSignature(handshake, 0, handshake_off,
                            session.site_cert.alg == SSLCert.RSA ? SSLCert.MD5SHA1 : SSLCert.SHA1) :

                    handshakeHash(null, null, 0,
                            session.site_cert.alg == SSLCert.RSA ? 0x110 : 0x100);

            // Serialize to the protocol message.
            final int off = reg(null, 0, result.length + 6);
            CL3.msbf2(result.length, handshake, off + 4);
            System.arraycopy(result, 0, handshake, off + 6, result.length);
            return sendHandshake(15, handshake, off, result.length + 2, false);
        } catch (Exception e) {
            exception = e;
        }

        return SSLException.HANDSHAKE_FAILURE;
    }

    /**
     * CLIENT: This method sends the KEY_EXCHANGE message.
     */
    private int sendClientKeyExchange() {
        if (context.debug) System.out.println("<< sendClientKeyExchange.");

        byte[] key;
        byte[] exchange;
        CL3 dhkey;

        // Length of the fields in front of the exchange data.
        int l = 0;
        if ((SSLConnection.getCS(session.cipher_suite) & 0xf00) == 256) {
            // For RSA only the encoded pre-master secret is needed.
            CL3.rng(null, key = new byte[48], 2, 46);
            CL3.msbf2(version, key, 0);
            if (key_exchange == null)
                exchange = session.peer_cert.encrypt(0, null, key, 0, 48);
            else {
                exchange = new byte[CL3.getSize(key_exchange)];
                CL3.rsaEncrypt(key_exchange, CL3.RSA_PKCS1, null, key, 0, 48, exchange, 0);
            }

            // TLS prefixes the encrypted secret with its length.
            if (version == SSLSession.SSL_V_31)
                l = 2;
        } else {
            // Generate the client's DH key and compute the shared secret.
            dhkey = CL3.dhKeyGen(key_exchange, 0);
            exchange = dh(key_exchange, null, 0, 0);
            key = dh(dhkey, exchange, 0, exchange.length);
            exchange = dh(dhkey, null, 0, 0);

            // Export key exchange needs a key length and a secret data block.
            if ((session.cipher_suite & 0xff00) == 0xff00) {
                CL3 param;

                // Check for prime length 64 or 128 and reuse the parameters.
                param = (l = CL3.getSize(dhkey)) == 64 ? DHParam64 : DHParam128;
                if (param == null) param = getDHParam(l);

                // The key must belong to the static parameter group.
                if (CL3.compare(param, dhkey) != CL3.SUBSET)
                    return SSLException.HANDSHAKE_FAILURE;

                // The callback supplies the secret used to encrypt the public value.
                try {
                    if ((session.secret = context.handleSecret(corr)) != null) {
                        l = 4 + session.secret[0].length;

                        final CL3 rc4 = CL3.rc4Key(
                                prf(session.secret[1], 0, random[0], random[1], 16, 0, version == SSLSession.SSL_V_31), 0, 16);
                        CL3.rc4(rc4, exchange, 0, exchange, 0, exchange.length);
                    } else
                        return SSLException.HANDSHAKE_FAILURE;
                } catch (Exception e) {
                    exception = e;
                    return SSLException.HANDSHAKE_FAILURE;
                }
            } else
                l = 2;
        }

        // Send key exchange message.
        final int off = reg(null, 0, 4 + l + exchange.length);
        int i = off + 4;
        // Send encrypted secret for export key exchange.
        if (l > 2) {
            final int k;
            CL3.msbf2(k = session.secret[0].length, handshake, i);
            System.arraycopy(session.secret[0], 0, handshake, i + 2, k);
            i += k + 2;
        }
        // Append encoded parameters.
        if (l != 0) {
            CL3.msbf2(exchange.length, handshake, i);
            i += 2;
        }
        System.arraycopy(exchange, 0, handshake, i, exchange.length);

        // Clear client parameters.
        key_exchange = null;

        if (sendHandshake(16, handshake, off, exchange.length + l, l > 2) != 0)
            return -1;

        session.master_secret =
                prf(key, 4, random[0], random[1], 48, 0, version == SSLSession.SSL_V_31 || (session.cipher_suite & 0xff00) == 0xfe00);

        return 0;
    }

    /**
     * Creates a client connection on the given socket for the given server port.
     */
    SSLClient(final SSLSocket socket, final boolean keep_socket, final SSLContext connection_context, final int port, final boolean sync) throws IOException, SSLException {

        // Initialize the session and channel.
        this.server_port = port;
        install(socket, keep_socket, 0, connection_context, sync);

    }

    //*********************
    // Protocol version 2.
    //*********************

    /**
     * V2 HANDSHAKE: This method is called on a new session.
     *
     * @param msg  message buffer.
     * @param off  message offset in the buffer.
     * @param len  length of the handshake message including the header.
     */
    private int serverHelloV2(final byte[] msg, final int off, final int len) {
        if (context.debug) System.out.println(">> serverHelloV2.");
        int i;
        int l;
        int pos = off + 11;
        int cs_type = 0;
        int cs = 0;
        int kind = 0;
        byte[] out;
        byte[] out1;

        // Command range and protocol version.
        if ((len <= 11) ||
                (CL3.msbf2(msg, off + 3) != 0x2) || !context.SSLv20)
            return -1;

        // Session-id-hit flag: zero means a new session.
        if (msg[off + 1] == 0x0) {

            if (session.session_id != null) {
                SSLSession.uninstall(session, this, false);
                session = new SSLSession(context.context_id, peer, server_port, context.timeout[SSLContext.SESSION_TIMEOUT]);
            }

            // Received peer's certificate.
            final SSLCert cert;
            final byte[] x509 = new byte[l = CL3.msbf2(msg, off + 5)];
            System.arraycopy(msg, pos, x509, 0, l);
            try {
                if (!context.verify(corr, cert = new SSLCert(x509, null), false))
                    return 4;
            } catch (Exception e) {
                exception = e;
                return 4;
            }

            // Skip the certificate.
            pos += l;

            final short[] cipher_spec = context.cs_list;
            final int spec_off = pos;
            pos += CL3.msbf2(msg, off + 7);
            // Loop through the cipher suites in the client's order of preference.
            search:
            for (i = 0; i < cipher_spec.length; i++) {

                // Check the server's cipher specs for the V2 capable suites.
                if ((cs_type = cipher_spec[i]) == 4 ||
                        cs_type == 3) {
                    for (l = spec_off; (l + 3) <= pos; l += 3) {
                        kind = CL3.msbf(msg, l, 3);
                        if ((cs_type == 4 && kind == 0x010080) ||
                                (cs_type == 3 && kind == 0x020080)) {
                            cs = cs_type;
                            break search;
                        }
                    }
                }
            }

            // No match was found for the cipher suites requested by client.
            if ((session.cipher_suite = (short) cs) == 0)
                return 0x1;

            // Save session parameters for SSLv2.
            c_version = version;
            version = SSLSession.SSL_V_20;
            session.version = SSLSession.SSL_V_20;

            if (context.debug)
                System.out.println("<< sendClientMasterKeyV2.");

            // Export ciphers send 11 bytes of the master key in clear.
            final int m = (cs & 0x01) * 11;

            // Build a new message: Type + cipher kind + CLEAR-KEY-LEN + ENCRYPTED-KEY-LEN + KEY-ARG-LEN.
            final int out_len;
            out = new byte[out_len = 10 + m + cert.keyL];
            out[0] = 2;
            CL3.msbf(kind, out, 1, 3);
            CL3.msbf2(m, out, 4);
            CL3.msbf2(cert.keyL, out, 6);

            // Set Master-Key.
            session.master_secret = new byte[16];
            CL3.rng(null, session.master_secret, 0, 16);

            // Clear part of the master key.
            if (m != 0) System.arraycopy(session.master_secret, 0, out, 10, 16);

            // Encrypt the rest of the master key with RSA.
            session.peer_cert = cert;
            System.arraycopy(out1 = cert.encrypt(0, null, session.master_secret, m, 16 - m),
                    0, out, 10 + m, out1.length);

            // Send message to server.
            if (sendHandshakeV2(out, 0, out_len, false) != 0)
                return -1;

        } else {
            if (session.session_id == null) return -1;
            out = new byte[1 + 2 * 16];
        }

        if (context.debug)
            System.out.println("<< sendClientFinishedV2.");

        // Begin creating the client finish message sent to server.
        System.arraycopy(msg, pos, random[1] = new byte[l = CL3.msbf2(msg, off + 9)], 0, l);

        // Derive the V2 keys with MD5 over master key, challenge and connection id.
        final byte[] key_data = new byte[16 + 17 + random[1].length];
        System.arraycopy(session.master_secret, 0, key_data, 0, 16);
        System.arraycopy(random[0], 16, key_data, 16 + 1, 16);
        System.arraycopy(random[1], 0, key_data, 16 + 17, random[1].length);
        key_data[16] = 0x30;

        final CL3 md5 = CL3.md5Init(null);
        CL3.md5(md5, key_data, 0, key_data.length, out1 = new byte[16], 0);
        in.updateV2(out1);

        // Client to server hash value.
        key_data[16] = 0x31;
        CL3.md5(md5, key_data, 0, key_data.length, out1 = new byte[16], 0);
        this.out.updateV2(out1);

        // Build CLIENT_FINISH message sent to server.
        out[0] = 3;
        System.arraycopy(random[1], 0, out, 1, i = random[1].length);

        handshake_state = 4;

        return sendHandshakeV2(out, 0, i + 1, true);
    }

    /**
     * This method is called to verify the challenge
     * from the server.
     */
    private int serverVerifyV2(final byte[] msg, final int off, final int len) {
        if (context.debug) System.out.println(">> serverVerifyV2");

        handshake_state = 48;

        return (len - 1) == 16 && CL3.cmp(msg, off + 1, random[0], 16, 16) ? 0 : -1;
    }

    /**
     * This is method is called when the server finished message is received
     * to complete the handshake.
     */
    private int serverFinishedV2(final byte[] msg, final int off, final int len) {
        if (context.debug) System.out.println(">> serverFinishedV2");

        // Notify the context of a new connection, with the new session id.
        System.arraycopy(msg, off + 1, session.session_id = new byte[len - 1], 0, len - 1);

        try {
            if (!context.handleConnection(corr, session, session.master_secret)) return -1;
        } catch (Exception e) {
            exception = e;
            return -1;
        }

        // Start reading and writing.
        state = OPEN;

        // Start socket with the user specified time-out.
        out.enable(0L);
        in.enable(context.timeout[SSLContext.CONNECTION_TIMEOUT]);

        if (!sync_mode && waiting) {
            notifyAll();
            waiting = false;
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }

        // Install the new session and reset handshake to start again.
        SSLSession.install(session, this);
        reset();

        return 0;
    }

    /**
     * This method is called when the server wants a client certificate
     * to authenticate the client connection; this is not supported.
     */
    private int serverRequestCertificateV2(final byte[] msg, final int off, final int len) {
        if (context.debug) System.out.println(">> serverRequestCertificateV2");

        handshake_state = 16;

        return -1;
    }
}
