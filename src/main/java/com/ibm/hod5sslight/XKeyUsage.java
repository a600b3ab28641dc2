/*
 * Encodes and decodes the key usage BIT STRING as an int mask. The mask's low byte holds named
 * bits 0 to 7, read from its top bit down, and its next byte holds bit 8 at 0x8000, matching the
 * constants. The constructor formats a caller's mask into the extension value. decode reads the
 * value back into kuBits, which keyUsage returns and toString turns into names.
 */
package com.ibm.hod5sslight;

public class XKeyUsage extends Extension {

    public static final int DIGITAL_SIGNATURE = 0x80;

    public static final int NON_REPUDIATION = 0x40;

    public static final int KEY_ENCIPHERMENT = 0x20;

    public static final int DATA_ENCIPHERMENT = 0x10;

    public static final int KEY_AGREEMENT = 0x08;

    public static final int KEY_CERT_SIGN = 0x04;

    public static final int CRL_SIGN = 0x02;

    public static final int ENCIPHER_ONLY = 0x01;

    public static final int DECIPHER_ONLY = 0x8000;

    int kuBits;

    boolean decode(int[] info) {
        ASN1[] p = ASN1.make(1);
        ASN1.scan("03[0&B]", data, valBeg, valEnd - valBeg, p);
        kuBits = ((Integer) p[0].obj).intValue();
        return true;
    }

    XKeyUsage() {
    }

    public int keyUsage() {
        return kuBits;
    }

    /**
     * Indexed by BIT STRING bit number, not by mask bit; bit numbers 9 and up have no name here.
     */
    private final static String[] bitNames = { "Digital Signature",
            "Non Repudiation", "Key Encipherment", "Data Encipherment",
            "Key Agreement", "Key Cert Signing", "CRL Signing",
            "Encipher Only", "Decipher Only" };

    public String toString() {
        StringBuffer s = new StringBuffer();
        String comma = "";
        s.append(oid());
        s.append(" (Key Usage): ");
        // Each byte of kuBits, low byte first, is read from its top bit down, so mask bit i+j maps
        // to bit number k = i+7-j. For example, 0x80 gives k 0 (Digital Signature), 0x8000 gives k
        // 8 (Decipher Only), and 0x4000 gives 9, printed without a name.
        for (int i = 0; i < 32; i += 8) {
            for (int j = 7; j >= 0; --j) {
                int k = i + 7 - j;
                if (((kuBits >> (i + j)) & 0x01) != 0) {
                    s.append(comma);
                    comma = ", ";
                    if (k < bitNames.length && bitNames[k] != null) {
                        s.append(bitNames[k]);
                        s.append(" (");
                        s.append(k);
                        s.append(')');
                    }
                    else {
                        s.append(k);
                    }
                }
            }
        }
        return new String(s);
    }

    /**
     * Constructs a new Extension for the KeyUsage extension, with the
     * specified parameters.
     * 
     * @param critical
     *            true if the extension is marked critical.
     * @param usage
     *            Bitwise mask of key usage bits.
     * @see #keyUsage()
     */
    public XKeyUsage(boolean critical, int usage) {
        // Formatting starts from b.length, and the returned j marks where the encoded value begins
        // in b; 64 bytes leaves room for any int mask.
        byte[] b = new byte[64];
        ASN1[] p = ASN1.make(1);
        p[0].obj = new Integer(usage);
        int j = ASN1.format("03[0&B]", b, b.length, p);
        initExtension("2.5.29.15", critical, b, j, false);
    }
}

/*
 * KeyUsage ::= BIT STRING { digitalSignature (0), nonRepudiation (1),
 * keyEncipherment (2), dataEncipherment (3), keyAgreement (4), keyCertSign (5),
 * cRLSign (6), encipherOnly (7), decipherOnly (8) }
 */
