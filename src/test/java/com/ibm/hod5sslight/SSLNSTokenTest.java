/*
 * Builds a legacy NSS database with the certutil and pk12util command-line tools and checks what
 * SSLNSToken reads from it. Given the database password it lists the three certificates with their
 * NSS trust mapped to token flags and signs with the imported key, which openssl verifies; from
 * the certificate database bytes alone it lists the same certificates without any private key.
 */
package com.ibm.hod5sslight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** cert7.db/key3.db as Debian's NSS tools write them (cert8.db copied to cert7.db). */
class SSLNSTokenTest {
  @TempDir
  Path dir;

  /**
   * Runs the command in dir with stderr merged; a non-zero exit fails the test with the command
   * line and its output.
   */
  private static void exec(Path dir, String... cmd) throws IOException, InterruptedException {
    Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(0, p.waitFor(), String.join(" ", cmd) + ": " + out);
  }

  /**
   * Makes the database nss/ with password pw: CA "ca" trusted CT,C,C, peer "peer" trusted P,P,P
   * and "me" with its key from a PKCS#12 file (me.pub holds its public key).
   */
  static Path nssdb(OpenSSLTool ssl, String pw) throws Exception {
    Path dir = ssl.dir, db = dir.resolve("nss");
    ssl.root("ca", "/CN=CA");
    ssl.root("peer", "/CN=peer");
    ssl.cert("me", "/CN=me", "ca", null);
    ssl.run("x509", "-in", "me.pem", "-pubkey", "-noout", "-out", "me.pub");
    ssl.run("pkcs12", "-export", "-legacy", "-in", "me.pem", "-inkey", "me.key", "-name", "me",
        "-passout", "pass:p12", "-out", "me.p12");
    Files.createDirectories(db);
    Files.writeString(dir.resolve("pw.txt"), pw + "\n");
    // The dbm: prefix makes the NSS tools use the old Berkeley DB format, which writes cert8.db
    // and key3.db.
    String d = "dbm:" + db;
    // -N creates the empty database with the password read from pw.txt; the later calls pass the
    // same file.
    exec(dir, "certutil", "-N", "-d", d, "-f", "pw.txt");
    exec(dir, "certutil", "-A", "-d", d, "-n", "ca", "-t", "CT,C,C", "-i", "ca.pem", "-f", "pw.txt");
    exec(dir, "certutil", "-A", "-d", d, "-n", "peer", "-t", "P,P,P", "-i", "peer.pem", "-f", "pw.txt");
    // -k names the database password file and -W gives the PKCS#12 password, so the key is
    // imported under the name me set at export.
    exec(dir, "pk12util", "-i", "me.p12", "-d", d, "-k", "pw.txt", "-W", "p12");
    Files.copy(db.resolve("cert8.db"), db.resolve("cert7.db"));
    return db;
  }

  private static SSLCert labelled(SSLToken t, String label) {
    // Returns the first certificate whose label matches, or null; calling equals on the argument
    // keeps certificates with a null label from throwing.
    for (SSLCert c : t.getKeyRing(SSLToken.ALL))
      if (label.equals(c.label()))
        return c;
    return null;
  }

  @Test
  void opensWithTrustFlagsAndAUsableKey() throws Exception {
    OpenSSLTool ssl = new OpenSSLTool(dir);
    Path db = nssdb(ssl, "nsspw");
    SSLNSToken t = new SSLNSToken();
    t.open(db.toString(), "nsspw");
    assertEquals(3, t.getKeyRing(SSLToken.ALL).length);
    assertEquals(SSLToken.CA, t.getFlags(labelled(t, "ca")));
    // Peer trust P,P,P comes back as both PEER and ADDRESSBOOK.
    assertEquals(SSLToken.PEER | SSLToken.ADDRESSBOOK, t.getFlags(labelled(t, "peer")));
    SSLCert me = labelled(t, "me");
    assertEquals(SSLToken.PRIVATE, t.getFlags(me));
    byte[] data = "signed with the NSS key".getBytes(StandardCharsets.US_ASCII);
    Files.write(dir.resolve("data"), data);
    Files.write(dir.resolve("sig"), me.generateSignature(data, 0, data.length, SSLCert.SHA1));
    ssl.run("dgst", "-sha1", "-verify", "me.pub", "-signature", "sig", "data");

    // without a password only the certificates are read
    SSLNSToken pub = new SSLNSToken();
    // Only the certificate database bytes are given, with no key database and no password.
    pub.open(Files.readAllBytes(db.resolve("cert7.db")), null, null);
    assertEquals(3, pub.getKeyRing(SSLToken.ALL).length);
    assertEquals(0, pub.getKeyRing(SSLToken.PRIVATE).length);
    assertNotNull(labelled(pub, "me"));
  }
}
