package com.ibm.hod5sslight;

import java.math.BigInteger;
import java.util.Date;

/** A structure representing a <code>DER Certificate Revocation List</code>.
The CRL Number and <samp>Delta-to</samp> extensions are read if present. The signature is verified against the TBS part
if the Issuer Name matches the Subject Name of the given certificate.*/
public class SSLCRL {
    /**
     * Offsets into x509: each *B is a start and each *E an exclusive end. issL is the issuer
     * length including its header. certsB/certsE and extB stay 0 when the CRL has no revoked list
     * or no extensions.
     */
    SSLCert cert; byte[] x509; int sigAlg, tbsB, tbsE, sigB, sigE, issB, issL, certsB, certsE, extB, extE;
    Date thisUpdate, nextUpdate;
    /**
     * Index 0 holds the CRL Number and index 1 holds Delta-to. Each stays null when its extension
     * is absent.
     */
    BigInteger[] nums= new BigInteger[2];
    SSLCRL next; boolean persistent;

    /** compares equality with a given CRL. Equality means simple byte equality.
    @param crl - the CRL to compare to. @return true if crl equals this CRL, false otherwise.*/
    public boolean equals(SSLCRL crl) {
        // The length is checked first so cmp never reads past the shorter array.
        return this == crl || crl != null && x509.length == crl.x509.length && CL3.cmp(x509, 0, crl.x509, 0, x509.length);
    }

    /** RAW DER decoding of this CRL.
    @return a clone of the DER encoded raw byte data of this SSLCRL.*/
    public byte[] encode() {
        return x509.clone();
    }

    /** gets the CRL Number, if present.
    @return the CRL Number as BigInteger, or null if not contained in this SSLCRL.*/
    public BigInteger crlNumber() { return nums[0]; }
    /** get the "Delta to" CRL Number, if present.
    @return the CRL Number as BigInteger, or null if not contained in this SSLCRL.*/
    public BigInteger deltaTo() { return nums[1]; }
    /** gets the issuer name of this CRL.
     @return The issuer name of this CRL.*/
    public SSLName issuerName() { return new SSLName(x509, issB, issL); }
    /** gets the date this certificate revocation list was issued.
     @return the date this list was issued.*/
    public Date thisUpdate() { return new Date(thisUpdate.getTime()); }
    /** gets the date by which (or rather on when) the next update (list) can be expected.
     @return The date or null when no next update is scheduled.*/
    public Date nextUpdate() { return nextUpdate == null ? null : new Date(nextUpdate.getTime()); }
    /** verifies the signature of this <code>SSLCRL</code>.
    @param signer - an <code>SSLCert</code> of the certificate used to create the digital signature of this CRL.
    @return true if the <code>SSLCRL</code> was signed by the given <code>SSLCert</code>, false if not.*/
    public boolean verifySignature(SSLCert signer) {
        // Issuer and signer subject must match byte for byte. Equal names with different encodings
        // fail here.
        if (signer.subL != issL || !CL3.cmp(signer.x509, signer.sub, x509, issB, issL)) return false;
        // sigAlg 4 selects MD5, 2 MD2, 0x11-0x13 SHA256/384/512, and any other value SHA1.
        return signer.verifySignature(x509, tbsB, tbsE- tbsB, sigAlg == 4 ? SSLCert.MD5
        : sigAlg == 2 ? SSLCert.MD2 : sigAlg == 0x11 ? SSLCert.SHA256 : sigAlg == 0x12 ? SSLCert.SHA384
        : sigAlg == 0x13 ? SSLCert.SHA512 : SSLCert.SHA1, x509, sigB, sigE- sigB);
    }
    public String toString() {
        StringBuffer buf= new StringBuffer(); buf.append(super.toString());
        buf.append("\n  Issuer: "); buf.append(issuerName().toString());
        buf.append("\n  This update: "); buf.append(thisUpdate.toString()); nextUpdate();
        if (nextUpdate != null) { buf.append("\n  Next update: "); buf.append(nextUpdate.toString()); }
        if (nums[0] != null) { buf.append("\n  CRL number: "); buf.append(nums[0].toString()); }
        if (nums[1] != null) { buf.append("\n  Delta to: "); buf.append(nums[1].toString()); }
        buf.append("\n  Revoked certificates:");
        // Each entry holds a serial INTEGER and then a revocation time. i jumps to the entry's
        // end, so entry extensions are skipped.
        for (int i= certsB, j, info[]= new int[1]; i < certsE;) {
            j= SSLCert.ckL(x509, i, info); i= info[0]; j= SSLCert.ckL(x509, j, info);
            byte[] b= new byte[info[0]- j]; System.arraycopy(x509, j, b, 0, b.length);
            Date d= SSLCert.rdTime(x509, info[0], info); buf.append("\n    "); buf.append(d.toString());
            // Serial bytes are read as two's complement, so a leading 0x00 keeps a high-bit serial
            // positive.
            buf.append(": "); buf.append(new BigInteger(b));
        }
        buf.append("\n"); return buf.toString();
    }
    /**
     * The array is kept, not copied. Any parse failure, including an index out of range, becomes
     * SSLRuntimeException(2).
     */
    public SSLCRL(byte[] x509) {
        int i, info[]= new int[2];
        try {
            this.x509= x509;
            tbsB= SSLCert.ckL(x509, 0, info);
            // Bytes trailing the outer SEQUENCE reject the CRL.
            if (info[0] != x509.length) throw new Exception();
            i= SSLCert.ckL(x509, tbsB, info);
            // This skips the signature AlgorithmIdentifier. The +1 skips the BIT STRING's
            // unused-bits byte.
            SSLCert.ckL(x509, tbsE= info[0], info); sigB= 1+ SSLCert.ckL(x509, info[0], info);
            if ((sigE= info[0]) != x509.length) throw new Exception();
            // The optional version INTEGER is skipped using its single length byte.
            if (x509[i] == 2) i+= 2+ x509[i+ 1];
            sigAlg = SSLCert.ckAlg(x509, i, info);
            SSLCert.ckL(x509, issB= info[0], info); issL= info[0]- issB; thisUpdate= SSLCert.rdTime(x509, info[0], info);
            // nextUpdate is optional, as UTCTime (0x17) or GeneralizedTime (0x18).
            if (x509[i= info[0]] == 0x17 || x509[i] == 0x18) nextUpdate= SSLCert.rdTime(x509, i, info);
            if ((i= info[0]) < tbsE && x509[i] == 0x30) { certsB= SSLCert.ckL(x509, i, info); certsE= info[0]; i= info[0]; }
            // Extensions sit under the context tag [0].
            if ((i= info[0]) < tbsE && x509[i] == (byte) 0xA0) extB= SSLCert.ckL(x509, i, info);
            if (extB > 0 && (i= SSLCert.findExt(x509, extB, 318074, info)) > 0) readInt(x509, i, nums, 0, info);
            if (extB > 0 && (i= SSLCert.findExt(x509, extB, 318081, info)) > 0) readInt(x509, i, nums, 1, info);
        } catch (Exception e) { throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT); }
    }
    /**
     * Reads a DER INTEGER at i into nums[j] and returns the offset past it. Any other tag throws.
     */
    static int readInt(byte[] x509, int i, Object[] nums, int j, int[] info) {
        byte[] b;
        if (x509[i] != 2) throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
        int k= SSLCert.ckL(x509, i, info);
        System.arraycopy(x509, k, b= new byte[i= info[0]- k], 0, i);
        nums[j]= new BigInteger(b); return info[0];
    }
}
