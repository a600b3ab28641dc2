/*
 * Builds and describes key identifier extensions. One form is a plain OCTET STRING identifier,
 * taken either from given bytes or from a certificate's encoded public key. The other is a
 * SEQUENCE that wraps such an identifier with an optional issuer and serial number. Decoding keeps
 * no fields, so toString reads the stored value bytes directly.
 */
package com.ibm.hod5sslight;

public class XKeyIdentifier extends Extension {

    /** Key Identifier Extensions have no fixed internal fields. **/
    boolean decode(int[] info) {
        return true;
    }

    XKeyIdentifier() {
    }

    /**
     * Null and any other type are unequal; another XKeyIdentifier is compared by the Extension
     * comparison.
     */
    public boolean equals(Object o) {
        return o == null || !(o instanceof XKeyIdentifier) ? false : super
                .equals(o);
    }

    public String toString() {
        String oid = oid();
        return oid
                + " ("
                + ((oid.equals("2.5.29.14")) ? "Subject" : (oid
                        .equals("2.5.29.35")) ? "Authority" : "?")
                + " Key Identifier): id=ASN#"
                + ASN1.toHex(data, valBeg, valEnd - valBeg);
    }

    public XKeyIdentifier(String oid, Object keyid) {
        byte[] b;
        int j;
        if (keyid instanceof SSLCert) {
            final byte[] k = ((SSLCert) keyid).encodePublicKey();
            final int[] info = new int[2];
            ASN1.rdLen(k, 0, k.length, info);
            j = info[0] + 1;
            // Only bytes 10 to 19 are kept: the tag, the length and the last eight digest bytes,
            // the first of which has its high four bits forced to 0100 while its low four are
            // kept.
            b = new byte[20];
            CL3.sha(null, k, j, k.length - j, b, 0);
            b[10] = 0x04; /* OCTET STRING */
            b[11] = 0x08; /* 8 bytes */
            b[12] = (byte) (0x40 | (b[12] & 0x0F));
            j = 10;
        }
        else {
            b = (byte[]) keyid;
            j = b.length;
            // A one-byte short-form length caps the identifier at 127 bytes; for example, a
            // 20-byte id becomes 22 bytes: 0x04, 0x14, then the id.
            if (j > 127) {
                throw new IllegalArgumentException("Too big");
            }
            System.arraycopy(b, 0, b = new byte[j + 2], 2, j);
            b[1] = (byte) j;
            j = 0;
            b[0] = 0x04; /* OCTET STRING */
        }
        initExtension(oid == null ? "2.5.29.14" : oid, false, b, j, false);
    }

    public XKeyIdentifier(Object keyid, byte[] issuer, byte[] serialNumber) {
        ASN1[] p = {
                new ASN1(new byte[40 + (issuer == null ? 0 : issuer.length)
                        + (serialNumber == null ? 0 : serialNumber.length)]),
                keyid == null ? null
                        : new ASN1((new XKeyIdentifier("2.5.29.35", keyid))
                                .value()),
                issuer == null ? null : new ASN1(issuer),
                serialNumber == null ? null : new ASN1(serialNumber) };
        // The start offset that format returns becomes beg, and len shrinks by the same amount.
        // Arguments given as null leave their p entries null.
        p[0].len -= p[0].beg = ASN1.format("30(80?[1+]A1?[2+]82?[3])",
                p[0].data, -1, p);
        initExtension("2.5.29.35", false, p[0].data, p[0].beg, false);
    }
}

/*
 * KeyIdentifier ::= OCTET STRING AuthorityKeyIdentifier ::= SEQUENCE {
 * keyIdentifier [0] KeyIdentifier OPTIONAL, authorityCertIssuer [1] GeneralNames
 * OPTIONAL, authorityCertSerialNumber [2] CertificateSerialNumber } SubjectKeyIdentifier
 * ::= KeyIdentifier
 */
