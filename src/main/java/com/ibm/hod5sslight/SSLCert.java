/*
 * Holds a parsed X.509 certificate, a bare public key (SPKI) or a key pair. It keeps the DER bytes
 * and integer offsets into them rather than decoded objects. The constructors locate each field
 * with ckL and ckAlg and import the key into a CL3 object; later calls such as subjectName,
 * serialNumber and rdExts read the same byte array through those offsets. Issuer links are built
 * lazily: validates and signerCertificate set signer, and isRevoked uses it to scan the issuer's
 * CRL list, which addCRL keeps sorted newest first. Key operations (encrypt, decrypt, sign,
 * verify, envelope) delegate to CL3 with the key algorithm and keyL fixed at construction.
 */
package com.ibm.hod5sslight;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class SSLCert
{
    public final int type()
             {return type;}
    
    public final String label()
             {return label;}
    
    /**
     * PUBLIC is the default 0 left when a certificate is parsed without a private key, PRIVATE a
     * certificate with one, KEY_PAIR a key pair without certificate, KEY a bare public key;
     * certificate-only methods accept only values up to PRIVATE.
     */
    public final static int PUBLIC  =  0, PRIVATE = 2, KEY_PAIR = 5, KEY = 6;
               int type, flags;
    String label, label2;

    SSLToken token;
    String password;
    byte[]   x509;
    int      sigAlg;
    /**
     * con and conL span the signed first element as a full TLV; sig and sigL the raw signature
     * bytes; iss/issL and sub/subL the issuer and subject names including headers; ser/serL the
     * serial content; extB the content start of the extensions wrapper; keyL the CL3 key size.
     */
    int      alg, con, conL, sig, sigL, iss, issL,
                  sub, subL, keyL, ser, serL, extB;
    /**
     * For a KEY_PAIR built from a private key alone, pubKey is the same object as privKey.
     */
    CL3      pubKey, privKey;
    /**
     * Issuer certificate once validates has linked one; it points to itself for a verified
     * self-signed certificate and stays null until found.
     */
    SSLCert  signer;
    /**
     * Set on the first signerCertificate call so the self-signature test runs at most once.
     */
    boolean  signerF;
    /**
     * Cached result of chainLength; 0 means not yet computed.
     */
    int      chainL;
    Date     notBefore, notAfter;
    /**
     * crls is this certificate's own CRL list, newest thisUpdate first, linked by next; rcrl is
     * the CRL in the issuer's list that names this certificate; lastCRL is the issuer list head
     * seen by the last isRevoked scan.
     */
    SSLCRL   crls, rcrl, lastCRL;
    /**
     * crlState holds 26 when addCRL found the list inconsistent, else 0; crlI is the offset of the
     * matching revocation entry's extensions in rcrl's bytes, or 0 when it has none.
     */
    int      crlState, crlI;
    /**
     * Revocation date of the matching entry, or null when not revoked; isRevoked returns its
     * nullness when no rescan is needed.
     */
    Date     rSince;
    /**
     * Built lazily by rdExts and null until then.
     */
    Extension[] extensions;
    
    public static final int VERSION = 337;
    public static final String RELEASE = "SSLite 3.37.2426 (HOD/Debug)";
    public static final String CL_RELEASE = CL3.RELEASE;
    
    /**
     * Hash identifiers reuse CL3's values and travel as the low 16 bits of a signature scheme; the
     * cipher codes 1 to 5 select the data cipher in generateEnvelope and are what openEnvelope
     * reports in aidcrc.
     */
    public final static int
           MD2   = CL3.MD2,          RC2_40 =  1,
           MD5   = CL3.MD5,          RC2_64 =  2,
           SHA1  = CL3.SHA,          RC2_128 =  3,
           SHA256= CL3.SHA256,       DES = 4,
           SHA384= CL3.SHA384,       DES3 = 5,
           SHA512= CL3.SHA512,       
           MD5SHA1 = CL3.MD5SHA;

    /**
     * Flags OR'd above the hash id: ISO9796 selects ISO 9796 padding for RSA instead of PKCS1,
     * PLAIN leaves out CL3.DSA_ASN for DSA.
     */
    public final static int          /*signatureScheme*/
           ISO9796 = 0x10000,        PKCS1 = 0,
           PLAIN   = 0x1000000;
    
    /**
     * The key algorithm code from ckAlg lands in the same alg field, so a ckAlg result of 1
     * compares equal to RSA and 0 to DSA.
     */
    public final static int          /*algorithm*/
           RSA = 1,                  DSA = 0;
    
    //returns the start of the TLV content, n[0] receives its end (-1 if indefinite)
    static final int ckL( final byte[] a, int o, final int[] n )
    { int i, r, t;
      // Skips the tag and first length byte; i is that byte signed, so 0..127 is a short-form
      // length, -127 (0x81) means one length byte, -128 (0x80) indefinite, anything else a count
      // of length bytes. Example: 30 82 01 0A gives o = 4 and n[0] = 4 + 0x010A = 270.
      o += 2; i = a[ o-1 ];
      if ((i) >= 0) n[ 0 ] = o + i;
      else if ( i == -127 ) { t = a[ o++ ]&0xFF; n[ 0 ] = o + t; }
      else if ((r = i & 0x7F)==0) { n[ 0 ] = -1; }
      else { t = 0;
           // Accumulates the long-form length bytes big-endian.
           do t = (t<<8)+(a[ o++ ]&0xFF); while ( --r > 0 );
           n[ 0 ] = o + t;
      }
      return o;
    }
 
    //writes a TLV backwards ending at o, returns its start
    static final int wTLV( final byte[] b, int o, final int t, final int l, final byte[] d )
    { int x, y, i;
      // A negative l takes the length from d; with d null and l not negative only the header is
      // written, in front of content expected to be at o already.
      x = l < 0? (d == null? 0 :d.length) :l;
      if ( d != null ) System.arraycopy( d, 0, b, o -= x, x );
      i = o; y = x;
      // Emits the length big-endian from right to left, at least one byte even for length 0.
      do b[ --i ] = (byte) y; while ((y >>>= 8) > 0);
      // Lengths of 0x80 or more get a prefix of 0x80 plus the count of length bytes: after the
      // extra decrement o - i is count + 1, so adding 0x7F gives it; 300 becomes 82 01 2C.
      if ( x >= 0x80 ) { --i; b[ i ] = (byte) (o - i + 0x7F); }
      b[ --i ] = (byte) t;
      return i;
    }

                
    /**
     * Exports the private key in PKCS1 form and collects the eight INTEGERs marked in the pattern
     * after the first one, returning them in slot order 0 to 7.
     */
    final BigInteger[] getKey()
    { byte[] b; ASN1[] a; BigInteger[] k; int i;
      ASN1.scan( "30(0202[0&n]02[1&n]02[2&n]02[3&n]02[4&n]02[5&n]02[6&n]02[7&n])", b = CL3.exportKey( privKey, CL3.PKCS1 ), 0, b.length, a = new ASN1[ 8 ] );
      k = new BigInteger[ 8 ];
      i=7; do k[ i ] = (BigInteger) a[ i ].obj; while ( --i >= 0 );
      return k;
    }

    /**
     * Returns the first INTEGER of the key SEQUENCE carried in the BIT STRING of the public key's
     * SPKI.
     */
    final BigInteger getMod()
    { ASN1 a[] = new ASN1[ 1 ]; byte[] b;
      ASN1.scan( "30(3003(30(02[0&n]02)))", b = CL3.exportKey( pubKey, CL3.SPKI ), 0, b.length, a );
      return (BigInteger) a[ 0 ].obj;
    }

    /**
     * Reads the AlgorithmIdentifier at o and maps its OID hash from rdOID to a small code; an
     * identifier that does not start with an OID, or has an unlisted hash, throws WRONG_FORMAT.
     */
    static int ckAlg( final byte[] x, int o, final int[] i ) 
    { int a, n;
      a = ckL( x, o, i );
      if ( x[ a ] == 0x06 )
      {   n = i[ 0 ];
          switch ( rdOID( x, a, i ) ) {
            case -863830301: i[ 0 ] = n; return 1;
            case -863830300: i[ 0 ] = n; return 2;
            case -863830298: i[ 0 ] = n; return 4;
            case -863830297: //fall
            case 598560482:  i[ 0 ] = n; return 5;
            case -863830291: i[ 0 ] = n; return 17;
            case -863830290: i[ 0 ] = n; return 18;
            case -863830289: i[ 0 ] = n; return 19;
            case 598560465:  //fall
            case 1744466510: i[ 0 ] = n; return 0;
            case 598560466:  //fall
            case 598560480:  //fall
            case 1744466512: i[ 0 ] = n; return 27;
            default: break;
          }
      }
      throw new SSLRuntimeException( SSLRuntimeException.WRONG_FORMAT );
    }

    /**
     * Sums 3 bytes plus the DER length for this certificate and each signer above it, stopping
     * after a self-signed one or at an unknown signer; the total is cached and not recomputed if
     * signers change later.
     */
    int chainLength()
    {  if ( chainL == 0 )
       { SSLCert c;
         c = this;
         do {  chainL += 3 + c.x509.length;
         } while ( c.signer != c && ((c = c.signer) != null) );
       }
       return chainL;
    }

    /**
     * Builds a KEY_PAIR from CL3 key objects; x509 holds the public key's SPKI so fingerprint,
     * encode and equals work on it, while all certificate offsets stay 0.
     */
    SSLCert(final CL3 pub, final CL3 priv, final String label )
    { alg = ((alg = CL3.getType( pub ))!=CL3.T_RSA_PUBLIC_KEY
                    && alg!=CL3.T_RSA_PRIVATE_KEY ? DSA : RSA);
      keyL = CL3.getSize( pub );
      pubKey  = pub;
      x509 = CL3.exportKey( pub, CL3.SPKI );
      privKey = priv;
      this.label = label;
      type = KEY_PAIR;
    }

    public SSLCert( final byte[] x509SPKI, final String l )
    throws SSLRuntimeException
    { this( x509SPKI, (byte[])null, l ); }
    
    /**
     * Takes a certificate or an SPKI in x509Cert, a private key in PKCS8 or PKCS1 DER, or both;
     * with both null it throws WRONG_USAGE, and any parse failure of x509Cert becomes
     * WRONG_FORMAT.
     */
    public SSLCert( byte[] x509Cert, final byte[] privDER, final String label )
    throws SSLRuntimeException
    { this.label = label;
      x509 = x509Cert;
      if ( x509Cert != null )
      { int[] i; int n, j;
        i = new int[ 1 ];
        try {
            // con becomes the start of the first inner element with its tag and conL its full TLV
            // length, the bytes a certificate signature covers; n is the start of that element's
            // content.
            n = ckL( x509Cert, con = ckL( x509Cert, 0, i ), i );
            conL = i[ 0 ] - con;
            // Content starting with an OID means the first element is an AlgorithmIdentifier, so
            // the input is an SPKI; when a private key comes with it, x509Cert is dropped so the
            // key pair path below derives pubKey and x509 from the private key.
            if ( x509Cert[ n ] == 0x06 ) //SPKI
            {   if ( privDER != null) x509Cert = null;
                else { alg = ckAlg( x509, con, i );
                       pubKey = CL3.importKey( CL3.SPKI, x509Cert, 0, x509Cert.length );
                       keyL = CL3.getSize( pubKey );
                       type = KEY;
                       return;
                }
            }
            else  
            {   ckL( x509Cert, i[ 0 ], i );
                // The call before it skips the outer signatureAlgorithm; sig skips the BIT
                // STRING's unused-bits byte, so sigL is the raw signature length.
                sig = ckL( x509Cert, i[ 0 ], i ) + 1;
                sigL = i[ 0 ] - sig;
                // An explicit [0] version tag is stepped into and past to reach the serial number.
                if ( x509Cert[ n ] == (byte) 0xA0 ) { ckL( x509Cert, n, i ); n = i[ 0 ]; }
                ser = ckL( x509Cert, n, i );
                serL = i[ 0 ] - ser;
                // sigAlg comes from the AlgorithmIdentifier inside the signed part, the one
                // validates relies on.
                sigAlg = ckAlg( x509, i[ 0 ], i );
                // iss and sub hold tag positions, so issL and subL include headers and the names
                // can be compared byte for byte.
                ckL( x509Cert, iss = i[ 0 ], i );
                issL = i[ 0 ] - iss;
                // n enters the validity SEQUENCE; rdTime leaves i[0] after each time, so the
                // second read starts right after the first.
                n = ckL( x509Cert, i[ 0 ], i );
                notBefore = rdTime( x509Cert, n, i );
                notAfter = rdTime( x509Cert, i[ 0 ], i );
                ckL( x509Cert, sub = i[ 0 ], i );
                subL = i[ 0 ] - sub;
                // alg briefly holds the SPKI content start, which is its AlgorithmIdentifier,
                // decoded only after the optional fields are skipped.
                alg = ckL( x509Cert, i[ 0 ], i ); 
                // j runs over -95, -94, -93, the signed values of 0xA1, 0xA2, 0xA3; OR with 32
                // also accepts the 0x81 to 0x83 forms, so the two optional unique IDs and the
                // extensions wrapper are skipped in order, and extB keeps the content start of the
                // third.
                j = -95;
                do {  if (((x509Cert[i[0]])|32)==j )
                      {   n = ckL( x509Cert, i[ 0 ], i );
                          if ( j == -93 ) extB = n; //0xA3
                      }
                } while ( ++j < -92 );
                alg = ckAlg( x509, alg, i );
                // The whole certificate goes to CL3, which imports its public key.
                pubKey = CL3.importKey( CL3.X509CERT, x509Cert, 0, x509Cert.length );
            }
        }
        catch ( Throwable x ) { throw new SSLRuntimeException( SSLRuntimeException.WRONG_FORMAT ); }
        finally { System.out.print(""); }
      }
      else if ( privDER == null ) throw new SSLRuntimeException( SSLRuntimeException.WRONG_USAGE );
      
      // A private key is tried as PKCS8 first, then PKCS1; if both fail the PKCS8 exception is
      // rethrown.
      if ( privDER != null )
      {   try { privKey = CL3.importKey( CL3.PKCS8, privDER, 0, privDER.length ); }
          catch ( RuntimeException x )
          {   try { privKey = CL3.importKey( CL3.PKCS1, privDER, 0, privDER.length ); }
              catch ( Exception x2 ) {  }
              if ( privKey == null ) throw x;
          }
          // With a certificate or SPKI key present, CL3.compare of the public and private key must
          // return SUBSET, else WRONG_FORMAT.
          if ( pubKey != null )
          { if ( CL3.compare( pubKey, privKey ) != CL3.SUBSET )
                throw new SSLRuntimeException( SSLRuntimeException.WRONG_FORMAT );
          }
          else alg = CL3.getType( privKey ) == CL3.T_RSA_PRIVATE_KEY? RSA :DSA; 
          // A certificate with a private key is PRIVATE; a key alone is KEY_PAIR and uses the
          // private key object as pubKey, with its exported SPKI as x509.
          type = x509Cert != null? PRIVATE :KEY_PAIR;
          if ( pubKey == null ) { pubKey = privKey; x509 = CL3.exportKey( pubKey, CL3.SPKI ); }
      }
      // keyL sizes the output buffers of the RSA operations and must equal a child's signature
      // length in validates.
      keyL = CL3.getSize( pubKey );
    }

    public SSLToken token()
           {return token;}
    
    /**
     * Compares the full DER encodings; it overloads rather than overrides Object.equals, so
     * equals(Object) and hash-based collections still use identity.
     */
    public boolean equals( final SSLCert cert )
    {  return this == cert || (cert != null
               && x509.length==cert.x509.length
               && CL3.cmp( x509, 0, cert.x509, 0, x509.length ));
    }

    /**
     * Checks whether this certificate issued cert. It first walks cert's known signer chain for a
     * byte-identical copy of this. Otherwise the topmost known certificate c must name this
     * subject as issuer and carry a signature this key verifies, and on success c.signer becomes
     * this. Error codes: 10 name mismatch, 11 unsupported signature algorithm or length, 14 bad
     * signature, 25 revoked.
     */
    public boolean validates( final SSLCert cert, final boolean exception )
    throws SSLRuntimeException
    { SSLCert c, p; int e;
      // Only certificates, PUBLIC or PRIVATE, can take part; keys have no names or signatures.
      if (type > PRIVATE || cert.type > PRIVATE ) throw new SSLRuntimeException( SSLRuntimeException.WRONG_USAGE );
      e = 10; c = p = cert;
      v: {
        // cert == this is the self-signature test used by signerCertificate: the chain walk is
        // skipped and this is checked against its own name and key.
        if ( cert != this )
          for (;;)
          { if ( equals( c ))
            {   if ( p != c ) p.signer = this; else 
                if ( c == cert && this == signer ) { cert.signer = cert; p = this; } else
                p.signer = signer;
                // A copy of this was found: its child now links to this object, or, when cert
                // itself is the copy, cert adopts this signer and becomes self-signed if this is;
                // the verdict is then p's revocation state.
                if ( !p.isRevoked() ) return true;
                e = 25;
                break v;
            }
            if ( c.signer == null ) break;
            // A self-signed top that is not this ends the chain: without exception the answer is
            // false, with it the checks below run on it to produce the error code.
            if ( c.signer == c ) 
            { if ( !exception ) return false; else break; }
            // signerCertificate may find c self-signed, which ends the walk on the next pass.
            p = c; c = c.signerCertificate();
          } 
        // Issuer and subject are compared as raw DER bytes without any normalization.
        if  ( c.issL != subL || !CL3.cmp( c.x509, c.iss, x509, sub, c.issL ) )
              e = 10;
        else 
        { int h = 0;
              // For RSA a hash is chosen only when the signature is exactly keyL bytes: codes 4,
              // 5, 0x11, 0x12, 0x13 and 2 map to MD5, SHA1, SHA256, SHA384, SHA512 and MD2,
              // anything else leaves h at 0; for DSA only code 0x1B maps, to SHA1.
              if ( alg == RSA )
              { if ( c.sigAlg <= 0x13 && c.sigL == keyL ) {
                     if ( (h=c.sigAlg)==0x04 ) h = MD5; else
                     if ( h==0x05 ) h = SHA1; else
                     if ( h==0x11 ) h = SHA256; else
                     if ( h==0x12 ) h = SHA384; else
                     if ( h==0x13 ) h = SHA512; else
                     if ( h==0x02 ) h = MD2; else h = 0;
                }
              }
              else if ( c.sigAlg == 0x1B ) h = SHA1;
          // The signature covers c's signed element (con, conL); passing the bare hash id as
          // scheme selects PKCS1 padding for RSA.
          if ( h == 0 ) e = 11;
          else if ( !verifySignature( c.x509, c.con, c.conL, h, c.x509, c.sig, c.sigL ) )
               e = 14;
          else {
                // Links c to this object so later signerCertificate and isRevoked calls use it.
                c.signer = this;
                if ( !c.isRevoked() ) return true; else e = 25;
          }
        }
      }
      if (!exception) return false;
      throw new SSLRuntimeException( e );
    }
        
    /**
     * Compares the current clock with the validity period: 13 after notAfter, 12 before notBefore.
     * Keys have no period and throw WRONG_USAGE even when exception is false.
     */
    public boolean valid( final boolean exception ) throws SSLRuntimeException
    {   int e; long t; 
        if ( notBefore == null )  
             throw new SSLRuntimeException( SSLRuntimeException.WRONG_USAGE );
        else {
               if ( (t = System.currentTimeMillis()) > notAfter.getTime() ) e = 13;
               else if ( t < notBefore.getTime() ) e = 12;
               else return true;
             }
        if ( !exception ) return false;
        throw new SSLRuntimeException( e );
    }

    public int keyAlgorithm()
           {return alg;}
    
    public int keyLength()
           { return CL3.getBitSize( pubKey );}
           
    /**
     * Returns null for keys, whose name offsets stay 0.
     */
    public SSLName subjectName()
           { return subL != 0? new SSLName( x509, sub, subL ): null;}

    public SSLName issuerName()
           { return issL != 0? new SSLName( x509, iss, issL ): null;}

    /**
     * Returns copies so callers cannot alter the stored dates; null for keys.
     */
    public Date[] validity() throws SSLRuntimeException
    {   if ( notBefore == null ) return null;
        Date[] t = new Date[ 2 ];
        t[ 0 ] = new Date( notBefore.getTime() );
        t[ 1 ] = new Date( notAfter.getTime() );
        return t;
    }

    /**
     * Copies the serial INTEGER's content bytes as encoded, including any leading sign byte; null
     * for keys.
     */
    public byte[] serialNumber()
    { byte[] s;
      if ( serL == 0 ) return null;
      s = new byte[ serL ];
      System.arraycopy( x509, ser, s, 0, serL );
      return s;
    }
        
    /**
     * Digests the whole stored encoding: the certificate DER or, for keys, the SPKI.
     */
    public byte[] fingerprint( final int alg )
           {return CL3.digest( alg, 0, x509, 0, x509.length, null, 0 );}
        
    /**
     * Only self-signedness is found here: validates(this, false) sets signer to this when the
     * certificate verifies under its own key. signerF limits this to one attempt; other issuers
     * get linked only through validates.
     */
    public SSLCert signerCertificate()
    {   if ( type <= PRIVATE && !signerF && signer == null )
        { signerF = true; validates( this, false ); }
        return signer;
    }
        
    /**
     * Returns a copy, so the stored offsets into x509 stay valid whatever the caller does.
     */
    public byte[] encode()
    { byte[] b = new byte[ x509.length ];
      System.arraycopy( x509, 0, b, 0, x509.length );
      return b;
    }
        
    public byte[] encodePublicKey()
           { return CL3.exportKey( pubKey, CL3.SPKI ); }

    public byte[] encodePrivateKey()
    throws SSLRuntimeException
    {   if ( privKey == null ) 
             throw new SSLRuntimeException( SSLRuntimeException.WRONG_USAGE );
        else 
             return CL3.exportKey( privKey, CL3.PKCS8 );
    }
    
    /**
     * For certificates it lists subject, issuer, serial, validity, key, fingerprints, token kind,
     * extensions and CRL state; the rdExts call can throw WRONG_FORMAT for a malformed extension.
     */
    public String toString() 
    { StringBuffer buf = new StringBuffer( 512 );
      buf.append( super.toString() );
      if ( label != null )
           buf.append( "\n  label:      " ).append( label );
      
      if ( type == KEY )  buf.append( "\n  type: KEY\n" );
      else if ( type == KEY_PAIR ) buf.append( "\n  type: KEY PAIR\n" );
      else
      {   Date[] val;  SSLName sub, iss;
          val = validity();
          sub = subjectName();
          buf.append( "\n  subject:    " ).append( sub );
          iss = issuerName();
          // Self-signed is judged by equal names only, not by signature.
          buf.append( "\n  issuer:     " ).append( iss.equals( sub )? "(self-signed)" : iss.toString() );
          buf.append( "\n  serial:     " ).append( hexstr( x509, ser, serL ) );
          buf.append( "\n  valid from: " ).append( val[ 0 ] );
          buf.append( "\n  valid to:   " ).append( val[ 1 ] );
          buf.append( "\n  key:        " ).append( keyLength() ).append( "-bit " ).append( alg == RSA? "RSA" : "DSA" );
          buf.append( "\n  MD5-hash:   " ).append( hexstr( fingerprint( MD5 ), 0, 16 ) );
          buf.append( "\n  SHA-hash:   " ).append( hexstr( fingerprint( SHA1 ), 0, 20 ) );

          if ( token != null )
               buf.append( "\n  token:      " ).append( token instanceof SSLPKCS12Token? "PKCS#12" :
                                token instanceof SSLPKCS11Token? "PKCS#11" :
                                token instanceof SSLPKCS7Token? "PKCS#7" :
                                token.getClass().getName() );
          buf.append( "\n" );
          rdExts();
          if ( extensions.length > 0 )
          { buf.append( "  extensions:\n" );
            for ( int i = 0; i < extensions.length; i++ ) 
          { buf.append( "    " ).append( extensions[ i ].toString() ).append( "\n" ); }
          }
          // isRevoked can start a scan of the issuer's CRLs from here.
          if ( isRevoked() ) buf.append( "  revoked since: " ).append( rSince ).append( "\n" );
          if ( crls != null )
               buf.append( "  latest CRL: " ).append( crls.thisUpdate ).append( "\n" );
      }
      return buf.toString();
    }
    
    /**
     * Upper-case hex pairs joined by colons; bytes 0x0A, 0xFF give 0A:FF.
     */
    static String hexstr( byte[] b, int o, int len )
    { StringBuffer buf; String s = "0123456789ABCDEF";
      buf = new StringBuffer();
      for ( int i=0; i<len; i++ )
      { if ( i>0 ) buf.append( ":" );
        buf.append( s.charAt( (b[o+i]&0xF0) >>> 4 ) );
        buf.append( s.charAt( b[o+i]&15 ) );
      }
      return buf.toString();
    }

    boolean decryptionCapability()
           { return alg == RSA && (type==PRIVATE || type==KEY_PAIR); }
    
    /**
     * RSA PKCS1 decryption with the private key into a keyL-byte buffer, trimmed to the length
     * rsaDecrypt returns; the second argument is not used. Another scheme, a DSA key or a missing
     * private key throws WRONG_USAGE.
     */
    public byte[] decrypt
    ( final int scheme, final Object missingMustBeNull,
      final byte[] b, final int o, final int len 
    ){   if ( privKey != null && alg != DSA && scheme == PKCS1 )
          { byte[] c = new byte[ keyL ]; int d;
            d = CL3.rsaDecrypt( 
                       privKey, CL3.RSA_PKCS1, null,
                       b, o, len, c, 0 );
            System.arraycopy( c, 0, c = new byte[ d ], 0, d );
            return c;
          }
          else
          throw new SSLRuntimeException( SSLRuntimeException.WRONG_USAGE );
    }

    /**
     * RSA PKCS1 encryption with the public key; the result is keyL bytes and is not trimmed, and
     * the second argument is not used.
     */
    public byte[] encrypt( final int scheme, final Object MustBeNull,
      final byte[] b, final int o, final int len
    ){   if ( alg != DSA && scheme == PKCS1) 
          { byte[] c = new byte[ keyL ]; 
            CL3.rsaEncrypt( pubKey, CL3.RSA_PKCS1, null,
                      b, o, len, c, 0 ); 
            return c;
          }
          else
          throw new SSLRuntimeException( SSLRuntimeException.WRONG_USAGE );
    }

    /**
     * The low 16 bits of scheme give the hash id, 0 meaning raw data. DSA accepts only SHA1 or
     * raw, adds CL3.DSA_ASN unless PLAIN is set, and trims to the returned length. RSA accepts
     * hash ids 0 to 7, pads per the ISO9796 flag and returns keyL bytes. Other cases and a missing
     * private key throw WRONG_USAGE.
     */
    public byte[] generateSignature
    ( final byte[] b, final int o, final int len,
      final int scheme
    ){   s: if ( privKey != null )
          { int a, h; byte[] c;
            a = scheme & 0xFFFF;
            c = new byte[ keyL ];
            if ( alg == DSA )
            {   if ( a == SHA1 ) a = CL3.DSA_SHA;
                else if ( a == 0 ) a = CL3.DSA_RAW;  
                else break s;
                if ( (scheme & PLAIN)==0 ) a |= CL3.DSA_ASN;
                h = CL3.dsaSign( privKey, a, null,
                               b, o, len, c, 0 );
                System.arraycopy( c, 0, c = new byte[ h ], 0, h );
            }
            else if ( (a & ~7 ) == 0 )
            {   a = a != 0? a|CL3.RSA_HASH_DATA : CL3.RSA_RAW;
                if ( (scheme & ISO9796) != 0 ) a |= CL3.RSA_ISO9796;
                else a |= CL3.RSA_PKCS1;
                CL3.rsaSign( privKey, a, null,
                               b, o, len, c, 0 );
            }
            else break s;
            return c;
          }
          throw new SSLRuntimeException( SSLRuntimeException.WRONG_USAGE );
    }

    /**
     * Mirrors generateSignature with the public key: the scheme decodes the same way, so a scheme
     * accepted by one is accepted by the other; CL3's verdict is returned.
     */
    public boolean verifySignature
    ( final byte[] b, int o, final int len,
      final int scheme,
      final byte[] s, int so, final int slen
    ){   int a;
         a = scheme & 0xFFFF;
         v: if ( alg == DSA )
         {   if ( a == SHA1 ) a = CL3.DSA_SHA;
             else if ( a == 0) a = CL3.DSA_RAW;
             else break v;
             if ( (scheme & PLAIN)==0 ) a |= CL3.DSA_ASN;
             return CL3.dsaVerify( pubKey, a, null, b, o, len, s, so, slen );
         }
         else if ( (a & ~7) == 0)
         {   a = a != 0? a|CL3.RSA_HASH_DATA : CL3.RSA_RAW;
             if ( (scheme & ISO9796) != 0 ) a |= CL3.RSA_ISO9796;
             else a |= CL3.RSA_PKCS1;
             return CL3.rsaVerify( pubKey, a, null,
                               b, o, len, s, so, slen );
         }
         throw new SSLRuntimeException( SSLRuntimeException.WRONG_USAGE );
    }
        
    /**
     * Encrypts m in place under a fresh symmetric key; envelope describes what algIdAndData
     * receives.
     */
    public int generateEnvelope
    ( final int scheme, final byte[][] algIdAndData,
      final byte[] b, final int o, final int len
    ){  return envelope( scheme, null, algIdAndData,
                         null, 0, null, 0, null, 0,
                         b, o, len );
    }

    /**
     * Decrypts m in place using the RSA-encrypted key and the two algorithm identifiers, returning
     * the plaintext length.
     */
    public int openEnvelope
    (int[] aidcrc, 
     final byte[] keyAlgid, final int keyAlgidOff,
     final byte[] dataAlgid, final int dataAlgidOff,
     final byte[] encKey, final int encKeyOff,
     final byte[] b, final int o, final int len
    ){   return envelope( -1, aidcrc, null, keyAlgid, keyAlgidOff, dataAlgid, dataAlgidOff,
                          encKey, encKeyOff, b, o, len );
    }
    
    /**
     * Template bytes read by envelope: bytes 1 to 5 serve as offsets of per-cipher data
     * identifiers, indexed by cipher code, and bytes 6 to 20 are copied as the key identifier.
     */
    static final byte[] ENVASN = CL3.getBytes( "001529293C47300D06092A864886F70D0101010500301A06082A864886F70D0302300E020200A00408301906082A864886F70D0302300D02013A0408301106052B0E0302070408301406082A864886F70D03070408" );

    /**
     * scheme -1 opens, any other value seals. Sealing fills algIds[0] with the key identifier,
     * algIds[1] with the data identifier and a random IV, algIds[2] with the RSA-encrypted key
     * and, when there are more than three slots, algIds[3] with the plain key. With m null it only
     * encrypts algIds[3] and returns 0.
     */
    int envelope
    ( final int scheme, final int[] aidcrc,
      final byte[][] algIds, byte[] keyAlgid, int keyAlgidOff, 
      byte[] dataAlgid, int dataAlgidOff, final byte[] encKey, final int encKeyOff,
      final byte[] m, final int mo, int ml
    ){   ASN1[] a; int e, mode, alg, kl, aoid, ivo, c, p; byte[] k, iv; CL3 ko;
         a = new ASN1[ 3 ];
         e = 1;
         // An RSA key and ml of at least 0 are required; otherwise, and for a scheme outside 1 to
         // 5, error 1 is thrown.
         env: if ( this.alg == RSA && ml >= 0 )
         {   if ( scheme != -1 )
             {   //encrypt: build the key and data algorithm identifiers
                 keyAlgid = algIds[ 0 ] = new byte[ 15 ];
                 keyAlgidOff = 0;
                 System.arraycopy( ENVASN, 6, keyAlgid, 0, 15 );
                 if ( m == null ) { algIds[ 2 ] = encrypt( PKCS1, null, algIds[ 3 ], 0, algIds[ 3 ].length ); return 0; }
                 if ( scheme <= 0 || scheme > 5 ) break env;
                 // c is this cipher's template offset and the byte after it the template's length
                 // byte, so kl is the full identifier length; its last 8 bytes stay free for the
                 // IV.
                 c = ENVASN[ scheme ];
                 kl = ENVASN[ c+1 ] + 2;
                 dataAlgid = algIds[ 1 ] = new byte[ kl ];
                 dataAlgidOff = 0;
                 System.arraycopy( ENVASN, c, dataAlgid, 0, kl-8 );
                 // The version byte is patched to 0x78, the value the decoding branch below maps
                 // back to RC2_64.
                 if ( scheme == RC2_64 ) dataAlgid[ kl-11 ] = 0x78;
                 mode = CL3.ENCRYPT;
             }
             else mode = CL3.DECRYPT;
             // Both directions parse the identifiers, so sealing checks its own templates just as
             // opening checks received ones; an unexpected key identifier gives error 23.
             ASN1.scan( "30(06[0]*)", keyAlgid, keyAlgidOff, -1, a );
             if ( a[ 0 ].oidCRC() != -863830301 ) { e = 23; break env; }
             alg = kl = -1;
             // First form: OID plus an 8-byte OCTET STRING IV, accepted for two OIDs giving DES
             // with 8 key bytes or DES3 with 24; a successful parse with another OID leaves alg at
             // -1.
             try {   ASN1.scan( "30(06[0]04[1])", dataAlgid, dataAlgidOff, -1, a );
                     if ( ((aoid = a[ 0 ].oidCRC()) == 598560460
                         || aoid == -1915212718) && a[ 1 ].len==8 )
                     {   if ( aoid == 598560460 ) {kl = 8;  alg = DES;}
                         else                     {kl = 24; alg = DES3;}
                     }
             }
             catch ( RuntimeException x ) { //RC2 with version parameter
                 // Second form, tried when the first does not parse: OID plus a SEQUENCE of a
                 // version INTEGER and an 8-byte IV; versions 0x3A, 0x78 and 0xA0 give 16, 8 and 5
                 // key bytes.
                 ASN1.scan( "30(06[0]30(02[2]04[1]))", dataAlgid, dataAlgidOff, -1, a );
                 if ( (aoid = a[ 0 ].oidCRC()) == -1915212723 && a[ 2 ].len > 0 && a[ 1 ].len==8 )
                 {   if ( (kl = CL3.msbf( dataAlgid, a[ 2 ].beg, a[ 2 ].len )) == 0x003A ) {kl = 16; alg = RC2_128;}
                     else if ( kl == 0x0078 ) {kl = 8; alg = RC2_64;}
                     else if ( kl == 0x00A0 ) {kl = 5; alg = RC2_40;}
                 }
             }
             if ( alg < 0 ) { e = 23; break env; }
             if ( aidcrc != null ) aidcrc[ 0 ] = alg;
             // ivo points at the IV inside dataAlgid, where sealing writes a random IV and both
             // modes read it.
             ivo = a[ 1 ].beg;
             if ( mode == CL3.ENCRYPT )
             {   CL3.rng( null, k = new byte[ kl ], 0, kl );
                 CL3.rng( null, dataAlgid, ivo, 8 );
                 if ( algIds.length > 3 ) algIds[ 3 ] = k;
                 algIds[ 2 ] = encrypt( PKCS1, null, k, 0, kl );
                 // Pads with p bytes of value p, p = 8 - ml%8 in 1 to 8, so m needs up to 8 spare
                 // bytes after mo+ml; ml = 13 adds three bytes of 3 giving 16, ml = 16 adds eight
                 // bytes of 8 giving 24.
                 p = c = 8 - ml%8;
                 do m[ mo + (ml++) ] = (byte) p; while ( --c > 0 );
             } 
             else
             {   k = decrypt( PKCS1, null, encKey, encKeyOff, keyL );
                 if ( k.length < kl ) k = new byte[ kl ];
                 // Ciphertext must be a non-zero multiple of the 8-byte block, else error 2.
                 if ( ml == 0 || ml%8 != 0 ) { e = 2; break env; }
             }
             ko = null;
             System.arraycopy( dataAlgid, ivo, iv = new byte[ 8 ], 0, 8 );
             // RC2 gets kl*8 effective key bits; DES and DES3 share the des call with a kl-byte
             // key; both transform m in place with the copied IV.
             if ( aoid == -1915212723 ) CL3.rc2( ko = CL3.rc2Key( k, 0, k.length, kl*8 ), mode, iv, 0, m, mo, m, mo, ml );
             if ( aoid == 598560460 || aoid == -1915212718 ) CL3.des( ko = CL3.desKey( k, 0, kl ), mode, iv, 0, m, mo, m, mo, ml );
             CL3.dispose( ko );
             // Removes 1 to 8 bytes by the last byte's low three bits: a last byte of 3 removes 3,
             // of 8 removes 8.
             if ( mode == CL3.DECRYPT ) ml -= 1 + (m[ mo+ml-1 ]-1 & 0x07);
             return ml;
         }
         throw new SSLRuntimeException( e );
    }

    public Date revokedSince()
           { return isRevoked()? new Date( rSince.getTime() ): null; }
       
    /**
     * Rescans the signer's CRLs only when that list's head differs from the one seen last time;
     * otherwise, and with no known signer, the cached result stands. Each revoked entry is a
     * SEQUENCE starting with the serial INTEGER, whose content is compared with this certificate's
     * serial bytes.
     */
    public synchronized boolean isRevoked()
    {   if ( signer != null && lastCRL != signer.crls )
        {   int i, j, k, l;   SSLCRL c;  byte[] b;   Date d;  int[] n = null;
            for ( c = lastCRL = signer.crls; c != null; c = c.next )
                for ( j= c.certsB, b=c.x509; j < c.certsE; )
                {   if ( n == null ) n = new int[ 1 ];
                    // j moves to the next entry before this entry is examined, so it marks the
                    // current entry's end.
                    i = ckL( b, j, n );  j = n[ 0 ];
                    k = ckL( b, i, n );
                    l = n[ 0 ] - k;
                    if ( l == serL && CL3.cmp( x509, ser, b, k, serL ) )
                    {   d = rdTime( b, n[ 0 ], n );
                        if ( n[ 0 ] >= j ) n[ 0 ] = 0;
                        rcrl = c; crlI = n[ 0 ]; 
                        rSince = d;
                        return true;
                    }
                }
            rSince = null; return false;
        } 
        return rSince != null;
    }
    
    /**
     * Attaches a CRL issued by this certificate: it must not belong to another certificate (1) and
     * must verify under this key (3); one already attached returns 0 unchanged. The list stays
     * newest thisUpdate first; a duplicate at the same time, or a newer-or-equal entry with
     * nums[1] null, gives 24. Errors are returned, or thrown when exception is true.
     */
    public synchronized int addCRL( final SSLCRL crl, boolean persistent, final boolean exception )
    {   SSLCRL n, p; int e; long t;   BigInteger one, last;
        e = 0;
        a: if ( crl.cert != this )
        {    if ( crl.cert != null ) { e = 1;  break a; }
             if ( !crl.verifySignature( this ) ) { e = 3; break a; } 
             t = crl.thisUpdate.getTime();
             for ( p = null, n = crls; n != null && n.thisUpdate.getTime() >= t; p = n, n = n.next )
                   if (  n.thisUpdate.getTime() == t && n.equals( crl )
                      || n.nums[ 1 ] == null ) { e = 24; break a; }
             crl.cert = this;
             // A CRL with nums[0] null replaces the whole list by itself.
             if ( crl.nums[ 0 ] == null ) { crls = crl; crl.persistent = persistent; return 0; }
             // With nums[1] null the older CRLs are cut off behind the new one; otherwise it is
             // inserted before n.
             crl.next = crl.nums[ 1 ]==null? null :n;
             if ( p != null ) p.next = crl; else crls = crl;
             crl.persistent = persistent;
             // Then nums[0] must fall by exactly 1 along the list from the head, and the final CRL
             // must have nums[1] null; any break sets crlState to 26. Example: 7, 6, 5 passes, 7,
             // 5 does not.
             one = BigInteger.valueOf( 1 );
             last = (n = crls).nums[ 0 ];
             if ( last != null ) last = last.add( one );
             crlState = 0;
             for ( ; n != null && n.nums[ 0 ] != null; n = n.next )
             {     if ( n.next==null && n.nums[1] != null || last == null
                   || !last.subtract( one ).equals( n.nums[ 0 ] ) )
                   {   crlState = 26; 
                       break;
                   }
                   last = n.nums[ 0 ];
             }
        }
        if ( e != 0 && exception ) throw new SSLRuntimeException( e );
        return e;
    }
    
    /**
     * Returns 26 from addCRL's consistency check, else 24 when the newest CRL's nextUpdate has
     * passed, else 0.
     */
    public synchronized int ckCRLs()
    { SSLCRL n;
      if ( crlState != 0 ) return crlState;
      if (( n = crls ) != null && n.nextUpdate != null
              && System.currentTimeMillis() > n.nextUpdate.getTime() )
           return 24;
      return 0;
    }
    
    /**
     * Counts the list, then copies it in list order, newest first; null when there are no CRLs.
     */
    public synchronized SSLCRL[] getCRLs()
    {  SSLCRL n; SSLCRL[] a = null; int i;
       if ( crls == null ) return null;
       for ( i = 0, n = crls; n != null; n = n.next, i++ );
       a = new SSLCRL[ i ];
       for ( i = 0, n = crls; n != null; n = n.next, i++ ) a[ i ] = n;
       return a;
    }
    
    static final byte[] VERISIGNC3MOD = CL3.getBytes( "" );

    /**
     * Bit 0 marks stepUpCapability as computed, bit 1 holds its result.
     */
    int extFlags;
    
    /**
     * Walks from this certificate up through signerCertificate. b becomes true at the first
     * certificate whose extension with hash 318091 lists an OID hashing to 1155257102; e becomes
     * true when the walk ends at a self-signed RSA certificate whose first SPKI INTEGER equals the
     * stored modulus constant. Both are needed, and the result is cached in extFlags.
     */
    public boolean stepUpCapability() 
    {  SSLCert c;  int[] k; boolean b, e;     //b: extended key usage found, e: root key matches
       ASN1[] a; byte[] d;
       if ( type > PRIVATE ) throw new SSLRuntimeException( SSLRuntimeException.WRONG_USAGE );
       if ( (extFlags&1) == 0 )
       {   c = this;
           k = new int[ 2 ];
           a = new ASN1[ 1 ];
           for ( b = false, e = false; ;)
           { int i, j;
             // findExt returns the start of the extension value's content; the SEQUENCE inside is
             // entered and its OIDs read one after another.
             if ( !b && c.extB > 0 && (j=findExt( c.x509, c.extB, 318091, k)) > 0 ) 
                  for ( j = ckL( c.x509, j, k ), i = k[0]; j < i; j = k[0] )
                  {  if ( rdOID( c.x509, j, k ) == 1155257102 ) { b = true; break; }
                  }
             if ( c.signer == c ) 
             { if ( c.alg == RSA ) 
               { ASN1.scan( "30(3003(30(02[0]02)))", d = CL3.exportKey( c.pubKey, CL3.SPKI ), 0, d.length, a );
                 if ( VERISIGNC3MOD.length == a[ 0 ].len
                      && CL3.cmp( VERISIGNC3MOD, 0, d, a[ 0 ].beg, VERISIGNC3MOD.length ) )
                      e = true;
               }
             }
             else if ( (c = c.signerCertificate()) != null ) continue;
             // c is null here when the chain stopped at an unknown signer, so only the computed
             // bit is set.
             extFlags |= (c!=null && b && e)? 3 :1;
             break;
           }
       }
       return (extFlags&2) == 2;
    }  
    
    /**
     * Builds the extension objects once. A first pass counts entries to size the array; the second
     * records per entry its start, OID start, value start, end and critical flag, picks a subclass
     * by OID hash and lets it decode. A failed decode throws WRONG_FORMAT before extensions is
     * assigned.
     */
    synchronized void rdExts() 
    {   if ( extensions != null ) return;   
        if ( extB == 0 ) {extensions = new Extension[ 0 ]; return;}
        int s; int[] i = new int[ 2 ];
        int b, c, d, l, x, v, oid;  Extension e, E[];  boolean a;
        s = 0;
        b = c = ckL( x509, extB, i ); d = i[0];
        while ( c < d ) { ckL( x509, c, i ); c = i[ 0 ]; s++; }
        E = new Extension[ s ];
        s = 0;
        for (; b < d; b = l )
        {   a = false; x = b; c = ckL( x509, b, i ); 
            l = i[0]; oid = rdOID( x509, c, i ); b = i[ 0 ];
            // A BOOLEAN right after the OID is the critical flag; a non-zero content byte means
            // true, and without it the flag is false.
            if ( x509[ b ] == 1 )
                 { a = x509[ ckL( x509, b, i ) ] != 0; b = i[ 0 ]; }
            v = ckL( x509, b, i );

            switch ( oid )
            {   case 318068: e = new XKeyIdentifier(); break;
                case 318069: e = new XKeyUsage(); break;
                case 318071: e = new XAltName(); break;
                case 318072: e = new XAltName(); break;
                case 318073: e = new XBasicConstraints(); break;
                case 318085: e = new XCRLDist(); break;
                case 318086: e = new XPolicyInfo(); break; 
                case 318089: e = new XKeyIdentifier(); break;
                case 318091: e = new XExtKeyUsage(); break;
                case 1987891353: e = new XAuthorityInfoAccess(); break;
                
                default: e = new Extension();
            }
            // Each extension reads the shared certificate bytes through these offsets; no copy is
            // made.
            e.obj = this; e.data = x509;
            e.extBeg = x;
            e.oidBeg = c;
            e.valBeg = v;
            e.valEnd = l;
            e.crit = a;
            if ( !e.decode( i ) ) throw new SSLRuntimeException( SSLRuntimeException.WRONG_FORMAT );
            E[ s++ ] = e;
        }
        extensions = E;
    }
    
    /**
     * Returns a copy of the array, but the Extension objects themselves are shared.
     */
    public Extension[] extensions() 
     { if ( extensions == null ) rdExts(); return extensions.clone(); }
    
    /**
     * Returns the first extension whose oid() string equals oid, or null.
     */
    public Extension extension( String oid )
    {   int i;   Extension[] e;
        if ( extensions == null ) rdExts();
        for ( e = extensions, i = 0; i < e.length; i++ ) 
              if ( e[ i ].oid().equals( oid ) ) return e[ i ];
        return null;
    }
    
    /**
     * Reads the string TLV at o as text and leaves its end in N[0]. With enc == 1 it escapes for
     * the string form of names: special characters get a backslash, control characters a backslash
     * and two hex digits, and a non-string tag becomes '#' and the hex of the whole TLV. Without
     * sbuf a String is returned; with sbuf the text is appended and null returned.
     */
    static String rdStr( int enc, StringBuffer sbuf, byte[] b, int o, int[] N )
    {  int t, j, c; StringBuffer buf; String s, q;
       t = b[ o ]; j = ckL( b, o, N );  
       buf = sbuf == null? new StringBuffer( N[0]-j ): sbuf;
       s= "0123456789ABCDEF";
       //12 UTF8, 19 Printable, 20 T61, 21 Videotex, 22 IA5, 26 Visible, 27 General, 30 BMP
       if ( t != 12 && (t < 19 || t > 22) && t != 26 && t != 27 && t != 30 )
       {    t = 4;
            if ( enc == 1 ) { buf.append( '#' ); j = o; }
            // t alternates 4 and 0 to print the high, then the low nibble; j advances after the
            // low one.
            while ( j < N[0] ) { buf.append( s.charAt( 0x0F&(b[j] >> t) ) ); if ( (t^=4) == 4 ) j++; }
       }
       else
       {    q = " #,+\"\\<>;";
            // UTF8String (12) decodes sequences of up to three bytes, BMPString (30) reads
            // big-endian 16-bit units, the other string types take each byte as one character.
            while ( j < N[0] ) 
            {  if ( t==12 )
                  { if ( (c = b[j]&0xFF) >= 0xE0 )
                       { c =((c&0xF)<<12)|((b[j+1]&0x3F)<<6)|(b[j+2]&0x3F); j += 3; }
                    else if ( c>=0xC0 && c<=0xF0 )
                       { c =((c&0x1F)<< 6)|(b[j+1]&0x3F);    j += 2; }
                    else   j += 1;
                  }
               else if ( t==30 ) { c = CL3.msbf( b, j, 2 ); j += 2; }
               else c = b[ j++ ]&0xFF;

               // q holds space and '#' only for the first character and shrinks afterwards; a
               // space is escaped again only when it is the last character.
               if ( enc == 1 && (q.indexOf( c ) >= 0 || c == ' ' && j == N[0]) )
                    buf.append( '\\' ).append( (char) c ); 
               else if ( enc == 1 && c >= 0 && c < ' ' )
                    buf.append( '\\' ).append( s.charAt( c >>> 4 ) ).append( s.charAt( c&15 ) );
               else if ( c >= 0 && c < 0x200000 ) 
               {   if ( c < 0x10000 ) buf.append( (char) c );
                   else buf.append( (char) ((c >>> 10)|0xD800) ).append( (char) ( (0x03FF&c)|0xDC00 ) );
               }
               else buf.append( '?' );
               q = ",+\"\\<>;";
            }
       }
       return sbuf == null? buf.toString(): null;
    }

    /**
     * Hashes the OID's content bytes into an int that serves as its identifier throughout, i = (i
     * >>> 16) + i*61 + byte; bytes 01 02 give 1, then 61 + 2 = 63. n[0] is left at the OID's end.
     */
    static int rdOID( byte[] b, int o, int[] n )
    { int i, k;
      i=0; k = ckL( b, o, n );
      while ( k < n[ 0 ] ) i = (i >>> 16) + i*61 + (0xFF&b[k++]);
      return i;
    }

    /**
     * Parses UTCTime (0x17) or GeneralizedTime (0x18) into a Date, with n[0] set to the TLV end by
     * ckL. Fields are read in order, m digits each: a 4-digit year, or for UTCTime 2 digits
     * appended to a preset 19, then 2-digit month, day, hour, minute and second.
     */
    static Date rdTime( byte[] b, int o, int[] n )
    { int[] v; int t, c, m, s, j, y, d;
      //v: year, month, day, hour, minute, second, millis, zone hours, zone minutes
      v = new int[ 9 ];
      t = b[ o ];
      if ( t != 0x17 && t != 0x18 ) throw new SSLRuntimeException( SSLRuntimeException.WRONG_FORMAT );
      o = ckL( b, o, n );
      if ( t == 0x17 ) { m = 2; v[ 0 ] = 19; } else m = 4;
      s = 1; j = 0;
      do
      {  c = b[ o ];
         // UTCTime may omit seconds; a non-digit where they would start jumps straight to the
         // zone.
         if ( t == 0x17 && (j == 6 || j == 5 && (c < '0' || c > '9')) ) j = 7;
         // GeneralizedTime takes up to 3 fraction digits after '.' or ','; otherwise the
         // millisecond slot is skipped.
         if ( t == 0x18 && j == 6 ) { if ( c != '.' && c != ',' ) j++; else { m = 3; o++; } }
         // '+' sets the sign to -1 so the offset is subtracted to reach UTC, '-' keeps it
         // positive; 'Z' or any other character stops with zero offset.
         if ( j == 7 )
         {    if ( c == '+' ) s = -1;
              else if ( c != '-' ) break;
              o++;
         }
         while ( (c = b[ o ]) >= '0' && c <= '9' )
         {   v[ j ] = v[ j ]*10 + (c & 0x0F);
             o++;
             if ( --m <= 0 ) break;
         }
         while ( j == 6 && m-- > 0 ) v[ j ] *= 10;
         v[ j++ ] *= s;
         m = 2;
      } while ( j < 9 );
      // Two-digit years below 50 move to the next century: 49, read as 1949, becomes 2049.
      if ( t == 0x17 && v[ 0 ] < 1950 ) v[ 0 ] += 100;
      // January and February count toward the previous year, so the leap term y/4 - y/100 + y/400
      // includes this year's leap day only from March on; 719527 shifts the count so the Java
      // epoch's first day is day 0.
      y = v[ 0 ] + (v[ 1 ] <= 2? -1 :0);
      d = v[ 2 ] + M2D[ v[ 1 ] ] + (y/4 - y/100 + y/400) + v[ 0 ]*365 - 719527;
      // The signed zone hours and minutes are added to hour and minute before scaling to
      // milliseconds.
      return new Date( (((d*24L + v[ 3 ] + v[ 7 ])*60L + v[ 4 ] + v[ 8 ])*60L + v[ 5 ])*1000L + v[ 6 ] );
    }
    /**
     * Days before each month in a non-leap year, minus 1 so day 1 of a month adds nothing, indexed
     * 1 to 12: M2D[3] = 31 + 28 - 1.
     */
    static int[] M2D = { 0, -1, 30, 58, 89, 119, 150, 180, 211, 242, 272, 303, 333 };

    /**
     * Writes d backwards as a UTC time TLV ending at o and returns its start. p == 0x17, or p == 0
     * with a year below 2050, gives UTCTime with 13 content bytes YYMMDDHHMMSSZ; otherwise
     * GeneralizedTime with 15, whose first pair is the century.
     */
    static final int wTime( Date d, int p, byte[] b, int o )
    { TimeZone t; GregorianCalendar c; int i, l, a;
      // Falls back to a fixed zero-offset zone if the lookup yields null.
      if ( (t = TimeZone.getTimeZone( "UTC" ))  == null )
             t = new SimpleTimeZone( 0, "UTC" );
      c = new GregorianCalendar( t );
      c.setTime( d );
      a = c.get( Calendar.YEAR );
           if ( p == 0x17 || p == 0 && a < 2050 ) {p = 0x17; a %= 100; l = 13; i = 0;}
      else {p = 0x18; a /=100;             l = 15; i = -1;}
      o -= l+2;
      b[ o ] = (byte) p; b[ o+1 ] = (byte) l;
      for ( l = o; ; )
      {   l += 2;
          b[ l ] = (byte) (a/10+0x30); b[ l+1 ] = (byte) (a % 10+0x30);
          // i starts at -1 only for GeneralizedTime's century pair; after the seconds pair a 'Z'
          // closes the value.
          if ( ++i == CLDR.length ) { b[ l+2 ] = 'Z'; return o; }
          // Calendar months start at 0, hence the +1 at index 1; % 100 keeps each field to two
          // digits.
          a = (c.get( CLDR[ i ] ) + (i==1?1:0)) % 100;
      }
    }
    private static int[] CLDR = {Calendar.YEAR,Calendar.MONTH,Calendar.DAY_OF_MONTH,Calendar.HOUR_OF_DAY,Calendar.MINUTE,Calendar.SECOND};

    /**
     * Searches the Extensions SEQUENCE at o for the first entry whose OID hash equals id and
     * returns the content start of its value OCTET STRING, or 0 when none matches. n[1] receives
     * the critical BOOLEAN's content byte, or 0 when absent, so n needs two slots.
     */
    static int findExt( byte[] b, int o, int id, int[] n )
    { int d, e, c;
      d = ckL( b, o, n );  e = n[0];
      while ( d < e )
      {   c = ckL( b, d, n ); d = n[ 0 ];
          // d already points at the next entry, so continue skips this one.
          if ( rdOID( b, c, n ) != id ) continue;
          if ( b[ n[ 0 ] ] == 1 ) n[ 1 ] = b[ ckL( b, n[ 0 ], n ) ]; else n[ 1 ] = 0;
          return ckL( b, n[ 0 ], n );
      }
      return 0;
    }
}
