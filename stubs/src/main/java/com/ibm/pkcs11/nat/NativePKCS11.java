/*
 * Stand-in for a PKCS#11 module, the driver of a smart card or HSM: loading a real one from Java
 * needs native code this project does not have. Each module path names one software token kept in
 * memory for the life of the JVM (one slot, one token); a new token has the user PIN USER_PIN and
 * the SO PIN SO_PIN. NativePKCS11Slot (with the token), NativePKCS11Session and NativePKCS11Object
 * hold the rest; RSA, DES and random numbers come from the JDK's crypto.
 */
package com.ibm.pkcs11.nat;

import com.ibm.pkcs11.PKCS11;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Info;
import com.ibm.pkcs11.PKCS11Slot;

import java.util.HashMap;

public class NativePKCS11 extends PKCS11
{
    /** PINs of a new token. */
    public static final String USER_PIN = "1234";
    public static final String SO_PIN = "5678";

    private static final HashMap<String, NativePKCS11Slot.Device> devices = new HashMap<>();

    private final String path;

    public NativePKCS11(String modulePath)
    {
        path = modulePath;
    }

    NativePKCS11Slot.Device device()
    {
        synchronized (devices) {
            NativePKCS11Slot.Device d = devices.get(path);
            if (d == null)
                devices.put(path, d = new NativePKCS11Slot.Device(path));
            return d;
        }
    }

    public void libInitialize()
        throws PKCS11Exception
    {
        libInitialize(null);
    }

    /**
     * initArgs (such as NSS's configdir string) mean nothing to the stand-in. Initialization is
     * process-wide, as with a real module: every object but the first to initialize a module path
     * gets CKR_CRYPTOKI_ALREADY_INITIALIZED, and the module stays initialized until the last of
     * them calls libFinalize.
     */
    public void libInitialize(Object initArgs)
        throws PKCS11Exception
    {
        NativePKCS11Slot.Device s = device();
        synchronized (s) {
            boolean first = s.users.isEmpty();
            if (!s.users.add(this) || !first)
                throw new PKCS11Exception(0x191); // CKR_CRYPTOKI_ALREADY_INITIALIZED
        }
    }

    public void libFinalize()
        throws PKCS11Exception
    {
        NativePKCS11Slot.Device s = device();
        synchronized (s) {
            if (!s.users.remove(this))
                throw new PKCS11Exception(0x190); // CKR_CRYPTOKI_NOT_INITIALIZED
            if (s.users.isEmpty())
                s.closeSessions();
        }
    }

    public PKCS11Info getInfo()
        throws PKCS11Exception
    {
        device().checkInitialized();
        return new PKCS11Info(0x0228, "stand-in", "in-memory software token", 0x0100);
    }

    public PKCS11Slot[] getSlotList(boolean tokenPresent)
        throws PKCS11Exception
    {
        NativePKCS11Slot.Device d = device();
        d.checkInitialized();
        return new PKCS11Slot[] { new NativePKCS11Slot(this, d) };
    }

    /**
     * The one token is never removed, so there is no event to wait for.
     */
    public PKCS11Slot waitForSlotEvent(boolean block)
        throws PKCS11Exception
    {
        device().checkInitialized();
        throw new PKCS11Exception(block ? 0x54 : 0x8); // CKR_FUNCTION_NOT_SUPPORTED, CKR_NO_EVENT
    }
}
