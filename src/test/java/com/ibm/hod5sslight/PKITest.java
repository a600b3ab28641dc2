/*
 * Checks the PKI helpers against the openssl command, in both directions. Certificates, PKCS#10
 * requests, SPKAC data, X.500 names, PEM armor and base64 made by PKI are read and verified by
 * openssl, and objects openssl made are parsed by PKI and compared byte for byte. makeKeys builds
 * the openssl root, intermediate and leaf chain and two plain keys once in a shared folder, and
 * all tests read from there. Extension fields are compared through openssl's text output,
 * collected by ExtensionTest.shown and flattened by shown here.
 */
package com.ibm.hod5sslight;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Certificates, requests, names and PEM made by PKI, checked by openssl, and the reverse. */
class PKITest {
  /**
   * Static so that the files makeKeys writes once are there for every test.
   */
  @TempDir
  static Path dir;
  static OpenSSLTool ssl;
  /**
   * notBefore one minute ago and notAfter one day ahead, so openssl's verify finds the
   * certificates current.
   */
  static final Date[] VALID = {new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L)};

  @BeforeAll
  static void makeKeys() throws Exception {
    // chain makes root, inter and leaf; the keys ca and k have no certificate.
    ssl = new OpenSSLTool(dir).chain();
    ssl.key("ca");
    ssl.key("k");
  }

  private static SSLCert keyPair(String n) throws Exception {
    // A key pair read from the DER key openssl wrote, with no certificate attached.
    return new SSLCert(null, ssl.read(n + ".key.der"), n);
  }

  /**
   * Encodes each extension and joins them back to back into the single byte array x509Cert takes.
   */
  private static byte[] concat(Extension... x) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (Extension e : x) b.writeBytes(e.encode());
    return b.toByteArray();
  }

  private static void pem(String file, SSLCert c) throws Exception {
    Files.writeString(dir.resolve(file), PKI.asciiArmor(c.encode(), "CERTIFICATE"));
  }

  /**
   * Joins the lines ExtensionTest.get returns for header and collapses whitespace, so a value
   * openssl wraps over several lines compares as one string.
   */
  private static String shown(Map<String, List<String>> m, String header) {
    return String.join(" ", ExtensionTest.get(m, header)).replaceAll("\\s+", " ").trim();
  }

  @Test
  void builtCertificatesVerifyWithOpenSSL() throws Exception {
    // a self-signed CA, and a leaf it signs with every extension builder
    SSLCert caKeys = keyPair("ca");
    // Self-signed because the signer is null, with serial 1 and key usage for signing certificates
    // and CRLs.
    SSLCert ca = PKI.x509Cert(caKeys, null, PKI.x500Name("CN=PKI Root, O=Test, C=US"), new byte[] {1}, VALID,
        concat(new XBasicConstraints(true, true, 1), new XKeyUsage(true, XKeyUsage.KEY_CERT_SIGN | XKeyUsage.CRL_SIGN),
            new XKeyIdentifier(null, caKeys)), "ca");
    pem("pkica.pem", ca);
    // Joins the CA certificate with the ca private key, so the leaf gets this CA as its issuer and
    // is signed with that key.
    SSLCert signer = new SSLCert(ca.encode(), ssl.read("ca.key.der"), "ca");
    // The first policy carries a CPS URI and a user notice with text, organisation and numbers 1
    // and 2; the null gives the second policy no qualifiers, as the last assertion on Certificate
    // Policies shows.
    XPolicyInfo.Qualifier[][] q = {{new XPolicyInfo.Qualifier("http://cps.example/"),
        new XPolicyInfo.Qualifier("Some text", "Org", new int[] {1, 2})}, null};
    SSLCert leaf = PKI.x509Cert(keyPair("k"), signer, PKI.x500Name("CN=Built, O=Test, C=US"), new byte[] {0, (byte) 0x92, 0x34}, VALID,
        concat(new XBasicConstraints(false, false, -1),
            new XKeyUsage(true, XKeyUsage.DIGITAL_SIGNATURE | XKeyUsage.KEY_ENCIPHERMENT),
            new XExtKeyUsage(false, new String[] {XExtKeyUsage.SERVER_AUTH, XExtKeyUsage.CODE_SIGNING}),
            new XKeyIdentifier(signer, null, null),
            new XAltName("2.5.29.17", false, new Object[] {XAltName.DNS_NAME, "a.example", XAltName.RFC822_NAME, "x@example.com",
                XAltName.IPADDR_NAME, "10.1.2.3", XAltName.URI_NAME, "http://u.example/", XAltName.DIRECTORY_NAME, "CN=Dir, C=DE",
                XAltName.IPADDR_NAME, new byte[] {0x20, 1, 0x0d, (byte) 0xb8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1},
                XAltName.IPADDR_NAME, "32.1.13.184.0.0.0.0.0.0.0.0.0.0.0.2"}),
            new XCRLDist(false, new XCRLDist.Point[] {new XCRLDist.Point(XCRLDist.Point.KEY_COMPROMISE | XCRLDist.Point.CA_COMPROMISE,
                new Object[] {XAltName.URI_NAME, "http://crl.example/x.crl"}, null)}),
            new XPolicyInfo(false, new String[] {"1.2.3.4", "1.2.3.5"}, q)), "leaf");
    // PKI's own check of the leaf's signature, before openssl's verify.
    assertTrue(ca.validates(leaf, true));
    pem("built.pem", leaf);
    assertEquals("built.pem: OK", ssl.run("verify", "-CAfile", "pkica.pem", "built.pem").trim());

    Map<String, List<String>> m = ExtensionTest.shown(ssl, "built");
    // substring(7) drops openssl's serial= prefix.
    assertEquals("9234", ssl.run("x509", "-in", "built.pem", "-noout", "-serial").trim().substring(7));
    assertTrue(ssl.run("x509", "-in", "built.pem", "-noout", "-text").contains("Signature Algorithm: sha256WithRSAEncryption"));
    assertEquals("CA:FALSE", shown(m, "X509v3 Basic Constraints"));
    assertEquals("Digital Signature, Key Encipherment", shown(m, "X509v3 Key Usage: critical"));
    assertEquals("TLS Web Server Authentication, Code Signing", shown(m, "X509v3 Extended Key Usage"));
    // The leaf's authority key identifier must equal the subject key identifier openssl shows for
    // the CA.
    assertEquals(shown(ExtensionTest.shown(ssl, "pkica"), "X509v3 Subject Key Identifier"), shown(m, "X509v3 Authority Key Identifier"));
    assertEquals("DNS:a.example, email:x@example.com, IP Address:10.1.2.3, URI:http://u.example/, DirName:/C=DE/CN=Dir, "
        + "IP Address:2001:DB8:0:0:0:0:0:1, IP Address:2001:DB8:0:0:0:0:0:2",
        shown(m, "X509v3 Subject Alternative Name"));
    assertEquals("Full Name: URI:http://crl.example/x.crl Reasons: Key Compromise, CA Compromise", shown(m, "X509v3 CRL Distribution Points"));
    assertEquals("Policy: 1.2.3.4 CPS: http://cps.example/ User Notice: Organization: Org Numbers: 1, 2 Explicit Text: Some text Policy: 1.2.3.5",
        shown(m, "X509v3 Certificate Policies"));

    // signed by a certificate openssl made
    SSLCert root = new SSLCert(ssl.read("root.der"), ssl.read("root.key.der"), "root");
    // With the serial and the extensions null, a certificate signed by the openssl root still
    // verifies.
    pem("byroot.pem", PKI.x509Cert(keyPair("k"), root, PKI.x500Name("CN=By Root"), null, VALID, null, "byroot"));
    assertEquals("byroot.pem: OK", ssl.run("verify", "-CAfile", "root.pem", "byroot.pem").trim());

    // a bare public key needs a signer; a notice reference needs both organisation and numbers
    SSLCert key = new SSLCert(caKeys.encodePublicKey(), "key");
    // The key holds no private part, so it cannot sign itself, which fails with reason 1.
    assertEquals(1, assertThrows(SSLRuntimeException.class,
        () -> PKI.x509Cert(key, null, PKI.x500Name("CN=x"), null, VALID, null, null)).reason);
    assertThrows(IllegalArgumentException.class, () -> new XPolicyInfo.Qualifier("Some text", null, new int[] {1}));
    assertThrows(IllegalArgumentException.class, () -> new XPolicyInfo.Qualifier("Some text", "Org", null));
  }

  @Test
  void requestsPassBothWays() throws Exception {
    SSLCert keys = keyPair("k");
    byte[] name = PKI.x500Name("CN=Requester, O=Test, C=US");
    Files.write(dir.resolve("req.der"), PKI.pkcs10(keys, name, null));
    // openssl checks the signature and prints the subject in RFC 2253 order, which reverses the
    // order given to x500Name.
    String out = ssl.run("req", "-in", "req.der", "-inform", "DER", "-verify", "-noout", "-text", "-subject", "-nameopt", "RFC2253");
    assertTrue(out.contains("verify OK") && out.contains("subject=CN=Requester,O=Test,C=US")
        && out.contains("Signature Algorithm: sha256WithRSAEncryption"), out);

    ssl.run("req", "-new", "-key", "k.key", "-subj", "/C=US/O=Test/CN=From OpenSSL", "-out", "oreq.pem");
    ssl.run("req", "-in", "oreq.pem", "-outform", "DER", "-out", "oreq.der");
    ssl.run("pkey", "-in", "k.key", "-pubout", "-outform", "DER", "-out", "k.pub.der");
    byte[] der = ssl.read("oreq.der");
    // The same request as DER bytes, PEM text and bare base64; each yields the subject name, a
    // public-key SSLCert and, for PKCS#10, no challenge.
    for (Object req : new Object[] {der, Files.readString(dir.resolve("oreq.pem")), PKI.base64(der)}) {
      Object[] r = PKI.verifyCertRequest(req);
      assertEquals("CN=From OpenSSL,O=Test,C=US", PKI.x500Name(r[0], 0));
      assertArrayEquals(ssl.read("k.pub.der"), ((SSLCert) r[1]).encodePublicKey());
      assertNull(r[2]);
    }
    // Flipping the last bit damages the signature, giving reason 3, while text that holds no
    // request gives reason 2.
    der[der.length - 1] ^= 1;
    assertEquals(3, assertThrows(SSLRuntimeException.class, () -> PKI.verifyCertRequest(der)).reason);
    assertEquals(2, assertThrows(SSLRuntimeException.class, () -> PKI.verifyCertRequest("no request")).reason);

    // openssl spkac reads a line of the form SPKAC=base64.
    Files.writeString(dir.resolve("spkac.txt"), "SPKAC=" + PKI.base64(PKI.spkac(keys, "my challenge".getBytes())) + "\n");
    out = ssl.run("spkac", "-in", "spkac.txt", "-verify");
    assertTrue(out.contains("Signature OK") && out.contains("Challenge String: my challenge")
        && out.contains("Signature Algorithm: sha256WithRSAEncryption"), out);
    String spkac = ssl.run("spkac", "-key", "k.key", "-challenge", "hello").trim();
    // openssl prints SPKAC=..., so the text after the first '=' is the base64 data; r[2] is then
    // the challenge bytes.
    Object[] r = PKI.verifyCertRequest(spkac.substring(spkac.indexOf('=') + 1));
    assertEquals("hello", new String((byte[]) r[2], StandardCharsets.ISO_8859_1));
    assertArrayEquals(ssl.read("k.pub.der"), ((SSLCert) r[1]).encodePublicKey());

    // the reply: every certificate in a PKCS#7 or in PEM text
    ssl.run("crl2pkcs7", "-nocrl", "-certfile", "leaf.pem", "-certfile", "inter.pem", "-outform", "DER", "-out", "reply.p7b");
    SSLCert[] reply = PKI.certReqReply(ssl.read("reply.p7b"));
    assertEquals(2, reply.length);
    assertArrayEquals(ssl.read("leaf.der"), reply[0].encode());
    assertArrayEquals(ssl.read("inter.der"), reply[1].encode());
    // PEM blocks after a text label are found too; with no block at all certReqReply returns null.
    byte[] text = ("reply:\n" + Files.readString(dir.resolve("inter.pem")) + Files.readString(dir.resolve("root.pem"))).getBytes();
    reply = PKI.certReqReply(text);
    assertEquals(2, reply.length);
    assertArrayEquals(ssl.read("root.der"), reply[1].encode());
    assertNull(PKI.certReqReply("nothing".getBytes()));
  }

  @Test
  void namesBase64AndArmorBothWays() throws Exception {
    String s = "CN=Built+OU=Unit,O=Test\\, Inc.,dc=example,serialNumber=1234,EMAIL=x@example.com,C=US";
    byte[] name = PKI.x500Name("CN=Built + OU=Unit, O=Test\\, Inc., DC=example, OID.2.5.4.5=1234, EMAIL=x@example.com, C=US");
    assertEquals(s, PKI.x500Name(name, 0));
    pem("named.pem", PKI.x509Cert(keyPair("k"), null, name, null, VALID, null, "named"));
    // openssl reverses the values within an RDN too
    assertEquals("subject=OU=Unit+CN=Built,O=Test\\, Inc.,DC=example,serialNumber=1234,emailAddress=x@example.com,C=US",
        ssl.run("x509", "-in", "named.pem", "-noout", "-subject", "-nameopt", "RFC2253").trim());

    ssl.run("req", "-x509", "-new", "-key", "k.key", "-subj", "/DC=org/DC=example/CN=x/emailAddress=a@b.example", "-out", "dc.pem");
    ssl.run("x509", "-in", "dc.pem", "-outform", "DER", "-out", "dc.der");
    SSLName dc = new SSLCert(ssl.read("dc.der"), "dc").subjectName();
    // RDNs are listed in reverse of the openssl subject, so the email comes first.
    assertEquals("EMAIL=a@b.example,CN=x,dc=example,dc=org", dc.toString());
    assertEquals("a@b.example", dc.getComponent(SSLName.EMAIL, 0));
    assertEquals("x", dc.getComponent(SSLName.CN, 0));
    assertEquals(dc.toString(), new SSLName(dc.toString()).toString());
    // A component without '=' is refused.
    assertThrows(IllegalArgumentException.class, () -> PKI.x500Name("CN"));

    // PEM of openssl, with text before it
    byte[] armored = ("issued:\n" + Files.readString(dir.resolve("root.pem")) + "tail").getBytes(StandardCharsets.ISO_8859_1);
    int[] pos = new int[3];
    assertArrayEquals(ssl.read("root.der"), PKI.asciiArmor(armored, 0, pos));
    // pos[1] and pos[2] bound the label of the armor block that was found.
    assertEquals("CERTIFICATE", new String(armored, pos[1], pos[2] - pos[1]));
    assertNull(PKI.asciiArmor("no armor".getBytes(), 0, null));

    // Lengths 30, 31 and 32 leave remainders 0, 1 and 2 modulo 3, so the base64 ends with no '=',
    // two and one.
    for (int n = 30; n < 33; n++) {
      byte[] data = new byte[n];
      CL3.rng(null, data, 0, n);
      Files.write(dir.resolve("data.bin"), data);
      // -A makes openssl print the encoding as one line.
      String b64 = ssl.run("base64", "-A", "-in", "data.bin").trim();
      assertEquals(b64, PKI.base64(data));
      assertArrayEquals(data, PKI.base64(b64));
    }
  }
}
