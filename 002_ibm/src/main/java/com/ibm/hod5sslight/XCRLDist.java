package com.ibm.hod5sslight;

/**
 * Holds the CRL Distribution Points extension as an array of points. The points come either from
 * decode on extension data or from Points the caller builds.
 */
public class XCRLDist extends Extension {

    /** The DistributionPoint information. **/
    private Point[] distPoints;

    /** A DistributionPoint. **/
    public static class Point {

        /**
         * Each flag sets the sign bit, which marks that flags are present. The low byte holds BIT
         * STRING bits 0-7, with bit 0 as 0x80, and the next byte holds bits 8-15, the same layout
         * as XKeyUsage.
         */
        public static final int UNSPECIFIED = 0x80000080;

        public static final int KEY_COMPROMISE = 0x80000040;

        public static final int CA_COMPROMISE = 0x80000020;

        public static final int AFFILIATION_CHANGED = 0x80000010;

        public static final int SUPERSEDED = 0x80000008;

        public static final int CESSATION_OF_OPERATION = 0x80000004;

        public static final int CERTIFICATE_HOLD = 0x80000002;

        public static final int PRIVILEGE_WITHDRAWN = 0x80000001;

        public static final int ACA_COMPROMISE = 0x80008000;

        /** The distributionPoint relative name as string. **/
        String relname;

        /** The distributionPoint fullName as GeneralNames. **/
        Object[] fullname;

        /** The CRL issuer name as GeneralNames. **/
        Object[] crlissuer;

        /** The Reason Bits flags. **/
        int reasons;

        /** The encoding of this distribution point. **/
        byte[] encoding;

        /**
         * Offset and length of this point inside encoding; points built by the public constructor
         * start at 0.
         */
        int encoff;

        int enclen;

        /** Gets the distributionPoint full name. **/
        public Object[] distPointFullNames() {
            return fullname == null ? null : fullname.clone();
        }

        /** Gets the distributionPoint relative name. **/
        public String distPointRelativeName() {
            return relname;
        }

        /** Gets the distributionPoint Reason Flags. **/
        public int reasons() {
            return reasons;
        }

        /** Gets the distributionPoint CRL issuer. **/
        public Object[] crlIssuer() {
            return crlissuer == null ? null : crlissuer.clone();
        }

        Point() {
        }

        /**
         * Prepares a new entry for a DistributionPoint in the CRL
         * Distribution Points extension.
         * <p>
         * The {@code distPoint} argument may be {@code null},
         * {@code Object[]}, {@code String} (Distinguished Name),
         * {@code SSLName} (X500Name) or a Distinguished Name encoded in its
         * ASN.1 encoding.
         * <p>
         * The {@code crlIssuer} argument may be {@code null} or
         * {@code Object[]}.
         * <p>
         * The DistributionPoint Reasons bit mask is specified as a bitwise
         * {@code OR} of the {@link Point} flag constants, or 0 for none.
         * <p>
         * Either the distributionPoint or the cRLIssuer must be specified, but
         * in any case, the distributionPoint and cRLIssuer fields must NOT be
         * specified at the same time.
         * 
         * @param reasons
         *            Integer mask of CRL reasons.
         * @param distPoint
         *            The distribution point.
         * @param crlIssuer
         *            The CRL issuer.
         */
        public Point(int reasons, Object distPoint, Object crlIssuer) {
            ASN1[] p = ASN1.make(1);
            // Reasons must be 0 or carry the sign bit that the flag constants set, so a positive
            // mask is rejected. Exactly one of distPoint and crlIssuer must be given.
            if (reasons > 0 || (distPoint == null) == (crlIssuer == null)) {
                throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
            }
            // Fields are written back to front from the end of b, last field first. The result
            // therefore ends at b.length, and i is always the current start.
            int i = 1024;
            byte[] b = new byte[i];
            for (;;) {
                try {
                    if (crlIssuer != null) {
                        if (!(crlIssuer instanceof Object[])) {
                            throw new IllegalArgumentException("Bad argument");
                        }
                        crlissuer = ((Object[]) crlIssuer).clone();
                        i = XAltName.encode(crlissuer, b, i);
                        p[0].data = b;
                        p[0].beg = i;
                        p[0].len = b.length - i;
                        // cRLIssuer [2] is the last field of the point, so it is written first,
                        // ending at b.length.
                        i = ASN1.format("A2[0]", b, b.length, p);
                    }
                    if (reasons != 0) {
                        // The stored reasons keep the sign bit, but it is stripped before the BIT
                        // STRING is encoded.
                        p[0].obj = new Integer((this.reasons = reasons) & 0x7FFFFFFF);
                        i = ASN1.format("81[0&B]", b, i, p);
                    }
                    if (distPoint != null) {
                        if (distPoint instanceof Object[]) {
                            // Full names get two wrappers: fullName [0] inside distributionPoint
                            // [0]. j keeps the end of the encoded names.
                            fullname = ((Object[]) distPoint).clone();
                            int j = i;
                            i = XAltName.encode(fullname, b, i);
                            p[0].data = b;
                            p[0].beg = i;
                            p[0].len = j - i;
                            i = ASN1.format("A0(A0[0])", b, j, p);
                        }
                        else {
                            byte[] x500name;
                            if (distPoint instanceof SSLName) {
                                x500name = ((SSLName) distPoint).encode();
                                relname = PKI.x500Name(x500name, 0);
                            }
                            else if (distPoint instanceof String) {
                                x500name = PKI.x500Name(relname = (String) distPoint);
                            }
                            else if (distPoint instanceof byte[]) {
                                x500name = (byte[]) distPoint;
                            }
                            else {
                                throw new IllegalArgumentException(
                                        "Bad argument");
                            }
                            p[0].data = x500name;
                            p[0].beg = 0;
                            p[0].len = x500name.length;
                            // Replaces the Name's outer tag with [1] so it encodes as the
                            // relative-name choice. A byte[] argument is changed in place, and
                            // relname stays null for it.
                            x500name[0] = (byte) 0xA1;
                            i = ASN1.format("A0[0]", b, i, p);
                        }
                    }
                    p[0].data = b;
                    p[0].beg = i;
                    p[0].len = b.length - i;
                    // Wraps everything written so far in the DistributionPoint SEQUENCE. encoding
                    // keeps only the used tail of b.
                    i = ASN1.format("30[0]", b, b.length, p);
                    encoding = new byte[enclen = b.length - i];
                    encoff = 0;
                    System.arraycopy(b, i, encoding, 0, enclen);
                    break;
                }
                catch (ArrayIndexOutOfBoundsException e) {
                    // A negative i means the buffer ran out of room, and the next write using it
                    // throws. The whole point is then encoded again into a buffer twice as large.
                    // Any other index error propagates.
                    if (i < 0) {
                        b = new byte[i = b.length * 2];
                    }
                    else {
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Fills distPoints from the extension value. It returns false when a point has a name of
     * unknown form, or has neither a name nor a cRLIssuer.
     */
    boolean decode(int[] info) {
        ASN1[] p = new ASN1[4];
        // scan the sequence of distribution points
        byte[] b = data;
        ASN1.scan("30(*[0])", b, valBeg, valEnd - valBeg, p);
        ASN1 q = p[0], r;
        int i = q.beg, j = i + q.len;
        Point[] dps = new Point[ASN1.cntElements(b, q.beg, q.len)];
        for (int k = 0; k < dps.length; ++k) {
            Point dp = dps[k] = new Point();
            // Decoded points share the extension buffer instead of copying it.
            dp.encoding = b;
            dp.encoff = q.beg;
            // Reads one point. The trailing *[0] leaves the remaining points in p[0], which q
            // refers to, for the next pass.
            ASN1.scan("30(A0?[1]81?[2&B]A2?[3+])*[0]", b, q.beg, q.len, p);
            // The point ends where the remaining points begin.
            dp.enclen = q.beg - dp.encoff;
            r = p[2];
            if (r != null && r.obj != null) {
                // A present Reasons field always sets the sign bit, so even an empty BIT STRING
                // differs from an absent field (0).
                dp.reasons = 0x80000000 | ((Integer) r.obj).intValue();
            }
            else {
                dp.reasons = 0;
            }
            r = p[1];
            if (r != null && r.data != null) {
                // The first byte is the name's choice tag: [0] for fullName, [1] for a relative
                // name.
                if (b[r.beg] == (byte) 0xA0) {
                    dp.fullname = XAltName.decode(b, r.beg, r.beg + r.len, info);
                }
                else if (b[r.beg] == (byte) 0xA1) {
                    dp.relname = PKI.x500Name(b, r.beg);
                }
                else {
                    return false;
                }
            }
            else {
                // cRLIssuer is read only when there is no distributionPoint; when both are present
                // the issuer is dropped.
                r = p[3];
                if (r != null && r.data != null) {
                    dp.crlissuer = XAltName.decode(b, r.beg, r.beg + r.len, info);
                }
                else {
                    return false;
                }
            }
        }
        distPoints = dps;
        return true;
    }

    /** Gets the Distribution Points in the CRL Distribution Points extension. **/
    public Point[] distPoints() {
        return distPoints.clone();
    }

    public String toString() {
        StringBuffer s = new StringBuffer();
        String oid = oid();
        s.append(oid);
        s.append(" (CRLDistributionPoints):");
        for (int i = 0; i < distPoints.length; ++i) {
            Point dp = distPoints[i];
            s.append("\n\t\tDistribution point #");
            s.append(i);
            s.append(":");
            if (dp.relname != null) {
                s.append("\n\t\t  Relative name: ");
                s.append(dp.relname);
            }
            if (dp.fullname != null) {
                s.append("\n\t\t  Full name: ");
                XAltName.toString(s, dp.fullname);
            }
            if (dp.crlissuer != null) {
                s.append("\n\t\t  Issuer: ");
                XAltName.toString(s, dp.crlissuer);
            }
            if (dp.reasons != 0) {
                s.append("\n\t\t  Reason flags: 0x");
                // The marker bit is masked off so only the reason bits are shown, in hex.
                s.append(Integer.toString(dp.reasons & 0x7FFFFFFF, 16));
            }
        }

        return s.toString();
    }

    XCRLDist() {
    }

    /**
     * Constructs a new Extension for the CRLDistributionPoints extension,
     * with the specified parameters.
     * 
     * @param critical
     *            true if the extension is marked critical.
     * @param distPoints
     *            The list of DistributionPoints to include.
     */
    public XCRLDist(boolean critical, Point[] distPoints) {
        // Places the points' encodings back to back at the end of b, first point first, with 32
        // spare bytes in front. l ends at the start of the first point.
        int n = distPoints.length, l = 0;
        for (int i = 0; i < n; ++i) {
            l += distPoints[i].enclen;
        }
        byte[] b = new byte[l += 32];
        for (int i = n - 1; i >= 0; --i) {
            Point d = distPoints[i];
            System.arraycopy(d.encoding, d.encoff, b, l -= d.enclen, d.enclen);
        }
        // The array is copied, but the Point objects stay shared with the caller.
        this.distPoints = distPoints.clone();
        initExtension("2.5.29.31", critical, b, l, true);
    }
}
