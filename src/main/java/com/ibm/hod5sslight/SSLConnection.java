/*
 * Implements the shared machinery of an SSL 2.0, SSL 3.0 and TLS 1.0 connection over an SSLSocket,
 * while subclasses supply the per-message handshake and alert handling through
 * install(SSLContext), handshake and alert. install connects two SSLRecordLayer objects to the raw
 * socket streams, then blocks until the handshake opens or ends the connection. Received records
 * and read failures come in through handleData, handleHandshakeV2 and handleException. Handshake
 * messages are appended to the handshake buffer by reg and sendCertificate, and that transcript
 * feeds handshakeHash and prf for the Finished messages. update derives the per-direction MAC, key
 * and IV arrays, which sendFinished and an incoming ChangeCipherSpec install into the record
 * layers; terminate releases the session and socket and wakes waiting threads.
 */
package com.ibm.hod5sslight;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;

// SSL connection: a socket, an input, and an output

//-----------------------------------------------------------------------
abstract class SSLConnection {

	/**
	 Connection states
	 */

	final static int OPENING = 0,
	OPEN = 1,
	CLOSING = 2,
	CLOSED = 3,
	PLAIN = 4;

	/**
	 Constant representation for CipherSuite
	 */

	static int getCS(int cs) {
		// Folds a cipher suite's low byte into a table index: values below 0x62 are used as they
		// are, 0x62 and up are lowered by 0x46, and 0xFE and 0xFF by 0xF5. For example, 0x62 gives
		// 0x1C (28) and 0xFE gives 9.
		if ((cs &= 0xFF) >= 0x62) cs -= cs >= 0xFE ? 0x00F5 : 0x0046;
		return cipherSuite[cs];
	}

	/**
	 Handshake states
	 */

	final static int CHANGE_CS = 0x01,
	HELLO = 0x02,
	CERT = 0x04,
	KEY_EXCHANGE = 0x08,
	FINISHED = 0x10;

	/**
	 Labels used by the pseudo random function
	 */

	final static byte[][] prf_str = new byte[7][];

	/**
	 Cipher Suite information
	 */

	final static int[] cipherSuite;

	static {
		// Each label's position is the index callers pass to prf: 0 and 1 are the Finished labels
		// chosen by role, 2 and 3 are the export write-key labels, 5 is the key-expansion label
		// that update uses, and 6 is the IV label.
		String[] labels = {
			"client finished",
			"server finished",
			"client write key",
			"server write key",
			"master secret",
			"key expansion",
			"IV block"
		};
		for (int i=0;i<7;i++)
		{
			try {
				prf_str[i] = labels[i].getBytes("ISO8859_1");
			} catch(java.lang.Throwable x) {
				prf_str[i] = labels[i].getBytes();
			}
		}
		// Read through getCS; update takes the low nibble as the MAC size selector, bits 0xF0 as
		// the bulk cipher class, and bits 0x2000 and 0x4000 as export key-length flags.
		cipherSuite = new int[] {
			0, -2105474815, -2105474814, -2105462511, -2105474799, -2105474798, -2105462495,
			-2105474750, -2105462478, -2105474766, -2105474734, 274994, 262706, 262738, 209458, 197170,
			197202, 144178, 131890, 131922, 78642, 66354, 66386, 13073, 785, 13106, 818, 850, -2105458382,
			148274, -2105458414, 148242, 131858, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -2105474718,
			262754, 197218, 131938, 66402, 866, -2105474702, 262770, 197234, 131954, 66418, 882
		};
	}

	//-------------------------------------------------------------------------------------

	/**
	Synchronization mode
	*/

	boolean sync_mode, session_ref, keep_sock, waiting;

	/**
	associated socket
	*/

	SSLSocket sock;

	/**
	 * Passed to every context callback (verify, handleConnection, handleNoPeerAuthentication) and
	 * stored on thrown SSLExceptions.
	 */
	Object corr;	// Correlator

	InetAddress peer;

	/**
	associated SSL context
	/see SSLContext
	*/

	SSLContext context;

	/**
	current SSL session
	/see SSLSession
	*/

	SSLSession session, validSession;

	/**
	 * Each layer is rekeyed separately with update(mac, key, iv): out in sendFinished, in when a
	 * ChangeCipherSpec arrives.
	 */
	SSLRecordLayer in, out;
	CL3 key_exchange;

	/**
	 * Bit 0 of policy suppresses the close_notify alert. error is set to 1 by a non-resumable
	 * terminate and to -1 once a close has completed. A ChangeCipherSpec is accepted only while
	 * the CHANGE_CS bit is set in handshake_state.
	 */
	int state, error, c_version, version, policy, handshake_state;
	/**
	 * handshake holds the transcript of handshake messages, and handshake_off is its used length.
	 */
	int handshake_off;
	byte[] handshake;

	Exception exception;

	//-------------------------------------------------------------------------------

	private int role; // 0 is client

	/**
	 * Filled by helloRandom for our own role and by peerRandom for the other side, so index 0
	 * holds the client random and index 1 the server random.
	 */
	final byte[][] random = new byte[2][];
	/**
	 * Indexed by direction, with 0 for client-write and 1 for server-write, in the order update
	 * reads them from the key block.
	 */
	private final byte[][] mac = new byte[2][], key = new byte[2][], iv = new byte[2][];

	final static byte[] Pad1, Pad2;
	final static byte[][] senderMagic;

	/**
	 * Set once our Finished has gone out; finished() uses it to decide whether a reply is still
	 * owed.
	 */
	private boolean finished_done;

	/**
	 * Buffer that reassembles a message split across several records; message_done counts the
	 * bytes gathered so far.
	 */
	private byte[] message;
	private int message_length, message_done;

	private byte[] control = new byte[2];

	/**
	 * HMAC states keyed with the master secret, cached by prf so they are built only once per
	 * session; reset drops them.
	 */
	CL3 h_md5, h_sha;

	//-------------------------------------------------------------------------------

	static {
		// handshakeHash uses the first 48 bytes of each pad.
		Pad1 = new byte[64];
		Pad2 = new byte[64];
		for (int i = 0; i < 64; i++) {
			Pad1[i] = 0x36;
			Pad2[i] = 0x5C;
		}
		// Sender constants indexed by role, written in front of the master secret in the SSL 3.0
		// Finished hash.
		senderMagic = new byte[][] {
			{ 0x43, 0x4C, 0x4E, 0x54 },
			{ 0x53, 0x52, 0x56, 0x52 }
		};
	}

	//-------------------------------------------------------------------------------

	/**
	Handshake step: install a socket. After this method has been called, the connection
	should be usable

	@param socket The socket that client has connected
	@param role The socket role
	@exception IOException
	*/

	synchronized void install(SSLSocket socket, boolean keep, int role, SSLContext ctx, boolean sync)
	throws IOException, SSLException {
		if (ctx.debug) System.out.println("SSLConnection: install <" + this + '>');
		context = ctx; sock = socket; corr = socket.corr; keep_sock = keep;
		this.role = role;
		sync_mode = sync;
		peer = socket.getInetAddress();

		// Each record layer gets only the raw stream for its own direction.
		out = new SSLRecordLayer(this, socket.getRawOutputStream(), null, sync);
		in = new SSLRecordLayer(this, null, socket.getRawInputStream(), sync);

		// A nonzero result from the subclass means the handshake could not start, so execution
		// goes straight to raising the stored exception.
		if (install(null) == 0) {
			int t = ctx.timeout[SSLContext.CONNECT_TIMEOUT];
			try {
				// In asynchronous mode, finished() clears waiting, calls notifyAll and then waits
				// itself; if waiting is false after the wake-up, this notifyAll releases that
				// thread. If the wait times out, waiting stays true.
				if (!sync) {
					waiting = true;
					if (t == 0) wait();
					else wait(t);
					if (!waiting) notifyAll();
				}
				else
					while (in.receiveRecord(t) == 0 && state == OPENING) ;
			} catch (InterruptedException e) {
			}
			// PLAIN is also treated as success, but output is switched to plain mode before the
			// normal socket timeout is restored.
			if (state == OPEN || state == PLAIN) {
				if (state != OPEN) out.plain = true;
				sock.setSoTimeout(sock.timeout);
				return;
			}
			// The handshake is still incomplete after the wait, so the socket is dropped rather
			// than kept for reuse.
			if (state == OPENING) {
				keep_sock = false;
				close();
			}
		}
		// Non-SSL failures are rethrown as they are. With no stored exception, error 1 (a
		// non-resumable terminate) is reported as EOF, and anything else as TIMEOUT.
		if (exception != null && ! (exception instanceof SSLException)) {
			if (exception instanceof RuntimeException) throw (RuntimeException)exception;
			throw (IOException)exception;
		}
		SSLException e =
			exception == null ?
			new SSLException(error == 1 ? SSLException.EOF : SSLException.TIMEOUT, 0, null)
			: (SSLException)exception;
		e.peer = peer;
		e.correlator = corr;
		throw e;
	}

	synchronized SSLSession getSession() {
		return validSession;
	} // getSession

	/**
	 * A resumable end leaves the session usable for resumption, while a non-resumable one sets
	 * error to 1. The socket is offered for keeping only when keep_sock is set, error is 0 and no
	 * exception is stored. Asynchronous waiters in install and close are woken at the end.
	 */
	private void terminate(boolean resumable) {
		if (context.debug) System.out.println("SSLConnection: terminate - "+ (resumable?"RESUMABLE <":"UNRESUMABLE <")+this+'>');
		if (session != null) SSLSession.uninstall(session, this, resumable);
		out.close();
		if (!resumable) error = 1;
		state = CLOSED;
		if (sock != null) {
			try {
				sock.uninstall(keep_sock && error == 0 && exception == null);
			} catch (Exception e) {
			}
			sock = null;
		}
		if (!sync_mode) notifyAll();
	} // terminate

	protected void finalize() {
		if (state != CLOSED)
		try {
			keep_sock = false; close();
		} catch (Exception e) { }
	}

	/**
	 * Appends len bytes to the transcript, or reserves them when b is null, and returns the offset
	 * of the new bytes. When space runs short, the buffer grows to the old length plus len plus
	 * 4096, and only the i bytes in use are copied. For example, 10 bytes on an empty buffer give
	 * a 4106-byte array and return 0.
	 */
	final int reg(byte[] b, int off, int len) {
		int l = handshake == null ? 0 : handshake.length;
		int i = handshake_off;
		if (l-i < len) {
			byte[] t = new byte[l+len+4096];
			if (l != 0) System.arraycopy(handshake, 0, t, 0, i);
			handshake = t;
		}
		if (b!=null) System.arraycopy(b, off, handshake, i, len);
		handshake_off += len;
		return i;
	}

	/**
	 * SSL 3.0 hash of the transcript. Bit 0x10 of opt adds the 16-byte MD5 part at off, and the
	 * 20-byte SHA part always follows it. Bit 0x100 signs with site_cert instead of returning the
	 * hash. With opt 16 and off 4, b becomes 40 bytes, leaving 4 bytes of header space.
	 */
	final byte[] handshakeHash(byte[] sender, byte[] b, int off, int opt) {
		int md5Len = opt&0x0010, shaOff = off+md5Len;
		// A buffer is needed unless signing is requested without MD5, because that case signs from
		// temp.
		if (b == null && (opt&0x0110) != 0x0100) b = new byte[shaOff+20];

		byte[] temp = new byte[112];
		System.arraycopy(session.master_secret, 0, temp, 0, 48);
		System.arraycopy(Pad2, 0, temp, 48, 48);
		int i, o;
		// Reserves 100 scratch bytes after the transcript for the sender, the master secret and
		// the pad, then removes them again at the end by restoring handshake_off.
		i = reg(null, 0, 100);

		// Without a sender, o ends 4 bytes early, so the master secret and pad sit directly after
		// the transcript.
		if (sender != null) {
			System.arraycopy(sender, 0, handshake, i, 4);
			o = handshake_off;
		}
		else o = handshake_off-4;
		System.arraycopy(session.master_secret, 0, handshake, o-96, 48);
		System.arraycopy(Pad1, 0, handshake, o-48, 48);
		if (md5Len != 0) {
			// The MD5 inner hash lands in temp[96..112), and its outer hash must run before the
			// SHA inner hash overwrites temp[88..108).
			CL3.md5(null, handshake, 0, o, temp, 96);
			CL3.md5(null, temp, 0, 112, b, off);
		}
		// SHA uses 8 fewer pad bytes than MD5 (40 instead of 48), so the inner input stops at o-8
		// and the outer input is 48 + 40 + 20 = 108 bytes.
		CL3.sha(null, handshake, 0, o-8, temp, 88);
		handshake_off = i;
		i = 0x0001&(opt>>8);
		if (md5Len != 0 || i == 0) CL3.sha(null, temp, 0, 108, b, shaOff);

		// When signing, the result is the signature: over the 36-byte MD5+SHA hash, or, without
		// MD5, over the 108-byte SHA outer input with SHA1.
		return i == 0 ? b : (md5Len != 0 ? session.site_cert.generateSignature(b, 0, 0x24, 0x01000000) :
			session.site_cert.generateSignature(temp, 0, 108, SSLCert.SHA1)
		);
	}


	/**
	 * Must run before each new handshake so that the transcript, randoms, derived keys and cached
	 * HMACs from a previous handshake are not reused.
	 */
	final void reset() {
		random[0] = random[1] = mac[0] = mac[1] = key[0] = key[1] = iv[0] = iv[1] = null;
		handshake_off = 0; handshake = null;
		h_md5 = h_sha = null;
		finished_done = false;
	}

	/**
	 * The first 4 bytes hold the current time in whole seconds and the remaining 28 are random.
	 */
	final void helloRandom() {
		CL3.msbf4((int)(System.currentTimeMillis() / 1000L), random[role] = new byte[32], 0);
		CL3.rng(null, random[role], 4, 28);
	}

	/**
	 * Longer values keep only their last 32 bytes, and shorter ones are right-aligned with leading
	 * zeros; for example, a 16-byte value fills bytes 16 to 31.
	 */
	final void peerRandom(byte[] b, int off, int len) {
		if (len > 32) {
			off += len - 32;
			len = 32;
		}
		System.arraycopy(b, off, random[role ^ 1] = new byte[32], 32-len, len);
	}

	/**
	 * Returns an array of off + len bytes whose first off bytes stay zero, leaving room for a
	 * header. The non-TLS branch builds the SSL 3.0 form: for each 16-byte block i, it takes the
	 * MD5 of secret + SHA(i+1 copies of letter 'A'+i + secret + seed1 + seed2).
	 */
	final byte[] prf(byte[] secret, int index, byte[] seed1, byte[] seed2, int len, int off, boolean tls) {
		byte[] prf = new byte[len + off];
		if (!tls) {
			// SSL 3.0: MD5(secret + SHA("A", "BB", ... + secret + seed1 + seed2))
			int rounds, secret_len, md;
			len += off;
			// Layout of temp: the letter area (rounds bytes), then secret, seed1 (32) and seed2
			// (32); at md, a second copy of secret followed by 20 bytes for the SHA result. For
			// len 48 there are 3 rounds, using "A", "BB" and "CCC".
			byte[] temp = new byte[(md = (rounds = (len + 15) / 16) + (secret_len = secret.length) + 64) + (secret_len + 20)];
			System.arraycopy(secret, 0, temp, rounds, secret_len);
			System.arraycopy(secret, 0, temp, md, secret_len);
			System.arraycopy(seed1, 0, temp, rounds + secret_len, 32);
			System.arraycopy(seed2, 0, temp, rounds + secret_len + 32, 32);
			for (int i = 0; ; i++) {
				int j = 0;
				do {
					// The letters are right-aligned against the secret, so the SHA input starts at
					// rounds-1-i.
					temp[rounds - 1 - j] = (byte) ('A' + i);
				} while (++j <= i);
				j = rounds - 1 - i;
				CL3.sha(null, temp, j, md - j, temp, md + secret_len);
				if (len - off >= 16) {
					CL3.md5(null, temp, md, secret_len + 20, prf, off);
					if ((off += 16) == len) return prf;
				}
				else {
					// A final partial block is hashed into scratch space and only the bytes still
					// needed are copied.
					j = 0; CL3.md5(null, temp, md, secret_len + 20, temp, md + secret_len);
					do {
						prf[off] = temp[md + secret_len + j];
						if (++off == len) return prf;
					}
					while (++j < 16);
				}
			}
		}
		// The TLS form starts here. hash is len rounded up to a multiple of 16 and holds the P_MD5
		// output at the end of temp. Bytes 0 to 39 hold the working A(i) and output values, and
		// the label and seed follow from byte 40.
		int hash = (15 + len) & (-16);
		byte[] label = prf_str[index];
		int prf_seed = label.length + 40;
		byte[] temp;
		if (seed1 != null) {
			System.arraycopy(seed1, 0, temp = new byte[prf_seed + hash + seed1.length + seed2.length], prf_seed, seed1.length);
			System.arraycopy(seed2, 0, temp, prf_seed + seed1.length, seed2.length);
		}
		else {
			// With no seeds, the seed is the 36-byte MD5+SHA hash of the transcript; this is used
			// for the TLS Finished value.
			CL3.md5sha(null, handshake, 0, handshake_off, temp = new byte[prf_seed + hash + 36], prf_seed);
		}
		System.arraycopy(label, 0, temp, 40, prf_seed - 40);
		int md5Out = temp.length - hash, seed_len = md5Out - 40;
		CL3 hm, hs;
		// A null secret means a zero-length HMAC key.
		if (secret == null) {
			hm = CL3.hmacInit(null, CL3.MD5, label, 0, 0);
			hs = CL3.hmacInit(null, CL3.SHA, label, 0, 0);
		} else if (secret == session.master_secret && h_md5 != null) {
			hm = h_md5;
			hs = h_sha;
		} else {
			int l;
			// The secret is split into halves of (length+1)/2 bytes, and for odd lengths the
			// halves overlap by one byte; for example, a 48-byte secret gives bytes 0 to 23 and 24
			// to 47.
			hm = CL3.hmacInit(null, CL3.MD5, secret, 0, l = (secret.length + 1) / 2);
			hs = CL3.hmacInit(null, CL3.SHA, secret, secret.length - l, l);
			if (secret == session.master_secret) {
				h_md5 = hm;
				h_sha = hs;
			}
		}
		// P_MD5: A(i) kept at 24, output appended after the seed
		CL3.hmac(hm, temp, 40, seed_len, temp, 24);
		for (;;) {
			// Each block is HMAC(A(i) + seed). A(i) at bytes 24 to 39 sits directly before the
			// seed at 40, so the two hash as one contiguous range.
			CL3.hmac(hm, temp, 24, 16 + seed_len, temp, md5Out);
			if ((md5Out += 16) >= temp.length) break;
			CL3.hmac(hm, temp, 24, 16, temp, 24);
		}
		// P_SHA1: A(i) kept at 20, output at 0, combined with the P_MD5 output
		md5Out = seed_len + 40;
		CL3.hmac(hs, temp, 40, seed_len, temp, 20);
		for (int i = 0; ; ) {
			CL3.hmac(hs, temp, 20, 20 + seed_len, temp, 0);
			do {
				// Each output byte is the P_MD5 byte XORed with the P_SHA1 byte, and a new SHA
				// block is produced every 20 bytes.
				prf[off + i] = (byte) (temp[md5Out + i] ^ temp[i % 20]);
				if (++i == len) return prf;
			} while (i % 20 != 0);
			CL3.hmac(hs, temp, 20, 20, temp, 20);
		}
	}

	// generates a hash for the DSS Auth
	final byte[] paramHash(byte[] param, int param_off, int len, byte[] hash, int out, boolean md5) {
		// Hashes client random + server random + params, with an optional 16-byte MD5 followed by
		// a 20-byte SHA.
		int md5Len = (md5 ? 16 : 0);
		if (hash == null) hash = new byte[out + md5Len + 20];
		byte[] temp = new byte[64 + len];
		// concatenate random
		System.arraycopy(random[0], 0, temp, 0, 32);
		System.arraycopy(random[1], 0, temp, 32, 32);
		System.arraycopy(param, param_off, temp, 64, len);

		if (md5) CL3.md5(null, temp, 0, temp.length, hash, out);

		CL3.sha(null, temp, 0, temp.length, hash, out+md5Len);
		return hash;
	} // paramHash

	final void update() {
		int j = 0;
		// hs is the MAC size: 16 when the low nibble is 1, otherwise 20. exp marks export suites.
		int cs = getCS(session.cipher_suite), hs = (cs & 0x0F) == 1 ? 16 : 20;
		boolean exp = (cs & 0x6000) != 0;
		int eks, ks, is;
		int bulk = cs & 0xF0;
		// ks is the number of key bytes taken from the key block, and eks is the final key size
		// after export expansion. is is the IV size; for example, class 0x50 uses 24-byte keys
		// with 8-byte IVs.
		switch (bulk) {
			case 0x50:
				eks = ks = 24;
				is = 8;
				break;
			case 0x30:
				eks = 8;
				ks = (cs & 0x2000) != 0 ? 5 : 8;
				is = 8;
				break;
			default:
				if (bulk >= 0x60) {
					ks = eks = bulk == 0x60 ? 16 : 32;
					is = 16;
				} else {
					if (bulk != 0) {
						ks = exp ? ((cs & 0x4000) == 0) ? 5 : 7 : 16;
						eks = 16;
					} else eks = ks = 0;
					is = bulk <= 0x10 ? 0 : 8;
				}
		}
		// Example: with hs 20, ks 16 and is 16, the key block is 2*(20+16)+32 = 104 bytes. MACs
		// take bytes 0 to 39, keys 40 to 71, and IVs 72 to 103.
		int ib = 2 * (hs + ks);
		// The TLS PRF is used for TLS 1.0 and for suites whose high byte is 0xFE; everything else
		// uses the SSL 3.0 form.
		boolean tls = version == SSLSession.SSL_V_31 || (session.cipher_suite & 0xFF00) == 0xFE00;
		// The key expansion is seeded with the server random first, then the client random.
		byte[] vb, kb = vb = prf(session.master_secret, 5, random[1], random[0], ib + 2 * is, 0, tls);
		for (int i = 0; i < 2; i++) {
			System.arraycopy(kb, j, mac[i] = new byte[hs], 0, hs);
			j += hs;
		}
		if (ks != 0) {
			// export ciphers derive the final keys (and IVs) from the key block
			byte[] temp = exp ? new byte[ks + (tls ? 0 : 64)] : null;
			for (int i = 0; i < 2; i++) {
				key[i] = new byte[eks];
				// Export keys pass through temp so they can be expanded to eks bytes.
				System.arraycopy(kb, j, exp ? temp : key[i], 0, ks);
				j += ks;
				if (exp) {
					if (tls) {
						// TLS export: the write key comes from PRF(short key, client/server
						// write-key label, client random + server random).
						key[i] = prf(temp, i + 2, random[0], random[1], eks, 0, true);
					}
					else {
						// SSL 3.0 export: the write key is the MD5 of the short key plus this
						// direction's random followed by the other's, and the result goes into
						// kb[0..16) before being copied.
						System.arraycopy(random[i], 0, temp, ks, 32);
						System.arraycopy(random[i ^ 1], 0, temp, ks + 32, 32);
						CL3.md5(null, temp, 0, temp.length, kb, 0);
						System.arraycopy(kb, 0, key[i], 0, eks);
					}
				}
				if (is != 0) {
					if (exp) {
						if (tls) {
							if (i == 0) {
								// TLS export IVs for both directions come from one keyless PRF
								// call, and ib restarts at 0 so both are read from vb.
								vb = prf(null, 6, random[0], random[1], 2 * is, 0, true);
								ib = 0;
							}
						}
						else {
							// SSL 3.0 export IV: the MD5 of the two randoms in this direction's
							// order, placed at vb[0].
							CL3.md5(null, temp, ks, 64, vb, 0);
							ib = 0;
						}
					}
					// For non-export suites, vb is still the key block and ib already points past
					// the keys.
					System.arraycopy(vb, ib, iv[i] = new byte[is], 0, is);
					ib += is;
				}
			}
		}
	} // update

	/**
	Handshake step: handle received message as SSL 2.0

	@param record Received data
	@param off Offset of received data
	@param len Length of received data
	@returns 0 if the handshake goes on, -1 if the connection has been terminated.
	*/

	final synchronized int handleHandshakeV2(byte[] record, int off, int len) {
		if (context.debug) System.out.println(">> handleHandshakeV2 <" + this + '>');
		if (state == CLOSED) return -1;
		int alert = SSLException.UNEXPECTED_MESSAGE;
		try {
			// An SSL 2.0 handshake is accepted from the peer only while this side is the server
			// and still opening.
			if (this.role != 0 && state == OPENING) {
				if ((alert = handshake(record, record[off], off, len, 0)) == 0) return 0;
			}
		}
		catch (Throwable x) {
			alert = SSLException.ILLEGAL_PARAMETER;
		}

		// A client takes SSL 2.0 records only when the context allows SSLv20. A leading 0 byte
		// marks an error message, whose 2-byte code is converted with the same /2 + 40 mapping
		// that sendAlertV2 uses.
		if (this.role == 0 && context.SSLv20) {
			alert = -1;
			if (state == OPENING) {
				if (record[off] == 0) {
					int code = CL3.msbf2(record, off + 1) / 2 + 40;
					exception = new SSLException(SSLException.PEER_ALERT, code, null);
					if (context.debug) {
						System.out.println(">> Error message <" + this + '>');
						printAlert(2, code);
					}
				}
				else if ((alert = handshake(record, record[off], off, len, 0)) == 0) return 0;
			}
			// An SSL 2.0 error is sent here, and sendAlertV2 returns -1 for fatal level, so the
			// sendAlert below is skipped.
			if (alert > 0) alert = sendAlertV2(2, alert);
		}

		if (alert > 0) sendAlert(2, alert);
		terminate(false);
		return -1;
	} // handleHandshakeV2

	/**
	Handshake step: handle received data message as potentially multiple SSL 3.0 messages

	@param type Record content type
	@param record Received data
	@param off Offset of received data
	@param len Length of received data
	@returns 0 if all data has been processed, the record type if a message is incomplete,
	a negative number if the connection has been terminated.
	*/

	final synchronized int handleData(int type, byte[] record, int off, int len) {

		if (context.debug) System.out.println(">> handleData <" + this + '>');
		int alert = -1;
		try {
			for (;;) {
				if (len <= 0) return 0;
				int i;
				// Starting a new message: its length is 1 for ChangeCipherSpec (0x14), 2 for an
				// alert (0x15), or, for a handshake (0x16), 4 plus the 3-byte body length once the
				// header is present.
				if (message == null) {
					message = record;
					if (type == 0x14) message_length = 1;
					else if (type == 0x15) message_length = 2;
					else if (type == 0x16) {
						message_length = 4;
						if (len >= 4) message_length += CL3.msbf(record, off + 1, 3);
					}

					// An incomplete message is saved, and the record type is returned so that the
					// next record of that type can complete it.
					if (message_length > len) {
						System.arraycopy(record, off,
							message = new byte[message_length], 0, message_done = len
						);
						return type;
					}
					// A complete message is processed in place in the record, and off moves past
					// it to any further messages in the same record.
					i = off;
					len -= message_length;
					off += message_length;
				} else {
					// A handshake header split across records is gathered first; only then is the
					// full length known and the buffer resized.
					if (type == 0x16 && message_done < 4) {
						int i1;
						if ((i1 = 4 - message_done) > len) i1 = len;
						System.arraycopy(record, off, message, message_done, i1);
						message_done += i1;
						if (message_done < 4) return type;
						off += i1;
						len -= i1;
						message_length += CL3.msbf(message, 1, 3);
						System.arraycopy(message, 0, message = new byte[message_length], 0, message_done);
					}
					if ((i = message_length - message_done) > len) i = len;
					System.arraycopy(record, off, message, message_done, i);
					message_done += i;
					if (message_done < message_length) return type;
					len -= i;
					off += i;
					// The reassembled message starts at 0 in its own buffer.
					i = 0;
				}
				record = message;
				message = null;
				if (state == CLOSED) return -1;
				if (type == 0x16) {
					if (context.debug) System.out.println(">> handleHandshake <" + this + '>');
					// Handshake messages go to the subclass; a 0 result moves on to the next
					// message, and anything else ends the connection.
					if (state != CLOSING && (alert = handshake(record, record[i], i, message_length, 3)) == 0) continue;
					break;
				}
				if (type == 0x14) {
					if (context.debug) System.out.println(">> handleChangeCipherSpec <" + this + '>');
					int i1;
					if (state != CLOSING) {
						if (record[i] == 1) {
							// A valid ChangeCipherSpec switches input to the peer's direction keys
							// and then allows only a Finished message.
							if ((CHANGE_CS & handshake_state) != 0) {
								in.update(mac[i1 = role^1], key[i1], iv[i1]);
								handshake_state = FINISHED;
								continue;
							}
							alert = SSLException.UNEXPECTED_MESSAGE;
							break;
						}
						alert = SSLException.ILLEGAL_PARAMETER;
					}
					break;
				}
				// Other record types end the connection without an alert.
				if (type != 0x15) break;
				if (context.debug) {
					System.out.println(">> handleAlert <" + this + '>');
					printAlert(record[i], record[i + 1]);
				}
				int level, description;
				if ((level = record[i]) != 1 && level != 2) {
					alert = SSLException.ILLEGAL_PARAMETER;
					break;
				}
				// On close_notify, a warning close_notify is sent back unless this side is already
				// closing or policy bit 0 is set. The connection then ends resumably and -2 is
				// returned.
				if ((description = record[i + 1]) == 0) {
					if (level == 1 && state != CLOSING && (policy & 1) == 0) sendAlert(1, 0);
					terminate(true);
					return -2;
				}
				if (state == CLOSING) break;
				if (level == 1) {
					// TLS warnings: user_canceled is ignored, while description 0x64 is turned
					// into a handshake failure.
					if (version == SSLSession.SSL_V_31) {
						if (description == SSLException.USER_CANCELED) continue;
						if (description == 0x64) { alert = SSLException.HANDSHAKE_FAILURE; break; }
					}
					// For SSL 3.0 on the server side, the lower bound drops by one, so one more
					// warning code counts as a certificate warning and is passed to the subclass's
					// alert().
					if (description >= SSLException.BAD_CERTIFICATE - (version == SSLSession.SSL_V_30 ? role : 0) && description <= SSLException.CERTIFICATE_UNKNOWN) {
						if ((alert = alert(level, description)) == 0) continue;
						break;
					}
					alert = SSLException.ILLEGAL_PARAMETER;
					break;
				}
				// Fatal alerts from the peer are recorded as PEER_ALERT unless an earlier
				// exception is kept.
				if (exception == null) exception = new SSLException(SSLException.PEER_ALERT, description, null);
				break;
			}
		}
		catch (Throwable x) {
			alert = SSLException.ILLEGAL_PARAMETER;
		}

		// Any positive alert code is sent as fatal and the result becomes -1; the connection ends
		// non-resumably in every path that reaches this point.
		if (alert > 0) {
			sendAlert(2, alert);
			alert = -1;
		}
		terminate(false);
		return alert;
	} // handleData

	/**
	Complete the SSL connection defined by the subclass.
	@param ctx SSL context
	*/

	abstract int install(SSLContext ctx);

	/**
	A read error or end of stream has been reported for this connection.

	@param errno -2 for end of stream, -1 for an I/O exception, otherwise an SSL alert number
	@param x The exception, if any
	@returns -2 if the connection ended resumably at end of stream, -1 otherwise.
	*/
	final synchronized int handleException(int errno, Exception x) {
		if (context.debug) {
			System.out.println(">> handleException <" + this + '>');
			printException(errno, x);
		}
		if (state == CLOSED) return -1;
		// End of stream on an open or closing connection is a normal resumable end.
		if (errno == -2) {
			if (state == OPEN || state == CLOSING) {
				terminate(true);
				return -2;
			}
		}
		else if (errno > 0 && state != CLOSING) {
			// Over SSL 2.0 an alert cannot be sent, so it is only recorded.
			if (version == SSLSession.SSL_V_20) exception = new SSLException(SSLException.ALERT, errno, null);
			else sendAlert(2, errno);
		}
		if (exception == null && x != null) {
			exception = x;
			// An I/O error after the handshake keeps the session resumable.
			if (errno == -1 && (state == CLOSING || state == OPEN)) {
				terminate(true);
				return -1;
			}
		}
		terminate(false);
		return -1;
	} // handleException

	/**
	Validate and process certificate messages

	@param msg Received data
	@param off Offset of received data
	@param len Length of received data
	@returns 0 if the certificates are accepted, otherwise an SSL alert number.
	*/

	final int certificate(byte[] msg, int off, int len) {
		int index = 0;
		int l;
		// Checks that the 3-byte list length after the 4-byte header equals len-7; on a mismatch,
		// ILLEGAL_PARAMETER is returned.
		if ((l = len - 7) >= 0 && CL3.msbf(msg, off + 4, 3) == l) {
			// An empty list is allowed only for a TLS server, and only if the context accepts a
			// peer without authentication.
			if (l == 0 && version == SSLSession.SSL_V_31 && role != 0) {
				// no cert - see if acceptable
				try {
					if (!context.handleNoPeerAuthentication(corr)) return SSLException.HANDSHAKE_FAILURE;
					return 0;
				} catch (Exception e) {
					exception = e;
					return SSLException.HANDSHAKE_FAILURE;
				}
			}
			int off3 = off + 7;
			SSLCert cert = null, peer_cert = null;
			// Each entry has a 3-byte length followed by its bytes. The first entry is the peer's
			// certificate, and each later one must validate the entry before it.
			while (l >= 3) {
				try {
					int i = CL3.msbf(msg, off3, 3);
					off3 += 3;
					if (i <= 0) return SSLException.ILLEGAL_PARAMETER;
					l -= 3;
					if (l < i) return SSLException.ILLEGAL_PARAMETER;
					byte[] x509;
					System.arraycopy(msg, off3, x509 = new byte[i], 0, i);
					SSLCert t = new SSLCert(x509, null, null);
					if (context.debug) System.out.println("Cert[" + (index++) + "]\n" + t);
					if (peer_cert == null) peer_cert = t;
					else t.validates(cert, true);
					cert = t;
					off3 += i;
					// Bytes left over (fewer than 3 after an entry) end the loop and are reported
					// as ILLEGAL_PARAMETER.
					if ((l -= i) != 0) continue;
					// The chain is checked by the context as a whole only after the last entry is
					// read.
					if (context.verify(corr, peer_cert, role != 0)) {
						session.peer_cert = peer_cert;
						return 0;
					}
					return version == SSLSession.SSL_V_31 ? SSLException.UNKNOWN_CA : SSLException.CERTIFICATE_UNKNOWN;
				} catch (SSLRuntimeException x) {
					exception = x;
					// Certificate runtime failures are mapped to matching alerts; any other
					// failure gives BAD_CERTIFICATE.
					if (x.reason == SSLRuntimeException.CERT_INVALID || x.reason == SSLRuntimeException.CERT_EXPIRED) return SSLException.CERTIFICATE_EXPIRED;
					if (x.reason == SSLRuntimeException.CERT_REVOKED) return SSLException.CERTIFICATE_REVOKED;
					if (x.reason == SSLRuntimeException.CERT_UNSUPPORTED) return SSLException.UNSUPPORTED_CERTIFICATE;
				} catch (Exception x) {
					exception = x;
				}
				return SSLException.BAD_CERTIFICATE;
			}
		}
		return SSLException.ILLEGAL_PARAMETER;

	} // certificate

	/**
	Validate and process finished messages

	@param msg Received data
	@param off Offset of received data
	@param len Length of received data
	@returns 0 if the connection is open, -1 on a send failure, otherwise an SSL alert number.
	*/

	final int finished(byte[] msg, int off, int len) {
		if (context.debug) System.out.println(">> finished.");
		byte[] temp;
		int l = len - 4;
		if (version == SSLSession.SSL_V_31) {
			if (l != 12) return SSLException.DECODE_ERROR;
			// The expected value is computed from the peer's label or sender (role^1) over the
			// current transcript, which must not yet contain the peer's Finished.
			temp = prf(session.master_secret, role^1, null, null, 12, 0, true);
		}
		else {
			if (l != 36) return SSLException.ILLEGAL_PARAMETER;
			temp = handshakeHash(senderMagic[role^1], null, 0, 16);
		}
		// The comparison skips the 4-byte handshake header.
		if (!CL3.cmp(msg, off + 4, temp, 0, l)) return version == SSLSession.SSL_V_31 ? SSLException.DECRYPT_ERROR : SSLException.HANDSHAKE_FAILURE;

		// If ours has not been sent yet, the peer's Finished joins the transcript first, because
		// our Finished hash must include it.
		if (!finished_done) {
			reg(msg, off, len);
			if (sendFinished(false) != 0) return -1;
		}

		// The session becomes the one returned by getSession before the context decides whether to
		// accept the connection.
		try { if (!context.handleConnection(corr, validSession = session, session.master_secret)) return SSLException.HANDSHAKE_FAILURE; }
		catch (Exception e) {
			exception = e;
			return SSLException.HANDSHAKE_FAILURE;
		}
		state = OPEN;
		out.enable(0L);
		in.enable(context.timeout[SSLContext.CONNECTION_TIMEOUT]);
		// Hands control back to the thread waiting in install, then waits until install notifies
		// in return.
		if (!sync_mode && waiting) { notifyAll(); waiting=false; try { wait(); } catch (InterruptedException e) { } }
		return 0;
	} // finished

	/**
	Handle alert message
	@param lvl Alert level
	@param desc Alert description
	@returns 0 if processing continues, otherwise an SSL alert number
	*/

	abstract int alert(int lvl, int desc);

	abstract int handshake(byte[] msg, byte type, int off, int len, int ver);

	//-------------------------------------------------------------------------------

	/**
	Helper method for sending SSL alerts
	@param level Alert level
	@param description Alert description
	@returns 0 if the calling method should continue, -1 otherwise
	*/

	final int sendAlert(int level, int description) {
		// No SSL 3.0 alerts are sent on an SSL 2.0 connection.
		if (version == SSLSession.SSL_V_20) return -1;
		if (context.debug) {
			System.out.println("<< sendAlert.");
			printAlert(level, description);
		}
		// A fatal alert records an ALERT exception wrapping any earlier non-SSL exception.
		if ((control[0] = (byte) level) == 2 && !(exception instanceof SSLException))
		exception = new SSLException(SSLException.ALERT, description, exception);
		control[1] = (byte) description;
		try {
			out.write(0x15, control, 0, 2, 2);
		}
		catch (Exception e) {
			// A failed write of close_notify is ignored.
			if (description != 0) {
				if (exception == null) exception = e;
				return -1;
			}
		}
		return level == 2 ? -1 : 0;
	} // sendAlert

	/**
	Sends a handshake message; the 4 byte header is written in front of the body.
	@param type Handshake message type
	@param buf Buffer holding header space and message body
	@param offset Offset of the header in buffer
	@param length Length of the message body
	@returns 0 if ok - otherwise failure.
	*/

	final int sendHandshake(int type, byte[] buf, int offset, int length, boolean finished) {
		buf[offset] = (byte) type;
		CL3.msbf(length, buf, offset + 1, 3);
		// Writes are retried after an interrupted I/O exception, and only the first other failure
		// is kept.
		do {
			try {
				out.write(22, buf, offset, length + 4, finished ? 2 : 0);
				break;
			} catch (InterruptedIOException e) {
			} catch (IOException e) {
				if (exception == null) exception = e;
				return -1;
			}
		}
		while (true);
		return 0;
	}

	final int sendFinished(boolean register) {
		if (context.debug) System.out.println("<< sendChangeCipherSpec.");
		// Sends ChangeCipherSpec, then switches output to our own direction's keys, so the
		// Finished message goes out already protected.
		control[0] = 1;
		try {
			out.write(20, control, 0, 1, 1);
		} catch (Exception e) {
			if (exception == null) exception = e;
			return -1;
		}
		out.update(mac[role], key[role], iv[role]);
		int l;
		byte[] temp;
		if (context.debug) System.out.println("<< sendFinished.");
		if (version == SSLSession.SSL_V_31) {
			// The 4 extra bytes at the front of temp are filled with the handshake header by
			// sendHandshake.
			temp = prf(session.master_secret, role, null, null, l = 12, 4, true);
		}
		else {
			temp = handshakeHash(senderMagic[role], null, 4, 16);
			l = 36;
		}

		if (sendHandshake(20, temp, 0, l, true) != 0) return -1;
		// register adds our Finished to the transcript when the peer's Finished is still to be
		// verified.
		if (register) reg(temp, 0, l + 4);
		return (finished_done = true) ? 0 : 0;
	} // sendFinished

	/**
	Helper method for building and sending SSL certificate
	@returns 0 on success, -1 on failure.
	*/

	final int sendCertificate() {
		if (context.debug) System.out.println("<< sendCertificate.");
		byte[] temp;
		int l, off, o;
		SSLCert c = session.site_cert;
		try {
			// Builds the message directly in the transcript: 4-byte header, 3-byte list length,
			// then each certificate with a 3-byte length, following the signer chain.
			off = reg(null, 0, (l = c.chainLength()) + 7);
			o = off + 4;
			CL3.msbf(l, temp = handshake, o, 3);
			o += 3;
			int x, end = o + l;
			do {
				CL3.msbf(x = c.x509.length, temp, o, 3);
				System.arraycopy(c.x509, 0, temp, o + 3, x);
				o += 3 + x;
				c = c.signer;
			}
			while (o < end);
			// The body length is the list plus its 3-byte length field.
			return sendHandshake(11, temp, off, l + 3, false);
		}
		catch (Throwable t) {
			return -1;
		}
	} // sendCertificate

	void closeIn(boolean resumable) throws IOException {
		in.terminate();
		if (state != CLOSED) terminate(resumable);
		// error > 0 reports a handshake failure; a negative value means the connection is already
		// closed, and the stored IOException or a generic one is thrown.
		if (error != 0)
			throw (error > 0 ? new SocketException("SSL handshake failure"):
			(exception instanceof IOException ? (IOException)exception : new SocketException("socket closed")
			));
		// Marks the connection closed, so a later closeIn throws.
		error = -1;
	}

	void close() throws IOException {
		boolean resumable = true;
		synchronized (this) {
			if (context.debug) System.out.println("SSLConnection: close <" + this + '>');
			if (state == OPEN) {
				// An open connection closes with a warning close_notify and can be resumed; an
				// opening one sends the alert at fatal level and cannot.
				if ((policy&1) == 0) sendAlert(1, 0);
			}
			else if (state == OPENING) {
				resumable = false;
				if ((policy&1) == 0) sendAlert(2, 0);
			}
			else if (state == CLOSED) { if (error == 0 && exception == null) error = -1; return; }

			// Entering CLOSING stops output. Synchronous connections that do not keep the socket
			// release it at once, while asynchronous ones wake their waiters.
			if (state != CLOSING) {
				state = CLOSING;
				in.closing = true;
				if (context.debug) System.out.println("SSLInputRecordLayer: close <" + this + '>');
				out.close();
				if (!sync_mode) notifyAll();
				else {
					if (!keep_sock || error != 0) {
						try { sock.uninstall(false); } catch (IOException e) { }
						sock = null;
					}
				}
			}
			// Without a reusable socket there is no reply to wait for, so input is closed right
			// away.
			if (sync_mode && (!keep_sock || error != 0)) {
				closeIn(resumable);
				return;
			}
		}
		// The locks are taken in the order in, then this.
		synchronized (in) {
			synchronized (this) {
				while (keep_sock && error == 0 && state == CLOSING) {
					in.closing = false;
					try {
						// Asynchronous mode waits in 3-second steps until terminate leaves
						// CLOSING. Synchronous mode reads records itself until receiveRecord
						// returns -2, which means the peer's close arrived, and treats that as a
						// clean end.
						if (!sync_mode) {
							wait(3000);
							continue;
						}
						sock.setSoTimeout(3000);
						if ((error = in.receiveRecord(3000)) != -2) continue;
						error = 0;
					} catch (InterruptedException e) { }
					break;
				}
				closeIn(resumable);
			}
		}
	} // close

	synchronized OutputStream getOutputStream() throws IOException {
		if (state == CLOSED || out.ssl_out == null) throw new SocketException("Socket closed");
		return out.ssl_out;
	}

	synchronized InputStream getInputStream() throws IOException {
		if (state == CLOSED || in.ssl_in == null || in.data_error == -1) throw new SocketException("Socket closed");
		return in.ssl_in;
	}

	static final void printAlert(int level, int code) {
		// The code is reduced by one to index alertCodes, so code 0 (close notify) becomes -1 and
		// is printed by name.
		System.out.println((level == 2 ? "Alert: fatal, " : "Alert: warning, ") + (--code < SSLException.alertCodes.length && code >= 0 && SSLException.alertCodes[code] != null ? SSLException.alertCodes[code] : code == -1 ? "close notify" : "<UNKNOWN>"));
	}

	static final void printException(int errno, Exception x) {
		String s = errno == -2 ? "EOF" : (errno == -1 ? (x != null ? x.toString() : "IO Exception") : SSLException.alertCodes[errno - 1]);
		System.out.println("Exception: " + s);
	}

	final int sendHandshakeV2(byte[] buf, int offset, int length, boolean finished) {
		do {
			try {
				out.writeV2(buf, offset, length, finished ? 2 : 0);
				break;
			} catch (InterruptedIOException e) {
			} catch (IOException e) {
				if (exception == null) exception = e;
				return -1;
			}
		}
		while (true);
		return 0;
	}

	final int sendAlertV2(int level, int description) {
		if (context.debug) {
			System.out.println("<< sendAlertV2.");
			printAlert(level, description/2 + 40);
		}
		if (level == 2 && !(exception instanceof SSLException))
		exception = new SSLException(SSLException.ALERT, description/2 + 40, exception);
		// The 2-byte error code goes at offset 3, after leading zero bytes.
		byte[] b = new byte[5];
		CL3.msbf2(description, b, 3);
		try {
			out.writeV2(b, 0, b.length, 2);
			return level == 2 ? -1 : 0;
		} catch (Exception e) {
			if (exception == null) exception = e;
			return -1;
		}
	}

	// computes the DH shared secret, stripping leading zero bytes
	byte[] dh(CL3 k, byte[] peerValue, int soff, int slen) {
		// The secret is produced at the key's full size. For example, with size 128 and a returned
		// length of 128 whose first byte is 0, the result is the 127 bytes after it; a shorter
		// returned length is trimmed to that length.
		int i, size = CL3.getSize(k);
		byte[] secret = new byte[size];
		soff = CL3.dh(k, peerValue, soff, slen, secret, 0);
		if (soff != size || secret[0] == 0) {
			for (i = 0; secret[i] == 0; i++);
			System.arraycopy(secret, i, secret = new byte[soff-i], 0, soff-i);
		}
		return secret;
	}


}
