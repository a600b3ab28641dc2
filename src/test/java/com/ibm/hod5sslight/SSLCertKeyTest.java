/*
 * Makes one self-signed RSA key with openssl and loads it into two SSLCert objects: one holding
 * the private key and one holding only the certificate. The tests sign, verify, encrypt and seal
 * envelopes with them, and each check runs both ways: bytes that SSLCert writes are handed to
 * openssl, and bytes that openssl writes are handed back to SSLCert. A DSA key, made inside one
 * test, covers the limits of DSA keys. Error cases check the reason code of the
 * SSLRuntimeException.
 */
package com.ibm.hod5sslight;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The key operations of SSLCert: signatures and RSA encryption checked by openssl both ways, envelopes. */
class SSLCertKeyTest {
  @TempDir
  static Path dir;
  static OpenSSLTool ssl;
  /**
   * priv can sign and decrypt with the PKCS#8 key from k.key.der; pub has only the certificate, so
   * signing or decrypting with it throws reason 1.
   */
  static SSLCert priv, pub;
  /**
   * data.bin is written with these same bytes, so openssl signs and verifies exactly what SSLCert
   * does.
   */
  static final byte[] DATA = "data to sign, encrypt and seal".getBytes();

  @BeforeAll
  static void makeKeys() throws Exception {
    ssl = new OpenSSLTool(dir);
    ssl.root("k", "/CN=Key Owner");
    // dgst -verify and pkeyutl -pubin need the public key on its own.
    ssl.run("pkey", "-in", "k.key", "-pubout", "-out", "k.pub");
    Files.write(dir.resolve("data.bin"), DATA);
    priv = new SSLCert(ssl.read("k.der"), ssl.read("k.key.der"), "priv");
    pub = new SSLCert(ssl.read("k.der"), "pub");
  }

  private static byte[] sign(SSLCert c, String file, int scheme) throws Exception {
    // The signature goes to a file for openssl; each pass of the loops overwrites our.sig.
    byte[] s = c.generateSignature(DATA, 0, DATA.length, scheme);
    Files.write(dir.resolve(file), s);
    return s;
  }

  private static boolean verify(SSLCert c, String file, int scheme) throws Exception {
    byte[] s = ssl.read(file);
    return c.verifySignature(DATA, 0, DATA.length, scheme, s, 0, s.length);
  }

  @Test
  void signaturesVerifyBothWaysWithOpenSSL() throws Exception {
    String[] names = {"md5", "sha1", "sha256", "sha384", "sha512"};
    // names[i] is the openssl dgst option for hashes[i]; the two arrays must stay in the same
    // order.
    int[] hashes = {SSLCert.MD5, SSLCert.SHA1, SSLCert.SHA256, SSLCert.SHA384, SSLCert.SHA512};
    for (int i = 0; i < names.length; i++) {
      sign(priv, "our.sig", hashes[i]);
      assertEquals("Verified OK", ssl.run("dgst", "-" + names[i], "-verify", "k.pub", "-signature", "our.sig", "data.bin").trim());
      ssl.run("dgst", "-" + names[i], "-sign", "k.key", "-out", "their.sig", "data.bin");
      assertTrue(verify(pub, "their.sig", hashes[i]), names[i]);
      // The next hash in the list (MD5 after SHA-512) must fail, so the scheme really selects the
      // digest.
      assertFalse(verify(pub, "their.sig", hashes[(i + 1) % hashes.length]), names[i]);
    }
    // MD5+SHA-1 and plain: PKCS#1 padding over the 36 hash bytes or the data itself
    byte[] md5sha1 = new byte[36];
    System.arraycopy(MessageDigest.getInstance("MD5").digest(DATA), 0, md5sha1, 0, 16);
    System.arraycopy(MessageDigest.getInstance("SHA-1").digest(DATA), 0, md5sha1, 16, 20);
    Files.write(dir.resolve("md5sha1.bin"), md5sha1);
    for (int scheme : new int[] {SSLCert.MD5SHA1, SSLCert.PLAIN}) {
      String in = scheme == SSLCert.PLAIN ? "data.bin" : "md5sha1.bin";
      sign(priv, "our.sig", scheme);
      assertTrue(ssl.run("pkeyutl", "-verify", "-pubin", "-inkey", "k.pub", "-in", in, "-sigfile", "our.sig").contains("Verified Successfully"));
      ssl.run("pkeyutl", "-sign", "-inkey", "k.key", "-in", in, "-out", "their.sig");
      assertTrue(verify(pub, "their.sig", scheme));
    }
    byte[] s = sign(priv, "our.sig", SSLCert.SHA1);
    // Offset 1 with length minus 1 covers other bytes than were signed, so the check must fail.
    assertFalse(pub.verifySignature(DATA, 1, DATA.length - 1, SSLCert.SHA1, s, 0, s.length));
    assertEquals(1, assertThrows(SSLRuntimeException.class, () -> pub.generateSignature(DATA, 0, DATA.length, SSLCert.SHA1)).reason);

    // DSA signs SHA-1 only
    ssl.run("genpkey", "-genparam", "-algorithm", "DSA", "-pkeyopt", "dsa_paramgen_bits:1024", "-pkeyopt",
        "dsa_paramgen_q_bits:160", "-out", "dsa.par");
    ssl.run("genpkey", "-paramfile", "dsa.par", "-out", "dsa.key");
    // SSLCert reads the key as unencrypted PKCS#8 DER.
    ssl.run("pkcs8", "-topk8", "-nocrypt", "-in", "dsa.key", "-outform", "DER", "-out", "dsa.key.der");
    ssl.run("pkey", "-in", "dsa.key", "-pubout", "-out", "dsa.pub");
    SSLCert dsa = new SSLCert(null, ssl.read("dsa.key.der"), "dsa");
    assertEquals(SSLCert.DSA, dsa.keyAlgorithm());
    sign(dsa, "our.sig", SSLCert.SHA1);
    assertEquals("Verified OK", ssl.run("dgst", "-sha1", "-verify", "dsa.pub", "-signature", "our.sig", "data.bin").trim());
    ssl.run("dgst", "-sha1", "-sign", "dsa.key", "-out", "their.sig", "data.bin");
    assertTrue(verify(dsa, "their.sig", SSLCert.SHA1));
    assertEquals(1, assertThrows(SSLRuntimeException.class, () -> dsa.generateSignature(DATA, 0, DATA.length, SSLCert.SHA256)).reason);
    assertEquals(1, assertThrows(SSLRuntimeException.class, () -> dsa.encrypt(SSLCert.PKCS1, null, DATA, 0, DATA.length)).reason);
  }

  @Test
  void rsaEncryptionBothWaysWithOpenSSL() throws Exception {
    // PKCS#1 encryption padding is random, so only a decryption by openssl can check this output.
    Files.write(dir.resolve("enc.bin"), pub.encrypt(SSLCert.PKCS1, null, DATA, 0, DATA.length));
    ssl.run("pkeyutl", "-decrypt", "-inkey", "k.key", "-in", "enc.bin", "-pkeyopt", "rsa_padding_mode:pkcs1", "-out", "dec.bin");
    assertArrayEquals(DATA, ssl.read("dec.bin"));
    ssl.run("pkeyutl", "-encrypt", "-pubin", "-inkey", "k.pub", "-in", "data.bin", "-pkeyopt", "rsa_padding_mode:pkcs1", "-out", "enc.bin");
    byte[] enc = ssl.read("enc.bin");
    assertArrayEquals(DATA, priv.decrypt(SSLCert.PKCS1, null, enc, 0, enc.length));
    assertEquals(1, assertThrows(SSLRuntimeException.class, () -> pub.decrypt(SSLCert.PKCS1, null, enc, 0, enc.length)).reason);
  }

  @Test
  void envelopesRoundTripForEachCipher() throws Exception {
    // Indexed by the scheme value; each entry is the openssl enc cipher for that scheme.
    String[] ciphers = {null, "rc2-40-cbc", "rc2-64-cbc", "rc2-cbc", "des-cbc", "des-ede3-cbc"};
    for (int scheme = SSLCert.RC2_40; scheme <= SSLCert.DES3; scheme++) {
      // Eight spare bytes, because the envelope is sealed in place and grows to a multiple of 8;
      // the 30 data bytes become 32.
      byte[] m = new byte[DATA.length + 8];
      System.arraycopy(DATA, 0, m, 0, DATA.length);
      // As used below: ids[1] is the algorithm identifier, whose last 8 bytes are the IV; ids[2]
      // is the key under RSA; ids[3] is the plain key; and ids[0] is passed back to openEnvelope.
      byte[][] ids = new byte[4][];
      int len = pub.generateEnvelope(scheme, ids, m, 0, DATA.length);
      assertEquals(0, len % 8);

      // openssl opens it too: the key under RSA, the data under the cipher and IV of the algorithm identifier
      Files.write(dir.resolve("key.enc"), ids[2]);
      ssl.run("pkeyutl", "-decrypt", "-inkey", "k.key", "-in", "key.enc", "-pkeyopt", "rsa_padding_mode:pkcs1", "-out", "key.bin");
      assertArrayEquals(ids[3], ssl.read("key.bin"));
      Files.write(dir.resolve("sealed.bin"), java.util.Arrays.copyOf(m, len));
      // RC2 and single DES come from openssl's legacy provider; default is listed as well, so that
      // the other algorithms stay available.
      ssl.run("enc", "-d", "-" + ciphers[scheme], "-K", ASN1.toHex(ids[3], 0, ids[3].length), "-iv", ASN1.toHex(ids[1], ids[1].length - 8, 8),
          "-in", "sealed.bin", "-out", "opened.bin", "-provider", "legacy", "-provider", "default");
      assertArrayEquals(DATA, ssl.read("opened.bin"), ciphers[scheme]);

      int[] alg = new int[1];
      // openEnvelope decrypts m in place, writes the scheme it found into alg[0] and returns the
      // length of the plaintext.
      assertEquals(DATA.length, priv.openEnvelope(alg, ids[0], 0, ids[1], 0, ids[2], 0, m, 0, len), ciphers[scheme]);
      assertEquals(scheme, alg[0]);
      assertArrayEquals(DATA, java.util.Arrays.copyOf(m, DATA.length));
    }
    // Scheme 6 is above every scheme the loop ran, since ciphers has only six entries.
    assertEquals(1, assertThrows(SSLRuntimeException.class, () -> pub.generateEnvelope(6, new byte[4][], new byte[16], 0, 8)).reason);
  }
}
