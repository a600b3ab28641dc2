package com.ibm.hod5sslight;

/**
 * CRL entry of a CA directory: one issued CRL (full or delta). The on-disk layout (20-byte header,
 * CRL) is Directory's; this holds the values.
 */
public class RE {

  Directory dir;
  long thisUpdate;
  long nextUpdate;
  byte[] crl;
  int crlLen;
  long dbOffset;

  RE (Directory dir)
   { this.dir = dir; }

  public byte[] getCRL ()
   { return crl != null ? crl : dir.rdbTL.read(dbOffset + 20, null, 0, crlLen); }
}
