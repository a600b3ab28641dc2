package com.ibm.pkcs11;

import java.math.BigInteger;

/**
 * An object on a token, reached through the session that found or created it. The attribute
 * methods take CKA_ types.
 */
public abstract class PKCS11Object
{
    // object classes (CKO_)
    public static final Integer DATA          = Integer.valueOf(0);
    public static final Integer CERTIFICATE   = Integer.valueOf(1);
    public static final Integer PRIVATE_KEY   = Integer.valueOf(3);
    public static final Integer SECRET_KEY    = Integer.valueOf(4);

    // certificate types (CKC_)
    public static final Integer X_509         = Integer.valueOf(0);

    // key types (CKK_)
    public static final Integer RSA           = Integer.valueOf(0);
    public static final Integer DES           = Integer.valueOf(0x13);

    public static final Boolean TRUE          = Boolean.TRUE;
    public static final Boolean FALSE         = Boolean.FALSE;

    private PKCS11Session session;

    protected PKCS11Object(PKCS11Session session)
    {
        this.session = session;
    }

    public PKCS11Session getSession()
    {
        return session;
    }

    public abstract int getIntAttributeValue(int type)
        throws PKCS11Exception;

    public abstract boolean getBoolAttributeValue(int type)
        throws PKCS11Exception;

    /**
     * Returns null when the object has no such attribute.
     */
    public abstract byte[] getByteArrayAttributeValue(int type)
        throws PKCS11Exception;

    /**
     * Returns null when the object has no such attribute.
     */
    public abstract String getStringAttributeValue(int type)
        throws PKCS11Exception;

    /**
     * The value is read as an unsigned big-endian number. Throws when the object has no such
     * attribute.
     */
    public abstract BigInteger getBigIntegerAttributeValue(int type)
        throws PKCS11Exception;

    public abstract void setAttributeValue(int type, Object value)
        throws PKCS11Exception;

    public abstract void destroy()
        throws PKCS11Exception;
}
