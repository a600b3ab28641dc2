package com.ibm.hod5sslight;

public class XExtKeyUsage extends Extension {

    static final String PKIX_KP = "1.3.6.1.5.5.7.3";

    public static final String SERVER_AUTH = PKIX_KP + ".1";

    public static final String CLIENT_AUTH = PKIX_KP + ".2";

    public static final String CODE_SIGNING = PKIX_KP + ".3";

    public static final String EMAIL_PROTECTION = PKIX_KP + ".4";

    public static final String TIME_STAMPING = PKIX_KP + ".8";

    public static final String OCSP_SIGNING = PKIX_KP + ".9";

    public static final String STEP_UP_CRYPTO = "2.16.840.1.113730.4.1";

    /** The enabled key purposes. **/
    String[] purposes;

    boolean decode(int[] info) {
        // Walks the SEQUENCE contents from i up to d, which comes from info[0].
        int i = SSLCert.ckL(data, valBeg, info), d = info[0], j = 0;
        purposes = new String[32];
        while (i < d) {
            // Each element must be an OBJECT IDENTIFIER (tag 6) whose length is one short-form
            // byte below 128. Any other form rejects the whole extension.
            if (data[i] != 6 || data[i + 1] < 0) {
                return false;
            }
            // The array grows in steps of 32 and is trimmed to the exact count at the end, so an
            // empty sequence gives a zero-length array.
            if (j == purposes.length) {
                System.arraycopy(purposes, 0, purposes = new String[j + 32], 0,
                        j);
            }
            purposes[j++] = Extension.oid2str(null, data, i);
            i += 2 + data[i + 1];
        }
        System.arraycopy(purposes, 0, purposes = new String[j], 0, j);
        return true;
    }

    XExtKeyUsage() {
    }

    public String[] keyPurposes() {
        return purposes.clone();
    }

    /**
     * Checks if an Extended Key Purpose is included in the extension.
     * <p>
     * Note that the OID is compared as string, so only same OID form (dotted
     * integer list) or the pre-defined constants should be used.
     * 
     * @param kp
     *            The Key Purpose OID.
     * @return `true' if the key purpose is enabled for the certificate.
     */
    public boolean keyPurpose(String kp) {
        for (int i = 0; i < purposes.length; ++i) {
            // Exact string match: a differently written form of the same OID does not match, and a
            // null kp never matches.
            if (purposes[i].equals(kp)) {
                return true;
            }
        }
        return false;
    }

    public String toString() {
        StringBuffer s = new StringBuffer();
        String comma = "";
        s.append(oid());
        s.append(" (Key Purposes): ");
        for (int i = 0; i < purposes.length; ++i) {
            s.append(comma);
            s.append(purposes[i]);
            comma = ", ";
        }
        return new String(s);
    }

    /**
     * Constructs a new Extension for the ExtendedKeyUsage extension.
     * 
     * @param critical
     *            true if the extension is marked critical, false otherwise.
     * @param purposes
     *            The array of key purposes (as OID).
     * @see #keyPurposes()
     */
    public XExtKeyUsage(boolean critical, String[] purposes) {
        ASN1[] p = ASN1.make(1);
        byte[] b = new byte[1024];
        int j = b.length;
        this.purposes = purposes.clone();
        // OIDs are written last to first, backward from the end of b. A negative index means one
        // did not fit. The buffer is then doubled and i is reset, so the loop restarts from the
        // last purpose.
        for (int i = this.purposes.length - 1; i >= 0; --i) {
            p[0].obj = this.purposes[i];
            if ((j = ASN1.format("06[0&o]", b, j, p)) < 0) {
                b = new byte[j = 2 * b.length];
                i = this.purposes.length;
            }
        }
        initExtension("2.5.29.37", critical, b, j, true);
    }
}

/*
 * ExtendedKeyUsage ::= SEQUENCE SIZE (1..MAX) OF KeyPurposeId KeyPurposeId
 * ::= OBJECT IDENTIFIER
 */
