/*
 * Stand-in for an object on a PKCS#11 device (see NativePKCS11): its attributes, reached through
 * the session that found or created it. Values are kept as the template gave them (Integer,
 * Boolean, String, byte[] or BigInteger) and converted on reading. The private parts of a key that
 * is sensitive or not extractable cannot be read.
 */
package com.ibm.pkcs11.nat;

import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Object;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.util.HashMap;

class NativePKCS11Object extends PKCS11Object
{
    final NativePKCS11Session session;
    final HashMap<Integer, Object> rec;

    NativePKCS11Object(NativePKCS11Session session, HashMap<Integer, Object> rec)
    {
        super(session);
        this.session = session;
        this.rec = rec;
    }

    /** The object as one of this device's, still there. */
    static NativePKCS11Object of(PKCS11Object o, NativePKCS11Slot.Device dev)
    {
        if (!(o instanceof NativePKCS11Object) || ((NativePKCS11Object)o).session.dev != dev)
            throw new PKCS11Exception(0x60); // CKR_KEY_HANDLE_INVALID
        NativePKCS11Object n = (NativePKCS11Object)o;
        n.check();
        return n;
    }

    boolean token()
    {
        return Boolean.TRUE.equals(rec.get(1));
    }

    void check()
    {
        session.check();
        for (HashMap<Integer, Object> r : token() ? session.dev.objects : session.objects)
            if (r == rec)
                return;
        throw new PKCS11Exception(0x82); // CKR_OBJECT_HANDLE_INVALID
    }

    Object get(int type)
    {
        synchronized (session.dev) {
            check();
            Object v = rec.get(type);
            boolean secret = type >= 0x123 && type <= 0x128 // CKA_PRIVATE_EXPONENT .. CKA_COEFFICIENT
                || type == 0x11 && SECRET_KEY.equals(rec.get(0));
            if (v != null && secret && (TRUE.equals(rec.get(0x103)) || FALSE.equals(rec.get(0x162))))
                throw new PKCS11Exception(0x11); // CKR_ATTRIBUTE_SENSITIVE
            return v;
        }
    }

    Object has(int type)
    {
        Object v = get(type);
        if (v == null)
            throw new PKCS11Exception(0x12); // CKR_ATTRIBUTE_TYPE_INVALID
        return v;
    }

    /** The value as bytes: BigInteger unsigned big-endian, String UTF-8, Integer 4 bytes big-endian. */
    static byte[] bytes(Object v)
    {
        if (v instanceof byte[])
            return ((byte[])v).clone();
        if (v instanceof String)
            return ((String)v).getBytes(StandardCharsets.UTF_8);
        if (v instanceof Boolean)
            return new byte[] { (byte)(((Boolean)v) ? 1 : 0) };
        if (v instanceof Integer)
            return java.nio.ByteBuffer.allocate(4).putInt((Integer)v).array();
        byte[] b = ((BigInteger)v).toByteArray();
        return b.length > 1 && b[0] == 0 ? java.util.Arrays.copyOfRange(b, 1, b.length) : b;
    }

    static BigInteger big(Object v)
    {
        return v instanceof BigInteger ? (BigInteger)v : new BigInteger(1, bytes(v));
    }

    public int getIntAttributeValue(int type)
        throws PKCS11Exception
    {
        return (Integer)has(type);
    }

    public boolean getBoolAttributeValue(int type)
        throws PKCS11Exception
    {
        return (Boolean)has(type);
    }

    public byte[] getByteArrayAttributeValue(int type)
        throws PKCS11Exception
    {
        Object v = get(type);
        return v == null ? null : bytes(v);
    }

    public String getStringAttributeValue(int type)
        throws PKCS11Exception
    {
        Object v = get(type);
        return v == null ? null : v instanceof String ? (String)v : new String(bytes(v), StandardCharsets.UTF_8);
    }

    public BigInteger getBigIntegerAttributeValue(int type)
        throws PKCS11Exception
    {
        return big(has(type));
    }

    public void setAttributeValue(int type, Object value)
        throws PKCS11Exception
    {
        synchronized (session.dev) {
            check();
            session.checkWrite(token());
            if (type == 0 || type == 1 || type == 2)
                throw new PKCS11Exception(0x10); // CKR_ATTRIBUTE_READ_ONLY (class, token, private)
            rec.put(type, value instanceof byte[] ? ((byte[])value).clone() : value);
        }
    }

    public void destroy()
        throws PKCS11Exception
    {
        synchronized (session.dev) {
            check();
            session.checkWrite(token());
            (token() ? session.dev.objects : session.objects).removeIf(r -> r == rec);
        }
    }

    /** The JDK key of an RSA private key object, whether or not its parts may be read. */
    PrivateKey rsaKey()
        throws GeneralSecurityException
    {
        BigInteger[] k = new BigInteger[8];
        for (int i = 0; i < 8; i++) {
            Object v = rec.get(i == 0 ? 0x120 : 0x121 + i);
            k[i] = v == null ? null : big(v);
        }
        if (k[0] == null || k[2] == null)
            throw new PKCS11Exception(0xD0); // CKR_TEMPLATE_INCOMPLETE
        KeySpec spec = k[1] == null || k[3] == null || k[4] == null || k[5] == null || k[6] == null || k[7] == null
            ? new RSAPrivateKeySpec(k[0], k[2])
            : new RSAPrivateCrtKeySpec(k[0], k[1], k[2], k[3], k[4], k[5], k[6], k[7]);
        return KeyFactory.getInstance("RSA").generatePrivate(spec);
    }
}
