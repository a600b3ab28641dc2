package com.ibm.hod5sslight;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crypto library: static functions for digests, HMAC, symmetric ciphers, RSA, DSA, DH and
 * random numbers. An instance is an opaque handle to a key or a running context, made only
 * by the factories of this class. The algorithms are those of java.security and javax.crypto.
 */
public final class CL3
{
  /** Library version text */
  public static final String RELEASE = "CL3 1.0";

  /** Hash algorithms (SHA is SHA-1, MD5SHA is MD5 followed by SHA-1) */
  public static final int MD2 = 1, MD5 = 2, SHA = 3, SHA256 = 4, SHA384 = 5, SHA512 = 6, MD5SHA = 7;
  /** digest(): return the DER DigestInfo of the hash */
  public static final int DIGEST_INFO = 0x100;
  /** RSA signature modes: a hash algorithm or'ed with one of these */
  public static final int RSA_RAW = 0, RSA_HASH_DATA = 0x100, RSA_PKCS1 = 0x1000, RSA_ISO9796 = 0x2000;
  /** DSA signature modes: DSA_SHA or DSA_RAW, or'ed with DSA_ASN for a DER signature */
  public static final int DSA_SHA = 0x10, DSA_RAW = 0x20, DSA_ASN = 0x100;
  /** Cipher directions */
  public static final int ENCRYPT = 1, DECRYPT = 2;
  /** Built-in Diffie-Hellman groups */
  public static final int DH_SHARED_PARAMS_512 = 1, DH_SHARED_PARAMS_1024 = 2;
  /** Key import/export formats */
  public static final int SPKI = 1, PKCS1 = 2, PKCS8 = 3, X509CERT = 4, TLS = 5;
  /** Results of compare() */
  public static final int EQUAL = 0, SUBSET = 1;
  /** Results of getType() */
  public static final int T_RSA_PUBLIC_KEY = 1, T_RSA_PRIVATE_KEY = 2;

  // Kinds of handles. Key components c[] are laid out by family:
  // RSA {n, e, d, p, q, dp, dq, qinv}, DSA {p, q, g, y, x}, DH {p, g, y, x}.
  private static final int K_DSA_PUBLIC = 3, K_DSA_PRIVATE = 4, K_DH_PARAMS = 5, K_DH_PUBLIC = 6,
    K_DH_PRIVATE = 7, K_MD5 = 8, K_SHA = 9, K_HMAC = 10, K_RC4 = 11, K_DES = 12, K_RC2 = 13, K_AES = 14;

  private static final String[] MD_NAMES = { null, "MD2", "MD5", "SHA-1", "SHA-256", "SHA-384", "SHA-512" };

  // DigestInfo headers (PKCS#1), to be followed by the hash
  private static final String[] DIGEST_INFOS = { null,
    "3020300C06082A864886F70D020205000410",
    "3020300C06082A864886F70D020505000410",
    "3021300906052B0E03021A05000414",
    "3031300D060960864801650304020105000420",
    "3041300D060960864801650304020205000430",
    "3051300D060960864801650304020305000440" };

  // OID contents: rsaEncryption, id-dsa, and the OIW DSA OID
  private static final byte[] OID_RSA = getBytes("2A864886F70D010101"),
    OID_DSA = getBytes("2A8648CE380401"), OID_DSA_OIW = getBytes("2B0E03020C");

  // Diffie-Hellman groups (generator 2)
  private static final BigInteger[] DH_P = { null,
    new BigInteger("FFFFFFFFFFFFFFFF8B479B3A6E8DE86C294188F0BF2CD86CDB950ADB36D0F61FD51E46F69C99ED95ABE5A7BBB230A6ED1D0B4506B5317284FFFFFFFFFFFFFFFF", 16),
    new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16) };

  private static final SecureRandom random = new SecureRandom();

  private int kind;
  private BigInteger[] c;         // key components, see above
  private PublicKey pub;          // JDK keys, made from c on first use
  private PrivateKey priv;
  private MessageDigest md;       // digest context
  private Mac mac;                // HMAC context
  private Cipher cipher;          // RC4 stream state, or the block cipher
  private Key key;                // block cipher key
  private int bits;               // RC2 effective key bits

  private CL3(int kind)
    {
      this.kind = kind;
    }

  private CL3(int kind, BigInteger[] c)
    {
      this.kind = kind;
      this.c = c;
    }

  // ---- byte helpers

  /** Reads n bytes big-endian, unsigned. */
  public static int msbf (byte[] b, int off, int n)
    {
      int v = 0;
      while (n-- > 0) v = v << 8 | b[off++] & 0xff;
      return v;
    }

  /** Writes the low n bytes of v big-endian. */
  public static void msbf (int v, byte[] b, int off, int n)
    {
      for (; --n >= 0; v >>>= 8) b[off + n] = (byte) v;
    }

  public static int msbf2 (byte[] b, int off)
    {
      return (b[off] & 0xff) << 8 | b[off + 1] & 0xff;
    }

  public static void msbf2 (int v, byte[] b, int off)
    {
      msbf(v, b, off, 2);
    }

  public static int msbf4 (byte[] b, int off)
    {
      return msbf(b, off, 4);
    }

  public static void msbf4 (int v, byte[] b, int off)
    {
      msbf(v, b, off, 4);
    }

  /** Reads 4 bytes little-endian. */
  public static int lsbf4 (byte[] b, int off)
    {
      return (b[off + 3] & 0xff) << 24 | (b[off + 2] & 0xff) << 16 | (b[off + 1] & 0xff) << 8 | b[off] & 0xff;
    }

  /** True iff the len bytes at a[aOff] and b[bOff] are equal. */
  public static boolean cmp (byte[] a, int aOff, byte[] b, int bOff, int len)
    {
      while (len-- > 0)
        if (a[aOff++] != b[bOff++]) return false;
      return true;
    }

  /** Parses a hex string; white space is ignored. */
  public static byte[] getBytes (String hex)
    {
      byte[] b = new byte[hex.length() / 2];
      int n = 0, i, d;
      for (i = 0; i < hex.length(); i++)
        {
          if (Character.isWhitespace(hex.charAt(i))) continue;
          if ((d = Character.digit(hex.charAt(i), 16)) < 0 || n / 2 >= b.length)
            throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
          b[n / 2] = (byte) (b[n / 2] << 4 | d);
          n++;
        }
      if ((n & 1) != 0) throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
      if (n / 2 < b.length) System.arraycopy(b, 0, b = new byte[n / 2], 0, n / 2);
      return b;
    }

  // ---- digests

  private static MessageDigest md (int alg)
    {
      try
        {
          return MessageDigest.getInstance(MD_NAMES[alg]);
        }
      catch (Exception e)
        {
          throw new SSLRuntimeException(SSLRuntimeException.UNSUPPORTED, e);
        }
    }

  private static CL3 mdInit (CL3 ctx, int kind)
    {
      if (ctx != null && ctx.kind == kind)
        {
          ctx.md.reset();
          return ctx;
        }
      ctx = new CL3(kind);
      ctx.md = md(kind == K_MD5 ? MD5 : SHA);
      return ctx;
    }

  /** Returns an empty MD5 context, reusing ctx if it is one. */
  public static CL3 md5Init (CL3 ctx)
    {
      return mdInit(ctx, K_MD5);
    }

  /** Returns an empty SHA-1 context, reusing ctx if it is one. */
  public static CL3 shaInit (CL3 ctx)
    {
      return mdInit(ctx, K_SHA);
    }

  /*
   * Without a context: out = H(in). With a context and no out: in is absorbed into it. With both:
   * out = H(context state, in), the context staying as it was.
   */
  private static void hash (int alg, CL3 ctx, byte[] in, int off, int len, byte[] out, int outOff)
    {
      MessageDigest m;
      if (ctx == null) m = md(alg);
      else if (out == null)
        {
          ctx.md.update(in, off, len);
          return;
        }
      else
        try
          {
            m = (MessageDigest) ctx.md.clone();
          }
        catch (CloneNotSupportedException e)
          {
            throw new SSLRuntimeException(SSLRuntimeException.UNSUPPORTED, e);
          }
      m.update(in, off, len);
      byte[] h = m.digest();
      System.arraycopy(h, 0, out, outOff, h.length);
    }

  public static void md5 (CL3 ctx, byte[] in, int off, int len, byte[] out, int outOff)
    {
      hash(MD5, ctx, in, off, len, out, outOff);
    }

  public static void sha (CL3 ctx, byte[] in, int off, int len, byte[] out, int outOff)
    {
      hash(SHA, ctx, in, off, len, out, outOff);
    }

  /** Writes MD5(in) followed by SHA-1(in), 36 bytes. */
  public static void md5sha (CL3 ctx, byte[] in, int off, int len, byte[] out, int outOff)
    {
      byte[] h = new byte[36];
      hash(MD5, null, in, off, len, h, 0);
      hash(SHA, null, in, off, len, h, 16);
      System.arraycopy(h, 0, out, outOff, 36);
    }

  /**
   * Hashes with alg & 7; with DIGEST_INFO the DER DigestInfo of the hash is given (MD5SHA has none).
   * Returns a new array when out is null, else writes at outOff and returns out.
   */
  public static byte[] digest (int alg, int flags, byte[] in, int off, int len, byte[] out, int outOff)
    {
      byte[] h, p;
      int a = alg & 7;
      if (a == 0) throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
      if (a == MD5SHA) md5sha(null, in, off, len, h = new byte[36], 0);
      else
        {
          MessageDigest m = md(a);
          m.update(in, off, len);
          h = m.digest();
          if ((alg & DIGEST_INFO) != 0)
            {
              p = getBytes(DIGEST_INFOS[a]);
              System.arraycopy(p, 0, p = new byte[p.length + h.length], 0, p.length - h.length);
              System.arraycopy(h, 0, p, p.length - h.length, h.length);
              h = p;
            }
        }
      if (out == null) return h;
      System.arraycopy(h, 0, out, outOff, h.length);
      return out;
    }

  // ---- HMAC

  /** HMAC context for MD5 or SHA keyed with key[off..off+len); an empty key is allowed. */
  public static CL3 hmacInit (CL3 ctx, int alg, byte[] key, int off, int len)
    {
      if (alg != MD5 && alg != SHA) throw new SSLRuntimeException(SSLRuntimeException.UNSUPPORTED);
      if (ctx == null || ctx.kind != K_HMAC) ctx = new CL3(K_HMAC);
      try
        {
          String n = alg == MD5 ? "HmacMD5" : "HmacSHA1";
          // the JDK refuses an empty key; a single zero byte gives the same HMAC
          ctx.mac = Mac.getInstance(n);
          ctx.mac.init(len == 0 ? new SecretKeySpec(new byte[1], n) : new SecretKeySpec(key, off, len, n));
        }
      catch (GeneralSecurityException e)
        {
          throw new SSLRuntimeException(SSLRuntimeException.UNSUPPORTED, e);
        }
      return ctx;
    }

  /** out = HMAC(in); the context keeps its key for the next message. */
  public static void hmac (CL3 ctx, byte[] in, int off, int len, byte[] out, int outOff)
    {
      ctx.mac.update(in, off, len);
      byte[] h = ctx.mac.doFinal();
      System.arraycopy(h, 0, out, outOff, h.length);
    }

  // ---- symmetric ciphers

  public static CL3 rc4Key (byte[] k, int off, int len)
    {
      CL3 r = new CL3(K_RC4);
      try
        {
          r.cipher = Cipher.getInstance("ARCFOUR");
          r.cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, off, len, "ARCFOUR"));
        }
      catch (GeneralSecurityException e)
        {
          throw new SSLRuntimeException(SSLRuntimeException.UNSUPPORTED, e);
        }
      return r;
    }

  /** XORs with the key stream, which goes on from where the last call left it. */
  public static void rc4 (CL3 key, byte[] in, int inOff, byte[] out, int outOff, int len)
    {
      try
        {
          key.cipher.update(in, inOff, len, out, outOff);
        }
      catch (GeneralSecurityException e)
        {
          throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, e);
        }
    }

  private static CL3 blockKey (int kind, String alg, String trans, byte[] k, int off, int len, int bits)
    {
      CL3 r = new CL3(kind);
      try
        {
          r.cipher = Cipher.getInstance(trans);
        }
      catch (GeneralSecurityException e)
        {
          throw new SSLRuntimeException(SSLRuntimeException.UNSUPPORTED, e);
        }
      r.key = new SecretKeySpec(k, off, len, alg);
      r.bits = bits;
      return r;
    }

  /** DES for 8 bytes, 3DES with K1,K2,K1 for 16 bytes, 3DES for 24 bytes. */
  public static CL3 desKey (byte[] k, int off, int len)
    {
      if (len == 8) return blockKey(K_DES, "DES", "DES/CBC/NoPadding", k, off, len, 0);
      if (len != 16 && len != 24) throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
      byte[] b = new byte[24];
      System.arraycopy(k, off, b, 0, len);
      if (len == 16) System.arraycopy(k, off, b, 16, 8);
      return blockKey(K_DES, "DESede", "DESede/CBC/NoPadding", b, 0, 24, 0);
    }

  public static CL3 rc2Key (byte[] k, int off, int len, int effectiveBits)
    {
      return blockKey(K_RC2, "RC2", "RC2/CBC/NoPadding", k, off, len, effectiveBits);
    }

  public static CL3 aesKey (byte[] k, int off, int len, int blockSize)
    {
      if (blockSize != 16) throw new SSLRuntimeException(SSLRuntimeException.UNSUPPORTED);
      return blockKey(K_AES, "AES", "AES/CBC/NoPadding", k, off, len, 0);
    }

  /*
   * CBC without padding. On return iv holds the last ciphertext block, so that the next call
   * goes on with the chain.
   */
  private static void cbc (CL3 key, int kind, int mode, byte[] iv, int ivOff,
    byte[] in, int inOff, byte[] out, int outOff, int len)
    {
      if (key == null || key.kind != kind || key.key == null || (mode != ENCRYPT && mode != DECRYPT))
        throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
      int bs = kind == K_AES ? 16 : 8;
      if (len % bs != 0) throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
      if (len == 0) return;
      byte[] last = new byte[bs];
      if (mode == DECRYPT) System.arraycopy(in, inOff + len - bs, last, 0, bs);
      try
        {
          key.cipher.init(mode == ENCRYPT ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key.key,
            kind == K_RC2 ? new RC2ParameterSpec(key.bits, iv, ivOff) : new IvParameterSpec(iv, ivOff, bs));
          key.cipher.doFinal(in, inOff, len, out, outOff);
        }
      catch (GeneralSecurityException e)
        {
          throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, e);
        }
      if (mode == ENCRYPT) System.arraycopy(out, outOff + len - bs, last, 0, bs);
      System.arraycopy(last, 0, iv, ivOff, bs);
    }

  public static void des (CL3 key, int mode, byte[] iv, int ivOff, byte[] in, int inOff, byte[] out, int outOff, int len)
    {
      cbc(key, K_DES, mode, iv, ivOff, in, inOff, out, outOff, len);
    }

  public static void rc2 (CL3 key, int mode, byte[] iv, int ivOff, byte[] in, int inOff, byte[] out, int outOff, int len)
    {
      cbc(key, K_RC2, mode, iv, ivOff, in, inOff, out, outOff, len);
    }

  public static void aes (CL3 key, int mode, byte[] iv, int ivOff, byte[] in, int inOff, byte[] out, int outOff, int len)
    {
      cbc(key, K_AES, mode, iv, ivOff, in, inOff, out, outOff, len);
    }

  /** Releases a key or context; null is accepted. */
  public static void dispose (CL3 key)
    {
      if (key == null) return;
      key.key = null;
      key.cipher = null;
      key.mac = null;
      key.md = null;
      key.priv = null;
      if (key.c != null) java.util.Arrays.fill(key.c, null);
    }

  // ---- random numbers

  public static void rng (CL3 ctx, byte[] b, int off, int len)
    {
      byte[] r = new byte[len];
      random.nextBytes(r);
      System.arraycopy(r, 0, b, off, len);
    }

  public static void rngSeed (CL3 ctx, byte[] seed, int off, int len)
    {
      byte[] s = new byte[len];
      System.arraycopy(seed, off, s, 0, len);
      random.setSeed(s);
    }

  // ---- keys

  /* DER element at b[o] with the given tag: {start of contents, end of contents} */
  private static int[] der (byte[] b, int o, int end, int tag)
    {
      if (o >= end || (b[o] & 0xff) != tag) throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
      int[] r = new int[2];
      ASN1.rdLen(b, o, end, r);
      return r;
    }

  /* n DER INTEGERs from b[o] on */
  private static BigInteger[] ints (byte[] b, int o, int end, int n)
    {
      BigInteger[] r = new BigInteger[n];
      for (int i = 0; i < n; i++)
        {
          int[] e = der(b, o, end, 2);
          r[i] = new BigInteger(b, e[0], e[1] - e[0]);
          o = e[1];
        }
      return r;
    }

  /* RSAPrivateKey (PKCS#1) */
  private static CL3 rsaPrivate (byte[] b, int o, int end)
    {
      int[] s = der(b, o, end, 0x30);
      BigInteger[] v = ints(b, s[0], s[1], 9), c = new BigInteger[8];
      System.arraycopy(v, 1, c, 0, 8);
      return new CL3(T_RSA_PRIVATE_KEY, c);
    }

  /* AlgorithmIdentifier at b[o]: {RSA = 1 or DSA = 3, end of element, start of the parameters (up to that end)} */
  private static int[] algId (byte[] b, int o, int end)
    {
      int[] s = der(b, o, end, 0x30), id = der(b, s[0], s[1], 6);
      int l = id[1] - id[0], a;
      if (l == OID_RSA.length && cmp(b, id[0], OID_RSA, 0, l)) a = T_RSA_PUBLIC_KEY;
      else if (l == OID_DSA.length && cmp(b, id[0], OID_DSA, 0, l)
        || l == OID_DSA_OIW.length && cmp(b, id[0], OID_DSA_OIW, 0, l)) a = K_DSA_PUBLIC;
      else throw new SSLRuntimeException(SSLRuntimeException.UNSUPPORTED);
      return new int[] { a, s[1], id[1] };
    }

  /* SubjectPublicKeyInfo */
  private static CL3 spki (byte[] b, int o, int end)
    {
      int[] s = der(b, o, end, 0x30), a = algId(b, s[0], s[1]), k = der(b, a[1], s[1], 3);
      if (a[0] == T_RSA_PUBLIC_KEY)
        {
          int[] q = der(b, k[0] + 1, k[1], 0x30);
          BigInteger[] c = new BigInteger[8];
          System.arraycopy(ints(b, q[0], q[1], 2), 0, c, 0, 2);
          return new CL3(T_RSA_PUBLIC_KEY, c);
        }
      int[] p = der(b, a[2], a[1], 0x30);
      BigInteger[] v = ints(b, p[0], p[1], 3);
      return new CL3(K_DSA_PUBLIC, new BigInteger[] { v[0], v[1], v[2], ints(b, k[0] + 1, k[1], 1)[0], null });
    }

  /* PrivateKeyInfo (PKCS#8) */
  private static CL3 pkcs8 (byte[] b, int o, int end)
    {
      int[] s = der(b, o, end, 0x30), a = algId(b, der(b, s[0], s[1], 2)[1], s[1]), k = der(b, a[1], s[1], 4);
      if (a[0] == T_RSA_PUBLIC_KEY) return rsaPrivate(b, k[0], k[1]);
      int[] p = der(b, a[2], a[1], 0x30);
      BigInteger[] v = ints(b, p[0], p[1], 3);
      BigInteger x = ints(b, k[0], k[1], 1)[0];
      return new CL3(K_DSA_PRIVATE, new BigInteger[] { v[0], v[1], v[2], v[2].modPow(x, v[0]), x });
    }

  /**
   * Imports a key from SPKI, X509CERT (a certificate or an SPKI), PKCS8, PKCS1 (RSAPrivateKey) or
   * TLS (2-byte length prefixed integers: RSA n, e or DH p, g, Ys).
   */
  public static CL3 importKey (int format, byte[] b, int off, int len)
    {
      int end = off + len;
      try
        {
          switch (format)
            {
              case SPKI:
                return spki(b, off, end);
              case X509CERT:
                {
                  // an SPKI starts with the AlgorithmIdentifier, a certificate with its TBSCertificate
                  int[] s = der(b, off, end, 0x30), t = der(b, s[0], s[1], 0x30);
                  int o = t[0];
                  if (b[o] == 6) return spki(b, off, end);
                  if ((b[o] & 0xff) == 0xA0) o = der(b, o, t[1], 0xA0)[1];
                  o = der(b, o, t[1], 2)[1];
                  for (int i = 0; i < 4; i++) o = der(b, o, t[1], 0x30)[1];
                  return spki(b, o, t[1]);
                }
              case PKCS8:
                return pkcs8(b, off, end);
              case PKCS1:
                return rsaPrivate(b, off, end);
              case TLS:
                {
                  BigInteger[] v = new BigInteger[4];
                  int n = 0, l;
                  for (; off < end; off += 2 + l, n++)
                    {
                      l = msbf2(b, off);
                      if (n > 2 || off + 2 + l > end) throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
                      v[n] = new BigInteger(1, b, off + 2, l);
                    }
                  if (n == 2) return new CL3(T_RSA_PUBLIC_KEY, new BigInteger[] { v[0], v[1], null, null, null, null, null, null });
                  if (n == 3) return new CL3(K_DH_PUBLIC, v);
                  throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
                }
            }
        }
      catch (SSLRuntimeException e)
        {
          throw e;
        }
      catch (RuntimeException e)
        {
          throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT, e);
        }
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    }

  private static int family (int kind)
    {
      return kind <= T_RSA_PRIVATE_KEY ? 1 : kind <= K_DSA_PRIVATE ? 2 : kind <= K_DH_PRIVATE ? 3 : 0;
    }

  private static void checkKey (CL3 k)
    {
      if (k == null || family(k.kind) == 0 || k.c == null) throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    }

  /* the JDK public key of an RSA or DSA key */
  private static PublicKey pub (CL3 k)
    {
      checkKey(k);
      if (k.pub == null)
        try
          {
            BigInteger[] c = k.c;
            if (family(k.kind) == 1) k.pub = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(c[0], c[1]));
            else if (family(k.kind) == 2) k.pub = KeyFactory.getInstance("DSA").generatePublic(new DSAPublicKeySpec(c[3], c[0], c[1], c[2]));
            else throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
          }
        catch (GeneralSecurityException e)
          {
            throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT, e);
          }
      return k.pub;
    }

  /* the JDK private key of an RSA or DSA key */
  private static PrivateKey priv (CL3 k)
    {
      checkKey(k);
      if (k.priv == null)
        try
          {
            BigInteger[] c = k.c;
            if (k.kind == T_RSA_PRIVATE_KEY)
              k.priv = KeyFactory.getInstance("RSA").generatePrivate(
                new RSAPrivateCrtKeySpec(c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[7]));
            else if (k.kind == K_DSA_PRIVATE)
              k.priv = KeyFactory.getInstance("DSA").generatePrivate(new DSAPrivateKeySpec(c[4], c[0], c[1], c[2]));
            else throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
          }
        catch (GeneralSecurityException e)
          {
            throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT, e);
          }
      return k.priv;
    }

  /* unsigned big-endian bytes of v with a 2-byte length in front */
  private static int tls (BigInteger v, byte[] b, int o)
    {
      byte[] m = v.toByteArray();
      int z = m[0] == 0 && m.length > 1 ? 1 : 0;
      if (b != null)
        {
          msbf2(m.length - z, b, o);
          System.arraycopy(m, z, b, o + 2, m.length - z);
        }
      return o + 2 + m.length - z;
    }

  /**
   * Exports a key: SPKI (public part of any RSA or DSA key), PKCS8 and PKCS1 (private keys),
   * TLS (RSA n, e or DH p, g, Ys).
   */
  public static byte[] exportKey (CL3 key, int format)
    {
      checkKey(key);
      switch (format)
        {
          case SPKI:
            return pub(key).getEncoded();
          case PKCS8:
            return priv(key).getEncoded();
          case PKCS1:
            {
              if (key.kind != T_RSA_PRIVATE_KEY) throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
              byte[] b = priv(key).getEncoded();
              int[] s = der(b, 0, b.length, 0x30), k;
              k = der(b, der(b, der(b, s[0], s[1], 2)[1], s[1], 0x30)[1], s[1], 4);
              System.arraycopy(b, k[0], b = new byte[k[1] - k[0]], 0, b.length);
              return b;
            }
          case TLS:
            {
              BigInteger[] v = family(key.kind) == 1 ? new BigInteger[] { key.c[0], key.c[1] }
                : key.kind == K_DH_PUBLIC || key.kind == K_DH_PRIVATE ? new BigInteger[] { key.c[0], key.c[1], key.c[2] } : null;
              if (v == null) throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
              int o = 0, i;
              for (i = 0; i < v.length; i++) o = tls(v[i], null, o);
              byte[] b = new byte[o];
              for (i = o = 0; i < v.length; i++) o = tls(v[i], b, o);
              return b;
            }
        }
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    }

  /**
   * Encodes RSA key material given as BigInteger or unsigned big-endian byte[] items:
   * n, e gives an SPKI; n, e, d, p, q, dp, dq, qinv gives a PKCS#8 PrivateKeyInfo.
   */
  public static byte[] encodeKeyMaterial (Object[] items)
    {
      BigInteger[] v = new BigInteger[8];
      if (items.length != 2 && items.length != 8) throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
      for (int i = 0; i < items.length; i++)
        v[i] = items[i] instanceof BigInteger ? (BigInteger) items[i] : new BigInteger(1, (byte[]) items[i]);
      return exportKey(new CL3(items.length == 2 ? T_RSA_PUBLIC_KEY : T_RSA_PRIVATE_KEY, v), items.length == 2 ? SPKI : PKCS8);
    }

  /** T_RSA_PUBLIC_KEY, T_RSA_PRIVATE_KEY, or another value for other keys */
  public static int getType (CL3 key)
    {
      return key.kind;
    }

  /** Size in bytes of the RSA modulus or the DSA/DH prime */
  public static int getSize (CL3 key)
    {
      return (getBitSize(key) + 7) / 8;
    }

  public static int getBitSize (CL3 key)
    {
      checkKey(key);
      return key.c[0].bitLength();
    }

  /**
   * EQUAL when both keys have the same components with the same values, SUBSET when the
   * components of a are a proper part of those of b with the same values, else another value.
   */
  public static int compare (CL3 a, CL3 b)
    {
      checkKey(a);
      checkKey(b);
      if (family(a.kind) != family(b.kind)) return 2;
      boolean ab = true, ba = true;
      for (int i = 0; i < a.c.length; i++)
        {
          BigInteger x = a.c[i], y = b.c[i];
          if (x != null && !x.equals(y)) ab = false;
          if (y != null && !y.equals(x)) ba = false;
        }
      return ab ? ba ? EQUAL : SUBSET : 2;
    }

  /** True iff priv is a private key whose public components are those of pub */
  public static boolean isKeyPair (CL3 pub, CL3 priv)
    {
      if (pub == null || priv == null || family(pub.kind) == 0 || family(priv.kind) == 0) return false;
      return (priv.kind == T_RSA_PRIVATE_KEY || priv.kind == K_DSA_PRIVATE || priv.kind == K_DH_PRIVATE)
        && compare(pub, priv) != 2;
    }

  // ---- RSA

  /** New RSA key pair; exponent big-endian, null for 65537. */
  public static CL3 rsaKeyGen (int bits, byte[] publicExponent)
    {
      try
        {
          KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
          g.initialize(new RSAKeyGenParameterSpec(bits,
            publicExponent == null ? RSAKeyGenParameterSpec.F4 : new BigInteger(1, publicExponent)), random);
          KeyPair p = g.generateKeyPair();
          RSAPrivateCrtKey k = (RSAPrivateCrtKey) p.getPrivate();
          CL3 r = new CL3(T_RSA_PRIVATE_KEY, new BigInteger[] { k.getModulus(), k.getPublicExponent(),
            k.getPrivateExponent(), k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(),
            k.getPrimeExponentQ(), k.getCrtCoefficient() });
          r.pub = p.getPublic();
          r.priv = k;
          return r;
        }
      catch (GeneralSecurityException e)
        {
          throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, e);
        }
    }

  private static void rsaMode (CL3 key, int mode)
    {
      checkKey(key);
      if (family(key.kind) != 1) throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
      if ((mode & RSA_ISO9796) != 0) throw new SSLRuntimeException(SSLRuntimeException.UNSUPPORTED);
    }

  /** PKCS#1 v1.5 encryption with the public part; writes getSize(key) bytes. */
  public static int rsaEncrypt (CL3 key, int mode, CL3 rng, byte[] in, int off, int len, byte[] out, int outOff)
    {
      rsaMode(key, mode);
      try
        {
          Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
          c.init(Cipher.ENCRYPT_MODE, pub(key), random);
          return c.doFinal(in, off, len, out, outOff);
        }
      catch (GeneralSecurityException e)
        {
          throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, e);
        }
    }

  /** PKCS#1 v1.5 decryption; returns the length of the plain text written at outOff. */
  public static int rsaDecrypt (CL3 key, int mode, CL3 rng, byte[] in, int off, int len, byte[] out, int outOff)
    {
      rsaMode(key, mode);
      byte[] b;
      try
        {
          Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
          c.init(Cipher.DECRYPT_MODE, priv(key));
          b = c.doFinal(in, off, len);
        }
      catch (GeneralSecurityException e)
        {
          throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT, e);
        }
      System.arraycopy(b, 0, out, outOff, b.length);
      return b.length;
    }

  /* what an RSA signature is made over: the DigestInfo of the hash, the plain MD5SHA hash, or the input */
  private static byte[] rsaData (int mode, byte[] in, int off, int len)
    {
      if ((mode & RSA_HASH_DATA) != 0) return digest(DIGEST_INFO | mode & 7, 0, in, off, len, null, 0);
      byte[] b = new byte[len];
      System.arraycopy(in, off, b, 0, len);
      return b;
    }

  /** PKCS#1 v1.5 signature over the hash of the input or over the input; writes getSize(key) bytes. */
  public static int rsaSign (CL3 key, int mode, CL3 rng, byte[] in, int off, int len, byte[] out, int outOff)
    {
      rsaMode(key, mode);
      try
        {
          Signature s = Signature.getInstance("NONEwithRSA");
          s.initSign(priv(key));
          s.update(rsaData(mode, in, off, len));
          return s.sign(out, outOff, getSize(key));
        }
      catch (GeneralSecurityException e)
        {
          throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, e);
        }
    }

  /** False for a wrong or malformed signature */
  public static boolean rsaVerify (CL3 key, int mode, CL3 rng, byte[] in, int off, int len, byte[] sig, int sigOff, int sigLen)
    {
      rsaMode(key, mode);
      if (sigLen != getSize(key)) return false;
      try
        {
          Signature s = Signature.getInstance("NONEwithRSA");
          s.initVerify(pub(key));
          s.update(rsaData(mode, in, off, len));
          return s.verify(sig, sigOff, sigLen);
        }
      catch (GeneralSecurityException e)
        {
          return false;
        }
    }

  // ---- DSA

  /** New DSA key pair with the p, q, g of params, or with new parameters of the given size. */
  public static CL3 dsaKeyGen (CL3 params, int bits)
    {
      try
        {
          KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
          if (params == null) g.initialize(bits, random);
          else
            {
              if (family(params.kind) != 2) throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
              g.initialize(new DSAParameterSpec(params.c[0], params.c[1], params.c[2]), random);
            }
          KeyPair p = g.generateKeyPair();
          DSAPrivateKey x = (DSAPrivateKey) p.getPrivate();
          DSAParams s = x.getParams();
          CL3 r = new CL3(K_DSA_PRIVATE, new BigInteger[] { s.getP(), s.getQ(), s.getG(),
            ((DSAPublicKey) p.getPublic()).getY(), x.getX() });
          r.pub = p.getPublic();
          r.priv = x;
          return r;
        }
      catch (GeneralSecurityException e)
        {
          throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, e);
        }
    }

  private static Signature dsa (CL3 key, int mode)
    throws GeneralSecurityException
    {
      checkKey(key);
      int m = mode & (DSA_SHA | DSA_RAW);
      if (family(key.kind) != 2 || m != DSA_SHA && m != DSA_RAW) throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
      return Signature.getInstance((m == DSA_SHA ? "SHA1withDSA" : "NONEwithDSA") + ((mode & DSA_ASN) != 0 ? "" : "inP1363Format"));
    }

  /**
   * DSA signature over SHA-1 of the input (DSA_SHA) or over the 20-byte hash given (DSA_RAW);
   * DER with DSA_ASN, else r and s each of the length of q. Returns the signature length.
   */
  public static int dsaSign (CL3 key, int mode, CL3 rng, byte[] in, int off, int len, byte[] out, int outOff)
    {
      try
        {
          Signature s = dsa(key, mode);
          s.initSign(priv(key), random);
          s.update(in, off, len);
          byte[] b = s.sign();
          System.arraycopy(b, 0, out, outOff, b.length);
          return b.length;
        }
      catch (GeneralSecurityException e)
        {
          throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, e);
        }
    }

  public static boolean dsaVerify (CL3 key, int mode, CL3 rng, byte[] in, int off, int len, byte[] sig, int sigOff, int sigLen)
    {
      try
        {
          Signature s = dsa(key, mode);
          s.initVerify(pub(key));
          s.update(in, off, len);
          return s.verify(sig, sigOff, sigLen);
        }
      catch (GeneralSecurityException e)
        {
          return false;
        }
    }

  // ---- Diffie-Hellman

  /** p and g of a built-in group */
  public static CL3 dhParamGen (int shared)
    {
      if (shared != DH_SHARED_PARAMS_512 && shared != DH_SHARED_PARAMS_1024) throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
      return new CL3(K_DH_PARAMS, new BigInteger[] { DH_P[shared], BigInteger.valueOf(2), null, null });
    }

  /** New DH key pair in a built-in group, or (shared 0) in the group of params. */
  public static CL3 dhKeyGen (CL3 params, int shared)
    {
      if (shared != 0) params = dhParamGen(shared);
      checkKey(params);
      if (family(params.kind) != 3) throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
      BigInteger p = params.c[0], g = params.c[1], x;
      do x = new BigInteger(p.bitLength() - 1, random);
      while (x.bitLength() < 2);
      return new CL3(K_DH_PRIVATE, new BigInteger[] { p, g, g.modPow(x, p), x });
    }

  /**
   * Without peer: writes the own public value; else the shared secret peer^x mod p. Both are
   * left-padded with zeros to getSize(key) bytes; returns getSize(key).
   */
  public static int dh (CL3 key, byte[] peer, int off, int len, byte[] out, int outOff)
    {
      checkKey(key);
      if (key.kind != K_DH_PUBLIC && key.kind != K_DH_PRIVATE || peer != null && key.kind != K_DH_PRIVATE)
        throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
      BigInteger v = peer == null ? key.c[2] : new BigInteger(1, peer, off, len).modPow(key.c[3], key.c[0]);
      int n = getSize(key);
      byte[] m = v.toByteArray();
      int l = Math.min(m.length, n);
      java.util.Arrays.fill(out, outOff, outOff + n - l, (byte) 0);
      System.arraycopy(m, m.length - l, out, outOff + n - l, l);
      return n;
    }
}
