/*
 * Checks SSLPKCS12Token against PKCS#12 files written by openssl and keytool, and against files it
 * encodes itself, which openssl and keytool must read back. Before each test a CA and a
 * certificate me signed by it are made, with me.pub for verifying signatures. checkOpened is the
 * shared check: one private entry labelled me, one CA entry, and a SHA-1 signature that openssl
 * accepts. The fields pubEnc, privEnc and iterCnt are set by open() from the file and drive
 * encode(), so the tests read and change them directly.
 */
package com.ibm.hod5sslight;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PKCS#12 files as openssl and keytool write them with the legacy algorithms, and as the token writes them. */
class SSLPKCS12TokenTest {
  @TempDir
  Path dir;
  OpenSSLTool ssl;

  @BeforeEach
  void keys() throws Exception {
    ssl = new OpenSSLTool(dir);
    ssl.root("ca", "/CN=Test CA");
    ssl.cert("me", "/CN=me", "ca", null);
    ssl.run("x509", "-in", "me.pem", "-pubkey", "-noout", "-out", "me.pub");
  }

  /** Runs a command in the folder and returns what it prints; fails on a non-zero exit. */
  private String exec(String... cmd) throws IOException, InterruptedException {
    Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(0, p.waitFor(), out);
    return out;
  }

  /** The token's private certificate signs what openssl verifies with me.pub; the CA certificate is flagged CA. */
  private void checkOpened(SSLPKCS12Token t, String caLabel) throws Exception {
    // Entries are selected by flag; the CA entry is checked by subject and by label, which is null
    // where the file gives the CA no name.
    SSLCert[] priv = t.getKeyRing(SSLToken.PRIVATE), ca = t.getKeyRing(SSLToken.CA);
    assertEquals(1, priv.length);
    assertEquals("me", priv[0].label());
    assertEquals(1, ca.length);
    assertEquals("CN=Test CA", ca[0].subjectName().toString());
    assertEquals(caLabel, ca[0].label());
    byte[] data = "signed with the PKCS#12 key".getBytes(StandardCharsets.US_ASCII);
    Files.write(dir.resolve("data"), data);
    Files.write(dir.resolve("sig"), priv[0].generateSignature(data, 0, data.length, SSLCert.SHA1));
    ssl.run("dgst", "-sha1", "-verify", "me.pub", "-signature", "sig", "data");
  }

  @Test
  void opensOpenSSLFileAndEncodesOneOpenSSLAndKeytoolRead() throws Exception {
    ssl.run("pkcs12", "-export", "-legacy", "-in", "me.pem", "-inkey", "me.key", "-certfile", "ca.pem",
        "-name", "me", "-passout", "pass:pw", "-out", "in.p12");
    SSLPKCS12Token t = new SSLPKCS12Token();
    t.open(ssl.read("in.p12"), "pw");
    // The CA added with -certfile carries no name, hence the null label.
    checkOpened(t, null);
    // The algorithms and count read from the file are kept, so encode() below reuses them; openssl
    // then reports 40-bit RC2, triple DES and 2048 iterations.
    assertEquals(5, t.pubEnc);
    assertEquals(SSLPKCS12Token.DES, t.privEnc);
    assertEquals(2048, t.iterCnt);

    byte[] type = {6, 3, 0x2A, 3, 4};
    // A data item with a DER object identifier as its type must survive encoding and reopening.
    t.addData("note", type, new byte[] {1, 2, 3});
    Files.write(dir.resolve("out.p12"), t.encode("pw"));
    String info = ssl.run("pkcs12", "-info", "-legacy", "-noout", "-in", "out.p12", "-passin", "pass:pw");
    assertTrue(info.contains("PKCS7 Encrypted data: pbeWithSHA1And40BitRC2-CBC, Iteration 2048"), info);
    assertTrue(info.contains("Shrouded Keybag: pbeWithSHA1And3-KeyTripleDES-CBC, Iteration 2048"), info);
    // keytool must list alias me as a PrivateKeyEntry, so the encoded file is readable outside
    // openssl too.
    String list = exec("keytool", "-list", "-storetype", "PKCS12", "-keystore", "out.p12", "-storepass", "pw");
    assertTrue(list.contains("me, ") && list.contains("PrivateKeyEntry"), list);

    SSLPKCS12Token again = new SSLPKCS12Token();
    again.open(ssl.read("out.p12"), "pw");
    checkOpened(again, null);
    assertArrayEquals(new byte[] {1, 2, 3}, again.getData("note"));
    assertArrayEquals(type, again.getDataType("note"));
  }

  @Test
  void opensKeytoolFileWithLegacyAlgorithms() throws Exception {
    ssl.run("pkcs12", "-export", "-legacy", "-in", "me.pem", "-inkey", "me.key", "-name", "me",
        "-passout", "pass:secret", "-out", "me.p12");
    // -J hands JDK keystore properties to keytool so it writes RC2-40 certificates, triple-DES
    // keys and an SHA-1 MAC instead of its defaults.
    String[] legacy = {"-J-Dkeystore.pkcs12.certProtectionAlgorithm=PBEWithSHA1AndRC2_40",
        "-J-Dkeystore.pkcs12.keyProtectionAlgorithm=PBEWithSHA1AndDESede", "-J-Dkeystore.pkcs12.macAlgorithm=HmacPBESHA1"};
    exec(SSLClientTest.cat(new String[] {"keytool", "-importkeystore", "-noprompt", "-srckeystore", "me.p12", "-srcstoretype", "PKCS12",
        "-srcstorepass", "secret", "-destkeystore", "kt.p12", "-deststoretype", "PKCS12", "-deststorepass", "secret"}, legacy));
    // Adds the CA as a trusted entry with alias ca, which becomes its label.
    exec(SSLClientTest.cat(new String[] {"keytool", "-importcert", "-noprompt", "-alias", "ca", "-file", "ca.pem",
        "-storetype", "PKCS12", "-keystore", "kt.p12", "-storepass", "secret"}, legacy));
    SSLPKCS12Token t = new SSLPKCS12Token();
    t.open(ssl.read("kt.p12"), "secret");
    checkOpened(t, "ca");
    assertEquals(5, t.pubEnc);
    assertEquals(SSLPKCS12Token.DES, t.privEnc);
  }

  @Test
  void encodesWithTheChosenAlgorithmsAndOpensThePublicPartWithoutPassword() throws Exception {
    ssl.run("pkcs12", "-export", "-legacy", "-in", "me.pem", "-inkey", "me.key", "-certfile", "ca.pem",
        "-name", "me", "-passout", "pass:pw", "-out", "in.p12");
    SSLPKCS12Token t = new SSLPKCS12Token();
    t.open(ssl.read("in.p12"), "pw");
    // Changing the fields after open() chooses the algorithms and iteration count for the next
    // encode().
    t.pubEnc = SSLPKCS12Token.RC4;
    t.privEnc = SSLPKCS12Token.RC2;
    t.iterCnt = 1000;
    Files.write(dir.resolve("out.p12"), t.encode("pw"));
    String info = ssl.run("pkcs12", "-info", "-legacy", "-noout", "-in", "out.p12", "-passin", "pass:pw");
    assertTrue(info.contains("PKCS7 Encrypted data: pbeWithSHA1And128BitRC4, Iteration 1000"), info);
    assertTrue(info.contains("Shrouded Keybag: pbeWithSHA1And128BitRC2-CBC, Iteration 1000"), info);
    SSLPKCS12Token again = new SSLPKCS12Token();
    again.open(ssl.read("out.p12"), "pw");
    checkOpened(again, null);
    assertEquals(SSLPKCS12Token.RC4, again.pubEnc);
    assertEquals(SSLPKCS12Token.RC2, again.privEnc);

    // certificates in the clear: without a password only they are read, the shrouded key is not
    t.pubEnc = SSLPKCS12Token.NONE;
    Files.write(dir.resolve("pub.p12"), t.encode("pw"));
    info = ssl.run("pkcs12", "-info", "-legacy", "-noout", "-in", "pub.p12", "-passin", "pass:pw");
    // PKCS7 Data means the certificate bag is stored unencrypted.
    assertTrue(info.contains("PKCS7 Data"), info);
    SSLPKCS12Token pub = new SSLPKCS12Token();
    pub.open(ssl.read("pub.p12"), null);
    SSLCert[] all = pub.getKeyRing(SSLToken.ALL);
    assertEquals(2, all.length);
    // Both certificates are listed, each with type 0, and the CA flag still selects exactly one.
    for (SSLCert c : all)
      assertEquals(0, c.type());
    assertEquals(1, pub.getKeyRing(SSLToken.CA).length);
  }
}
