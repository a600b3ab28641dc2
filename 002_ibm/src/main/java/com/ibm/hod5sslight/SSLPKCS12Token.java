/*
 * Reads and writes a PKCS#12 key store. open checks the HMAC of a password-protected DER blob,
 * decrypts its encrypted parts in place inside a copy, and hands the certificates, keys, CRLs and
 * data blobs to the inherited token lists. encode builds the same structure backwards from the end
 * of a buffer. pbe derives keys, IVs and the HMAC from the password, which makeBMPString turns
 * into 16-bit characters, and crypt wraps or unwraps one encrypted content together with its
 * algorithm identifier. pubEnc, privEnc and iterCnt are shared: open records what it met, and
 * encode reuses them.
 */
package com.ibm.hod5sslight;

public class SSLPKCS12Token extends SSLToken {

    /**
     * Fixed encoding fragments read at offsets 0, 2, 11, 22, 32, 42 and 53; open compares against
     * the same offsets that encode copies from, so the two must stay in step.
     */
    private static final byte[] asn1 = CL3.getBytes("");

    // Password as big-endian 16-bit characters followed by a zero character.
    private static final byte[] makeBMPString(String password) {
        // The last two bytes are never written and stay zero; for example "ab" gives 00 61 00 62
        // 00 00.
        byte[] P = new byte[2 * password.length() + 2];
        int i = 0;
        int j = 0;
        int n = password.length();
        while (i < n) {
            char c = password.charAt(i);
            P[j] = (byte) (c >> 8);
            P[j + 1] = (byte) c;
            i++;
            j += 2;
        }
        return P;
    }

    // Joins the segments of a constructed, indefinite-length string in place.
    // On return info[1] is the start and info[0] the end of the joined content;
    // the result is the position after the trailing end-of-contents octets.
    private static final int joinStr(byte[] data, int at, int[] info) {

	int end;

	// Bit 32 marks a constructed encoding and length byte 0x80 marks indefinite length; any other
	// form is read as one definite-length string.
	if ((data[at] & 32) != 0 && data[at+1] == (byte)128) {
	    int till = at;
	    end = at + 2;
	    // Segments must be primitive; a nested constructed segment throws WRONG_FORMAT.
	    do {
		if ((data[end] & 32) != 0)
		    throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
		int seg = SSLCert.ckL(data, end, info);
		int len = (end = info[0]) - seg;
		// Content slides down over the headers, so till never passes seg and the copy cannot
		// overwrite unread bytes.
		System.arraycopy(data, seg, data, till, len);
		till += len;
	    } while (data[end] != 0);
	    info[0] = till;
	    info[1] = at;
	} else {
	    info[1] = SSLCert.ckL(data, at, info);
	    end = info[0];
	}
	// Skips zero byte pairs, i.e. the end-of-contents octets, so the return value points at the
	// next element.
	for (; end < data.length-1 && data[end] == 0; end += 2);
	return end;
    }

    /**
     * Set only while open retries; in pbe it gives every block after the first a single hash
     * round.
     */
    private boolean do_IKEYMAN_Bug = false;
    /**
     * True only when open succeeded on the retry with do_IKEYMAN_Bug set.
     */
    public boolean IKEYMAN_P12 = false;

    /**
     * crypt groups 0/1 as rc4, 2/3 as des and 4/5 as rc2; adding WEAK selects a 5-byte key for rc4
     * and rc2, and 16 instead of 24 bytes for des.
     */
    public static final int NONE = -1;
    public static final int RC4 = 0;
    public static final int DES = 2;
    public static final int RC2 = 4;
    public static final int WEAK = 1;

    // PKCS#12 key derivation; useIdx 3 additionally computes the HMAC of salt[fst..last).
    private final byte[] pbe(int dl, int cnt, int useIdx,
				    byte[] pin, byte[] salt,
				    int soffs, int slen, int fst, int last) {

	// With useIdx 3 the array holds a 64-byte HMAC pad block plus the 20-byte hash.
	byte[] key = new byte[useIdx==3? 84 : dl];

	int ml = 64;
	int nm = 20;

	int pl = pin==null ? 0 : pin.length;
	// Pin and salt are repeated up to a multiple of 64 bytes; for example an 18-byte pin fills 64.
	// An empty pin gives 0, so its fill loop never runs and the modulo by zero is never reached.
	int plen = (pl+ml-1)/ml*ml;
	int sfill = (slen+ml-1)/ml*ml;

	byte[] buffer = new byte[ml + plen + sfill];
	// Room for whole 20-byte hash blocks; dl 24 needs 40 bytes, i.e. two blocks.
	byte[] RES = new byte[(dl+nm-1)/nm*nm];

	int i = 0;
	int end = ml;
	// Buffer layout is 64 diversifier bytes equal to useIdx, then the salt block, then the pin
	// block.
	while (i < end) {
	    buffer[i++] = (byte)useIdx;
	}
	int j = 0;
	end += sfill;
	while (i < end) {
	    buffer[i++] = salt[soffs+j];
	    j = (j+1) % slen;
	}
	j = 0;
	end += plen;
	while (i < end) {
	    buffer[i++] = pin[j];
	    j = (j+1) % pl;
	}

	for (int a = 0; a < dl; a += nm) {

	    CL3.sha(null, buffer, 0, buffer.length, RES, a);

	    int res = cnt;
	    if (a > 0 && do_IKEYMAN_Bug) res = 0;
	    while (--res > 0)
		CL3.sha(null, RES, a, nm, RES, a);

	    // Before the next block, the current hash, repeated to 64 bytes, plus one is added with
	    // carry to each 64-byte chunk after the diversifier.
	    if (a+nm < dl) {
		for (int r = buffer.length - ml; r>=ml; r-=ml) {
		    int k = 1;
		    for (int b = ml-1; b >= 0; b--) {
			k += (RES[a+b%nm]&0xff) + (buffer[r+b]&0xff);
			buffer[r+b] = (byte)k;
			k>>>=8;
		    }
		}
	    }
	}

	System.arraycopy(RES, 0, key, 0, dl);
	if (useIdx == 3) {
	    // Bytes 20 to 63 are zero, so the derived key is padded to 64 bytes. The later XOR with
	    // 0x6a undoes this 0x36, and 0x36 ^ 0x6a = 0x5c, so the net effect is the HMAC outer pad.
	    for (int b = ml; --b>=0; key[b]^=0x36);
	    CL3 h;
	    CL3.sha((h=CL3.shaInit(null)), key, 0, ml, null, 0);
	    CL3.sha(h, salt, fst, last-fst, key, ml);
	    for (int b = ml; --b>=0; key[b]^=0x6a);
	    // Hashes the outer pad and the inner hash (84 bytes), leaving the HMAC in key[0..20).
	    CL3.sha(null, key, 0, nm+ml, key, 0);
	}
	return key;
    }

    /**
     * When encrypting, pos is the tag for the ciphertext; the algorithm identifier is written
     * before it and its start is returned. When decrypting, pos locates the identifier; the
     * content is decrypted in place and the end of the plaintext is returned.
     */
    private final int crypt(boolean enc, int mode,
				byte[] pin,
				int pos,
				byte[] data, int first, int length,
				int[] info) {
	int cnt;
	int i;
	int salt, slen;
	int alg;
	if (enc) {
	    int m;
	    if (mode >= 2) {
		// block ciphers: move the content down and append the padding
		m = cnt = 8 - length % 8;
		// Example: length 13 gives m = 3; the content moves 3 bytes down and three bytes of value
		// 3 make it 16.
		System.arraycopy(data, first, data, first-m, length);
		first -= m;
		while (cnt-- > 0) {
		    data[first+(length++)] = (byte)m;
		}
	    }
	    int e;
	    i = e = SSLCert.wTLV(data, first, pos, length, null);
	    cnt = m = iterCnt;
	    // Writes iterCnt big-endian backwards, at least one byte even for zero, then its length
	    // byte.
	    do {
		i--;
		data[i] = (byte)m;
	    } while ((m>>>=8) != 0);
	    data[i-1] = (byte)(e-i);
	    i -= 2;
	    data[i] = 2;
	    i -= 16;
	    salt = i;
	    slen = 16;
	    // A fresh random 16-byte salt is drawn on each call.
	    CL3.rng(null, data, i, 16);
	    i -= 2;
	    data[i] = 4;
	    data[i+1] = 16;
	    i = SSLCert.wTLV(data, i, 48, e-i, null);
	    i -= 12;
	    System.arraycopy(asn1, 42, data, i, 11);
	    alg = mode;
	    // Stores mode+1; decryption subtracts 1 again to get the algorithm.
	    data[i+11] = (byte)(mode+1);
	    i = SSLCert.wTLV(data, i, 48, e-i, null);
	} else {
	    i = SSLCert.ckL(data, pos, info);
	    if (!CL3.cmp(asn1, 42, data, i, 11) ||
		    (alg = data[i+11] - 1) < 0 || alg > 5)
		throw new SSLRuntimeException(SSLRuntimeException.UNSUPPORTED);

	    salt = SSLCert.ckL(data, SSLCert.ckL(data, i+12, info), info);
	    slen = info[0]-salt;
	    i = SSLCert.ckL(data, info[0], info);
	    cnt = CL3.msbf(data, i, info[0]-i);

	    if (mode == 0) {
		// Remembers the algorithm met for each kind of content so that encode can reuse it.
		pubEnc = alg | pubEnc & alg & 1;
	    } else {
		privEnc = alg | privEnc & alg & 1;
	    }

	    // Keeps the largest iteration count seen.
	    if (cnt > iterCnt) iterCnt = cnt;
	}

	byte[] iv = null;
	// Example: alg 2 gives 24, alg 5 gives 5, alg 4 gives 16.
	int kl = alg==2 ? 24 : alg!=1 && alg!=5 ? 16 : 5;
	byte[] key = pbe(kl, cnt, 1, pin, data, salt, slen, 0, 0);

	// Only block ciphers take an 8-byte IV, derived with diversifier 2.
	if (alg >= 2) iv =
	    pbe(8, cnt, 2, pin, data, salt, slen, 0, 0);

	switch (alg) {

	    case 0:
	    case 1:
		CL3.rc4(CL3.rc4Key(key, 0, kl),
					 data, first,
					 data, first, length);
		break;

	    case 2:
	    case 3:
		CL3.des(CL3.desKey(key, 0, kl),
				enc?CL3.ENCRYPT : CL3.DECRYPT,
				iv, 0,
				data, first,
				data, first, length);
		break;

	    case 4:
	    case 5:
		CL3.rc2(CL3.rc2Key(key, 0, kl, kl*8),
				enc?CL3.ENCRYPT : CL3.DECRYPT,
				iv, 0,
				data, first,
				data, first, length);
		break;

	    default:
		throw new SSLRuntimeException(SSLRuntimeException.UNSUPPORTED);
	}

	if (!enc) {
	    i = first+length;
	    if (alg >= 2) {
		// strip and check the block cipher padding
		int pad = data[i-1];
		int k = i-1;
		i -= pad;
		if (pad > 0 && pad <= 8) do {
		    if (--k < i) return i;
		} while (data[k] == pad);
		throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
	    }
	}

	// When encrypting, i is the start of the algorithm identifier; for rc4 decryption it is
	// first+length.
	return i;
    }

    /**
     * Defaults in crypt's numbering; open overwrites all three, with -1 meaning no encryption was
     * met.
     */
    public int pubEnc = 5;
    public int privEnc = 2;
    public int iterCnt = 2000;

    public synchronized void open(byte[] dt, String pin) throws SSLRuntimeException {

	// work on a copy, long strings are joined in place
	byte[] ol = new byte[dt.length];
	System.arraycopy(dt, 0, ol, 0, dt.length);

	// Triples of object, friendly name and local key id, starting with room for ten.
	Object[] objs = new Object[10 * 3];
	int Nobj = 0;
	int[] info = new int[2];
	pubEnc = -1;
	privEnc = -1;
	iterCnt = 1;
	IKEYMAN_P12 = false;
	int j = 0;
	int i = 0;
	nCerts = 0;

	parse: {
	    try {
		// Requires SEQUENCE, a one-byte INTEGER 3, a SEQUENCE whose type matches asn1 at 11, then
		// [0] and an OCTET STRING; mask 0xdf also accepts its constructed form.
		if (ol[0] == 48 && ol[i = SSLCert.ckL(ol, 0, info)] == 2 &&
			!(ol[i+1] != 1 | ol[i+2] != 3) &&
			ol[i+3] == 48 &&
			CL3.cmp(asn1, 11, ol, j = SSLCert.ckL(ol, i+3, info), 11) &&
			ol[j+11] == (byte)0xa0 &&
			(ol[i = SSLCert.ckL(ol, j+11, info)] & 0xdf) == 4) {

		    // db..de is the joined content, i.e. the bytes the MAC covers.
		    j = joinStr(ol, i, info);
		    int db = info[1];
		    int de = info[0];

		    // Steps into MacData; i keeps its end so that an optional iteration count can be
		    // detected.
		    if (ol[j] == 48 && ol[j = SSLCert.ckL(ol, j, info)] == 48) {

			i = info[0];
			j = SSLCert.ckL(ol, j, info);
			if (!CL3.cmp(asn1, 2, ol, j+2, 7))
			    throw new SSLRuntimeException(SSLRuntimeException.UNSUPPORTED);

			int n;
			// Takes the algorithm identifier's short-form length, then requires a 20-byte OCTET
			// STRING whose start is mb.
			if (ol[j] == 48 && ol[j+(n = ol[j+1])+2] == 4 && ol[j+n+3] == 20) {
			    int mb = j+n+4;
			    j = mb+20;

			    if (ol[j] == 4) {
				int sb = SSLCert.ckL(ol, j, info);
				int sl = info[0]-sb;

				// Only a short-length INTEGER is read; without one the count is 1.
				if (i > info[0]) {
				    if (ol[j = info[0]] != 2) break parse;
				    j += 2;
				    n = ol[j-1];
				    i = CL3.msbf(ol, j, n);
				} else
				    i = 1;

				byte[] pbin = null;

				// A null pin or a wrong HMAC ends in WRONG_SIGNATURE, which triggers the retry
				// below.
				if (pin != null && CL3.cmp(ol, mb,
					pbe(20, i, 3, pbin = makeBMPString(pin), ol, sb, sl, db, de),
					0, 20)) {

				    // data & mac verified

				    for (i = SSLCert.ckL(ol, db, info); i < de; i = db) {

					// Each pass handles one ContentInfo; joinStr sets db to its end, which the
					// loop header uses as the next start.
					i = SSLCert.ckL(ol, i, info);
					// Type byte 1 is plain content and 6 is encrypted.
					if (!CL3.cmp(asn1, 11, ol, i, 10) ||
						(j = ol[i+10]) != 1 && j != 6)
					    break parse;
					i = SSLCert.ckL(ol, i+11, info);

					if (j == 6) {
					    i = SSLCert.ckL(ol, i, info);
					    // The three bytes must be an INTEGER of length 1 and value 0.
					    if (CL3.msbf(ol, i, 3) != 0x20100)
						throw new SSLRuntimeException(SSLRuntimeException.UNSUPPORTED);
					    i = SSLCert.ckL(ol, i+3, info);

					    if (!CL3.cmp(asn1, 11, ol, i, 11))
						break parse;
					    SSLCert.ckL(ol, j = i+11, info);
					    db = joinStr(ol, info[0], info);
					    i = info[1];
					    // Decrypts in place; sl becomes the end of the plaintext.
					    sl = crypt(false, 0, pbin, j, ol, i, info[0]-i, info);
					} else {
					    db = joinStr(ol, i, info);
					    i = info[1];
					    sl = info[0];
					}

					int b;
					// Empty content is skipped; otherwise parsing steps into the SEQUENCE of bags.
					if (ol[i+1] == 0)
					    i = sl;
					else if (ol[b = SSLCert.ckL(ol, i, info)] == 48)
					    i = b;

					// Each iteration reads one bag; n is its end, so a rejected bag can be
					// skipped.
					while (i < sl) {

					    i = SSLCert.ckL(ol, i, info);
					    n = info[0];
					    int bagType;
					    if (!CL3.cmp(asn1, 53, ol, i, 12) ||
						    (bagType = ol[i+12]) < 1 || bagType >= 6)
						throw new SSLRuntimeException(SSLRuntimeException.UNSUPPORTED);
					    i = SSLCert.ckL(ol, i+13, info);
					    j = info[0];

					    int len;
					    // Two values: the first goes to slot 2 and the second to slot 0; pass -1
					    // hands them to addData.
					    if (bagType == 5) {
						for (b = 1; b >= 0; b--) {
						    i = SSLCert.ckL(ol, SSLCert.ckL(ol, i, info), info);
						    len = info[0]-i;
						    byte[] bs = new byte[len];
						    objs[Nobj+b*2] = bs;
						    System.arraycopy(ol, i, bs, 0, len);
						    i = info[0];
						}
					    } else if (bagType != 3 && bagType != 4) {
						// A bag of type 2 is decrypted in place before import; type 1 is imported
						// as it stands.
						if (bagType == 2) {
						    SSLCert.ckL(ol, i = SSLCert.ckL(ol, i, info), info);
						    b = SSLCert.ckL(ol, info[0], info);
						    len = crypt(false, 1, pbin, i, ol, b, info[0]-b, info) - b;
						    objs[Nobj] = CL3.importKey(CL3.PKCS8, ol, b, len);
						} else if (bagType == 1) {
						    SSLCert.ckL(ol, i, info);
						    objs[Nobj] = CL3.importKey(CL3.PKCS8, ol, i, info[0]-i);
						}
					    } else {
						i = SSLCert.ckL(ol, i, info);
						// Accepts 22 for certificates and 23 for CRLs, followed by 1, as encode
						// writes them. Any other bag is skipped without using a triple.
						if (!CL3.cmp(asn1, 32, ol, i, 10) ||
							ol[i+10] - bagType != 19 || ol[i+11] != 1) {
						    i = n;
						    continue;
						}
						b = SSLCert.ckL(ol, SSLCert.ckL(ol, i+12, info), info);
						len = info[0]-b;
						byte[] x509 = new byte[len];
						System.arraycopy(ol, b, x509, 0, len);

						if (bagType == 3) {
						    SSLCert cert;
						    objs[Nobj] = cert = new SSLCert(x509, null);
						    nCerts++;
						    cert.token = this;
						    // MIN_VALUE marks flags not yet read: attribute 22 overwrites it, and
						    // pass 1 replaces a leftover mark with 1.
						    cert.flags = Integer.MIN_VALUE;
						} else
						    objs[Nobj] = new SSLCRL(x509);
					    }

					    i = j;
					    if (i < n) {
						int attrEnd;
						// Attribute ids 20 to 22 are read, and any others are ignored.
						for (i = SSLCert.ckL(ol, i, info); i < n; i = attrEnd) {
						    i = SSLCert.ckL(ol, i, info);
						    attrEnd = info[0];
						    if (CL3.cmp(asn1, 22, ol, i, 10) &&
							    (j = ol[i+10]) >= 20 && j <= 22) {
							i = SSLCert.ckL(ol, i+11, info);

							if (j == 20 && ol[i] == 30) {
							    b = SSLCert.ckL(ol, i, info);
							    len = info[0]-b;
							    StringBuffer name = new StringBuffer(len);
							    // Two bytes per character; 6 bytes give 3 characters, and an odd
							    // trailing byte is dropped.
							    for (len -= 2; len >= 0; len -= 2) {
								name.append((char)CL3.msbf2(ol, b));
								b += 2;
							    }
							    objs[Nobj+1] = name.toString();
							} else if ((j == 22 || j == 21) && ol[i] == 4) {
							    b = SSLCert.ckL(ol, i, info);
							    len = info[0]-b;
							    if (j == 21) {
								byte[] lkid = new byte[len];
								System.arraycopy(ol, b, lkid, 0, len);
								// Local key ids pair certificates with keys in pass 0.
								objs[Nobj+2] = lkid;
							    } else if (bagType == 3)
								((SSLCert)objs[Nobj]).flags = CL3.msbf(ol, b, len);
							}
							}
						}
					    }
					    i = n;
					    // Nobj advances only after a bag that filled a slot.
					    Nobj += 3;
					    objs = SSLToken.extend(objs, Nobj, 60);
					}
				    }

				    // -1. data blobs
				    //  0. certs with their matching private key and label
				    //  1. remaining certs
				    //  2. keys without a cert
				    //  3. CRLs

				    certs = new SSLCert[nCerts];
				    // Counts are reset to zero before the passes re-add the objects.
				    nCerts = 0;
				    blobs = new Object[nBlobs*4];
				    nBlobs = 0;

				    SSLCert setc = null;

				    // Every pass scans all triples; nulling a used slot keeps later passes from
				    // taking it again.
				    for (int pass = -1; pass < 4; pass++) {
					for (i = 0; i < Nobj; i += 3) {
					    Object o;
					    if ((o = objs[i]) == null) continue;

					    if (pass == -1) {
						if (o instanceof byte[]) {
						    addData((String)objs[i+1], (byte[])objs[i+2], (byte[])objs[i]);
						    objs[i] = null;
						}
						continue;
					    }

					    if (pass == 0) {
						byte[] id1;
						if (!(o instanceof SSLCert) || (id1 = (byte[])objs[i+2]) == null)
						    continue;
						j = 0;
						int len = id1.length;
						// Looks for a key with an equal local key id. On a match the certificate
						// gets type 2 and flag 4 with the top bit cleared, and the key's name is
						// preferred as its label.
						while (j < Nobj) {
						    byte[] id2;
						    if ((id2 = (byte[])objs[j+2]) == null ||
							    !(objs[j] instanceof CL3) ||
							    len != id2.length ||
							    !CL3.cmp(id1, 0, id2, 0, len)) {
							j += 3;
							continue;
						    }
						    (setc = (SSLCert)o).type = 2;
						    setc.flags = (setc.flags | 4) & 0x7FFFFFFF;
						    setc.privKey = (CL3)objs[j];
						    setc.label = objs[j+1] != null ? (String)objs[j+1] : (String)objs[i+1];
						    objs[j] = null;
						    break;
						}
						// Certificates without a matching key wait for pass 1.
						if (j >= Nobj) continue;
					    } else if (pass == 1) {
						if (!(o instanceof SSLCert)) continue;
						(setc = (SSLCert)o).label = (String)objs[i+1];
						// A flag still at MIN_VALUE means no attribute set it, so 1 is used.
						if ((setc.flags & 0x80000000) != 0)
						    setc.flags = 1;
					    } else if (pass == 2) {
						if (!(o instanceof CL3)) continue;
						setc = new SSLCert((CL3)o, (CL3)o, (String)objs[i+1]);
						setc.token = this;
						// A key without a certificate is wrapped with itself as both arguments and
						// flags 8.
						setc.flags = 8;
					    } else {
						// unusable CRLs are skipped
						try {
						    addCRL((SSLCRL)o, true);
						    continue;
						} catch (Exception e) {
						    continue;
						}
					    }
					    append(setc);
					    objs[i] = null;
					}
				    }
				    return;
				}
				throw new SSLRuntimeException(SSLRuntimeException.WRONG_SIGNATURE);
			    }
			}
		    }
		}
	    } catch (SSLRuntimeException sre) {
		// Any SSLRuntimeException from the first attempt triggers one retry; break parse reaches
		// WRONG_FORMAT outside the try and is not retried. finally clears the flag even when the
		// retry throws, and that failure propagates.
		if (!do_IKEYMAN_Bug) {
		    // retry with the key derivation used by IKEYMAN
		    try {
			do_IKEYMAN_Bug = true;
			open(dt, pin);
			IKEYMAN_P12 = true;
		    } finally {
			do_IKEYMAN_Bug = false;
		    }
		    return;
		}
		throw sre;
	    } catch (Exception e) {
		// Other exceptions, such as index errors on truncated input, are printed and end as
		// WRONG_FORMAT.
		e.printStackTrace();
	    }
	}
	throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
    }

    public synchronized byte[] encode(String pin) {

	byte[] pbin = makeBMPString(pin);
	// Initial guess of 32 KB plus 1 KB per certificate.
	byte[] data = new byte[32*1024+nCerts*1024];
	if (iterCnt < 1) iterCnt = 1000;

	// the encoding is written backwards from the end of the buffer;
	// the buffer is doubled whenever it turns out too small
	while (true) {
	    int second = 0;
	    int end;
	    // The last 128 bytes are kept free for MacData.
	    int i = end = data.length - 128;
	    try {
		SSLCert setc = null;
		// Certificates first, then blob entries; each blob takes four slots: name, type id and
		// value.
		int back = nCerts + nBlobs/4;
		int first;
		int n;
		int j;

		for (int index = 0; index < back; index++) {
		    int kind;
		    String name;

		    if (index >= nCerts) {
			kind = 4;
			second = 4*(index - nCerts);
			name = (String)blobs[second];
		    } else {
			kind = 1;
			if ((setc = certs[index]) == null) continue;
			name = setc.label();
		    }

		    // Kind 1 is the key bag, 2 the certificate bag, 3 the CRLs (then stop), 4 a blob.
		    // Because writing runs backwards, a certificate's CRLs precede its certificate and key
		    // bags in the output.
		    for (; kind < 5; kind++) {

			if (kind == 1 && setc.privKey == null) continue;
			if (kind == 2 && setc.type == 5) continue;

			if (kind == 3) {
			    for (SSLCRL next = setc.crls; next != null; next = next.next) {
				// Only persistent CRLs are written, with the same 23 and 1 that open expects.
				if (next.persistent) {
				    first = i;
				    i = SSLCert.wTLV(data, i, 4, -1, next.x509);
				    i = SSLCert.wTLV(data, i, 160, first-i, null) - 12;
				    data[i+11] = 1;
				    data[i+10] = 23;
				    System.arraycopy(asn1, 32, data, i, 10);
				    i = SSLCert.wTLV(data, i, 48, first-i, null);
				    i = SSLCert.wTLV(data, i, 160, first-i, null) - 1;
				    data[i] = 4;
				    i -= 12;
				    System.arraycopy(asn1, 53, data, i, 12);
				    i = SSLCert.wTLV(data, i, 48, first-i, null);
				}
			    }
			    break;
			}

			// Attributes are written from 22 down to 20, so they appear in the order 20, 21, 22.
			n = i;
			int bagEnd = i;
			first = i;

			// bag attributes: 22 = cert flags, 21 = local key id, 20 = friendly name
			for (int bag = 22; bag >= 20; bag--) {
			    if (kind == 2 && bag == 22) {
				i -= 4;
				CL3.msbf4(setc.flags, data, i);
			    } else if (kind < 4 && bag == 21 && setc.privKey != null) {
				i -= 4;
				// The certificate's index serves as the local key id on both its key and
				// certificate bags, so open pairs them again.
				CL3.msbf4(index, data, i);
			    } else if (bag == 20 && name != null) {
				for (j = name.length(); --j >= 0; ) {
				    i -= 2;
				    // The name is written as 16-bit characters without a terminating zero.
				    CL3.msbf2(name.charAt(j), data, i);
				}
			    }

			    // An attribute is wrapped only if it produced bytes.
			    if (i < n) {
				i = SSLCert.wTLV(data, i, (bag==20?30:4), n-i, null);
				i = SSLCert.wTLV(data, i, 49, n-i, null);
				i -= 11;
				System.arraycopy(asn1, 22, data, i, 10);
				data[i+10] = (byte)bag;
				i = SSLCert.wTLV(data, i, 48, n-i, null);
				n = i;
			    }
			}
			if (i < first) i = SSLCert.wTLV(data, i, 49, first-i, null);
			first = i;

			if (kind == 4) {
			    i = SSLCert.wTLV(data, i, 4, -1, (byte[])blobs[second+2]);
			    i = SSLCert.wTLV(data, i, 160, first-i, null);
			    i = SSLCert.wTLV(data, i, 6, -1, (byte[])blobs[second+1]);
			    i = SSLCert.wTLV(data, i, 48, first-i, null);
			    j = 5;
			} else if (kind == 1) {
			    byte[] tbs = setc.encodePrivateKey();
			    System.arraycopy(tbs, 0, data, i -= tbs.length, tbs.length);

			    if (privEnc != -1) {
				// Tag 4 puts the ciphertext in an OCTET STRING; crypt returns the start of its
				// algorithm identifier.
				i = crypt(true, privEnc, pbin, 4, data, i, tbs.length, null);
				i = SSLCert.wTLV(data, i, 48, first-i, null);
				// Bag type 2 holds an encrypted key and 1 a plain one.
				j = 2;
			    } else
				j = 1;
			} else {
			    i = SSLCert.wTLV(data, i, 4, -1, setc.x509);
			    i = SSLCert.wTLV(data, i, 160, first-i, null) - 12;
			    data[i+11] = 1;
			    data[i+10] = 22;
			    System.arraycopy(asn1, 32, data, i, 10);
			    i = SSLCert.wTLV(data, i, 48, first-i, null);
			    j = 3;
			}

			i = SSLCert.wTLV(data, i, 160, first-i, null) - 1;
			data[i] = (byte)j;
			i -= 12;
			System.arraycopy(asn1, 53, data, i, 12);
			i = SSLCert.wTLV(data, i, 48, bagEnd-i, null);
		    }
		}

		i = SSLCert.wTLV(data, i, 48, end-i, null);

		// With pubEnc -1 the bags go out as plain data, otherwise encrypted with tag 128.
		if (pubEnc == -1) {
		    i = SSLCert.wTLV(data, i, 4, end-i, null);
		    i = SSLCert.wTLV(data, i, 160, end-i, null);
		    i -= 11;
		    System.arraycopy(asn1, 11, data, i, 11);
		    i = SSLCert.wTLV(data, i, 48, end-i, null);
		} else {
		    i = crypt(true, pubEnc, pbin, 128, data, i, end-i, null);
		    i -= 11;
		    System.arraycopy(asn1, 11, data, i, 11);
		    i = SSLCert.wTLV(data, i, 48, end-i, null) - 3;
		    data[i+2] = 0;
		    data[i+1] = 1;
		    data[i] = 2;
		    i = SSLCert.wTLV(data, i, 48, end-i, null);
		    i = SSLCert.wTLV(data, i, 160, end-i, null);
		    i -= 11;
		    System.arraycopy(asn1, 11, data, i, 11);
		    // The final byte 6 marks encrypted content, as open checks.
		    data[i+10] = 6;
		    i = SSLCert.wTLV(data, i, 48, end-i, null);
		}

		i = SSLCert.wTLV(data, i, 48, end-i, null);

		// mb..end is the encoded safe that the HMAC covers, the same bytes open sees as db..de.
		int mb = i;
		i = SSLCert.wTLV(data, i, 4, end-i, null);
		i = SSLCert.wTLV(data, i, 160, end-i, null);
		i -= 11;
		System.arraycopy(asn1, 11, data, i, 11);
		// The version INTEGER 3 that open requires.
		i = SSLCert.wTLV(data, i, 48, end-i, null) - 3;
		data[i+2] = 3;
		data[i+1] = 1;
		data[i] = 2;

		// MacData is built at the very end of the buffer
		CL3.shaInit(null);
		j = n = data.length;
		// Example: iterCnt 2000 is written as 07 D0 with length 2.
		for (second = iterCnt; second > 0; second >>>= 8) {
		    j--;
		    data[j] = (byte)second;
		}
		j -= 2;
		data[j] = 2;
		data[j+1] = (byte)(n-j-2);
		j -= 16;
		int sb = j;
		CL3.rng(null, data, j, 16);
		j = first = SSLCert.wTLV(data, j, 4, 16, null);
		j -= 20;
		int hb = j;
		j = SSLCert.wTLV(data, j, 4, 20, null);
		j -= 11;
		System.arraycopy(asn1, 0, data, j, 11);
		j = SSLCert.wTLV(data, j, 48, first-j, null);
		j = SSLCert.wTLV(data, j, 48, n-j, null);
		n -= j;
		// The outer length already counts MacData, although MacData still sits apart at the
		// buffer's end.
		i = SSLCert.wTLV(data, i, 48, end-i+n, null);

		// The HMAC is computed only once every byte it covers is final.
		System.arraycopy(pbe(20, iterCnt, 3, pbin, data, sb, 16, mb, end), 0, data, hb, 20);

		// Joins the two parts and drops the unused gap between them.
		byte[] ret = new byte[(second = end-i) + n];
		System.arraycopy(data, i, ret, 0, second);
		System.arraycopy(data, j, ret, second, n);
		return ret;

	    } catch (IndexOutOfBoundsException idx) {
		// Everything is rewritten in a buffer twice as large, with new random salts.
		data = new byte[data.length*2];
	    }
	}
    }
}
