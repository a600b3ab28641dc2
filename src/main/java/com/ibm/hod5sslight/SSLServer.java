/*
 * Runs the server side of an SSL/TLS handshake. handshake() takes each incoming handshake message
 * and passes it to a handler only when the message type's bit is set in handshake_state. Each
 * handler checks the message, adds it to the handshake buffer with reg, and sets the next expected
 * state. clientHello picks the version, resumes a session or negotiates compression and cipher
 * suite, then sends the server's reply messages. clientKeyExchange and clientCertificateVerify
 * derive and authenticate the master secret, and a verified Finished installs the session.
 * Ephemeral RSA keys are cached in static fields shared by all instances.
 */
package com.ibm.hod5sslight;

import java.io.IOException;

// The server

class SSLServer extends SSLConnection {
  // Handshake states
  static final int CERT_VERIFY = 0x20; // waiting a certificate verification

  // Cached ephemeral RSA keys (512 and 1024 bits)
  static CL3 RSAKey64, RSAKey128;

  /**
   * bits is a size in bytes. 64 gives a 512-bit key and any other value gives a 1024-bit key. The
   * key is stored in the matching static cache so later export or non-decrypting handshakes can
   * reuse it.
   */
  private static synchronized CL3 genEphemeralRSAKey(final int bits) {
    final CL3 key = CL3.rsaKeyGen(bits == 64 ? 512 : 1024, null);
    if (bits == 64)
      RSAKey64 = key;
    else
      RSAKey128 = key;
    return key;
  }

  /**
   * Acts only with a null context or while waiting for a hello; otherwise it returns 0 and changes
   * nothing. A new context drops the current session without invalidating it, then asks the client
   * to renegotiate with a HelloRequest.
   */
  synchronized int install(final SSLContext newContext) {
    if (newContext == null || handshake_state == HELLO) {
      state = OPENING;
      handshake_state = HELLO;
      if (newContext != null) {
        if (session != null) {
          SSLSession.uninstall(session, this, false);
          session = null;
        }
        context = newContext;
        return sendHelloRequest();
      }
    }
    return 0;
  }

  /**
   * Only a NO_CERTIFICATE alert can be tolerated. It must arrive while a client certificate is
   * expected, and the context must accept the unauthenticated peer; the handshake then skips ahead
   * to key exchange. Every other alert, and any exception from the context callback, ends in
   * HANDSHAKE_FAILURE.
   */
  int alert(final int level, final int desc) {
    if (context.debug)
      System.out.println("SSLServer: alert.");
    try {
      if (desc != SSLException.NO_CERTIFICATE || (handshake_state & CERT) == 0 || !context.handleNoPeerAuthentication(corr))
        return SSLException.HANDSHAKE_FAILURE; // handshake failure
      handshake_state = KEY_EXCHANGE;
      return 0;
    }
    catch (Exception e) {
      exception = e;
    }
    return SSLException.HANDSHAKE_FAILURE;
  }

  // handshake messages
  int handshake(final byte[] msg, final byte type, int off, int len, int ver) {
    // Type codes are the standard handshake message types. A known type whose state bit is not set
    // falls through to UNEXPECTED_MESSAGE, just like an unknown type.
    if (context.debug)
      System.out.println(">> handshakeV" + (ver != 0 ? "3" : "2") + " type = " + type);
    switch (type) {
      case 1: //Client hello
        if ((handshake_state & HELLO) != 0)
          return clientHello(msg, off, len, ver);
        break;

      case 11: //Client certificate
        if ((handshake_state & CERT) != 0)
          return clientCertificate(msg, off, len);
        break;

      case 15: //Client certificate verify
        if ((handshake_state & CERT_VERIFY) != 0)
          return clientCertificateVerify(msg, off, len);
        break;

      case 16: //Client key exchange
        if ((handshake_state & KEY_EXCHANGE) != 0)
          return clientKeyExchange(msg, off, len);
        break;

      case 20: //Finished
        if ((handshake_state & FINISHED) != 0) {
          // ver is reused to hold the Finished result; a nonzero value is returned as the error.
          ver = finished(msg, off, len);
          if (ver == 0) {
            // After a good Finished the session is installed for later resumption, and the state
            // goes back to HELLO so a renegotiating ClientHello is accepted.
            SSLSession.install(session, this);
            reset();
            handshake_state = HELLO;
          }
          else
            return ver;
        }
        else
          break;
        return 0;

    }
    return SSLException.UNEXPECTED_MESSAGE; //unexpected message
  }

  private int clientCertificateVerify(final byte[] msg, int off, int len) {
    if (context.debug)
      System.out.println(">> clientCertificateVerify.");
    final SSLCert cert = session.peer_cert;
    // The 4-byte handshake header is skipped here.
    int o = off + 4; /* handshake_type and length */
    int l = len - 4;
    if (l > 2) {
      // i is the expected signature length. For alg 1 it is the certificate key length keyL.
      // Otherwise a body starting with byte 48 is taken as the whole signature, and any other body
      // as a signature behind a 2-byte length prefix.
      int i = cert.alg == 1 ? cert.keyL : (msg[o] == 48 ? l : l - 2); // check if signature len is not included
      // Example: alg 1, keyL 128 and a 130-byte body gives i = 128 = l - 2. The 2-byte prefix is
      // read and must also say 128.
      if (i == l - 2) { // the length
        l = CL3.msbf2(msg, o);
        o += 2;
      }
      if (l == i) {
        try {
          byte[] t;
          // For TLS 1.0 the signature is checked against the raw handshake buffer up to
          // handshake_off. Otherwise a digest from handshakeHash is checked. The flag bits pick
          // the hash form, and a 40-byte signature switches on bit 0x1000000.
          if (version == SSLSession.SSL_V_31 ? cert.verifySignature(handshake, 0, handshake_off, cert.alg == 1 ? SSLCert.MD5SHA1 : (SSLCert.SHA1 | (l != 40 ? 0 : 0x1000000)), msg, o, l) : cert.verifySignature(
              t = handshakeHash(null, null, 0, cert.alg == 1 ? 0x10 : 0), 0, t.length, cert.alg == 0 && l != 40 ? 0 : 0x1000000, msg, o, l)) {
            // The message is registered only after verification, so the signed data excludes it
            // while later hashes include it.
            reg(msg, off, len);
            handshake_state = CHANGE_CS;
            update();
            return 0;
          }
        }
        catch (Exception e) {
          exception = e;
        }
        return version == SSLSession.SSL_V_31 ? SSLException.DECRYPT_ERROR : SSLException.HANDSHAKE_FAILURE;
      }
    }
    return version == SSLSession.SSL_V_31 ? SSLException.DECODE_ERROR : SSLException.ILLEGAL_PARAMETER;
  }

  private int clientCertificate(final byte[] msg, int off, int len) {
    if (context.debug)
      System.out.println(">> clientCertificate.");
    int ret = certificate(msg, off, len);
    if (ret != 0)
      return ret;
    // For key exchange other than RSA, the client certificate's alg must agree with the site
    // certificate about being alg 1; the XOR is true exactly when they differ.
    if ((getCS(session.cipher_suite) & 0xF00) != 0x100 && session.peer_cert != null && (session.site_cert.alg == 1) ^ (session.peer_cert.alg == 1))
      return SSLException.HANDSHAKE_FAILURE;
    reg(msg, off, len);
    handshake_state = KEY_EXCHANGE;
    return 0;
  }

  private int clientKeyExchange(final byte[] msg, int off, int len) {
    if (context.debug)
      System.out.println(">> clientKeyExchange.");
    byte[] b = null;
    int l;
    int o = off + 4; /* handshake_type and length */
    // Key-exchange group 0x100 is RSA. ksize is the modulus size in bytes of the ephemeral key if
    // one was sent, otherwise of the site certificate.
    if ((getCS(session.cipher_suite) & 0xF00) == 0x100) {
      int ksize = key_exchange != null ? CL3.getSize(key_exchange) : session.site_cert.keyL;
      // A body longer than the key carries a 2-byte length prefix. A body exactly as long as the
      // key is the bare encrypted value. Any other length leaves b null and ends in
      // ILLEGAL_PARAMETER.
      if ((l = len - 4) > ksize) {
        l = CL3.msbf2(msg, o);
        o += 2;
      }
      if (l == ksize) {
        try {
          if (key_exchange != null) {
            l = CL3.rsaDecrypt(key_exchange, CL3.RSA_PKCS1, null, msg, o, ksize, b = new byte[ksize], 0);
            // The decrypted block is trimmed to the length returned by rsaDecrypt.
            System.arraycopy(b, 0, b = new byte[l], 0, l);
          }
          else
            b = session.site_cert.decrypt(0, null, msg, o, ksize);
        }
        catch (ArrayIndexOutOfBoundsException e) {
          exception = e;
          return SSLException.HANDSHAKE_FAILURE;
        }
        catch (Exception e) {
        }
        // A premaster secret must be 48 bytes with first byte 3. Replacing a bad one means a
        // decryption error shows up only as a Finished mismatch later.
        if (b == null || b.length != 48 || b[0] != 3)
          CL3.rng(null, b = new byte[48], 0, 48); // invalid premaster secret: continue with a random secret, as for a valid one
      }
    }
    else {
      int ksize, ko = o;
      // len - 6 removes the 4-byte header and the first 2-byte length; that first field must be
      // non-empty and fit.
      if ((l = len - 6) > 0 && (ksize = CL3.msbf2(msg, o)) > 0 && ksize <= l) {
        // Key exchange (check for NULL cipher suite)
        CL3 ek = null;
        // For cipher suites with high byte 0xFF, the first field is a peer secret. The context
        // maps it to a local secret, and prf turns that into a 16-byte RC4 key. The DH value then
        // follows as a second length-prefixed field, RC4-encrypted.
        if ((session.cipher_suite & 0xFF00) == 0xFF00) { // NULL engine
          byte s[][] = session.secret = new byte[2][];
          System.arraycopy(msg, o + 2, s[0] = new byte[ksize], 0, ksize);
          try {
            ek = CL3.rc4Key(prf(s[1] = context.handlePeerSecret(corr, s[0]), 0, random[0], random[1], 16, 0, version == SSLSession.SSL_V_31), 0, 16);
          }
          catch (Exception e) {
            exception = e;
          }
          if (ek == null)
            return SSLException.HANDSHAKE_FAILURE;
          if ((l -= ksize + 2) <= 0 || (ksize = CL3.msbf2(msg, ko = o + ksize + 2)) <= 0)
            ksize = 0;
        }
        // The DH value must fill the rest of the body exactly. Otherwise b stays null.
        if (ksize == l) {
          if (ek != null) {
            CL3.rc4(ek, msg, ko + 2, b = new byte[ksize], 0, ksize);
            b = dh(key_exchange, b, 0, ksize);
          }
          else
            b = dh(key_exchange, msg, ko + 2, ksize);
        }
      }
    }
    // The ephemeral key is dropped whatever the outcome, so a retry needs a new ServerKeyExchange.
    key_exchange = null;
    if (b != null) {
      // A 48-byte master secret is derived from the premaster secret and both randoms. The last
      // flag is true for TLS 1.0 or for suites with high byte 0xFE.
      session.master_secret = prf(b, 4, random[0], random[1], 48, 0, version == SSLSession.SSL_V_31 || (session.cipher_suite & 0xFF00) == 0xFE00);
      reg(msg, off, len);
      // When a client certificate was received, its CertificateVerify must come before
      // ChangeCipherSpec.
      if (session.peer_cert != null) {
        handshake_state = CERT_VERIFY;
        return 0;
      }
      handshake_state = CHANGE_CS;
      update();
      // Suites with high byte 0xFF make the server send its Finished right away.
      return (session.cipher_suite & 0xFF00) == 0xFF00 ? sendFinished(true) : 0;
    }
    return SSLException.ILLEGAL_PARAMETER;
  }

  private int clientHello(byte[] msg, int off, int len, int ver) {
    if (context.debug)
      System.out.println(">> clientHello: SSLv" + (ver != 0 ? "3" : "2") + ".");

    // offsets and lengths of session ID, cipher suites and compression methods

    int ido = 39, idl = 0, cso = 0, csl = 0, cmo = 0, cml = 0, cs = 0;
    // The hello is copied into the handshake buffer and parsed from there at fixed absolute
    // offsets. This relies on it being the first registered message.
    reg(msg, off, len);
    msg = handshake;
    if (ver != 0) {
      // Layout: version at 4, random at 6 to 37, id length at 38, id, 2-byte suite length, suites,
      // compression count. 42 adds up the fixed bytes, so len becomes what follows the suite list.
      // Example: idl 0, csl 4, one compression method in a 47-byte message leaves 1 byte, and cml
      // = 1 passes.
      if ((idl = msg[38] & 0xFF) > 32 || (csl = CL3.msbf2(msg, 39 + idl)) <= 0 || csl % 2 != 0 || (len -= 42 + idl + csl) <= 0 || (cml = msg[(cso = 41 + idl) + csl] & 0xFF) > len)
        return SSLException.ILLEGAL_PARAMETER; // illegal parameter
      cmo = cso + csl + 1;
      // The first 4 random bytes are read as unsigned seconds and passed on in milliseconds.
      context.handlePeerTime(corr, (CL3.msbf4(msg, 6) & 0xFFFFFFFFL) * 1000L);
      peerRandom(msg, 6, 32);
    }
    else { // SSLv2 compatible hello
      // SSLv2 hello: spec, session-id and challenge lengths at 3, 5 and 7, then data from 9. The
      // total must match, specs are 3 bytes each, the id is 0 or 16 bytes and the challenge at
      // least 16. off temporarily holds the challenge length.
      if (len != 9 + (csl = CL3.msbf2(msg, 3)) + (idl = CL3.msbf2(msg, 5)) + (off = CL3.msbf2(msg, 7)) || csl % 3 != 0 || idl != 0 && idl != 16 || off < 16)
        return SSLException.ILLEGAL_PARAMETER; // illegal parameter
      cso = 9;
      peerRandom(msg, (ido = 9 + csl) + idl, off);
    }

    // SSL version check
    c_version = CL3.msbf2(msg, ver + 1);
    // A version already set, as on renegotiation, must equal the client's exactly. Otherwise the
    // client's version is accepted only at SSL 3.0 or above, and may sit below the context's
    // version only when SSLv30 is enabled.
    if (version != 0) {
      if (c_version != version)
        return SSLException.HANDSHAKE_FAILURE;
    }
    else {
      if (c_version < SSLSession.SSL_V_30)
        return SSLException.ILLEGAL_PARAMETER; // illegal parameter
      if (c_version < (version = context.getProtocolVersion())) {
        if (!context.SSLv30)
          return SSLException.PROTOCOL_VERSION; // protocol version
        version = c_version;
      }
    }
    if (context.debug) {
      System.out.println("SSL client version: " + (c_version >>> 8) + "." + (byte) c_version);
      // For SSLv2 specs, only those whose first byte is 0 name SSLv3/TLS suites; off++ skips that
      // byte.
      for (off = cso; off < cso + csl; off += 2)
        if (ver != 0 || msg[off++] == 0)
          System.out.println(SSLContext.getCipherSuite((short) CL3.msbf2(msg, off)));
    }
    int reason = 0;
    // A break out of this block leaves reason set; it then becomes the recorded
    // SSLRuntimeException.
    negotiation: {
      try {
        SSLSession session_resumed = null;
        byte cm = cml == 0 ? 0 : msg[cmo];
        short cipher_suite = 0;
        byte id[] = null;
        int ret;
        if (idl != 0) { // a SessionID is given
          // Resumption is checked against the offered suites and compression methods. A resumed
          // session keeps its own cipher suite and uses compression 0.
          if ((session_resumed = SSLSession.resume(context.context_id, version, msg, ido, idl, cso, csl, ver, cmo, cml)) != null) { // valid
            if (session != null && session != session_resumed)
              SSLSession.uninstall(session, this, true);
            session = session_resumed;
            cipher_suite = session.cipher_suite;
            cm = 0;
          }
        }
        else if (session != null) {
          SSLSession.uninstall(session, this, false);
          session = null;
        }
        if (session == null) {
          // look for the null compression method
          cml += cmo;
          // Scans the offered methods for 0, e.g. list [1, 0] stops at the second entry; an empty
          // list already gives 0.
          while (cm != 0) {
            if (++cmo >= cml) {
              reason = SSLRuntimeException.NO_COMPRESSION_METHOD;
              break negotiation;
            }
            cm = msg[cmo];
          }
          SSLCert sc = null;
          // Client suites are searched in the client's order against cs_list. The first pass takes
          // the certificate type in bits 16-23 of getCS. The second pass (ido = -1) retries with
          // bits 24-31 and skips suites where those bits are zero. A suite needing a certificate
          // is chosen only if the context supplies one.
          len = context.cs_list.length;
          ido = cso; // start of the cipher suites, reused for the second pass
          csl += cso;
          search: for (;;) {
            if (ver != 0 || msg[cso++] == 0) {
              cipher_suite = (short) CL3.msbf2(msg, cso);
              for (off = 0; off < len; ++off) {
                if (cipher_suite == context.cs_list[off]) {
                  boolean exp = ((cs = getCS(cipher_suite)) & 0x1000) != 0;
                  if ((ret = cs >>> 16) != 0) {
                    if (ido < 0 && (ret >>>= 8) == 0)
                      break;
                    if ((sc = context.getPrivateCertificate(corr, null, 0, 0, (ret & 0x7F) == 1 ? 1 : 0, exp)) == null)
                      continue;
                  }
                  session = new SSLSession(context.context_id, cm, cipher_suite, peer, context.timeout[SSLContext.SESSION_TIMEOUT]);
                  session.version = version;
                  session.site_cert = sc;
                  // The context may still reject the new session, which fails the handshake.
                  if (!context.handleSession(corr, session))
                    return SSLException.HANDSHAKE_FAILURE; // client not accepted
                  break search;
                }
              }
            }
            cso += 2;
            // At the end of the list the first pass restarts from the saved start. After the
            // second pass the error is NO_CIPHER_SUITE if no suite ever matched, otherwise
            // NO_CERTIFICATE.
            if (cso >= csl) {
              if (ido < 0) {
                reason = cs == 0 ? SSLRuntimeException.NO_CIPHER_SUITE : SSLRuntimeException.NO_CERTIFICATE;
                break negotiation;
              }
              cso = ido;
              ido = -1;
            }
          }
        }
        if ((ret = sendServerHello(cm, cipher_suite)) != 0)
          return ret;
        // On resumption the server skips certificates and key exchange and sends its Finished
        // first.
        if (session_resumed != null) {
          update();
          handshake_state = CHANGE_CS;
          return sendFinished(true);
        }
        if (session.site_cert != null && (ret = sendCertificate()) != 0)
          return ret;
        // check for export cipher suite
        ret = (cs & 0x1000) != 0 ? 64 : 128;
        if ((cs & 0xF00) == 0x100) { // RSA
          // An ephemeral RSA key is needed when the site certificate cannot decrypt, or for export
          // when its key is longer than 64 bytes.
          if (!session.site_cert.decryptionCapability() || ret == 64 && session.site_cert.keyL > 64) // export requires a key of at most 512 bits
            // Generate ephemeral RSA key
            key_exchange = ret == 64 ? (RSAKey64 == null ? genEphemeralRSAKey(64) : RSAKey64) : (RSAKey128 == null ? genEphemeralRSAKey(128) : RSAKey128);
        }
        else if ((cs & 0xF00) == 0x300) { // DH
          // Generate ephemeral DH key
          key_exchange = CL3.dhKeyGen(null, ret == 64 ? CL3.DH_SHARED_PARAMS_512 : CL3.DH_SHARED_PARAMS_1024);
        }
        // ServerKeyExchange is sent only when an ephemeral key was created.
        if (key_exchange != null)
          if ((ret = sendServerKeyExchange()) != 0)
            return ret;
        handshake_state = KEY_EXCHANGE;
        // With client authentication the state becomes CERT, so a client Certificate is accepted
        // before key exchange.
        if (session.site_cert != null && context.clientAuthentication) {
          if ((ret = sendCertificateRequest()) != 0)
            return ret;
          handshake_state = CERT;
        }
        return sendServerHelloDone();
      }
      catch (Exception e) {
        if (context.debug)
          e.printStackTrace();
        exception = e;
      }
    }

    // Exceptions caught above reach here too, with reason 0 and the exception already recorded.
    if (reason != 0)
      exception = new SSLRuntimeException(reason);
    return SSLException.HANDSHAKE_FAILURE;
  }

  // Send messages

  private int sendServerKeyExchange() {
    if (context.debug)
      System.out.println("<< sendServerKeyExchange.");
    byte[] b;
    final int cs = getCS(session.cipher_suite);
    int off, l = 0;
    // reg with a null array reserves space in the handshake buffer and returns its offset; off
    // marks where the key parameters begin.
    off = reg(null, 0, l = 4) + 4;
    reg(b = CL3.exportKey(key_exchange, CL3.TLS), 0, b.length);
    if (session.site_cert != null) {
      // The exported parameters are hashed and signed; the signature follows with a 2-byte length
      // prefix.
      b = paramHash(handshake, off, handshake_off - off, null, 0, session.site_cert.alg == 1);
      try {
        b = session.site_cert.generateSignature(b, 0, b.length, session.site_cert.alg == 0 ? 0 : 0x1000000);
        l = reg(null, 0, b.length + 2);
        CL3.msbf2(b.length, handshake, l);
        System.arraycopy(b, 0, handshake, l + 2, b.length);
      }
      catch (Exception e) {
        exception = e;
        return SSLException.HANDSHAKE_FAILURE;
      }
    }
    // The message is type 12; its body runs from off up to handshake_off.
    return sendHandshake(12, handshake, off - 4, handshake_off - off, false);
  }

  private int sendHelloRequest() {
    if (context.debug)
      System.out.println("<< sendHelloRequest.");
    // HelloRequest has type 0 and an empty body.
    return sendHandshake(0, new byte[4], 0, 0, true);
  }

  private int sendServerHello(final byte cm, final short cs) {
    if (context.debug) {
      System.out.println("<< sendServerHello.");
      System.out.println("SSL version: " + (version >>> 8) + "." + (byte) version);
      System.out.println(SSLContext.getCipherSuite(cs));
    }
    // The server random is made fresh for each ServerHello.
    helloRandom();
    int id_len;
    // l counts 2 version bytes, 32 random bytes, the id-length byte, the id, 2 suite bytes and one
    // more byte; a 32-byte id gives 70.
    int l = 38 + (id_len = session.session_id != null ? session.session_id.length : 0);
    int off = reg(null, 0, 4 + l);
    byte[] b;
    CL3.msbf2(version, b = handshake, off + 4);
    System.arraycopy(random[1], 0, b, off + 6, 32);
    b[off + 38] = (byte) id_len;
    if (id_len != 0)
      System.arraycopy(session.session_id, 0, b, off + 39, id_len);
    CL3.msbf2(cs, b, off + 39 + id_len);
    return sendHandshake(2, b, off, l, false);
  }

  private int sendServerHelloDone() {
    if (context.debug)
      System.out.println("<< sendServerHelloDone.");
    int off = reg(null, 0, 4);
    // ServerHelloDone has type 14 and an empty body.
    return sendHandshake(14, handshake, off, 0, true);
  }

  private int sendCertificateRequest() {
    if (context.debug)
      System.out.println("<< sendCertificateRequest.");
    int l = 0;
    // Reserves the 4-byte header, the certificate-type field and the 2-byte issuer-list length.
    int off = reg(null, 0, 9);
    if ((getCS(session.cipher_suite) & 0xF00) == 0x100) {
      // RSA
      CL3.msbf(0x20102, handshake, off + 4, 3);
    }
    else {
      // A single certificate type uses one byte less than the RSA case, so one reserved byte is
      // given back.
      CL3.msbf2(session.site_cert.alg == 1 ? 0x101 : 0x102, handshake, off + 4);
      handshake_off--;
    }
    // Issuer names come from the tokens' accepted issuers when any token has them.
    final int n = context.nTokens;
    byte[] accepted;
    for (int i = 0; i < n; ++i) {
      if ((accepted = context.tokens[i].getAcceptedIssuers()) != null) {
        l += accepted.length;
        reg(accepted, 0, accepted.length);
      }
    }
    // Each issuer name is copied with its 2-byte length prefix, moving up the signer chain until a
    // self-signed certificate or a missing signer.
    if (l == 0) {
      // issuers of the site certificate chain, up to a self-signed certificate
      SSLCert c = session.site_cert;
      do {
        int o = handshake_off;
        reg(c.x509, c.iss - 2, 2 + c.issL);
        l += 2 + c.issL;
        CL3.msbf2(c.issL, handshake, o);
      }
      while (c != c.signer && (c = c.signer) != null);
    }
    // The total issuer-list length goes into the 2 bytes reserved just before the list.
    CL3.msbf2(l, handshake, handshake_off - l - 2);
    return sendHandshake(13, handshake, off, handshake_off - off - 4, false);
  }

  /**
   * Connection setup is done by the inherited install overload, not by install(SSLContext) above.
   */
  SSLServer(final SSLSocket socket, final boolean keep_socket, final SSLContext connection_context, final boolean sync) throws IOException, SSLException {
    install(socket, keep_socket, 1, connection_context, sync);
  }
}
