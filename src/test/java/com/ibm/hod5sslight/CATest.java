/*
 * Runs the CA class end to end inside a temporary folder for each test. Each test opens one or
 * more authorities through open and issues certificates for keys and PKCS#10 requests made by
 * OpenSSLTool. It then checks the results with openssl verify, crl and pkcs7. The helpers share
 * dir and ssl, which are made fresh for every test, so file names such as alice.key or root.pem
 * need only be unique within one test. The tests cover issuing and revocation rules, query
 * filters, the request registry, recovery on reopen from record files and the commit log, key
 * rollover, external certification and the scheduled work of the event thread.
 */
package com.ibm.hod5sslight;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** A certification authority run through CA in a fresh folder, its outputs read by openssl. */
class CATest {
  // basicConstraints critical CA:TRUE, the extension a subordinate's certificate needs for openssl
  private static final String CA_EXT = "caExtensions=300F0603551D130101FF040530030101FF\n";

  /**
   * JUnit gives each test its own empty folder, and every CA folder and openssl file of that test
   * lives under it.
   */
  @TempDir
  Path dir;

  private OpenSSLTool ssl;

  @BeforeEach
  void tool() {
    // Made anew for each test so that it works in that test's folder; the bare names handed to it,
    // such as "alice.key", resolve against dir.
    ssl = new OpenSSLTool(dir);
  }

  /** Opens a CA on the folder dir/name (made with its registry folder ra) with its log there. */
  private CA open(String name, CA superior, String policy) throws Exception {
    return open(new CA(), name, superior, policy);
  }

  /**
   * This form takes a ready instance, so a test can pass an anonymous subclass whose overridden
   * hooks (saveRequest, checkEvents, grantRollover) are already in place when init runs.
   */
  private CA open(CA ca, String name, CA superior, String policy) throws Exception {
    Path base = dir.resolve(name);
    // The ra registry folder has to exist before init; aFailedInitClosesTheCA leaves it out and
    // expects init to throw.
    Files.createDirectories(base.resolve("ra"));
    // Set before init, and the tests read this file back.
    ca.logFile = base.resolve("CA.LOG").toString();
    // A null superior makes the CA its own superior, which opens a root. The policy text always
    // starts with version=1.0, and the given lines follow, each ending in a newline.
    return ca.init(name, superior == null ? ca : superior, "secret", base.toString(), "version=1.0\n" + policy);
  }

  /**
   * A key made by openssl for subject, taken from its PKCS#10 request (signed with SHA-1, which PKI
   * reads): {subject name DER, key}.
   */
  private Object[] request(String n, String subject) throws Exception {
    // openssl writes the key to n.key and then a SHA-1 signed DER request to n.csr.
    ssl.key(n);
    ssl.run("req", "-new", "-sha1", "-key", n + ".key", "-subj", subject, "-outform", "DER", "-out", n + ".csr");
    // The result holds the subject name DER at [0] and the key as an SSLCert at [1], as the casts
    // in issue and in the tests rely on.
    return PKI.verifyCertRequest(ssl.read(n + ".csr"));
  }

  private SSLCert issue(CA ca, String n, String subject) throws Exception {
    Object[] r = request(n, subject);
    // Flags 0, with the entry, password, expiry and extension arguments null and the last int 0;
    // issueRulesForRepeatedKeysAndAttributes shows what non-zero values there lead to.
    return ca.issueCert(0, null, (byte[]) r[0], null, null, (SSLCert) r[1], null, 0);
  }

  /** Writes DER as n.pem (openssl form given by type: x509, crl or pkcs7) and returns the file name. */
  private String pem(String n, String type, byte[] der) throws Exception {
    // openssl reads only files, so the DER is written to n.der first and then converted by the
    // chosen subcommand.
    Files.write(dir.resolve(n + ".der"), der);
    ssl.run(type, "-inform", "DER", "-in", n + ".der", "-out", n + ".pem");
    return n + ".pem";
  }

  private static int reason(Executable e) {
    // Returns the reason code of the SSLRuntimeException the call has to throw; a normal return or
    // any other exception fails the test inside assertThrows.
    return assertThrows(SSLRuntimeException.class, e).reason;
  }

  /** The serial numbers a query finds, newest first, walked with getNextMatch. */
  private static List<Integer> find(CA ca, String filter) {
    Object[] q = ca.query(filter);
    List<Integer> l = new ArrayList<>();
    // Starts from the top and asks again just below the last serial found, so the list comes out
    // descending; a negative result ends the walk, as the -1 of an empty directory further down
    // shows.
    for (int s = ca.getNextMatch(q, Integer.MAX_VALUE); s >= 0; s = ca.getNextMatch(q, s - 1)) l.add(s);
    // Cross-checks the walk against numberOfMatches, with the filter as the failure message.
    assertEquals(l.size(), ca.numberOfMatches(q), filter);
    return l;
  }

  @Test
  void rootIssuesACertificateOpenSSLVerifies() throws Exception {
    CA ca = open("root", null, "");
    SSLCert c = issue(ca, "alice", "/C=US/O=Test/CN=alice");
    int serial = CA.getSerialNumber(c);
    // The stored DER for the serial has to equal the encoding of the returned certificate.
    assertArrayEquals(c.encode(), ca.encodeCert(serial, CA.DER_CERT));
    SSLCert caCert = ca.caPrivateCerts()[0];
    String out = ssl.run("verify", "-CAfile", pem("root", "x509", ca.encodeCACert(caCert, CA.DER_CERT)),
        pem("alice", "x509", c.encode()));
    // openssl prints exactly "alice.pem: OK" only when alice's certificate verifies against the CA
    // certificate.
    assertEquals("alice.pem: OK", out.trim());
    // the default spans: the certificate outlasts a day, the CA's own certificate outlasts it
    assertTrue(c.validity()[1].getTime() > System.currentTimeMillis() + 86400000L);
    assertTrue(caCert.validity()[1].after(c.validity()[1]));

    // INFO combined with a message number; the first line is expected to carry the code [30001],
    // then the date and time joined by a slash, the CA name "root", and the text.
    ca.log(CA.INFO | 1, "issued #" + serial);
    ca.log(CA.INFO | 2, "done");
    List<String> lines = Files.readAllLines(dir.resolve("root/CA.LOG"));
    // Only the two lines logged here are expected, so opening and issuing wrote nothing to this
    // log.
    assertEquals(2, lines.size(), lines.toString());
    assertTrue(lines.get(0).matches("\\[30001\\] \\d{4}-\\d\\d-\\d\\d/\\d\\d:\\d\\d:\\d\\d root : issued #" + serial),
        lines.get(0));
    ca.close();
  }

  @Test
  void subordinateChainOpenSSLVerifies() throws Exception {
    CA root = open("root", null, "");
    // CA_EXT makes the subordinate's certificate acceptable to openssl as an issuer; the name
    // template gives the "Sub CA" prefix checked below, and the bracketed part is left unchecked.
    CA sub = open("sub", root, CA_EXT + "issuerNameTemplate=cn=Sub CA [###], o=Test, c=US\n");
    // its own certificate is in the root's directory: its directory is empty until it issues
    assertEquals(List.of(), find(sub, "(notbefore>=0)"));
    SSLCert c = issue(sub, "bob", "/C=US/O=Test/CN=bob");
    // The PKCS7_CHAIN bundle is expected to carry bob's, the sub's and the root's certificates,
    // which the three subject checks below look for.
    String chain = pem("chain", "pkcs7", sub.encodeCert(CA.getSerialNumber(c), CA.PKCS7_CHAIN));
    String printed = ssl.run("pkcs7", "-in", chain, "-print_certs");
    assertTrue(printed.contains("subject=C = US, O = Test, CN = bob\n"), printed);
    assertTrue(printed.contains("subject=C = US, O = Test, CN = Sub CA "), printed);
    assertTrue(printed.contains("subject=C = UU, O = Trust Take Away, CN = Demo CA Setup ("), printed);
    // The printed certificates serve as -untrusted intermediates, so the root alone is the trust
    // anchor for verify.
    Files.writeString(dir.resolve("chain.txt"), printed);
    String out = ssl.run("verify", "-CAfile", pem("root", "x509", root.encodeCACert(root.caPrivateCerts()[0], CA.DER_CERT)),
        "-untrusted", "chain.txt", pem("bob", "x509", c.encode()));
    assertEquals("bob.pem: OK", out.trim());
    sub.close();
    root.close();
  }

  @Test
  void aFailedInitClosesTheCA() throws Exception {
    CA root = open("root", null, "");
    CA sub = new CA();
    Path base = Files.createDirectories(dir.resolve("sub")); // without its registry folder ra
    sub.logFile = base.resolve("CA.LOG").toString();
    // init fails with an Error for want of the ra folder and has to leave the sub closed and not
    // registered with the root.
    assertThrows(Error.class, () -> sub.init("sub", root, "secret", base.toString(), "version=1.0\n" + CA_EXT));
    assertTrue(sub.isClosed());
    assertEquals(0, root.subordinateCAs().length);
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
    // %02X prints the serial in hex with at least two digits, the way openssl shows it; serial 10,
    // for example, becomes "0A".
    assertTrue(text.contains(String.format("Serial Number: %02X", sa)), text);
    assertTrue(text.contains("Key Compromise"), text);
    // bob was not revoked, so his serial must not appear.
    assertTrue(!text.contains(String.format("Serial Number: %02X", sb)), text);
    // A delta CRL taken from 0 is expected to carry the delta indicator and alice's revocation.
    String delta = ssl.run("crl", "-in", pem("delta", "crl", ca.getDeltaCRL(caCert, 0)), "-text", "-noout");
    assertTrue(delta.contains("Delta CRL Indicator") && delta.contains(String.format("Serial Number: %02X", sa)), delta);

    // crlreason takes a bit mask of reasons, so 1 << KEY_COMPROMISE selects only key-compromise
    // revocations.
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
    // as if the CA had stopped after deleting the old record file and before renaming the new one
    Path ra = dir.resolve("root/ra/" + pending.getID());
    // With the record renamed to .new, reopen is expected to restore it under its own name, as the
    // Files.exists(ra) check shows.
    Files.move(ra, dir.resolve("root/ra/" + pending.getID() + ".new"));
    Files.write(dir.resolve("root/ra/cut"), new byte[] {0, 5, 'd'}); // a record cut short: dropped
    // Waits past the one-second purgeRASpan given on reopen, so alice's issued record is old
    // enough to be purged.
    Thread.sleep(1100);

    ca = open("root", null, "purgeRASpan=1S\n");
    assertArrayEquals(caCert.encode(), ca.caPrivateCerts()[0].encode());
    assertArrayEquals(a.encode(), ca.encodeCert(sa, CA.DER_CERT));
    assertArrayEquals(b.encode(), ca.encodeCert(sb, CA.DER_CERT));
    assertEquals(CA.SUPERSEDED, ca.getCE(sb).revocationReason());
    // The CRL from before the close must come back byte for byte.
    assertArrayEquals(crl, ca.getLatestCRL(ca.caPrivateCerts()[0]));
    CRE p = ca.retrieveRequest(pending.getID());
    assertEquals("carol", p.getOwner());
    assertEquals("P", p.getState());
    assertArrayEquals(new byte[] {3}, p.getData());
    // The restored record keeps its original last-modified time.
    assertEquals(pending.getLastModified(), p.getLastModified());
    assertTrue(Files.exists(ra));
    assertTrue(Files.notExists(dir.resolve("root/ra/cut")));
    // Only carol's record is left once the cut file and alice's record are gone.
    assertEquals(1, ca.listPendingRequests(null, null).length);
    // the issued but unconfirmed request outlived its span: purged, and its certificate revoked
    assertNull(ca.retrieveRequest(issued));
    assertTrue(Files.notExists(dir.resolve("root/ra/" + issued)));
    assertNotEquals(0, ca.getCE(sa).revocationTime());
    ca.close();
  }

  @Test
  void issueRulesForRepeatedKeysAndAttributes() throws Exception {
    // maxValiditySpan=1y caps the expiry of every certificate this CA issues.
    CA ca = open("root", null, "maxValiditySpan=1y\n");
    Object[] r = request("alice", "/C=US/O=Test/CN=alice");
    byte[] name = (byte[]) r[0];
    SSLCert key = (SSLCert) r[1];
    SSLCert c = ca.issueCert(0, null, name, null, null, key, null, 0);
    // the same request again within the recover span gets the same certificate
    assertArrayEquals(c.encode(), ca.issueCert(0, null, name, null, null, key, null, 0).encode());
    // The same name and key with the last argument 7 are refused with reason 28.
    assertEquals(28, reason(() -> ca.issueCert(0, null, name, null, null, key, null, 7)));
    Object[] r2 = request("bob", "/C=US/O=Test/CN=bob");
    // bob is issued with 9 as the last argument, and carol's request with the same 9 is then
    // refused with reason 27.
    ca.issueCert(0, null, (byte[]) r2[0], null, null, (SSLCert) r2[1], null, 9);
    Object[] r3 = request("carol", "/C=US/O=Test/CN=carol");
    SSLCert k3 = (SSLCert) r3[1];
    assertEquals(27, reason(() -> ca.issueCert(0, null, (byte[]) r3[0], null, null, k3, null, 9)));
    long now = System.currentTimeMillis();
    // An expiry a day in the past is refused with reason 12.
    assertEquals(12, reason(() -> ca.issueCert(0, null, (byte[]) r3[0], null, new Date(now - 86400000L), k3, null, 0)));
    // an expiry beyond the policy's maxValiditySpan is cut to it
    SSLCert c3 = ca.issueCert(0, null, (byte[]) r3[0], null, new Date(now + 3 * 365 * 86400000L), k3, null, 0);
    // The tolerance is 60000 ms, one minute, around now plus one year.
    assertEquals(CA.addSpan(new Date(now), "1y", 1).getTime(), c3.validity()[1].getTime(), 60000);
    ca.close();
  }

  @Test
  void revocationRulesAndTheCRLs() throws Exception {
    CA ca = open("root", null, "");
    Object[] r = request("alice", "/C=US/O=Test/CN=alice");
    // The certificate is issued with a password, which later revocations have to match.
    int s = CA.getSerialNumber(ca.issueCert(0, null, (byte[]) r[0], CA.encodePassword("pw"), null, (SSLCert) r[1], null, 0));
    // A wrong password gives 30, reason value 7 gives 1, and REMOVE_FROM_CRL on a certificate that
    // is not on hold gives 25.
    assertEquals(30, reason(() -> ca.revokeCert(s, CA.KEY_COMPROMISE, "bad".getBytes())));
    assertEquals(1, reason(() -> ca.revokeCert(s, 7, null)));
    assertEquals(25, reason(() -> ca.revokeCert(s, CA.REMOVE_FROM_CRL, null)));
    ca.revokeCert(s, CA.CERTIFICATE_HOLD, "pw".getBytes());
    // Once the certificate is on hold, a further revocation is refused with 25.
    assertEquals(25, reason(() -> ca.revokeCert(s, CA.KEY_COMPROMISE, null)));
    ca.issueCRLs();
    SSLCert caCert = ca.caPrivateCerts()[0];
    String serial = String.format("Serial Number: %02X", s);
    String text = ssl.run("crl", "-in", pem("crl1", "crl", ca.getLatestCRL(caCert)), "-text", "-noout");
    assertTrue(text.contains(serial) && text.contains("Certificate Hold"), text);
    // Removal works here without the password.
    ca.revokeCert(s, CA.REMOVE_FROM_CRL, null);
    // Removal resets the revocation time to 0, so the next CRL lists nothing.
    assertEquals(0, ca.getCE(s).revocationTime());
    ca.issueCRLs();
    text = ssl.run("crl", "-in", pem("crl2", "crl", ca.getLatestCRL(caCert)), "-text", "-noout");
    assertTrue(text.contains("No Revoked Certificates"), text);
    ca.close();
  }

  @Test
  void queryFiltersCombine() throws Exception {
    CA ca = open("root", null, "");
    int a = CA.getSerialNumber(issue(ca, "alice", "/C=US/O=Test/CN=alice"));
    int b = CA.getSerialNumber(issue(ca, "bob", "/C=US/O=Test/CN=bob"));
    long t = System.currentTimeMillis() - 600000; // notBefore is set back by the default clockDriftSpan 10M
    Object[] r = request("doe", "/C=US/O=Test/CN=doe");
    // a directory entry given by the caller, its value quoted; flags 3
    int d = CA.getSerialNumber(ca.issueCert(3, "cn=" + CA.quoteValue("Doe, John+Jane") + ", mail=doe@test",
        (byte[]) r[0], null, null, (SSLCert) r[1], null, 0));
    ca.revokeCert(b, CA.KEY_COMPROMISE, null);
    assertEquals(List.of(d), find(ca, "(cn=Doe, John+Jane)"));
    assertEquals(List.of(d), find(ca, "(mail=*@test)"));
    // crlreason=0 selects entries with no reason bit set, which leaves out the revoked bob.
    assertEquals(List.of(a), find(ca, "(&(o=Test)(crlreason=0))"));
    // With two bits in the mask, a match on either one is enough; the next line shows that a mask
    // without bob's reason finds nothing.
    assertEquals(List.of(b), find(ca, "(crlreason=" + (1 << CA.KEY_COMPROMISE | 1 << CA.SUPERSEDED) + ")"));
    assertEquals(List.of(), find(ca, "(crlreason=" + (1 << CA.SUPERSEDED) + ")"));
    // Results come highest serial first, so d, issued after a, comes first.
    assertEquals(List.of(d, a), find(ca, "(|(cn=ali*)(cn=*Jane))"));
    // the first segment only at the start: not alice, nor a cn with a b inside
    assertEquals(List.of(b), find(ca, "(|(cn=b*)(cn=lic*))"));
    // the last segment after the first: ali*ice needs six characters
    assertEquals(List.of(), find(ca, "(cn=ali*ice)"));
    assertEquals(List.of(d, a), find(ca, "(&(!(cn=bob))(serialnumber>=" + a + "))"));
    // Without the serial bound of the line above, the negation also matches the entry with serial
    // 0.
    assertEquals(List.of(d, a, 0), find(ca, "(!(cn=bob))"));
    assertEquals(List.of(b, a), find(ca, "(&(serialnumber>=" + a + ")(serialnumber<=" + b + "))"));
    // serialnumber= is an exact match.
    assertEquals(List.of(b), find(ca, "(&(serialnumber>=" + a + ")(serialnumber=" + b + "))"));
    // revokedsince>=1 matches any entry that has a revocation time.
    assertEquals(List.of(b), find(ca, "(revokedsince>=1)"));
    // flags=: the mask in the upper 32 bits, the value in the lower
    assertEquals(List.of(d), find(ca, "(flags=" + (1L << 32 | 1) + ")"));
    // Mask 2 and value 0 ask for bit 1 clear, true for a and b (flags 0) but not for d (flags 3).
    assertEquals(List.of(b, a), find(ca, "(&(o=Test)(flags=" + (2L << 32) + "))"));
    // t was taken after a and b were issued and before d, so only d's notBefore, moved back by the
    // same 10 minutes, is at or after t.
    assertEquals(List.of(d), find(ca, "(notbefore>=" + t + ")"));
    assertEquals(List.of(b, a), find(ca, "(&(notbefore<=" + t + ")(o=Test))"));
    assertEquals(List.of(), find(ca, "(notafter<=" + t + ")"));
    // a new key's directory starts empty at the next serial number: nothing matches there
    Directory next = new Directory(ca, dir.resolve("root/next").toString(), 40, "dispose");
    // -1 means no match.
    assertEquals(-1, next.getNextMatch(next.query("(cn=*)".getBytes()), Integer.MAX_VALUE));
    next.close();
    ca.close();
  }

  @Test
  void registryRecordsNeedTheirLastTimestamp() throws Exception {
    CA ca = open("root", null, "");
    CRE c = ca.updateRequest(null, "alice", "P", new byte[] {1}, 0, 0);
    assertTrue(Files.exists(dir.resolve("root/ra/" + c.getID())));
    // An update without the record's last-modified time is refused with reason 24.
    assertEquals(24, reason(() -> ca.updateRequest(c.getID(), "alice", "A", new byte[] {2}, 5, 0)));
    CRE c2 = ca.updateRequest(c.getID(), "alice", "A", new byte[] {2}, 5, c.getLastModified());
    // The state filter is a set of one-letter states, so "PA" lists records in state P or A.
    assertEquals(1, ca.listPendingRequests("alice", "PA").length);
    assertEquals(0, ca.listPendingRequests(null, "P").length);
    assertEquals(0, ca.listPendingRequests("bob", null).length);
    // Null data deletes the record together with its file.
    ca.updateRequest(c.getID(), "alice", "A", null, 0, c2.getLastModified());
    assertNull(ca.retrieveRequest(c.getID()));
    assertTrue(Files.notExists(dir.resolve("root/ra/" + c.getID())));
    ca.close();
  }

  @Test
  void registryUpdatesTakeTurnsWhileTheRegistryGrows() throws Exception {
    // inside counts the threads in saveRequest at the same moment, and most keeps the peak.
    AtomicInteger inside = new AtomicInteger(), most = new AtomicInteger();
    Thread[] other = new Thread[1];
    CA ca = open(new CA() {
      protected void saveRequest(CRE cre, byte[] data) {
        most.accumulateAndGet(inside.incrementAndGet(), Math::max);
        if (other[0] == null) { // the first record grows the registry; a second one comes meanwhile
          (other[0] = new Thread(() -> updateRequest(null, "bob", "P", new byte[] {2}, 0, 0))).start();
          // Spins until bob's thread blocks, finishes or enters saveRequest as well; the last case
          // raises most to 2.
          while (other[0].isAlive() && other[0].getState() != Thread.State.BLOCKED && most.get() < 2)
            Thread.onSpinWait();
        }
        super.saveRequest(cre, data);
        inside.decrementAndGet();
      }
    }, "root", null, "");
    ca.updateRequest(null, "alice", "P", new byte[] {1}, 0, 0);
    other[0].join();
    // A peak of 1 shows the two saves never overlapped, so bob's update waited for alice's.
    assertEquals(1, most.get());
    assertEquals(2, ca.listPendingRequests(null, "P").length);
    ca.close();
  }

  @Test
  void reopenReplaysOnlyCommittedTransactions() throws Exception {
    CA ca = open("root", null, "");
    SSLCert a = issue(ca, "alice", "/C=US/O=Test/CN=alice");
    int sb = CA.getSerialNumber(issue(ca, "bob", "/C=US/O=Test/CN=bob"));
    ca.close();
    // drop bob's commit marker, as if the process had stopped before it reached the log
    Path log;
    try (Stream<Path> l = Files.list(dir.resolve("root"))) {
      // The commit log is the file in the CA folder whose name ends in c.log.
      log = l.filter(p -> p.toString().endsWith("c.log")).findFirst().get();
    }
    try (RandomAccessFile f = new RandomAccessFile(log.toFile(), "rw")) {
      // This relies on bob's commit marker being the last four bytes of the log.
      f.setLength(f.length() - 4);
    }
    CA ca2 = open("root", null, "");
    assertArrayEquals(a.encode(), ca2.encodeCert(CA.getSerialNumber(a), CA.DER_CERT));
    // Reason 29: bob's uncommitted issue was not replayed.
    assertEquals(29, reason(() -> ca2.getCE(sb)));
    // The serial of the dropped issue is handed out again.
    assertEquals(sb, CA.getSerialNumber(issue(ca2, "carol", "/C=US/O=Test/CN=carol")));
    ca2.close();
  }

  @Test
  void policyTextOverridesAndBadLinesAreRefused() throws Exception {
    CA ca = new CA();
    // Lines starting with # are skipped, and both CRLF and LF line ends are accepted.
    ca.setPolicy("version=1.0\n# spans\r\nmaxValiditySpan=1y6m\r\ncrlInterval=12H30M\nkeyLength=2048\n");
    assertEquals("1y6m", ca.maxValiditySpan);
    assertEquals("12H30M", ca.crlInterval);
    assertEquals(2048, ca.keyLength);
    for (String bad : new String[] {"crlInterval=5x", "version=2.0", "keyLength=256", "dblogs=maybe", "unknown=1d"})
      assertEquals(2, reason(() -> ca.setPolicy(bad + "\n")), bad);
    assertEquals("12H30M", ca.crlInterval);
    // Starting from 1970-01-01: 1y adds 365 days (1970 is not a leap year), 1m adds January's 31
    // days and 1d one more, giving 397 days plus 4 hours, then 5 minutes, 6 seconds and 7 ms.
    assertEquals(new Date(0).getTime() + ((365 + 31 + 1) * 24 + 4) * 3600000L + (5 * 60 + 6) * 1000L + 7,
        CA.addSpan(new Date(0), "1y1m1d4H5M6S7ms", 1).getTime());
  }

  @Test
  void rolloverKeepsTheOldKeysCertificatesAndCRLs() throws Exception {
    CA ca = open("root", null, "");
    SSLCert old = ca.caPrivateCerts()[0];
    SSLCert a = issue(ca, "alice", "/C=US/O=Test/CN=alice");
    int sa = CA.getSerialNumber(a);
    Thread.sleep(1000); // the new key's certificate starts in a later second: newest first on reopen
    // The new key is listed first and the old key second.
    ca.retireCACert();
    SSLCert[] keys = ca.caPrivateCerts();
    assertEquals(2, keys.length);
    assertArrayEquals(old.encode(), keys[1].encode());
    SSLCert b = issue(ca, "bob", "/C=US/O=Test/CN=bob");
    int sb = CA.getSerialNumber(b);
    // Serial numbers continue across keys.
    assertTrue(sb > sa);
    assertEquals("bob.pem: OK", ssl.run("verify", "-CAfile", pem("new", "x509", ca.encodeCACert(keys[0], CA.DER_CERT)),
        pem("bob", "x509", b.encode())).trim());
    ca.revokeCert(sa, CA.KEY_COMPROMISE, null);
    ca.issueCRLs();
    // The old key still issues CRLs, and they list alice's revocation.
    String text = ssl.run("crl", "-in", pem("old", "crl", ca.getLatestCRL(keys[1])), "-text", "-noout");
    assertTrue(text.contains(String.format("Serial Number: %02X", sa)), text);
    ca.close();
    CA ca2 = open("root", null, "");
    // On reopen, the new key is again listed first.
    assertArrayEquals(keys[0].encode(), ca2.caPrivateCerts()[0].encode());
    assertArrayEquals(a.encode(), ca2.encodeCert(sa, CA.DER_CERT));
    assertArrayEquals(b.encode(), ca2.encodeCert(sb, CA.DER_CERT));
    ca2.close();
  }

  @Test
  void subordinateKeepsItsKeyWhenTheSuperiorRefusesTheRollover() throws Exception {
    CA root = open("root", null, "");
    CA sub = open("sub", root, CA_EXT);
    SSLCert[] keys = sub.caPrivateCerts();
    sub.setPolicy("activeSpan=20y\n"); // the new certificate would outlive the root's: refused
    // The superior refuses with reason 31, and the sub keeps its keys and can still issue.
    assertEquals(31, reason(sub::retireCACert));
    assertArrayEquals(keys, sub.caPrivateCerts());
    issue(sub, "bob", "/C=US/O=Test/CN=bob");
    sub.close();
    root.close();
  }

  @Test
  void externallyCertifiedCAImportsItsCertificateAndItsIssuersCRL() throws Exception {
    CA root = open("root", null, "");
    List<Object[]> requests = new ArrayList<>();
    CA ext = new CA() {
      protected SSLCert requestCACertificate(Date expiry, String caName, Date notAfter, SSLCert key, byte[] e) {
        requests.add(new Object[] {caName, notAfter, key, e});
        // Returning null leaves the CA without a certificate, as the empty caPrivateCerts below
        // shows.
        return null; // asked again after repeatReqSpan, or answered by importCACertificate
      }
    };
    Path base = dir.resolve("ext");
    Files.createDirectories(base.resolve("ra"));
    ext.logFile = base.resolve("CA.LOG").toString();
    ext.init("ext", null, "secret", base.toString(), "version=1.0\n" + CA_EXT);
    assertEquals(0, ext.caPrivateCerts().length);
    Object[] q = requests.get(0);
    // The root signs the recorded name, expiry, key and extension bytes.
    SSLCert cert = root.issueCert(0, null, PKI.x500Name((String) q[0]), null, (Date) q[1], (SSLCert) q[2], (byte[]) q[3], 0);
    ext.importCACertificate(cert);
    SSLCert c = issue(ext, "bob", "/C=US/O=Test/CN=bob");
    String chain = pem("chain", "pkcs7", ext.encodeCert(CA.getSerialNumber(c), CA.PKCS7_CHAIN_WITH_CRLS));
    String printed = ssl.run("pkcs7", "-in", chain, "-print_certs");
    Files.writeString(dir.resolve("chain.txt"), printed);
    // split over each marker yields one more part than there are markers: three certificates and
    // two CRLs.
    assertEquals(3, printed.split("BEGIN CERTIFICATE").length - 1, printed);
    assertEquals(2, printed.split("BEGIN X509 CRL").length - 1, printed);
    SSLCert rootCert = root.caPrivateCerts()[0];
    assertEquals("bob.pem: OK", ssl.run("verify", "-CAfile", pem("root", "x509", root.encodeCACert(rootCert, CA.DER_CERT)),
        "-untrusted", "chain.txt", pem("bob", "x509", c.encode())).trim());
    // the root revokes the CA's certificate: once its CRL is imported the CA stops issuing and asks again
    root.revokeCert(CA.getSerialNumber(cert), CA.CA_COMPROMISE, null);
    root.issueCRLs();
    ext.importCACRL(new SSLCRL(root.getLatestCRL(rootCert)));
    // Importing the CRL that revokes ext's certificate makes it ask for a new one, so there are
    // two requests now.
    assertEquals(2, requests.size());
    Object[] r = request("carol", "/C=US/O=Test/CN=carol");
    assertEquals(25, reason(() -> ext.issueCert(0, null, (byte[]) r[0], null, null, (SSLCert) r[1], null, 0)));
    ext.close();
    root.close();
  }

  @Test
  void theEventThreadIssuesCRLsWhenTheirIntervalHasPassed() throws Exception {
    CA daily = open("daily", null, "");
    CA often = open("often", null, "crlInterval=1S\n");
    // getRSN is read before and after 2.5 s: it is expected unchanged with the default interval
    // and grown with crlInterval=1S.
    int d = daily.caKeys[0].directory.getRSN();
    int o = often.caKeys[0].directory.getRSN();
    Thread.sleep(2500);
    assertEquals(d, daily.caKeys[0].directory.getRSN());
    assertTrue(often.caKeys[0].directory.getRSN() > o);
    String text = ssl.run("crl", "-in", pem("often", "crl", often.getLatestCRL(often.caPrivateCerts()[0])), "-text", "-noout");
    // The CRL number has to be non-zero by now.
    assertTrue(text.matches("(?s).*CRL Number: \\s*[1-9].*"), text);
    often.close();
    daily.close();
  }

  @Test
  void theEventThreadRollsOverAndPurgesExpiredKeys() throws Exception {
    // One-second spans let the key expire, roll over and be purged within the test.
    CA ca = open("root", null, "activeSpan=1S\nmaxValiditySpan=1S\npurgeCASpan=1S\n");
    String first = ca.caPrivateCerts()[0].label();
    Path db = dir.resolve("root/" + first + "a.cdb");
    assertTrue(Files.exists(db));
    // Polls every 100 ms for up to 20 s until the first key's database file is gone.
    for (long end = System.currentTimeMillis() + 20000; Files.exists(db) && System.currentTimeMillis() < end; )
      Thread.sleep(100);
    assertTrue(Files.notExists(db));
    for (SSLCert k : ca.caPrivateCerts()) assertNotEquals(first, k.label());
    ca.close();
  }

  @Test
  void theEventThreadOutlivesAnUnexpectedException() throws Exception {
    CountDownLatch thrown = new CountDownLatch(1);
    CA ca = open(new CA() {
      // Every call throws; the latch shows the event thread reached the hook at least once.
      protected void checkEvents() {
        thrown.countDown();
        throw new IllegalStateException("checkEvents failed");
      }
    }, "often", null, "crlInterval=1S\n");
    assertTrue(thrown.await(10, TimeUnit.SECONDS));
    int o = ca.caKeys[0].directory.getRSN();
    Thread.sleep(2500);
    // The CRLs keep coming although every checkEvents call throws, and the log names the
    // exception.
    assertTrue(ca.caKeys[0].directory.getRSN() > o);
    assertTrue(Files.readString(dir.resolve("often/CA.LOG")).contains("Unexpected exception in CA event loop"));
    ca.close();
  }

  @Test
  void aSubordinateOpensWhileTheEventThreadHoldsItsSuperior() throws Exception {
    CA[] ca = new CA[2]; // root, subordinate
    Thread init = new Thread(() -> {
      try {
        // Runs on its own thread and blocks on the root's lock while the event thread is inside
        // grantRollover.
        ca[1] = open("sub", ca[0], CA_EXT + "activeSpan=1M\nmaxValiditySpan=1M\n");
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    CountDownLatch asked = new CountDownLatch(1);
    ca[0] = open(new CA() {
      // asked by the event thread's rollover, which holds the root's write lock and schedules after
      protected boolean grantRollover(int reason) {
        init.start();
        while (init.isAlive() && init.getState() != Thread.State.WAITING) // for the root's lock
          Thread.onSpinWait();
        asked.countDown();
        // Refusing the rollover lets the event thread go on with the subordinate's init still
        // waiting.
        return false;
      }
    }, "root", null, "activeSpan=1S\nmaxValiditySpan=1y\n");
    assertTrue(asked.await(10, TimeUnit.SECONDS));
    // The bounded join makes a deadlock fail the test instead of hanging it.
    init.join(20000);
    assertTrue(ca[1] != null, "the subordinate's init and the event thread wait for each other");
    ca[1].close();
    ca[0].close();
  }
}
