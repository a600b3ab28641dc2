package com.ibm.hod5sslight;

import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;
import com.ibm.pkcs11.PKCS11SessionInfo;
import com.ibm.pkcs11.PKCS11Slot;
import com.ibm.pkcs11.PKCS11SlotInfo;
import com.ibm.pkcs11.PKCS11TokenInfo;
import com.ibm.pkcs11.nat.NativePKCS11;

import java.math.BigInteger;

/** <p> PKCS11 token.
 */

public class SSLPKCS11Token extends SSLToken {

	PKCS11Slot slot; // the slot of the token
	PKCS11Session session; // Session, or null.

	static byte[] makeID(BigInteger mod) {
		byte[] modbytes = mod.toByteArray(), id = new byte[20];
		int i;
		for (i = 0; i<modbytes.length && modbytes[i] == 0; ++i);
		CL3.sha(null, modbytes, i, modbytes.length-i, id, 0);
		return id;
	}

	 /* Make a label from certificate. */
	static String mkL(String label, SSLCert cert) {
		if (label == null)
			label = "";
		if (cert != null && cert.type == SSLCert.PUBLIC) {
			if ((cert.flags & PEER) != 0)
				return '\201' + label;
			if ((cert.flags & CA) == 0)
				return '\203' + label;
		}
		return label;
	}

	 /* Make an ASN.1 INTEGER. */
	static byte[] asn1int(byte[] val) {
		if (val.length > 127)
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
		byte[] v = new byte[val.length+2];
		v[0] = 2;
		v[1] = (byte)val.length;
		System.arraycopy(val, 0, v, 2, val.length);
		return v;
	}

	 /* Make a quoted string ("stuff'morestuff" --> "stuff\'morestuff"). */
	static String quote(String s) {
		StringBuffer b = new StringBuffer(64);
		int i = 0;
		for (; i<s.length(); ++i) {
			char c = s.charAt(i);
			if (c == '\\' || c == '\'')
				b.append('\\');
			b.append(c);
		}
		return b.toString();
	}

	static String stripFlags(String label) {
		if (label != null && label.length() > 0 && label.charAt(0) >= 128)
			return label.substring(1);
		return label;
	}

	 /* Imports a cert into a token.  Returns the newly generated cert. */
	PKCS11Object importCert(SSLCert cert, String label) {
		int[] types = {0x0, 0x80, 0x1, 0x102, 0x3, 0x101, 0x81, 0x82, 0x11};
		Object[] values = new Object[] {
			PKCS11Object.CERTIFICATE,
			PKCS11Object.X_509,
			PKCS11Object.TRUE, // token
			makeID(cert.getMod()),
			label, // CKA_LABEL
			cert.subjectName().encode(),
			cert.issuerName().encode(),
			asn1int(cert.serialNumber()),
			cert.x509
		};
		if (label == null || label.length() == 0)
			types[4/*CKA_LABEL*/] = -1;
		return session.createObject(types, values);
	}

	 /* Imports data into a token.  Returns the newly generated object. */
	PKCS11Object importData(String label, byte[] oid, byte[] data) {
		int[] types = {0x0, 0x1, 0x2, 0x12, 0x3, 0x11};
		Object[] values = new Object[] {
			PKCS11Object.DATA,
			PKCS11Object.TRUE, // token
			PKCS11Object.TRUE, // private
			oid, // CKA_OBJECT_ID
			label, // CKA_LABEL
			data  // CKA_VALUE
		};
		if (label == null || label.length() == 0)
			types[4/*CKA_LABEL*/] = -1;
		return session.createObject(types, values);
	}

	 /* Imports the private key corresponding to an INTERNAL cert into a
	 * token.  Returns the newly generated object. */
	PKCS11Object importRSAKey(SSLCert cert, String label) {
		int[] types = {0x0, 0x100, 0x1, 0x2, 0x105, 0x3, 0x102, 0x120, 0x122, 0x123, 0x124, 0x125, 0x126, 0x127, 0x128};
		BigInteger k[] = cert.getKey();
		Object[] values = new Object[] {
			PKCS11Object.PRIVATE_KEY, // CKA_CLASS
			PKCS11Object.RSA, // CKA_KEY_TYPE
			PKCS11Object.TRUE, // token
			PKCS11Object.TRUE, // private
			PKCS11Object.TRUE, // decrypt
			label,
			makeID(k[0]), // CKA_ID
			k[0],  // modulus
			k[1],  // public exponent
			k[2],  // private exponent
			k[3],  // prime1
			k[4],  // prime2
			k[5],  // exponent1
			k[6],  // exponent2
			k[7]  // coefficient
		};
		if (label == null || label.length() == 0)
			types[5/*CKA_LABEL*/] = -1;
		return session.createObject(types, values);
	}

	 /* Add a certificate/key to a token.  With mergeKey, only merging a
	 * certificate with a private key already in the token is tried. */
	synchronized SSLCert add(SSLCert cert, String label, boolean mergeKey) {

		// reject invalid arguments
		if (cert == null || cert.token == this || cert.alg != SSLCert.RSA || 
		                (cert.type!=SSLCert.PUBLIC && ((cert instanceof SSLPKCS11Cert)||mergeKey)))
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);

		// return a certificate in token, if possible.  Exit via return.
		for (int i = nCerts;;) {
			if (--i<0)
				break;
			if (cert.equals(certs[i]))
				return certs[i];
		}

		// merge a certificate with a PKCS11 private key, if possible.  Exit
		// via return statement.
		if (cert.type == SSLCert.PUBLIC) {
			byte cert_id[] = makeID(cert.getMod());
			for (int i = nCerts; --i >= 0;) {
				SSLPKCS11Cert k = (SSLPKCS11Cert)certs[i];
				if (k.type == SSLCert.KEY_PAIR) {
					byte key_id[] = k.pkcs11Key.getByteArrayAttributeValue(0x102); // CKA_ID
					if (key_id != null && key_id.length == cert_id.length && 
					                CL3.cmp(key_id, 0, cert_id, 0, key_id.length)) {
						if (i != --nCerts)
							System.arraycopy(certs, i + 1, certs, i, nCerts-i);
						cert = new SSLPKCS11Cert(this, importCert(cert, mkL(label, null)), label, cert.x509, k.pkcs11Key);
						cert.flags = PRIVATE;
						append(cert);
						k.token = null;
						return cert;
					}
				}
			}
		}

		// A merge-only request that did not merge returns null.
		if (mergeKey)
			return null;

		// generate a new object in token and add to list.
		switch (cert.type) {
		case SSLCert.PUBLIC:
			cert = new SSLPKCS11Cert(this, importCert(cert, mkL(label, null)), label, cert.x509); // CERT NOT MERGED
			break;

		case SSLCert.PRIVATE:
			PKCS11Object keyobj = importRSAKey(cert, mkL(label, null)), certobj;
			try {
				certobj = importCert(cert, mkL(label, null));
			} catch (RuntimeException e) {
				try {
					keyobj.destroy();
				} catch (Throwable x) {
				}
				throw e;
			}
			cert = new SSLPKCS11Cert(this, certobj, label, cert.x509, keyobj); // CERT MERGED
			cert.flags = PRIVATE;
			break;

		case SSLCert.KEY_PAIR:
			cert = new SSLPKCS11Cert(this, label, importRSAKey(cert, mkL(label, null))); // KEY NOT MERGED
			cert.flags = KEY_PAIR;
			break;
		}
		return append(cert);
	}

	// -------------------------------------- USER INTERFACE

	/**
	 * Opens a PKCS11 token.  tokenname is [DL:]TK, where DL is the PKCS#11
	 * library.  The ':' is searched from index 2 on, so a drive letter is not
	 * taken as separator.  TK is matched against any substring of the labels
	 * of present tokens, or else parsed as a slot index.  Without TK, the
	 * first slot is used.
	 * <p>
	 * For the softokn3 library, TK is the config directory, and the token
	 * "NSS Certificate DB" is used.
	 *
	 * @param tokenname is the token.
	 * @exception SSLRuntimeException	no matching token
	 */

	public SSLPKCS11Token(String tokenname) {
		String dllname;
		int i;
		i = tokenname.indexOf(':', 2);
		if (i == -1 || i >= tokenname.length() - 1) {
			dllname = tokenname;
			tokenname = null;
		} else {
			dllname = tokenname.substring(0, i);
			tokenname = tokenname.substring(i + 1);
		}

		// Open PKCS#11 library and token
		NativePKCS11 p11 = new NativePKCS11(dllname);
		try {
			if (dllname.indexOf("softokn3") >= 0 && tokenname != null) {
				p11.libInitialize("configdir='" + quote(tokenname) + "'");
				tokenname = "NSS Certificate DB";
			} else
				p11.libInitialize();
		} catch (PKCS11Exception e) {
			if (e.getCode() != 401) // already initialized
				throw e;
		}
		PKCS11Slot[] slots = p11.getSlotList(false);

		// Find token
		if (tokenname != null) {
			 // text
			for (i = 0; i < slots.length; ++i)
				if (slots[i].getInfo().tokenPresent() && slots[i].getTokenInfo().label().indexOf(tokenname) >= 0) {
					slot = slots[i];
					return;
				}
			i = -1;
			try {
				i = Integer.parseInt(tokenname);
			} catch (NumberFormatException e) {
			}
		} else {
			 // integer
			i = 0;
		}
		if (i >= 0 && i < slots.length) {
			slot = slots[i];
			return;
		}
		throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
	}

	public String toString() {
		PKCS11SlotInfo psi = slot.getInfo();
		return slot.getPKCS11().getInfo() + "\n\n" + psi + "\n\n" + (psi.tokenPresent() ? slot.getTokenInfo().toString() : "No token present.");
	}

	public synchronized void libFinalize() {
		slot.getPKCS11().libFinalize();
		slot = null;
	}

	public synchronized boolean present() {
		return slot.getInfo().tokenPresent();
	}

	public synchronized boolean ready() {
		try {
			if (!slot.getInfo().tokenPresent() || session == null)
				return false;
			slot.getInfo();
			int state = session.getInfo().state();
			return state == PKCS11SessionInfo.RO_USER_FUNCTIONS || state == PKCS11SessionInfo.RW_USER_FUNCTIONS;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Changes the PIN in the open session.
	 *
	 * @param oldPIN
	 * @param newPIN
	 */
	public synchronized void setPIN(String oldPIN, String newPIN) {
		session.setPIN(oldPIN, newPIN);
	}

	/**
	 * Initialize the PIN.
	 *
	 * @param securityPIN the security officer PIN
	 * @param newPIN the new PIN.
	 * @exception SSLRuntimeException	a session is open
	 * 
	 */
	public synchronized void initPIN(String securityPIN, String newPIN) {
		if (session != null)
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		try {
			PKCS11Session s = slot.openSession(6, null, null);
			s.login(true, securityPIN);
			s.initPIN(newPIN);
		} finally {
			slot.closeAllSessions();
		}
	}

	/**
	 * Change a Security Officer PIN.
	 * @param oldSecurityPIN the old security officer pin
	 * @param newSecurityPIN the new security officer pin
	 * @exception SSLRuntimeException	a session is open
	 */
	public synchronized void setSecurityPIN(String oldSecurityPIN, String newSecurityPIN) {
		if (session != null)
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		try {
			PKCS11Session s = slot.openSession(6, null, null);
			s.login(true, oldSecurityPIN);
			s.setPIN(oldSecurityPIN, newSecurityPIN);
		} finally {
			slot.closeAllSessions();
		}
	}
	
	public static final int PIN_LOCKED = 0;
	public static final int PIN_FINAL_TRY = 1;
	public static final int PIN_COUNT_LOW = 2;
	public static final int PIN_COUNT_OK = 3;

	
	 /** 
	 * Get flags to determine pin count.
	 * @param securityPIN true if security officer pin, otherwise user pin.
	 * @return PIN_LOCKED, PIN_FINAL_TRY, PIN_COUNT_LOW, PIN_COUNT_OK
	 */
	
	public synchronized int getPinState(boolean securityPIN) {
		int flags = slot.getTokenInfo().flags();
		if (securityPIN) {
			if ((flags & PKCS11TokenInfo.SO_PIN_LOCKED) != 0)
				return PIN_LOCKED;
			if ((flags & PKCS11TokenInfo.SO_PIN_FINAL_TRY) != 0)
				return PIN_FINAL_TRY;
			if ((flags & PKCS11TokenInfo.SO_PIN_COUNT_LOW) != 0)
				return PIN_COUNT_LOW;
		} else {
			if ((flags & PKCS11TokenInfo.USER_PIN_LOCKED) != 0)
				return PIN_LOCKED;
			if ((flags & PKCS11TokenInfo.USER_PIN_FINAL_TRY) != 0)
				return PIN_FINAL_TRY;
			if ((flags & PKCS11TokenInfo.USER_PIN_COUNT_LOW) != 0)
				return PIN_COUNT_LOW;
		}
		return PIN_COUNT_OK;
	}

	// --------------------

	/**
	 * The delete deletes the private key (if any) and the certificate (if any)
	 * from a token.  Changes are effective immediately. 
	 *
	 * @param cert is the certificate.
	 */
	public synchronized void delete(SSLCert cert) throws SSLRuntimeException {
		super.delete(cert);
		SSLPKCS11Cert c = (SSLPKCS11Cert)cert;
		if (c.pkcs11Key != null) {
			c.pkcs11Key.destroy();
			c.pkcs11Key = null;
		}
		if (c.pkcs11Cert != null) {
			c.pkcs11Cert.destroy();
			c.pkcs11Cert = null;
		}
	}

	/**
	 * setFlags sets flags on the certificate.  If the CA or USER flag
	 * changes, the PKCS11 labels are rewritten.
	 *
	 * @param cert is the certificate.
	 * @param flags are the new flags.
	 * @exception SSLRuntimeException
	 */
	public void setFlags(SSLCert cert, int flags) throws SSLRuntimeException {
		int oldflags = cert.flags;
		super.setFlags(cert, flags);
		if (((oldflags ^ flags) & 3) != 0)
			setLabel(cert, cert.label);
	}

	/**
	 * setLabel sets a PKCS11 label.  Changes take effect immediately.
	 *
	 * @param cert is the certificate.
	 * @param label is the new label.
	 * @exception SSLRuntimeException
	 */
	public synchronized void setLabel(SSLCert cert, String label) throws SSLRuntimeException {
		super.setLabel(cert, label);
		SSLPKCS11Cert c = (SSLPKCS11Cert)cert;
		if (c.pkcs11Cert != null)
			c.pkcs11Cert.setAttributeValue(3, mkL(label, c));
		if (c.pkcs11Key != null)
			c.pkcs11Key.setAttributeValue(3, mkL(label, c));
	}

	/**
	 * add adds a certificate to a token.  If an equal certificate is already
	 * in the token, that one is returned; otherwise the new token entry.
	 *
	 * @param cert is the certificate.
	 * @param label is an optional PKCS11 label.
	 * @exception SSLRuntimeException illegal argument
	 */
	public synchronized SSLCert add(SSLCert cert, String label) throws SSLRuntimeException {
		return add(cert, label, false);
	}

	/**
	 * Adds a CRL to a token.  Persistent CRLs are not supported.
	 *
	 * @param crl
	 * @param persistent	True to try to create the CRL in the token store
	 * @return	the CRL.
	 * @exception SSLRuntimeException	Cannot create persistent CRL
	 */
	public SSLCert addCRL(SSLCRL crl, boolean persistent) throws SSLRuntimeException {
		if (persistent)
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		return super.addCRL(crl, false);
	}

	/**
	 * Opens the token: opens a session, logs in if a PIN is given, and
	 * reads the token's X.509 certificates, RSA private keys and data
	 * objects.  Certificates and keys with equal CKA_ID are merged.
	 * <p>
	 * A label of an unmerged certificate prefixed with \201 marks a USER
	 * certificate, one prefixed with \203 a certificate without flags;
	 * other certificates are CA certificates.
	 *
	 * @exception PKCS11Exception
	 */

	public synchronized void open(String PIN) {
		int i, objclazz;
		byte[] x509;
		slot.closeAllSessions();
		nCerts = 0;
		try {
			session = slot.openSession(6, null, null);
			if (PIN != null)
				session.login(false, PIN);

			// -- find all relevant objects, putting them into temporary objects
			Object[] certobjs = null, cert_ids = null;
			int numcertobjs = 0;
			Object[] keyobjs = null, key_ids = null;
			int numkeyobjs = 0;
			nBlobs = 0;

			session.findObjectsInit(null, null);
			PKCS11Object object;
			while ((object = session.findObject()) != null) {
				if (!object.getBoolAttributeValue(1/*CKA_TOKEN*/))
					continue; // omit session objects

				objclazz = object.getIntAttributeValue(0); // object class
				if (objclazz == PKCS11Object.CERTIFICATE.intValue()) {
					if (object.getIntAttributeValue(0x80) == PKCS11Object.X_509.intValue()) { // X.509 cert
						certobjs = SSLToken.extend(certobjs, numcertobjs + 1, 8);
						certobjs[numcertobjs] = object;
						cert_ids = SSLToken.extend(cert_ids, numcertobjs + 1, 8);
						cert_ids[numcertobjs++] = object.getByteArrayAttributeValue(0x102); // CKA_ID
					}
				} else if (objclazz == PKCS11Object.PRIVATE_KEY.intValue()) {
					if (object.getIntAttributeValue(0x100) == PKCS11Object.RSA.intValue()) { // RSA key
						keyobjs = SSLToken.extend(keyobjs, numkeyobjs + 1, 8);
						keyobjs[numkeyobjs] = object;
						key_ids = SSLToken.extend(key_ids, numkeyobjs + 1, 8);
						key_ids[numkeyobjs++] = object.getByteArrayAttributeValue(0x102); // CKA_ID
					}
				} else if (objclazz == PKCS11Object.DATA.intValue()) {
					super.addData(object.getStringAttributeValue(3), object.getByteArrayAttributeValue(0x12), object.getByteArrayAttributeValue(0x11));
					blobs[nBlobs - 1] = object;
				}
			}
			session.findObjectsFinal();

			// -- merge
			for (i = 0; i < numcertobjs; i++) {
				PKCS11Object obj = (PKCS11Object) certobjs[i];
				String label = obj.getStringAttributeValue(3);
				x509 = obj.getByteArrayAttributeValue(0x11);
				int j = 0;
				for (; j < numkeyobjs; ++j) {
					byte[] b1, b2;
					if ((b1 = (byte[]) cert_ids[i]) != null && (b2 = (byte[]) key_ids[j]) != null && b1.length == b2.length && CL3.cmp(b1, 0, b2, 0, b1.length)) {
						SSLPKCS11Cert privatecert = new SSLPKCS11Cert(this, obj, stripFlags(label), x509, (PKCS11Object) keyobjs[j]);
						privatecert.flags = PRIVATE;
						append(privatecert);
						key_ids[j] = null;
						keyobjs[j] = null;
						break;
					}
				}
				if (j == numkeyobjs) {
					int flags = CA;
					if (label != null && label.length() > 0) {
						char ch = label.charAt(0);
						if (ch >= 128) {
							if (ch == 129)
								flags = PEER;
							else if (ch == 131)
								flags = 0;
							label = stripFlags(label);
						}
					}
					SSLPKCS11Cert publiccert = new SSLPKCS11Cert(this, obj, label, x509);
					publiccert.flags = flags;
					append(publiccert);
				}
			}
			for (i = 0; i < numkeyobjs; i++) {
				if (keyobjs[i] != null) {
					PKCS11Object obj = (PKCS11Object) keyobjs[i];
					String label = stripFlags(obj.getStringAttributeValue(3));
					SSLPKCS11Cert keypaircert = new SSLPKCS11Cert(this, label, obj);
					keypaircert.flags = KEY_PAIR;
					append(keypaircert);
				}
			}
		} catch (PKCS11Exception px) {
			slot.closeAllSessions();
			session = null;
			nCerts = 0;
			throw px;
		}
	}

	/**
	 * close closes the token's sessions and empties the certificate list.
	 */
	public synchronized void close() {
		slot.closeAllSessions();
		session = null;
		nCerts = 0;
	}

	/**
	 * Returns a buffer of random bytes from the token, or null on failure.
	 */

	public synchronized byte[] random(int length) {
		try {
			byte[] bytes;
			session.generateRandom(bytes = new byte[length], 0, length);
			return bytes;
		} catch (Throwable e) {
		}
		return null;
	}

	/**
	 * Generates an RSA key pair in the token, and adds the private key.
	 * The key's CKA_ID is derived from the modulus.
	 *
	 * @param keyAlgorithm must be 1 (RSA).
	 * @param keyLength is the number of bits in the modulus.
	 * @param keyParams is null, {3} or {1, 0, 1}.  {3} selects the
	 * public exponent 3, the other values 65537.
	 * @param label is a PKCS11 label.
	 * @exception SSLRuntimeException One of the args was not valid.
	 */

	public synchronized SSLCert generateKeyPair(int keyAlgorithm, int keyLength, byte[] keyParams, String label) {
		if (keyAlgorithm != SSLCert.RSA || keyParams != null && (keyParams.length != 1 && keyParams.length != 3) || keyParams != null && keyParams.length == 1 && keyParams[0] != 3 || keyParams != null && keyParams.length == 3 && (keyParams[0] != 1 || keyParams[1] != 0 || keyParams[2] != 1))
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);

		int[] pubtypes = {0x3, 0x121, 0x122, 0x106}, pritypes = {0x3, 0x1, 0x2, 0x103, 0x105};
		Object[] pubvalues = new Object[] {
			mkL(label, null), // label
			new Integer(keyLength), // modulus bits
			(keyParams != null && keyParams.length == 1) ? BigInteger.valueOf(3) : BigInteger.valueOf(65537),
			PKCS11Object.FALSE, // wrap
		};
		Object[] privalues = new Object[] {
			mkL(label, null), // label
			PKCS11Object.TRUE, // token
			PKCS11Object.TRUE, // private
			PKCS11Object.TRUE, // sensitive
			PKCS11Object.TRUE, // decrypt
		};
		PKCS11Object[] keypair = session.generateKeyPair(0, null, pubtypes, pubvalues, pritypes, privalues);
		BigInteger mod = keypair[0].getBigIntegerAttributeValue(0x120/*modulus*/);
		keypair[1].setAttributeValue(0x102/*CKA_ID*/, makeID(mod));

		SSLCert c = new SSLPKCS11Cert(this, label, keypair[1]);
		c.flags = KEY_PAIR;
		return append(c);
	}


	/**
	 * Merges a certificate with a matching private key already in the
	 * token.  Returns null if no key matches.
	 *
	 * @param cert the certificate to add.
	 * @param label a PKCS11 label.
	 */

	public synchronized SSLCert generatePrivateCertificate(SSLCert cert, String label) {
		return add(cert, label, true);
	}

	/**
	 * Adds a data object to the token, replacing any data object with the
	 * same label.
	 */
	public void addData(String label, byte[] type, byte[] data) {
		deleteData(label); // remove an existing entry with this label
		blobs = SSLToken.extend(blobs, nBlobs, 12);
		blobs[nBlobs] = label;
		blobs[nBlobs + 1] = type.clone();
		blobs[nBlobs + 2] = data.clone();
		blobs[nBlobs + 3] = importData(label, type, data);
		nBlobs += 4;
	}

	public void deleteData(String label) {
		int i;
		if ((i = findBlobIndex(label)) < 0)
			return;
		((PKCS11Object)blobs[i + 3]).destroy();
		System.arraycopy(blobs, i + 4, blobs, i, (nBlobs -= 4) - i);
	}	
}
