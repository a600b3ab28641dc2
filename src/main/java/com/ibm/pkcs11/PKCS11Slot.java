package com.ibm.pkcs11;

/**
 * A slot of a module. The module does the work, so everything but getPKCS11 is abstract.
 */
public abstract class PKCS11Slot
{
    private PKCS11 pkcs11;

    protected PKCS11Slot(PKCS11 pkcs11)
    {
        this.pkcs11 = pkcs11;
    }

    public PKCS11 getPKCS11()
    {
        return pkcs11;
    }

    public abstract PKCS11SlotInfo getInfo()
        throws PKCS11Exception;

    public abstract PKCS11TokenInfo getTokenInfo()
        throws PKCS11Exception;

    /**
     * flags are PKCS11SessionInfo flags; SERIAL_SESSION must be among them.
     */
    public abstract PKCS11Session openSession(int flags, Object application,
        Object notify)
        throws PKCS11Exception;

    /**
     * Closing the last session of a token also logs its user out.
     */
    public abstract void closeAllSessions()
        throws PKCS11Exception;
}
