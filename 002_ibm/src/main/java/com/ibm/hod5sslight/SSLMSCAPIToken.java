/*
 * Keeps a token's list of certificates and key pairs in step with the native CryptoAPI certificate
 * stores and key containers, reached through MSCAPI. open() reads five stores and the key pair
 * list, and decode() parses each length-prefixed blob into SSLMSCAPICert entries. Key pairs are
 * tied to certificates by comparing public keys, and the flags bits record which stores hold an
 * entry. add, setLabel, delete and setFlags change the native side first and only then update the
 * in-memory list through the base class. sign and getPrivateKey are how SSLMSCAPICert entries
 * reach their private keys, passing a password when handlePassword returns one.
 */
package com.ibm.hod5sslight;

import java.math.BigInteger;

public class SSLMSCAPIToken extends SSLToken {
	/**
	 * Provider passed to MSCAPI when key pairs are imported or generated and when random bytes are
	 * requested; set by the constructor or by setTargetCSP.
	 */
	String targetCSP;

	/**
	 * Key spec given to MSCAPI for every key container this class creates.
	 */
	static final int AT_KEYEXCHANGE = 1;

	// convert n length-prefixed MSCAPI data items into byte[][]
	private static int getItems(byte s[], int o, byte r[][], int n) {
		int i = 0;
		// Each item is a 4-byte length read by CL3.lsbf4, followed by that many bytes. A zero
		// length stores null but still advances the offset by 4. Example: a length of 3 followed
		// by three bytes at o fills r[i] and moves o by 7. The body runs once even when n is 0,
		// and the offset after the last item is returned so the caller can keep parsing.
		do {
			int l;
			if ((l = CL3.lsbf4(s, o)) != 0) {
				r[i] = new byte[l];
				System.arraycopy(s, o + 4, r[i], 0, l);
			} else
				r[i] = null;
			o += l + 4;
		} while (++i < n);
		return o;
	}

	// add certificate and decode the two returned info items
	private static byte[][] addAndDecode(byte cert[], String provider, String keyContainer, int keySpec, String label, int store) throws SSLRuntimeException {
		// The store returns one blob holding two data items, which become info[0] and info[1];
		// handle() later passes them back to MSCAPI to find the certificate again. If MSCAPI is
		// unavailable or the call fails, the result is WRONG_USAGE.
		byte[][] info;
		if (!MSCAPI.noMSCAPI) {
			try {
				getItems(MSCAPI.addCertToStore(cert, provider, keyContainer, keySpec, label, store), 0, info = new byte[2][], 2);
				return info;
			} catch (Throwable e) {
			}
		}
		throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
	}

	/**
	 * The blob starts with a 4-byte entry count. With ca null, each record is a certificate
	 * record; otherwise each record is a key pair to be matched against ca. A matched pair updates
	 * the ca entry in place and leaves its own slot null. Slots also stay null when an entry
	 * cannot be built, so callers must skip nulls. flags is given to each built entry, except that
	 * 0 makes certificate records keep the value stored in the record.
	 */
	private SSLMSCAPICert[] decode(byte s[], SSLMSCAPICert ca[], int flags) {
		SSLMSCAPICert c[] = new SSLMSCAPICert[CL3.lsbf4(s, 0)];
		int j = 4, n, i;
		byte b[], kb[], tmp[][] = new byte[1][], cb[], info[][];
		String provider, keyContainer;
		int keySpec;
		CL3 puk;
		for (i = 0; i < c.length; i++) {
			if (ca != null) {
				// key pair, need to match w/ cert (if any)
				provider = new String(s, j + 4, n = CL3.lsbf4(s, j));
				j += n + 4;
				keyContainer = new String(s, j + 4, n = CL3.lsbf4(s, j));
				j += n + 4;
				// Next come a length-prefixed unsigned number, the key spec and a 4-byte number.
				// encodeKeyMaterial packs the two numbers into a public key that can be compared
				// with the certificates.
				BigInteger k[] = new BigInteger[2];
				System.arraycopy(s, j + 4, b = new byte[CL3.lsbf4(s, j)], 0, b.length);
				k[0] = new BigInteger(1, b);
				keySpec = CL3.lsbf4(s, j += b.length + 4);
				k[1] = BigInteger.valueOf(CL3.lsbf4(s, j + 4));
				j += 8;
				kb = CL3.encodeKeyMaterial(k);
				puk = CL3.importKey(CL3.SPKI, kb, 0, kb.length);
				for (n = 0; n < ca.length; n++) {
					SSLMSCAPICert tc;

					// look for matching public key
					if ((tc = ca[n]) != null && CL3.compare(puk, tc.pubKey) == CL3.EQUAL) {
						// A ca entry that is already type 2 keeps its own key data, but the match
						// still consumes this key pair.
						if (tc.type != 2) {
							tc.provider = provider;
							tc.keyContainer = keyContainer;
							tc.keySpec = keySpec;
							tc.type = 2;
						}
						break;
					}
				}
				// A matched key pair leaves c[i] null because the certificate now carries its key.
				if (n < ca.length)
					continue;
				try {
					// An unmatched key pair becomes a key-only entry, labelled with its key
					// container name.
					c[i] = new SSLMSCAPICert(this, puk, keyContainer, provider, keyContainer, keySpec);
				} catch (Exception e) {
					continue;
				}
			} else {
				// certificate, decode into data structure
				j = getItems(s, j, info = new byte[2][], 1);
				cb = info[0]; // certificate data itself
				// Two info items follow, then a label whose zero length means no label.
				j = getItems(s, j, info, 2);
				// info items may be null data items
				try {
					c[i] = new SSLMSCAPICert(this, cb, (n = CL3.lsbf4(s, j)) != 0 ? new String(s, j + 4, n) : null, info);
				} catch (Exception e) {
					// j is still at the label: skips label, provider, key container with key spec, and
					// flags, so the next record is read from its start.
					j += CL3.lsbf4(s, j) + 4;
					j += CL3.lsbf4(s, j) + 4;
					j += CL3.lsbf4(s, j) + 8;
					j += CL3.lsbf4(s, j) + 4;
					continue;
				}
				j += n + 4;
				// A nonzero provider length means the certificate has a key container: provider,
				// container and key spec follow.
				if ((n = CL3.lsbf4(s, j)) != 0) {
					c[i].provider = new String(s, j + 4, n);
					j += n + 4;
					c[i].keyContainer = new String(s, j + 4, n = CL3.lsbf4(s, j));
					j += n + 4;
					c[i].keySpec = CL3.lsbf4(s, j);
					j += 4;
					// upgrades cert to key
					c[i].type = 2;
				} else
					j += 12;
				// The last item holds stored flags. When flags is 0 and the item has at least 4
				// bytes, they are read big-endian with msbf4. The continue then skips assigning
				// the flags argument.
				j = getItems(s, j, tmp, 1);
				if (flags == 0) {
					if ((b = tmp[0]) != null && b.length >= 4)
						c[i].flags = CL3.msbf4(b, 0);
					continue;
				}
			}
			c[i].flags = flags;
		}
		return c;
	}

	/**
	 * Mode 0 relabels and any other mode removes, in every native store the flags name. The base
	 * class is updated only for mode 0 or 1; mode 2, used by setFlags, changes the stores alone.
	 * info[0] and info[1] identify the certificate to MSCAPI and stay null for key-only entries.
	 * Any native failure becomes WRONG_USAGE and leaves the in-memory list unchanged.
	 */
	private synchronized void handle(SSLCert cert, String label, int flags, int mode) throws SSLRuntimeException {
		byte sn[] = null, is[] = null;
		SSLMSCAPICert cm;
		if ((cm = (SSLMSCAPICert)ckC(cert)).info != null) {
			sn = cm.info[0];
			is = cm.info[1];
		}
		try {
			// Store 5 is used when flags is 0 or has bits other than 1, 4, 8 and 0x10.
			if (flags == 0 || (flags & ~0x1d) != 0) {
				if (mode == 0)
					MSCAPI.setFriendlyName(label, sn, is, 5);
				else
					MSCAPI.deleteCertFromStore(sn, is, 5);
			}
			// Bits 4 and 8 concern the key container. Labelling is refused when bit 8 is set.
			// Removal deletes the key pair, and also the store-1 certificate when bit 4 is set.
			if ((flags & 0xc) != 0) {
				if (mode == 0) {
					if ((flags & 8) != 0)
						throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE); // not supported
					MSCAPI.setFriendlyName(label, sn, is, 1);
				} else {
					MSCAPI.deleteKeyPair(cm.provider, cm.keyContainer);
					if ((flags & 4) != 0)
						MSCAPI.deleteCertFromStore(sn, is, 1);
				}
			}
			// Bit 1 selects store 2 when the certificate is its own signer, and store 3 otherwise.
			if ((flags & 1) != 0) {
				if (mode == 0)
					MSCAPI.setFriendlyName(label, sn, is, cert.equals(cert.signer) ? 2 : 3);
				else
					MSCAPI.deleteCertFromStore(sn, is, cert.equals(cert.signer) ? 2 : 3);
			}
			if ((flags & 0x10) != 0) {
				if (mode == 0)
					MSCAPI.setFriendlyName(label, sn, is, 4);
				else
					MSCAPI.deleteCertFromStore(sn, is, 4);
			}
		} catch (Throwable e) {
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		}
		if (mode == 0)
			super.setLabel(cert, label);
		else if (mode == 1)
			super.delete(cert);
	}

	// a certificate is first reconciled with public key entries of known key containers
	synchronized SSLCert add(SSLCert cert, String label, boolean genPriv) throws SSLRuntimeException {
		// Rejects null, certificates already owned by this token, alg other than 1, and nonzero
		// types that are SSLMSCAPICert or come with genPriv. An equal certificate already listed
		// is returned, or null when genPriv asks for one whose type is not 2.
		int i;
		SSLMSCAPICert tc;
		if (cert == null || cert.token == this || cert.alg != 1 || (cert.type != 0 && ((cert instanceof SSLMSCAPICert) || genPriv)))
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		i = nCerts;
		while (--i >= 0) {
			if (cert.equals(certs[i]))
				return genPriv && certs[i].type != 2 ? null : certs[i];
		}
		// A type 0 certificate is matched by public key against type 5 entries. On a match, it is
		// added to store 1 under that entry's container, takes the entry's place in certs, and
		// gets type 2 and flags 4.
		if (cert.type == 0) {
			// reconcile to private keys in our list
			i = nCerts;
			do {
				SSLMSCAPICert c;
				if (--i < 0)
					break;
				if ((c = (SSLMSCAPICert)certs[i]).type == 5 && CL3.compare(cert.pubKey, c.pubKey) == CL3.EQUAL) {
					if (label == null)
						label = c.label;
					tc = new SSLMSCAPICert(this, cert.x509, label, addAndDecode(cert.x509, c.provider, c.keyContainer, c.keySpec, label, 1));
					// nCerts is decremented before the tail shift so the entry at i is overwritten
					// and append puts tc at the end.
					if (i != --nCerts)
						System.arraycopy(certs, i + 1, certs, i, nCerts - i);
					tc.provider = c.provider;
					tc.keyContainer = c.keyContainer;
					tc.keySpec = c.keySpec;
					tc.type = 2;
					tc.flags = 4;
					append(tc);
					// public key instance of the private key entry is
					// no longer needed -- make entry inaccessible
					c.token = null;
					return tc;
				}
			} while (true);
			// With genPriv, success needs a key match, so an unmatched certificate returns null
			// instead of being stored in store 5.
			if (genPriv)
				return null;
			// no matching private key, just add the certificate
			tc = new SSLMSCAPICert(this, cert.x509, label, addAndDecode(cert.x509, null, null, 0, label, 5));
		} else {
			// unique key container name
			String s = new StringBuffer().append("SSLite-").append(Long.toString(System.currentTimeMillis(), 36)).toString();
			// The eight components from getKey go to MSCAPI as byte arrays, together with the bit
			// length of k[0] and k[1] narrowed to an int. A password from handlePassword selects
			// the password-protected import.
			BigInteger k[] = cert.getKey();
			try {
				byte[] pwd;
				if ((pwd = (byte[])handlePassword(cert, false)) != null)
					MSCAPI.importKeyPairPwd(targetCSP, s, AT_KEYEXCHANGE, k[0].toByteArray(), k[0].bitLength(), (int)k[1].longValue(), k[2].toByteArray(), k[3].toByteArray(), k[4].toByteArray(), k[5].toByteArray(), k[6].toByteArray(), k[7].toByteArray(), pwd);
				else
					MSCAPI.importKeyPair(targetCSP, s, AT_KEYEXCHANGE, k[0].toByteArray(), k[0].bitLength(), (int)k[1].longValue(), k[2].toByteArray(), k[3].toByteArray(), k[4].toByteArray(), k[5].toByteArray(), k[6].toByteArray(), k[7].toByteArray());
			} catch (Exception e) {
				// A message that starts with SSLRuntimeException (19 letters) carries a two-digit
				// code in the next two characters, and that code is rethrown; any other failure
				// maps to code 1.
				throw new SSLRuntimeException(e.getMessage().startsWith("SSLRuntimeException") ? Integer.parseInt(e.getMessage().substring(19, 21)) : 1);
			}
			// A type 5 source has no certificate, so only a key entry, flagged 8, is created.
			if (cert.type == 5) {
				byte kb[] = CL3.exportKey(cert.privKey, CL3.SPKI);
				tc = new SSLMSCAPICert(this, CL3.importKey(CL3.SPKI, kb, 0, kb.length), label, targetCSP, s, AT_KEYEXCHANGE);
				tc.flags = 8;
			} else {
				// A source that has a certificate is added to store 1, bound to the new container,
				// and gets type 2 and flags 4, like a matched key.
				tc = new SSLMSCAPICert(this, cert.x509, label, addAndDecode(cert.x509, targetCSP, s, AT_KEYEXCHANGE, label, 1));
				tc.provider = targetCSP;
				tc.keyContainer = s;
				tc.keySpec = AT_KEYEXCHANGE;
				tc.type = 2;
				tc.flags = 4;
			}
		}
		return append(tc);
	}

	// get password (if required) and sign a local copy of the data
	static synchronized byte[] sign(byte[] b, int o, int l, SSLMSCAPICert cert, int algo) throws Exception {
		// The l bytes at o are copied so MSCAPI receives exactly the signed range, starting at
		// offset 0. A non-null password routes the call through verifyAndSign. Because this method
		// and getPrivateKey are static synchronized, all signing and key export share one class
		// lock.
		byte b2[], pwd[];
		System.arraycopy(b, o, b2 = new byte[l], 0, l);
		if ((pwd = (byte[])cert.token().handlePassword(cert, true)) != null)
			return MSCAPI.verifyAndSign(cert.provider, cert.keyContainer, cert.keySpec, b2, l, algo, pwd);
		else
			return MSCAPI.sign(cert.provider, cert.keyContainer, cert.keySpec, b2, l, algo);
	}

	// get password (if required) and get private key components
	static synchronized byte[] getPrivateKey(SSLMSCAPICert cert) throws Exception {
		byte r[] = MSCAPI.getPrivateKey(cert.provider, cert.keyContainer, cert.keySpec, (byte[])cert.token().handlePassword(cert, true)), k[][];
		// The blob holds 9c + 4 bytes: k[0] is 2c bytes at 0, k[1] is 4 bytes at 2c, k[2] is 2c
		// bytes at 2c + 4, and k[3] to k[7] are c bytes each from 4c + 4. Example: 580 bytes give
		// c = 64, so k[2] starts at 132 and k[3] at 260.
		int i, c = (r.length - 4) / 9, j = 2 * c;
		k = new byte[8][];
		for (i = 0; i < 3; i += 2) {
			System.arraycopy(r, i * (c + 2), k[i] = new byte[j], 0, j);
		}
		System.arraycopy(r, j, k[1] = new byte[4], 0, 4);
		i = 3;
		j = 4 * c + 4;
		do {
			System.arraycopy(r, j, k[i] = new byte[c], 0, c);
			j += c;
		} while (++i < 8);
		return CL3.encodeKeyMaterial(k);
	}

	//---------------------------------------------------------------------
	// * Public interface
	//---------------------------------------------------------------------

	public SSLMSCAPIToken(String targetCSP) throws SSLRuntimeException {
		if (MSCAPI.noMSCAPI)
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		this.targetCSP = targetCSP;
	}

	// set and get the provider for generated keys
	public String getTargetCSP() {
		return targetCSP;
	}

	public void setTargetCSP(String CSPName) {
		this.targetCSP = CSPName;
	}

	// CryptoAPI CSP providers
	public static String[] getProviderNames() throws SSLRuntimeException {
		byte s[];
		String p[];
		int j, i, n;
		if (!MSCAPI.noMSCAPI) {
			try {
				s = MSCAPI.queryProviders();
				p = new String[CL3.lsbf4(s, 0)];
				// The blob holds a count, then each name as a 4-byte length and its bytes. j
				// starts past the first length, so each length is read at j - 4.
				j = 8;
				for (i = 0; i < p.length; i++) {
					p[i] = new String(s, j, n = CL3.lsbf4(s, j - 4));
					j += n + 4;
				}
				return p;
			} catch (Throwable e) {
			}
		}
		throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
	}

	// * default initialisation *
	public synchronized void open() throws SSLRuntimeException {
		byte s[][] = new byte[6][];
		nCerts = 0;
		int i, k, j;
		SSLMSCAPICert c, ca[], key[];
		for (i = 0; i < certs.length; i++)
			certs[i] = null;
		// If any of the six queries fails, WRONG_USAGE is thrown before any entry is added,
		// leaving the list empty.
		try {
			j = 1;
			do {
				s[j] = MSCAPI.queryCerts(j);
			} while (++j <= 5);
			s[0] = MSCAPI.queryKeyPairs();
		} catch (Throwable e) {
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		}
		// Store 1 is decoded first so the key pairs can be matched to it. Only store-1 entries
		// that end up as type 2 are listed. An unmatched key pair is appended unless an equal
		// entry is already present.
		ca = decode(s[1], null, 4);
		key = decode(s[0], ca, 8);
		for (i = 0; i < ca.length; i++)
			if ((c = ca[i]) != null && c.type == 2)
				append(c);
		for (j = 0; j < key.length; j++) {
			if (key[j] != null) {
				i = nCerts;
				do {
					if (--i < 0) {
						append(key[j]);
						break;
					}
				} while (!key[j].equals(certs[i]));
			}
		}
		// Stores 2 and 3 give flags 1, store 4 gives 16, and store 5 keeps the flags stored in
		// each record. A certificate already listed gains the new bits by OR instead of getting a
		// second entry, so a certificate found in several stores ends with their combined flags.
		j = 2;
		do {
			int k2 = j < 4 ? 1 : j == 4 ? 16 : 0;
			ca = decode(s[j], null, k2);
			for (k = 0; k < ca.length; k++) {
				if ((c = ca[k]) != null) {
					i = nCerts;
					do {
						if (--i < 0)
							break;
					} while (!c.equals(certs[i]));
					if (i >= 0)
						c = (SSLMSCAPICert)certs[i];
					if (c == ca[k])
						append(c);
					else
						c.flags |= ca[k].flags;
				}
			}
		} while (++j <= 5);
	}

	public void delete(SSLCert cert) throws SSLRuntimeException {
		handle(cert, null, cert.flags, 1);
	}

	public synchronized void setLabel(SSLCert cert, String label) throws SSLRuntimeException {
		handle(cert, label, cert.flags, 0);
	}

	public void setFlags(SSLCert cert, int flags) throws SSLRuntimeException {
		int i, j;
		if (ckC(cert).flags == flags)
			return;
		// Only the differences are applied. Bits being cleared are removed from their stores
		// through handle mode 2; old flags of 0 removes the store-5 copy. Bits being set are then
		// added. Example: going from 4 to 0x11 deletes the key pair and its store-1 certificate,
		// then adds the certificate to store 2 or 3 and to store 4. cert.flags changes only if
		// every native call succeeds.
		if ((i = cert.flags & (cert.flags ^ flags)) != 0 || cert.flags == 0) {
			handle(cert, null, i, 2);
		}
		try {
			// Bits outside 0x1d are written to the store-5 copy as a 4-byte big-endian value.
			if ((j = flags & ~0x1d) != 0 || flags == 0) {
				MSCAPI.addCertToStore(cert.x509, null, null, 0, cert.label, 5);
				if (j != 0) {
					byte b[];
					CL3.msbf4(j, b = new byte[4], 0);
					MSCAPI.setFlags(b, ((SSLMSCAPICert)cert).info[0], ((SSLMSCAPICert)cert).info[1], 5);
				}
			}
			if (((i = flags & (cert.flags ^ flags)) & 4) != 0)
				MSCAPI.addCertToStore(cert.x509, null, null, 0, cert.label, 1);
			if ((i & 1) != 0)
				MSCAPI.addCertToStore(cert.x509, null, null, 0, cert.label, cert.equals(cert.signer) ? 2 : 3);
			if ((i & 0x10) != 0)
				MSCAPI.addCertToStore(cert.x509, null, null, 0, cert.label, 4);
		} catch (Throwable e) {
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		}
		cert.flags = flags;
	}

	public SSLCert addCRL(SSLCRL crl, boolean persistent) throws SSLRuntimeException {
		// CRLs are kept only in memory on this token.
		if (persistent)
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		return super.addCRL(crl, false);
	}

	public void addData(String label, byte type[], byte data[]) {
		// This token cannot store arbitrary data.
		throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
	}

	public synchronized SSLCert generateKeyPair(int keyAlgorithm, int keyLength, byte[] keyParams, String label) {
		SSLMSCAPICert c;
		byte b[];
		// Only alg 1 with a positive key length that is a multiple of 8 is accepted.
		if (keyAlgorithm != 1 || keyLength <= 0 || keyLength % 8 != 0)
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		String s = new StringBuffer().append("SSLite-").append(Long.toString(System.currentTimeMillis(), 36)).toString();
		try {
			b = MSCAPI.generateKeyPair(targetCSP, s, AT_KEYEXCHANGE, keyLength);
		} catch (Exception e) {
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		}
		BigInteger k[] = new BigInteger[2];
		CL3 puk;
		// The result holds a 4-byte number at offset 0, followed by keyLength / 8 bytes read as an
		// unsigned number; for 2048 that is 256 bytes from offset 4. The entry created is
		// key-only, with flags 8.
		k[1] = BigInteger.valueOf(CL3.lsbf4(b, 0));
		System.arraycopy(b, 4, b = new byte[keyLength / 8], 0, b.length);
		k[0] = new BigInteger(1, b);
		b = CL3.encodeKeyMaterial(k);
		puk = CL3.importKey(CL3.SPKI, b, 0, b.length);
		c = new SSLMSCAPICert(this, puk, label, targetCSP, s, AT_KEYEXCHANGE);
		c.flags = 8;
		return append(c);
	}

	public synchronized SSLCert generatePrivateCertificate(SSLCert cert, String label) {
		return add(cert, label, true);
	}

	public byte[] random(int n) {
		try {
			// Any failure yields null instead of an exception.
			return MSCAPI.generateRandom(targetCSP, n);
		} catch (Throwable e) {
			return null;
		}
	}

	public int getDLLVersion() {
		try {
			return MSCAPI.getDLLVersion();
		} catch (Throwable e) {
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		}
	}

	public static java.lang.String getProvider(SSLCert cert) {
		// Only MSCAPI entries bound to a provider return one; anything else throws WRONG_USAGE.
		if (cert instanceof SSLMSCAPICert && ((SSLMSCAPICert)cert).provider != null)
			return ((SSLMSCAPICert)cert).provider;
		else
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
	}
}
