package com.ibm.hod5sslight;

/** SSLName encapsulates access to issuer and subject DN's contained in X.509 certificates. 
* <P>SSLCert has methods to access extensions (if present). 
*/

public class SSLName {

  /** Object identifier for email address */
  public static final int EMAIL= 0xCC8300CB; 
  /** Object identifier for common name (CN=) */
  public static final int CN   =  0x4D474;
  /** Object identifier for serial number (SERIALNUMBER=) */
  public static final int SERIAL=  0x4D476;
  /** Object identifier for country (C=) */
  public static final int C    =  0x4D477;
  /** Object identifier for locality (L=) */
  public static final int L    =   0x4D478;
  /** Object identifier for state or province (ST=) */
  public static final int ST   =   0x4D479;
  /** Object identifier for street (STREET=) */
  public static final int STREET=  0x4D47A;
  /** Object identifier for organization (O=) */
  public static final int O    =   0x4D47B;
  /** Object identifier for organizational unit (OU=) */
  public static final int OU   =   0x4D47C;
  /** Object identifier for OctetString identifying (any of) the attributes above + value */
  public static final int X500_ATTR=  0x4D471;
  /** Object identifier for title (T=) */
  public static final int TITLE= 0x4D47D; 
  /** Object identifier for postal code (zip=) */
  public static final int ZIP  = 0x4D482; 

  byte[] x500;
  int off, end;

  /** Encapsulates DN's, for example, returned by SSLCert.getIssuerDN() or SSLCert.getSubjectDN(). */
  public SSLName(byte[] x500, int off, int len) {
    this.x500= x500;
    this.off= off;
    this.end= off+(len < 0 ? x500.length : len );
  }

  /** Creates SSLName object whose DN value parses to the string <TT>dn</TT>, 
  *   which can be used for searching.
  *   Velue of <TT>dn</TT> is expected to be
  *   a DN according to RFC822 (name and mail address) or X500 
  *   [C=ca/][DC=domain-component+][cn=mm]:value+,[L=locality/][ST=state/][O=org/][OU=org-unit/]
  *   For example <TT>"OU=users/SERIALNUMBER=ID10101"</TT>, which can be parsed using method getComponent.
  */
  public SSLName(String dn) {
    x500= PKI.x500Name(dn);
    end= x500.length;
  }

  /** Returns DN component, denoted by its object identifier. For example, SSLName instance <TT>X</TT> represents DN <TT>"C=DE, OU=users, OU=eCommerce, CN=Test"</TT>. The call
  * <TT>X.getComponent( SSLName.CN, 0 )</TT>
  * will return <TT>"Test"</TT> and <TT>X.getComponent( SSLName.OU, 1 )</TT> will return <TT>"eCommerce"</TT>.
  */
  public String getComponent( int oid, int idx ) { 
    int[] l= new int[1];
    int i= SSLCert.ckL( x500, off, l );
    int j, end= l[0];
    while ( i < end ) {
      j= SSLCert.ckL( x500, i, l );
      // step into a SET, otherwise skip over the attribute
      if ( x500[i] == 0x31 ) {
        i= j;
        continue;
      }
      i= l[0];
      if ( SSLCert.rdOID( x500, j, l) == oid ) {
        if ( --idx < 0 ) return SSLCert.rdStr(0, null, x500, l[0], l );
      }
    }
    return null;
  }

  /** Returns the DER encoding of the Issuer or Subject DN. */
  public byte [] encode() {
    byte [] name= new byte [end-off];
    System.arraycopy( x500, off, name, 0, name.length );
    return name;
  }

  /** Returns true if the DN encodings are identical, false otherwise. */
  public boolean equals( SSLName name ) {
    return name != null && ( (name.end-name.off) == (end-off) && CL3.cmp( x500, off, name.x500, name.off, end-off ) );
  }

  /** Returns the X.500 representation of the Issuer or Subject DN. */
  public String toString() {
    return PKI.x500Name( x500, off );
  }
}
