/*
 * Implements the record protocol for one direction of an SSL/TLS connection. An instance built
 * with an input stream reads, checks and decrypts records; one built without it frames, MACs and
 * encrypts outgoing data. update or updateV2 installs keys and resets the sequence number, after
 * which computeMac and bulkCipher work in place on the shared buffer, where the payload starts at
 * DATA and the 5-byte header sits just before it at HEAD. Incoming records come from
 * receiveRecord, called either by read in synchronous mode or by the run thread, which hands each
 * record to read through data_len and wait/notifyAll. Handshake and alert records go to the
 * connection, and renegotiation starts at the beginning of the next record read.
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
 * Runnable so that, in asynchronous input mode, the constructor can start a daemon thread running
 * run.
 */
final class SSLRecordLayer implements Runnable {

  SSLConnection conn;

  /**
   * Hash states prepared by update. Under TLS only macWriter1 is used, as the HMAC state. Under
   * SSL 3, macWriter1 has absorbed the secret plus pad 1, and macWriter2 the secret plus pad 2
   * (MD5) or nothing yet (SHA).
   */
  private CL3 macWriter1;
  private CL3 macWriter2;

  /**
   * MAC length in bytes: 16 for MD5, 20 for SHA. It is 0 until update runs, which write and
   * receiveRecord take as no MAC.
   */
  private int hash;
  private CL3 cipherKey;
  /**
   * High nibble of the cipher suite, as chosen by update: 0x10 RC4, 0x20 RC2, 0x30 or 0x50 DES,
   * 0x60 and above AES, 0 for none.
   */
  private int cipher;
  private byte[] iv;
  /**
   * Scratch for SSL 3 MAC computation (secret, pad and inner digest, up to 80 bytes) and the
   * target for received-record MACs at offset 64; 84 = 64 + a 20-byte SHA MAC. updateV2 replaces
   * it by the V2 key.
   */
  private byte[] mac = new byte[84];
  private int cipherMode;

  static final int HEAD = 72; // offset to put header
  static final int DATA = 77; // offset where data starts
  private byte[] idata;  // record buffer, payload starts at offset DATA

  /**
   * Input side: end offset in idata of unread application data (DATA + payload length), 0 when
   * empty. Output side: number of buffered payload bytes waiting at DATA.
   */
  private int data_len;
  /**
   * Type of the record whose payload is buffered for output.
   */
  private int data_type;
  /**
   * 0 for the input side, 1 for the output side.
   */
  private int direction;
  private long seq;
  
  // input attributes
  InputStream in;
  InputStream ssl_in;

  // async reading
  private boolean sync;
  /**
   * Set once a record header is complete, so a receiveRecord call that returned 0 on a partial
   * read resumes with the body instead of reading a new header.
   */
  private boolean header_done;
  /**
   * Negative code from receiveRecord for read and available to report: -2 is end of stream, -3
   * interrupted I/O; other values raise conn.exception.
   */
  int data_error;
  InterruptedIOException ioe;
  /**
   * Offset of the next unread byte of application data; reset to DATA when a record is fully
   * consumed.
   */
  private int data_start = DATA;
  /**
   * Bytes already placed by an unfinished receive call; the next call continues after them.
   */
  private int data_read;

  // reconnection
  private boolean reopen;
  /**
   * Set by enable; until then application-data records are refused and V2 records go to the
   * handshake handler.
   */
  private boolean enabled;
  /**
   * Renegotiation deadline in milliseconds; 0 means renegotiate at the next record header.
   */
  private long time;
  private SSLContext newContext;
  
  // output attributes
  OutputStream out;
  OutputStream ssl_out;

  // state variables
  private boolean term;
  /**
   * When set, receive gives up after a socket timeout and returns 0 instead of retrying.
   */
  boolean closing;
  /**
   * True while receiveRecord runs, so terminate leaves key disposal to it.
   */
  boolean rcvAct;

  // record buffers
  static final int DATA_OUT_L = 8 * 1024;
  /**
   * Buffer capacity past DATA; receiveRecord grows it for larger records.
   */
  private int dataL = 8 * 1024 + 2048;
  /**
   * data and idata start as the same array; each regrowth in receiveRecord and updateV2 reassigns
   * both.
   */
  private byte[] data = idata = new byte[dataL + DATA];
                  
  // receiver thread
  private Thread thread;
  
  /**
   * Builds the input side when in is not null, otherwise the output side. A file stream gets the
   * file-specific wrapper when it can be created; if that throws anything, the generic stream is
   * used instead.
   */
  SSLRecordLayer(SSLConnection conn, OutputStream out, InputStream in, boolean sync) 
      throws IOException {

    this.conn = conn;
    if (in != null) {
      this.in = in;
      if (in instanceof FileInputStream) {
        try {
          ssl_in = new SSLFileInputStream(this);
        } catch (Throwable t) { // try to instantiate file primitives
        }
      }
      if (ssl_in == null) {
        ssl_in = new SSLInputStream(this);     // generic version
      }
      this.sync = sync;
      if (!sync) {
        thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
      }
    }
    else {
      direction = 1;
      this.out = out;
      if (out instanceof FileOutputStream) {
        try {
          ssl_out = new SSLFileOutputStream(this);
          // Returning here skips the generic fallback below.
          return;
        } catch (Throwable t) {           // try to instantiate file primitives
        }  
      }
      ssl_out = new SSLOutputStream(this);         // generic version
    }
  }
  
  /**
   * Writes the MAC pseudo-header into the bytes just before the payload at DATA, hashes it with
   * len payload bytes, stores hash MAC bytes at mac[off] and advances seq. It overwrites the
   * record header at HEAD, so callers must rewrite the header afterwards, as write does.
   */
  void computeMac(int len, byte[] mac, int off, int type) {
    // The length field at DATA-2..DATA-1 is shared by both layouts.
    CL3.msbf2(len, data, DATA - 2);
    int i;
    // TLS 1.0 layout: seq in 64..71, type at 72, version at 73-74, length at 75-76, payload from
    // 77, so the HMAC covers len + 13 bytes from HEAD - 8.
    if (conn.version == 0x0301) {
      data[HEAD + 1] = 3;
      data[HEAD + 2] = 1;
      data[HEAD] = (byte) type;
      // Upper 32 bits of the sequence number; the low 32 bits follow.
      if ((int) (seq >>> 32) != 0) {
        CL3.msbf4((int) (seq >>> 32), data, HEAD - 8);
      } else {
        data[HEAD - 8] = 0;
        data[HEAD - 7] = 0;
        data[HEAD - 6] = 0;
        data[HEAD - 5] = 0;
      }
      data[HEAD - 4] = (byte) (i = (int) seq >>> 24);
      data[HEAD - 3] = (byte) ((int) seq >>> 16);
      data[HEAD - 2] = (byte) ((int) seq >>> 8);
      data[HEAD - 1] = (byte) (int) seq;
      CL3.hmac(macWriter1, data, HEAD - 8, len + 13, mac, off);
    } else {
      // SSL 3 layout omits the version: seq at 66..73, type at 74, length at 75-76, so the inner
      // hash covers len + 11 bytes from HEAD - 6.
      data[HEAD + 2] = (byte) type;
      if ((int) (seq >>> 32) != 0) {
        CL3.msbf4((int) (seq >>> 32), data, HEAD - 6);
      } else {
        data[HEAD - 6] = 0;
        data[HEAD - 5] = 0;
        data[HEAD - 4] = 0;
        data[HEAD - 3] = 0;
      }
      data[HEAD - 2] = (byte) (i = (int) seq >>> 24);
      data[HEAD - 1] = (byte) ((int) seq >>> 16);
      data[HEAD] = (byte) ((int) seq >>> 8);
      data[HEAD + 1] = (byte) (int) seq;
      if (hash == 16) {
        // The inner MD5 continues macWriter1 (secret and pad 1 already absorbed) and stores its
        // digest at this.mac[64]; the outer one continues macWriter2 over those 16 bytes.
        CL3.md5(macWriter1, data, HEAD - 6, len + 11, this.mac, 64);
        CL3.md5(macWriter2, this.mac, 64, 16, mac, off);
      } else {
        // macWriter1's first block ended with four zero bytes standing for the upper half of the
        // sequence number, so hashing resumes at the low four sequence bytes: 4 + 1 + 2 + len. The
        // digest goes to this.mac[60], right after the secret and 40 pad bytes, and the outer hash
        // takes all 80 bytes from a fresh state.
        CL3.sha(macWriter1, data, HEAD - 2, len + 7, this.mac, 60);
        CL3.sha(macWriter2, this.mac, 0, 80, mac, off);
      }
    }
    seq++;
  }

  /**
   * Encrypts (output) or decrypts (input) len bytes in place at DATA and returns the new length:
   * padded when encrypting, with padding removed when decrypting. RC4 leaves the length unchanged.
   */
  private int bulkCipher(int len) {                // DES, DES3, RC2, AES, RC4
    if (cipher == 0x10) {
      CL3.rc4(cipherKey, data, DATA, data, DATA, len);
      return len;
    }
    int i, pad, padLen;
    if (direction != 0) {
      if (cipher >= 0x60) {
        // Block ciphers pad to the next multiple of the block size and always add at least one
        // byte: AES with len 20 gives 32, DES with len 20 gives 24.
        pad = (len + 0x10) & ~0xF;
        padLen = pad;
      } else {
        pad = (len + 8) & ~7;
        padLen = pad;
      }
      // Every pad byte, including the final length byte, holds pad - len - 1; for AES and len 20
      // that is twelve bytes of value 11.
      i = pad - len - 1;                           // calculate number of pad octets
      do {
        data[DATA + len] = (byte) i;
      } while (++len < padLen);
      if (cipher == 0x30 || cipher == 0x50) {
        CL3.des(cipherKey, CL3.ENCRYPT, iv, 0, data, DATA, data, DATA, len);
      } else if (cipher >= 0x60) {
        CL3.aes(cipherKey, CL3.ENCRYPT, iv, 0, data, DATA, data, DATA, len);
      } else if (cipher == 0x20) {
        CL3.rc2(cipherKey, CL3.ENCRYPT, iv, 0, data, DATA, data, DATA, len);
      }
    } else {
      if (cipher == 0x30 || cipher == 0x50) {
        CL3.des(cipherKey, CL3.DECRYPT, iv, 0, data, DATA, data, DATA, len);
      } else if (cipher >= 0x60) {
        CL3.aes(cipherKey, CL3.DECRYPT, iv, 0, data, DATA, data, DATA, len);
      } else if (cipher == 0x20) {
        CL3.rc2(cipherKey, CL3.DECRYPT, iv, 0, data, DATA, data, DATA, len);
      }
      // The last decrypted byte is the padding length. Padding is stripped only when that length
      // is below len and, under TLS 1.0, every pad byte equals it; otherwise the length stays as
      // is and the MAC comparison in receiveRecord decides.
      padLen = len > 0 ? data[DATA - 1 + len] & 255 : 0;
      pad = (len > 0 && padLen < len) ? 0 : 1;   // non-zero if the padding is malformed
      if (conn.version == 0x0301) {
        for (i = 1; i <= padLen && i < len; i++) {
          pad |= (data[DATA - 1 + len - i] & 255) ^ padLen;
        }
      }
      if (pad == 0) {
        len = len - padLen - 1;
      }
    }
    return len;
  }
  
  /**
   * Installs new keys for this direction: builds the cipher key schedule from key and zeroes key,
   * keeps iv, prepares the MAC state from the mac secret and restarts seq at 0.
   */
  void update(byte[] mac, byte[] key, byte[] iv) {
    int cipherSuite = SSLConnection.getCS(conn.session.cipher_suite);
    if (cipherKey != null) {
      CL3.dispose(cipherKey);
    }
    // The high nibble of the suite selects the cipher and the low nibble the hash; 0 means no
    // encryption, and the key is then left untouched.
    if ((this.cipher = cipherSuite & 0xF0) != 0) {
      int keyL = key.length;
      if (cipher == 0x10) {
        cipherKey = CL3.rc4Key(key, 0, keyL);
      } else if (cipher >= 0x60) {
        cipherKey = CL3.aesKey(key, 0, keyL, 16);
      } else if (cipher == 0x30 || cipher == 0x50) {
        cipherKey = CL3.desKey(key, 0, keyL);
      } else if (cipher == 0x20) {
        // The RC2 effective key bits are the key length times 8.
        cipherKey = CL3.rc2Key(key, 0, keyL, keyL * 8);  // 8 bits per octet
      }
      // Wipes the caller's key bytes after the key schedule is built.
      do {
        key[--keyL] = 0;
      } while (keyL > 0);
    }
    this.iv = iv;
    hash = (cipherSuite & 0xF) == 1 ? 16 : 20;
    int i = 0;
    if (conn.version == 0x0301) {
      // TLS uses HMAC, so a single state keyed with the MAC secret suffices.
      macWriter1 = CL3.hmacInit(null, hash == 16 ? CL3.MD5 : CL3.SHA, mac, 0, hash);
      macWriter2 = null;
    }
    else {
      // SSL 3 precomputes the first 64-byte block of each hash: the secret followed by pad 1 in
      // data and by pad 2 in this.mac, using data[0..67] as scratch.
      System.arraycopy(SSLConnection.Pad1, 0, data, hash, 48);
      System.arraycopy(SSLConnection.Pad2, 0, this.mac, hash, 48);
      do {
        this.mac[i] = data[i] = mac[i];
      } while (++i < hash);
      if (hash == 16) {
        macWriter1 = CL3.md5Init(null);
        CL3.md5(macWriter1, data, 0, 64, null, 0);
        macWriter2 = CL3.md5Init(null);
        CL3.md5(macWriter2, this.mac, 0, 64, null, 0);
      } else {
        // For SHA only 60 bytes are secret plus pad. Bytes 60..63 are set to zero to complete the
        // 64-byte block, and macWriter2 stays fresh because computeMac hashes the whole 80-byte
        // outer input.
        macWriter2 = CL3.shaInit(null);
        CL3.msbf4(0, data, 60);
        macWriter1 = CL3.shaInit(null);
        CL3.sha(macWriter1, data, 0, 64, null, 0);
      }
    }
    seq = 0;
  }

  /**
   * Disposes the cipher key and drops ssl_out, after which write and writeV2 throw.
   */
  synchronized void close() {
    if (ssl_out != null) {
      if (conn.context.debug) {
        System.out.println("SSLOutputRecordLayer: close <" + conn + ">");
      }
      if (cipherKey != null) {
        CL3.dispose(cipherKey);
        cipherKey = null;
      }
      ssl_out = null;
    }
  }

  /**
   * Requests a new handshake at the start of the next record read; time 0 makes receiveRecord act
   * at once. A null context is ignored if a request is already pending. With a context given,
   * records are pumped through read until the connection leaves OPENING.
   */
  synchronized void renegotiate(SSLContext newContext) throws IOException {
    if (reopen && newContext == null) {
      return;
    }
    reopen = true;
    time = 0;
    this.newContext = newContext;
    if (newContext != null) {
      do {
        // Stopping on buffered application data also keeps read from copying into the null buffer
        // passed below.
        if (data_len != 0) { // i.e. there is data for the application
          return; 
        }
        // A zero length makes read return once a record has been processed in synchronous mode.
        read(null, 0, 0);
      } while (conn.state == SSLConnection.OPENING); // receive until renegotiation is complete
    }
  }
  
  void closeStream() throws IOException {
    conn.close();
  }

  /**
   * Allows application-data records; a non-zero period schedules a renegotiation once that many
   * milliseconds have passed.
   */
  synchronized void enable(long renegotiationPeriod) {
    enabled = true;
    if (renegotiationPeriod != 0) {
      reopen = true;
      time = renegotiationPeriod + System.currentTimeMillis();
    }
  }

  /**
   * Buffers payload of one record type in idata at DATA, up to DATA_OUT_L bytes. It sends the
   * pending record when the type changes, the buffer fills or flush is non-zero; flush 2 also
   * flushes the stream. A call with len 0 and a different type sends what is pending.
   */
  synchronized void write(int type, byte[] data, int off, int len, int flush) throws IOException {
    if (type == 23 && conn.context.debug && conn.context.trace > 0) {
      System.out.println("SSLOutputRecordLayer: write <" + conn +">: len = " + len);
    }
    if (ssl_out == null) {
      throw new IOException("Socket closed");
    }
    // notice V2
    if (type == 23 && conn.version == 0x0200) {
      writeV2(data, off, len, flush);
      return;
    }
    // data: data_type, data_len, idata[DATA..DATA+data_len];
    for (;;) {
      // type is cleared after the first chunk is buffered, so on later passes any pending data is
      // sent.
      if (data_len != 0 && data_type != type) { // send data packet
        int l = data_len;
        int h;
        data_len = 0;
        // The MAC is appended right after the payload, then payload and MAC are encrypted. The
        // header is written afterwards because computeMac overwrote it; h counts header plus body,
        // l + 5.
        if (hash != 0) {
          computeMac(l, idata, DATA + l, data_type);
          l += hash;
          if (cipher != 0) {
            l = bulkCipher(l);
          }
          h = l + DATA - HEAD;
        } else if (type == 20) { // append a change cipher spec record
          h = DATA + l;
          idata[h] = 20;
          CL3.msbf2(conn.version, idata, h + 1);
          idata[h + 3] = 0;
          idata[h + 4] = idata[h + 5] = 1;
          h = l + 11;
          len = 0;
        } else {
          h = l + DATA - HEAD;
        }
        idata[HEAD] = (byte) data_type;
        CL3.msbf2(conn.version, idata, HEAD + 1);
        CL3.msbf2(l, idata, DATA - 2);
        out.write(idata, HEAD, h);
      }
      if (len <= 0) {
        break;
      }
      if (type != 0) {
        data_type = type;
        type = 0;
      }
      int l = len;
      // Takes only what fits: with 8000 bytes pending and 500 offered, 192 are copied, the full
      // record is sent on the next pass and 308 remain.
      if (len > DATA_OUT_L - data_len) {
        len -= (l = DATA_OUT_L - data_len);
      } else {
        len = 0;
      }
      System.arraycopy(data, off, idata, DATA + data_len, l);
      // Without flush, a partly filled buffer is kept for later calls.
      if ((data_len += l) < DATA_OUT_L && flush == 0) {
        break;
      }
      off += l;
    }
    if (flush == 2) {
      out.flush();
    }
  }

  /**
   * Fills buffer[off..off+len) across calls, counting bytes already read in data_read so a retry
   * continues after them. It returns len when complete, 0 when not yet complete (nonblocking or
   * closing), and -1 at end of stream. timeout < 0 means nonblocking, 0 waits without limit, and >
   * 0 retries socket timeouts until the deadline.
   */
  final int receive(byte[] buffer, int off, int len, int timeout) 
       throws InterruptedException, IOException {
    long deadline = 0;
    if (timeout > 0) {
      deadline = timeout + System.currentTimeMillis();
    }
    int received = data_read;                // from previous attempt
    data_read = 0;
    int n;
    if (timeout < 0) {                       // nonblocking read
      // Reads at most what is available and still missing: with len 5 and 3 available, received
      // becomes 3 and it returns 0; a later call with 4 available reads 2 and returns 5.
      if ((n = in.available()) != 0) {
        if ((n = in.read(buffer, off + received, 
          n <= len - received && n >= 0 ? n : len - received)) < 0) {
          return -1;
        }
        if ((received += n) == len) {
          return len;
        }
      }
      data_read = received;
      return 0;
    }
    while (!term) {
      try {
        n = in.read(buffer, received + off, len - received);
      } catch (InterruptedIOException e) {
        // Socket timeouts are recognised by their message text and retried while the deadline has
        // not passed; any other interruption is rethrown with the progress kept.
        if (e.getMessage().toLowerCase().indexOf("timed out") != -1
            && (timeout <= 0 || deadline > System.currentTimeMillis())) {
          if (closing) {
            data_read = received;
            return 0;
          }
          continue;                          // retry after a socket timeout
        }
        data_read = received;
        throw e;
      } catch (SocketException e) {
        data_read = received;
        throw e;
      }
      if (n > 0) {
        if ((received += n) == len) {
          return len;
        }
      } else if (n < 0) {
        return -1;
      }
    }
    data_read = received;
    // term was set by terminate; receiveRecord turns this into a return value of 0.
    throw new InterruptedException();
  }

  /**
   * Receiver loop for asynchronous mode: receives a record and wakes readers. It then holds the
   * lock and waits until read has drained the record (data_len back to 0) before receiving the
   * next. A negative result is stored in data_error and ends the loop.
   */
  public void run() {                         // used with sockets in asynchronous mode

    if (conn.context.debug) {
      System.out.println("RECEIVE THREAD START: <" + conn + ">");
    }
    int i = 0;
    try {
      for (;;) {
        i = receiveRecord(0);                 // no timeout
        synchronized (this) {
          notifyAll();                        // wake up waiting readers
          if (term) {
            break;
          }
          if (i < 0) {
            data_error = i;                   // error while receiving a record
            break;
          }
          if (ssl_in != null) {               // there is a consumer
            data_len = i;
            while (data_len > 0) {            // wait until this block is consumed
              wait();
              if (term) {
                break;
              }
            }
          }
        }
      }
    }
    catch (InterruptedException ex) {
    }
    if (conn.context.debug) {
      System.out.println("RECEIVE THREAD END: <" + conn + ">");
    }
  }

  /**
   * Reads and processes one incoming record, looping over handshake and alert records until
   * application data, an error or an incomplete read. For application data it returns DATA plus
   * the payload length (a 100-byte record gives 177); 0 means nothing complete arrived and -3
   * interrupted I/O. Otherwise it returns the value from conn.handleHandshakeV2, conn.handleData
   * or conn.handleException.
   */
  int receiveRecord(int timeout) {

    int len = 0;
    int type = 0;
    int record = 0;                       // required type of the next record, 0 for any
    int retval = 0;
    int error = 0;
    rcvAct = true;
    if (term) {                           // connection already terminated
      rcvAct = false;
      return 0;
    }
    try {
loop:
      for (;;) {
        // SSL 2 records have a 2-byte header, read into data[0..1]; header_done lets a partial
        // body read resume.
        if (conn.version == 0x0200) {        // SSL V2
          if (!header_done) {
            if ((len = receive(data, 0, 2, timeout)) == 0) {
              break;
            } else if (len < 0) {
              error = -2;      // no valid header or timeout
              break loop;
            }
            header_done = true;
          }
          // Only the two-byte header form with the top bit set is accepted; the low 15 bits give
          // the length.
          if (((len = CL3.msbf2(data, 0)) & 0x8000) == 0) {
            error = 10;
            break;
          }
          // receive mes data
          len &= 0x7FFF;
          if (len > dataL) {                 // big message
            byte[] od = data;
            dataL = 32 * 1024 + 1024;             // 33 kB
            data = new byte[dataL];
            idata = data;
            System.arraycopy(od, 0, data, 0, DATA);
          }
          // With encryption the 16-byte MAC comes first, so the body is read to DATA - 16 and the
          // payload lands at DATA.
          int ct = cipherKey == null ? DATA : DATA - 16;
          if ((retval = receive(data, ct, len, timeout)) < 0) {
            error = -2;
            break;
          } else if (retval == 0) {
            break;
          }
          header_done = false;
          // process data
          if (cipherKey == null) {
            seq++;
            if (!enabled) {
              retval = conn.handleHandshakeV2(data, DATA, retval);
            } else {
              retval += DATA;
            }
            break;
          }
          CL3.rc4(cipherKey, data, ct, data, ct, retval); // decrypt received bytes
          // MAC check: the received MAC moves to data[0..15] and the secret takes its place. The
          // 4-byte seq is appended, and MD5 over secret, payload and seq is compared with the
          // received MAC.
          System.arraycopy(data, ct, data, 0, 16); // save received mac
          System.arraycopy(mac, 0, data, ct, 16);     // replace mac by the secret
          CL3.msbf4((int) seq, data, ct + retval);  // add seq
          CL3.md5(macWriter1, data, ct, retval + 4, data, ct);  // compute mac
          if (!CL3.cmp(data, 0, data, ct, 16)) { // compare macs
            error = 20;
            break;
          }
          retval -= 16;        // cut off mac
          seq++;
          if (!enabled) {
            retval = conn.handleHandshakeV2(data, DATA, retval);
          } else {
            retval += DATA;
          }
          break;
        }
        // SSL V3
        if (!header_done) {                   // first pass
          // Renegotiation is checked only before a new header and not in nonblocking calls. It
          // runs when a context was supplied, on an explicit request (time 0), or after the period
          // set by enable.
          if (reopen && timeout >= 0) {        // session reopen
            if (newContext == null) {
              if (time == 0 || time < System.currentTimeMillis()) {
                newContext = conn.context;
                if (newContext.debug) {
                  System.out.println((time == 0 ? "RENEGOTIATION REQUEST: <" : "CONNECTION TIMEOUT EXPIRED: <") 
                    + conn + ">");
                }
              }
            } else {
              if (newContext.debug) {
                System.out.println("CONTEXT CHANGED: <" + conn + ">");
              }
            }
            if (newContext != null) {
              if (newContext.debug) {
               System.out.println("RENEGOTIATIATION: <" + conn + ">");
              }
              reopen = false;
              // A non-zero result from install is returned without reading a record.
              if ((retval = conn.install(newContext)) != 0) {
                break;
              }
              newContext = null;
            }
          }
          // The 5-byte header goes to HEAD..DATA-1 so the payload follows at DATA.
          if ((retval = receive(data, HEAD, 5, timeout)) <= 0) { // receive data
            if (retval == 0) {
              break;
            }
            error = -2;
            break;
          }
          header_done = true;
        }
        type = data[HEAD];
        // record, set by conn.handleData, is the type the next record must have.
        if (record != 0 && record != type) {
          error = 10;
          break;
        }
        if ((type == 23 && enabled) 
          || (type >= 20 && type <= 22)) {
          if (data[HEAD + 1] != 3) {
            error = 10;
            break;
          }
          // receive and process data packet
          if ((len = CL3.msbf2(data, DATA - 2)) > dataL) {
            if (len > 16 * 1024 + 2048) {     // too big packet
              error = (conn.version == 0x0301) ? 22 : 10;
              break;
            }
            byte[] od = data;
            dataL = 16 * 1024 + 2048;
            data = new byte[dataL + DATA];
            idata = data;
            System.arraycopy(od, 0, data, 0, DATA);
          }
          // Once the header is in, the body is read without a deadline.
          if ((retval = receive(data, DATA, len, 0)) <= 0) { // receive data
            if (retval == 0) {   // unexpected requests of information, synchronous mode
              break;
            }
            error = -2;          // no valid header existent
            break;
          }
          header_done = false;
          if (cipher != 0) {
            // Keeps at least hash bytes, so the length minus the MAC is never negative and the
            // comparison still runs.
            if ((retval = bulkCipher(retval)) < hash) {
              retval = hash;
            }
          }
          if (hash != 0) {
            computeMac(retval -= hash, mac, 64, type);
            if (!CL3.cmp(data, DATA + retval, mac, 64, hash)) {
              error = 20;
              break;
            }
          }
          if (type == 23) {
            retval += DATA;
            break;    // break after first read if type == APPL
          }
          // A positive result means another record is expected, and its type becomes the required
          // type.
          if ((record = conn.handleData(type, idata, DATA, retval)) > 0) {
            continue; // continue loop to read next record
          }
          retval = record;
          break;      // break if no data in record or an error
        }
        // A header byte with the top bit set is an SSL 2 formatted record on a V3 connection.
        // Three body bytes were read with the header (HEAD+2..DATA-1), so len - 3 more follow at
        // DATA and the handler gets the body from DATA - 3.
        if ((type & 128) != 0) {   // V 2 format
          len = CL3.msbf2(data, HEAD) & 0x7FFF;
          if (len > 5) {
            if (len > dataL) {
              byte[] od = data;
              dataL = 32 * 1024 + 1024;
              data = new byte[dataL];
              idata = data;
              System.arraycopy(od, 0, data, 0, DATA);
            }
            if ((retval = receive(data, DATA, len - 3, timeout)) >= 0) {
              if (retval == 0) {
                break;
              }
            } else {
              error = -2;        // V 2 header read error
              break;
            }
            header_done = false;
            retval = conn.handleHandshakeV2(data, DATA - 3, len);
            break;
          } else {
            if (len == 3 && data[2] == 0) {
              retval = conn.handleHandshakeV2(data, DATA - 3, len);
              break;
            }
          }
        }
        error = 10;
        break;
      }
      if (error != 0) {
        retval = conn.handleException(error, null);
      }
    } catch (InterruptedIOException ex) {
      ioe = ex;
      retval = -3;
    } catch (InterruptedException ex) {
      retval = 0;
    } catch (Exception ex) {
      retval = conn.handleException(-1, ex);
    }
    // Disposes the key here when terminate ran during this call, since terminate skips disposal
    // while rcvAct is set.
    if (term && cipherKey != null) {
      CL3.dispose(cipherKey);
      cipherKey = null;
    }
    rcvAct = false;
    return retval;
  }

  /**
   * Marks the layer terminated, so receive stops and read reports a closed socket.
   */
  void terminate() {
    term = true;
    ssl_in = null;
    if (conn.context.debug) {
      System.out.println("SSLInputRecordLayer: terminate <" + conn + ">");
    }
    if (rcvAct) {
      return;                 // connection is just receiving (APPL)
    }
    if (cipherKey != null) {  // in this case no auxiliary processing has to be done
      CL3.dispose(cipherKey);           // by receiver thread
      cipherKey = null;
    }
    if (!sync) {
      notifyAll();
    }
  }

  /**
   * Returns buffered application data from idata[data_start..data_len) or a pending error;
   * otherwise it obtains a record and tries again. In asynchronous mode it waits for the receiver
   * thread, and in synchronous mode it calls receiveRecord on this thread.
   */
  synchronized int read(byte[] buffer, int off, int len) throws IOException {
    if (conn.context.debug && conn.context.trace > 0) {
      System.out.println("SSLInputRecordLayer: read <" + conn + ">: len = " 
        + len + "; available = " + (data_len == 0 ? 0 : data_len - data_start));
    }
    for (;;) {
      if (ssl_in == null) {
        throw new IOException("Socket closed"); // already closed
      }
      if (data_len > 0) {            // return available
        if (len > data_len - data_start) {
          len = data_len - data_start;
        }
        System.arraycopy(idata, data_start, buffer, off, len);
        // Once the record is drained, the receiver thread blocked in run may receive the next one.
        if ((data_start += len) == data_len) {
          data_len = 0; // delete all data if all read
          data_start = DATA;
          if (!sync) {
            notifyAll(); // inform receiver thread if async
          }
        }
        return len;
      } else if (data_error != 0) { // error reporting
        // -3 is reported once and cleared, so the next read tries again; other errors stay set.
        if (data_error == -3) { // interrupted IO
          data_error = 0;
          throw (ioe != null ? ioe : 
             new InterruptedIOException("Read timed out"));
        } else if (data_error == -2) { // EOF
          return -1;
        } else {
          throw conn.exception instanceof IOException ? 
            (IOException) conn.exception : new IOException("SSL failure");
        }
      }
      int timeout = conn.sock.timeout;
      try {
        if (!sync) { // asynchronous mode
          if (timeout != 0) {
            long deadline = System.currentTimeMillis() + timeout;
            for (;;) {
              // Waits in slices until data or an error arrives; when the remaining time runs out,
              // data_error becomes -3 and is reported on the next pass.
              wait(timeout); // wait until receiver thread wakes up
              if (data_len > 0 || data_error != 0) {
                break;
              }
              timeout = (int) (deadline - System.currentTimeMillis());
              if (timeout <= 0) {
                data_error = -3; // timeout indicator
                break;
              }
            }
          } else {
            wait();
          }
        } else {                 // synchronous mode
          data_len = receiveRecord(timeout);
          if (data_len < 0) {
            data_error = data_len;
            data_len = 0;
          } else if (len == 0) {
            return 0;
          }
        }
      } catch (InterruptedException e) {
        throw new IOException("Interrupted read"); 
      }
    }
  }

  /**
   * In synchronous mode with nothing buffered, makes one nonblocking receiveRecord attempt; -1
   * signals end of stream.
   */
  synchronized int available() throws IOException {
    if (conn.context.debug && conn.context.trace > 0) {
      System.out.println("SSLInputRecordLayer: available <" + conn + ">");
    }
    if (ssl_in == null) {
      throw new IOException("Socket closed");
    }
    if (sync && data_len == 0 && data_error == 0) {
      data_len = receiveRecord(-1);     // nonblocking read
      if (data_len < 0) {
        data_error = data_len;
        data_len = 0;
      }
    }
    if (data_error != 0) {
      if (data_error == -2) {
        return -1;
      }
      throw conn.exception instanceof IOException ? 
        (IOException) conn.exception : new IOException("SSL failure");
    }
    return data_len > 0 ? data_len - data_start : 0;
  }

  /**
   * Switches SSL 2 traffic to RC4, with the key also used as MAC secret. The input side starts at
   * sequence 1 and gets a buffer for the largest V2 record.
   */
  synchronized void updateV2(byte[] key) {
    mac = key;
    cipherKey = CL3.rc4Key(key, 0, key.length);
    macWriter1 = CL3.md5Init(null);
    if (direction == 0) {              // input side
      seq = 1;
      data = idata = new byte[0x7FFF + DATA];     // room for the largest V2 record
    }
  }

  /**
   * Sends payload as SSL 2 records of up to DATA_OUT_L bytes each, so 20000 bytes go out as 8192,
   * 8192 and 3616. With a key, each record is MD5(secret, payload, seq) followed by the payload,
   * RC4-encrypted, behind a 2-byte length with the top bit set.
   */
  void writeV2(byte[] buffer, int off, int len, int flush) throws IOException {
    if (ssl_out == null) {             // closed
      throw new IOException();
    }
    while (len > 0) {
      int l = DATA_OUT_L;
      if (len < DATA_OUT_L) {
        l = len;
      }
      len -= l;
      System.arraycopy(buffer, off, data, DATA, l);
      off += l;
      if (cipherKey != null) {
        System.arraycopy(mac, 0, data, DATA - 16, 16); // replace mac
        CL3.msbf4((int) seq, data, DATA + l);      // add seq
        CL3.md5(macWriter1, data, DATA - 16, l + 4 + 16, data, DATA - 16); // compute and store mac
        CL3.rc4(cipherKey, data, DATA - 16, data, DATA - 16, l + 16);
        CL3.msbf2(l + 16 | 0x8000, data, DATA - 18);
        out.write(data, DATA - 18, l + 16 + 2); // send length+data+mac
      } else {
        CL3.msbf2(l | 0x8000, data, DATA - 2);
        out.write(data, DATA - 2, l + 2); // send
      }
      if (flush == 2) {
        out.flush();
      }
      seq++;
    }
  }
}
