/*
 * Represents a certificate, a key pair or a certificate with its private key held on a PKCS#11
 * token, and performs private-key operations on the token. Constructors store the token objects.
 * For a bare key pair, the public key is rebuilt from its modulus and exponent attributes.
 * generateSignature and decrypt run an RSA PKCS#1 operation on the key's session while holding the
 * token's lock. encodePrivateKey reads the RSA components directly or, if the token refuses, wraps
 * the key under a temporary DES key and decrypts the result in software.
 */
package com.ibm.hod5sslight;

import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;

import java.math.BigInteger;

class SSLPKCS11Cert extends SSLCert {

  /**
   * pkcs11Key stays null when the object is built from a certificate alone; generateSignature,
   * decryptionCapability and encodePrivateKey test for that.
   */
  PKCS11Object pkcs11Cert, pkcs11Key;
  /**
   * Read once at construction, so later changes on the token are not seen.
   */
  boolean decrypt;

  SSLPKCS11Cert( SSLToken token, PKCS11Object pkcs11Cert, String label, byte[] x509Cert, PKCS11Object pkcs11Key ) {
  	super(x509Cert, null, label);
  	type= PRIVATE;
  	this.token= token;
  	this.pkcs11Cert= pkcs11Cert;
  	this.pkcs11Key= pkcs11Key;
  	this.decrypt= pkcs11Key.getBoolAttributeValue( 261 ); // decrypt attribute
  }

  SSLPKCS11Cert( SSLToken token, PKCS11Object pkcs11Cert, String label, byte[] x509Cert ) {
  	super(x509Cert, label);
  	this.token= token;
  	this.pkcs11Cert= pkcs11Cert;
  }

  /**
   * The SSLCert is built from the public key that publicKey rebuilds, so a key without a
   * certificate still has one.
   */
  SSLPKCS11Cert( SSLToken token, String label, PKCS11Object pkcs11Key ) {
  	super( publicKey(pkcs11Key), null, label );
  	type= KEY_PAIR;
  	this.token= token;
  	this.pkcs11Key= pkcs11Key;
  	this.decrypt= pkcs11Key.getBoolAttributeValue( 261 ); // decrypt attribute
  }
  
  /**
   * If reading the exponent throws anything, 65537 is used instead.
   */
  static CL3 publicKey( PKCS11Object key ) {
  	BigInteger[] c= new BigInteger[2];
  	c[0]= key.getBigIntegerAttributeValue( 288 ); // modulus
  	try { c[1]= key.getBigIntegerAttributeValue( 290 ); } // public exponent
  	catch ( Throwable t ) { c[1]= BigInteger.valueOf( 65537L ); }
  	byte [] kb= CL3.encodeKeyMaterial( c );
  	return CL3.importKey(CL3.SPKI, kb, 0, kb.length );
  }
  
  /**
   * True only when an algorithm is set, a private key exists and its decrypt attribute was true.
   */
  boolean decryptionCapability() {
  	return alg!=0 && pkcs11Key != null && decrypt;
  }
  
  /** Signs an octet string using the private key associated with <CODE>this</CODE>. If the <EM>scheme</EM> 
   *  specifies RSA amd contains a hash algorithm identifier in bits 0-2, a signature according to RSA PKCS#1 1.5 for the hash is returned. 
   *  Otherwise the string to be signed will be padded according to RSA PKCS#1 1.5 and the result be returned. 
   */
  public byte[] generateSignature(byte[] data, int off, int len, int scheme) {
    PKCS11Session s;
    if ( pkcs11Key != null ) {
      byte[] sig= new byte[ keyL ];
      if ( alg == RSA ) {
        // Only hash values 0..7 are handled; others fall through to WRONG_USAGE. A non-zero value
        // first replaces data with CL3.digest's DIGEST_INFO output; 0 signs data unchanged.
        int hashAlg= scheme&0xffff;
        if ( (hashAlg & ~7) == 0 ) {
          if ( hashAlg != 0 ) {
            data= CL3.digest(CL3.DIGEST_INFO|hashAlg, 0, data, off, len, null, 0 );
            off= 0;
            len= data.length;
          }
          synchronized(token) {
            s= pkcs11Key.getSession();
            s.signInit( 1, null, pkcs11Key ); // RSA PKCS#1 mechanism
            // off is reused to hold the signature length returned by sign.
            off= s.sign( data, off, len, sig, 0 );
          }
          // A shorter result is right-aligned with leading zeros so the signature is keyL bytes;
          // e.g. with keyL 128 and 127 returned, sig[0] becomes 0.
          if ( off < sig.length ) fill(sig, 0, off, sig);
          return sig;
        }
      } else throw new SSLRuntimeException( SSLRuntimeException.CERT_UNSUPPORTED );
    }
    throw new SSLRuntimeException( SSLRuntimeException.WRONG_USAGE );
  }

  public byte [] decrypt( int scheme, Object param, byte [] data, int off, int len ){
  	PKCS11Session s;
  	byte[] tmp= new byte[keyL];
  	// Only scheme 0 is served; the result is copied into an array of exactly the decrypted length.
  	if ( scheme == 0 ) {
      synchronized(token) {
        s= pkcs11Key.getSession();
        s.decryptInit( 1, null, pkcs11Key ); // RSA PKCS#1 mechanism
        len= s.decrypt( data, off, len, tmp, 0 );
      }
      byte[] dec= new byte[len];
      System.arraycopy( tmp, 0, dec, 0, len );
      return dec;
  	}
  	throw new SSLRuntimeException( SSLRuntimeException.WRONG_USAGE );
  }

  /**
   * Copies srclen bytes to the end of dst and zero-fills the front. Walking from the end lets src
   * and dst be the same array when data moves right. Example: srclen 3 into length 5 gives
   * 0,0,s0,s1,s2.
   */
  static void fill(byte [] src, int srcoff, int srclen, byte [] dst ){
  	int i= dst.length-1, j;
  	for ( j= srclen-1; i >= 0; i--, j-- ) {
  		dst[i]= j >= 0 ? src[srcoff+j] : 0;
  	}
  }

  public synchronized int addCRL( SSLCRL crl, boolean persistent, boolean diagnosis){
    // CRLs for token certificates are kept only in memory; a persistent add is refused.
    if ( persistent ) throw new SSLRuntimeException( SSLRuntimeException.WRONG_USAGE ); 
    return super.addCRL( crl, persistent, diagnosis);
  }
  
  public byte[] encodePrivateKey() throws SSLRuntimeException {
    if ( pkcs11Key == null || alg != RSA ) throw new SSLRuntimeException( SSLRuntimeException.WRONG_USAGE );
    synchronized(token) {
      try {
        byte[][] key= new byte[8][];
        // Reads the eight RSA components in keycomponents order; a token that forbids reading them
        // throws PKCS11Exception.
        for ( int i= 0; i < 8; i++ ) key[i]= pkcs11Key.getByteArrayAttributeValue( keycomponents[i] );
        return CL3.encodeKeyMaterial( key );
      } catch (PKCS11Exception pe) {
      	// Only code 17 leads to the wrap path; any other code propagates.
      	if ( pe.getCode() != 17 ) throw pe;
      	// key cannot be read directly: wrap it with a temporary DES key and unwrap it here
      	byte[] wrappedkeydata= new byte[2048];
      	PKCS11Object tmpkey= null;
        try {
          PKCS11Session s= pkcs11Key.getSession();
          // The temporary key is destroyed in finally, even if wrapping fails.
          tmpkey= s.createObject( tmpkeytypes, tmpkeyvalues );
          int n= s.wrapKey( 293, tmpkeydata, tmpkey, pkcs11Key, wrappedkeydata, 0 ); // DES CBC with padding
          CL3.des( CL3.desKey( tmpkeydata, 0, 8 ), CL3.DECRYPT, tmpkeydata, 0, wrappedkeydata, 0, wrappedkeydata, 0, n );
          // The last decrypted byte gives the padding length, which is cut off to leave the
          // unwrapped key.
          byte[] p8= new byte[n-wrappedkeydata[n-1]];
          System.arraycopy( wrappedkeydata, 0, p8, 0, p8.length );
          return p8;
        } finally {
          if ( tmpkey != null ) tmpkey.destroy();
        }
      }
    }
  
  }

  private static byte[] tmpkeydata= new byte[]{ 0x01, 0x23, 0x45, 0x67, (byte)0x89, (byte)0xab, (byte)0xcd, (byte)0xef };
  /**
   * Types and values are paired by index, so both arrays must keep the same length and order.
   */
  private static int[] tmpkeytypes= new int[]{ 0x0, 0x100, 0x1, 0x106, 0x11 };
  private static Object[] tmpkeyvalues= new Object[] {
  	PKCS11Object.SECRET_KEY, 
    PKCS11Object.DES, 
    PKCS11Object.FALSE, 
    PKCS11Object.TRUE, 
    tmpkeydata
  };

  // RSA attributes: modulus, public and private exponent, primes, exponents, coefficient
  private static int[] keycomponents={ 288, 
        										290, 
        										291, 
        										292, 
        										293, 
        										294, 
        										295, 
        										296 } ;


}
