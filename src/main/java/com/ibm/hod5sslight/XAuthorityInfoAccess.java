package com.ibm.hod5sslight;

import java.util.Vector;

public class XAuthorityInfoAccess extends Extension {

    static final String PREFIX = "1.3.6.1.5.5.7.48";

    public static final String CA_ISSUERS = PREFIX + ".2";
    public static final String      OCSP  = PREFIX + ".1";

    /**
     * Alternating entries: an access method OID, then its access location as a String.
     */
    private Vector infoAccesses;

    XAuthorityInfoAccess () {
        this.infoAccesses = new Vector(1);
    }

    /**
     * Returns the access location for a known access description
     * 
     * @param oid
     *            OID of the access description (has generally to be {@link #CA_ISSUERS}
     *            or {@link #OCSP}
     * @return Access location for the given access description, or an empty string
     *            if none is found
     */
    public String infoAccess(String oid){
        // Only the first matching OID is used; no match gives an empty string.
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < this.infoAccesses.size(); i += 2) {
        	String o = (String)this.infoAccesses.elementAt(i);
            if(o.equals(oid)){
                buf.append((String)this.infoAccesses.elementAt(i+1));
                break;
            }
        }
        return buf.toString();
    }


    boolean decode(int[] info) {
        ASN1[] args = ASN1.make(2);
        // args[0] receives one access description, args[1] the remaining ones.
        ASN1.scan("30(30[0]*[1])", data, this.valBeg, this.valEnd - this.valBeg, args);
        addAccessInfo(args[0]);
        // Each pass splits off one more description until none remain.
        while(args[1].len > 0) {
            ASN1.scan("30[0]*[1]", args[1].data, args[1].beg, args[1].len, args);
            addAccessInfo(args[0]);
        }
        return true;
    }
    
    /**
     * Adds the access information to the vector
     * 
     * @param oidAndAccessInfo ASN.1 encoded access information
     */
    private void addAccessInfo(ASN1 oidAndAccessInfo){
        ASN1[] args = ASN1.make(2);
        ASN1.scan("06[0&o]X[1+]", oidAndAccessInfo.data, oidAndAccessInfo.beg, oidAndAccessInfo.len, args);
        // The OID is added before the location so that the pairs stay aligned.
        this.infoAccesses.addElement(args[0].obj);
        String accessDesc = null;
        // args[0] now holds the location's content; args[1] keeps its whole encoding.
        ASN1.scan("X[0]", args[1].data, args[1].beg, args[1].len, args);
        switch (args[1].tag) {
            case 0x81 :
            case 0x82 :
            case 0x86 :
                { // RFC822 DNS URI
                    ASN1.scan("X[0&s]", args[1].data, args[1].beg, args[1].len, args);
                    accessDesc = (String)args[0].obj;
                }
                break;
            case 0x87 : { // IP
                StringBuffer b = new StringBuffer();
                for (int k = 0; k < args[0].len; k++) {
                    if (k > 0) b.append('.');
                    b.append(this.data[args[0].beg + k] & 0xff);
                }
                accessDesc = b.toString();
            }
            break;
            case 0x88 :
            { // Registered ID
                ASN1.scan("X[0&o]", args[1].data, args[1].beg, args[1].len, args);
                accessDesc = (String)args[0].obj;
            }
            break;
            case 0xa4 :
                accessDesc = PKI.x500Name(args[1].data, args[0].beg);
                break;
            default :
                accessDesc = ASN1.toHex(args[0].data, args[0].beg, args[0].len);
        }
        this.infoAccesses.addElement(accessDesc);
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(oid());
        buf.append(" (Authority Information Access) ");
        for (int i = 0; i < this.infoAccesses.size(); i += 2) {
            String o = (String)this.infoAccesses.elementAt(i);
            String a = (String)this.infoAccesses.elementAt(i+1);
            buf.append(o+"@"+a);
            // The separator is left out after the last pair.
            if (i+2 != this.infoAccesses.size()) buf.append(", ");
        }
        return buf.toString();
    }

    public boolean equals(Object ext) {
        // Only another XAuthorityInfoAccess can be equal; Extension.equals decides the rest.
        if (ext == null || ! (ext instanceof XAuthorityInfoAccess)) return false;
        return super.equals(ext);
    }

}
