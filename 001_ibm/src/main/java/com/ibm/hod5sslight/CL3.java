package com.ibm.hod5sslight;

/**
 * Crypto library: static functions for digests, HMAC, symmetric ciphers, RSA, DSA, DH and
 * random numbers, and the opaque handle type of their keys and contexts.
 * (signature skeleton; bodies follow)
 */
public final class CL3
{
  public static final String RELEASE = "CL3 1.0";

  public static final int MD2 = 1, MD5 = 2, SHA = 3, SHA256 = 4, SHA384 = 5, SHA512 = 6, MD5SHA = 7;
  public static final int DIGEST_INFO = 0x100;
  public static final int RSA_RAW = 0, RSA_HASH_DATA = 0x100, RSA_PKCS1 = 0x1000, RSA_ISO9796 = 0x2000;
  public static final int DSA_SHA = 0x10, DSA_RAW = 0x20, DSA_ASN = 0x100;
  public static final int ENCRYPT = 1, DECRYPT = 2;
  public static final int DH_SHARED_PARAMS_512 = 1, DH_SHARED_PARAMS_1024 = 2;
  public static final int SPKI = 1, PKCS1 = 2, PKCS8 = 3, X509CERT = 4, TLS = 5;
  public static final int EQUAL = 0, SUBSET = 1;
  public static final int T_RSA_PUBLIC_KEY = 1, T_RSA_PRIVATE_KEY = 2;

  private CL3()
    {
    }

  private static RuntimeException todo()
    {
      return new SSLRuntimeException(23);
    }

  public static int msbf (byte[] b, int off, int n) { throw todo(); }
  public static void msbf (int v, byte[] b, int off, int n) { throw todo(); }
  public static int msbf2 (byte[] b, int off) { throw todo(); }
  public static void msbf2 (int v, byte[] b, int off) { throw todo(); }
  public static int msbf4 (byte[] b, int off) { throw todo(); }
  public static void msbf4 (int v, byte[] b, int off) { throw todo(); }
  public static int lsbf4 (byte[] b, int off) { throw todo(); }
  public static boolean cmp (byte[] a, int aOff, byte[] b, int bOff, int len) { throw todo(); }
  public static byte[] getBytes (String hex) { throw todo(); }

  public static CL3 md5Init (CL3 ctx) { throw todo(); }
  public static CL3 shaInit (CL3 ctx) { throw todo(); }
  public static void md5 (CL3 ctx, byte[] in, int off, int len, byte[] out, int outOff) { throw todo(); }
  public static void sha (CL3 ctx, byte[] in, int off, int len, byte[] out, int outOff) { throw todo(); }
  public static void md5sha (CL3 ctx, byte[] in, int off, int len, byte[] out, int outOff) { throw todo(); }
  public static byte[] digest (int alg, int flags, byte[] in, int off, int len, byte[] out, int outOff) { throw todo(); }

  public static CL3 hmacInit (CL3 ctx, int alg, byte[] key, int off, int len) { throw todo(); }
  public static void hmac (CL3 ctx, byte[] in, int off, int len, byte[] out, int outOff) { throw todo(); }

  public static CL3 rc4Key (byte[] k, int off, int len) { throw todo(); }
  public static void rc4 (CL3 key, byte[] in, int inOff, byte[] out, int outOff, int len) { throw todo(); }
  public static CL3 desKey (byte[] k, int off, int len) { throw todo(); }
  public static CL3 rc2Key (byte[] k, int off, int len, int effectiveBits) { throw todo(); }
  public static CL3 aesKey (byte[] k, int off, int len, int blockSize) { throw todo(); }
  public static void des (CL3 key, int mode, byte[] iv, int ivOff, byte[] in, int inOff, byte[] out, int outOff, int len) { throw todo(); }
  public static void rc2 (CL3 key, int mode, byte[] iv, int ivOff, byte[] in, int inOff, byte[] out, int outOff, int len) { throw todo(); }
  public static void aes (CL3 key, int mode, byte[] iv, int ivOff, byte[] in, int inOff, byte[] out, int outOff, int len) { throw todo(); }
  public static void dispose (CL3 key) { throw todo(); }

  public static void rng (CL3 ctx, byte[] b, int off, int len) { throw todo(); }
  public static void rngSeed (CL3 ctx, byte[] seed, int off, int len) { throw todo(); }

  public static CL3 importKey (int format, byte[] b, int off, int len) { throw todo(); }
  public static byte[] exportKey (CL3 key, int format) { throw todo(); }
  public static byte[] encodeKeyMaterial (Object[] items) { throw todo(); }
  public static int getType (CL3 key) { throw todo(); }
  public static int getSize (CL3 key) { throw todo(); }
  public static int getBitSize (CL3 key) { throw todo(); }
  public static int compare (CL3 a, CL3 b) { throw todo(); }
  public static boolean isKeyPair (CL3 pub, CL3 priv) { throw todo(); }

  public static CL3 rsaKeyGen (int bits, byte[] publicExponent) { throw todo(); }
  public static int rsaEncrypt (CL3 key, int mode, CL3 rng, byte[] in, int off, int len, byte[] out, int outOff) { throw todo(); }
  public static int rsaDecrypt (CL3 key, int mode, CL3 rng, byte[] in, int off, int len, byte[] out, int outOff) { throw todo(); }
  public static int rsaSign (CL3 key, int mode, CL3 rng, byte[] in, int off, int len, byte[] out, int outOff) { throw todo(); }
  public static boolean rsaVerify (CL3 key, int mode, CL3 rng, byte[] in, int off, int len, byte[] sig, int sigOff, int sigLen) { throw todo(); }

  public static CL3 dsaKeyGen (CL3 params, int bits) { throw todo(); }
  public static int dsaSign (CL3 key, int mode, CL3 rng, byte[] in, int off, int len, byte[] out, int outOff) { throw todo(); }
  public static boolean dsaVerify (CL3 key, int mode, CL3 rng, byte[] in, int off, int len, byte[] sig, int sigOff, int sigLen) { throw todo(); }

  public static CL3 dhParamGen (int shared) { throw todo(); }
  public static CL3 dhKeyGen (CL3 params, int shared) { throw todo(); }
  public static int dh (CL3 key, byte[] peer, int off, int len, byte[] out, int outOff) { throw todo(); }
}
