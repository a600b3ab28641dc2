/*
 * Encodes and decodes the X.509 certificate policies extension, which is a list of policy OIDs,
 * each with an optional list of qualifiers. Decoding walks the extension value held by the base
 * class and fills parallel arrays of policy OIDs and Qualifier arrays. Along the way it parses CPS
 * URI and user notice qualifiers into fields. Composing goes the other way: each Qualifier encodes
 * its own ASN.1 bytes when built, and the composer constructor copies those bytes, back to front,
 * into one buffer that it hands to initExtension. toString reads either result through the public
 * accessors.
 */
package com.ibm.hod5sslight;

//----------------------------------------------------------------------------
//  Handler for X.509 certificate policies extension
public class XPolicyInfo extends Extension
{
    /*------------------------------------------------------------------------
    *  X.509 certificate policy qualifier.
    *
    *      PolicyQualifierInfo ::= SEQUENCE {
    *              policyQualifierId  OBJECT IDENTIFIER,
    *                    -- pkix     1.3.6.1.5.5.7.2
    *
    *              qualifier  ANY DEFINED BY policyQualifierId
    *      }
    *
    *      CPSuri ::= IA5String
    *
    *      UserNotice ::= SEQUENCE {
    *           noticeRef        NoticeReference     OPTIONAL,
    *           explicitText     DisplayText         OPTIONAL
    *      }
    *
    *      NoticeReference ::= SEQUENCE {
    *           organization     DisplayText,
    *           noticeNumbers    SEQUENCE OF INTEGER }
    *
    *      DisplayText ::= CHOICE {
    *           ia5String        IA5String      (SIZE (1..200)),
    *           visibleString    VisibleString  (SIZE (1..200)),
    *           bmpString        BMPString      (SIZE (1..200)),
    *           utf8String       UTF8String     (SIZE (1..200))
    *      }
    */
    public static class Qualifier
    {
        /**
         * These hold the qualifier OID and its parsed values. cpsuri is set only for a CPS
         * pointer, and xtxt, noorg and nonums only for a user notice; the others stay null.
         */
        String      qid, cpsuri, noorg, xtxt;
        int []      nonums;
        /**
         * qdata from qdbeg for qdlen bytes is the encoding. When a constructor builds it, this is
         * a private buffer holding the whole PolicyQualifierInfo. When decode fills it, this is
         * the shared extension bytes, spanning only the qualifier value after its OID.
         */
        int         qdbeg, qdlen;
        byte []     qdata;

        public String   id()            { return qid;       }
        public String   cpsUri()        { return cpsuri;    }
        public String   explicitText()  { return xtxt;      }

        public String   noticeOrg()     { return noorg;     }

        /**
         * Returns a copy so callers cannot alter the stored numbers, or null when there is no
         * notice reference.
         */
        public int []  noticeNumbers() { return nonums == null ? null : nonums.clone(); }

        /**
         * Copies the span out, so the caller never holds the underlying buffer, which may be the
         * shared extension bytes.
         */
        public byte []      value() {
            byte []         d = new byte [qdlen];
            System.arraycopy(qdata, qdbeg, d,0, qdlen);
            return d;
        }

        /**
         * Used only by decode, which fills the fields directly.
         */
        private Qualifier() {}

        public Qualifier(String cpsuri)
        {
            // Builds SEQUENCE { OID, IA5String } ending at the end of qdata. format returns where
            // the encoding starts, so qdbeg to the end is the result. The 64 spare bytes cover the
            // OID and headers; for example, a 20-character URI gets an 84-byte buffer.
            ASN1[]              item = ASN1.make(2);
            item[0].obj = qid = "1.3.6.1.5.5.7.2.1";
            item[1].obj = this.cpsuri = cpsuri;
            qdata = new byte [cpsuri.length()+64];
            qdbeg = ASN1.format("30(06[0&o]16[1&a])", qdata, qdata.length, item);
            qdlen = qdata.length - qdbeg;
        }

        public Qualifier(String xtxt, String noorg, int [] nonums)
        {
            // Organization and numbers must come together, while xtxt may be null on its own.
            if ((noorg == null) != (nonums == null)) throw new IllegalArgumentException();
            int                 x;
            int                 pos, end;
            ASN1[]              item = ASN1.make(3);
            // Allows four bytes per character and per notice number, plus 64 for the OID and
            // headers. For example, text of 10 characters, an organization of 5 and 2 numbers give
            // 4*17+64 = 132 bytes.
            qdata = new byte [4*( ( xtxt  == null ? 0 :  xtxt.length() )+
                                        (noorg  == null ? 0 : noorg.length())+
                                        (nonums == null ? 0 : nonums.length))+64];
            // Encoding runs back to front from the end of qdata, so the explicit text, which is
            // last in the UserNotice, is written first. With no text, pos stays at the end.
            pos = qdata.length;
            this.xtxt = xtxt;
            if (xtxt != null) {
                item[0].obj = xtxt;
                pos = ASN1.format("0C[0&u]", qdata, qdata.length, item);
            }
            this.noorg = noorg;
            if (noorg != null) {
                this.nonums = nonums;
                end = pos;
                // Numbers are written last to first so that, read forwards, they come out in the
                // given order.
                for (x = nonums.length - 1; x >= 0; x--) {
                    item[0].obj = new Integer(nonums[x]);
                    pos = ASN1.format("02[0&j]", qdata, pos, item);
                }
                item[0].obj = noorg;
                item[1].data = qdata;
                item[1].beg = pos;
                item[1].len  = end - pos;
                // Wraps the organization and the numbers already in place into the NoticeReference
                // sequence.
                pos = ASN1.format("30(0C[0&u]30[1])", qdata, end, item);
            }
            // Everything from pos to the end is the UserNotice body, possibly empty. It is wrapped
            // with the PKIX user notice qualifier id in the outer sequence.
            item[0].obj = qid = "1.3.6.1.5.5.7.2.2";
            item[1].data = qdata;
            item[1].beg = pos;
            item[1].len  = qdata.length - pos;
            qdbeg = ASN1.format("30(06[0&o]30[1])", qdata, qdata.length, item);
            qdlen = qdata.length - qdbeg;
        }

    };

    //------------------------------------------------------------------------
    //  Fields
    private String []   policies;
    /**
     * Parallel to policies: qualifiers[p] belongs to policies[p] and is null when that policy has
     * none.
     */
    private Qualifier[][]
                qualifiers;

    //------------------------------------------------------------------------
    //  Accessors
    public  int     policies()      { return policies.length; }
    public  String  policy(int x)   { return policies[x]; }

    public  Qualifier []
                    qualifiers(int x) {
                        // The array copy is shallow, so the Qualifier objects themselves are
                        // shared with this extension.
                        return qualifiers[x] == null ? null : qualifiers[x].clone();
                    }

    //------------------------------------------------------------------------
    //  Extension object decoder
    boolean decode(int [] info)
    {
        byte []         data = this.data;
        ASN1 []         item = new ASN1 [6];
        ASN1            seq  = item[0] = new ASN1();
        ASN1            qset = item[1] = new ASN1();
        int             n, x, k, pos;

        // Points seq at the content of the outer SEQUENCE. Each later scan of seq ending in *[0]
        // takes one element and leaves seq on the rest.
        ASN1.scan("30(*[0])*:", data, valBeg, (valEnd-valBeg), item);
        policies = new String [n = ASN1.cntElements(data, seq.beg, seq.len)];
        qualifiers = new Qualifier [n][];
        for (int p = 0; p < n; p++) {
            ASN1.scan("30(06[2&o]30?[1])*[0]", data, seq.beg, seq.len, item);
            policies[p] = (String) item[2].obj;
            // A missing optional qualifier sequence leaves qset.data null, so this policy's
            // qualifier array stays null.
            if (qset.data == null) continue;
            qualifiers[p] = new Qualifier [x = ASN1.cntElements(data, qset.beg, qset.len)];
            for (int q = 0; q < x; q++) {
                Qualifier       quali = qualifiers[p][q] = new Qualifier();
                ASN1.scan("30(06[3&o]*[2])*[1]", data, qset.beg, qset.len, item);
                quali.qid = (String) item[3].obj;
                // The qualifier keeps a reference into the extension bytes, not a copy.
                quali.qdata = data;
                quali.qdbeg = item[2].beg;
                quali.qdlen = item[2].len;
                // CRC of the qualifier OID: CPS pointer or user notice
                switch (item[3].oidCRC()) {
                case 1987891414:
                    // A CPS pointer body is a single IA5String.
                    ASN1.scan("16[3&a]", data, quali.qdbeg, quali.qdlen, item);
                    quali.cpsuri = (String) item[3].obj;
                    break;
                case 1987891415:
                    ASN1.scan("30(30?[3](X[4&s]30[5])X?[2&s])",
                     data, quali.qdbeg, quali.qdlen, item);
                    // The reference and the text are both optional. An absent part leaves its item
                    // data null, so the matching fields stay null.
                    if (item[2].data != null)
                        quali.xtxt = (String) item[2].obj;
                    if (item[3].data != null) {
                        quali.noorg = (String) item[4].obj;
                        // Notice numbers are read by hand: each INTEGER is a tag byte, a one-byte
                        // length and that many content bytes.
                        quali.nonums = new int [ASN1.cntElements(data, pos = item[5].beg, item[5].len)];
                        int     lim = item[5].beg + item[5].len;
                        for (k = 0; k < quali.nonums.length; k++) {
                            // Fails the whole decode when an INTEGER would run past the sequence,
                            // or when its length byte is 0x80 or more, which is negative as a Java
                            // byte. For example, bytes 02 01 07 pass: length 1, value at pos+2,
                            // and pos then moves on by 3.
                            if (pos < 0 || pos + 2 > lim || data[pos + 1] < 0 || pos + 2 + data[pos + 1] > lim)
                                return false;
                            quali.nonums[k] = CL3.msbf(data, pos+2 ,data[pos+1]); pos += 2 + (data[pos + 1] & 0x00FF);
                        }
                    }
                    break;
                }
            }
        }
        return true;
    }

    //------------------------------------------------------------------------
    //  Constructor
    XPolicyInfo()
    {
    }

    //------------------------------------------------------------------------
    //  X.509 extension handler toString
    public String toString()
    {
        // For each qualifier, only the first set field among CPS URI, explicit text and notice
        // organization is shown. A notice with both text and a reference therefore lists only the
        // text, and a qualifier with none of them is dumped as hex.
        StringBuffer    buf = new StringBuffer();
        String          s;
        int             p, q, k, n;
        Qualifier []    quali;
        buf.append(oid());
        buf.append(" (Certificate policies):");
        for (p = 0, n = policies(); p < n; p++) {
            buf.append("\n\t\t");
            buf.append(policy(p));
            if ((quali = qualifiers(p)) == null) {
                buf.append(" (no qualifiers)");
                continue;
            }
            for (q = 0; q < quali.length; q++) {
                Qualifier       qual = quali[q];
                buf.append("\n\t\t\tQualifier: ");
                buf.append(qual.id());
                if ((s = qual.cpsUri()) != null) {
                    buf.append("\n\t\t\t  CPS URI: ");
                    buf.append(s);
                } else
                if ((s = qual.explicitText()) != null) {
                    buf.append("\n\t\t\t  Text: ");
                    buf.append(s);
                } else
                if ((s = qual.noticeOrg()) != null) {
                    buf.append("\n\t\t\t  Notice: ");
                    buf.append(s);
                    int []  nums = qual.noticeNumbers();
                    // nums is non-null here, because noorg and nonums are always set together by
                    // decode and by the constructor.
                    for (k = 0; k < nums.length; k++) {
                        buf.append(k == 0 ? '(' : ',');
                        buf.append(nums[k]);
                    }
                    buf.append(")");
                } else {
                    buf.append("\n\t\t\t  ASN#");
                    buf.append(ASN1.toHex(data, qual.qdbeg, qual.qdlen));
                }
            }
        }
        return buf.toString();
    }

    //------------------------------------------------------------------------
    //  Constructor for X.509 extension composer
    public XPolicyInfo(boolean critical, String [] policies, Qualifier [][] quals)
    {
        // Any throwable, checked or not, leaves through rethrow below.
        try
        {
        if (quals != null) {
            if (policies.length != quals.length)
                throw new IllegalArgumentException("Inconsistent");
        }

        // Shallow copies, so later changes to the caller's arrays leave this extension alone.
        // Without quals, every policy gets a null qualifier array.
        this.policies = policies.clone();
        qualifiers = quals == null ? new Qualifier [policies.length][] : quals.clone();

        ASN1[]          item = ASN1.make(2);
        int             x, y;
        int             end, pos, siz;
        byte []         buf = new byte [pos = siz = 2048];
        for (;;) try {
            // Policies, and each policy's qualifiers, go last to first so the back-to-front
            // encoding lists them in the given order.
            for (x = policies.length - 1; x >= 0; x--) {
                end = pos;
                if (quals == null || quals[x] == null) {
                    // A null item[0].data stands for no qualifier sequence, so the policy is
                    // encoded with just its OID.
                    item[0].data = null;
                } else {
                    Qualifier []    qs = quals[x];
                    Qualifier       q;
                    for (y = qs.length - 1; y >= 0; y--) {
                        q = qs[y];
                        // pos is lowered before the copy. A qualifier that does not fit therefore
                        // leaves pos negative, which the catch uses to tell overflow apart.
                        System.arraycopy(q.qdata, q.qdbeg, buf, pos -= q.qdlen, q.qdlen);
                    }
                    item[0].data = buf;
                    item[0].beg  = pos;
                    item[0].len  = end - pos;
                    // Wraps the copied qualifiers in a SEQUENCE, then points item[0] at that whole
                    // sequence for the policy encoding.
                    pos = ASN1.format("30[0]", buf, end, item);
                    item[0].beg  = pos;
                    item[0].len  = end - pos;
                }
                item[1].obj = policies[x];
                pos = ASN1.format("30(06[1&o]X[0+])", buf, end, item);
            }
            initExtension("2.5.29.32", critical, buf, pos, true);
            return;
        } catch (ArrayIndexOutOfBoundsException e) {
            // buffer too small: retry with a doubled buffer
            if (pos >= 0) throw e;
            buf = new byte [pos = siz = 2*siz];
        }

        }
        catch (Throwable t_) { throw rethrow(t_); }
    }

    //------------------------------------------------------------------------
    //  Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The unchecked cast to T lets a checked exception pass without a throws clause. The
        // method never returns; its return type only lets callers write throw rethrow(t).
        throw (T) thrown;
    }

}
