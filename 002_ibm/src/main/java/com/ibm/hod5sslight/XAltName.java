/*
 * Converts an X.509 alternative-name extension between its DER form and a flat array alternating
 * an Integer name type with a value. Decoding walks the elements by tag: IP addresses become
 * dotted decimals, directory names become strings through PKI.x500Name, and unhandled tags become
 * hex. Encoding goes through the pairs from last to first, checks each value against its type and
 * writes it with ASN1.format. The constructor retries with a doubled buffer while encode reports
 * too little space.
 */
package com.ibm.hod5sslight;

public class XAltName extends Extension {
    // Name types:
    public static final Integer
	OTHER_NAME     = new Integer(0),
	RFC822_NAME    = new Integer(1),
	DNS_NAME       = new Integer(2),
	DIRECTORY_NAME = new Integer(4),
	URI_NAME       = new Integer(6),
	IPADDR_NAME    = new Integer(7);
    /**
     * Indexed by type number and holding the shared Integer objects, so encode can compare types
     * by identity; the null slots, 3 and 5, are types encode rejects.
     */
    static final Integer[] TYPES =
        {null, RFC822_NAME, DNS_NAME, null, DIRECTORY_NAME, null,
         URI_NAME, IPADDR_NAME};

    // Pairs of { Integer nameType, Object nameValue }.
    Object[] names;

    // Return { Integer nameType, Object nameValue, Integer type2, ... }.
    //
    static Object[] decode (byte[] b, int p, int q, int[] info) {
	ASN1[] args = new ASN1[1]; args[0] = new ASN1();
	ASN1.scan("X(*[0])", b, p, q - p, args);
	int k = args[0].beg, l = args[0].len;
	// Two slots per element; each loop pass scans the element at k and then moves k to its end.
	Object[] names =
	    new Object[ASN1.cntElements(b, k, l) * 2];
	for (int i = 0; i < names.length; i += 2) {
	    ASN1.scan("X[0]*", b, k, q - k, args);
	    l = args[0].len;
	    k = args[0].beg;
	    Object no = null, nv = null;
	    switch (args[0].tag) {
		case 0x81: no =     RFC822_NAME; break;
		case 0x82: no =        DNS_NAME; break;
		case 0x86: no =        URI_NAME; break;
		case 0x87:
		    {
			StringBuffer b_ = new StringBuffer();
			for (int i_ = 0; i_ < l; i_++) {
			    if (i_ > 0) b_.append('.');
			    b_.append(b[k + i_] & 0xff);
			}
			no = IPADDR_NAME;
			nv = b_.toString();
		    }
		    break;
		case 0xa4:
		    no = DIRECTORY_NAME;
		    nv = PKI.x500Name(b, k);
		    break;
	    }
	    // Unhandled tags keep their raw tag as the type, except 0xa0, which maps to OTHER_NAME,
	    // and their content as hex; the three string types still have no value here and get one
	    // from the null check below.
	    if (no == null) {
		if (args[0].tag == 0xa0) no = OTHER_NAME;
		else no = new Integer(args[0].tag);
		nv = ASN1.toHex(b, k, l);
	    }
	    if (nv == null) {
		nv = ASN1.decodeObject(4, b, k, l);
	    }
	    names[i  ] = no;
	    names[i+1] = nv;
	    k += l;
	}
	return names;
    }

    boolean decode (int[] info) {
	names = decode(data, valBeg, valEnd, info);
	return true;
    }

    XAltName () {}

    public Object[] names () {
	return names.clone();
    }

    // [index] counts from 0 among the names of the given type.
    public Object name (Integer type, int index) {
        for (int i = 0; i < names.length; i += 2) {
            if (((Integer)names[i]).intValue() == type.intValue() &&
                --index < 0) {
                return names[i + 1];
            }
        }
        return null;
    }

    private static final String[] TYPE_NAMES = {"Other", "RFC822", "DNS",
	"X400", "Directory", "EDI-Party", "URI", "IP", "Registered-ID"};

    static void toString (StringBuffer buf, Object[] names) {
	int t;
	for (int i = 0; i < names.length; i += 2) {
	    // Types beyond the label table, such as a raw tag 0x83 = 131, print as their number.
	    buf.append(
		(t = ((Integer)names[i]).intValue()) >= TYPE_NAMES.length ?
		    names[i].toString() : TYPE_NAMES[t]);
	    buf.append("=[");
	    buf.append(names[i + 1].toString());
	    buf.append("] ");
	}
    }

    public String toString () {
	StringBuffer buf = new StringBuffer();
	String o = oid();
	buf.append(o).append(" (").
	    append(o.endsWith(".18") ? "Issuer" : "Subject").
	    append("AltName): ");
	toString(buf, names);
	return buf.toString();
    }

    // Encode [names] into [b] at [p]; a negative result asks for a bigger
    // buffer. A bad name throws IllegalArgumentException.
    //
    static int encode (Object[] names, byte[] b, int p) {
	ASN1[] args = ASN1.make(3);
	try {
	    int t;
	    // Names go from last to first; the constructor passes the buffer's end as p and gives
	    // initExtension the returned p as the start.
	    for (int i = names.length - 2; i >= 0; i -= 2) {
		byte[] b_;
		if (!(names[i] instanceof Integer) ||
		    (t = ((Integer)names[i]).intValue()) < 0 ||
		    t >= TYPES.length ||
		    TYPES[t] == null) throw new Exception();
		// Replacing the type with the shared Integer makes the identity tests below work; encode
		// also rewrites some values in names into string form, which is why the constructor
		// encodes a clone.
		Integer tt = (Integer)(names[i] = TYPES[t]);
		if (tt == RFC822_NAME || tt == DNS_NAME || tt == URI_NAME) {
		    if (!(names[i + 1] instanceof String)) throw new Exception();
		    // Context tag for a primitive string type, e.g. DNS_NAME 2 gives 0x82.
		    args[0].tag = t | 0x80;
		    args[0].obj = names[i + 1];
		    p = ASN1.format("X[0&a]", b, p, args);
		} else {
		    if (tt == IPADDR_NAME) {
			if (names[i + 1] instanceof byte[]) {
			    b_ = (byte[])names[i + 1];
			    if (b_.length != 4 && b_.length != 16)
				throw new Exception();
			    args[1].obj = b_;
			} else if (names[i + 1] instanceof String) {
			    String s = (String)names[i + 1];
			    int n = 1;
			    // The dot count chooses between 4 (IPv4) and 16 (IPv6) components, and each
			    // component is parsed as a decimal byte.
			    for (int j = -1; (j = s.indexOf('.', j + 1)) > 0; ) {
				n++;
			    }
			    if (n == 4 || n == 16) {
				b_ = new byte[n];
			    } else throw new Exception();
			    n = 0;
			    for (int j, k = 0; n < b_.length; ) {
				j = s.indexOf('.', k);
				b_[n++] = (byte)Integer.parseInt(
					j < 0 ? s.substring(k) : s.substring(k, j));
				k = j + 1;
			    }
			} else throw new Exception();
			t |= 0x80;
		    } else if (tt == DIRECTORY_NAME) {
			if (names[i + 1] instanceof String) {
			    b_ = PKI.x500Name((String)names[i + 1]);
			} else if (names[i + 1] instanceof SSLName) {
			    b_ = ((SSLName)names[i + 1]).encode();
			    names[i + 1] = ((SSLName)names[i + 1]).toString();
			} else if (names[i + 1] instanceof byte[]) {
			    b_ = (byte[])names[i + 1];
			    names[i + 1] =
				PKI.x500Name((byte[])names[i + 1], 0);
			} else throw new Exception();
			// Constructed context tag, e.g. 4 | 0xa0 = 0xa4, the tag decode reads as a directory
			// name; OTHER_NAME gets 0xa0.
			t |= 0xa0;
		    } else if (tt == OTHER_NAME) {
			if (names[i + 1] instanceof byte[]) {
			    b_ = (byte[])names[i + 1];
			    names[i + 1] = ASN1.toHex(b_, 0, b_.length);
			} else if (names[i + 1] instanceof String) {
			    b_ = ASN1.toByteArray((String)names[i + 1]);
			} else throw new Exception();
			t |= 0xa0;
		    } else throw new Exception();
		    args[0].tag = t;
		    args[0].data = b_;
		    args[0].len = b_.length;
		    p = ASN1.format("X[0]", b, p, args);
		}
		// A negative p means the buffer is too small and is passed up at once.
		if (p < 0) return p;
	    }
	    return p;
	} catch (Exception e) {}
	// Any failure, including a failed cast or number parse, ends here.
	throw new IllegalArgumentException("Bad GeneralName");
    }

    public XAltName (final String oid, boolean crit, Object[] names) {
	this.names = names.clone();
	byte[] b = new byte[256];
	int p = 256;
	// Starts with 256 bytes; each negative result retries with double the size, 512, then 1024 and
	// so on.
	while ((p = encode(this.names, b, p)) < 0)
	    b = new byte[p = b.length*2];
	initExtension(oid, crit, b, p, true);
    }
}
