/*
 * Models an X.509 CRL distribution points extension as an array of Point objects, each keeping its
 * own DER bytes as an array, offset and length. Decoding splits the extension value into points
 * that share the extension's data array. It then reads each point's name, reason flags or CRL
 * issuer, reusing XAltName for name lists. Building a Point encodes its fields backward into a
 * growing buffer. Building the extension only concatenates the stored point encodings, so decoded
 * and constructed points can be mixed.
 */
package com.ibm.hod5sslight;

public class XCRLDist extends Extension {

    public static class Point {
	/**
	 * Each flag carries bit 31 as a marker plus its bit in the reason bit string. The marker is
	 * stripped when encoding and added back when decoding, so KEY_COMPROMISE 0x80000040 encodes as
	 * 0x40.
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
	String relname;
	Object[] fullname;
	Object[] crlissuer;
	int reasons;
	/**
	 * Together with encoff and enclen, this locates the point's complete DistributionPoint DER.
	 * Decoded points refer into the extension's data, while constructed points own a copy at
	 * offset 0.
	 */
	byte[] encoding;
	int encoff;
	int enclen;
	public Object[] distPointFullNames() {
	    try {
		return fullname == null ? null : fullname.clone();
	    } catch (Throwable t) {
		throw rethrow(t);
	    }
	}
	public String distPointRelativeName() { return relname; }
	public int reasons() { return reasons; }
	public Object[] crlIssuer() {
	    try {
		return crlissuer == null ? null : crlissuer.clone();
	    } catch (Throwable t) {
		throw rethrow(t);
	    }
	}
	Point() {}
	/**
	 * reasons must be 0 or have bit 31 set, and exactly one of distPoint and crlIssuer must be
	 * given. distPoint is a GeneralName pair array or a relative name given as an SSLName, a
	 * String or encoded bytes; crlIssuer is a pair array.
	 */
	public Point(int reasons, Object distPoint, Object crlIssuer) {
	    try {
		ASN1[] args = ASN1.make(1);
		// Rejects positive reasons (those missing the marker bit), and also rejects giving both or
		// neither of distPoint and crlIssuer.
		if ((reasons > 0) || ((distPoint == null)==(crlIssuer==null))) {
		    throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		}
		int pi = 1024;
		byte[] buf = new byte[pi];
		while (true) {
		    try {
			/* CRLIssuer
			 */
			if (crlIssuer != null) {
			    // Fields are written last to first because each format call writes backward from
			    // the offset it is given.
			    if (crlIssuer instanceof Object[]) {
				crlissuer = ((Object[]) crlIssuer).clone();
				// The issuer names fill the end of buf; the A2 wrapper is then written in front of
				// them, ending at buf.length.
				pi = XAltName.encode(crlissuer, buf, pi);
				args[0].data = buf;
				args[0].beg = pi;
				args[0].len = buf.length - pi;
				pi = ASN1.format("A2[0]", buf, buf.length, args);
			    } else {
				throw new IllegalArgumentException("Bad argument");
			    }
			}
			/* Reasons
			 */
			if (reasons != 0) {
			    // Records the flags with the marker and writes them without it as a [1] bit
			    // string.
			    args[0].obj = new Integer((this.reasons = reasons) & 0x7FFFFFFF);
			    pi = ASN1.format("81[0&B]", buf, pi, args);
			}
			/* Distribution point
			 */
			if (distPoint != null) {
			    if (distPoint instanceof Object[]) {
				this.fullname = ((Object[]) distPoint).clone();
				// j marks where the names end, so A0(A0[0]) wraps the names just written in a [0]
				// fullName inside the [0] distributionPoint.
				int j = pi;
				pi = XAltName.encode(fullname, buf, pi);
				args[0].data = buf;
				args[0].beg = pi;
				args[0].len = j-pi;
				pi = ASN1.format("A0(A0[0])", buf, j, args);
			    } else {
				byte[] d;
				if (distPoint instanceof SSLName) {
				    d = ((SSLName) distPoint).encode();
				    relname = PKI.x500Name(d, 0);
				} else if (distPoint instanceof String) {
				    d = PKI.x500Name((relname = (String) distPoint));
				} else if (distPoint instanceof byte[]) {
				    d = (byte[]) distPoint;
				} else {
				    throw new IllegalArgumentException("Bad argument");
				}
				args[0].data = d;
				args[0].beg = 0;
				args[0].len = d.length;
				// Replaces the encoded name's first (tag) byte with 0xA1, the [1] relative-name
				// choice; when distPoint is a byte[], the caller's array itself is changed.
				d[0] = (byte) 0xA1;
				pi = ASN1.format("A0[0]", buf, pi, args);		    
			    }
			}
			/* Assemble DistributionPoint
			 */
			args[0].data = buf;
			args[0].beg = pi;
			args[0].len = buf.length - pi;
			// Wraps everything from pi to the end in a SEQUENCE and copies it out, so the
			// oversized work buffer is not kept.
			pi = ASN1.format("30[0]", buf, buf.length, args);
			encoding = new byte[enclen = buf.length - pi];
			encoff = 0;
			System.arraycopy(buf, pi, encoding, 0, enclen);
		    } catch (ArrayIndexOutOfBoundsException e) {
			// A negative offset at the time of an index error means the buffer ran out, and only
			// that case is retried with twice the size; any other index error propagates.
			if (pi < 0) {
			    /* Buffer too small: retry with a larger one */
			    buf = new byte[pi = 2*buf.length];
			    continue;
			} else throw e;
		    }
		    return;
		}
	    } catch (Throwable t) {
		throw rethrow(t);
	    }
	}
    }

    /**
     * Set by decode or by the public constructor; distPoints() and toString() read it.
     */
    private Point[] distPoints;

    boolean decode(int[] info) {
	byte[] data = this.data;
	ASN1[] args = new ASN1[4];
	/* 30(*[0]) */
	ASN1.scan("30(*[0])", data, valBeg, valEnd-valBeg, args);
	int i = args[0].beg;
	int j = i+args[0].len;
	/* Loop over DistributionPoints
	 */
	int n = ASN1.cntElements(data, args[0].beg, args[0].len);
	Point[] points = new Point[n];
	for (i = 0; i < n; i++) {
	    Point point = (points[i] = new Point());
	    point.encoding = data;
	    // Each point records its start in data; scanning one DistributionPoint leaves args[0] on
	    // the remaining points.
	    point.encoff = args[0].beg;
	    ASN1.scan("30(A0?[1]81?[2&B]A2?[3+])*[0]", data, args[0].beg,
			  args[0].len, args);
	    // This point ends where the remaining points begin.
	    point.enclen = args[0].beg - point.encoff;
	    /* Reason flags
	     */
	    ASN1 arg;
	    if ((arg = args[2]) != null && arg.obj != null) {
		// Decoded flags get bit 31 set, like the Point constants.
		point.reasons = ((Integer) arg.obj).intValue()|0x80000000;
	    } else {
		point.reasons = 0;
	    }
	    /* Distribution point name
	     */
	    if ((arg = args[1]) != null && arg.data != null) {
		// arg.beg is the first byte of the [0] distributionPoint contents, and its tag picks the
		// choice: [0] for a fullName list or [1] for a relative name.
		if (data[arg.beg] == (byte) 0xA0) {
		    // XAltName.decode accepts any outer tag, so the [0] wrapper is read like a
		    // GeneralNames sequence.
		    point.fullname = XAltName.decode(data, arg.beg, arg.beg+arg.len, info);
		} else if (data[arg.beg] == (byte) 0xA1) {
		    point.relname = PKI.x500Name(data, arg.beg);
		} else {
		    return false;
		}
	    } else if ((arg = args[3]) != null && arg.data != null) {
		/* CRL Issuer
		 */
		point.crlissuer = XAltName.decode(data, arg.beg, arg.beg+arg.len, info);
	    } else {
		// A point with neither a name nor an issuer fails the whole decode.
		return false;
	    }
	}
	this.distPoints = points;
	return true;
    }

    public Point[] distPoints() {
	try {
	    return distPoints.clone();
	} catch (Throwable t) {
	    throw rethrow(t);
	}
    }

    public String toString() {
	StringBuffer buf = new StringBuffer();
	String o = oid();
	buf.append(o);
	buf.append(" (CRLDistributionPoints):");
	for (int i = 0; i < distPoints.length; i++) {
	    Point point = distPoints[i];
	    buf.append("\n\t\tDistribution point #");
	    buf.append(i);
	    buf.append(":");
	    if (point.relname != null) {
		buf.append("\n\t\t  Relative name: ");
		buf.append(point.relname);
	    }
	    if (point.fullname != null) {
		buf.append("\n\t\t  Full name: ");
		XAltName.toString(buf, point.fullname);
	    }
	    if (point.crlissuer != null) {
		buf.append("\n\t\t  Issuer: ");
		XAltName.toString(buf, point.crlissuer);
	    }
	    if (point.reasons != 0) {
		buf.append("\n\t\t  Reason flags: 0x");
		// Printed without the marker bit, so KEY_COMPROMISE shows as 0x40.
		buf.append(Integer.toString(point.reasons&0x7FFFFFFF, 16));
	    }
	}
	return buf.toString();
    }

    XCRLDist() {}

    /**
     * Concatenates the stored encodings of the given points; the points themselves are not encoded
     * again.
     */
    public XCRLDist(boolean critical, Point[] distPoints) {
	try {
	    int i, j;
	    int n = distPoints.length;
	    for (i = j = 0; i < n; i++) {
		j += distPoints[i].enclen;
	    }
	    // After copying, j is 32: the points fill buf from there to its end, and the first 32
	    // bytes stay free ahead of them.
	    j += 32;
	    byte[] buf = new byte[j];
	    // Points are copied last to first, each placed just before the previous one, so they keep
	    // array order. For example, points of 50 and 40 bytes give a 122-byte buffer, with the
	    // first at offset 32 and the second at 82.
	    for (i = n-1; i >= 0; i--) {
		Point point = distPoints[i];
		System.arraycopy(point.encoding, point.encoff,
				 buf, j -= point.enclen,
				 point.enclen);
	    }
	    this.distPoints = distPoints.clone();
	    initExtension("2.5.29.31", critical, buf, j, true);
	} catch (Throwable t) {
	    throw rethrow(t);
	}
    }

    /* Rethrows any throwable unchanged, checked or not. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
	// Lets each public method pass checked and unchecked throwables through unchanged while still
	// compiling as a throw statement.
	throw (T) thrown;
    }

}
