/*
 * Checks SSLPKCS7Token on certs-only PKCS#7 made by openssl crl2pkcs7 and on what its own encode()
 * writes, which openssl pkcs7 must print back. It covers a root, intermediate and leaf chain with
 * a CRL, the growth of the encode buffer, and which entries add() accepts.
 */
package com.ibm.hod5sslight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Certs-only PKCS#7 as openssl crl2pkcs7 writes it, with a CRL. */
class SSLPKCS7TokenTest {
  @TempDir
  Path dir;

  @Test
  void opensCertificatesAsCAWithTheirCRLAndEncodesThem() throws Exception {
    OpenSSLTool ssl = new OpenSSLTool(dir).chain();
    ssl.crl("crl", "inter", new String[] {"leaf"});
    // Joins the three certificates made by chain() into one file for -certfile.
    Files.writeString(dir.resolve("chain.pem"), Files.readString(dir.resolve("root.pem"))
        + Files.readString(dir.resolve("inter.pem")) + Files.readString(dir.resolve("leaf.pem")));
    ssl.run("crl2pkcs7", "-in", "crl.pem", "-certfile", "chain.pem", "-out", "p7.pem");
    ssl.run("crl2pkcs7", "-in", "crl.pem", "-certfile", "chain.pem", "-outform", "DER", "-out", "p7.der");
    // The same content in PEM and in DER must open alike.
    for (String in : new String[] {"p7.pem", "p7.der"}) {
      SSLPKCS7Token t = new SSLPKCS7Token();
      t.open(ssl.read(in));
      assertEquals(3, t.getKeyRing(SSLToken.ALL).length, in);
      // Every certificate read from the file is flagged CA, the leaf included.
      assertEquals(3, t.getKeyRing(SSLToken.CA).length, in);
      SSLCert inter = null;
      for (SSLCert c : t.getKeyRing(SSLToken.ALL))
        if (c.subjectName().toString().contains("Intermediate"))
          inter = c;
      // The CRL is attached to the certificate whose subject contains Intermediate; if none
      // matched, inter stays null and this line throws.
      assertEquals(1, inter.getCRLs().length, in);

      Files.write(dir.resolve("out.p7"), t.encode());
      String out = ssl.run("pkcs7", "-inform", "DER", "-in", "out.p7", "-print_certs", "-noout");
      // split with limit -1 keeps trailing empty parts, so the number of parts minus one counts
      // every subject= occurrence.
      assertEquals(3, out.split("subject=", -1).length - 1, out);
      assertTrue(out.contains("CN = localhost") && out.contains("CN = Test Root CA"), out);
      assertTrue(out.contains("Certificate Revocation List") && out.contains("Serial Number: 1002"), out);
    }
  }

  @Test
  void encodesACertificateThatEndsAtTheBufferEndAndOneLongerThanItGrows() throws Exception {
    OpenSSLTool ssl = new OpenSSLTool(dir);
    ssl.root("ca", "/CN=CA");
    // encode starts with 3 KB a certificate and grows by 10 KB; after the 37-byte prelude a
    // certificate of 3033 bytes leaves 2 bytes there for the 4 that close the certificates and open
    // the CRLs
    ssl.cert("c", "/CN=C", "ca", "nsComment=" + "x".repeat(2000));
    // Each extra comment character adds one byte while the length fields keep their size, so this
    // comment length is meant to give a 3033-byte certificate; the assertion in the loop checks
    // it.
    int fit = 2000 + 3033 - ssl.read("c.der").length;
    // 14000 comment characters make a certificate longer than the 3 KB start plus one 10 KB step.
    for (int comment : new int[] {fit, 14000}) {
      ssl.cert("c", "/CN=C", "ca", "nsComment=" + "x".repeat(comment));
      assertTrue(comment != fit || ssl.read("c.der").length == 3033);
      SSLPKCS7Token t = new SSLPKCS7Token();
      t.add(new SSLCert(ssl.read("c.der"), null), "c");
      Files.write(dir.resolve("out.p7"), t.encode());
      String out = ssl.run("pkcs7", "-inform", "DER", "-in", "out.p7", "-print_certs", "-noout");
      assertTrue(out.contains("subject=CN = C"), out);
    }
  }

  @Test
  void addsPlainCertificatesOnly() throws Exception {
    OpenSSLTool ssl = new OpenSSLTool(dir);
    ssl.root("ca", "/CN=CA");
    SSLPKCS7Token t = new SSLPKCS7Token();
    SSLCert ca = t.add(new SSLCert(ssl.read("ca.der"), null), "ca");
    assertEquals(SSLToken.CA, t.getFlags(ca));
    SSLCert pair = new SSLToken().generateKeyPair(SSLCert.RSA, 512, null, "k");
    // A key pair without a certificate is refused with WRONG_USAGE, and data items are refused as
    // well.
    assertEquals(SSLRuntimeException.WRONG_USAGE, assertThrows(SSLRuntimeException.class, () -> t.add(pair, "k")).reason);
    assertThrows(SSLRuntimeException.class, () -> t.addData("d", new byte[1], new byte[1]));
  }
}
