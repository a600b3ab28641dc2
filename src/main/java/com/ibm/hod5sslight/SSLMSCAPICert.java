/*
 * Represents one certificate or key entry of the MSCAPI token. info holds the two items the native
 * store returned for a certificate, while provider, key container and key spec locate the private
 * key. Signing and private key export go through SSLMSCAPIToken's static sign and getPrivateKey,
 * and native errors become SSLRuntimeException codes.
 */
package com.ibm.hod5sslight;

class SSLMSCAPICert extends SSLCert {
	/**
	 * Two items that identify the certificate in later MSCAPI calls; null for key-only entries.
	 */
	byte info[][];
	String provider;
	String keyContainer;
	int keySpec;

	SSLMSCAPICert(SSLToken token, byte x509Cert[], String label, byte info[][]) {
		super(x509Cert, label);
		this.token = token;
		this.info = info;
	}

	/**
	 * Key-only entry, built from a public key with no certificate bytes.
	 */
	SSLMSCAPICert(SSLToken token, CL3 puk, String label, String provider, String keyContainer, int keySpec) {
		super(puk, null, label);
		this.token = token;
		this.provider = provider;
		this.keyContainer = keyContainer;
		this.keySpec = keySpec;
	}

	boolean decryptionCapability() {
		return false;
	}

	// Cert::generateSignature
	public byte[] generateSignature(byte hash[], int ofs, int len, int algID) {
		// Only entries of type PRIVATE or KEY_PAIR carry a provider and key container to sign with.
		if (type != PRIVATE && type != KEY_PAIR)
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		boolean retried = false;
		int h;
		// A nonzero low 16 bits means the data is hashed here first. Values above 7 are refused,
		// and bit 0x01000000 is allowed only with MD5SHA1.
		if ((h = algID & 0xffff) != 0) {
			if ((h & ~7) != 0 || (algID & 0x01000000) != 0 && h != MD5SHA1)
				throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
			hash = CL3.digest(h, 0, hash, ofs, len, null, 0);
			len = hash.length;
			ofs = 0;
		}
		// Retries at most once. retried is set after the first security exception, so a second one goes
		// to the rethrow.
		do
			try {
				// CryptoAPI hash algorithm ids: CALG_MD5, CALG_SHA1, CALG_SHA_256, CALG_SSL3_SHAMD5
				return SSLMSCAPIToken.sign(hash, ofs, len, this, h == MD5 ? 32771 : (h == SHA1 ? 32772 : (h == SHA256 ? 32780 : 32776)));
			} catch (Throwable e) {
				// On the Netscape applet security exception, the privilege is requested through
				// reflection, so the class loads without that API, and the loop then signs again;
				// a failed request is ignored. Other errors map to the two-digit code after an
				// SSLRuntimeException prefix, or to 15.
				if (!retried && e.getClass().getName().equals("netscape.security.AppletSecurityException")) {
					retried = true;
					try {
						final Class privManCls = Class.forName("netscape.security.PrivilegeManager");
						final Class paramTypes[] = {stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass};
						final Object argparms[] = {"UniversalLinkAccess"};
						privManCls.getMethod("enablePrivilege", paramTypes).invoke(privManCls, argparms);
					} catch (Exception e2) {
					}
				} else
					throw new SSLRuntimeException(e.getMessage().startsWith("SSLRuntimeException") ? Integer.parseInt(e.getMessage().substring(19, 21)) : 15);
			}
		while (true);
	}

	// Cert::encodePrivateKey
	public byte[] encodePrivateKey() throws SSLRuntimeException {
		if (type != PRIVATE && type != KEY_PAIR)
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		try {
			return SSLMSCAPIToken.getPrivateKey(this);
		} catch (Throwable e) {
			throw new SSLRuntimeException(e.getMessage().startsWith("SSLRuntimeException") ?
			                              Integer.parseInt(e.getMessage().substring(19, 21)) : 1);
		}
	}

	public synchronized int addCRL(SSLCRL crl, boolean persistent, boolean diagnosis) {
		if (persistent)
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		return super.addCRL(crl, persistent, diagnosis);
	}

	/**
	 * String class for the reflective parameter list, loaded on first use and then reused.
	 */
	static Class stringClass;

	/**
	 * Turns a missing class into NoClassDefFoundError so callers need not handle the checked
	 * exception.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
