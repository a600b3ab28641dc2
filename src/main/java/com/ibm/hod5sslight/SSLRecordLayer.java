/*
 * Frames one direction of an SSL/TLS connection on top of a raw stream: outgoing bytes are
 * buffered, MACed, padded, encrypted and written as records, while incoming records are read,
 * decrypted, checked and handed out as plain bytes. The input side reads records either in the
 * caller's thread (sync) or in a daemon thread running run(); the two meet on this object's
 * monitor through data_len, data_start and data_error. update() or updateV2() must install keys
 * before any MAC or cipher work; until then hash and cipher are zero and records pass unprotected.
 * Handshake, alert and change-cipher-spec records go to SSLConnection, which may call back into
 * install-driven renegotiation. A connection found not to speak SSL can switch to plain mode,
 * after which bytes bypass all framing.
 */
package com.ibm.hod5sslight;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketException;

/**
 *  SSL record layer of one direction of a connection: frames,
 *  encrypts and authenticates outgoing records or receives,
 *  decrypts and checks incoming ones.
 */

final class SSLRecordLayer implements Runnable {

    /**
     * Initial body capacity of the shared buffer; dataL tracks the current capacity once a larger
     * record forces the buffer to grow.
     */
    private final static int DATA_L = 10240;      // size of the record data block
    static final int DATA_OUT_L = 8192; // size of the record data block (output only)
    /**
     * Offset of the 5-byte record header (type, version, length) in data. The 72 bytes before it
     * hold the MAC pseudo-header written by computeMac and, in update, 64 bytes of pad scratch.
     */
    final static int HEAD = 72;
    final static int DATA = HEAD + 5;

    /* mac contexts */
    private CL3 macCtx1, macCtx2;
    /**
     * Outer-hash scratch: key and pad at the start, the inner digest at 60 or 64, and an output
     * digest of up to 20 bytes at offset 64, so 64 + 20 = 84.
     */
    private byte[] mac = new byte[84];

    /**
     * Input side: end offset of the buffered body (DATA plus body length), zero when nothing is
     * buffered. Output side: count of body bytes waiting at DATA.
     */
    private int data_len=0;
    /**
     * Bytes of the current receive() target already read, kept so an interrupted or timed-out read
     * resumes where it stopped.
     */
    private int data_read=0;
    private int data_type=0;

    private byte[] data = new byte[DATA_L+DATA];
    /**
     * Same array as data; both are reassigned together whenever the buffer is enlarged.
     */
    private byte[] idata = data;
    /**
     * Zero, or an error code for the readers: -2 closed, -3 timed out, anything else a failure
     * reported through conn.exception.
     */
    int data_error;
    InterruptedIOException ioe;
    SSLConnection conn;
    private long seq;
    /**
     * 0 for the input direction, 1 for output, set once in the constructor.
     */
    private int direction;
    private int cipher;
    private int hash;
    private boolean reopen;
    /**
     * True once the record header is complete, so a resumed receiveRecord goes straight to the
     * body instead of reading a new header.
     */
    private boolean header_done;
    private boolean term;
    boolean plain;
    /**
     * Read cursor into data for the input side; reset to DATA each time a buffered record is
     * drained.
     */
    private int data_start = DATA;
    private CL3 cipherKey;
    private byte[] iv;
    private SSLContext newContext;
    private int cipherMode;
    boolean closing;
    private Thread thread;
    OutputStream ssl_out;
    OutputStream out;
    InputStream ssl_in;
    InputStream in;
    private boolean sync;
    private long time;
    boolean rcvAct;
    private boolean enabled;
    private int dataL = DATA_L;

    /**
     * A non-null in selects the input direction, otherwise out selects the output direction.
     */
    SSLRecordLayer(
     SSLConnection conn,
     OutputStream out,
     InputStream in,
     boolean sync) throws IOException {

        this.conn = conn;

        if(in != null) {
            this.in = in;
            InputStream sin = null;
            // A FileInputStream gets the file-specific wrapper; any Throwable from building it
            // falls back to the generic SSLInputStream below.
            if(in instanceof FileInputStream) {
                try {
                    sin = new SSLFileInputStream(this);
                }
                catch(Throwable t) {
                    sin = null; // do nothing
                }
            }
            if(sin == null) {
                sin = new SSLInputStream(this);
            }
            ssl_in = sin;
            this.sync = sync;
            // In async mode a daemon thread runs run() and fills the buffer; in sync mode records
            // are read by the caller inside read() and available().
            if (!sync) {
                thread = new Thread(this);
                thread.setDaemon(true);
                thread.start();
            }
        }
        else {
            // Marks this layer as the output direction; bulkCipher uses it to pick encrypt versus
            // decrypt.
            direction++;
            this.out = out;
            OutputStream sout = null;
            if(out instanceof FileOutputStream) {
                try {
                    sout = new SSLFileOutputStream(this);
                } catch (Throwable t) {
                    sout = null;
                }
            }
            if(sout == null) {
                sout = new SSLOutputStream(this);
            }
            ssl_out = sout;
        }
    }

    /**
     * Installs new keys from the session's cipher suite and restarts the sequence number at zero.
     * The high nibble of the suite code picks the key schedule and the low nibble picks a 16- or
     * 20-byte MAC.
     */
    void update(byte[] mk, byte[] k, byte[] iv) {
        int i;
        int cs = SSLConnection.getCS(conn.session.cipher_suite);

        // Releases the previous key before it is replaced.
        if(cipherKey != null) CL3.dispose(cipherKey);
        if((cipher = (cs & 0xF0)) != 0) {
            i = k.length;
            if(cipher == 16) {
                cipherKey = CL3.rc4Key(k, 0, i);
            }
            else if(cipher >= 96) {
                cipherKey = CL3.aesKey(k, 0, i, 16);
            }
            else if(cipher == 48 || cipher == 80) {
                cipherKey = CL3.desKey(k, 0, i);
            }
            else if(cipher == 32) {
                cipherKey = CL3.rc2Key(k, 0, i, i*8);
            }
			// Clears the caller's key bytes once the key schedule is built.
			do {
                k[--i] = (byte) 0;
            }
            while(i > 0);
        }
        this.iv = iv;
        hash = (cs & 0xF) == 1 ? 16 : 20;
        // For version 769 the MAC is an HMAC; the other branch pre-feeds key and pad bytes into
        // plain hash contexts so computeMac only adds per-record bytes.
        if(conn.version == 769) {
            macCtx1 = CL3.hmacInit(null, hash == 16 ? CL3.MD5 : CL3.SHA, mk, 0, hash);
            macCtx2 = null;
        }
        else {
            // data[0..hash) receives the MAC key followed by 48 bytes of Pad1, and mac gets the
            // same key followed by Pad2.
            System.arraycopy(SSLConnection.Pad1, 0, data, hash, 48);
            System.arraycopy(SSLConnection.Pad2, 0, mac, hash, 48);
            i = 0;
            do {
                data[i] = mac[i] = mk[i];
                i++;
            } while(i < hash);
            // MD5: 16 key bytes plus 48 pad bytes make the 64 bytes pre-hashed into each context.
            if(hash == 16) {
                macCtx1 = CL3.md5Init(null);
                CL3.md5(macCtx1, data, 0, 64, null, 0);
                macCtx2 = CL3.md5Init(null);
                CL3.md5(macCtx2, mac, 0, 64, null, 0);
            }
            else {
                // SHA: 20 key bytes plus 40 pad bytes fill 60, and the four zero bytes written at
                // 60 complete the 64 bytes and take the place of the sequence number's upper half,
                // which is why computeMac hashes only from HEAD-2. The outer context stays fresh
                // and is fed key and pad from mac on every record.
                macCtx2 = CL3.shaInit(null);
                CL3.msbf4(0, data, 60);
                macCtx1 = CL3.shaInit(null);
                CL3.sha(macCtx1, data, 0, 64, null, 0);
            }
        }
        seq = 0;
    }

    /**
     * Builds the MAC pseudo-header just before the body at DATA, computes the MAC of len body
     * bytes into mac at offs, and advances seq. It overwrites the record header bytes, so writers
     * must fill in the header afterwards.
     */
    void computeMac(int len, byte[] mac, int offs, int type) {
        CL3.msbf2(len, data, HEAD+3);
        // Layout for 769: 8-byte seq at HEAD-8, then type, version bytes 3 and 1, and length, so
        // the HMAC covers 8 + 1 + 2 + 2 = 13 bytes plus the body.
        if(conn.version == 769) {
            data[HEAD+1] = 3;
            data[HEAD+2] = 1;
            data[HEAD] = (byte)type;
            if((int)(seq >>> 32) != 0) {
                CL3.msbf4((int)(seq >>> 32), data, HEAD-8);
            }
            else {
                data[HEAD-8] = 0;
                data[HEAD-7] = 0;
                data[HEAD-6] = 0;
                data[HEAD-5] = 0;
            }
            int i = (int)seq;
            data[HEAD-4] = (byte)(i >>> 24);
            data[HEAD-3] = (byte)(i >>> 16);
            data[HEAD-2] = (byte)(i >>> 8);
            data[HEAD-1] = (byte)i;
            CL3.hmac(macCtx1, data, HEAD-8, len+13, mac, offs);
        }
        else {
            // Layout here: 8-byte seq at HEAD-6, type at HEAD+2, length at HEAD+3, with no
            // version, so 8 + 1 + 2 = 11 bytes precede the body.
            data[HEAD+2] = (byte)type;
            if((int)(seq >>> 32) != 0) {
                CL3.msbf4((int)(seq >>> 32), data, HEAD-6);
            }
            else {
                data[HEAD-6] = 0;
                data[HEAD-5] = 0;
                data[HEAD-4] = 0;
                data[HEAD-3] = 0;
            }
            int i = (int)seq;
            data[HEAD-2] = (byte)(i >>> 24);
            data[HEAD-1] = (byte)(i >>> 16);
            data[HEAD] = (byte)(i >>> 8);
            data[HEAD+1] = (byte)i;
            if(hash == 16) {
                // The inner MD5 digest is placed at this.mac[64], and the outer hash continues
                // from the key and Pad2 prefix already fed in update.
                CL3.md5(macCtx1, data, HEAD-6, len+11, this.mac, 64);
                CL3.md5(macCtx2, this.mac, 64, 16, mac, offs);
            }
            else {
                // Starting at HEAD-2 hashes the low four seq bytes, type, length and body (4 + 1 +
                // 2 = 7 extra). The inner digest lands at this.mac[60..80), so the outer SHA
                // covers key, 40 pad bytes and that digest in one 80-byte pass.
                CL3.sha(macCtx1, data, HEAD-2, len+7, this.mac, 60);
                CL3.sha(macCtx2, this.mac, 0, 80, mac, offs);
            }
        }
        ++seq;
    }

    /**
     * Encrypts or decrypts l bytes at DATA in place and returns the resulting length, or -1 when
     * decrypted padding is bad.
     */
    private int bulkCipher(int l) {
        int i;
        int len;

        // Stream cipher: length is unchanged and the method falls through to return l.
        if(cipher == 16) {
            CL3.rc4(cipherKey, data, DATA, data, DATA, l);
        }
        else if(direction != 0) {
            // Pads to a whole block with at least one pad byte, each holding the pad count minus
            // one. For example, AES with l = 37 gives len = 48 and eleven bytes of value 10; l =
            // 32 gives len = 48 and sixteen bytes of value 15. An 8-byte cipher with l = 37 gives
            // len = 40 and three bytes of value 2.
            if(cipher >= 96) len = (l + 16) & ~(16 - 1);
            else len = (l + 8) & ~7;
            i = len - l - 1;
            do {
                data[DATA+(l++)] = (byte) i;
            } while(l < len);
            if(cipher == 48 || cipher == 80) {
                CL3.des(cipherKey, CL3.ENCRYPT, iv, 0,
                 data, DATA, data, DATA, len);
            }
            else if(cipher >= 96) {
                CL3.aes(cipherKey, CL3.ENCRYPT, iv, 0,
                 data, DATA, data, DATA, len);
            }
            else if(cipher == 32) {
                CL3.rc2(cipherKey, CL3.ENCRYPT, iv, 0,
                 data, DATA, data, DATA, len);
            }
            return len;
        }
        else {
            int bs = cipher >= 96 ? 16 : 8;
            // Ciphertext must be a positive whole number of blocks before decryption.
            if(l <= 0 || l % bs != 0) return -1;
            if(cipher == 48 || cipher == 80) {
                CL3.des(cipherKey, CL3.DECRYPT, iv, 0,
                 data, DATA, data, DATA, l);
            }
            else if(cipher >= 96) {
                CL3.aes(cipherKey, CL3.DECRYPT, iv, 0,
                 data, DATA, data, DATA, l);
            }
            else if(cipher == 32) {
                CL3.rc2(cipherKey, CL3.DECRYPT, iv, 0,
                 data, DATA, data, DATA, l);
            }
            // The last plaintext byte plus one is the padding length, including that byte itself.
            len = (data[DATA+l-1] & 0xFF) + 1;
            if(len > l) return -1;
            // For 769 every padding byte must equal the last one; the differences are ORed
            // together so the loop always scans the whole padding. Other versions only bound the
            // padding by the block size.
            if(conn.version == 769) {
                int b = 0;
                i = l - len;
                do {
                    b |= data[DATA+i] ^ data[DATA+l-1];
                } while(++i < l);
                if(b != 0) return -1;
            }
            else if(len > bs) {
                return -1;
            }
            // Remaining length is body plus MAC, without padding.
            return l - len;
        }
        return l;
    }

    /**
     * Requests a new handshake at the next record boundary. With a context given, it pumps empty
     * reads while the connection is OPENING, stopping early if application data is already
     * buffered.
     */
    synchronized void renegotiate(SSLContext context) throws IOException {
        // A renegotiation already pending is kept unless a specific context is supplied.
        if(reopen && context == null) return;
        if(plain) return;
        reopen = true;
        time = 0; // let handshake to proceed immediately
        newContext = context;
        if(context != null) {
            do {
                if(data_len != 0) break;
                read(null, 0, 0);
            } while(conn.state == SSLConnection.OPENING);
        }
    }

    void closeStream() throws IOException {
        if(plain) {
            if(direction == 0) in.close();
            else out.close();
        }
        else {
            conn.close();
        }
    }

    /**
     * Marks the layer as carrying application data. A non-zero time schedules a renegotiation that
     * many milliseconds from now, which receiveRecord starts once the deadline passes.
     */
    synchronized void enable(long time) {
        enabled = true;
        if(time != 0) {
            reopen = true;
            this.time = time + System.currentTimeMillis();
        }
    }

    /**
     * Buffers bytes of one record type and emits a record whenever the type changes or DATA_OUT_L
     * bytes are collected. Mode 0 only buffers, any other mode also writes out what it has, and
     * mode 2 then flushes the stream.
     */
    synchronized void write(int type, byte[] buf, int offset, int len,
     int mode) throws IOException {

        int offs;
        int l;
        int o;

        if(type == 23 &&
         conn.context.debug && conn.context.trace > 0) {
            System.out.println("SSLOutputRecordLayer: write <" + conn +
             ">: len = " + len);
        }
        if(ssl_out == null) throw new IOException("Socket closed");
        if(plain) { // a plain connection passes data through unframed
            out.write(buf, offset, len);
            return;
        }
        if(type == 23 &&
         conn.version == 512) {
            writeV2(buf, offset, len, mode);
            return;
        }
        offs = offset;
        for(;;) {
            // A pending record of another type is sent first. Setting type to 0 below makes the
            // next pass send the record just filled.
            if(data_len != 0 && data_type != type) {
                l = data_len;
                data_len = 0;
                if(hash != 0) {
                    // MAC is appended after the body, then bulkCipher may pad and enlarge l; the
                    // header is written only after computeMac because computeMac overwrites it.
                    computeMac(l, data, DATA+l, data_type);
                    l = l + hash;
                    if(cipher != 0) l = bulkCipher(l);
                    o = l + 5;
                }
                else if(type == 20) {
                    // append a change cipher spec record
                    data[o = DATA+l] = 20;
                    CL3.msbf2(conn.version, data, o+1);
                    data[o+3] = 0;
                    data[o+4] = 1;
                    data[o+5] = 1;
                    o = l + 11;
                    len = 0;
                }
                else o = l + 5;

                data[HEAD] = (byte)data_type;
                CL3.msbf2(conn.version, data, HEAD+1);
                CL3.msbf2(l, data, HEAD+3);
                out.write(data, HEAD, o);
            }
            if(len <= 0) break;
            if(type != 0) {
                data_type = type;
                type = 0;
            }
            l = len;
            // Takes what still fits. For example, with 100 bytes pending and len 10000, l = 8092
            // fills the record, it is sent, and the remaining 1908 bytes start the next one.
            if(len > DATA_OUT_L-data_len) len -= (l = DATA_OUT_L - data_len);
            else len = 0;
System.arraycopy(buf, offs, idata, DATA+data_len, l);
            data_len += l;
            // With mode 0 a partly filled record stays buffered for a later call.
            if(data_len < DATA_OUT_L && mode == 0) return;
            offs += l;
        }
        if(mode == 2) out.flush();
    }

    /**
     * Hands out bytes of the buffered application record, receiving the next record when the
     * buffer is empty. Returns -1 at end of stream, or throws for a timeout or failure.
     */
    synchronized int read(byte[] buf, int offset, int len)
     throws IOException {

        int l;

        if(plain) {
            int t;

            if(conn.context.debug && conn.context.trace > 0) {
                System.out.print("SSLInputRecordLayer: PLAIN read <" +
                 conn + ">: len = " + len + "; available = ");
                System.out.println(data_len == 0 ? 0 : data_len-data_start);
            }
            // Bytes kept from plain-connection detection are delivered first, then both buffers
            // are released and the rest comes straight from in.
            if((t = data_len) != 0) {
                if(len < (t = data_len - data_start)) t = len;
System.arraycopy(data, data_start, buf, offset, t);
                data_start += t;
                if(data_start == data_len) {
                    data_len = 0;
                    idata = null;
                    data = null;
                }
                if((len -= t) == 0) return t;
                offset += t;
            }
            t += in.read(buf, offset, len);
            return t;
        }
        if(conn.context.debug && conn.context.trace > 0) {
            System.out.print("SSLInputRecordLayer: read <" +
             conn + ">: len = " + len + "; available = ");
            System.out.println(data_len == 0 ? 0 : data_len-data_start);
        }

        for(;;) {
            if(ssl_in == null) throw new IOException("Socket closed");
            if(data_len > 0) {
                // Copies at most what remains of the current record; a record is never merged with
                // the next one in a single call.
                if((l = data_len - data_start) < len) len = l;
                System.arraycopy(idata, data_start, buf, offset, len);
                data_start += len;
                if(data_start == data_len) {
                    data_len = 0;
                    data_start = DATA;

                    // Wakes the receive thread waiting in run() for the buffer to empty.
                    if(!sync) notifyAll();
                }
                break;
            }
            if(data_error != 0) {
                // A timeout is reported once; clearing data_error lets the next read try again.
                if(data_error == -3) { // record operation timed out
                    data_error = 0;
                    throw ioe != null ? ioe : // interrupted I/O exception
                     new InterruptedIOException("Read timed out");
                }
                if(data_error == -2) { // socket is closed
                    return -1; // means "end of stream"
                }
                throw conn.exception instanceof java.io.IOException ?
                 (IOException) conn.exception :
                 new IOException("SSL failure");
            }

            int t = conn.sock.timeout;

            try {
                if(sync) {

                    // Sync mode reads one record in this thread; a negative result becomes
                    // data_error and the loop reports it on the next pass.
                    if((data_len = receiveRecord(t)) < 0) {
                        data_error = data_len;
                        data_len = 0;
                        continue;
                    }
                    // A zero-length request returns after one record, which renegotiate relies on.
                    if(len == 0) return 0;
                }
                else {
                    // Async mode waits on the monitor until run() publishes data or an error,
                    // giving up with -3 once the socket timeout in milliseconds has passed.
                    if(t != 0) {
                        long te = System.currentTimeMillis() + t;
                        do {
                            wait(t);
                            if(data_len > 0 || data_error != 0) break;
                        } while((t = (int)(te-System.currentTimeMillis()))>0);
                        if(t <= 0) {
                            data_error = -3;
                            continue;
                        }
                    }
                    else {
                        wait();
                    }
                }
            }
            catch(InterruptedException ie) {
                throw new IOException("Interrupted read");
            }
        }
        return len;
    }

    /**
     * Returns bytes ready without blocking. In sync mode an empty buffer is topped up with a
     * polling receiveRecord(-1), which only consumes bytes the stream already has.
     */
    synchronized int available() throws IOException {

        if(plain) {
            if(conn.context.debug && conn.context.trace > 0) {
                System.out.println("SSLInputRecordLayer: PLAIN available <" +
                 conn + ">");
            }
            int i = in.available();
            return i <= 0 ? data_len : data_len+i;
        }
        if(conn.context.debug && conn.context.trace > 0) {
            System.out.println("SSLInputRecordLayer: available <" +
             conn + ">");
        }
        if(ssl_in == null) throw new IOException("Socket closed");
        if(sync && data_len == 0 && data_error == 0) {
            if((data_len = receiveRecord(-1)) < 0) {
                data_error = data_len;
                data_len = 0;
            }
        }

        /*
         * On a recorded error throw an exception.
         */
        if(data_error != 0) {
            if(data_error == -2) return -1; // socket is closed 
            throw conn.exception instanceof java.io.IOException ?
             (IOException) conn.exception : new IOException("SSL failure");
        }
        return data_len > 0 ? data_len - data_start : 0;
    }

    /**
     * Reads exactly len bytes into buf at offs and returns len, 0 if the read must be resumed
     * later, or -1 at end of stream. Progress is saved in data_read on every early exit, so the
     * next call must target the same buffer and offset.
     */
    final int receive(byte[] buf, int offs, int len, int timeout)
     throws InterruptedException, IOException {

        long t = 0L;
        int l;
        int n;

        if(timeout > 0) t = timeout + System.currentTimeMillis();
        l = data_read;
        data_read = 0; // start new receive operation
        // Negative timeout: takes only what in reports available, capped to the bytes still
        // missing.
        if(timeout < 0) { // pick only available bytes
            if((n = in.available()) != 0) {
                if((n = in.read(buf, offs+l, n <= len-l && n >= 0 ?
                 n :  len-l)) < 0) return -1;
                if((l += n) == len) return len;
            }
            data_read = l;
            return 0;
        }
        while(!term) {
            try {
                n = in.read(buf, l+offs, len-l);
            }
            catch(InterruptedIOException e) { // would block or timed out
                 // Read timeouts are retried until the deadline, or indefinitely when timeout is
                 // 0; while closing a timeout returns 0 instead.
                 if(e.getMessage().toLowerCase().indexOf("timed out") != -1) {
                    if(timeout <= 0 || t > System.currentTimeMillis()) {
                        if(closing) {
                            data_read = l;
                            return 0;
                        }
                        continue; // retry the read
                    }
                }
                data_read = l;
                throw e;
            }
            catch(SocketException e) {
                data_read = l;
                throw e;
            }
            if(n > 0) {
                if((l += n) == len) return len;
                continue;
            }
            if(n < 0) return -1;
        }
        data_read = l;
        // Reached only after terminate(); receiveRecord turns this into a 0 result.
        throw new InterruptedException();
    }

    /**
     *  Receives one application data record and decrypts it,
     *  handling handshake, alert and change cipher spec records
     *  on the way. Returns DATA plus the body length of the
     *  application data, zero if nothing was received, or a
     *  negative error code.
     */
    int receiveRecord(int timeout) {

        // Returns DATA plus body length for application data, zero when no record is complete yet
        // or the layer is terminated, or a negative error.
        int l = 0;
        int ml;
        int type=0;
        int record = 0;
        byte[] old;
        int errno = 0;

        rcvAct = true;
        if(term) {
            rcvAct = false;
            return 0;
        }

        try {
            for(;;) {
                fail: {
                    // Version 512 uses 2-byte headers whose top bit must be set; the low 15 bits
                    // give the record length.
                    if(conn.version == 512) {
                        if(!header_done) {
                            if((l = receive(data, 0, 2, timeout)) < 0) {
                                errno = -2; // EOF
                                break fail;
                            }
                            if(l == 0) break;
                            header_done = true;
                        }
                        if(((ml = CL3.msbf2(data, 0)) & 0x8000) == 0) {
                            errno = 10;
                            break fail;
                        }
                        ml = ml & 0x7FFF; // total length of record
                        if(ml > dataL) {
                            old = data;
                            dataL = 33*1024;
                            data = new byte[dataL];
                            idata = data;
                            System.arraycopy(old, 0, data, 0, DATA);
                        }
                        // With a key, the record starts with a 16-byte MAC, so it is read at
                        // DATA-16 and the body lands at DATA.
                        l = receive(data, cipherKey == null ? DATA : DATA-16,
                         ml, timeout);
                        if(l < 0) {
                            errno = -2;
                            break fail;
                        }
                        if(l == 0) break;
                        header_done = false;
                        if(cipherKey == null) {
                            ++seq;
                            l = !enabled ?
                             conn.handleHandshakeV2(data, DATA, l) : l + DATA;
                            break;
                        }
                        CL3.rc4(cipherKey, data, DATA-16, data, DATA-16, l);
                        // The received MAC is saved at data[0], then the 16 key bytes kept in mac
                        // are placed before the body and the 4-byte seq after it. MD5 over 16 + (l
                        // - 16) + 4 = l + 4 bytes is then compared with the saved MAC.
                        System.arraycopy(data, DATA-16, data, 0, 16);
                        System.arraycopy(mac, 0, data, DATA-16, 16);
                        CL3.msbf4((int)seq, data, DATA+l-16);
                        CL3.md5(macCtx1, data, DATA-16, l+4, data, DATA-16);
                        if(!CL3.cmp(data, 0, data, DATA-16, 16)) {
                            errno = 20;
                            break fail;
                        }
                        l = l - 16;
                        ++seq;
                        l = !enabled ? conn.handleHandshakeV2(data, DATA, l) : l + DATA;
                        break;
                    }
                    else {
                        if(!header_done) {
                            // Renegotiation starts only between records and not during a polling
                            // call; a non-zero result from install is returned unchanged.
                            if(reopen && timeout >= 0) {
                                if(newContext == null) {
                                    if(time == 0 || time < System.currentTimeMillis()) {
                                        newContext = conn.context;
                                        if(newContext.debug) {
                                            System.out.println((time == 0 ?
                                             "RENEGOTIATION REQUEST: <" : 
                                             "CONNECTION TIMEOUT EXPIRED: <") +
                                                 conn + ">");
                                        }
                                    }
                                }
                                else if(newContext.debug) {
                                   System.out.println("CONTEXT CHANGED: <" + conn + ">");
                                }
                                if(newContext != null) {
                                    if(newContext.debug) {
                                        System.out.println("RENEGOTIATIATION: <" + conn + ">");
                                    }
                                    reopen = false; // only one handshake
                                    if((l = conn.install(newContext)) != 0) {
                                        break;
                                    }
                                    newContext = null;
                                }
                            }
                            if((l = receive(data, HEAD, 5, timeout)) <= 0) {
                                if(l == 0) break;
                                errno = -2; // EOF
                                break fail;
                            }
                            header_done = true;
                        }
                        type = data[HEAD]; // type of the message
                        // A positive result from handleData names the only record type allowed
                        // next, so a record of another type is a protocol error.
                        if(record != 0 && record != type) {
                            errno = 10;
                        }
                        else if((type == 23 && enabled) ||
                         (type >= 20 &&
                          type <= 22)) {
                            // Major version byte must be 3.
                            if(data[HEAD+1] != 3) {
                                errno = 10;
                                break fail;
                            }
                            // Bodies above dataL and up to 18432 bytes enlarge the buffer to DATA
                            // + 18432, copying the header area; anything larger is rejected.
                            if((ml = CL3.msbf2(data, HEAD+3)) > dataL) {
                                if(ml > 18432) {
                                    errno = conn.version == 769 ? 22 : 10;
                                    break fail;
                                }
                                old = data;
                                dataL = 18432;
                                data = new byte[DATA+dataL];
                                idata = data;
                                System.arraycopy(old, 0, data, 0, DATA);
                            }
                            // Once a header has arrived the body is read with timeout 0, so later
                            // read timeouts are retried until it completes.
                            l = receive(data, DATA, ml, 0);
                            if(l <= 0) {
                                if(l == 0) break;
                                errno = -2; // EOF
                                break fail;
                            }
                            header_done = false;
                            boolean badRecord = false;
                            if(cipher != 0) {
                                // A record too short to hold a MAC after unpadding is marked bad,
                                // but l is raised to hash so computeMac still gets a non-negative
                                // length. Padding and MAC failures both end as error 20.
                                if((ml = bulkCipher(l)) < hash) {
                                    badRecord = true;
                                    if(l < hash) l = hash;
                                }
                                else {
                                    l = ml;
                                }
                            }
                            // now data is in the receive area
                            if(hash != 0) {
                                computeMac(l = l - hash, mac, 64, type);
                                if(!CL3.cmp(data, DATA+l, mac, 64, hash)) {
                                    badRecord = true;
                                }
                            }
                            if(badRecord) {
                                errno = 20;
                                break fail;
                            }
                            if(type == 23 && l > 0) { // an empty record (CBC peers send one before data) carries nothing
                                l = l + DATA;
                                break;
                            }
                            // Non-application records, and empty application records, go to the
                            // connection. A result of zero or less ends this call, while a
                            // positive one reads the next record.
                            if((record = conn.handleData(type, idata, DATA, l)) <= 0) {
                                l = record;
                                break;
                            }
                            continue;
                        }
                        else if((type & 0x80) != 0 &&
                         (ml = CL3.msbf2(data, HEAD) & 0x7FFF) > 5) {
                            if(ml > dataL) {
                                old = data;
                                dataL = 33*1024;
                                data = new byte[dataL];
                                idata = data;
                                System.arraycopy(old, 0, data, 0, DATA);
                            }
                            if((l = receive(data, DATA, ml-3, timeout)) < 0) {
                                errno = -2; // EOF
                                break fail;
                            }
                            if(l == 0) break;
                            header_done = false;
                            l = conn.handleHandshakeV2(data, HEAD+2, ml);
                            break;
                        }
                        else if((type & 0x80) != 0 &&
                         (ml = CL3.msbf2(data, HEAD) & 0x7FFF) == 3 &&
                          data[2] == 0) { // v2 type msg (not hello)
                            l = conn.handleHandshakeV2(data, HEAD+2, ml);
                            break;
                        }
                        else if(!enabled && conn.context.plainConnections &&
                         conn.context.handlePlainConnection(conn.corr)) {
                            data_len = DATA + 5;
                            System.arraycopy(data, HEAD, data, DATA, 5);
                            conn.state = SSLConnection.PLAIN;
                            plain = true;
                            l = -1;
                            break;
                        }
                        else {
                            errno = 10;
                        }
                    }
                }
                // Every protocol error breaks out of fail to here; the connection decides the
                // value returned.
                l = conn.handleException(errno, null);
                break;
            } // end of for(;;)
        }
        catch(InterruptedIOException e) {
            // Stored so read() can rethrow the original timeout exception.
            ioe = e;
            l = -3; // "read operation timed out"
        }
        catch(InterruptedException e) {
            l = 0;
        }
        catch(Exception e) {
            l = conn.handleException(-1, e);
        }
        // terminate() leaves key disposal to this method while a receive is active.
        if(term && cipherKey != null) {
            CL3.dispose(cipherKey);
            cipherKey = null;
        }
        rcvAct = false;
        return l;
    }

    /**
     * Receive-thread loop for async mode: reads a record, publishes its length to readers, then
     * waits until read() drains it. Ends on termination or when a negative result is stored in
     * data_error.
     */
    public void run() {

        int l = 0;

        if(conn.context.debug) {
            System.out.println( "RECEIVE THREAD START: <" + conn + ">" );
        }
        try {
            for(;;) {
                // Timeout 0 blocks, retrying timed-out reads until a record or an error arrives.
                l = receiveRecord(0);
                synchronized(this) {
                     notifyAll();
                    if(term) break;
                    if(l < 0) {
                        data_error = l;
                        break;
                    }
                    if(ssl_in != null) {
                        data_len = l;
                        while(data_len > 0) {
                            wait();
                            if(term) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        catch(InterruptedException e) {} // treated as end of stream

        if(conn.context.debug) {
            System.out.println( "RECEIVE THREAD END: <" + conn + ">" );
        }
    }

    /**
     * Stops receiving: read() now reports the socket as closed, and receive() ends its loop with
     * an InterruptedException.
     */
    void terminate() {
        term = true;
        ssl_in = null;
        if(conn.context.debug) {
            System.out.println("SSLInputRecordLayer: terminate <" + conn + ">");
        }
        if(rcvAct) return;
        if(cipherKey != null) {
            CL3.dispose(cipherKey);
            cipherKey = null;
        }
        if(!sync) notifyAll(); // send EOF to the waiting threads
    }

    /**
     * Closes the output side only; clearing ssl_out makes later writes throw.
     */
    synchronized void close() {
        if(ssl_out != null) {
            if(conn.context.debug) {
                System.out.println("SSLOutputRecordLayer: close <" + conn + ">");
            }
            if(cipherKey != null) {
                CL3.dispose(cipherKey);
                cipherKey = null;
            }
            ssl_out = null; // marks that closed
        }
    }

    /*
     *  V2 stream handling methods: updateV2, writeV2.
     */

    synchronized void updateV2(byte[] key) {
        // The key doubles as the 16-byte MAC secret that receiveRecord and writeV2 copy in front
        // of each body.
        mac = key;
        cipherKey = CL3.rc4Key(key, 0, key.length);
        macCtx1 = CL3.md5Init(null);
        if(direction == 0) {
            seq = 1; // the first message is always client hello which is not encoded
            // The input side gets room for the largest 15-bit v2 record length.
            data = new byte[DATA+0x7FFF];
            idata = data;
        }
    }

    /**
     * Writes data as v2 records of at most DATA_OUT_L bytes, each with a 2-byte header whose top
     * bit is set.
     */
    void writeV2(byte[] buf, int offset, int len, int mode)
     throws IOException {

        int off;
        int l;

        if(ssl_out == null) throw new IOException();
        off = offset;
        for(;;) {
            if(len <= 0) break;
            l = DATA_OUT_L;
            if(len < DATA_OUT_L) l = len;
            len -= l;
System.arraycopy(buf, off, data, DATA, l);
            off += l;
            if(cipherKey != null) {
                // Key, body and 4-byte seq make l + 20 bytes; their MD5 is written at DATA-16 so
                // the MAC precedes the body, and MAC plus body are encrypted together.
                System.arraycopy(mac, 0, data, DATA-16, 16);
                CL3.msbf4((int)seq, data, DATA+l);
                CL3.md5(macCtx1, data, DATA-16, l+20, data, DATA-16);
                CL3.rc4(cipherKey, data, DATA-16, data, DATA-16, l+16);
                // Header length covers MAC and body. For l = 100 it is 116 | 0x8000, and 118 bytes
                // are written from DATA-18.
                CL3.msbf2(l+16 | 0x8000, data, DATA-16-2);
                out.write(data, DATA-16-2, l+18);
            }
            else {
                CL3.msbf2(l | 0x8000, data, DATA-2);
                out.write(data, DATA-2, l+2);
            }
            if(mode == 2) out.flush();
            ++seq;
        }
    }
}
