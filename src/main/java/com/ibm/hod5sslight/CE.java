package com.ibm.hod5sslight;

/**
 * Certificate entry of a CA directory. The on-disk layout (50-byte header, attributes, password,
 * certificate) is Directory's; this holds the values.
 */
public class CE {

  Directory dir;
  int flags;
  long revokedSince;
  long notBefore;
  long notAfter;
  long keyHash;
  long uAttrHash;
  byte[] attributes;
  byte[] password;
  byte[] cert;
  int certLen;
  long dbOffset;

  CE (Directory dir)
   { this.dir = dir; }

  // revokedSince holds the CRLReason in its top byte and the revocation time below it.
  static long encodeRevocation (int reason, long time)
   { return ((long) reason << 56) | time; }

  public long revocationTime ()
   { return revokedSince & 0xFFFFFFFFFFFFFFL; }

  public int revocationReason ()
   { return (int) (revokedSince >>> 56); }

  public byte[] getCert ()
   { return cert != null ? cert
       : dir.cdbTL.read(dbOffset + 50 + attributes.length + password.length, null, 0, certLen); }
}
