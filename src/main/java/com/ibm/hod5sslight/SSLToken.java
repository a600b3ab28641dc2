package com.ibm.hod5sslight;

import java.math.BigInteger;

/** The <code>SSLToken</code> class is the base class of the token classes.
	A token stores certificates and private data items. */ 
public class SSLToken
{
	/** Flag to indicate a trusted certificate (CA). */ 
	public static final int CA			= 1;

	/** Flag to indicate certificate of another communication partner. */ 
	public static final int PEER		= 2;

	/** Indicates that an important private data item (private key etc.) is part of this certificate. */ 
	public static final int PRIVATE 	= 4;
    
    /** Denotes a key-pair, containing a private key and a public key. */ 
    public static final int KEY_PAIR	= 8;
    
    /** Denotes an address-book entry. */ 
    public static final int ADDRESSBOOK	= 16;
    
	/** Set of all flags (union of all flags) */ 
	public static final int ALL = -1;

	/**
	 * Returns a unchanged while index n still fits. Otherwise it grows by d, keeping the first n
	 * entries. For example, with length 12, n = 12 and d = 12, the new length is 24.
	 */
	static final Object[] extend(Object[] a, int n, int d)
		{
		if (a == null) return new Object[d];
		if (n < a.length) return a;
		Object c[] = new Object[n + d];
		System.arraycopy(a, 0, c, 0, n);
		return c;
		}

	final SSLCert append(SSLCert c)
		{
		if (nCerts >= certs.length)
			{
			// Grows by 32 slots when full.
			SSLCert cc[] = new SSLCert[nCerts + 32];
			System.arraycopy(certs, 0, cc, 0, nCerts);
			certs = cc;
			}
		
		certs[nCerts++] = c;
		
		// auth is reset, and signers are rechecked, for every type other than 5.
		if (c.type != 5)
			{
			updateSigners();
			auth = null;
			}
		
		return c;
		}
	
	/**
	 * Only the newest entry is compared with the others, and type 5 entries are skipped.
	 */
	final void updateSigners()
		{
		int i;
		SSLCert c, d;
		
		c = certs[i = nCerts - 1];
		if (c.type == 5) return;
		
		do if ((d = certs[i]).type != 5)
		if ((d.signer != null) || !c.validates(d, false))
		if ((c.signer == null) && d.validates(c, false))
				{
				certs[nCerts - 1] = d;
				certs[i] = c;
				}
		while (--i >= 0);
		}

	SSLCert[] certs = new SSLCert[8];
	int nCerts;
	
	byte auth[];

	final SSLCert ckC(SSLCert cert)
		throws SSLRuntimeException
		{
		// The certificate must belong to this token.
		if ((cert == null) || (cert.token != this)) throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		return cert;
		}

	// blobs holds four slots per data item: label, type, data and one unused slot
	int findBlobIndex(String label)
		{
		// nBlobs counts slots, always a multiple of 4. The search runs from the newest record back
		// and returns the index of the label slot, or -1.
		int i = nBlobs;
		
		do
		{
			i -= 4;
			if (i < 0) return -1;
		}
		while (!label.equals(blobs[i]));
		return i;
		}
	
	/**
	 * Returns a list of labels referring to data items stored in this token.
	 * Only actual private data items (like private key etc.) are retrieved.
	 */
	public String[] getDataLabels()
		{
		String[] labels;
		int i, j;
		
		// One label per four slots; for example, nBlobs = 12 gives 3 labels.
		labels = new String[nBlobs >> 2];
		i = nBlobs;
		j = labels.length;
		while ((i -= 4) >= 0) labels[--j] = (String)blobs[i];
		return labels;
		}

	/**
	 * Returns the type (e.g. PKCS#8) of a private data item stored in this token.
	 * @param label The label of the data item.
	 */
	public byte[] getDataType(String label)
		{
		int i;
		
		return (i = findBlobIndex(label)) < 0 ? null : ((byte[])blobs[i+1]).clone();
		}
	
	/**
	 * Returns a private data item stored in this token (e.g. in PKCS#8 format).
	 * @param label The label of the data item.
	 */
	public byte[] getData(String label)
		{
		int i;
		
		return (i = findBlobIndex(label)) < 0 ? null : ((byte[])blobs[i+2]).clone();
		}
	
	/** Adds a private data item to this token. */
	public synchronized void addData(String label, byte[] dataType, byte[] data)
		{	
		int i;
		
		// An existing label is overwritten in place. Otherwise a record is appended at the old
		// nBlobs, and blobs grows by 12 slots (three records) when full.
		if ((i = findBlobIndex(label)) < 0) blobs = extend(blobs, i = (nBlobs += 4) - 4, 12);
			
		blobs[i] = label;
		blobs[i+1] = dataType.clone();
		blobs[i+2] = data.clone();
		}
	    
	/** Removes a private data item from this token. */
	public void deleteData(String label)
		{
		int i;
		
		if ((i = findBlobIndex(label)) < 0) return;
		// Later records move down by four slots.
		System.arraycopy(blobs, i + 4, blobs, i, (nBlobs -= 4) - i);
		}
	
	/**
	 * Returns the certificates having any of the flags specified,
	 * or all certificates if <code>ALL</code> is given.
	 */
	public SSLCert[] getKeyRing(int flags)
		throws SSLRuntimeException
		{
		int i, j;
		SSLCert r[] = null;
		
		i = j = 0;
		
		// Two passes. The first counts the matches while r is still null; the second fills r. With
		// no matches, an empty array is returned.
		do
		{
			if (i == nCerts)
				if (r != null) return r;
				else
				{
				r = new SSLCert[j];
				j = i = 0;
			
				continue;
				}
			
			if ((flags == ALL) || ((certs[i].flags & flags) != 0))
				{
				if (r != null) r[j] = certs[i];
				j++;
				}
			
			i++;
		}
		while (true);
		}
	
	/**
	 * Returns the subject names of the CA certificates of this token, each preceded by its
	 * 2-byte length (the list a server sends in a CertificateRequest), or null if there are none.
	 */
	public synchronized byte[] getAcceptedIssuers()
		{
		int i, l;
		byte r[];
		SSLCert c;
		
		for (l = i = 0; i < nCerts; i++)
			if (((c = certs[i]).flags & CA) != 0 && c.subL != 0) l += 2 + c.subL;
		if (l == 0) return null;
		r = new byte[l];
		for (l = i = 0; i < nCerts; i++)
			if (((c = certs[i]).flags & CA) != 0 && c.subL != 0)
				{
				CL3.msbf2(c.subL, r, l);
				System.arraycopy(c.x509, c.sub, r, l + 2, c.subL);
				l += 2 + c.subL;
				}
		return r;
		}
	
	/**
	 * Returns the encoding of this token, protected by the password. Only tokens that can be
	 * stored override this.
	 */
	public byte[] encode(String password)
		{
		throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		}
	
	/**
	 * Loads this token from its encoding, opened with the password. Only tokens that can be
	 * stored override this.
	 */
	public void open(byte[] data, String password)
		{
		throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		}
	
	/**
	 * Adds a certificate to this token.
	 * @param cert The certificate to be added.
	 * @param label The label of the certificate.
	 */
	public SSLCert add(SSLCert cert, String label)
		throws SSLRuntimeException
		{
		return add(cert, label, false);
		}
	
	/**
	 * Generates a private certificate on this token from the public certificate provided.
	 */
	public SSLCert generatePrivateCertificate(SSLCert cert, String label)
		{
		return add(cert, label, true);
		}
	
	synchronized SSLCert add(SSLCert cert, String label, boolean priv)
		throws SSLRuntimeException
		{
		int i;
		byte[] r;
		SSLCert c;
		
		// Rejects a certificate that this token already owns.
		if ((cert == null) || (cert.token == this))
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		
		i = nCerts;
		
		while (--i >= 0)
		if (cert.equals(certs[i]))
			return (priv && (certs[i].type != 2)) ? null : certs[i];
		
		// a matching key pair turns into a private certificate
		if ((cert.type == 0) && !(this instanceof SSLPKCS7Token))
			{
			i = nCerts;
			while (--i >= 0)
			if ((c = certs[i]).type == 5)
			if (c.alg == cert.alg)
			if (CL3.isKeyPair(cert.pubKey, c.privKey))
				{
				// Removes the key-pair entry; when it is the last entry, decrementing the count is
				// enough.
				if (i != --nCerts)
					System.arraycopy(certs, i + 1, certs, i, nCerts - i);

				// Takes the key pair's label when none is given.
				cert = new SSLCert(cert.x509, null, label == null ? c.label() : label);

				cert.token = this;
				cert.privKey = c.privKey;
				cert.type = 2;
				cert.flags = PRIVATE;
				append(cert);
				
				// The key pair entry is detached from this token.
				c.token = null;
				return cert;
				}
			}
		
		// A private certificate can only come from a matching key pair.
		if (priv) return null;
		
		r = cert.encode();

		if (((i = cert.type) == 5) || (i == 2))
			{
			// Type 5 and type 2 entries carry their private key into the copy.
			cert = new SSLCert(r, cert.encodePrivateKey(), label);
			cert.flags = (i == 5) ? KEY_PAIR : PRIVATE;
			}
			else 
			{
			cert = new SSLCert(r, label);
			cert.flags = 0;
			}
		
		cert.token = this;
		return append(cert);
		}
		
	    /**
	     * Adds a certificate revocation list to this token.
	     * @param crl The CRL.
	     * @param persistent Defines whether this CRL is just used for one session or permanently added.
	     */
	    public synchronized SSLCert addCRL(SSLCRL crl, boolean persistent)
		    throws SSLRuntimeException
		    {
		    int i, k, r;
		    SSLCert c;
		    
		    r = 1;
		    i = nCerts;
		    
		    // Without a bound certificate, each certificate is tried from the newest back. The
		    // first result of 0 returns that certificate. Code 24 (the signer holds this CRL or a
		    // newer one) is thrown. Any other code (not the signer) moves on to the next one. When
		    // no certificate signed it, 22 is thrown. A CRL bound to a certificate of this token
		    // takes the new persistence and returns that certificate; one bound elsewhere gives 1.
		    if ((c = crl.cert) == null)
			    {
			    r = 22;
			    do
			        {
			        if (--i < 0) throw new SSLRuntimeException(r);
			        if ((k = certs[i].addCRL(crl, persistent, false)) == 0) return certs[i];
			        }
			    while (k != 24);
			    
			    r = k;
			    }
			   else
			if (c.token == this)
				{
				crl.persistent = persistent;
				return c;
				}
			    
			throw new SSLRuntimeException(r);
		    }
	
	/**
	 * Deletes a certificate from this token.
	 * @param cert The certificate to delete.
	 */
	public synchronized void delete(SSLCert cert)
		throws SSLRuntimeException
		{
		int i;
		SSLCert c;
		
		ckC(cert);
		i = nCerts;

		do
		{
		if (--i < 0) return;
		if ((c = certs[i]) == cert)
			{
			cert.token = null;

			if (cert.signer != null)
				cert.signer = null;
			
			// The scan continues below the removed entry so that other certificates' signer links
			// to it are cleared.
			System.arraycopy(certs, i + 1, certs, i, --nCerts - i);
			}
			else
		if (c.signer == cert) c.signer = null;
		}
		while (true);
		}
	
	/**
	 * Returns the flags of a certificate which is associated with this token.
	 */
	public int getFlags(SSLCert cert)
		throws SSLRuntimeException
		{
		return ckC(cert).flags;
		}
	
	/**
	 * Sets the flags of a certificate which is associated with this token.
	 */
	public void setFlags(SSLCert cert, int flags)
		throws SSLRuntimeException
		{
		ckC(cert).flags = flags;
		}
	
	/**
	 * Changes a label of a certificate within this token.
	 */
	public void setLabel(SSLCert cert, String label)
		throws SSLRuntimeException
		{
		ckC(cert).label = label;
		}
	
	/**
	 * Returns a byte array (of the length specified) of random bits.
	 */
	public static byte[] getRandom(int length)
		{
		byte[] d;
		
		CL3.rng(null, d = new byte[length], 0, length);
		return d;
		}
	
	/** Returns random data from this token; this base class provides none. */
	public byte[] random(int length)
		{
		return null;
		}

	/** Generates an RSA or DSA key pair within this token.
	 *  @param alg Certificate type: 1 = RSA, 0 = DSA
	 *  @param keyLen Key length in bits.
	 *  @param keyPar Any of the following: <br>
	 *  - RSA exponent <br>
	 *  - DSA key parameters (X.509 or PKCS#8 encoded) <br> 
	 *  @param label Certificate label. <br>
	 */
	public synchronized SSLCert generateKeyPair(int alg, int keyLen, byte[] keyPar, String label)
		{
		SSLCert cert;
		CL3 r;
		
		r = null;
		
		try
			{
			// Uses the public exponent 65537 when keyPar is null.
			if (alg == 1)
				r = CL3.rsaKeyGen(keyLen, keyPar != null ? keyPar : BigInteger.valueOf(65537).toByteArray());
				else
			if (alg == 0)
				{
				if (keyPar != null)
					{
					try
						{
						// DSA parameters are tried as X.509 first, then as PKCS#8.
						r = CL3.importKey(CL3.X509CERT, keyPar, 0, keyPar.length);
						}
					catch (Throwable ex)
						{
						r = CL3.importKey(CL3.PKCS8, keyPar, 0, keyPar.length);
						}
					}
					
				r = CL3.dsaKeyGen(r, keyLen);
				}
			}
		catch (Throwable ex)
			{
			r = null;
			}
		
		// Any failure during generation ends up here as error 1.
		if (r == null) throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		
		cert = new SSLCert(r, r, label);
		cert.token = this;
		cert.flags = KEY_PAIR;
		
		return append(cert);
		}

	/**
	 * Checks if a certificate is included (or trusted) within this token.
	 */
	public synchronized boolean verify(SSLCert cert, boolean server)
		{
		int i;
		SSLCert c;
		
		for (i = 0; i < nCerts; i++)
		{
		// A PEER entry must match exactly; a CA entry only has to validate the certificate.
		if ((((c = certs[i]).flags & PEER) != 0) && cert.equals(c)) return true;
		if ((c.flags & CA) != 0)
			{
			try
				{
				// A certificate that throws during validation is treated as not validated.
				if (c.validates(cert, false)) return true;
				}
			catch (Exception e)
				{
				}
			}
		}
		return false;
		}
	
	/** Returns the private certificates of the algorithm given stored in this token.
		If <code>issuers</code> is not <code>null</code>, only certificates issued (directly
		or through their signers) by one of the issuers listed in <code>off/len</code> are returned.
	*/
	public synchronized SSLCert[] getPrivateCertificates(byte[] issuers, int off, int len, int alg, boolean server)
		{
		int i, l, j, vc;
		SSLCert c, cc, ca[];
		Object v[];

		v = null;
		vc = 0;
		
		next:
		for (i = 0; i < nCerts; i++)
		if (((c = certs[i]).flags & PRIVATE) != 0) if (c.alg == alg)
			{
			// An empty issuer list matches nothing, so every certificate is skipped.
			if (issuers != null)
				{
				if (len == 0) continue;
				
				l = 0;
				
				found:
				do
				{
					// each issuer name is preceded by its two byte length
					j = CL3.msbf2(issuers, off + l);
					l += 2;
					
					if (((len - l) >= j) && (j > 0))
						{
						cc = c;
						
						// Walks the signer chain until an entry signs itself or has no signer.
						do
						{
							if ((j == cc.issL) && CL3.cmp(cc.x509, cc.iss, issuers, off + l, j)) break found;
							}
						while ((cc.signer != cc) && ((cc = cc.signer) != null));
						
						if ((l += j) + 5 < len) continue;
						}
					
					// Reaching exactly the end of the list with no match skips the certificate.
					// Any other stopping point means a malformed list and throws error 2.
					if (l == len) continue next;
					throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
					}				
				while (true);
				}
		
			v = extend(v, vc, 4);
			v[vc++] = c;
			}

		// Returns null, not an empty array, when nothing matches.
		ca = null;
		
		if (v != null)
			{
			ca = new SSLCert[vc];
			System.arraycopy(v, 0, ca, 0, vc);
			}

		return ca;
		}

	/** Returns the first private certificate stored in this token which matches the
		algorithm given. */
	public synchronized SSLCert getPrivateCertificate(int algorithm, boolean exportable, boolean server)
		{
		int i;
		SSLCert c;
		
		for (i = 0; i < nCerts; i++)
		if (((c = certs[i]).flags & PRIVATE) != 0) if (c.alg == algorithm)
			return c;

		return null;
		}
	
	/** This method may be redefined in a subclass to supply the password used
		when loading a private key. Returns the token password. */
	protected Object handlePassword(Object ref, boolean request)
		{
		return tokenPassword;
		}
	
	Object[] blobs;
	int nBlobs;
	
	/** For internal use only. */
	protected Object tokenPassword;
}
