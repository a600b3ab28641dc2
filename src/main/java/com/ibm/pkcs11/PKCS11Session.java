package com.ibm.pkcs11;

/**
 * A session with a token. Attribute templates are parallel arrays of CKA_ types and values
 * (Integer, Boolean, String, byte[] or BigInteger); an entry whose type is -1 is skipped.
 */
public abstract class PKCS11Session
{
    protected PKCS11Session()
    {
    }

    /**
     * so selects the security officer, else the normal user.
     */
    public abstract void login(boolean so, String pin)
        throws PKCS11Exception;

    public abstract void initPIN(String pin)
        throws PKCS11Exception;

    public abstract void setPIN(String oldPin, String newPin)
        throws PKCS11Exception;

    public abstract PKCS11SessionInfo getInfo()
        throws PKCS11Exception;

    /**
     * Null arrays match every object.
     */
    public abstract void findObjectsInit(int[] types, Object[] values)
        throws PKCS11Exception;

    /**
     * Returns the next matching object, or null when there are no more.
     */
    public abstract PKCS11Object findObject()
        throws PKCS11Exception;

    public abstract void findObjectsFinal()
        throws PKCS11Exception;

    public abstract PKCS11Object createObject(int[] types, Object[] values)
        throws PKCS11Exception;

    /**
     * Returns the public key at index 0 and the private key at index 1.
     */
    public abstract PKCS11Object[] generateKeyPair(int mechanism, Object param,
        int[] pubTypes, Object[] pubValues, int[] privTypes, Object[] privValues)
        throws PKCS11Exception;

    public abstract void generateRandom(byte[] buf, int off, int len)
        throws PKCS11Exception;

    public abstract void signInit(int mechanism, Object param, PKCS11Object key)
        throws PKCS11Exception;

    /**
     * Returns the number of bytes written to out.
     */
    public abstract int sign(byte[] data, int off, int len, byte[] out, int outOff)
        throws PKCS11Exception;

    public abstract void decryptInit(int mechanism, Object param, PKCS11Object key)
        throws PKCS11Exception;

    /**
     * Returns the number of bytes written to out.
     */
    public abstract int decrypt(byte[] data, int off, int len, byte[] out, int outOff)
        throws PKCS11Exception;

    /**
     * param is the mechanism parameter, such as the IV of CKM_DES_CBC_PAD. Returns the number of
     * bytes written to out.
     */
    public abstract int wrapKey(int mechanism, byte[] param, PKCS11Object wrappingKey,
        PKCS11Object key, byte[] out, int outOff)
        throws PKCS11Exception;
}
