/*
 * Exercises the in-memory token: certificates kept with flags and labels and used as trust,
 * generated key pairs that become private certificates once an openssl-issued certificate is bound
 * to them, and labeled data items and random bytes. Generated keys and the signatures made with
 * them are checked by openssl in a per-test temp directory.
 */
package com.ibm.hod5sslight;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The in-memory token every other token builds on. */
class SSLTokenTest {
  @TempDir
  Path dir;

  private static int reason(Runnable r) {
    // Runs r, requires an SSLRuntimeException and returns its reason code for comparison.
    return assertThrows(SSLRuntimeException.class, r::run).reason;
  }

  @Test
  void keepsCertificatesByFlagsAndLabels() throws Exception {
    OpenSSLTool ssl = new OpenSSLTool(dir).chain();
    SSLCert root = new SSLCert(ssl.read("root.der"), null), leaf = new SSLCert(ssl.read("leaf.der"), null);
    SSLToken token = new SSLToken();
    // add returns the token's own entry, which is different from the certificate passed in and is
    // what flags, labels and delete act on.
    SSLCert r = token.add(root, "root"), l = token.add(leaf, "leaf");
    assertSame(token, r.token());
    assertEquals("root", r.label());
    assertEquals(0, token.getFlags(l));
    // Adding the same certificate again returns the existing entry instead of making a second one.
    assertSame(l, token.add(leaf, "again"));
    // Adding an entry that already belongs to this token is refused with WRONG_USAGE.
    assertEquals(SSLRuntimeException.WRONG_USAGE, reason(() -> token.add(r, "own")));

    token.setFlags(r, SSLToken.CA);
    token.setFlags(l, SSLToken.PEER);
    token.setLabel(l, "peer");
    assertArrayEquals(new SSLCert[] {r}, token.getKeyRing(SSLToken.CA));
    // The mask matches entries that have any of its flags: the leaf has only PEER but is found
    // with PEER|PRIVATE.
    assertArrayEquals(new SSLCert[] {l}, token.getKeyRing(SSLToken.PEER | SSLToken.PRIVATE));
    assertEquals(0, token.getKeyRing(SSLToken.KEY_PAIR).length);
    assertEquals(2, token.getKeyRing(SSLToken.ALL).length);
    assertEquals("peer", l.label());

    // a PEER entry is trusted as it is, a CA entry for what it signs: the intermediate, not the leaf
    assertTrue(token.verify(leaf, true));
    assertTrue(token.verify(new SSLCert(ssl.read("inter.der"), null), true));

    // Deleting detaches the entry: token() becomes null and getFlags on it is refused. The leaf is
    // no longer trusted, since the root did not sign it directly.
    token.delete(l);
    assertNull(l.token());
    assertArrayEquals(new SSLCert[] {r}, token.getKeyRing(SSLToken.ALL));
    assertFalse(token.verify(leaf, true));
    assertEquals(SSLRuntimeException.WRONG_USAGE, reason(() -> token.getFlags(l)));
  }

  @Test
  void generatedKeyPairsBecomePrivateCertificatesThatSign() throws Exception {
    OpenSSLTool ssl = new OpenSSLTool(dir);
    ssl.root("ca", "/CN=CA");
    byte[] data = "signed with a generated key".getBytes(StandardCharsets.US_ASCII);
    Files.write(dir.resolve("data"), data);
    SSLToken token = new SSLToken(), other = new SSLToken();
    // Runs once per algorithm; the label "gen" plus the algorithm code keeps the files apart.
    for (int alg : new int[] {SSLCert.RSA, SSLCert.DSA}) {
      String n = "gen" + alg;
      // With null parameters a 1024-bit pair is generated and stored with the KEY_PAIR flag only.
      SSLCert pair = token.generateKeyPair(alg, 1024, null, n);
      assertEquals(SSLToken.KEY_PAIR, token.getFlags(pair));
      assertEquals(1024, pair.keyLength());
      assertArrayEquals(new SSLCert[] {pair}, token.getKeyRing(SSLToken.KEY_PAIR));

      // openssl certifies the public key; bound to the pair it becomes a private certificate
      Files.write(dir.resolve(n + ".pub"), pair.encodePublicKey());
      ssl.run("x509", "-new", "-subj", "/CN=" + n, "-force_pubkey", n + ".pub", "-keyform", "DER",
          "-CA", "ca.pem", "-CAkey", "ca.key", "-outform", "DER", "-out", n + ".der");
      SSLCert cert = new SSLCert(ssl.read(n + ".der"), null);
      // A token without the matching key pair gives null.
      assertNull(other.generatePrivateCertificate(cert, null));
      // Binding replaces the pair: the new entry is PRIVATE, takes the pair's label, and the pair
      // leaves the token.
      SSLCert priv = token.generatePrivateCertificate(cert, null);
      assertEquals(SSLToken.PRIVATE, token.getFlags(priv));
      assertEquals(n, priv.label());
      assertNull(pair.token());
      assertEquals(0, token.getKeyRing(SSLToken.KEY_PAIR).length);
      assertSame(priv, token.getPrivateCertificate(alg, true, true));

      // a copy in another token keeps the key; openssl checks what it signs
      SSLCert copy = other.add(priv, "copy");
      assertEquals(SSLToken.PRIVATE, other.getFlags(copy));
      Files.write(dir.resolve("sig"), copy.generateSignature(data, 0, data.length, SSLCert.SHA1));
      // openssl checks the SHA-1 signature against the public key that was certified.
      ssl.run("dgst", "-sha1", "-verify", n + ".pub", "-keyform", "DER", "-signature", "sig", "data");
    }
    // One RSA and one DSA private certificate remain, so the two counts add up to 2.
    assertEquals(2, token.getPrivateCertificates(null, 0, 0, SSLCert.RSA, false).length
        + token.getPrivateCertificates(null, 0, 0, SSLCert.DSA, false).length);
  }

  @Test
  void refusesDSAParametersTheKeyGenerationCannotUse() {
    SSLToken token = new SSLToken();
    SSLCert rsa = token.generateKeyPair(SSLCert.RSA, 512, null, "rsa");
    // An RSA public-key encoding given as DSA parameters is refused, and nothing is added to the
    // token.
    assertEquals(SSLRuntimeException.WRONG_USAGE, reason(() -> token.generateKeyPair(SSLCert.DSA, 1024, rsa.encodePublicKey(), "dsa")));
    assertArrayEquals(new SSLCert[] {rsa}, token.getKeyRing(SSLToken.ALL));
  }

  @Test
  void keepsDataItemsAndGivesRandomBytes() {
    SSLToken token = new SSLToken();
    // An opaque type value that is stored with each item and returned by getDataType.
    byte[] type = {6, 3, 0x2A, 3, 4};
    token.addData("a", type, new byte[] {1});
    token.addData("b", type, new byte[] {2});
    token.addData("c", type, new byte[] {3});
    token.addData("d", type, new byte[] {4});
    // Adding under an existing label replaces the value but keeps the label's place in the order.
    token.addData("b", type, new byte[] {5});
    assertArrayEquals(new String[] {"a", "b", "c", "d"}, token.getDataLabels());
    assertArrayEquals(new byte[] {5}, token.getData("b"));
    assertArrayEquals(type, token.getDataType("c"));
    // Changing the returned array leaves the stored value at 1, so getData hands out a copy.
    token.getData("a")[0] = 9;
    assertArrayEquals(new byte[] {1}, token.getData("a"));

    token.deleteData("a");
    // Deleting a label that is not there throws nothing.
    token.deleteData("none");
    assertArrayEquals(new String[] {"b", "c", "d"}, token.getDataLabels());
    assertNull(token.getData("a"));
    assertArrayEquals(new byte[] {4}, token.getData("d"));

    byte[] r1 = SSLToken.getRandom(20), r2 = SSLToken.getRandom(20);
    assertEquals(20, r1.length);
    // Two 20-byte draws are expected to differ.
    assertFalse(java.util.Arrays.equals(r1, r2));
  }
}
