/*
 * Stand-in for a session with a PKCS#11 device (see NativePKCS11): login and PINs, object
 * templates and searches, RSA key-pair generation, CKM_RSA_PKCS sign and decrypt, CKM_DES_CBC_PAD
 * key wrap and random bytes, done with the JDK's crypto.
 */
package com.ibm.pkcs11.nat;

import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;
import com.ibm.pkcs11.PKCS11SessionInfo;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps what belongs to one session on top of the Device that all sessions of a module path share.
 * Login state, PINs, wrong-PIN counts and token objects live on the device; session objects, the
 * running search and the one running sign or decrypt operation live here. Every public method
 * except generateRandom locks the device, and each one goes through check, so it fails once the
 * session is closed or the module finalized. A search runs findObjectsInit, then findObject until
 * it gives null, then findObjectsFinal, and only then can another search start. signInit or
 * decryptInit must come before exactly one sign or decrypt call, and that call ends the operation.
 */
class NativePKCS11Session extends PKCS11Session
{
    static final SecureRandom rng = new SecureRandom();

    final NativePKCS11Slot.Device dev;
    final boolean rw;
    boolean open = true;
    final ArrayList<HashMap<Integer, Object>> objects = new ArrayList<>(); // session objects
    ArrayList<HashMap<Integer, Object>> found; // the search in progress, or null
    int op; // the operation initialized: 0 none, 1 sign, 2 decrypt
    NativePKCS11Object opKey;

    NativePKCS11Session(NativePKCS11Slot.Device dev, boolean rw)
    {
        this.dev = dev;
        this.rw = rw;
    }

    void check()
    {
        dev.checkInitialized();
        if (!open)
            throw new PKCS11Exception(0xB3); // CKR_SESSION_HANDLE_INVALID
    }

    void close()
    {
        open = false;
        objects.clear();
        found = null;
        op = 0;
    }

    public void login(boolean so, String pin)
        throws PKCS11Exception
    {
        synchronized (dev) {
            check();
            // Any second login gives CKR_USER_ALREADY_LOGGED_IN here, whereas the PKCS#11 standard
            // answers CKR_USER_ANOTHER_ALREADY_LOGGED_IN when the other user type is the one
            // logged in.
            if (dev.loggedIn != 0)
                throw new PKCS11Exception(0x100); // CKR_USER_ALREADY_LOGGED_IN
            checkPIN(so, pin);
            dev.loggedIn = so ? 2 : 1;
        }
    }

    /** A right PIN clears the count of wrong ones; a wrong one adds to it. */
    void checkPIN(boolean so, String pin)
    {
        if ((so ? dev.soFails : dev.userFails) >= NativePKCS11Slot.MAX_TRIES)
            throw new PKCS11Exception(0xA4); // CKR_PIN_LOCKED
        if (!(so ? dev.soPin : dev.userPin).equals(pin)) {
            if (so)
                dev.soFails++;
            else
                dev.userFails++;
            throw new PKCS11Exception(0xA0); // CKR_PIN_INCORRECT
        }
        if (so)
            dev.soFails = 0;
        else
            dev.userFails = 0;
    }

    static void checkLength(String pin)
    {
        if (pin == null || pin.length() < 4 || pin.length() > 32)
            throw new PKCS11Exception(0xA2); // CKR_PIN_LEN_RANGE
    }

    public void initPIN(String pin)
        throws PKCS11Exception
    {
        synchronized (dev) {
            checkWrite(true);
            if (dev.loggedIn != 2)
                throw new PKCS11Exception(0x101); // CKR_USER_NOT_LOGGED_IN
            checkLength(pin);
            dev.userPin = pin;
            dev.userFails = 0;
        }
    }

    /**
     * Changes the SO PIN in an SO session, else the user PIN.
     */
    public void setPIN(String oldPin, String newPin)
        throws PKCS11Exception
    {
        synchronized (dev) {
            checkWrite(true);
            boolean so = dev.loggedIn == 2;
            checkPIN(so, oldPin);
            checkLength(newPin);
            if (so)
                dev.soPin = newPin;
            else
                dev.userPin = newPin;
        }
    }

    public PKCS11SessionInfo getInfo()
        throws PKCS11Exception
    {
        synchronized (dev) {
            check();
            int state = dev.loggedIn == 2 ? PKCS11SessionInfo.RW_SO_FUNCTIONS
                : (rw ? PKCS11SessionInfo.RW_PUBLIC_SESSION : PKCS11SessionInfo.RO_PUBLIC_SESSION)
                    + (dev.loggedIn == 1 ? 1 : 0);
            return new PKCS11SessionInfo(state, PKCS11SessionInfo.SERIAL_SESSION |
                (rw ? PKCS11SessionInfo.RW_SESSION : 0), 0);
        }
    }

    /** Private objects are seen by the user only. */
    boolean visible(HashMap<Integer, Object> rec)
    {
        return !Boolean.TRUE.equals(rec.get(2)) || dev.loggedIn == 1;
    }

    public void findObjectsInit(int[] types, Object[] values)
        throws PKCS11Exception
    {
        synchronized (dev) {
            check();
            if (found != null)
                throw new PKCS11Exception(0x90); // CKR_OPERATION_ACTIVE
            HashMap<Integer, Object> t = template(types, values);
            found = new ArrayList<>();
            // Only this session's own session objects are added to the token objects. Under
            // PKCS#11, a session object is visible to every session of the application that
            // created it, so objects made in another session are never found here.
            ArrayList<HashMap<Integer, Object>> all = new ArrayList<>(dev.objects);
            all.addAll(objects);
            search:
            for (HashMap<Integer, Object> rec : all) {
                if (!visible(rec))
                    continue;
                for (Integer type : t.keySet())
                    if (rec.get(type) == null || !Arrays.equals(NativePKCS11Object.bytes(rec.get(type)),
                        NativePKCS11Object.bytes(t.get(type))))
                        continue search;
                found.add(rec);
            }
        }
    }

    public PKCS11Object findObject()
        throws PKCS11Exception
    {
        synchronized (dev) {
            check();
            if (found == null)
                throw new PKCS11Exception(0x91); // CKR_OPERATION_NOT_INITIALIZED
            return found.isEmpty() ? null : new NativePKCS11Object(this, found.remove(0));
        }
    }

    public void findObjectsFinal()
        throws PKCS11Exception
    {
        synchronized (dev) {
            check();
            if (found == null)
                throw new PKCS11Exception(0x91); // CKR_OPERATION_NOT_INITIALIZED
            found = null;
        }
    }

    /** Entries with the type -1 are left out. */
    static HashMap<Integer, Object> template(int[] types, Object[] values)
    {
        HashMap<Integer, Object> t = new HashMap<>();
        if (types == null && values == null)
            return t;
        if (types == null || values == null || types.length != values.length)
            throw new PKCS11Exception(0x7); // CKR_ARGUMENTS_BAD
        for (int i = 0; i < types.length; i++)
            if (types[i] != -1 && values[i] != null)
                t.put(types[i], values[i] instanceof byte[] ? ((byte[])values[i]).clone() : values[i]);
        return t;
    }

    /** Fills the attributes the template leaves out with the token's defaults. */
    static HashMap<Integer, Object> complete(HashMap<Integer, Object> rec)
    {
        Object clazz = rec.get(0);
        if (!(clazz instanceof Integer))
            throw new PKCS11Exception(0xD0); // CKR_TEMPLATE_INCOMPLETE
        int c = (Integer)clazz;
        rec.putIfAbsent(1, Boolean.FALSE); // CKA_TOKEN
        rec.putIfAbsent(2, c == 3 || c == 4); // CKA_PRIVATE
        rec.putIfAbsent(3, ""); // CKA_LABEL
        if (c >= 2 && c <= 4) {
            rec.putIfAbsent(0x103, Boolean.FALSE); // CKA_SENSITIVE
            rec.putIfAbsent(0x162, Boolean.TRUE); // CKA_EXTRACTABLE
            rec.putIfAbsent(0x105, Boolean.TRUE); // CKA_DECRYPT
            rec.putIfAbsent(0x106, Boolean.TRUE); // CKA_WRAP
            rec.putIfAbsent(0x108, Boolean.TRUE); // CKA_SIGN
        }
        return rec;
    }

    /** Changing token objects needs a read/write session. */
    void checkWrite(boolean token)
    {
        check();
        if (token && !rw)
            throw new PKCS11Exception(0xB5); // CKR_SESSION_READ_ONLY
    }

    void checkStore(HashMap<Integer, Object> rec)
    {
        checkWrite(Boolean.TRUE.equals(rec.get(1)));
        if (Boolean.TRUE.equals(rec.get(2)) && dev.loggedIn != 1)
            throw new PKCS11Exception(0x101); // CKR_USER_NOT_LOGGED_IN
    }

    NativePKCS11Object store(HashMap<Integer, Object> rec)
    {
        (Boolean.TRUE.equals(rec.get(1)) ? dev.objects : objects).add(rec);
        return new NativePKCS11Object(this, rec);
    }

    public PKCS11Object createObject(int[] types, Object[] values)
        throws PKCS11Exception
    {
        synchronized (dev) {
            HashMap<Integer, Object> rec = complete(template(types, values));
            checkStore(rec);
            return store(rec);
        }
    }

    /**
     * CKM_RSA_PKCS_KEY_PAIR_GEN (0): the public template gives CKA_MODULUS_BITS and may give
     * CKA_PUBLIC_EXPONENT (else 65537).
     */
    public PKCS11Object[] generateKeyPair(int mechanism, Object param,
        int[] pubTypes, Object[] pubValues, int[] privTypes, Object[] privValues)
        throws PKCS11Exception
    {
        synchronized (dev) {
            check();
            if (mechanism != 0)
                throw new PKCS11Exception(0x70); // CKR_MECHANISM_INVALID
            HashMap<Integer, Object> pub = template(pubTypes, pubValues), priv = template(privTypes, privValues);
            if (!(pub.get(0x121) instanceof Integer))
                throw new PKCS11Exception(0xD0); // CKR_TEMPLATE_INCOMPLETE
            Object e = pub.get(0x122);
            RSAPrivateCrtKey k;
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                g.initialize(new RSAKeyGenParameterSpec((Integer)pub.get(0x121),
                    e == null ? RSAKeyGenParameterSpec.F4 : NativePKCS11Object.big(e)), rng);
                k = (RSAPrivateCrtKey)g.generateKeyPair().getPrivate();
            } catch (GeneralSecurityException x) {
                throw new PKCS11Exception(0x13); // CKR_ATTRIBUTE_VALUE_INVALID
            }
            pub.put(0, 2); // CKO_PUBLIC_KEY
            priv.put(0, PKCS11Object.PRIVATE_KEY);
            BigInteger[] parts = { k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(),
                k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(),
                k.getCrtCoefficient() };
            for (int i = 0; i < parts.length; i++) {
                int type = i == 0 ? 0x120 : 0x121 + i; // CKA_MODULUS, CKA_PUBLIC_EXPONENT .. CKA_COEFFICIENT
                if (i < 2)
                    pub.put(type, parts[i]);
                priv.put(type, parts[i]);
            }
            pub.put(0x100, PKCS11Object.RSA);
            priv.put(0x100, PKCS11Object.RSA);
            checkStore(complete(pub));
            checkStore(complete(priv));
            return new PKCS11Object[] { store(pub), store(priv) };
        }
    }

    public void generateRandom(byte[] buf, int off, int len)
        throws PKCS11Exception
    {
        check();
        byte[] r = new byte[len];
        rng.nextBytes(r);
        System.arraycopy(r, 0, buf, off, len);
    }

    /** Checks a CKM_RSA_PKCS operation with an RSA private key that allows it. */
    NativePKCS11Object opInit(int mechanism, PKCS11Object key, int use)
    {
        check();
        if (op != 0)
            throw new PKCS11Exception(0x90); // CKR_OPERATION_ACTIVE
        if (mechanism != 1)
            throw new PKCS11Exception(0x70); // CKR_MECHANISM_INVALID
        NativePKCS11Object k = NativePKCS11Object.of(key, dev);
        if (!PKCS11Object.PRIVATE_KEY.equals(k.rec.get(0)) || !PKCS11Object.RSA.equals(k.rec.get(0x100)))
            throw new PKCS11Exception(0x63); // CKR_KEY_TYPE_INCONSISTENT
        if (!Boolean.TRUE.equals(k.rec.get(use)))
            throw new PKCS11Exception(0x68); // CKR_KEY_FUNCTION_NOT_PERMITTED
        return k;
    }

    public void signInit(int mechanism, Object param, PKCS11Object key)
        throws PKCS11Exception
    {
        synchronized (dev) {
            opKey = opInit(mechanism, key, 0x108); // CKA_SIGN
            op = 1;
        }
    }

    /** PKCS#1 v1.5 block type 1 over the data, which is the DigestInfo or other raw input. */
    public int sign(byte[] data, int off, int len, byte[] out, int outOff)
        throws PKCS11Exception
    {
        synchronized (dev) {
            byte[] r = finish(1, data, off, len);
            return copy(r, out, outOff);
        }
    }

    public void decryptInit(int mechanism, Object param, PKCS11Object key)
        throws PKCS11Exception
    {
        synchronized (dev) {
            opKey = opInit(mechanism, key, 0x105); // CKA_DECRYPT
            op = 2;
        }
    }

    public int decrypt(byte[] data, int off, int len, byte[] out, int outOff)
        throws PKCS11Exception
    {
        synchronized (dev) {
            byte[] r = finish(2, data, off, len);
            return copy(r, out, outOff);
        }
    }

    /** Runs and ends the operation that signInit or decryptInit began. */
    byte[] finish(int which, byte[] data, int off, int len)
    {
        check();
        if (op != which)
            throw new PKCS11Exception(0x91); // CKR_OPERATION_NOT_INITIALIZED
        // The operation is ended before the result is copied, so a CKR_BUFFER_TOO_SMALL from copy
        // leaves nothing to retry. Under PKCS#11, that error keeps the operation active so that
        // the caller can retry with a larger buffer.
        op = 0;
        NativePKCS11Object k = opKey;
        opKey = null;
        try {
            if (which == 1) {
                Signature s = Signature.getInstance("NONEwithRSA");
                s.initSign(k.rsaKey());
                s.update(data, off, len);
                return s.sign();
            }
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, k.rsaKey());
            return c.doFinal(data, off, len);
        } catch (BadPaddingException x) {
            throw new PKCS11Exception(0x40); // CKR_ENCRYPTED_DATA_INVALID
        } catch (GeneralSecurityException x) {
            throw new PKCS11Exception(which == 1 ? 0x21 : 0x41); // CKR_DATA_LEN_RANGE, CKR_ENCRYPTED_DATA_LEN_RANGE
        }
    }

    static int copy(byte[] r, byte[] out, int outOff)
    {
        if (out.length - outOff < r.length)
            throw new PKCS11Exception(0x150); // CKR_BUFFER_TOO_SMALL
        System.arraycopy(r, 0, out, outOff, r.length);
        return r.length;
    }

    /**
     * CKM_DES_CBC_PAD (0x125) with the IV in param: an RSA private key is wrapped as its PKCS#8
     * PrivateKeyInfo.
     */
    public int wrapKey(int mechanism, byte[] param, PKCS11Object wrappingKey,
        PKCS11Object key, byte[] out, int outOff)
        throws PKCS11Exception
    {
        synchronized (dev) {
            check();
            if (mechanism != 0x125)
                throw new PKCS11Exception(0x70); // CKR_MECHANISM_INVALID
            if (param == null || param.length != 8)
                throw new PKCS11Exception(0x71); // CKR_MECHANISM_PARAM_INVALID
            NativePKCS11Object w = NativePKCS11Object.of(wrappingKey, dev), k = NativePKCS11Object.of(key, dev);
            if (!PKCS11Object.SECRET_KEY.equals(w.rec.get(0)) || !PKCS11Object.DES.equals(w.rec.get(0x100)))
                throw new PKCS11Exception(0x115); // CKR_WRAPPING_KEY_TYPE_INCONSISTENT
            if (!Boolean.TRUE.equals(w.rec.get(0x106)))
                throw new PKCS11Exception(0x68); // CKR_KEY_FUNCTION_NOT_PERMITTED
            if (!Boolean.TRUE.equals(k.rec.get(0x162)))
                throw new PKCS11Exception(0x6A); // CKR_KEY_UNEXTRACTABLE
            try {
                byte[] plain;
                if (PKCS11Object.PRIVATE_KEY.equals(k.rec.get(0)) && PKCS11Object.RSA.equals(k.rec.get(0x100)))
                    plain = k.rsaKey().getEncoded();
                else
                    throw new PKCS11Exception(0x69); // CKR_KEY_NOT_WRAPPABLE
                Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
                c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(NativePKCS11Object.bytes(w.rec.get(0x11)), "DES"),
                    new IvParameterSpec(param));
                return copy(c.doFinal(plain), out, outOff);
            } catch (GeneralSecurityException x) {
                throw new PKCS11Exception(0x6); // CKR_FUNCTION_FAILED
            }
        }
    }
}
