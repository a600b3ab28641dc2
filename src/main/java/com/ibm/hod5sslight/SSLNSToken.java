/*
 * Loads private keys and certificates from a cert7.db / key3.db pair, given as files or as byte
 * arrays, into this token. open finds the global salt and password-check records in key3.db by
 * plain byte search with findData. It hashes the global salt with the password and proves the
 * password by decrypting the check entry with decrypt. The same hash then decrypts each key record
 * found after KEYREC_ANCHOR. Afterwards cert7.db is scanned for DER certificates with their labels
 * and trust flags. Key records are decrypted in a cloned array, so the caller's key3db bytes are
 * not overwritten.
 */
package com.ibm.hod5sslight;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class SSLNSToken extends SSLToken {

  /**
   * Byte pattern that precedes each encrypted key record; it is 13 bytes long, which is why the
   * header word is read at anchor+13 and the salt at anchor+17.
   */
  private static final byte [] KEYREC_ANCHOR = ASN1.toByteArray("060B2A864886F70D010C050103"); 
  /**
   * Key strings searched for in the raw databases; the fields that belong to them sit at fixed
   * distances from where they are found.
   */
  private static final byte [] GLOBALSALT, VERSION, PWDCHK, CONTENTVERSION, C7VERSION;

  static { // pattern in key3.db for finding various pieces
    try {
      GLOBALSALT=  "global-salt"   .getBytes("latin1");
      VERSION=     "Version"       .getBytes("latin1");
      PWDCHK=      "password-check".getBytes("latin1");
      CONTENTVERSION= ""  .getBytes("latin1");
      C7VERSION= "Version"   .getBytes("latin1");
    } catch ( UnsupportedEncodingException uee) { throw new RuntimeException(uee.toString()); } 
  }

  /**
   * Returns the first index >= off where key occurs whole in data, or -1. The bound
   * data.length-key.length keeps data[i+j] in range, and an off past that bound returns -1 at
   * once.
   */
  private static int findData( byte [] key, byte [] data, int off ) {
    int n= key.length;
    n= data.length-n;
    for ( int i= off; i <= n; i++ ) {
      if ( key[0] == data[i] ) {
        int j= 1;
        while ( j < key.length && key[j] == data[i+j] ) j++;
        if ( j == key.length ) return i;
      }
    }
    return -1;
  }

  /**
   * Layout of buf: [0,20) hash of pwdhash||salt, [20,60) two HMAC output blocks, [60,80+saltLen)
   * HMAC input; dlen bytes at data[dbeg] are decrypted in place.
   */
  private static void decrypt( byte [] pwdhash, byte [] salt, int saltOff, int saltLen, int iterations, byte [] data, int dbeg, int dlen ) {
    byte [] buf= new byte [ 80 + saltLen ]; // 2*20: hmac pad results, saltLen: globalsalt, additional 20: make sure we have enough
    System.arraycopy( pwdhash, 0, buf, 0, 20 );
    System.arraycopy( salt, saltOff, buf, 20, saltLen );
    // Extra rounds of hashing run only when iterations > 1; every call here passes 1.
    CL3.sha(null, buf, 0, 20+saltLen, buf, 0 );
    while ( --iterations > 0 ) {
      CL3.sha(null, buf, 0, 20, buf, 0 );
    }
    // HMAC input is the salt zero-padded to 20 bytes at [60,80), followed by the salt again; with
    // a 16-byte salt, bytes 76..79 are still zero from allocation.
    System.arraycopy( salt, saltOff, buf, 60, saltLen );
    System.arraycopy( salt, saltOff, buf, 80, saltLen );
    CL3 hmac= null;
    // Block 0 writes HMAC(h, padded salt||salt) to [20,40), then replaces [60,80) with HMAC(h,
    // padded salt); block 1 repeats this with the new [60,80) and writes [40,60).
    for ( int blk= 0; blk < 2; blk++ ) {
      hmac= CL3.hmacInit(hmac, CL3.SHA, buf, 0, 0+20 );
      CL3.hmac(hmac, buf, 60, 20+saltLen, buf, 20+blk*20 );
      hmac= CL3.hmacInit(hmac, CL3.SHA, buf, 0, 0+20 );
      CL3.hmac(hmac, buf, 60, 20, buf, 60 );
    }
    // The 24 bytes at buf[20..44) form the DES key, and buf from offset 52 (the last 8 bytes of
    // the second block) is passed along with it.
    CL3.des( CL3.desKey(buf, 20, 24 ), CL3.DECRYPT, buf, 52, data, dbeg, data, dbeg, dlen );
  }

  /**
   * Reads the file with a single read call into an array sized by File.length; a missing file
   * makes the FileInputStream constructor throw FileNotFoundException, which propagates to the
   * caller.
   */
  private static byte [] readFile(String filename)  throws IOException {
    FileInputStream in= null;
    File file= new File( filename );
    byte [] data= !file.exists() ? null : new byte [(int)file.length()];
    try {
      in= new FileInputStream( file );
      in.read( data );
    } finally { 
      try { in.close(); } catch (Exception e) {;}
    }
    return data;
  }

  /**
   * Returns the bytes as UTF-8 text, or null when they are empty or hold any byte below 32. A len
   * of -1 means NUL-terminated, and trailing zero bytes are dropped in both cases, e.g.
   * 'a','b',0,0 with len 4 yields "ab".
   */
  private String rdLabel( byte [] bytes, int beg, int len ) {
    int i,n;
    try {
      if ( len == -1 ) {
        len= 0;
        while ( bytes[beg+len] != 0 ) len++;
      }
      while ( len > 0 && bytes[beg+len-1] == 0 ) len--;
      if ( len <= 0 ) return null;
      for ( i= beg, n= i+len; i < n; i++ ) if ( (bytes[i] & 255) < 32 ) return null;
      return new String( bytes, beg, len, "UTF8" );
    } catch ( UnsupportedEncodingException uee ) {
      return new String( bytes, beg, len );
    }
  }

  /**
   * Entries come only from open, so adding entries directly is refused with WRONG_USAGE.
   */
  public void addData( String label, byte [] type, byte[] data ) {
    throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE); 
  }

  /**
   * key3.db is read only when a password is given; without one, only certificates are loaded.
   */
  public void open(String dbdir, String password ) throws IOException {
     open( readFile(dbdir+File.separator+"cert7.db"), (password == null ? null : readFile(dbdir+File.separator+"key3.db")), password);
  }

  public void open(byte [] cert7db, byte [] key3db, String password ) {
    com.ibm.hod5sslight.SSLCert key, cert;
    String label;
    int i;

    // A key database cannot be decrypted without a password, so this combination is rejected
    // instead of being skipped.
    if ( key3db != null && password == null ) throw new SSLRuntimeException(SSLRuntimeException.WRONG_SIGNATURE);

    try { 

    // entries are decrypted in place, so work on a copy
    key3db= key3db == null ? null : key3db.clone();

    // decrypt entries in key3.db first, if there are any:

    if ( key3db != null && password != null ) {
      // i, j and k become the offsets of "global-salt", "Version" and "password-check".
      i= findData( GLOBALSALT, key3db, 0 );
      int j= findData( VERSION, key3db, 0 );
      int k= findData( PWDCHK, key3db, 0 );

      if ( i < 0 || j < 0 || k < 0 ) throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT); 

      // the password-check entry (03 saltLen 01 salt 00 0B oid check) tells the salt length: 16 in
      // older databases, 20 in those NSS writes now; the global salt has the same length
      int gl= key3db[k-52] == 3 && key3db[k-51] == 20 ? 20 : 16;
      // pwdin is the gl-byte global salt just before "global-salt", followed by the password with
      // each char cut to its low 8 bits; pwdhash is its 20-byte SHA.
      byte [] pwdin= new byte [ gl + password.length() ];
      byte [] pwdhash= new byte [20];
      System.arraycopy( key3db, i-gl, pwdin, 0, gl );
      j= password.length();
      for ( i= 0; i < j; i++ ) pwdin[gl+i]= (byte)password.charAt(i);
      CL3.sha(null, pwdin, 0, pwdin.length, pwdhash, 0 );
      // With gl 20, the entry's salt starts at k-49 (03 at k-52, length at k-51, 01 at k-50). The
      // 16 encrypted check bytes end right before the "password-check" string.
      decrypt( pwdhash, key3db, k-29-gl, gl, 1, key3db, k-16, 16 );
      // A right password turns the first 14 check bytes into "password-check"; WRONG_PASSWORD is
      // rethrown unchanged by the outer handler.
      for ( i= 0; i < PWDCHK.length; i++ ) {
        if ( PWDCHK[i] != key3db[k+i-16] ) {
          throw new SSLRuntimeException( SSLRuntimeException.WRONG_PASSWORD );
        }
      }

      // search for keys:
find_keys:
      for ( i= 0; ( i= findData( KEYREC_ANCHOR, key3db, i+1 ) ) > 0; ) {
         int sl;
         // Only these three header words are accepted. Their low byte is the salt length, e.g.
         // 0x30150410 gives sl 16, and that salt starts at i+17.
         if ( (sl= CL3.msbf4( key3db, i+13 )) == 0x300D0408 || sl == 0x30150410 || sl == 0x30190414 ) {
           sl= 255 & sl;
           // look backwards for a copy of the salt that follows the anchor; newer databases keep
           // none in the entry header (salt length 0): the last try takes the one behind the anchor
           for ( j= i-(6+sl)-1; j >= i-256; j-- ) {
             // k reaches sl only when j holds a full copy of the salt.
             for ( k= 0; k < sl && key3db[j+k] == key3db[i+17+k]; k++);
             if ( k == sl || j == i-256 ) {
               // so is where decrypt takes the salt from: the copy at j, or the bytes behind the
               // anchor.
               int so= k == sl ? j : i+17;
               k= j-3;
               // A salt copy found by search needs the 03 sl header at j-3, and the salt behind
               // the anchor must be followed by 02 01 01; otherwise this anchor is left and the
               // search resumes at i+1.
               if ( so == j && (key3db[k+0] != 3 || key3db[k+1] != sl) || CL3.msbf(key3db, i+17+sl, 3) != ((2<<16)|(1<<8)|1)) continue find_keys;
               ASN1[] asn= new ASN1[1];
               // asn[0] receives the content offset and length of the octet string that holds the
               // encrypted key.
               ASN1.scan("04[0]", key3db, i+17+3+sl, -1, asn );
               decrypt( pwdhash, key3db, so, sl, 1, key3db, asn[0].beg, asn[0].len );
               // test pkcs8
               try {
                 // Only decrypted content that parses as a SEQUENCE is used as a key; otherwise
                 // the backward loop moves on to the next j.
                 ASN1.scan("30[0+]", key3db, asn[0].beg, -1, asn );
               } catch ( Exception e ) {
                 continue;
               }
               byte [] p8;
               // A key that fails to build or to be added is dropped without stopping the scan.
               try {
                  p8= new byte [k=asn[0].len];
                  System.arraycopy( key3db, asn[0].beg, p8, 0, k );
                  label= null;
                  // A label is read only when a salt copy was found and i-j-9 is non-zero; it
                  // starts 8 bytes after that copy.
                  if ( so == j && i-j-9 != 0 ) {
                    label= rdLabel( key3db, j+8, -1);
                  }
                  key= new com.ibm.hod5sslight.SSLCert( null, p8, label );
                  add( key, label );
               } catch ( Exception e ) { }
               i= asn[0].beg+k-1; // resume the search behind this key
               continue find_keys;
             }
           }
         }
      }

    }


    // read certificates:

    if ( findData( C7VERSION, cert7db, 0 ) < 0 ) throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);

    for ( i= 0; i < cert7db.length; i++ ) {
      int lenB, total;
      // A record is a DER SEQUENCE with a 1- or 2-byte long-form length whose full size equals the
      // 2-byte total stored 4 bytes before it. Example: 30 82 03 1A matches when 0x031E precedes
      // it, since 0x031A+2+2 = 798.
      if ( cert7db[i] == 0x30 && ( (lenB= cert7db[i+1]) == (byte)0x81 || lenB == (byte)0x82 )
           &&  (total= CL3.msbf2( cert7db, i-4 )) > 127 && CL3.msbf( cert7db, i+2, lenB&3 )+(lenB&3)+2 == total ) {
        byte [] der;
        try {
          // The label length is the word at i-2, and the label follows the certificate bytes; lenB
          // is reused to hold it.
          label= rdLabel( cert7db, i+total, lenB= CL3.msbf2(cert7db, i-2) );
          der= new byte [total];
          System.arraycopy( cert7db, i, der, 0, total );
          cert= add( new com.ibm.hod5sslight.SSLCert(der, label), label );
          // The SSL, email and code-signing trust words sit 10, 8 and 6 bytes before the
          // certificate.
          int sslflags= CL3.msbf2(cert7db, i-10);
          int emailflags= CL3.msbf2(cert7db, i-8);
          int codesigflags= CL3.msbf2(cert7db, i-6);
          int flags= sslflags|emailflags|codesigflags;
          // Flags are OR-ed onto those already set. CA is added when the combined word has any of
          // bits 0x630, PEER when bit 0 of the SSL word is set, and ADDRESSBOOK when bit 0 of the
          // email word is set.
          setFlags( cert, getFlags(cert) |
                          (( flags & 0x630 ) != 0 ? CA : 0)|
                          (( sslflags & 1 ) != 0 ? PEER : 0) | 
                          (( emailflags & 1 ) != 0 ? ADDRESSBOOK : 0));
          // Jumps over the certificate and its label so their bytes are not scanned again as
          // records.
          i += total+lenB;
        } catch ( Exception e ) {}
      }
    }

    } catch ( SSLRuntimeException ssle ) {
      // Errors thrown on purpose, such as WRONG_PASSWORD, keep their code; anything else, e.g. an
      // index past the array or a null cert7db, becomes WRONG_FORMAT.
      throw ssle;
    } catch ( Exception e ) { 
      throw new SSLRuntimeException( SSLRuntimeException.WRONG_FORMAT );
    }

  }

}
