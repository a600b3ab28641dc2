/*
 * Builds JARs with SignedJarOutputStream, signed by the private certificate of a PKCS#12 file that
 * openssl made, and checks them with jarsigner in a child JVM and with openssl smime. sign writes
 * the same entries each time and finishes through close(signer), which adds the .SF file and the
 * signature block. names lists the entry order, and unpack extracts META-INF files into dir so
 * openssl can verify the detached signature. The tests cover an RSA signer with its chain, a
 * changed entry, and a DSA signer.
 */
package com.ibm.hod5sslight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SignedJarOutputStream: JARs signed with a private certificate from a PKCS#12 token, checked by
 * jarsigner (with legacy.security, since the JDK treats SHA-1 signed JARs as unsigned) and by
 * openssl smime for the detached PKCS#7 signature of the .SF file.
 */
class SignedJarOutputStreamTest {
  @TempDir Path dir;

  /** Opens the PKCS#12 file made by openssl and returns its private certificate. */
  private SSLCert signer(OpenSSLTool ssl, String p12) throws Exception {
    SSLPKCS12Token token = new SSLPKCS12Token();
    token.open(ssl.read(p12), "pw");
    // Takes the first PRIVATE entry; each PKCS#12 made here holds one key.
    return token.getKeyRing(SSLToken.PRIVATE)[0];
  }

  /**
   * Writes a JAR with an incoming manifest, META-INF/fips.dac (passed straight through), a short
   * entry and one that spans several buffer blocks.
   */
  private Path sign(SSLCert signer, String name) throws IOException {
    Path jar = dir.resolve(name);
    byte[] big = new byte[20000];
    // A repeating i*7 pattern; written as 100 bytes and then 19900, so the entry arrives in more
    // than one write.
    for (int i = 0; i < big.length; i++) big[i] = (byte) (i * 7);
    try (OutputStream out = Files.newOutputStream(jar)) {
      SignedJarOutputStream s = new SignedJarOutputStream(out);
      s.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
      // The manifest comes in with LF line ends; the signed output writes it with CRLF and adds
      // per-entry digest sections.
      s.write("Manifest-Version: 1.0\nMain-Class: app.Main\n\n".getBytes(StandardCharsets.UTF_8));
      s.putNextEntry(new ZipEntry("META-INF/fips.dac"));
      s.write(new byte[] {1, 2, 3});
      s.closeEntry();
      s.putNextEntry(new ZipEntry("app/hello.txt"));
      s.write("hello, world\n".getBytes(StandardCharsets.UTF_8));
      s.closeEntry();
      s.putNextEntry(new ZipEntry("app/data.bin"));
      s.write(big, 0, 100);
      s.write(big, 100, big.length - 100);
      // close(signer) writes the signature files; the outer try then closes the file stream.
      s.close(signer);
    }
    return jar;
  }

  private String jarsigner(Path jar) throws Exception {
    // jarsigner from the same JDK; -J hands the legacy.security properties to its JVM.
    Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "jarsigner").toString(),
        "-J-Djava.security.properties=" + Path.of(getClass().getResource("/legacy.security").toURI()),
        "-verify", "-verbose", "-certs", jar.toString()).redirectErrorStream(true).start();
    // Reads all output before waitFor, so a full pipe cannot stall jarsigner.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    p.waitFor();
    return out;
  }

  /** Unpacks the named entries of jar into dir. */
  private void unpack(Path jar, String... names) throws IOException {
    try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; )
        if (List.of(names).contains(e.getName())) Files.write(dir.resolve(e.getName().substring(9)), in.readAllBytes());
    }
  }

  private List<String> names(Path jar) throws IOException {
    List<String> l = new ArrayList<>();
    try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) l.add(e.getName());
    }
    return l;
  }

  @Test
  void rsaSignedJarVerifiesWithJarsignerAndOpenSSL() throws Exception {
    OpenSSLTool ssl = new OpenSSLTool(dir).chain();
    Files.writeString(dir.resolve("cas.pem"), Files.readString(dir.resolve("inter.pem")) + Files.readString(dir.resolve("root.pem")));
    ssl.run("pkcs12", "-export", "-legacy", "-in", "leaf.pem", "-inkey", "leaf.key", "-certfile", "cas.pem",
        "-passout", "pass:pw", "-out", "leaf.p12");
    Path jar = sign(signer(ssl, "leaf.p12"), "rsa.jar");
    // fips.dac is first, then the manifest, .SF and .RSA, and then the application entries in the
    // order written.
    assertEquals(List.of("META-INF/fips.dac", "META-INF/MANIFEST.MF", "META-INF/BLUEZ.SF",
        "META-INF/BLUEZ.RSA", "app/hello.txt", "app/data.bin"),
        names(jar));

    String out = jarsigner(jar);
    assertTrue(out.contains("jar verified."), out);
    // The fragment matches that word whether or not its first letter is capitalised.
    assertFalse(out.contains("nparsable"), out);
    // both entries signed (s) and listed in the manifest (m), by the leaf with its issuers
    assertTrue(out.matches("(?s).*sm\\s+13 .*app/hello\\.txt.*sm\\s+20000 .*app/data\\.bin.*"), out);
    assertTrue(out.contains("X.509, CN=localhost, O=Test Org, C=US"), out);
    assertTrue(out.contains("CN=Test Intermediate CA"), out);

    unpack(jar, "META-INF/MANIFEST.MF", "META-INF/BLUEZ.SF", "META-INF/BLUEZ.RSA");
    String mf = Files.readString(dir.resolve("MANIFEST.MF"));
    assertTrue(mf.contains("Main-Class: app.Main\r\n"), mf);
    assertTrue(mf.contains("Name: app/hello.txt\r\nSHA1-Digest: "), mf);
    // -noverify skips checking the certificate chain, so only the signature over BLUEZ.SF is
    // tested.
    ssl.run("smime", "-verify", "-inform", "DER", "-in", "BLUEZ.RSA", "-content", "BLUEZ.SF", "-noverify", "-out", "sf.out");
  }

  @Test
  void changedEntryFailsVerification() throws Exception {
    OpenSSLTool ssl = new OpenSSLTool(dir);
    // A self-signed signer with no chain.
    ssl.root("me", "/CN=Jar Signer");
    ssl.run("pkcs12", "-export", "-legacy", "-in", "me.pem", "-inkey", "me.key", "-passout", "pass:pw", "-out", "me.p12");
    Path jar = sign(signer(ssl, "me.p12"), "signed.jar");
    assertTrue(jarsigner(jar).contains("jar verified."));

    // copy the JAR, with other bytes of the same length in app/hello.txt
    Path bad = dir.resolve("bad.jar");
    try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar));
         ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(bad))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        byte[] b = in.readAllBytes();
        // The replacement is also 13 bytes, so only the content, and with it the digest, differs.
        if (e.getName().equals("app/hello.txt")) b = "HELLO, WORLD\n".getBytes(StandardCharsets.UTF_8);
        out.putNextEntry(new ZipEntry(e.getName()));
        out.write(b);
      }
    }
    String out = jarsigner(bad);
    assertFalse(out.contains("jar verified."), out);
    // jarsigner names the entry whose digest no longer matches the manifest.
    assertTrue(out.contains("SHA1 digest error for app/hello.txt"), out);
  }

  @Test
  void dsaSignerWritesDsaSignature() throws Exception {
    OpenSSLTool ssl = new OpenSSLTool(dir);
    // A 160-bit q, as DSA with SHA-1 needs.
    ssl.run("genpkey", "-genparam", "-algorithm", "DSA", "-pkeyopt", "dsa_paramgen_bits:1024",
        "-pkeyopt", "dsa_paramgen_q_bits:160", "-out", "dsa.par");
    ssl.run("genpkey", "-paramfile", "dsa.par", "-out", "dsa.key");
    ssl.run("req", "-x509", "-new", "-key", "dsa.key", "-sha1", "-subj", "/CN=DSA Signer", "-days", "30", "-out", "dsa.pem");
    ssl.run("pkcs12", "-export", "-legacy", "-in", "dsa.pem", "-inkey", "dsa.key", "-passout", "pass:pw", "-out", "dsa.p12");
    Path jar = sign(signer(ssl, "dsa.p12"), "dsa.jar");
    // For a DSA signer the signature block ends in .DSA instead of .RSA.
    assertTrue(names(jar).contains("META-INF/BLUEZ.DSA"), names(jar).toString());

    String out = jarsigner(jar);
    assertTrue(out.contains("jar verified."), out);
    assertTrue(out.contains("X.509, CN=DSA Signer"), out);
    unpack(jar, "META-INF/BLUEZ.SF", "META-INF/BLUEZ.DSA");
    ssl.run("smime", "-verify", "-inform", "DER", "-in", "BLUEZ.DSA", "-content", "BLUEZ.SF", "-noverify", "-out", "sf.out");
  }
}
