package com.ibm.hod5sslight;

public class XBasicConstraints extends Extension {

    boolean isCA;
    int pathLimit;

    boolean decode(int[] info) {
        // i is the first byte inside the sequence, and info[0] serves as its end bound.
        int i = SSLCert.ckL(this.data, this.valBeg, info);
        // A leading BOOLEAN (tag 1) is the CA flag. Its content byte is at i + 2, and i then skips
        // the tag, length and content.
        if (i < info[0] && this.data[i] == 1) { // has caFlag
            this.isCA = this.data[i + 2] != 0;
            i += 2+this.data[i + 1];
        }
        if (i < info[0]) { // pathLimit
            // pathLimit must be an INTEGER (tag 2) of at most 4 bytes so that it fits an int. An
            // empty one leaves the default 0.
            if (this.data[i] != 2 || this.data[i + 1] > 4)
                return false;
            if (this.data[i + 1] > 0)
            	this.pathLimit = CL3.msbf(this.data, i + 2, this.data[i + 1]);
        } else this.pathLimit = Integer.MAX_VALUE;
        return true;
    }

    XBasicConstraints() {}

    /**
     * Returns <code>true</code> is the CA-flag of the extension is set, 
     * otherwise <code>false</code> 
     * 
     * @return <code>true</code> is the CA-flag of the extension is set, 
     * otherwise <code>false</code> 
     */
    public boolean isCA() {
        return this.isCA;
    }

    /**
     * Returns the path limit defined by the extension. 
     * 
     * @return Path limit defined by the extension, 
     *        or {@link Integer#MAX_VALUE} is no path limit is defined
     */
    public int pathLimit() {
        return this.pathLimit;
    }

    public String toString() {
        return oid() +
	        " (Basic Constraints): CA=" + this.isCA +
	        (this.isCA ? " pathLimit=" +
	        		(this.pathLimit == Integer.MAX_VALUE ? 
	        				"unlimited" : Integer.toString(this.pathLimit)) : "");
    }

    /**
     * Creates a new Basic Constrains extension.
     * 
     * @param critical
     *            True if the extension should be marked critical
     * @param isCA
     *            Is the subject CA?
     * @param pathLimit
     *            Maximum count of intermediate CA between the subject of this certificate and
     *            a subject of a self-signed CA on the path/chain
     */
    public XBasicConstraints(boolean critical, boolean isCA, int pathLimit) {
        ASN1[] args = ASN1.make(2);
        byte[] buf = new byte[128];
        // A false CA flag, and a negative or MAX_VALUE pathLimit, are passed as null. MAX_VALUE is
        // what decode() reports for no limit.
        args[0].obj = isCA ? Boolean.TRUE : null;
        args[1].obj = pathLimit >= 0 && pathLimit != Integer.MAX_VALUE ? new Integer(pathLimit) : null;
        // Formats backwards from the end of buf; p is where the encoding starts.
        int p = ASN1.format("01?[0&b]02?[1&j]", buf, buf.length, args);
        initExtension("2.5.29.19", critical, buf, p, true);
    }

}
