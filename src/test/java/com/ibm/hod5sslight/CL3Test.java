/*
 * Tests the CL3 crypto core against the JDK providers and the openssl command-line tool, which
 * OpenSSLTool runs in a temporary directory. Keys made by openssl are imported, exported in the
 * PKCS#1, PKCS#8, SPKI, certificate and TLS layouts, and compared byte for byte. CBC and RC4 are
 * driven in pieces and checked against one JDK pass. Digest and HMAC contexts are reused across
 * calls. Diffie-Hellman values are exchanged with the JDK's KeyAgreement. Each test builds its own
 * keys and files, so the tests share no state.
 */
package com.ibm.hod5sslight;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The crypto core's rules that peers of other makes rely on: key layouts, CBC chaining, MAC contexts. */
class CL3Test {
  /**
   * JUnit injects a fresh temporary directory for each test, and OpenSSLTool writes and reads its
   * key files there.
   */
  @TempDir
  Path dir;

  /**
   * Gives deterministic test bytes: byte i is the low 8 bits of seed + 37*i, so seed 1 gives 1,
   * 38, 75 and so on. Different seeds give distinct keys, IVs and data.
   */
  private static byte[] bytes(int n, int seed) {
    byte[] b = new byte[n];
    for (int i = 0; i < n; i++) b[i] = (byte) (seed + i * 37);
    return b;
  }

  @Test
  void rsaAndDsaKeysImportAndExportInTheStandardLayouts() throws Exception {
    // The later steps read rsa.key and the DER certificate rsa.der, so root must leave both in the
    // directory.
    OpenSSLTool ssl = new OpenSSLTool(dir);
    ssl.root("rsa", "/CN=k");
    // The same private key is written in three openssl encodings: unencrypted PKCS#8 DER,
    // traditional PKCS#1 DER and DER SubjectPublicKeyInfo.
    ssl.run("pkcs8", "-topk8", "-nocrypt", "-in", "rsa.key", "-outform", "DER", "-out", "rsa.p8");
    ssl.run("rsa", "-in", "rsa.key", "-traditional", "-outform", "DER", "-out", "rsa.p1");
    ssl.run("pkey", "-in", "rsa.key", "-pubout", "-outform", "DER", "-out", "rsa.spki");
    byte[] p8 = ssl.read("rsa.p8"), p1 = ssl.read("rsa.p1"), spki = ssl.read("rsa.spki"), crt = ssl.read("rsa.der");

    // priv is read from PKCS#1 and pub from the whole certificate. The exports below therefore
    // show that CL3 rebuilds the other layouts byte for byte.
    CL3 priv = CL3.importKey(CL3.PKCS1, p1, 0, p1.length), pub = CL3.importKey(CL3.X509CERT, crt, 0, crt.length);
    assertArrayEquals(p8, CL3.exportKey(priv, CL3.PKCS8));
    assertArrayEquals(p1, CL3.exportKey(CL3.importKey(CL3.PKCS8, p8, 0, p8.length), CL3.PKCS1));
    assertArrayEquals(spki, CL3.exportKey(priv, CL3.SPKI));
    // compare is directional. The public key is a SUBSET of the private key, the reverse is not,
    // and two copies of the public key are EQUAL.
    assertEquals(CL3.SUBSET, CL3.compare(pub, priv));
    assertEquals(CL3.EQUAL, CL3.compare(pub, CL3.importKey(CL3.SPKI, spki, 0, spki.length)));
    assertNotEquals(CL3.SUBSET, CL3.compare(priv, pub));
    assertEquals(CL3.T_RSA_PRIVATE_KEY, CL3.getType(priv));
    assertEquals(CL3.T_RSA_PUBLIC_KEY, CL3.getType(pub));
    // SSLCert falls back to PKCS#1 when PKCS#8 fails
    assertThrows(RuntimeException.class, () -> CL3.importKey(CL3.PKCS8, p1, 0, p1.length));

    // key material of tokens: n, e and the eight CRT items, as unsigned bytes or numbers
    RSAPrivateCrtKey k = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA")
      .generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(p8));
    // toByteArray adds a sign byte when the top bit is set. Keeping the last 128 bytes gives the
    // unsigned 1024-bit modulus.
    byte[] n = k.getModulus().toByteArray();
    n = Arrays.copyOfRange(n, n.length - 128, n.length);
    // Two items (n, and e as 01 00 01, i.e. 65537) encode as SPKI. Eight items given as
    // BigIntegers (n, e, d, p, q, dp, dq, qinv) must encode as the same PKCS#8 bytes openssl
    // wrote.
    assertArrayEquals(spki, CL3.encodeKeyMaterial(new Object[] { n, new byte[] { 1, 0, 1 } }));
    assertArrayEquals(p8, CL3.encodeKeyMaterial(new Object[] { n, k.getPublicExponent(), k.getPrivateExponent(),
      k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient() }));

    // ServerKeyExchange: 2-byte lengths, magnitudes without leading zeros
    byte[] t = CL3.exportKey(priv, CL3.TLS);
    // The TLS export starts with the length 128 in two big-endian bytes, followed by the modulus
    // in bytes 2 to 129. From offset 130 come length 3 and the exponent 01 00 01, so the export is
    // 135 bytes long.
    assertArrayEquals(new byte[] { 0, (byte) 128 }, Arrays.copyOf(t, 2));
    assertArrayEquals(new byte[] { 0, 3, 1, 0, 1 }, Arrays.copyOfRange(t, 130, t.length));
    // Importing the TLS bytes yields only the public half, which must be a SUBSET of the private
    // key.
    assertEquals(CL3.SUBSET, CL3.compare(CL3.importKey(CL3.TLS, t, 0, t.length), priv));

    // a DSA PrivateKeyInfo holds no y: it must still match the certificate's key
    ssl.run("genpkey", "-genparam", "-algorithm", "DSA", "-pkeyopt", "dsa_paramgen_bits:1024",
      "-pkeyopt", "dsa_paramgen_q_bits:160", "-out", "dsap.pem");
    ssl.run("genpkey", "-paramfile", "dsap.pem", "-out", "dsa.pem");
    ssl.run("pkcs8", "-topk8", "-nocrypt", "-in", "dsa.pem", "-outform", "DER", "-out", "dsa.p8");
    ssl.run("pkey", "-in", "dsa.pem", "-pubout", "-outform", "DER", "-out", "dsa.spki");
    byte[] d8 = ssl.read("dsa.p8"), dspki = ssl.read("dsa.spki"), data = bytes(300, 1);
    CL3 dpriv = CL3.importKey(CL3.PKCS8, d8, 0, d8.length), dpub = CL3.importKey(CL3.SPKI, dspki, 0, dspki.length);
    assertEquals(CL3.SUBSET, CL3.compare(dpub, dpriv));
    assertTrue(CL3.isKeyPair(dpub, dpriv));
    // The PKCS#8 input carries no y, so matching openssl's SPKI means CL3 derived y from x and the
    // parameters.
    assertArrayEquals(dspki, CL3.exportKey(dpriv, CL3.SPKI));
    // TLS signs with plain r||s of 2 x 20 bytes
    byte[] sig = new byte[128];
    // DSA_SHA hashes the 300 data bytes with SHA-1 itself, writes r||s and returns its length, 40.
    // The 128-byte buffer only has to be large enough.
    assertEquals(40, CL3.dsaSign(dpriv, CL3.DSA_SHA, null, data, 0, data.length, sig, 0));
    // DSA_RAW takes a ready 20-byte SHA-1 digest. Verifying the same signature that way shows both
    // modes sign the same hash.
    assertTrue(CL3.dsaVerify(dpub, CL3.DSA_RAW, null, MessageDigest.getInstance("SHA-1").digest(data), 0, 20, sig, 0, 40));
  }

  @Test
  void cbcCiphersChainTheIvFromCallToCall() throws Exception {
    byte[] plain = bytes(96, 5), k = bytes(24, 9);
    // Each row holds the CL3 key, the JDK algorithm name, the key bytes the JDK needs and the
    // block size in bytes.
    Object[][] cases = {
      { CL3.desKey(k, 0, 8), "DES", Arrays.copyOf(k, 8), 8 },
      // two-key 3DES is K1, K2, K1
      { CL3.desKey(k, 0, 16), "DESede", concat(Arrays.copyOf(k, 16), Arrays.copyOf(k, 8)), 8 },
      { CL3.desKey(k, 0, 24), "DESede", k, 8 },
      { CL3.aesKey(k, 0, 16, 16), "AES", Arrays.copyOf(k, 16), 16 } };
    for (Object[] c : cases) {
      int bs = (Integer) c[3];
      // CL3 updates iv in place as the running chaining value. iv0 stays untouched for the JDK
      // reference and for the reset before decryption.
      byte[] iv0 = bytes(bs, 3), iv = iv0.clone(), buf = plain.clone();
      Cipher j = Cipher.getInstance(c[1] + "/CBC/NoPadding");
      j.init(Cipher.ENCRYPT_MODE, new SecretKeySpec((byte[]) c[2], (String) c[1]), new IvParameterSpec(iv0));
      // One JDK pass over all 96 bytes is the reference that the split CL3 calls must reproduce.
      byte[] want = j.doFinal(plain);
      // Encrypting 32 and then 64 bytes matches only if CL3 leaves the last ciphertext block in
      // iv, so that the second call chains on from the first.
      crypt((CL3) c[0], bs, CL3.ENCRYPT, iv, buf, 0, 32);
      crypt((CL3) c[0], bs, CL3.ENCRYPT, iv, buf, 32, 64);
      assertArrayEquals(want, buf, (String) c[1]);
      // iv must end as the final ciphertext block, bytes 96-bs to 95: bytes 88 to 95 for DES and
      // 3DES, bytes 80 to 95 for AES.
      assertArrayEquals(Arrays.copyOfRange(want, 96 - bs, 96), iv);
      iv = iv0.clone();
      // Decryption splits 48 and 48 to test a different boundary. In CBC decryption the next IV is
      // also the last ciphertext block, so iv ends equal to the same block.
      crypt((CL3) c[0], bs, CL3.DECRYPT, iv, buf, 0, 48);
      crypt((CL3) c[0], bs, CL3.DECRYPT, iv, buf, 48, 48);
      assertArrayEquals(plain, buf);
      assertArrayEquals(Arrays.copyOfRange(want, 96 - bs, 96), iv);
    }
    // RC4: the key stream goes on across records
    byte[] a = plain.clone();
    // r holds the RC4 state, so the 40-byte call and the 56-byte call continue one key stream.
    // Together they must equal a single JDK ARCFOUR pass over 96 bytes.
    CL3 r = CL3.rc4Key(k, 0, 16);
    CL3.rc4(r, a, 0, a, 0, 40);
    CL3.rc4(r, a, 40, a, 40, 56);
    Cipher j = Cipher.getInstance("ARCFOUR");
    j.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, 0, 16, "ARCFOUR"));
    assertArrayEquals(j.doFinal(plain), a);
  }

  /**
   * Block size 16 selects AES, and any other size selects DES or 3DES. The IV is read from offset
   * 0 and the data is transformed in place.
   */
  private static void crypt(CL3 key, int bs, int mode, byte[] iv, byte[] b, int o, int len) {
    if (bs == 16) CL3.aes(key, mode, iv, 0, b, o, b, o, len);
    else CL3.des(key, mode, iv, 0, b, o, b, o, len);
  }

  private static byte[] concat(byte[] a, byte[] b) {
    byte[] r = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, r, a.length, b.length);
    return r;
  }

  @Test
  void digestAndMacContextsAreReusedAsTheRecordLayerExpects() throws Exception {
    // out has room for two 16-byte results, at offsets 0 and 16.
    byte[] data = bytes(200, 7), out = new byte[36];
    // SSL 3.0 MAC: the padded secret is absorbed once, each record finalises a copy
    CL3 ctx = CL3.md5Init(null);
    // A null output absorbs bytes 0 to 47 without finishing the hash, as the padded secret is
    // absorbed for the SSL 3.0 MAC.
    CL3.md5(ctx, data, 0, 48, null, 0);
    // With an output, the context finalises a copy. Both calls therefore hash the same 148 bytes
    // (48 absorbed plus 100), and neither call sees the other's 100 bytes.
    CL3.md5(ctx, data, 48, 100, out, 0);
    CL3.md5(ctx, data, 48, 100, out, 16);
    MessageDigest md5 = MessageDigest.getInstance("MD5");
    md5.update(data, 0, 148);
    byte[] h = md5.digest();
    assertArrayEquals(h, Arrays.copyOf(out, 16));
    assertArrayEquals(h, Arrays.copyOfRange(out, 16, 32));
    // in and out may overlap
    byte[] io = data.clone();
    // A null context makes sha a one-shot hash of bytes 10 to 59. Its 20-byte digest is written at
    // offset 20, inside the input range, so CL3 must read all input before it writes.
    CL3.sha(null, io, 10, 50, io, 20);
    assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(data, 10, 60)), Arrays.copyOfRange(io, 20, 40));

    // TLS PRF: an empty key is allowed and the context keeps its key (RFC 2104 empty-key value)
    CL3 hm = CL3.hmacInit(null, CL3.MD5, data, 0, 0);
    CL3.hmac(hm, data, 0, 0, out, 0);
    CL3.hmac(hm, data, 0, 0, out, 16);
    assertArrayEquals(CL3.getBytes("74e6f7298a9c2d168935f58c001bad88"), Arrays.copyOf(out, 16));
    assertArrayEquals(Arrays.copyOf(out, 16), Arrays.copyOfRange(out, 16, 32));

    // SSLServer answers a bad premaster secret with a dummy one unless the exception is an AIOOBE
    RuntimeException x = assertThrows(RuntimeException.class,
      () -> CL3.rsaDecrypt(CL3.rsaKeyGen(1024, null), CL3.RSA_PKCS1, null, data, 0, 128, new byte[128], 0));
    assertFalse(x instanceof ArrayIndexOutOfBoundsException);
  }

  @Test
  void diffieHellmanValuesArePaddedToThePrimeSize() throws Exception {
    // A server key is made from a shared-parameter id without a peer key. Its TLS export has three
    // length-prefixed fields, which are read into f as p, g and the server's public value.
    CL3 server = CL3.dhKeyGen(null, CL3.DH_SHARED_PARAMS_512);
    byte[] t = CL3.exportKey(server, CL3.TLS);
    BigInteger[] f = new BigInteger[3];
    // Each field is a 2-byte big-endian length, read by msbf2, followed by that many magnitude
    // bytes. o advances by 2 plus the length to reach the next field.
    for (int i = 0, o = 0; i < 3; i++, o += 2 + CL3.msbf2(t, o)) f[i] = new BigInteger(1, t, o + 2, CL3.msbf2(t, o));
    // Importing the export gives the server's public key, and dhKeyGen on it makes a client key on
    // the same parameters.
    CL3 seen = CL3.importKey(CL3.TLS, t, 0, t.length), client = CL3.dhKeyGen(seen, 0);
    // The client's key matches the 512-bit shared parameter set as a SUBSET and does not match the
    // 1024-bit set.
    assertEquals(CL3.SUBSET, CL3.compare(CL3.dhParamGen(CL3.DH_SHARED_PARAMS_512), client));
    assertNotEquals(CL3.SUBSET, CL3.compare(CL3.dhParamGen(CL3.DH_SHARED_PARAMS_1024), client));
    byte[] y = new byte[64], z = new byte[64];
    // With no peer value, dh writes the key's own public value, left-padded to the 64-byte size of
    // the 512-bit prime, and returns 64.
    assertEquals(64, CL3.dh(seen, null, 0, 0, y, 0));
    assertEquals(f[2], new BigInteger(1, y));

    KeyPairGenerator g = KeyPairGenerator.getInstance("DH");
    g.initialize(new DHParameterSpec(f[0], f[1]));
    KeyPair kp = g.generateKeyPair();
    KeyAgreement ka = KeyAgreement.getInstance("DH");
    ka.init(kp.getPrivate());
    ka.doPhase(KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(f[2], f[0], f[1])), true);
    // toByteArray may add a sign byte or give fewer than 64 bytes. dh must accept either and
    // return the same 64-byte secret as the JDK's KeyAgreement.
    byte[] jy = ((DHPublicKey) kp.getPublic()).getY().toByteArray();
    assertEquals(64, CL3.dh(server, jy, 0, jy.length, z, 0));
    assertArrayEquals(ka.generateSecret(), z);
    // SSLConnection strips the leading zeros itself
    CL3.dh(client, new byte[] { 1 }, 0, 1, z, 0);
    assertArrayEquals(concat(new byte[63], new byte[] { 1 }), z);
  }
}
