package com.ibm.hod5sslight;

import java.io.UnsupportedEncodingException;
import java.util.Date;

public
class PKI
{

// ----------------------------------------------------------------------------
//                DER Encoding and Decoding of ASN1 elements

    static final
    byte[] ASN1_RSA = CL3.getBytes( "06092A864886F70D01010B0500" );

    static final
    byte[] ASN1_DSA = CL3.getBytes( "06072A8648CE3804030500" );

    static final
    byte[] emailOID = CL3.getBytes( "06092A864886F70D010901" );

    static final
    byte[] ituX500_OIDs = CL3.getBytes( "060A0992268993F22C6401" );


    static final
    byte[] generate(
        byte[] gen,
        int    beg,
        int    end,
        SSLCert signer )
    {
        beg = SSLCert.wTLV( gen, beg, 48, end - beg, null );

        byte[] sig;
        int    i;

        // sign: RSA with SHA-256, DSA with SHA-1 (the one digest SSLCert's DSA signing takes)
        System.arraycopy(
            sig = signer.generateSignature(
                gen, beg, end - beg,
                (signer.alg == SSLCert.RSA) ? SSLCert.SHA256 : SSLCert.SHA1 ),
            0,
            gen, i = gen.length - sig.length, sig.length );

        // wrap the signature as BIT STRING, prefix the signature algorithm
        i = SSLCert.wTLV( gen, -- i, 3, gen.length - i, null );
        i = SSLCert.wTLV(
            gen, i, 48,
            (signer.alg == SSLCert.RSA) ? 13 : 11,
            (signer.alg == SSLCert.RSA) ? ASN1_RSA : ASN1_DSA );

        System.arraycopy( gen, i, gen, end, gen.length - i );
        beg = SSLCert.wTLV( gen, beg, 48, (end += gen.length - i) - beg, null );

        System.arraycopy( gen, beg, sig = new byte[end - beg], 0, sig.length );
        return sig;
    }


    static final
    int wrInt(  int  v,
                byte[] buf,
                int  i )
    {
        int e = i;           // DER encoding of an int, written backwards
        int s = (v < 0) ? -1 : 0;

        do {
            buf[-- i] = (byte) v;
        } while( ((v >>= 8) != s) );
        if( ((buf[i] ^ s) < 0) ) {
            buf[-- i] = (byte) s;
        }
        buf[i - 1] = (byte) (e - i);    // length
        buf[i - 2] = 0x02;

        return i - 2;
    }


    public static final
    SSLCert x509Cert( SSLCert subject,
                      SSLCert signer,
                      byte[] subjectName,
                      byte[] serialNumber,
                      Date[] validity,
                      byte[] extensions,
                      String label )
        throws SSLRuntimeException
    {
        int j;

        if( (j = subject.type()) != SSLCert.KEY_PAIR &&
            (j != SSLCert.KEY || signer == null) ||
            (signer != null && signer.type() != SSLCert.PRIVATE) )
        {
            throw new SSLRuntimeException( SSLRuntimeException.WRONG_USAGE );
        }

        if( signer == null ) signer = subject;

        byte[] gen = new byte[4096];
        int    beg = 3072;

        // optional Extensions
        if( extensions != null && extensions.length > 0 )
        {
            int n = beg;

            System.arraycopy( extensions,
                              0,
                              gen,
                              beg -= extensions.length,
                              extensions.length );
            beg = SSLCert.wTLV( gen,
                                beg,
                                48,
                                n - beg,
                                null );
            beg = SSLCert.wTLV( gen,
                                beg,
                                0xA3,        // a3 xx
                                n - beg,
                                null );
        }

        // subject Public Key Info
        byte[] b;

        System.arraycopy( b = subject.encode(),
                          0,
                          gen, beg -= b.length, b.length );

        // Subject Name
        System.arraycopy( subjectName,
                          0,
                          gen,
                          beg -= subjectName.length,
                          subjectName.length );

        // Validity: NotBefore, NotAfter (X500 Time)
        beg = SSLCert.wTime( validity[0], 0, gen,
              SSLCert.wTime( validity[1], 0, gen, j = beg ) );

        // Validity -> TLV
        beg = SSLCert.wTLV( gen, beg, 48, j - beg, null );

        // Issuer Name
        System.arraycopy( (subjectName = (signer == subject)
                                           ? subjectName
                                           : signer.subjectName().encode()),
                          0,
                          gen, beg -= subjectName.length, subjectName.length );

        // Signature Algorithm
        beg = SSLCert.wTLV( gen,
                            beg,
                            48,
                            (signer.alg == SSLCert.RSA) ? 13 : 11,
                            (signer.alg == SSLCert.RSA) ? ASN1_RSA : ASN1_DSA );
        // Serial Number
        if( serialNumber == null )
        {
            CL3.msbf4( (int)(System.currentTimeMillis() & 0x7fffffff), serialNumber = new byte[4], 0 );
        }

        for( j = 0; serialNumber[j] == 0 && j < serialNumber.length - 1; j ++ ) ;

        System.arraycopy( serialNumber,
                          j,
                          gen,
                          beg -= (j = serialNumber.length - j),
                          j );

        if( gen[beg] < 0 )
        {
            gen[-- beg] = 0;    // the serial is positive: a set top bit needs a leading zero
            j ++;
        }

        beg = SSLCert.wTLV( gen, beg, 2, j, null );

        // version
        if( extensions != null )
        {
            beg = wrInt( 2, gen, beg );
            beg = SSLCert.wTLV( gen, beg, 0xA0,    // a0 xx  ! explicit
                                3,
                                null );
        }

        // generate and sign the "to be signed" (TBS) part, wrap it too
        byte[] cert = generate( gen, beg, 3072, signer );

        subject = new SSLCert( cert, label );

        if( signer.type == SSLCert.PRIVATE )
        {
            subject.signer = signer; // keep the issuing key
        }
        return subject;
    }


    public static final
    byte[] pkcs10( SSLCert subject,
                   byte[] subjectName,
                   byte[] attributes )
    {
        if( subject.type() != SSLCert.KEY_PAIR )
        {
            throw new SSLRuntimeException( SSLRuntimeException.WRONG_USAGE );
        }

        byte[] gen = new byte[4096];
        int    beg = 3072;

        // Attributes
        beg = SSLCert.wTLV( gen,
                            beg,
                            0xA0,
                            -1,
                            attributes );
        // subject Public Key Info
        byte[] b;

        System.arraycopy( b = subject.encode(),
                          0,
                          gen,
                          beg -= b.length,
                          b.length );

        // Subject Name
        System.arraycopy( subjectName,
                          0,
                          gen,
                          beg -= subjectName.length,
                          subjectName.length );

        // PKCS#10-Version: INTEGER 0, the value byte stays zero
        beg -= 2;
        gen[beg] = 1;
        gen[-- beg] = 2;

        // generate and sign the "to be signed" (TBS) part, wrap it too
        return generate( gen, beg, 3072, subject );
    }


    public static final
    Object[] verifyCertRequest( Object req )
        throws SSLRuntimeException
    {
        int[]    info = new int[1];
        Object[] r    = new Object[3]; // Subject Name [0], Key [1], Attrs [2]

        byte[] data = null;

        // must decode the given argument first
      decoded:
        {
          if( req instanceof String )
          {
            try
            {                           // try pure Base 64
                data = base64( (String)req );
                break decoded;
            }
            catch( Exception self ) {}

            try                         // ... or ASCII armor
            {
                byte[] dat;

                try
                {
                    dat = ((String)req).getBytes( "ISO8859_1" );
                }
                catch( UnsupportedEncodingException ucae )
                {
                    dat = ((String)req).getBytes();
                }

                if( (data = asciiArmor( dat, 0, null )) != null )
                {
                    break decoded;
                }
            }
            catch( Throwable self ) {}
          }
          else
          if( req instanceof byte[] )
          {
            data = (byte[]) req;    // malformed data should not cause an exception ...

            try
            {
                SSLCert.ckL( data, 0, info );
                if( info[0] == data.length )
                {            // already DER encoded
                    break decoded;
                }
            }
            catch( Exception self ) {}

            try                     // try pure Base 64
            {
                String s;

                try
                {
                    s = new String( (byte[]) req, "ISO8859_1" );
                }
                catch( UnsupportedEncodingException ucae )
                {
                    s = new String( (byte[]) req );
                }
                data = base64( s );
                break decoded;
            }
            catch( Throwable self ) {}

            try                     // ... or ASCII armor
            {
                if( (data = asciiArmor( (byte[]) req, 0, null )) != null )
                {
                    break decoded;
                }
            }
            catch( Exception self ) {}
          }
          throw new SSLRuntimeException( SSLRuntimeException.WRONG_FORMAT );
        }
        // at this point, DER encoded data are available

        try     // to decode the DER encoded certificate request
        {
            int tbsBeg;
            int i = SSLCert.ckL( data, (tbsBeg = SSLCert.ckL( data, 0, info )), info );
            int tbsLen = info[0] - tbsBeg;
            int spkiBeg;
            int spkiEnd;
            int j;
            byte[] b;

            if( data[i] == 2 )
            {                                                   // PKCS#10
                i = SSLCert.ckL( data, i, info );               // version (integer)
                i = SSLCert.ckL( data, j = info[0], info );     // subject name
                System.arraycopy(
                    data, j, b = new byte[info[0] - j], 0, b.length );
                r[0] = b;

                i = SSLCert.ckL( data, spkiBeg = info[0], info );   // public key
                if( data[spkiEnd = info[0]] == -96 )
                {  // attributes
                    i = SSLCert.ckL( data, spkiEnd, info );
                    System.arraycopy(
                       data, i, b = new byte[info[0] - i], 0, b.length );
                }
                else
                {
                    b = null;
                }
            }
            else
            if( data[i] == 48 )
            {                                                   // SPKAC
                SSLCert.ckL( data, spkiBeg = i, info );
                i = SSLCert.ckL( data, spkiEnd = info[0], info );  // challenge
                System.arraycopy(
                    data, i, b = new byte[info[0] - i], 0, b.length );
            }
            else
            {
                throw new SSLRuntimeException( SSLRuntimeException.WRONG_FORMAT );
            }

            if( b != null && b.length > 0 )
            {
                r[2] = b;
            }

            // extract and decode the public key
            System.arraycopy(
                data, spkiBeg, b = new byte[spkiEnd - spkiBeg], 0, b.length );

            SSLCert key = new SSLCert( b, null );

            // now verify the signature

            i = SSLCert.ckL( data, info[0], info );     // signature algorithm
            j = info[0];

            i = SSLCert.rdOID( data, i, info );
            if( i == -863830300 )
            {
                i = SSLCert.MD2;
            }
            else
            if( i == -863830298 )
            {
                i = SSLCert.MD5;
            }
            else
            if( i == -863830291 )
            {
                i = SSLCert.SHA256;
            }
            else
            if( i == -863830290 )
            {
                i = SSLCert.SHA384;
            }
            else
            if( i == -863830289 )
            {
                i = SSLCert.SHA512;
            }
            else
            {
                i = SSLCert.SHA1;
            }

            j = SSLCert.ckL( data, j, info ) + 1;     // skip the unused bits byte

            if( !(key.verifySignature(
                    data, tbsBeg, tbsLen,
                    i,
                    data, j, info[0] - j)) )
            {
                throw new SSLRuntimeException( SSLRuntimeException.WRONG_SIGNATURE );
            }

            r[1] = key;

            return r;
        }
        catch( SSLRuntimeException x )
        {
            throw x;
        }
        catch( Exception self ) {}

        throw new SSLRuntimeException( SSLRuntimeException.WRONG_FORMAT );
    }


    public static final
    byte[] spkac( SSLCert subject,
                  byte[] challenge )
    {
        if( subject.type != SSLCert.KEY_PAIR &&
            subject.type != SSLCert.PRIVATE )
        {
            throw new SSLRuntimeException( SSLRuntimeException.WRONG_USAGE );
        }

        byte[] gen = new byte[1024];
        int    beg = 512;

        // optional Challenge
        if( challenge == null || challenge.length == 0 )
        {
            beg -= 2;       // empty IA5String
            gen[beg] = 22;
        }
        else
        beg = SSLCert.wTLV( gen, beg, 22, challenge.length, challenge );

        // subject Public Key Info
        byte[] spki = CL3.exportKey( subject.pubKey, CL3.SPKI );

        System.arraycopy( spki, 0, gen, beg -= spki.length, spki.length );

        // generate and sign the TBS part, wrap it too
        return generate( gen, beg, 512, subject );
    }


// ----------------------------------------------------------------------------
//                ASCII Armor for Certificates & CRLs

    private static
    byte[] base64Alphabet = new byte[64];

    static {

        for( int i = 0; true; i ++ ) {

            base64Alphabet[i]      = (byte) (0x41 + i);
            base64Alphabet[i + 26] = (byte) (0x61 + i);
            if( i < 10 ) base64Alphabet[i + 52] = (byte) (0x30 + i);
            if( i >= 25 ) break;
        }
        base64Alphabet[62] = (byte) '+';
        base64Alphabet[63] = (byte) '/';
    }

    public static final
    String base64( byte[] d )
    {
        int k = 0;
        int n = d.length;
        int m = (n + 2) / 3 * 4;
        int e;

        StringBuffer buf = new StringBuffer( m );

        for( int i = e = 0; i < n; ) {

            e <<= 8;
            e += d[i ++] & 0xff;
            k += 8;

            while( k >= 6 ) {

                k -= 6;

                buf.append( (char) base64Alphabet[e >>> k & 0x3f] );
            }
        }

        if( k == 2 ) {

            buf.append( (char) base64Alphabet[(e & 3) << 4] );
            buf.append( '=' );
            buf.append( '=' );
        }
        else
        if( k == 4 ) {

            buf.append( (char) base64Alphabet[(e & 0xf) << 2] );
            buf.append( '=' );
        }
        return buf.toString();
    }


    public static
    byte[] base64( String s )
        throws IllegalArgumentException
    {
        int len = s.length();

        if( len % 4 != 0 ) {

            throw new IllegalArgumentException(
                "Illegal length of Base64 encoding: " + len + " (not n*4)" );
        }

        if( len == 0 ) {

            return new byte[0];
        }

        int i = 0;

        // count the padding, at most two '='
        while( s.charAt( len - i - 1 ) == '=' &&
               ++ i < 2 ) ;

        byte[] bin  = new byte[len / 4 * 3 - i];
        int    chr  = 0;
        int    byt  = 0;
        int    asc  = 0;
        int    acc  = 0;

        for( len -= i, i = 0; i < len; ) {

            asc  = s.charAt( i++ );

            if( asc >= 0x41 &&
                asc <= 0x5a ) {

                asc -= 0x41;
            }
            else
            if( asc >= 0x61 &&
                asc <= 0x7a ) {

                asc -= 0x47;
            }
            else
            if( asc >= 0x30 &&
                asc <= 0x39 ) {

                asc += 0x04;
            }
            else
            if( asc == 0x2b ) {

                asc  = 0x3e;
            }
            else
            if( asc == 0x2f ) {

                asc  = 0x3f;
            }
            else {
                throw new IllegalArgumentException(
                    "Illegal character in Base64 encoding: " +
                    s.charAt( i - 1 ) );
            }

            acc = (acc << 6) + asc;

            switch( (chr ++) % 4 ) {

                case 1:
                bin[byt ++] = (byte) ((acc & 0xfF0) >>> 4);
                break;

                case 2:
                bin[byt ++] = (byte) ((acc & 0x3fc) >>> 2);
                break;

                case 3:
                bin[byt ++] = (byte) acc;
                break;
            }
        }
        return bin;
    }


    public static
    String x500Name( Object x, int i )
        throws IllegalArgumentException
    {
        int[] j = new int[1];

        StringBuffer d = new StringBuffer();

        byte[] name;

        if( x instanceof SSLName )
        {
          name = ((SSLName) x).x500;
            i = ((SSLName) x).off;
        }
        else
        {
          name = (byte[]) x;
        }

        i = SSLCert.ckL( name, i, j );
        int m = j[0];

        String k = "";

        boolean s = false;  // RDN sequence, no ',' delimiter for first RDN

        while( i < m )
        {
            if( s )
            {
                k = "," + d + k;
                d.setLength( 0 );
            }

            i = SSLCert.ckL( name, i, j );
            int l = j[0];

            boolean p = false;  // RDN set, no '+' delimiter before first val

            while( i < l )
            {
              if( p )
              {
                d.append( '+' );
              }
              if( name[i] != 0x30 ) break;
              i = SSLCert.ckL( name, i, j );
              if( name[i] != 6 ) break;   //  must be OID
              i = SSLCert.ckL( name, i, j );
              String a;
              int r;

              if( (r = j[0] - i) == 3 &&  // X500 4.* attributes
                  name[i] == 0x55 &&
                  name[i + 1] == 0x04 &&
                  (r = name[i + 2] & 0xff) < x254i.length &&
                  (a = x254i[r]) != null )
              {
                d.append( a );
                r = -1;
              }
              else
              if( r == 9 &&   // emailOID
                  CL3.cmp( emailOID, 2, name, i, 9 ) )   // OID payload from i2 on!
              {
                d.append( "EMAIL" );
                r = -1;
              }
              else
              if( r == 10 &&   // ITU X500 attributes
                  CL3.cmp( ituX500_OIDs, 2, name, i, 9 ) )
              {
                int a9 = name[i + 9];

                r = -1;
                if( a9 == 1 )
                {
                  d.append( "uid" );
                }
                else
                if( a9 == 3 )
                {
                  d.append( "mail" );
                }
                else
                if( a9 == 25 )
                {
                  d.append( "dc" );
                }
                else
                {
                  r = 10;
                }
              }
              if( r >= 0 )   // unknown OIDs in dot notation
              {
                d.append( (r = name[i]) / 40 );
                d.append( '.' );
                d.append( r % 40 );
                for( r = 0;
                     ++i < j[0]; )
                {
                  r = (r << 7) + (name[i] & 0x7F);
                  if( name[i] >= 0 ) { // continuation bit not set? add element
                    d.append  ( '.' );
                    d.append  ( r );
                    r = 0;
                  }
                }
              }
              d.append( '=' );
                SSLCert.rdStr( 1, d, name, j[0], j );
                i = j[0];
                p = true;
            }

            s = true;
        }

        if( i < m )
        {
            throw new IllegalArgumentException( "Cannot decode X.500 name" );
        }

        return "" + d + k;
    }



    public static
    byte[] x500Name( String x500Name )
    {
        byte[] data = new byte[x500Name.length() * 2 + 100];   // includes beg SEQ & Sets
        int[] k = { data.length };              // pos of end of name
        int i = parseX500Name( data, x500Name, 0, k );
        i = SSLCert.wTLV( data, i, 0x31, k[0] - i, null );
        int j = i;
        i = SSLCert.wTLV( data, i, 0x30, data.length - i, null );

        // crop
        byte[] d = new byte[data.length - i];

        int off = d.length;

        System.arraycopy( data, i, d, 0, j - i );
        for( ; j < data.length; )
        {
            SSLCert.ckL( data, j, k );
            off -= (k[0] - j);
            System.arraycopy( data, j, d, off, (k[0] - j) );
            j = k[0];
        }
        return d;
    }

    //  helper, value of a digit or letter (0..35), -1 otherwise
    static
    final int digitValue( int c )
    {
        return (c >= '0' && c <= '9')
                   ? c - '0'
                   : (c >= 'a' && c <= 'z')
                      ? c - 'a' + 10
                      : (c >= 'A' && c <= 'Z')
                         ? c - 'A' + 10
                         : -1;
    }

    private static
    final
    int skpWsp( String d, int j )   // skip whitespace
    {
        int l = d.length();
        char n;

        for( ; j < l &&
            ((n = d.charAt( j )) == ' ' ||
            n == 0xA ||
            n == 0xD); ) j ++;

        return j;
    }

    // parses one attribute and, recursively, the rest of the name; writes DER backwards from k[0]
    private static
    final
    int parseX500Name( byte[] data, String s, int pos, int[] k )
    {
        int  end = s.length();
        char c   = 0;
        int  vn  = 0;       // number of value characters
        int  kt  = 0;       // key type: 0 dotted OID, 1 attribute name

        if( (pos = skpWsp( s, pos )) >= end )
        {
            return k[0];
        }

      syntax:
        {
          int kb;
          int ke;

          if( (s.indexOf( '.', pos ) & 0x7fffffff) < s.indexOf( '=', pos ) )
          {                                                         // dotted OID key
              if( "OID.".regionMatches( true, 0, s, pos, 4 ) )
              {
                  pos += 4;
              }
              kb = pos;
              pos --;
              while( true )
              {
                  int dotpos = ++ pos;
                  for( ; pos < end && (c = s.charAt( pos )) >= '0' && c <= '9'; pos ++ ) ;
                  if( dotpos == pos ) break syntax;
                  if( pos >= end ||
                      s.charAt( pos ) != '.' )
                  {
                      ke = pos;
                      break;
                  }
              }
          }
          else
          {                                                         // attribute name key
              int i = kb = pos;

              while( pos < end &&
                     ((c = s.charAt( pos )) >= 'A' && c <= 'Z' ||
                      c >= 'a' && c <= 'z' ||
                      c >= '0' && c <= '9' ||
                      c == ' ') )
              {
                  pos ++;
                  if( c != ' ' &&
                      c != '\t' ) i = pos;                          // trailing blanks are not part of the key
              }
              ke = i;
              if( i == kb ) break syntax;
              kt = 1;
          }

          if( (pos = skpWsp( s, pos )) >= end ||
              s.charAt( pos ) != '=' ) break syntax;

          if( (pos = skpWsp( s, pos + 1 )) >= end ) break syntax;

          int vt;       // '#' for hex encoded DER, else 1 PrintableString, 2 BMPString
          int vb;
          int ve;

          if( (vt = s.charAt( pos )) == '#' )
          {
              vb = ++ pos;
              for( ; pos < end &&
                     digitValue( s.charAt( pos ) ) >= 0; ) pos ++;
              ve = pos;
              if( pos == vb ||
                  ((ve - vb) & 1) != 0 ) break syntax;
          }
          else
          {
              if( vt == '"' ) {
                  pos ++;
              }
              int last = vb = pos;
              int st   = 1;

              vn = 0;
              while( pos < end &&
                     ((c = s.charAt( pos )) != vt && vt == '"' ||
                      vt != '"' &&
                      c != ',' &&
                      c != ';' &&
                      c != '+' &&
                      c != '\r' &&
                      c != '\n') )
              {
                  boolean quoted;

                  if( c == '\\' ) {
                      if( ++ pos >= end ) break syntax;
                      if( digitValue( c = s.charAt( pos ) ) >= 0 ) {
                          if( ++ pos >= end ||
                              (c = (char) digitValue( s.charAt( pos ) )) < '\0' ) break syntax;
                          c |= digitValue( s.charAt( pos - 1 ) ) << 4;
                      }
                      quoted = true;
                  }
                  else {
                      quoted = vt == '"';
                  }
                  if( c < ' ' || c > '~' ||
                      (c & 0xffe0) == 0x20 &&
                      (0x83fffb81 & (1 << (c - 0x20))) == 0 ||
                      (c & 0xffc0) == 0x40 &&
                      (0x07fffffe & (1 << ((c & 0x5f) - 0x40))) == 0 ) {
                      st = 2;       // not printable, use BMPString
                  }
                  vn ++;
                  pos ++;
                  if( !quoted &&
                      (c == ' ' || c == '\t') ) continue;
                  last = pos;
              }
              if( last < pos ) {
                  // trailing whitespace, unquoted, is ignored
                  vn -= pos - last;
              }
              ve = last;
              if( vt == '"' ) {
                  if( pos >= end ) break syntax;
                  pos ++;
              }
              vt = st;
          }

          int i;

          if( (pos = skpWsp( s, pos )) < end )   // delimiter
          {
              if( (c = s.charAt( pos )) != ',' &&
                  c != ';' &&
                  c != '+' ) break syntax;

              i = parseX500Name( data, s, pos + 1, k );

              if( c != '+' ) {
                  if( (k[0] - i) == 0 ) break syntax;
                  i = k[0] = SSLCert.wTLV( data, i, 0x31, k[0] - i, null );
              }
          }
          else {
              i = k[0] = data.length;
          }

          int e = i;
          int j;

          if( vt == '#' )
          {
              int p = i -= (ve - vb) / 2;

              for( vt = 1; vb < ve; )
              {
                  c = s.charAt( vb ++ );
                  if( (vt = (vt << 4) + (c <= '9' ? c - 0x30 : c <= 'Z' ? c - 0x37 : c - 0x57)) > 255 ) {
                      data[p ++] = (byte) vt;
                      vt = 1;
                  }
              }
          }
          else
          {
              j = i -= vt * vn;
              while( vb < ve ) {
                  if( (c = s.charAt( vb ++ )) == '\\' && // escape
                      digitValue( c = s.charAt( vb ++ ) ) >= 0 ) {
                      c = (char) ((digitValue( c ) << 4) + digitValue( s.charAt( vb ++ ) ));
                  }
                  if( vt == 2 ) {
                      data[j ++] = (byte) (c >>> 8);
                  }
                  data[j ++] = (byte) c;
              }
              i = SSLCert.wTLV( data,
                                i,
                                (vt == 1) ? 0x13 : 0x1e,
                                j - i,
                                null );
          }

          if( kt == 0 )
          {
              j = i;
              while( true )
              {
                  vt = 0;
                  ve = 1;
                  while( -- ke >= kb &&
                         (c = s.charAt( ke )) != '.' )
                  {
                      vt += ve * (c - 0x30);
                      ve *= 10;
                  }
                  if( ke < kb )
                  {                     // first two arcs share one byte
                      data[i] += vt * 40;
                      i = SSLCert.wTLV( data, i, 6, j - i, null );
                      break;
                  }
                  data[-- i] = (byte) (vt & 0x7f);
                  while( (vt >>>= 7) > 0 )
                  {
                      data[-- i] = (byte) ((vt & 0x7f) | 0x80);
                  }
              }
          }
          else
          {
              for( vt = 0; kb < ke; )
              {
                  if( (c = s.charAt( kb ++ )) >= 'A' &&
                      c <= 'Z' )
                  {
                      c += 0x20;
                  }
                  vt = vt * 31 + c;
              }

              byte[] oid = null;
              j = -1;
              // hash of the lower-cased key -> attribute number, from 256 on in the ITU X.500 arc
              switch( vt )
              {
case -1526061385: j = 45; break;
case -905839116:
case 999920189:  j = 5;  break;
case -891990013: j = 9;  break;
case -696098976: j = 46; break;
case 99:         j = 6;  break;
case 108:        j = 7;  break;
case 111:        j = 10; break;
case 3179:       j = 3;  break;
case 3199:       j = 281;break;
case 3303:
case 1470000008: j = 42; break;
case 3558:       j = 11; break;
case 3675:       j = 4;  break;
case 3681:       j = 8;  break;
case 115792:     j = 257;break;
case 120609:
case 2012106040: j = 17; break;
case 3343799:    j = 259;break;
case 3373707:    j = 41; break;
case 83231378:   j = 44; break;
case 96619420:   oid = emailOID;
                 if( data[i] == 0x1e && vn > 0 )  // written as BMPString: keep one byte a character
                 {
                     for( j = vn; -- j >= 0; ) data[e - vn + j] = data[e - 2 * (vn - j) + 1];
                     i = SSLCert.wTLV( data, e - vn, 0x16, vn, null );
                 }
                 data[i] = 0x16;  // ASN.1 IA5 string
                 break;
case 110371416:  j = 12; break;
case 269062575:  j = 43; break;
case 877226372:  j = 65; break;
default:         break syntax;
              }

              if( j >= 0 )
              {
                  oid = (j < 256)
                               ? x500AttrOids
                               : ituX500_OIDs;

                  data[-- i] = (byte) (j & 0xff);
              }

              j = oid.length;
              System.arraycopy( oid, 0, data, i -= j, j );
          }

          return SSLCert.wTLV( data, i, 0x30, e - i, null );
        }

        throw new IllegalArgumentException( "Cannot parse X.500 name" );
    }


    private static
    int readTagLength(
       byte[] data,
          int j,
          int[] cl,
          int ci  ) {

        int n = data[j ++];

        if( n < 0 ) {       // long form of the length

            int l = n & 127;

            for( n = 0; l-- > 0; ) {

                n = (n << 8) | (data[j++] & 0xff);
            }
        }
        cl[ci] = j;

        return j + n;
    }


    private static
    int vrfyTags( byte[] asn, int j, int[] tl, int i, int e )
    {
        for( ; i < e; ) {

            if( (asn[j] & 0xff) != (tl[i] & 0xff) ) {

                if( tl[i] < 256 ) return -1;
                tl[i ++] = -1;      // optional tag absent
                continue;
            }
            j = readTagLength( asn, j + 1, tl, i ++ );
        }

        return j;
    }




    private static
    int[] x509TagTemplate;

    private static
    int isX509( byte[] asn, int j, boolean cert )
    {
        int[] tl = new int[x509TagTemplate.length];
        int   m  = readTagLength( asn, j, tl, 0 );
        int   t;

        j = tl[0];

        System.arraycopy( x509TagTemplate, 0, tl, 0, tl.length );

        if( vrfyTags( asn, j, tl, 0, 3 ) != m ||
            asn[tl[1]] != 0x06 ) return -1;

        if( cert ) {

            if( vrfyTags( asn, tl[0], tl, 3, 10 ) < 0 ||
                ((t = tl[3]) != -1 && asn[t] != 0x02) ||
                asn[tl[5]] != 0x06 ||
                ((t = asn[tl[7]]) != 0x17 && t != 0x18) ) return -1;
            if( vrfyTags( asn, tl[9], tl, 10, 12 ) < 0 ||
                asn[tl[10]] != 0x06 ) return -1;
        }
        return m;
    }


    public static
    String asciiArmor(
        byte[]   data,
        String   tag   ) {

        StringBuffer buf = new StringBuffer();
        String       txt = base64( data );

        buf.append( "-----BEGIN " );
        buf.append( tag );
        buf.append( "-----\r\n" );

        int n = txt.length();

        for( int i = 0; i < n; i += 64 ) {
            int m = Math.min( i + 64, n );
            for( int j = i; j < m; ) buf.append( txt.charAt( j ++ ) );
            buf.append( "\r\n" );
        }

        buf.append(   "-----END " );
        buf.append( tag );
        buf.append( "-----\r\n" );

        return buf.toString();
    }



    public static
    final
    byte[] asciiArmor( byte[] asc,
                       int    j,
                       int[]  k )
    {
        try
        {
            int m = CL3.msbf4( asc, j );    // the last four bytes read

            for( j += 4;
                 m != 0x2D2D2D2D ||         // "----", followed by "-BEGIN "
                   CL3.msbf4( asc, j ) != 0x2D424547 ||
                   CL3.msbf( asc, j + 4, 3 ) != 0x494E20;
                 m = (m << 8) + (asc[j ++] & 0xff) ) ;

            j += 7;             // the tag follows "-----BEGIN "

            int c = j;

            while( asc[j ++] != 0xA ) ;  // skip trailing rest of tag

            if( k != null &&
                k.length > 2 ) {

                k[1] = c;
                k[2] = j - ((asc[j - 2] == 0xd) ? 7 : 6);
            }

            StringBuffer txt = new StringBuffer( asc.length - j );

            // up to "\n-----END "
            while( (c = asc[j ++]) != 0xA ||
                   CL3.msbf4( asc, j ) != 0x2D2D2D2D ||
                   CL3.msbf4( asc, j + 4 ) != 0x2D454E44 ||
                   CL3.msbf( asc, j + 8, 1 ) != 0x20 ) {

                if( c == 0x20 ||
                    c == 0xd  ||
                    c == 0xA  ) continue;

                txt.append(  (char) c );
            }

            if( k != null ) k[0] = j + 16;

            return base64( txt.toString() );
        }
        catch( Exception x ) {}

        return null;
    }


// ----------------------------------------------------------------------------
//                Locating & return a Java cert/revlist [] for any input

    static
    Object[] findX509(
        byte[] data )
    {
        Object[] ccs = new Object[8];
        int[]    k   = new int[1];
        int      n   = 0;

        while( true ) {

            int    j = k[0];
            byte[] asc;

            if( (asc = asciiArmor( data, j, k )) == null &&
                j > 0 ) break;          // no further armored block

            if( asc == null ) asc = data;   // not armored, search the raw data

            int i = 0;
            int l = asc.length;

            while( i < l ) {

              conditions: {
                try {
                  if( asc[i] != 0x30 ) break conditions;

                  boolean cert = true;
                  int     m;
                  byte[]  b;

                  if( (m = isX509( asc, i + 1, true )) <= 0 ) {
                      cert = false;
                      if( (m = isX509( asc, i + 1, false )) <= 0 ) break conditions;
                  }
                  if( i == 0 &&
                      m == asc.length ) {

                      b = asc;
                  }
                  else {
                      System.arraycopy(
                          asc,
                          i,
                          b = new byte[m - i],
                          0,
                          b.length );
                  }
                  if( n >= ccs.length )
                  {
                      Object ccy[] = new Object[n + 32];
                      System.arraycopy( ccs, 0, ccy, 0, n );
                      ccs = ccy;
                  }
                  try
                  {
                    ccs[n ++] = (cert)
                                    ? (Object) new SSLCert( b, null )
                                    : (Object) new SSLCRL( b );
                    i = m;
                    continue;
                  }
                  catch( Exception self ) {}
                }
                catch( Exception self )
                {}
              }
              i ++;
            }
            if( asc == data ) break;
        }

        return (n == 0) ? null : ccs;
    }


    public static
    SSLCert[] certReqReply(
        byte[]   data )     // returns all certificates found, null if none
    {
        Object[]  o = findX509( data );
        SSLCert[] c = null;
        int       n = 0;

        if( o != null ) {
            for( int i = 0, m = o.length; i < m; ) {
                if( o[i] != null &&
                    (o[i] instanceof SSLCert) ) {
                    if( c != null ) c[n]   = (SSLCert) o[i];
                                                 n ++;
                }
                if( ++ i == m ) {
                    if( c != null ) break;
                    c = new SSLCert[n];
                        n = i = 0;
                }
            }
        }

        return (c == null ||
                c.length == 0) ? null : c;
    }




// ----------------------------------------------------------------------------
//                X.500 names

    private static
    final
    byte[] x500AttrOids = new byte[] { 0x06, 0x03, 0x55, 0x04 };

    static
    final
    String[] x254i;

    static {

        String m;

        int i;
        int j;
        int k;
        int l;
        int n;

        x254i = new String[66];

        for( j = 0; j < 2; j ++ ) {

            m = (j == 0)
                    ? "CN|SN|serialNumber|C|L|ST|STREET|O|OU|TITLE|||||postalCode|"
                    : "name|givenName|initials|generationQualifier|x500UniqueIdentifier|dnQualifier|";

            for( k = (j == 0) ? 3 : 41, i = 0; i < m.length(); ) {

                if( i < (l = m.indexOf( '|', i )) ) {

                    x254i[k] = m.substring( i, l );
                }
                i = l + 1;
                k ++;
            }
        }
        x254i[65] = "pseudonym";

        // tag template for isX509
        m = "00\u0003\u01A0\u0002000000\u0003";
        i = 0;
        n = m.length();
        x509TagTemplate = new int[12];
        do {
            x509TagTemplate[i] = m.charAt( i );
        } while( ++ i < n );
   }

}
