package com.ibm.hod5sslight;

public class XAltName extends Extension {

    /**
     * Each type sits at an even index, with its value at the following odd index.
     */
    Object[] names;

    /**
     * Each value is the GeneralName context tag number; encoding ORs it with 0x80 or 0xA0 to get
     * the tag, so DNS_NAME 2 gives 0x82.
     */
    public static final Integer OTHER_NAME = new Integer(0);
    public static final Integer RFC822_NAME = new Integer(1);
    public static final Integer DNS_NAME = new Integer(2);
    public static final Integer DIRECTORY_NAME = new Integer(4);
    public static final Integer URI_NAME = new Integer(6);
    public static final Integer IPADDR_NAME = new Integer(7);

    /**
     * Indexed by type code. The entry is the shared constant for codes that encode accepts and
     * null for the rest. encode swaps the caller's Integer for this entry so that later == tests
     * against the constants hold.
     */
    static final Integer[] TYPES = { null,
	/* RFC822_NAME   */ RFC822_NAME,
	/* DNS_NAME      */ DNS_NAME,
	/* X400_ADDRESS  */ null,
	/* DIRECTORY     */ DIRECTORY_NAME,
	/* EDI_PARTY_NAME*/ null,
	/* URI_NAME      */ URI_NAME,
	/* IPADDR_NAME   */ IPADDR_NAME
    };

    /**
     * Reads the elements inside one wrapper of any tag, found at valBeg, and returns the pair
     * array; info is not read here.
     */
    static Object[] decode(byte[] data, int valBeg, int valEnd, int[] info) {
	ASN1[] args = new ASN1[1];
	args[0] = new ASN1();
	ASN1.scan("X(*[0])", data,
		      valBeg, valEnd-valBeg, args);
	valBeg = args[0].beg;
	int len = args[0].len;
	// Two slots per element: the type, then the value.
	Object[] names = new Object[2*ASN1.cntElements(data, valBeg, len)];
	for (int n = 0; n < names.length; n += 2) {
	    // Reads the element at valBeg; args[0] then gives its tag and content range, and valBeg
	    // moves to its content start.
	    ASN1.scan("X[0]*", data, valBeg, valEnd-valBeg, args);
	    len = args[0].len;
	    valBeg = args[0].beg;
	    Object no = null;
	    Object nv = null;
	    switch (args[0].tag) {
	    case 0x81:
		no = RFC822_NAME;
		break;
	    case 0x82:
		no = DNS_NAME;
		break;
	    case 0x86:
		no = URI_NAME;
		break;
	    case 0x87:
		StringBuffer b = new StringBuffer();
		for (int k = 0; k < len; k++) {
		    if (k > 0) b.append('.');
		    b.append(data[valBeg+k]&0xFF);
		}
		no = IPADDR_NAME;
		nv = b.toString();
		break;
	    case 0xA4:
		no = DIRECTORY_NAME;
		nv = PKI.x500Name(data, valBeg);
		break;
	    }
	    // Any tag not matched above keeps its raw contents as hex. [0] maps to OTHER_NAME and
	    // every other tag to its own tag number, so 0x83 becomes 131.
	    if (no == null) {
		no = args[0].tag == 0xA0 ? OTHER_NAME
		    : new Integer(args[0].tag);
		nv = ASN1.toHex(data, valBeg, len);
	    }
	    // RFC822, DNS and URI names still have no value at this point, so their raw content bytes
	    // are read as an OCTET STRING.
	    if (nv == null) {
		/* 4 = universal OCTET STRING tag */
		nv = ASN1.decodeObject(4,
				       data, valBeg, len);
	    }
	    names[n] = no;
	    names[n+1] = nv;
	    // Content start plus length is the start of the next element.
	    valBeg += len;
	}
	return names;
    }

    boolean decode(int[] info) {
	names = decode(data, valBeg, valEnd, info);
	return true;
    }

    XAltName() {}

    /**
     * Returns a shallow copy, so callers can change the array without changing this extension.
     */
    public Object[] names() {
	try {
	    return names.clone();
	} catch (Throwable t) {
	    throw rethrow(t);
	}
    }

    /**
     * index counts only the pairs of the given type, starting from zero, so name(DNS_NAME, 1)
     * returns the second DNS name; the result is null when there are fewer.
     */
    public Object name(Integer type, int index) {
	for (int i = 0; i < names.length; i += 2) {
	    if (((Integer) names[i]).intValue() == type.intValue()) {
		if (--index < 0) return names[i+1];
	    }
	}
	return null;
    }

    private static final String[] TYPE_NAMES = {
	"Other", "RFC822", "DNS", "X400", "Directory", "EDI-Party", "URI", "IP",
	"Registered-ID"
    };

    static void toString(StringBuffer buf, Object[] names) {
	for (int i = 0; i < names.length; i += 2) {
	    int t;
	    // Codes past the table, such as the raw tag numbers kept by decode, print as the number
	    // itself.
	    buf.append((t=((Integer)names[i]).intValue()) >= TYPE_NAMES.length
		       ? names[i].toString() : TYPE_NAMES[t]);
	    buf.append("=[");
	    buf.append(names[i+1].toString());
	    buf.append("] ");
	}
    }

    public String toString() {
	StringBuffer buf = new StringBuffer();
	String o = oid();
	buf.append(o);
	buf.append(" ("+(o.endsWith(".18") ? "Issuer" : "Subject")
		   +"AltName): ");
	toString(buf, names);
	return buf.toString();
    }

    /**
     * Writes the pairs backward into buf, ending at offset pi, and returns the new start offset,
     * or a negative value when buf is too small. Pairs are taken last to first so that the output
     * keeps array order.
     */
    static int encode(Object[] names, byte[] buf, int pi) {
	ASN1[] args = ASN1.make(3);
    	try {
	    for (int i = names.length-2; i >= 0; i -= 2) {
		if (!(names[i] instanceof Integer)) {
		    throw new IllegalArgumentException("Bad GeneralName");
		}
		int t = ((Integer) names[i]).intValue();
		if (t < 0 || t >= TYPES.length || TYPES[t] == null) {
		    throw new IllegalArgumentException("Bad GeneralName");
		}
		Integer tt = TYPES[t];
		// Rewrites the array in place with the canonical instance.
		names[i] = tt;		
		if (tt == RFC822_NAME || tt == DNS_NAME || tt == URI_NAME) {
		    if (!(names[i+1] instanceof String)) {    
			throw new IllegalArgumentException("Bad GeneralName");
		    }
		    args[0].tag = t | 0x80;
		    args[0].obj = names[i+1];
		    pi = ASN1.format("X[0&a]", buf, pi, args);
		} else {
		    byte[] b;
		    if (tt == IPADDR_NAME) {
			if (names[i+1] instanceof byte[]) {
			    b = (byte[]) names[i+1];
			    if (b.length != 4 && b.length != 16) {
				throw new IllegalArgumentException("Bad GeneralName");
			    }
			    args[1].obj = b;
			} else if (names[i+1] instanceof String) {
			    String s = (String) names[i+1];
			    int n = 1;
			    int j = -1;
			    while ((j = s.indexOf('.', j+1)) > 0) n++;
			    if (n != 4 && n != 16) {
				throw new IllegalArgumentException("Bad GeneralName");
			    }
			    b = new byte[n];
			    int k = 0;
			    for (n = 0; n < b.length; n++) {
				try {
				    j = s.indexOf('.', k);
				    // Each part is parsed as decimal and cast to a byte, so 255 is stored as 0xFF.
				    b[n] = (byte)
					Integer.parseInt(j < 0 ? s.substring(k)
							 : s.substring(k, j));
				    k = j+1;
				} catch (Exception e) {
				    throw new IllegalArgumentException("Bad GeneralName");
				}
			    }
			} else {
			    throw new IllegalArgumentException("Bad GeneralName");
			}
			t |= 0x80;
		    } else if (tt == DIRECTORY_NAME) {
			if (names[i+1] instanceof String) {
			    b = PKI.x500Name((String) names[i+1]);
			} else if (names[i+1] instanceof SSLName) {
			    b = ((SSLName) names[i+1]).encode();
			    // Stores the display string in the array, the same form decode yields for a
			    // directory name.
			    names[i+1] = ((SSLName) names[i+1]).toString();
			} else if (names[i+1] instanceof byte[]) {
			    b = (byte[]) names[i+1];
			    // Stores the display string in place of the bytes, matching decode's output.
			    names[i+1] = PKI.x500Name((byte[])names[i+1], 0);
			} else {
			    throw new IllegalArgumentException("Bad GeneralName");
			}
			t |= 0xA0;
		    } else if (tt == OTHER_NAME) {
			if (names[i+1] instanceof byte[]) {
			    b = (byte[]) names[i+1];
			    // Other names are stored back as hex, the form decode yields for them.
			    names[i+1] = ASN1.toHex(b, 0, b.length);
			} else if (names[i+1] instanceof String) {
			    b = ASN1.toByteArray((String) names[i+1]);
			} else {
			    throw new IllegalArgumentException("Bad GeneralName");
			}
			t |= 0xA0;
		    } else {
			throw new IllegalArgumentException("Bad GeneralName");
		    }
		    args[0].tag = t;
		    args[0].data = b;
		    args[0].len = b.length;
		    pi = ASN1.format("X[0]", buf, pi, args);
		}
		if (pi < 0) {
		    /* Buffer too small: the caller retries with a larger one */
		    return pi;
		}
	    }
	} catch (Exception e) {
	    // Any exception raised while encoding, from the type checks or from formatting, is
	    // reported as this same IllegalArgumentException.
	    throw new IllegalArgumentException("Bad GeneralName");
	}
	return pi;
    }

    public XAltName(String oid, boolean critical, Object[] names) {
	try {
	    // Encodes a copy so that the in-place rewriting done by encode does not reach the caller's
	    // array; a retry reuses this already rewritten copy.
	    this.names = names.clone();
	    int pi = 256;
	    byte[] buf = new byte[pi];
	    // A negative result means the buffer was too small; the buffer is doubled and encoding
	    // starts again from its end.
	    while ((pi = encode(this.names, buf, pi)) < 0) {
		pi = buf.length*2;
		buf = new byte[pi];
	    }
	    // The encoding occupies buf from pi to its end.
	    initExtension(oid, critical, buf, pi, true);
	} catch (Throwable t) {
	    throw rethrow(t);
	}
    }

    /* Rethrows any throwable unchanged, checked or not. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
	// The RuntimeException return type exists only so that callers can write throw rethrow(t). The
	// cast is erased, so the original throwable propagates without wrapping.
	throw (T) thrown;
    }

}
