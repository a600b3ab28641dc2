package com.ibm.hod5sslight;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * DER scanner and formatter driven by format strings such as "30(06[0&o]16[1&a])", and the record
 * one captured element is kept in.
 * <pre>
 * item    := ':' | '*' [capture] | TAG ['?'] [capture] ['(' pattern ')']
 * TAG     := two hex digits | 'X' (any tag / tag taken from the argument)
 * capture := '[' n ( '&' o|a|u|s|j|b|B|n | '+' )? ']'
 * </pre>
 * A capture gets the content of the element (the whole TLV with '+'), and with '&amp;' its
 * converted value in obj. format writes the encoding so that it ends at the given offset and
 * returns its start, or a value below -1 when the buffer is too small.
 */
public class ASN1 {

    public int tag;
    public byte[] data;
    public int beg;
    public int len;
    public Object obj;

    public ASN1() {}

    public ASN1(byte[] d) {
        data = d;
        beg = 0;
        len = d.length;
    }

    /** Hash of the OID content, the same function as SSLCert.rdOID. */
    public int oidCRC() {
        int i = 0;
        for (int k = beg; k < beg + len; k++) i = (i >>> 16) + i * 61 + (data[k] & 0xFF);
        return i;
    }

    public static ASN1[] make(int n) {
        ASN1[] a = new ASN1[n];
        while (--n >= 0) a[n] = new ASN1();
        return a;
    }

    //------------------------------------------------------------------------
    //  Scan

    /** Decodes d[off..off+len) (a negative len means up to the end of d) into args. */
    public static void scan(String fmt, byte[] d, int off, int len, ASN1[] args) {
        scan(fmt, new int[1], d, off, len < 0 ? d.length : off + len, true, args);
    }

    // Scans one level of the pattern from fp[0] up to its ')' (consumed) or the end of fmt.
    // At the top level elements are checked against the array end, not the region end.
    private static void scan(String fmt, int[] fp, byte[] d, int p, int end, boolean top, ASN1[] args) {
        int[] info = new int[2];
        while (fp[0] < fmt.length()) {
            char c = fmt.charAt(fp[0]++);
            if (c == ')') return;
            if (c == ':') {
                fp[0] = skip(fmt, fp[0]);
                return;
            }
            int t = -1, n;
            if (c == '*') {
                if ((n = capture(fmt, fp)) >= 0) {
                    ASN1 a = arg(args, n);
                    a.data = d;
                    a.beg = p;
                    a.len = Math.max(0, end - p);
                    a.tag = p < end ? d[p] & 0xFF : 0;
                    a.obj = null;
                }
                p = Math.max(p, end);
                continue;
            }
            if (c != 'X') t = Integer.parseInt(fmt.substring(fp[0] - 1, ++fp[0]), 16);
            boolean opt = fp[0] < fmt.length() && fmt.charAt(fp[0]) == '?';
            if (opt) fp[0]++;
            char mode = fp[0] < fmt.length() && fmt.charAt(fp[0]) == '[' ? mode(fmt, fp[0]) : 0;
            n = capture(fmt, fp);
            boolean group = fp[0] < fmt.length() && fmt.charAt(fp[0]) == '(';
            if (group) fp[0]++;
            if ((opt ? p >= end : p >= (top ? d.length : end)) || (t >= 0 && (d[p] & 0xFF) != t)) {
                if (!opt) throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
                if (n >= 0 && args[n] != null) {
                    args[n].data = null;
                    args[n].obj = null;
                    args[n].beg = args[n].len = 0;
                }
                if (group) fp[0] = skip(fmt, fp[0]);
                continue;
            }
            rdLen(d, p, top ? d.length : end, info);
            int tg = d[p] & 0xFF;
            if (n >= 0) {
                ASN1 a = arg(args, n);
                a.tag = tg;
                a.data = d;
                a.beg = mode == '+' ? p : info[0];
                a.len = info[1] - a.beg;
                a.obj = mode > '+' ? decode(mode, tg, d, info[0], info[1] - info[0]) : null;
            }
            if (group) scan(fmt, fp, d, tg == 0x03 ? info[0] + 1 : info[0], info[1], false, args);
            p = info[1];
        }
    }

    private static ASN1 arg(ASN1[] args, int n) {
        return args[n] == null ? args[n] = new ASN1() : args[n];
    }

    // The conversion letter of the capture at i ('+' for a whole TLV, 0 for none).
    private static char mode(String fmt, int i) {
        char c = fmt.charAt(fmt.indexOf(']', i) - 1);
        return c == '+' ? '+' : fmt.charAt(fmt.indexOf(']', i) - 2) == '&' ? c : 0;
    }

    // Reads "[n...]" at fp[0] if there is one and returns n, else -1.
    private static int capture(String fmt, int[] fp) {
        if (fp[0] >= fmt.length() || fmt.charAt(fp[0]) != '[') return -1;
        int i = fp[0] + 1, k = i;
        while (Character.isDigit(fmt.charAt(k))) k++;
        fp[0] = fmt.indexOf(']', k) + 1;
        return Integer.parseInt(fmt.substring(i, k));
    }

    // Returns the index after the ')' that closes the level starting at i (or the end of fmt).
    private static int skip(String fmt, int i) {
        for (int depth = 0; i < fmt.length(); i++) {
            char c = fmt.charAt(i);
            if (c == '(') depth++;
            else if (c == ')' && --depth < 0) return i + 1;
        }
        return i;
    }

    private static Object decode(char conv, int tag, byte[] d, int off, int len) {
        switch (conv) {
        case 'o': {
            StringBuilder s = new StringBuilder();
            long v = 0;
            for (int k = off; k < off + len; k++) {
                v = (v << 7) | (d[k] & 0x7F);
                if (d[k] < 0) continue;
                if (s.length() == 0) s.append(v < 80 ? v / 40 : 2).append('.').append(v < 80 ? v % 40 : v - 80);
                else s.append('.').append(v);
                v = 0;
            }
            return s.toString();
        }
        case 'u':
            return new String(d, off, len, StandardCharsets.UTF_8);
        case 's':
            return new String(d, off, len, tag == 0x0C ? StandardCharsets.UTF_8
                    : tag == 0x1E ? StandardCharsets.UTF_16BE
                    : tag == 0x1C ? Charset.forName("UTF-32BE") : StandardCharsets.ISO_8859_1);
        case 'j': {
            int v = len > 0 ? d[off] : 0;
            for (int k = off + 1; k < off + len; k++) v = (v << 8) | (d[k] & 0xFF);
            return Integer.valueOf(v);
        }
        case 'b':
            return Boolean.valueOf(len > 0 && d[off] != 0);
        case 'B': {
            int v = 0;
            for (int k = 1; k < len && k <= 4; k++) v |= (d[off + k] & 0xFF) << (8 * (k - 1));
            return Integer.valueOf(v);
        }
        case 'n':
            return len == 0 ? BigInteger.ZERO : new BigInteger(d, off, len);
        default:
            return new String(d, off, len, StandardCharsets.ISO_8859_1);
        }
    }

    private static byte[] copy(byte[] d, int off, int len) {
        byte[] b = new byte[len];
        System.arraycopy(d, off, b, 0, len);
        return b;
    }

    //------------------------------------------------------------------------
    //  Format

    /**
     * Encodes args by fmt so that the encoding ends at end (-1: buf.length); returns its start, or
     * a value below -1 (nothing written) when it does not fit.
     */
    public static int format(String fmt, byte[] buf, int end, ASN1[] args) {
        if (end == -1) end = buf.length;
        if (end < 0) throw new ArrayIndexOutOfBoundsException(end);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        format(fmt, new int[1], args, out);
        int start = end - out.size();
        if (start < 0) return Math.min(start, -2);
        System.arraycopy(out.toByteArray(), 0, buf, start, out.size());
        return start;
    }

    private static void format(String fmt, int[] fp, ASN1[] args, ByteArrayOutputStream out) {
        int[] info = new int[2];
        while (fp[0] < fmt.length()) {
            char c = fmt.charAt(fp[0]++);
            if (c == ')') return;
            int t = -1;
            if (c != 'X') t = Integer.parseInt(fmt.substring(fp[0] - 1, ++fp[0]), 16);
            if (fp[0] < fmt.length() && fmt.charAt(fp[0]) == '?') fp[0]++;
            char mode = fp[0] < fmt.length() && fmt.charAt(fp[0]) == '[' ? mode(fmt, fp[0]) : 0;
            int n = capture(fmt, fp);
            boolean group = fp[0] < fmt.length() && fmt.charAt(fp[0]) == '(';
            if (group) fp[0]++;
            ASN1 a = n >= 0 ? args[n] : null;
            if (n >= 0 && (a == null || (mode > '+' ? a.obj == null : a.data == null))) {
                if (group) fp[0] = skip(fmt, fp[0]);
                continue;
            }
            if (a != null && a.data != null && mode <= '+' && a.beg < 0) throw new ArrayIndexOutOfBoundsException(a.beg);
            if (t < 0) t = a.tag;
            byte[] v;
            if (group) {
                ByteArrayOutputStream in = new ByteArrayOutputStream();
                if (t == 0x03) in.write(0);
                format(fmt, fp, args, in);
                v = in.toByteArray();
            } else if (mode > '+') {
                v = encode(mode, a.obj);
            } else if (a == null) {
                v = new byte[0];
            } else if (mode == '+') {
                if (c == 'X') {
                    out.write(a.data, a.beg, a.len);
                    continue;
                }
                rdLen(a.data, a.beg, a.beg + a.len, info);
                v = copy(a.data, info[0], info[1] - info[0]);
            } else {
                v = copy(a.data, a.beg, a.len);
            }
            out.write(t);
            int l = v.length, k = l < 0x80 ? 0 : l < 0x100 ? 1 : l < 0x10000 ? 2 : l < 0x1000000 ? 3 : 4;
            out.write(k > 0 ? 0x80 + k : l);
            while (--k >= 0) out.write(l >>> (8 * k));
            out.write(v, 0, v.length);
        }
    }

    private static byte[] encode(char conv, Object o) {
        switch (conv) {
        case 'o': {
            String[] p = ((String) o).split("\\.");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                long first = Long.parseLong(p[0]), v;
                if (p.length < 2 || first > 2 || first < 0) throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
                for (int i = 1; i < p.length; i++) {
                    v = i == 1 ? first * 40 + Long.parseLong(p[1]) : Long.parseLong(p[i]);
                    if (v < 0 || (i == 1 && first < 2 && v >= first * 40 + 40)) throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
                    int s = 0;
                    while ((v >>> (7 * (s + 1))) != 0) s++;
                    for (; s > 0; s--) out.write(0x80 | (int) (v >>> (7 * s)) & 0x7F);
                    out.write((int) v & 0x7F);
                }
            } catch (NumberFormatException e) {
                throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
            }
            return out.toByteArray();
        }
        case 'u':
            return ((String) o).getBytes(StandardCharsets.UTF_8);
        case 'j':
            return BigInteger.valueOf(((Integer) o).intValue()).toByteArray();
        case 'b':
            return new byte[] {(byte) (((Boolean) o).booleanValue() ? 0xFF : 0)};
        case 'B': {
            int v = ((Integer) o).intValue(), n = 4;
            while (n > 0 && ((v >>> (8 * (n - 1))) & 0xFF) == 0) n--;
            byte[] b = new byte[n + 1];
            for (int k = 0; k < n; k++) b[k + 1] = (byte) (v >>> (8 * k));
            if (n > 0) b[0] = (byte) Integer.numberOfTrailingZeros(b[n] & 0xFF);
            return b;
        }
        case 'n':
            return ((BigInteger) o).toByteArray();
        default:
            return ((String) o).getBytes(StandardCharsets.ISO_8859_1);
        }
    }

    //------------------------------------------------------------------------
    //  Other helpers

    /** Number of TLV elements in d[off..off+len) (a negative len means up to the end of d). */
    public static int cntElements(byte[] d, int off, int len) {
        int n = 0, end = len < 0 ? d.length : off + len;
        int[] info = new int[2];
        while (off < end) {
            off = rdLen(d, off, end, info);
            n++;
        }
        return n;
    }

    private static final String HEX = "0123456789ABCDEF";

    public static String toHex(byte[] d, int off, int len) {
        StringBuilder s = new StringBuilder(2 * len);
        for (int k = off; k < off + len; k++) s.append(HEX.charAt((d[k] >> 4) & 0xF)).append(HEX.charAt(d[k] & 0xF));
        return s.toString();
    }

    public static byte[] toByteArray(String hex) {
        return CL3.getBytes(hex);
    }

    /**
     * Reads the tag and length at off; the element must end by end. info[0] gets the content start,
     * info[1] the content end, which is also returned.
     */
    public static int rdLen(byte[] d, int off, int end, int[] info) {
        if (off < 0 || off + 2 > end) throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
        int p = off + 2, l = d[off + 1] & 0xFF;
        if (l >= 0x80) {
            int k = l - 0x80;
            if (k < 1 || k > 4 || p + k > end) throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
            for (l = 0; k > 0; k--) l = (l << 8) | (d[p++] & 0xFF);
        }
        if (l < 0 || l > end - p) throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
        info[0] = p;
        return info[1] = p + l;
    }

    /** The value of a string element's content (tag 4: one character per byte). */
    public static Object decodeObject(int tag, byte[] d, int off, int len) {
        return decode('s', tag, d, off, len);
    }
}
