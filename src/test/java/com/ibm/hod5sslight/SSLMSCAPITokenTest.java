/*
 * Exercises the Windows CryptoAPI token end to end: listing providers, adding a PKCS#12
 * certificate with its key, generating and adding key pairs, and storing a CA certificate. Most
 * tests write through one SSLMSCAPIToken and then look the entry up through a second, freshly
 * opened one, so what they check is what open() reads back from the stores, not the writer's
 * state. Signatures made through the CSP are checked by the openssl command line against the
 * public key of the same PEM file. The last test starts a second JVM whose library path holds no
 * native library and compares what main prints.
 */
package com.ibm.hod5sslight;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Windows certificate stores and CSP keys, through the CryptoAPI stand-in on java.library.path. */
class SSLMSCAPITokenTest {
  @TempDir
  Path dir;

  /** The token's entry equal to cert after a fresh open(), or null. */
  private static SSLCert reopened(SSLCert cert) {
    // A new token with no target CSP, opened afresh, so the lookup sees only what the stores
    // return.
    SSLMSCAPIToken t = new SSLMSCAPIToken(null);
    t.open();
    // Matches by SSLCert.equals, so the entry is found whatever label or flags it has in the
    // store; the first match is returned.
    for (SSLCert c : t.getKeyRing(SSLToken.ALL))
      if (c.equals(cert))
        return c;
    return null;
  }

  @Test
  void listsTheProviders() {
    List<String> names = Arrays.asList(SSLMSCAPIToken.getProviderNames());
    assertTrue(names.size() >= 2, names.toString());
    // Each name must be listed among the names of its own provider type, so getProviderType and
    // getProviderNames(type) agree.
    for (String n : names)
      assertTrue(Arrays.asList(SSLMSCAPIToken.getProviderNames(SSLMSCAPIToken.getProviderType(n))).contains(n), n);
    // the default target is the first full RSA provider
    assertEquals(SSLMSCAPIToken.getProviderNames(SSLMSCAPIToken.PROV_RSA_FULL)[0],
                 new SSLMSCAPIToken(null).getTargetCSP());
  }

  @Test
  void keepsSignsWithAndDeletesAPrivateCertificate() throws Exception {
    OpenSSLTool ssl = new OpenSSLTool(dir);
    ssl.root("me", "/CN=Me");
    // -legacy makes OpenSSL 3 write RC2 and triple-DES encryption instead of its AES defaults.
    ssl.run("pkcs12", "-export", "-legacy", "-in", "me.pem", "-inkey", "me.key", "-passout", "pass:pw", "-out", "me.p12");
    SSLPKCS12Token p12 = new SSLPKCS12Token();
    p12.open(ssl.read("me.p12"), "pw");
    SSLCert source = p12.getKeyRing(SSLToken.PRIVATE)[0];

    String csp = SSLMSCAPIToken.getProviderNames(SSLMSCAPIToken.PROV_RSA_AES)[0];
    SSLMSCAPIToken token = new SSLMSCAPIToken(csp);
    SSLCert added = token.add(source, "mine");
    assertEquals(SSLToken.PRIVATE, token.getFlags(added));
    assertEquals(csp, SSLMSCAPIToken.getProvider(added));

    // Looked up through a second token, so type, flags and label below come from the store.
    SSLCert listed = reopened(source);
    assertNotNull(listed);
    assertEquals(SSLCert.PRIVATE, listed.type());
    assertEquals(SSLToken.PRIVATE, listed.token().getFlags(listed));
    assertEquals("mine", listed.label());

    byte[] data = "signed through the CSP".getBytes(StandardCharsets.US_ASCII);
    Files.write(dir.resolve("data"), data);
    // The SHA-1 signature made with the CSP key is checked by openssl against the public key taken
    // from me.pem.
    Files.write(dir.resolve("sig"), listed.generateSignature(data, 0, data.length, SSLCert.SHA1));
    ssl.run("x509", "-in", "me.pem", "-pubkey", "-noout", "-out", "me.pub");
    ssl.run("dgst", "-sha1", "-verify", "me.pub", "-signature", "sig", "data");
    // SHA-256, as PKI signs certificates
    Files.write(dir.resolve("sig"), listed.generateSignature(data, 0, data.length, SSLCert.SHA256));
    ssl.run("dgst", "-sha256", "-verify", "me.pub", "-signature", "sig", "data");

    // Deleted through the token the listed entry came from; a further reopen must no longer find
    // it.
    listed.token().delete(listed);
    assertNull(reopened(source));
  }

  @Test
  void generatesAKeyPairTheTokenReports() throws Exception {
    SSLMSCAPIToken token = new SSLMSCAPIToken(null);
    token.setExportableKeys(true);
    // A 1024-bit pair with no parameters and no label; without a certificate the store reports it
    // as a bare KEY_PAIR.
    SSLCert key = token.generateKeyPair(1, 1024, null, null);
    SSLCert listed = reopened(key);
    assertNotNull(listed);
    assertEquals(SSLToken.KEY_PAIR, listed.token().getFlags(listed));
    assertArrayEquals(key.encodePublicKey(), listed.encodePublicKey());

    KeyFactory rsa = KeyFactory.getInstance("RSA");
    // Both halves are parsed with the JDK's RSA factory; equal modulus and public exponent show
    // the exported private key belongs to the generated public key.
    RSAPublicKey pub = (RSAPublicKey)rsa.generatePublic(new X509EncodedKeySpec(key.encodePublicKey()));
    RSAPrivateCrtKey priv = (RSAPrivateCrtKey)rsa.generatePrivate(new PKCS8EncodedKeySpec(listed.encodePrivateKey()));
    assertEquals(1024, pub.getModulus().bitLength());
    assertEquals(pub.getModulus(), priv.getModulus());
    assertEquals(pub.getPublicExponent(), priv.getPublicExponent());
  }

  @Test
  void addsAKeyPairAsAKeyItDeletes() {
    // Generated in memory by a plain SSLToken and then copied into the store; having no
    // certificate, it is listed as KEY_PAIR.
    SSLCert pair = new SSLToken().generateKeyPair(SSLCert.RSA, 1024, null, "pair");
    SSLMSCAPIToken token = new SSLMSCAPIToken(null);
    SSLCert added = token.add(pair, "pair");
    assertEquals(SSLToken.KEY_PAIR, token.getFlags(added));
    assertNotNull(reopened(pair));
    token.delete(added);
    assertNull(reopened(pair));
  }

  @Test
  void putsACACertificateInTheTrustedStore() throws Exception {
    OpenSSLTool ssl = new OpenSSLTool(dir);
    ssl.root("root", "/CN=Root");
    SSLCert ca = new SSLCert(ssl.read("root.der"), "root");
    SSLMSCAPIToken token = new SSLMSCAPIToken(null);
    SSLCert added = token.add(ca, "root");
    // A newly added certificate is flagged CA only by this call; the reopened entry shows that the
    // flag and the label were both kept.
    token.setFlags(added, SSLToken.CA);
    SSLCert listed = reopened(ca);
    assertNotNull(listed);
    assertEquals(SSLToken.CA, listed.token().getFlags(listed));
    assertEquals("root", listed.label());
  }

  @Test
  void refusesWithoutTheLibrary() throws Exception {
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    // Starts a child JVM with the same classpath, a library path set to the empty temporary folder
    // and this class's main; stderr is merged so any failure shows in the message.
    Process p = new ProcessBuilder(java, "-Djava.library.path=" + dir, "-cp", System.getProperty("java.class.path"),
                                   SSLMSCAPITokenTest.class.getName()).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    assertEquals(0, p.waitFor(), out);
    // Each of the three calls must throw SSLRuntimeException with reason 1; a call that succeeded
    // would print none in its place.
    assertEquals("1 1 1", out);
  }

  /** Run by refusesWithoutTheLibrary in a JVM that cannot find the library: prints the reasons. */
  public static void main(String[] args) {
    StringBuilder b = new StringBuilder();
    Runnable[] calls = {() -> new SSLMSCAPIToken("any"), () -> SSLMSCAPIToken.getProviderNames(),
                        () -> SSLMSCAPIToken.getProviderType("any")};
    for (Runnable r : calls)
      try {
        r.run();
        b.append(" none");
      }
      catch (SSLRuntimeException e) {
        b.append(' ').append(e.reason);
      }
    // trim drops the space appended before the first reason.
    System.out.println(b.toString().trim());
  }
}
