package com.ibm.hod5sslight;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

public class LDAP {

  public static final int PORT = 389;
  public static final int BASE = 2;
  public static final int SINGLE = 1;
  public static final int SUBTREE = 0;
  public static final int DEREF_IN_SEARCHING = 4;
  public static final int DEREF_FINDING_BASE = 8;
  public static final int DEREF_ALWAYS = 12;
  
  public static final int SUCCESS = 0;

  private Socket ldapSocket;
  private OutputStream ldapOut;
  private InputStream ldapIn;

  private int msgID;

//*************************** ASN.1 DER encoding support ******************

  private byte[] buffer = new byte[4096];

  private final int wTLV(int pos, int tag, int len, byte[] d) {

  // copy contents
    if (d != null) {
      if (len < 0) len = d.length;
      pos -= len;
      System.arraycopy(d, 0, buffer, pos, len);
    } else len = (len <= 0) ? 0 : len - pos;

  // compute length
    int i = pos;
    int l = len;
    do {
      buffer[--i] = (byte) l;
    } while ((l >>>= 8) > 0);
    if (len >= 128) buffer[--i] = (byte) (pos-i+127);

  // store tag
    buffer[--i] = (byte) tag;

  // return pointer
    return i;

  } // wTLV

  private final int wUTF8(int pos, int tag, String s) throws IOException
   { return wTLV(pos, tag, -1, s.getBytes("UTF8")); }

  private final int wInt(int pos, int tag, int v) {
    int i = pos;
    do { buffer[--i] = (byte) v; } while ((v >>>= 8) > 0);
    if (tag == 0x02 && buffer[i] < 0) buffer[--i] = 0;
    buffer[i-1] = (byte) (pos-i);
    buffer[i-2] = (byte) tag;
    return i-2;
  } // wInt

  private final int rTL(int pos, int tag) throws IOException {
    if (tag > 0 && (buffer[pos] & 0xFF) != tag) close("Bad LDAP message");
    int i;
    int n;
    if ((n = buffer[(i = pos+2)-1]) < 0) {
      int r = n & 0x7F;
      if (r > 4) close("Bad LDAP message");
      n = 0;
      while (--r >= 0) n = (n << 8) + (buffer[i++] & 0xFF);
      if (n < 0 || i + n < 0) close("Bad LDAP message");
    } // if
    nxtElem = i+n;
    return i;
  } // rTL

  private final int rInt(int pos, int tag) throws IOException {
    int v;
    int t;
    for (v = 0, t = rTL(pos, tag); t < nxtElem; t++)
     v = (v << 8) + (buffer[t] & 0xFF);
    return v;
  } // rInt

  private final byte[] rBA(int pos, int tag) throws IOException {
    pos = rTL(pos, tag);
    byte[] d = new byte[nxtElem-pos];
    System.arraycopy(buffer, pos, d, 0, d.length);
    return d;
  } // rBA


  private final String rUTF8(int pos, int tag) throws IOException {
    pos = rTL(pos, tag);
    return new String(buffer, pos, nxtElem-pos, "UTF8");
  } // rUTF8

  private int cntElems(int pos) throws IOException {
    int k = 0;
    int e = nxtElem;
    for (nxtElem = pos; nxtElem < e;) {
      rTL(nxtElem, -1);
      k++;
    } // for
    nxtElem = e;
    return k;
  } // cntElems

  private final String[] rUTF8s(int pos, int tag) throws IOException {
    int k;
    String[] a
     = new String[cntElems(k = rTL(pos, tag))];
    int e = nxtElem;
    nxtElem = k;
    for (k = 0; nxtElem < e;)
     a[k++] = rUTF8(nxtElem, 0x04);
    return a;
  } // rUTF8s

  private final byte[][] rBAs(int pos, int tag) throws IOException {
    int k;
    byte[][] a
     = new byte[cntElems(k = rTL(pos, tag))][];
    int e = nxtElem;
    nxtElem = k;
    for (k = 0; nxtElem < e;)
     a[k++] = rBA(nxtElem, 0x04);
    return a;
  } // rBAs

//************************* Protocol Basis ********************************

  private int protOp;
  private int resultCode;
  private String matchedDN;
  private String errorMessage;
  private String[] referral;
  private byte[] serverSaslCreds;

  private int msgEnd;      // indicates processed area of buffer
  private int rcvEnd;      // indicates received end of buffer
  private int appElem;     // indicates LDAPMessage pos. of APPLICATION data
  private int currElem;    // used by level 2 processing
  private int nxtElem;     // used by level 2 processing

//************************* helper routines for send/receive ***************

  final int setupSend(int n) throws IOException {

  // initialize result data fields
    resultCode = -1;
    matchedDN = null;
    errorMessage = null;
    referral = null;

  // clean buffer and housekeeping states
    rMsg(0, -1);

  // handle buffer so it fits needs
    if (buffer.length < n)
    buffer = new byte[n];

  // return buffer length
    return buffer.length;

  } // setupSend

  final synchronized void close(String msg) throws IOException {
    try {
      try {
        ldapOut.write(("\u0030\u0005\u0002\u0001" + (char) ((++msgID - 1) % 127 + 1) + "\u0042\u0000").getBytes("ISO8859_1"));
      } catch (UnsupportedEncodingException e) {
        ldapOut.write(("\u0030\u0005\u0002\u0001" + (char) ((msgID - 1) % 127 + 1) + "\u0042\u0000").getBytes());
      }
    } catch (Throwable t) {
    } // try
      
    try {
      ldapSocket.close();
    } catch (Exception e) {
    } // try
    ldapSocket = null;
    ldapIn = null;
    ldapOut = null;
    if (msg != null) throw new IOException(msg);
  } // close

  final int rMsg(int msgBeg, int mode) throws IOException {

  // send message and expect no response
    if (msgBeg > 0) {
      synchronized (this) {
        msgBeg = wInt(msgBeg, 0x02, ++msgID);
        msgBeg = wTLV(msgBeg, 0x30, buffer.length, null);
        ldapOut.write(buffer, msgBeg, buffer.length-msgBeg);
      }
      if (mode == -2) return 0;
    } // if

  // process the received message from server
    if (mode == -1 && msgEnd == rcvEnd) return 0;

  // scan for MesageID
    int j;
    do {

    // synchronize
      msgBeg = 0;
      int n = 0;

    // handle leftover data received from server
      if (msgEnd < rcvEnd) {
        n = rcvEnd - msgEnd;
        System.arraycopy(buffer, msgEnd, buffer, 0, n);
      } // if

    // process necessary reads
      int i;
      int l = -1;
      while (l == -1 || n < l) {

      // wait for data
        if (n < 5 || n < l) {
          if ((i = ldapIn.read(buffer, n, buffer.length-n)) <= 0)
           throw new EOFException("LDAP");
          n += i;
        } // if

      // get total length of LDAPMessage when header complete
        if (n < 5 || l != -1) continue;
        if (buffer[0] != 0x30) {
          l = -1;
          break;
        } // if
        msgBeg = rTL(0, 0x30);
        if (buffer.length < (l = nxtElem)) {
          byte[] newBuf = new byte[l];
          System.arraycopy(buffer, 0, newBuf, 0, n);
          buffer = newBuf;
        } // if
      } // while

      if (l == -1) close("Bad LDAP message");
      msgEnd = nxtElem;
      rcvEnd = n;

    // at the end of all, messageID must be second entry;
    // in cleanup mode received messages are discarded until none is left
    } while (mode == -1 ? msgEnd < rcvEnd : rInt(msgBeg, 0x02) != msgID);

  // result is only allowed in expect mode
    if (mode == -1) return 0;

  // process "encode" of the LDAP message
    protOp = buffer[j = appElem = nxtElem];
    j = rTL(j, mode);

  // process LDAPResult family
    if ((protOp & 0xE0) == 0x60
     && (0x100AAA2 & (1 << (protOp & 0x1F))) != 0) {
      msgBeg = nxtElem;

    // read LDAPResult, header only.
      resultCode = rInt(j, 0x0A);
      matchedDN = rUTF8(nxtElem, 0x04);
      errorMessage = rUTF8(nxtElem, 0x04);
      referral = (buffer[j = nxtElem] == -93) ? rUTF8s(j, -1) : null;
      j = nxtElem;
      nxtElem = msgBeg;
    } // if

  // remember parse position

    return currElem = j;

  } // rMsg

//*********************** returns LDAP bind result info ********************

  public int getResultCode() { return resultCode; }

  public String getMatchedDN() { return matchedDN; }

  public String getErrorMessage() { return errorMessage; }

  public String[] getReferral() { return referral; }

//************************* simple Bind helper routine *********************

  public int bind(int version, String name, byte[] simpleAuth) throws IOException {
    int e;
    int i = e = setupSend(128 + (simpleAuth == null ? 0 : simpleAuth.length) + 2 * name.length());
    i = wTLV(i, 0x80, (simpleAuth == null ? i : -1), simpleAuth);
    i = wUTF8(i, 0x04, name);
    i = wInt(i, 0x02, version);
    i = wTLV(i, 0x60, e, null);
    i = rMsg(i, 0x61);
    serverSaslCreds = (buffer[i] == -121) ? rBA(i, -1) : null;
    return resultCode;
  } // bind

//*************************** unbind helper routine ***********************

  public void unbind() throws IOException
   { close(null); }

//**************************** RFC 1960 search *****************************

  int parseFilter(String filter, int ptr) throws IOException {

  // allocate stack for opening filter braces
    int[] stack = new int[32];
    int sp = 0;

  // initialize key variables
    int fIdx = filter.length();
    int t = 0;

  // process filter string
    char c;
    char d;
  badFilter:
    try {
      if (filter.length() == 0) break badFilter;

    // preset filter with brackets
      if (filter.charAt(fIdx - 1) != ')') {
        filter = '(' + filter + ')';
        fIdx += 2;
      } // if

    // scan backwards looking for highest level expressions
      while (--fIdx >= 0) {

      // end of expression
        if (filter.charAt(fIdx) != ')') break badFilter;

      // remember position on the stack
        stack[sp++] = ptr;

      // setup scanning of expression between brackets
        int valueEnd = fIdx;

      // handle composite expression - continue
        if (filter.charAt(fIdx-1) == ')') continue;

      // locate beginning of single expression field
        while (filter.charAt(--fIdx) != '(');
        int attrEnd = fIdx;
        int attrBeg = fIdx + 1;
        int valueBeg = 0;
        int mrBeg = 0;
        int mrEnd = 0;
        boolean dn = false;

      // look for extensible match attribute field
        while ((c = filter.charAt(++attrEnd)) >= 'A' && c <= 'Z'
              || c >= 'a' && c <= 'z' || c >= '0' && c <= '9'
              || c == '-' || c == '.' || c == ';');

      // standard value handling
        d = filter.charAt((valueBeg = attrEnd+2) - 1);

        if (c == ':') {

        // handle dnattr
          if (d == 'd' && filter.charAt(valueBeg) == 'n'
              && filter.charAt(valueBeg+1) == ':') {
            dn = true;
            d = filter.charAt((valueBeg += 3) - 1);
          } // if

        // get over matching rule component
          if (d != '=') {
            mrEnd = valueBeg - 1;
            mrBeg = valueBeg - 1;
            while ((c = filter.charAt(++mrEnd)) >= 'A' && c <= 'Z'
                   || c >= 'a' && c <= 'z' || c >= '0' && c <= '9'
                   || c == '-' || c == '.');
            d = filter.charAt((valueBeg = mrEnd+2) - 1);
          } // if

          if (c == ':' && d == '=') t = 0xA9;
          else break badFilter;

        } else
         if (c == '=') {
          t = 0xA3;
          valueBeg--;

        } else
         if (d == '=') {
          if (c == '>') t = 0xA5;
          else
           if (c == '<') t = 0xA6;
          else
           if (c == '~') t = 0xA8;
          else break badFilter;
        } // if

      // reset to top because of mutlibyte UTF8 coding
        String attr = filter.substring(attrBeg, attrEnd);
        String value = filter.substring(valueBeg, valueEnd);

      // detect substring and present conditions
        if (t == 0xA3 && value.indexOf('*') >= 0)
         t = 0xA4;
        if (value.length() == 1 && t == 0xA4)
         t =  0x87;

        int j;
        int i;
        int b;  // decoded byte, later the substring choice tag
        byte[] filterBytes = value.getBytes("UTF8");
        int filterLen = filterBytes.length;

      // test to see if we really have escapes
        if (value.indexOf('\\') >= 0) {
          for (i = j = 0; i < filterBytes.length;) {

          // handle escapes specially
            if ((b = filterBytes[i++]) == 0x5C) {
              if ((i + 2) > filterBytes.length) break badFilter;
              b = 1;
              while (b < 256) {
                if ((c = (char) filterBytes[i++]) >= '0' && c <= '9')
                 b = b*16 + c - '0';
                else if (c >= 'A' && c <= 'F')
                 b = b*16 + c - 65 + 10;
                else if (c >= 'a' && c <= 'f')
                 b = b*16 + c - 97 + 10;
                else break badFilter;
              }
              b -= 256;
            } // if

            filterBytes[j++] = (byte) b;
          } // for

        // get the proper length now with escapes removed
          filterLen = j;
        } // if

      // substring type
        if (t == 0xA4) {
          i = filterLen;
          j = filterLen;
          b = 0x82;
          while (--i >= 0) {
            if (filterBytes[i] == '*') {
              j -= (i + 1);
              if (j > 0) {
                System.arraycopy(filterBytes, i+1, buffer, ptr-j, j);
                ptr = wTLV(ptr-j, b, ptr, null);
              } // if
              b = 0x81; // 81H
              j = i;
            } // if
          } // for
          if (j > 0)
           ptr = wTLV(ptr, 0x80, j, filterBytes);
          ptr = wTLV(ptr, 0x30, stack[sp-1], null);
          ptr = wUTF8(ptr, 0x04, attr);

        // extensible attribute
        } else if (t == 0xA9) {
          ptr = wInt(ptr, 0x84, dn ? 255 : 0);
          ptr = wTLV(ptr, 0x83, filterLen, filterBytes);
          if (attrBeg < attrEnd)
           ptr = wUTF8(ptr, 0x82, attr);
          if (mrBeg != 0)
           ptr = wUTF8(ptr, 0x81, filter.substring(mrBeg, mrEnd));

        // present
        } else if (t == 0x87) {
          byte[] a = attr.getBytes("UTF8");
          System.arraycopy(a, 0, buffer, ptr -= a.length, a.length);

      // standard
        } else {
          ptr = wTLV(ptr, 0x04, filterLen, filterBytes);
          ptr = wUTF8(ptr, 0x04, attr);
        } // if

        sp--;
        ptr = wTLV(ptr, t, stack[sp], null);

      // look for AND, OR, NOT
        while (fIdx > 0 && (c = filter.charAt(fIdx-1)) != ')') {
          if (c == '&') t = 0xA0;
          if (c == '|') t = 0xA1;
          if (c == '!') t = 0xA2;

        // bail out if nothing was written since the position was remembered
          if (ptr == stack[sp-1]) break badFilter;
          fIdx -= 2;
          if (filter.charAt(fIdx) != '(') break badFilter;
          ptr = wTLV(ptr, t, stack[--sp], null);
        } // while - enclosing AND, OR, NOT

      } // while - determining complete filter

    // leave if processing successful
      return ptr;

    } catch (IndexOutOfBoundsException e) {
      // assume anything else will fail
    } // try - makeing sure errors are handled

  // error messages
    throw new IllegalArgumentException("Bad LDAP filter (" + fIdx + ")");

  } // parseFilter

  public void search(String baseObject, int mode,
        int sizeLimit, int timeLimit, boolean typesOnly, String filter,
        String[] attributes) throws IOException {
    int n = 0;
    int j;
    int i;
    if (attributes != null) for (i = 0; i < attributes.length; i++)
     n += attributes[i].length() + 3;
    j = n = setupSend(128 + n + 4 * filter.length() + baseObject.length());
    if (attributes != null) for (i = 0; i < attributes.length; i++)
     j = wUTF8(j, 0x04, attributes[i]);
    j = wTLV(j, 0x30, n, null);
    j = parseFilter(filter, j);
    j = wInt(j, 0x01, typesOnly ? 255 : 0);
    j = wInt(j, 0x02, timeLimit);
    j = wInt(j, 0x02, sizeLimit);
    j = wInt(j, 0x0A, mode >> 2);
    j = wInt(j, 0x0A, 2 - (mode & 3));
    j = wUTF8(j, 0x04, baseObject);
    j = wTLV(j, 0x63, n, null);
    rMsg(j, -2);
  } // search

  public Object[] nextSearchResult() throws IOException {
    int s;
    int j;
    int k;
    Object[] a;
    rMsg(0, 0);

  // found an object, build result
    if (protOp == 0x64) {
      String s1 = rUTF8(currElem, 0x04);
      a = new Object[1 + 2 * cntElems(k = rTL(nxtElem, 0x30))];
      a[0] = s1;
      s = nxtElem;
      nxtElem = k;
      for (k = 1; nxtElem < s;) {
        a[k++] = s1 = rUTF8(rTL(nxtElem, 0x30), 0x04);
        a[k++] = (j = s1.indexOf(";binary")) > 0
               && (j + 7 == s1.length() || s1.charAt(j+7) == ';')
               ? (Object) rBAs(nxtElem, 0x31)
               : (Object) rUTF8s(nxtElem, 0x31);
      }
      return a;

  // referral
    } else if (protOp == 0x73) {
      return rUTF8s(appElem, 0x73);

  // done
    } else if (protOp == 0x65) {
      return null;
    } else throw new IOException("Illegal LDAP message: " + protOp);

  } // nextSearchResult

  public LDAP(Socket socket) throws IOException {
    ldapSocket = socket;
    ldapIn = socket.getInputStream();
    ldapOut = socket.getOutputStream();
  } // init
  
} // LDAP
