package com.ibm.hod5sslight;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;

/** Base64 lines and PKCS#7 SignedData, as used to sign JAR files. */
public class SMIME {

    private static final byte[] SHA1_ALG = ASN1.toByteArray("06052B0E03021A0500");
    private static final byte[] RSA_ALG = ASN1.toByteArray("06092A864886F70D0101010500");
    private static final byte[] DSA_ALG = ASN1.toByteArray("06072A8648CE380401");

    /**
     * Writes in[off..off+len) as base64 text at out[outOff], in lines of at most 76 characters,
     * each ended by CR LF. Returns the number of bytes written, the final CR LF included.
     */
    public static int base64encode(byte[] in, int off, int len, byte[] out, int outOff) {
        byte[] b = Base64.getMimeEncoder().encode(Arrays.copyOfRange(in, off, off + len));
        System.arraycopy(b, 0, out, outOff, b.length);
        out[outOff + b.length] = '\r';
        out[outOff + b.length + 1] = '\n';
        return b.length + 2;
    }

    /**
     * DER PKCS#7 SignedData over content, which is not embedded (detached signature): SHA-1, one
     * SignerInfo per signer (no authenticated attributes), certs as the certificate set. Only
     * b1 = b2 = false and o = null are supported.
     */
    public static byte[] encodeSignedData(byte[] content, SSLCert[] signers, SSLCert[] certs,
            boolean b1, boolean b2, Object o) {
        if (b1 || b2 || o != null) throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
        ASN1[] a = ASN1.make(10);
        ByteArrayOutputStream cs = new ByteArrayOutputStream(), si = new ByteArrayOutputStream();
        for (int i = 0; i < certs.length; i++) cs.write(certs[i].x509, 0, certs[i].x509.length);
        a[1].obj = Integer.valueOf(1);
        a[2] = new ASN1(SHA1_ALG);
        for (int i = 0; i < signers.length; i++) {
            SSLCert s = signers[i];
            a[6] = new ASN1(s.issuerName().encode());
            a[7] = new ASN1(s.serialNumber());
            a[8] = new ASN1(s.keyAlgorithm() == SSLCert.RSA ? RSA_ALG : DSA_ALG);
            a[9] = new ASN1(s.generateSignature(content, 0, content.length, SSLCert.SHA1));
            byte[] b = new byte[a[6].len + a[7].len + a[9].len + 64];
            int p = ASN1.format("30(02[1&j]30(X[6+]02[7])30[2]30[8]04[9])", b, -1, a);
            si.write(b, p, b.length - p);
        }
        a[0].obj = "1.2.840.113549.1.7.2";
        a[3].obj = "1.2.840.113549.1.7.1";
        a[4] = new ASN1(cs.toByteArray());
        a[5] = new ASN1(si.toByteArray());
        byte[] b = new byte[a[4].len + a[5].len + 64];
        int p = ASN1.format("30(06[0&o]A0(30(02[1&j]31(30[2])30(06[3&o])A0[4]31[5])))", b, -1, a);
        byte[] r = new byte[b.length - p];
        System.arraycopy(b, p, r, 0, r.length);
        return r;
    }
}
