/*
 * Builds a root, intermediate and leaf chain with OpenSSLTool once, before any test, in a shared
 * temporary directory. It also makes a CRL from the intermediate that revokes the leaf, and a CRL
 * with the same issuer name that is signed by another self-signed key. One test checks the parsed
 * CRL fields against openssl's printout, then attaches CRLs to certificates and follows the leaf's
 * revocation state and the reason codes of refusals. The other test checks which certificate, or
 * which certificate in a PKCS#7 token, takes a CRL when two certificates can verify it.
 */
package com.ibm.hod5sslight;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CRLs made by openssl ca -gencrl: what SSLCRL reads, and revocation through SSLCert.addCRL and SSLToken.addCRL. */
class SSLCRLTest {
  @TempDir
  static Path dir;
  static OpenSSLTool ssl;

  @BeforeAll
  static void makeChainAndCRL() throws Exception {
    // From here on, cert() reads the files named root, inter and leaf from this directory.
    ssl = new OpenSSLTool(dir).chain();
    // The list {"leaf"} puts the leaf in the revoked list of the CRL signed by inter.
    ssl.crl("crl", "inter", new String[] {"leaf"});
    // same issuer name, another key
    ssl.root("other", "/C=US/O=Test Org/OU=Issuing/CN=Test Intermediate CA");
    // Forged revokes nothing and matches inter's subject only by name, so its signature must fail
    // against inter.
    ssl.crl("forged", "other", new String[0]);
  }

  /**
   * Each call parses a new SSLCert, so a CRL added to one instance is not held by another parsed
   * from the same file.
   */
  private static SSLCert cert(String n) throws Exception {
    return new SSLCert(ssl.read(n + ".der"), n);
  }

  // the value openssl prints after label in the text of the CRL n
  private static String shown(String n, String label) throws Exception {
    // -nameopt RFC2253 makes openssl print the issuer in the form that SSLName.toString is
    // compared with.
    String t = ssl.run("crl", "-in", n + ".pem", "-noout", "-text", "-nameopt", "RFC2253");
    // The label is used as a regex and the group takes the rest of the line after any whitespace;
    // the labels passed here contain only letters, spaces and ':', so they match literally.
    java.util.regex.Matcher m = java.util.regex.Pattern.compile(label + "\\s*([^\n]+)").matcher(t);
    assertTrue(m.find(), label);
    return m.group(1).trim();
  }

  private static long time(String opensslDate) {
    // openssl pads a one-digit day with an extra space; collapsing runs of spaces lets the
    // pattern's single d parse it.
    return ZonedDateTime.parse(opensslDate.replaceAll(" +", " "),
        DateTimeFormatter.ofPattern("MMM d HH:mm:ss yyyy z", Locale.US)).toInstant().toEpochMilli();
  }

  @Test
  void leafRevokedAfterItsIssuerTakesTheCRL() throws Exception {
    SSLCRL crl = new SSLCRL(ssl.read("crl.der"));
    assertEquals(shown("crl", "Issuer:"), crl.issuerName().toString());
    assertEquals(time(shown("crl", "Last Update:")), crl.thisUpdate().getTime());
    assertEquals(time(shown("crl", "Next Update:")), crl.nextUpdate().getTime());
    assertEquals(new BigInteger(shown("crl", "CRL Number:")), crl.crlNumber());
    assertNull(crl.deltaTo());
    // encode must return exactly the DER bytes it was built from.
    assertArrayEquals(ssl.read("crl.der"), crl.encode());

    SSLCert root = cert("root"), inter = cert("inter"), leaf = cert("leaf");
    assertTrue(inter.validates(leaf, true));
    assertFalse(leaf.isRevoked());
    assertTrue(crl.verifySignature(inter));
    assertFalse(crl.verifySignature(root));

    // Return code 0 means inter took the CRL; the leaf is never passed to addCRL, yet after this
    // call it reports itself revoked.
    assertEquals(0, inter.addCRL(crl, false, true));
    assertTrue(leaf.isRevoked());
    assertEquals(time(shown("crl", "Revocation Date:")), leaf.revokedSince().getTime());
    // With the second argument true, validates throws with reason 25 for the revoked leaf instead
    // of returning.
    assertEquals(25, assertThrows(SSLRuntimeException.class, () -> inter.validates(leaf, true)).reason);
    assertFalse(inter.isRevoked());
    assertEquals(0, inter.ckCRLs());
    assertArrayEquals(new SSLCRL[] {crl}, inter.getCRLs());

    SSLCRL forged = new SSLCRL(ssl.read("forged.der"));
    // Given false as the last argument, addCRL returns the failure code 3 for the forged CRL;
    // given true, it throws the same code.
    assertEquals(3, inter.addCRL(forged, false, false));
    assertEquals(3, assertThrows(SSLRuntimeException.class, () -> inter.addCRL(forged, false, true)).reason);

    // an older CRL than the one held is stale; a held CRL past its next update too
    SSLCRL older = new SSLCRL(ssl.crl("older", "inter", new String[0], "-crl_lastupdate", "20200101000000Z",
        "-crl_nextupdate", "20200108000000Z"));
    // Older has an earlier last update than the CRL inter already holds, so inter refuses it with
    // 24.
    assertEquals(24, inter.addCRL(older, false, false));
    // A new instance holds no CRL and takes older (0), but ckCRLs then reports 24 because older's
    // next update has passed.
    SSLCert inter2 = cert("inter");
    assertEquals(0, inter2.addCRL(older, false, false));
    assertEquals(24, inter2.ckCRLs());
  }

  @Test
  void aCRLBelongsToTheCertificateThatTookIt() throws Exception {
    // the intermediate certified again: same name and key, other serial
    ssl.run("x509", "-req", "-in", "inter.csr", "-CA", "root.pem", "-CAkey", "root.key", "-set_serial", "99",
        "-days", "30", "-extfile", "inter.ext", "-outform", "DER", "-out", "inter2.der");
    // inter2 certifies the same key under another serial, so the CRL signed with inter's key also
    // verifies against inter2.
    SSLCert inter = cert("inter"), inter2 = cert("inter2");
    SSLCRL crl = new SSLCRL(ssl.read("crl.der"));
    assertTrue(crl.verifySignature(inter2));
    assertEquals(0, inter.addCRL(crl, false, true));
    // Adding the same CRL again to the same certificate still returns 0.
    assertEquals(0, inter.addCRL(crl, false, true));
    // Once inter holds the CRL, inter2 gets 1 and holds no CRLs.
    assertEquals(1, inter2.addCRL(crl, false, false));
    assertNull(inter2.getCRLs());

    // a token finds the certificate that signed the CRL among its own
    SSLPKCS7Token token = new SSLPKCS7Token();
    token.add(cert("root"), "root");
    SSLCert held = token.add(inter2, "inter");
    SSLCRL crl2 = new SSLCRL(ssl.read("crl.der"));
    // Crl2 is a separate SSLCRL over the same bytes; addCRL returns the token's own instance that
    // took it, which is the one add returned.
    assertSame(held, token.addCRL(crl2, true));
    // added again: the certificate that holds it takes the new persistence; another token refuses it
    assertSame(held, token.addCRL(crl2, false));
    assertFalse(crl2.persistent);
    // A token with no certificates gives reason 1; a CRL that no held certificate verifies gives
    // reason 22.
    assertEquals(1, assertThrows(SSLRuntimeException.class, () -> new SSLPKCS7Token().addCRL(crl2, true)).reason);
    assertEquals(22, assertThrows(SSLRuntimeException.class, () -> token.addCRL(new SSLCRL(ssl.read("forged.der")), true)).reason);
    SSLCert leaf = cert("leaf");
    // With false, validates returns false for the revoked leaf rather than throwing.
    assertFalse(held.validates(leaf, false));
    assertTrue(leaf.isRevoked());
    assertTrue(held.toString().contains("\n  token:      PKCS#7\n"), held.toString());
  }
}
