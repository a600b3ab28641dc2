package com.ibm.hod5sslight;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A certification authority run through CA in a fresh folder, its outputs read by openssl. */
class CATest {
  // basicConstraints critical CA:TRUE, the extension a subordinate's certificate needs for openssl
  private static final String CA_EXT = "caExtensions=300F0603551D130101FF040530030101FF\n";

  @TempDir
  Path dir;

  private OpenSSLTool ssl;

  /** Opens a CA on the folder dir/name (made with its registry folder ra) with its log there. */
  private CA open(String name, CA superior, String policy) throws Exception {
    Path base = dir.resolve(name);
    Files.createDirectories(base.resolve("ra"));
    CA ca = new CA();
    ca.logFile = base.resolve("CA.LOG").toString();
    return ca.init(name, superior == null ? ca : superior, "secret", base.toString(), "version=1.0\n" + policy);
  }

  /** A key made by openssl for subject, taken from its PKCS#10 request (signed with SHA-1, which PKI reads): {subject name DER, key}. */
  private Object[] request(String n, String subject) throws Exception {
    if (ssl == null) ssl = new OpenSSLTool(dir);
    ssl.key(n);
    ssl.run("req", "-new", "-sha1", "-key", n + ".key", "-subj", subject, "-outform", "DER", "-out", n + ".csr");
    return PKI.verifyCertRequest(ssl.read(n + ".csr"));
  }

  private SSLCert issue(CA ca, String n, String subject) throws Exception {
    Object[] r = request(n, subject);
    return ca.issueCert(0, null, (byte[]) r[0], null, null, (SSLCert) r[1], null, 0);
  }

  /** Writes DER as n.pem (openssl form given by type: x509, crl or pkcs7) and returns the file name. */
  private String pem(String n, String type, byte[] der) throws Exception {
    Files.write(dir.resolve(n + ".der"), der);
    ssl.run(type, "-inform", "DER", "-in", n + ".der", "-out", n + ".pem");
    return n + ".pem";
  }

  @Test
  void rootIssuesACertificateOpenSSLVerifies() throws Exception {
    CA ca = open("root", null, "");
    SSLCert c = issue(ca, "alice", "/C=US/O=Test/CN=alice");
    int serial = CA.getSerialNumber(c);
    assertArrayEquals(c.encode(), ca.encodeCert(serial, CA.DER_CERT));
    SSLCert caCert = ca.caPrivateCerts()[0];
    String out = ssl.run("verify", "-CAfile", pem("root", "x509", ca.encodeCACert(caCert, CA.DER_CERT)),
        pem("alice", "x509", c.encode()));
    assertEquals("alice.pem: OK", out.trim());
    // the default spans: the certificate outlasts a day, the CA's own certificate outlasts it
    assertTrue(c.validity()[1].getTime() > System.currentTimeMillis() + 86400000L);
    assertTrue(caCert.validity()[1].after(c.validity()[1]));

    ca.log(CA.INFO | 1, "issued #" + serial);
    ca.log(CA.INFO | 2, "done");
    List<String> lines = Files.readAllLines(dir.resolve("root/CA.LOG"));
    assertEquals(2, lines.size(), lines.toString());
    assertTrue(lines.get(0).matches("\\[30001\\] \\d{4}-\\d\\d-\\d\\d/\\d\\d:\\d\\d:\\d\\d root : issued #" + serial),
        lines.get(0));
    ca.close();
  }

  @Test
  void subordinateChainOpenSSLVerifies() throws Exception {
    CA root = open("root", null, "");
    CA sub = open("sub", root, CA_EXT + "issuerNameTemplate=cn=Sub CA [###], o=Test, c=US\n");
    SSLCert c = issue(sub, "bob", "/C=US/O=Test/CN=bob");
    String chain = pem("chain", "pkcs7", sub.encodeCert(CA.getSerialNumber(c), CA.PKCS7_CHAIN));
    String printed = ssl.run("pkcs7", "-in", chain, "-print_certs");
    assertTrue(printed.contains("subject=C = US, O = Test, CN = bob\n"), printed);
    assertTrue(printed.contains("subject=C = US, O = Test, CN = Sub CA "), printed);
    assertTrue(printed.contains("subject=C = UU, O = Trust Take Away, CN = Demo CA Setup ("), printed);
    Files.writeString(dir.resolve("chain.txt"), printed);
    String out = ssl.run("verify", "-CAfile", pem("root", "x509", root.encodeCACert(root.caPrivateCerts()[0], CA.DER_CERT)),
        "-untrusted", "chain.txt", pem("bob", "x509", c.encode()));
    assertEquals("bob.pem: OK", out.trim());
    sub.close();
    root.close();
  }

  @Test
  void revokedCertificateIsOnTheCRLAndFoundByQuery() throws Exception {
    CA ca = open("root", null, "");
    SSLCert a = issue(ca, "alice", "/C=US/O=Test/CN=alice");
    SSLCert b = issue(ca, "bob", "/C=US/O=Test/CN=bob");
    int sa = CA.getSerialNumber(a);
    int sb = CA.getSerialNumber(b);
    ca.revokeCert(sa, CA.KEY_COMPROMISE, null);
    ca.issueCRLs();
    SSLCert caCert = ca.caPrivateCerts()[0];
    String crl = pem("crl", "crl", ca.getLatestCRL(caCert));
    String text = ssl.run("crl", "-in", crl, "-text", "-noout", "-CAfile", pem("root", "x509", ca.encodeCACert(caCert, CA.DER_CERT)));
    assertTrue(text.contains(String.format("Serial Number: %02X", sa)), text);
    assertTrue(text.contains("Key Compromise"), text);
    assertTrue(!text.contains(String.format("Serial Number: %02X", sb)), text);

    Object[] q = ca.query("(crlreason=" + (1 << CA.KEY_COMPROMISE) + ")");
    assertEquals(1, ca.numberOfMatches(q));
    assertEquals(sa, ca.getNextMatch(q, Integer.MAX_VALUE));
    q = ca.query("(cn=bob)");
    assertEquals(1, ca.numberOfMatches(q));
    assertEquals(sb, ca.getNextMatch(q, Integer.MAX_VALUE));
    ca.close();
  }

  @Test
  void reopenRestoresTheDirectoryAndPurgesTheRegistry() throws Exception {
    CA ca = open("root", null, "");
    SSLCert caCert = ca.caPrivateCerts()[0];
    SSLCert a = issue(ca, "alice", "/C=US/O=Test/CN=alice");
    SSLCert b = issue(ca, "bob", "/C=US/O=Test/CN=bob");
    int sa = CA.getSerialNumber(a);
    int sb = CA.getSerialNumber(b);
    ca.revokeCert(sb, CA.SUPERSEDED, null);
    ca.issueCRLs();
    byte[] crl = ca.getLatestCRL(caCert);
    String issued = ca.updateRequest(null, "alice", "I", new byte[] {1, 2}, sa, 0).getID();
    CRE pending = ca.updateRequest(null, "carol", "P", new byte[] {3}, 0, 0);
    ca.close();
    Thread.sleep(1100);

    ca = open("root", null, "purgeRASpan=1S\n");
    assertArrayEquals(caCert.encode(), ca.caPrivateCerts()[0].encode());
    assertArrayEquals(a.encode(), ca.encodeCert(sa, CA.DER_CERT));
    assertArrayEquals(b.encode(), ca.encodeCert(sb, CA.DER_CERT));
    assertEquals(CA.SUPERSEDED, ca.getCE(sb).revocationReason());
    assertArrayEquals(crl, ca.getLatestCRL(ca.caPrivateCerts()[0]));
    CRE p = ca.retrieveRequest(pending.getID());
    assertEquals("carol", p.getOwner());
    assertEquals("P", p.getState());
    assertArrayEquals(new byte[] {3}, p.getData());
    assertEquals(pending.getLastModified(), p.getLastModified());
    // the issued but unconfirmed request outlived its span: purged, and its certificate revoked
    assertNull(ca.retrieveRequest(issued));
    assertTrue(Files.notExists(dir.resolve("root/ra/" + issued)));
    assertNotEquals(0, ca.getCE(sa).revocationTime());
    ca.close();
  }
}
