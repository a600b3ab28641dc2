/*
 * Stand-in for a PKCS#11 device (see NativePKCS11): the one slot of a module path and, in Device,
 * the software token in it with its PINs, login state, token objects and open sessions. Each
 * NativePKCS11 object has its own view of the slot, so getPKCS11 names the one that listed it.
 * Three wrong PINs in a row lock a PIN.
 */
package com.ibm.pkcs11.nat;

import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Session;
import com.ibm.pkcs11.PKCS11Slot;
import com.ibm.pkcs11.PKCS11SlotInfo;
import com.ibm.pkcs11.PKCS11TokenInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

class NativePKCS11Slot extends PKCS11Slot
{
    static final int MAX_TRIES = 3;

    /** The token of one module path, kept for the life of the JVM. */
    static class Device
    {
        final String path;
        final HashSet<NativePKCS11> users = new HashSet<>(); // the objects that initialized the module
        final ArrayList<HashMap<Integer, Object>> objects = new ArrayList<>();
        final ArrayList<NativePKCS11Session> sessions = new ArrayList<>();
        String userPin = NativePKCS11.USER_PIN, soPin = NativePKCS11.SO_PIN;
        int userFails, soFails;
        int loggedIn; // 0 nobody, 1 the user, 2 the security officer

        Device(String path)
        {
            this.path = path;
        }

        synchronized void checkInitialized()
        {
            if (users.isEmpty())
                throw new PKCS11Exception(0x190); // CKR_CRYPTOKI_NOT_INITIALIZED
        }

        /** Closes every session, which drops their session objects and logs the token out. */
        synchronized void closeSessions()
        {
            for (NativePKCS11Session s : sessions)
                s.close();
            sessions.clear();
            loggedIn = 0;
        }
    }

    final Device dev;

    NativePKCS11Slot(NativePKCS11 pkcs11, Device dev)
    {
        super(pkcs11);
        this.dev = dev;
    }

    public PKCS11SlotInfo getInfo()
        throws PKCS11Exception
    {
        dev.checkInitialized();
        return new PKCS11SlotInfo("stand-in slot " + dev.path, "stand-in",
            PKCS11SlotInfo.TOKEN_PRESENT, 0x0100, 0x0100);
    }

    public PKCS11TokenInfo getTokenInfo()
        throws PKCS11Exception
    {
        synchronized (dev) {
            dev.checkInitialized();
            int flags = PKCS11TokenInfo.RNG | PKCS11TokenInfo.LOGIN_REQUIRED |
                PKCS11TokenInfo.USER_PIN_INITIALIZED | PKCS11TokenInfo.TOKEN_INITIALIZED;
            // COUNT_LOW after one wrong PIN, FINAL_TRY after two, LOCKED after three
            if (dev.userFails > 0)
                flags |= PKCS11TokenInfo.USER_PIN_COUNT_LOW << Math.min(dev.userFails, MAX_TRIES) - 1;
            if (dev.soFails > 0)
                flags |= PKCS11TokenInfo.SO_PIN_COUNT_LOW << Math.min(dev.soFails, MAX_TRIES) - 1;
            int rw = 0;
            for (NativePKCS11Session s : dev.sessions)
                if (s.rw)
                    rw++;
            return new PKCS11TokenInfo("Soft Token", "stand-in", "in-memory", "1", flags,
                PKCS11TokenInfo.EFFECTIVELY_INFINITE, dev.sessions.size(),
                PKCS11TokenInfo.EFFECTIVELY_INFINITE, rw, 32, 4,
                PKCS11TokenInfo.UNAVAILABLE_INFORMATION, PKCS11TokenInfo.UNAVAILABLE_INFORMATION,
                PKCS11TokenInfo.UNAVAILABLE_INFORMATION, PKCS11TokenInfo.UNAVAILABLE_INFORMATION,
                0x0100, 0x0100, null);
        }
    }

    public PKCS11Session openSession(int flags, Object application, Object notify)
        throws PKCS11Exception
    {
        synchronized (dev) {
            dev.checkInitialized();
            if ((flags & 4) == 0)
                throw new PKCS11Exception(0xB4); // CKR_SESSION_PARALLEL_NOT_SUPPORTED
            NativePKCS11Session s = new NativePKCS11Session(dev, (flags & 2) != 0);
            dev.sessions.add(s);
            return s;
        }
    }

    public void closeAllSessions()
        throws PKCS11Exception
    {
        synchronized (dev) {
            dev.checkInitialized();
            dev.closeSessions();
        }
    }
}
