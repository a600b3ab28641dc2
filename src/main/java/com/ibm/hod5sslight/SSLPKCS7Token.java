package com.ibm.hod5sslight;

/** <p> Concrete in-memory PKCS7 token implementation.
 */

public class SSLPKCS7Token extends SSLToken {

	/**
	 * Data objects are not supported.
	 */
	public void addData(String label, byte[] type, byte[] data) {
		throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
	}

	 /* Add a plain certificate to a p7 token, returning the token entry,
	 * flagged as CA certificate.
	 */
	public SSLCert add(SSLCert cert, String label) {
		if (cert.type != SSLCert.PUBLIC || cert.type == SSLCert.KEY_PAIR)
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		cert = super.add(cert, label);
		cert.flags = CA;
		return cert;
	}

	/**
	 * Opens a PKCS7 certificate.  
	 */
	public synchronized void open(byte[] data) throws SSLRuntimeException {
		Object[] items = PKI.findX509(data);
		if (items == null)
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
		int n = items.length;
		Object o;
		for (int i = 0; i<n; ++i)
			if ((o = items[i]) != null && o instanceof SSLCert) {
				SSLCert c = add((SSLCert)o, null);
				setFlags(c, CA);
			}
		for (int i = 0; i<n; ++i)
			if ((o = items[i]) != null && o instanceof SSLCRL)
				try {
					addCRL((SSLCRL)o, true);
				} catch (SSLRuntimeException sx) {
				}
	}

	private static final byte P7_PRELUDE[] = CL3.getBytes("308006092A864886F70D010702A08030800201013100300B06092A864886F70D010701A080");

	/**
	 * Encodes the certificates and their persistent CRLs as a PKCS7 DER
	 * object.
	 */
	public synchronized byte[] encode() throws SSLRuntimeException {
		byte[] data = new byte[1024 * (nCerts * 3)];
		byte[] d = P7_PRELUDE;
		SSLCRL crls[] = null;
		int ck = 0, ci = 0, cj = -1, i = 0, n;
		do {
			n = d == null? 0 : d.length;
			// room for d and the 4 bytes that close the certificates and open the CRLs
			if (i + n + 4 >= data.length || cj >= nCerts) {
				byte[] dd = new byte[cj < nCerts? i + n + 10240 : i + n + 10];
				System.arraycopy(data, 0, dd, 0, i);
				data = dd;
			}
			if (n > 0)
				  System.arraycopy(d, 0, data, i, d.length);
			i += n;
			if (ci < nCerts) {
				d = certs[ci++].encode();
			} else {
				if (cj < 0) {
					CL3.msbf4(0xA180, data, i);
					i += 4;
					cj = 0;
				}
				if (cj >= nCerts) {
					data [data.length - 8] = 0x31; // set
					return data;
				}
				if (crls == null || ck >= crls.length) {
					ck = 0;
					d = null;
					crls = certs[cj++].getCRLs();
				}
				if (crls != null && ck < crls.length) {
					d = crls[ck].persistent ? crls[ck].encode() : null;
					ck++;
				}
			}
		} while (true);
	}
}
