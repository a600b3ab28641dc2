package com.ibm.pkcs11;

/**
 * Unchecked, so that it passes through the token methods that declare nothing. The code is the CKR
 * value the module returned, for example 0xA0 (CKR_PIN_INCORRECT) or 0x191
 * (CKR_CRYPTOKI_ALREADY_INITIALIZED).
 */
public class PKCS11Exception extends RuntimeException
{
    private int code;

    public PKCS11Exception(int code)
    {
        super("PKCS11Exception: CKR 0x" + Integer.toString(code, 16));
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }
}
