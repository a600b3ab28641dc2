package com.ibm.hod5sslight;

public class Extension {

  byte[] data;
  int extBeg;
  int oidBeg;
  int valBeg;
  int valEnd;
  boolean crit;
  String oidstr;
  Object obj;

  public boolean equals (Object ext) {
    if (ext != null && ext instanceof Extension) {
      int l;
      Extension x = (Extension) ext;
      return ((l = valEnd - extBeg) == x.valEnd - x.extBeg)
              && CL3.cmp(data, extBeg, x.data, x.extBeg, l);
    } else return false;
  } // equals

  public String oid ()
  { if (oidstr == null) oidstr = oid2str(null, data, oidBeg);
    return oidstr;
  } // oid

  public byte[] value() {
    byte[] v = new byte[valEnd-valBeg];
    System.arraycopy(data, valBeg, v, 0, valEnd-valBeg);
    return v;
  } // value

  public Object extendsObject()
  { return obj; }

  public byte[] encode() {
    byte[] e;
    System.arraycopy(data, extBeg, e = new byte[valEnd-extBeg], 0, e.length);
    return e;
  } //encode

  public boolean isCritical()
  { return crit; }

  public String toString() {
    StringBuffer buf = new StringBuffer();
    byte[] v = value();
    buf.append(oid()).append(": ASN#")
        .append(ASN1.toHex(v, 0, v.length));
    return buf.toString();
  } // toString

  boolean decode (int[] info)
  { return true; } // decode

  Extension() {}

  static String oid2str(StringBuffer buf, byte oid[], int oidbeg) {
    int i;
    int c;
    int v;
    StringBuffer b = (buf == null) ? new StringBuffer(64) : buf;
    int e = (i = oidbeg += 2) + oid[i-1];
    b.append((oid[i] & 0xFF) / 40);
    do {
      b.append('.');
      if (i == oidbeg) v = (oid[i++] & 0xFF) % 40;
      else {
      // decode a base 128 component, high bit marks continuation
        v = 0;
        do {
          v = (v << 7) | ((c = oid[i++]) & 0x7F);
        } while (c < 0 && i < e);
      }
      b.append(v);
    } while (i < e);
    if (buf == null) return b.toString();
    else return null;
  } // oid2str
  
  static byte[] str2oid(String s) {

  // allocate working area and initialize key variables
    byte[] buf = new byte[64];
    int i = -1;
    int j;
    int c;
    int n = s.length();
    int t;
    int k = -1;
    int v;

  // process while there are characters left
    while (++i < n) {

    // convert a series of decimal digits
      v = 0;
      j = i;
      while (true) {
        if ((c = s.charAt(i)) >= '0' && c <= '9')
          v = v*10 + (c - '0');
        else break;
        i++;
        if (i == n) {
          c = -1;
          break;
        }
      }

    // there must have been something, and the separator must
    // be a dot or end of string
      if ((c == -1 || c == '.') && j != i && v != 0) {

      // this is the first number. encode it specially
        if (k < 0) {
          k++;
          buf[k] = (byte) (40 * v);

        // this is the second number, manipulate with the first
        } else if (k == 0) {
          buf[k++] += v;

        // this is a following number, encode it in ASN format
        } else {
          t = 28;
          while (v >>> t == 0) t -= 7;
          while (t > 0) {
            buf[k++] = (byte) ((v >>> t) & 0x7F | 0x80);
            t -= 7;
          } // while - copy ASN object id information to string
          buf[k++] = (byte) (v & 0x7F);
        } // if -

      // invalid format
      } else throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
    } // while

  // build the final string, using ASN.1 format
    System.arraycopy(buf, 0, buf = new byte[k+2], 2, k);
    buf[0] = 0x06;
    buf[1] = (byte) k;

  // output
    return buf;
  } // str2oid

  void initExtension(String oid, boolean critical,
        byte[] buf, int start, boolean addSEQ) {
    ASN1[] args = ASN1.make(3);
    args[0].obj = oid;
    if (critical) args[1].obj = Boolean.TRUE;
    else args[1].obj = null;
    args[2].data = buf;
    args[2].beg = start;
    args[2].len = buf.length - start;
    buf = new byte[args[2].len + 64];
    start = ASN1.format(addSEQ ? "30(06[0&o]01?[1&b]04(30[2]))" : "30(06[0&o]01?[1&b]04[2])", buf, buf.length, args);
    int[] info = new int[2];
    ASN1.rdLen(buf, start, buf.length, info);
    oidstr = oid;
    crit = critical;
    data = buf;
    extBeg = start;
    oidBeg = info[0];
    // the value is the OCTET STRING's content, with the SEQUENCE header when addSEQ
    ASN1.scan("30(0601?04[2])", buf, start, -1, args);
    valBeg = args[2].beg;
    valEnd = buf.length;
  } // initExtension

} // Extension
