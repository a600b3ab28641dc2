/*
 * Drives the client side of an SSL 2.0, SSL 3.0 or TLS 1.0 handshake on top of SSLConnection.
 * install(SSLContext) allocates a session for the peer and port and sends a client hello in V2 or
 * V3 form. Each incoming handshake message then enters handshake(), which checks it against the
 * bit mask in handshake_state and hands it to the matching server* method. Those methods parse the
 * message, record it with reg, and set handshake_state to the messages allowed next;
 * serverHelloDone and serverHelloV2 send the client's replies. After the server's finished message
 * the session is cached and the state returns to HELLO_REQ, so a renegotiation can start.
 */
package com.ibm.hod5sslight;

import java.io.IOException;

/**
 * Support: client-side SSL/TLS handshake handling<br>
 **/
class SSLClient extends SSLConnection {
    /**
     * Bits of handshake_state. The bare numbers used elsewhere, as the dispatch in handshake()
     * shows, are 2 (server hello), 4 (certificate, or server verify in V2), 8 (server key
     * exchange) and 0x10 (finished). HELLO_REQ alone marks a finished handshake that may be
     * renegotiated.
     */
    final static int CERT_REQ     = 0x20;
    final static int HELLO_REQ    = 0x40;
    final static int HELLO_DONE   = 0x80;

    /**
     * Used together with peer to allocate or create the session that may later be resumed.
     */
    private int server_port;

    /**
     * Set once the server sends a certificate request; serverHelloDone then answers with a
     * certificate, an empty list or an alert.
     */
    private boolean auth;

    /**
     * Shared Diffie-Hellman parameters, one field per key size in bytes: 64 for the 512-bit set
     * and 128 for the 1024-bit set, filled lazily by getDHParam.
     */
    static CL3 DHParam64;
    static CL3 DHParam128;

    /**
     * Generates the shared parameter set for the given size and stores it in the matching field;
     * any size other than 64 selects the 1024-bit set. It is synchronized, so callers fill the
     * fields one at a time.
     */
    private static synchronized CL3 getDHParam(int size)
    {
        CL3 key;

        if (size==64) {
            key = CL3.dhParamGen(CL3.DH_SHARED_PARAMS_512);
            DHParam64 = key;
        } else {
            key = CL3.dhParamGen(CL3.DH_SHARED_PARAMS_1024);
            DHParam128 = key;
        }

        return key;
    }

    /**
     * Starts a handshake. With a new context it proceeds only when the previous handshake has
     * finished (handshake_state == HELLO_REQ); otherwise it returns 0 and does nothing. The old
     * session is removed from the cache before the context is swapped. A session is then allocated
     * for peer and server_port, and sendClientHello offers its id, if it has one, for resumption.
     */
    synchronized int install(SSLContext ctx){
        if (ctx!=null  &&  handshake_state!=HELLO_REQ)
            return 0;

        // state 0 and handshake_state 2 mean the connection is not usable yet and only a server
        // hello is accepted.
        state = 0;
        handshake_state = 2;

        if (ctx!=null) {
            context = ctx;
            SSLSession.uninstall(session, this, true);
        }

        session = SSLSession.allocate(context, peer, server_port, context.timeout[1]);

        return sendClientHello();
    }

    /**
     * Any alert received during the handshake is fatal: both arguments are ignored and
     * HANDSHAKE_FAILURE is returned.
     */
    int alert(int alert, int data){
        if (context.debug)
            System.out.println(">> alert.");
        return SSLException.HANDSHAKE_FAILURE;
    }

    /**
     * ver 0 selects the SSL 2.0 message types, any other value the SSL 3.0/TLS types. A message is
     * handled only if its bit is set in handshake_state; otherwise V2 returns -1 and V3 returns
     * UNEXPECTED_MESSAGE. For example, after serverCertificate sets 168 (0x80|0x20|0x08), a key
     * exchange, certificate request or hello done is accepted, but a second certificate is not
     * (168 & 5 is 0).
     */
    int handshake(byte[] buf, byte type, int off, int len, int ver){
        int ret;

        if (context.debug)
            System.out.println(">> handshakeV"+(ver==0? 2 : 3)+" type = "+type);

        if (ver==0) { /* V2 handshake */
            // Parse errors in V2 messages, such as an index outside buf, are caught here and
            // turned into -1.
            try {
                switch ( type ) {
                    case 4: // server hello
                        if ((handshake_state&2) != 0)
                            return serverHelloV2(buf, off, len);
                        return -1;

                    case 5: // server verify
                        if ((handshake_state&4) != 0)
                            return serverVerifyV2(buf, off, len);
                        return -1;

                    case 6: // server finished
                        if ((handshake_state&0x10) != 0)
                            return serverFinishedV2(buf, off, len);
                        return -1;

                    case 7: // request certificate
                        if ((handshake_state&CERT_REQ) != 0)
                            return serverRequestCertificateV2(buf, off, len);
                        return -1;

                    default:
                        return -1;
                }
            } catch (Throwable unused){
                // illegal data
            }
            return -1;
        }

        /* V3 handshake */
        switch (type) {
            case 0: // hello request
                if (context.debug)
                    System.out.println(">> helloRequest.");
                // A hello request is acted on only after a completed handshake; during a handshake
                // it is ignored, and 0 is returned either way.
                if ((handshake_state&HELLO_REQ) != 0)
                    try {
                        // trigger renegotiation
                        in.renegotiate(null);
                    } catch (Exception unused) {
                        // ignore
                    }
                return 0;

            case 2: // server hello
                if ((handshake_state&2) != 0)
                    return serverHello(buf, off, len);
                break;

            case 11: // certificate
                if ((handshake_state&5) != 0)
                    return serverCertificate(buf, off, len);
                break;

            case 12: // server key exchange
                if ((handshake_state&9) != 0)
                    return serverKeyExchange(buf, off, len);
                break;

            case 13: // certificate request
                if ((handshake_state&CERT_REQ) != 0)
                    return serverCertificateRequest(buf, off, len);
                break;

            case 14: // server hello done
                if ((handshake_state&HELLO_DONE) != 0)
                    return serverHelloDone(buf, off, len);
                break;

            case 20: // finished
                // On a valid finished message the connection is reset, handshake_state returns to
                // HELLO_REQ, and the session is cached so later connections can resume it.
                if ((handshake_state&0x10) != 0){
                    if ((ret=finished(buf, off, len)) == 0){
                        // handshake successful
                        reset();
                        handshake_state = HELLO_REQ;
                        SSLSession.install(session, this);
                        return 0;
                    }
                    return ret;
                }
                break;
        }
        return SSLException.UNEXPECTED_MESSAGE;
    }

    /**
     * Reads the key parameters, each a two-byte length followed by data: two for the 0x100
     * (RSA-style) family and three otherwise. It then reads an optional signature over them and
     * checks it with the server certificate. The parameters replace key_exchange, which
     * sendClientKeyExchange then prefers over the certificate key.
     */
    private int serverKeyExchange(byte[] buf, int off, int len){
        if (context.debug)
            System.out.println(">> serverKeyExchange.");

        // n counts the bytes left after the 4-byte handshake header; off1 walks the parameters.
        int n=len-4;
        int p, off1=off+4;
        int params=0;
        int q = getCS(session.cipher_suite);

        if ((q&0xf00)==0x100)   q = 2; // at least RSA modulus, exponent
        else                    q = 3; // at least server Y, P, G keys

        // Stops at a zero length, at fewer than 3 bytes left, or once q parameters are read; fewer
        // than q is rejected below.
        while (n>=3 && (p=CL3.msbf2(buf, off1))!=0){
            off1 += 2 + p;
            n    -= 2 + p;
            if (++params>=q) break;
        }
        if (params!=q)
            return SSLException.ILLEGAL_PARAMETER;

        key_exchange = CL3.importKey(CL3.TLS, buf, off+4, off1-(off+4));

        // plen is the byte length of the parameters alone, which is the input to the signature
        // hash.
        int plen = len-4-n; //length of parameters
        q=-3;

        SSLCert cert = session.peer_cert;
        // q is the expected signature length. With no certificate it is 0, so nothing may follow.
        // cert.alg 1 expects keyL bytes; otherwise a leading 0x30 means the signature fills the
        // rest, else a two-byte length comes first. Example: keyL 128 with 130 bytes left gives q
        // = 128 = n-2, so the length field is read and must equal 128; with 128 bytes left q
        // matches directly.
        if (cert==null)  q = 0; else
        if (n>2)         q = (cert.alg==1?
                             cert.keyL : //may be a signature,
                             buf[off1]==0x30 ?         //too!
                               n : n-2); //Signature or length field
        if          (q==n-2){ //length, signature
            n = CL3.msbf2(buf, off1);
            off1 += 2;
        }
        if (q!=n)
                    return SSLException.ILLEGAL_PARAMETER;

        // Suites with bit 0x1000 reject a server key larger than 64 bytes, the 512-bit size.
        if ((getCS(session.cipher_suite)&0x1000)!=0  &&
             CL3.getSize(key_exchange)>64)
            return SSLException.HANDSHAKE_FAILURE; //key too large for export

        if (cert != null)
            try {
                byte[] checkbuf = paramHash(buf, off+4, plen, null, 0, cert.alg==1);

                // A true result clears cert, which is the success signal tested below. A thrown
                // exception leaves cert set and so fails the handshake.
                if (cert.verifySignature(checkbuf, 0, checkbuf.length,
                                         cert.alg==0? 0 : 16777216,
                                         buf, off1, n))
                    cert = null;
            } catch (Exception e) {
                exception = e; // signature verification failed
            }
        if (cert == null) {
            reg(buf, off, len);
            // Keeps only the certificate request bit beside HELLO_DONE, so only a certificate
            // request or hello done may follow.
            handshake_state = (handshake_state&CERT_REQ) | HELLO_DONE;
        } else
            return SSLException.HANDSHAKE_FAILURE;

        return 0;
    }

    /**
     * Answers hello done with the client's flight in this order: certificate if requested, client
     * key exchange, certificate verify only when a client certificate was chosen, then finished.
     */
    private int serverHelloDone(byte[] buf, int off, int len){
        if (context.debug)
            System.out.println(">> serverHelloDone.");

        reg(buf, off, len);

        if (auth) {
            if (session.site_cert == null) {
                // With no usable certificate, TLS 1.0 (version 769) sends a certificate message
                // holding an empty 3-byte list, while SSL 3.0 sends a warning-level alert instead.
                if (version==769){
                    // empty certificate list
                    int off1 = reg(null, 0, 7);
                    if (sendHandshake(11,
                                      handshake, off1, 3, false) != 0)
                        return -1;
                } else if (sendAlert((byte)1, (byte)41)/*NO_CERTIFICATE*/ != 0)
                    return -1;
            } else {
                int ret = sendCertificate();
                if (ret != 0)
                    return ret;
            }
        }

        int ret;

        if ((ret=sendClientKeyExchange()) != 0)
            return ret;

        if (session.site_cert != null){
            if ((ret=sendCertificateVerify()) != 0)
                return ret;
        }

        update();

        handshake_state = 1;

        // Suites whose high byte is 0xff do not send the client finished here.
        if ((session.cipher_suite&0xff00) == 0xff00)
            return 0;

        return sendFinished(true);
    }

    /**
     * Reads the chain through certificate(), then checks the certificate key against the suite's
     * authentication types, which are packed one per byte above bit 16 of getCS. Low seven bits of
     * 1 match cert.alg 1, and 2 matches cert.alg 0. The result decides which messages may follow.
     */
    private int serverCertificate(byte[] buf, int off, int len){
        if (context.debug)
            System.out.println(">> serverCertificate.");

        int ret;

        if ((ret=certificate(buf, off, len)) != 0)
            return ret;

        SSLCert cert = session.peer_cert;
        int cs = getCS(session.cipher_suite);

        int i;
        // Scans the bytes from the lowest upward and stops at the first match or when none are
        // left. ret 2 means the certificate key can itself encrypt the premaster secret: a 0x100
        // suite, and not an 0x1000 suite with a key over 64 bytes.
        for (i=cs>>>16, ret=0; ; ){
            if ((i&0x7f) == 1 && cert.alg==1){
                ret = 1;
                if ((cs&0xf00)==0x100 &&
                    !((cs&0x1000)!=0 && cert.keyL>64))
                    ret = 2;
                break;
            }

            if ((i&0x7f) == 2 && cert.alg==0){
                ret = 1;
                break;
            }

            i >>>= 8;
            if (i==0)
                break;
        }

        if (ret!=0){
            // 40 is CERT_REQ|8, so a server key exchange must come next. 168 adds HELLO_DONE,
            // which lets the server skip the key exchange.
            handshake_state = ret==1 ? 40 : 168;
        } else return SSLException.ILLEGAL_PARAMETER;

        reg(buf, off, len);

        return 0;
    }

    /**
     * Reads a one-byte count of certificate types, the types, then a two-byte length and the list
     * of accepted authorities, which is passed to context.getPrivateCertificate. It is accepted
     * only after a server certificate.
     */
    private int serverCertificateRequest(byte[] buf, int off, int len){
        if (context.debug)
            System.out.println(">> serverCertificateRequest.");

        if (session.peer_cert==null)
            return SSLException.HANDSHAKE_FAILURE;

        int cs = getCS(session.cipher_suite);
        int i=0, lenh, lena, offa, type;

        // Requires at least one type, and requires the length field to equal lena = len - lenh - 7
        // (the 4-byte header, the count byte and 2 length bytes). Example: len 20 with 2 types
        // gives lena 11.
        if ((lenh=buf[off+4]&0xff)<=0            ||
            (lena=len-lenh-7)    <0              ||
             CL3.msbf2(buf, offa=off+5+lenh)!=lena)
            return SSLException.ILLEGAL_PARAMETER;
        session.site_cert = null;
        // Tries each offered type 1 or 2 in order until the context yields a certificate; other
        // types are skipped. For 0x300 suites the type must match the server certificate's alg,
        // and families other than 0x100 or 0x300 are rejected. If no type yields a certificate,
        // site_cert stays null and serverHelloDone reports that.
        do {
            type=buf[off+5+i];
            if (type==1 || type==2){
                if ((cs&0xf00)!=0x100){
                    if ((cs&0xf00)!=0x300)
                        return SSLException.ILLEGAL_PARAMETER;
                    if ((session.peer_cert.alg!=1 || type!=1) &&
                        (session.peer_cert.alg!=0 || type!=2))
                        continue; // type does not match the server key
                }
                try {
                    session.site_cert = context.getPrivateCertificate(corr,
                        buf, offa+2, lena, type==1 ? 1 : 0, (cs&0x1000)!=0);
                    if (session.site_cert != null)
                        break;
                } catch (Exception e) {
                    // certificate handling failed
                    exception = e;
                    return SSLException.HANDSHAKE_FAILURE;
                }
            }
        } while (++i<lenh);

        auth = true;
        // Only hello done may follow; auth makes serverHelloDone answer the request.
        handshake_state = HELLO_DONE;

        reg(buf, off, len);

        return 0;

    }

    /**
     * Reads the version, random, session id, cipher suite and compression method. If the server
     * echoes the offered id with the same suite, the session is resumed and the full exchange is
     * skipped. Otherwise the session is replaced, and its id, version and suite are stored after
     * checks against context.cs_list and the context callbacks.
     */
    private int serverHello(byte[] buf, int off, int len){
        if (context.debug)
            System.out.println(">> serverHello.");

        int ver, idlen=0, cmres  = 0;
        short cip = -1;

        // 39 bytes cover the header, version, random and id length. The exact size must then be 42
        // plus the id length, e.g. 74 for a 32-byte id. A negative or oversized length leaves cip
        // at -1, which is rejected.
        if (len>=39){
            ver = CL3.msbf2(buf, off+4);

            // c_version 0 means a first handshake: the client's version is saved, the server's may
            // not exceed it, and the client's must be at least 768. On renegotiation the version
            // must stay the same.
            if (c_version==0){
                c_version = version;
                if (ver>version || version<768) return SSLException.ILLEGAL_PARAMETER;
                if (!context.SSLv30 && ver==768)
                                                    return SSLException.HANDSHAKE_FAILURE;
                version=ver;
            } else if (c_version!=ver)
                                return SSLException.HANDSHAKE_FAILURE;
            // The first four random bytes are the server's time in seconds; they are passed on in
            // milliseconds.
            context.handlePeerTime(corr, (CL3.msbf(buf, off+6, 4)&0xffffffffL)*1000L);
            peerRandom(buf, off+6, 32);

            idlen = buf[off+38];

            if (idlen>=0  && idlen<=32  && len-42==idlen){
                cip   =  (short) CL3.msbf2(buf, off+39+idlen);
                cmres = buf[off+39+idlen+2];
            }
        }
        if (cip==-1)            return SSLException.ILLEGAL_PARAMETER;

        if (context.debug){
            // Prints the major and minor version; for example, 769 shows as 3.1.
            System.out.println("SSL version: "+(version>>>8)+"."+(byte)version);
            System.out.println(SSLContext.getCipherSuite(cip));
        }

        reg(buf, off, len);

        int cs = getCS(cip);

       try {
        if (session.session_id != null){
            // An identical echoed id means resumption. It also needs the same suite, no
            // compression, and either a suite with authentication bits, an 0xff suite, or the
            // context's consent to no peer authentication.
            if (session.session_id.length == idlen &&
                CL3.cmp(buf, off+39, session.session_id, 0, idlen)) {
                // resumption
                if (cip==session.cipher_suite && cmres==0  &&
                    (((cs&0xffff0000)!=0) || (cip&0xff00)==0xff00 ||
                    context.handleNoPeerAuthentication(corr))){
                    update();
                    handshake_state = 1;
                    return 0;
                }
                // resumed session does not match
                return SSLException.HANDSHAKE_FAILURE;
            } else {
                // A different id means the server started a new session, so the cached one is
                // dropped and a fresh one created.
                SSLSession.uninstall(session, this, false);
                session = new SSLSession(context.context_id, peer, server_port, context.timeout[1]);
            }
        }

        session.session_id = new byte[idlen];
        System.arraycopy(buf, off+39, session.session_id, 0, idlen);

        session.version = version;

        short[] l = context.cs_list;

        // idlen is reused as the index; a suite the client never offered fails the handshake.
        for (idlen=0; idlen<l.length; idlen++)
            if (l[idlen]==cip)
                break;

        if (idlen==l.length)
            return SSLException.HANDSHAKE_FAILURE;

        session.cipher_suite = cip;

        if (cmres!=0) // compression is not supported
            return SSLException.HANDSHAKE_FAILURE;

        if (!context.handleSession(corr, session))
            return SSLException.HANDSHAKE_FAILURE;

        // A suite with authentication bits expects a certificate next (state 4). Other suites go
        // straight to the server key exchange (state 8), which is allowed only for 0xff suites or
        // when the context accepts an unauthenticated server.
        if (((cs&0xffff0000)!=0) || (cip&0xff00)==0xff00 ||
            context.handleNoPeerAuthentication(corr))
            handshake_state = (cs&0xffff0000)!=0 ? 4 : 8;
        else
            return SSLException.HANDSHAKE_FAILURE;
       } catch (Exception e) {
        exception = e;
        return SSLException.HANDSHAKE_FAILURE;
       }

        return 0;
    }

    /**
     * The version comes from a resumable session or the context, or stays the current one on
     * renegotiation. A V2-format hello is sent when SSLv20 is enabled and the session version is
     * 512 or lower. Otherwise a V3 hello carries a new random, the session id, every suite of
     * context.cs_list, and the null compression method alone.
     */
    private int sendClientHello(){
        byte[] buf;
        int off, ver;

        if (context.debug)
            System.out.println("<< sendClientHello.");

        short[] a = context.cs_list;
        int l = session.session_id == null ? 0 : session.session_id.length;

        if (version==0) {
            if ((ver=version=l!=0 ? session.version : context.getProtocolVersion())==0)
                return -1;
        } else c_version = ver = version;

        if (context.debug){
            System.out.println("SSL client version: "+(ver>>>8)+"."+(byte)ver);
            for (int i=0; i<a.length; i++)
                System.out.println(SSLContext.getCipherSuite(a[i]));
        }

        if (context.SSLv20  && session.version<=512) {
            if (context.debug)
                System.out.println("<< V2 client hello.");

            // V2 layout: type at 0, version at 1, cipher spec length at 3, session id length at 5,
            // challenge length at 7, data from 9.
            off=9;

            int len=3*a.length, ml, cs;

            // The 31 bytes cover the 9-byte header, the 16-byte challenge, and room for two extra
            // 3-byte specs.
            reg(null, 0, 31+len+l);

            buf=handshake;

            buf[0] = 1; // client hello
            CL3.msbf2(ver, buf, 1);

            for (int i=0; i<a.length; i++){
                ml = 0;

                // Suites 4 and 3 are preceded by a native V2 cipher spec, which grows the list by
                // 3 bytes. Each suite is then written as a 3-byte spec with its V3 code in the low
                // two bytes.
                if ((cs=a[i])==4){
                    ml = 65664; //sslv2 specific
                }
                else if (cs==3)
                    ml = 131200;

                if (ml!=0){
                    CL3.msbf(ml, buf, off, 3);
                    off+=3;
                    len+=3;
                }
                CL3.msbf2(cs, buf, off+1);
                off+=3;
            }

            CL3.msbf2(len, buf, 3);
            CL3.msbf2(l,   buf, 5);

            if (l!=0){
                System.arraycopy(session.session_id, 0, buf, off, l);
                off += l;
            }

            // The 16-byte challenge sits in the upper half of random[0], where serverHelloV2 and
            // serverVerifyV2 read it.
            random[0] = new byte[32];
            CL3.rng(null, random[0], 16, 16); //16 byte challenge
            CL3.msbf2(16, buf, 7);
            System.arraycopy(random[0], 16, buf, off, 16);
            off += 16;

            // handshake_off marks the end of the message.
            handshake_off = off;
            return sendHandshakeV2(buf, 0, off, true);
        }

        if (context.debug)
            System.out.println("<< V3 client hello.");

        helloRandom();

        // The 43 bytes cover the 4-byte header, version, 32-byte random, id length, suite list
        // length, and the compression count and method.
        reg(null, 0, 43+l+2*a.length);

        buf=handshake;

        CL3.msbf2(ver, buf, 4);

        System.arraycopy(random[0], 0, buf, 6, 32);

        buf[38] = (byte) l;

        if (l!=0)
            System.arraycopy(session.session_id, 0, buf, 39, l);

        off=39+l;

        CL3.msbf2(2*a.length, buf, off);

        // The do-while writes a[0] before testing, so cs_list must hold at least one suite.
        int i=0;
        do {
            off+=2;
            CL3.msbf2(a[i], buf, off);
            i++;
        } while (i<a.length);

        // off still points at the last suite, so the byte after it is the count of compression
        // methods.
        buf[off+2] = 1; //one compression method (none)

        // The length passed excludes the 4-byte handshake header.
        return sendHandshake(1, buf, 0, handshake_off-4, true);
    }

    /**
     * TLS 1.0 signs the bytes held in handshake up to handshake_off, with MD5SHA1 or SHA1 chosen
     * by key alg; SSL 3.0 uses handshakeHash instead. The signature is sent with a two-byte length
     * prefix.
     */
    private int sendCertificateVerify(){
        if (context.debug)
            System.out.println("<< sendCertificateVerify.");

        try {
            byte[] b;

            if (version==769)
                b = session.site_cert.
                                generateSignature(handshake, 0, handshake_off,
                                                  session.site_cert.alg==1?
                                                        SSLCert.MD5SHA1 :
                                                        SSLCert.SHA1);
            else
            b = handshakeHash(null, null, 0, session.site_cert.alg==1?
                                                 272 :
                                                 256);

            int off = reg(null, 0, b.length+6);

            CL3.msbf2(b.length, handshake, off+4);
            System.arraycopy(b, 0, handshake, off+6, b.length);

            return sendHandshake(15, handshake, off, b.length+2, false);
        } catch (Exception e) {
            // creation of the signature failed
            exception = e;
        }
        return SSLException.HANDSHAKE_FAILURE;
    }

    /**
     * Builds the client key exchange and derives the 48-byte master secret. 0x100 suites send a
     * random premaster that starts with the version, encrypted with the key from the server key
     * exchange or, without one, with the certificate key; TLS 1.0 adds a two-byte length. Other
     * suites do Diffie-Hellman on the server's parameters. key_exchange is cleared after use.
     */
    private int sendClientKeyExchange(){
        if (context.debug)
            System.out.println("<< sendClientKeyExchange.");

        int off1;
        byte[] encr, premaster = null, exchange = null;
        int header = 0;

        if ((getCS(session.cipher_suite)&0xf00)==0x100){
            premaster = new byte[48];
            CL3.rng(null, premaster, 2, 46);
            CL3.msbf2(version, premaster, 0);

            if (key_exchange == null)
                exchange = session.peer_cert.encrypt(0, null, premaster, 0, 48);
            else {
                exchange = new byte[CL3.getSize(key_exchange)];
                CL3.rsaEncrypt(key_exchange, CL3.RSA_PKCS1,
                               null, premaster, 0, 48, exchange, 0);
            }

            if (version==769) //length field
                header = 2;
        } else {
            // dhKeyGen makes a key pair on the server's parameters. The first dh call extracts the
            // server's public value, and the second computes the shared secret, padded to that
            // value's length, as premaster. The third gives the client's own public value to send.
            CL3 key = CL3.dhKeyGen(key_exchange, 0);
            exchange  = dh(key_exchange, null, 0, 0/*padding*/);
            premaster = dh(key, exchange, 0, exchange.length/*padding*/);
            exchange  = dh(key, null, 0, 0);
            // For 0xff suites the key must belong to the cached 512- or 1024-bit shared
            // parameters. The public value is encrypted under a key derived from the second entry
            // of context.handleSecret, and the first entry is sent in front of it with its own
            // length.
            if ((session.cipher_suite&0xff00)==0xff00) {

                int size = CL3.getSize(key);
                CL3 param = size==64 ? DHParam64 : DHParam128;
                if (param==null)
                    param = getDHParam(size);

                if (CL3.compare(param, key)!=CL3.SUBSET)
                                    return SSLException.HANDSHAKE_FAILURE;

                // encrypt the public value with RC4
                try {

                    byte[][] exp = context.handleSecret(corr);

                    session.secret = exp;

                    if (exp==null)
                        return SSLException.HANDSHAKE_FAILURE;

                    // header counts the two length fields plus exp[0]; a header above 2 selects
                    // this layout below.
                    header = 4+exp[0].length;

                    byte[] temp = prf(exp[1], 0, random[0], random[1],
                                      16, 0, version==769);

                    key = CL3.rc4Key(temp, 0, 16);
                    CL3.rc4(key, exchange, 0, exchange, 0, exchange.length);
                } catch (Exception ex1) {
                // client/server key exchange for anonymous cipher suite failed
                    exception = ex1;
                    return SSLException.HANDSHAKE_FAILURE;
                }
            } else {
                header = 2; // length field
            }
        }

        // Layout after the 4-byte header: the optional exp[0] with its length, an optional
        // two-byte length, then the exchange value.
        off1 = reg(null, 0, 4+header+exchange.length);

        encr = handshake;

        int off2 = off1+4;

        if (header>2){
            CL3.msbf2(session.secret[0].length, encr, off2);
            System.arraycopy(session.secret[0], 0, encr, off2+2, session.secret[0].length);
            off2 += 2+session.secret[0].length;
        }

        if (header != 0) {
            CL3.msbf2(exchange.length, encr, off2);
            off2 += 2;
        }
        System.arraycopy(exchange, 0, encr, off2, exchange.length);

        key_exchange = null;

        if (sendHandshake(16,
            encr, off1, exchange.length+header, header>2)!=0)
            return -1;

        // The master secret comes from the premaster and both randoms; the last flag is set for
        // TLS 1.0 and 0xfe suites.
        session.master_secret=prf(premaster, 4, random[0], random[1], 48, 0,
              version==769 || (session.cipher_suite&0xff00)==0xfe00);

        return 0;
    }

    //////////////////////////////////////////////////////////////////////

    SSLClient(SSLSocket socket, boolean active, SSLContext ctx, int port, boolean flag)
                throws IOException,
                       SSLException {

        // server_port is stored before the inherited install runs, because session allocation uses
        // it.
        server_port = port;

        install(socket, active, 0, ctx, flag);
    }

    /////////////////// V2 /////////////////////////////////////////

    private int serverHelloV2(byte[] buf, int off, int msg_len){
        // Without a session hit, this checks the certificate, picks the first suite of cs_list (3
        // or 4) that the server lists as a V2 cipher kind, and sends a client master key. With a
        // hit it reuses the cached session. Both paths then derive the V2 keys and send client
        // finished. Layout: hit flag at 1, version at 3, and the lengths of certificate, cipher
        // specs and connection id at 5, 7 and 9, with data from 11.
        if (context.debug)
            System.out.println(">> serverHelloV2.");

        int off1, pos, len, ce, cs;
        byte[] reply;

        pos    = off+11;
        cs     = 0;
        ce     = 0;

        if (msg_len>11 && CL3.msbf2(buf, off+3)==2 &&
            context.SSLv20 ){
            if (buf[off+1]==0){
                // make a new session
                if (session.session_id != null){
                    SSLSession.uninstall(session, this, false);
                    session = new SSLSession(context.context_id, peer, server_port, context.timeout[1]);
                }

                byte[] certbuf;
                System.arraycopy(buf, pos, certbuf = new byte[len=CL3.msbf2(buf, off+5)], 0, len);
                SSLCert cert;
                try {
                    // A rejected or unparsable certificate makes this return 4.
                    cert = new SSLCert(certbuf, null);
                    if (!context.verify(corr, cert, false))
                                    return 4;
                } catch (Exception ex2) {
                    // certificate handling failed
                    exception = ex2;
                    return 4;
                }
                pos += len;
                short[] algs = context.cs_list;

                off1 = pos;
                pos += CL3.msbf2(buf, off+7);

                search_alg:
                for (int i=0; i<algs.length; i++){
                    len = algs[i];

                    if (len==4 || len==3){
                        for (int k=off1; k+3<=pos; k+=3){
                            ce = CL3.msbf(buf, k, 3);
                            if ((len==4 && ce==65664) ||
                                (len==3 && ce==131200)){
                                cs = len;
                                break search_alg;
                            }
                        }
                    }
                }
                session.cipher_suite = (short) cs;
                // 1 is returned when no common V2 suite exists.
                if (session.cipher_suite==0) return 1;     //none
                c_version = version;
                session.version = version = 512;
                if (context.debug)
                    System.out.println("<< sendClientMasterKeyV2.");
                // Suite 3 sends 11 of the 16 master key bytes in the clear and encrypts only 5;
                // suite 4 encrypts all 16. For example, suite 3 with keyL 128 gives a 149-byte
                // reply.
                int loff = (cs&1)*11; // clear key length

                len = 10+loff+cert.keyL;
                reply = new byte[len];

                // Client master key layout: type, 3-byte cipher kind, clear length at 4, encrypted
                // length at 6, key data from 10.
                reply[0] = 2; // client master key
                CL3.msbf(ce, reply, 1, 3);
                CL3.msbf2(loff, reply, 4); // clear key length
                CL3.msbf2(cert.keyL, reply, 6); // enc key length

                byte[] master_key = new byte[16];

                session.master_secret = master_key;

                CL3.rng(null, master_key, 0, 16);

                if (loff!=0)
                    System.arraycopy(master_key, 0, reply, 10, 16);

                session.peer_cert = cert;

                master_key =
                    cert.encrypt(0, null, master_key, loff, 16-loff);

                System.arraycopy(master_key, 0, reply, 10+loff, master_key.length);

                if (sendHandshakeV2(reply, 0, len, false) != 0)
                    return -1;

            } else { //server resumed our session id

                if (session.session_id == null)
                    return -1;

                // On a hit only the client finished is sent: its type byte plus up to 32 bytes of
                // connection id.
                reply = new byte[33];
            }

            // send client finished
            if (context.debug)
                System.out.println("<< sendClientFinishedV2.");

            // The connection id becomes random[1] and is echoed back in client finished.
            System.arraycopy(buf, pos, random[1] = new byte[len=CL3.msbf2(buf, off+9)], 0, len); //connection id

            // Key material is MD5 over the master key, a '0' or '1' byte, the challenge and the
            // connection id; '0' keys the read side and '1' the write side.
            byte[] mac, b =
                new byte[33+random[1].length];

            System.arraycopy(session.master_secret, 0, b, 0, 16);
            System.arraycopy(random[0], 16,  b, 17, 16);
            System.arraycopy(random[1], 0,  b, 33, random[1].length);

            b[16]='0';

            CL3 md5 = CL3.md5Init(null);

            CL3.md5(md5, b, 0, b.length, mac=new byte[16], 0);

            in.updateV2(mac);

            b[16]='1';

            CL3.md5(md5, b, 0, b.length, mac=new byte[16], 0);

            out.updateV2(mac);

            len = random[1].length;

            reply[0] = 3; // client finished
            System.arraycopy(random[1], 0, reply, 1, len);

            // Only server verify is accepted next.
            handshake_state = 4;

            return sendHandshakeV2(reply, 0, len+1, true);
        }
        return -1;
    }

    private int serverVerifyV2(byte [] buf, int off, int len){
        if (context.debug)
            System.out.println(">> serverVerifyV2");

        // After the check, either server finished (0x10) or a certificate request (0x20) may
        // follow.
        handshake_state = 48;

        // The server must echo the 16-byte challenge exactly.
        if (len-1 != 16 || !CL3.cmp(buf, off+1, random[0], 16, 16))
                    return -1;
        return 0;
    }

    /**
     * The message carries the new session id. After the context accepts the connection, both
     * directions are enabled. In async mode a waiting thread is woken and this thread then waits.
     * The session is then cached and the state reset.
     */
    private int serverFinishedV2(byte [] buf, int off, int len){
        if (context.debug)
            System.out.println(">> serverFinishedV2");

        System.arraycopy(buf, off+1, session.session_id = new byte[len-1], 0, len-1);

        try {
            if (!context.handleConnection(corr, session, session.master_secret))
                return -1;
        } catch (Exception ex) {
            // authentication failed
            exception = ex;
            return -1;
        }

        state = 1;
        out.enable(0L);
        in.enable(context.timeout[0]);
        if (!sync_mode && waiting){
            notifyAll();
            waiting = false;
            try {
                wait();
            } catch (InterruptedException ex1) {}
        }

        SSLSession.install(session, this);

        reset();

        return 0;
    }

    private int serverRequestCertificateV2(byte [] buf, int off, int len){
        if (context.debug)
            System.out.println(">> serverRequestCertificateV2");

        // The request is not answered: returning -1 ends the handshake.
        handshake_state = 16;

        return -1;
    }
}
