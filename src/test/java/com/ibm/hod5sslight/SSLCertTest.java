/*
 * Reads the openssl-made chain through SSLCert and checks each parsed field against what openssl
 * x509 prints, then checks which certificate's key validates which. printed gathers the key=value
 * lines of two openssl runs into one map, and hex and time turn SSLCert's bytes and openssl's
 * dates into comparable forms.
 */
package com.ibm.hod5sslight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Certificates made by openssl, read through SSLCert: what openssl prints, and who signed them. */
class SSLCertTest {
  @TempDir
  static Path dir;
  static OpenSSLTool ssl;

  @BeforeAll
  static void makeChain() throws Exception {
    ssl = new OpenSSLTool(dir).chain();
  }

  private static SSLCert cert(String n) throws Exception {
    return new SSLCert(ssl.read(n + ".der"), n);
  }

  // "key=value" lines of openssl x509 for the certificate n (names in RFC 2253 form)
  private static Map<String, String> printed(String n) throws Exception {
    Map<String, String> m = new HashMap<>();
    // x509 prints only one fingerprint per run, so it runs twice; keys such as subject come back
    // with the same value and are overwritten.
    for (String digest : new String[] {"-md5", "-sha1"})
      for (String line : ssl.run("x509", "-in", n + ".pem", "-noout", "-text", "-subject", "-issuer", "-serial",
          "-dates", "-nameopt", "RFC2253", "-fingerprint", digest).split("\n")) {
        int i = line.indexOf('=');
        // Indented lines belong to the -text body and are skipped. Keys are lowercased, so "SHA1
        // Fingerprint" becomes "sha1 fingerprint" and "notBefore" becomes "notbefore".
        if (i > 0 && !line.startsWith(" ")) m.put(line.substring(0, i).toLowerCase(Locale.ROOT), line.substring(i + 1).trim());
      }
    return m;
  }

  private static String hex(byte[] b, String sep) {
    StringBuilder s = new StringBuilder();
    // {0x0A, 0xFF} gives "0A:FF" with ":" and "0AFF" with "", the form openssl prints for a
    // serial.
    for (byte x : b) s.append(s.length() > 0 ? sep : "").append(String.format("%02X", x));
    return s.toString();
  }

  private static long time(String opensslDate) {
    return ZonedDateTime.parse(opensslDate.replaceAll(" +", " "),
        DateTimeFormatter.ofPattern("MMM d HH:mm:ss yyyy z", Locale.US)).toInstant().toEpochMilli();
  }

  @Test
  void chainParsesAsOpenSSLPrintsIt() throws Exception {
    for (String n : new String[] {"root", "inter", "leaf"}) {
      SSLCert c = cert(n);
      Map<String, String> p = printed(n);
      assertEquals(p.get("subject"), c.subjectName().toString(), n);
      assertEquals(p.get("issuer"), c.issuerName().toString(), n);
      assertEquals(p.get("serial"), hex(c.serialNumber(), ""), n);
      assertEquals(time(p.get("notbefore")), c.validity()[0].getTime(), n);
      assertEquals(time(p.get("notafter")), c.validity()[1].getTime(), n);
      assertEquals(p.get("md5 fingerprint"), hex(c.fingerprint(SSLCert.MD5), ":"), n);
      assertEquals(p.get("sha1 fingerprint"), hex(c.fingerprint(SSLCert.SHA1), ":"), n);
    }
    // the root's organisation holds a comma, which RFC 2253 escapes
    assertTrue(cert("root").subjectName().toString().contains("O=Test\\, Inc."));
  }

  @Test
  void leafValidatesAgainstItsIssuerOnly() throws Exception {
    SSLCert root = cert("root"), inter = cert("inter"), leaf = cert("leaf");
    // The self-signed root validates itself.
    assertTrue(root.validates(root, true));
    assertTrue(root.validates(inter, true));
    assertTrue(inter.validates(leaf, true));
    // With false, a failure returns false instead of throwing.
    assertFalse(root.validates(cert("leaf"), false));

    // same issuer name as "inter", signed by another key
    ssl.root("other", "/C=US/O=Test Org/OU=Issuing/CN=Test Intermediate CA");
    ssl.cert("forged", "/C=US/O=Test Org/CN=localhost", "other", null);
    // The forged certificate is genuine under its real signer; only its issuer name matches inter.
    assertTrue(cert("other").validates(cert("forged"), true));
    assertFalse(inter.validates(cert("forged"), false));
    // With true, the same failure throws reason 14.
    assertEquals(14, assertThrows(SSLRuntimeException.class, () -> inter.validates(cert("forged"), true)).reason);
  }
}
