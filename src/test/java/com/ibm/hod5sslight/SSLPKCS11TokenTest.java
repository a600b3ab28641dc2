package com.ibm.hod5sslight;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.pkcs11.PKCS11Exception;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PKCS#11 tokens, through the stand-in module: each test has a new token (user PIN 1234, SO PIN 5678). */
class SSLPKCS11TokenTest {
  static final String PIN = "1234", SO_PIN = "5678";

  @TempDir
  Path dir;
  String module;
  OpenSSLTool ssl;

  @BeforeEach
  void newModule() {
    module = dir.resolve("module.so").toString();
    ssl = new OpenSSLTool(dir);
  }

  /** The certificate with private key of a new PKCS#12 file made by openssl (me.pem, me.key, me.pub). */
  private SSLCert fromPKCS12() throws Exception {
    ssl.root("me", "/CN=me");
    ssl.run("x509", "-in", "me.pem", "-pubkey", "-noout", "-out", "me.pub");
    ssl.run("pkcs12", "-export", "-legacy", "-in", "me.pem", "-inkey", "me.key", "-passout", "pass:pw", "-out", "me.p12");
    SSLPKCS12Token p12 = new SSLPKCS12Token();
    p12.open(ssl.read("me.p12"), "pw");
    return p12.getKeyRing(SSLToken.PRIVATE)[0];
  }

  /** A self-signed certificate (name.pem, name.key). */
  private SSLCert selfSigned(String name) throws Exception {
    ssl.root(name, "/CN=" + name);
    return new SSLCert(ssl.read(name + ".der"), name);
  }

  private SSLPKCS11Token opened(String pin) {
    SSLPKCS11Token t = new SSLPKCS11Token(module);
    t.open(pin);
    return t;
  }

  /** The token's entry equal to cert after opening the token anew, or null. */
  private SSLCert reopened(SSLCert cert) {
    return reopened(new SSLPKCS11Token(module), cert);
  }

  /**
   * The same after closing and opening token: opening closes every session of the module, so a
   * test that goes on using a token reopens that one.
   */
  private static SSLCert reopened(SSLPKCS11Token token, SSLCert cert) {
    token.close();
    token.open(PIN);
    for (SSLCert c : token.getKeyRing(SSLToken.ALL))
      if (c.equals(cert))
        return c;
    return null;
  }

  private static RSAPrivateCrtKey privateKey(byte[] pkcs8) throws Exception {
    return (RSAPrivateCrtKey)KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
  }

  private static int code(Runnable r) {
    return assertThrows(PKCS11Exception.class, r::run).getCode();
  }

  @Test
  void keepsSignsAndDecryptsWithAPrivateCertificate() throws Exception {
    SSLCert source = fromPKCS12();
    SSLPKCS11Token token = opened(PIN);
    SSLCert added = token.add(source, "mine");
    assertEquals(SSLToken.PRIVATE, token.getFlags(added));
    token.close();

    SSLPKCS11Token again = opened(PIN);
    SSLCert[] privates = again.getKeyRing(SSLToken.PRIVATE);
    assertEquals(1, privates.length);
    SSLCert listed = privates[0];
    assertTrue(source.equals(listed));
    assertEquals("mine", listed.label());
    assertEquals(listed, again.getPrivateCertificate(1, true, true));

    // signed on the device, verified by openssl
    byte[] data = "signed on the token".getBytes(StandardCharsets.US_ASCII);
    Files.write(dir.resolve("data"), data);
    Files.write(dir.resolve("sig"), listed.generateSignature(data, 0, data.length, SSLCert.SHA1));
    ssl.run("dgst", "-sha1", "-verify", "me.pub", "-signature", "sig", "data");

    // what openssl encrypted for the key, decrypted on the device
    ssl.run("pkeyutl", "-encrypt", "-pubin", "-inkey", "me.pub", "-pkeyopt", "rsa_padding_mode:pkcs1",
            "-in", "data", "-out", "enc");
    byte[] enc = ssl.read("enc");
    assertArrayEquals(data, listed.decrypt(0, null, enc, 0, enc.length));

    // the key as imported: all eight components in getKey order
    RSAPrivateCrtKey in = privateKey(source.encodePrivateKey()), out = privateKey(listed.encodePrivateKey());
    assertEquals(in.getModulus(), out.getModulus());
    assertEquals(in.getPublicExponent(), out.getPublicExponent());
    assertEquals(in.getPrivateExponent(), out.getPrivateExponent());
    assertEquals(in.getCrtCoefficient(), out.getCrtCoefficient());

    // added again, the token's own entry is returned; deleted, it is gone from the device
    assertEquals(listed, again.add(source, "twice"));
    again.delete(listed);
    assertEquals(0, again.getKeyRing(SSLToken.ALL).length);
    assertNull(reopened(source));
  }

  @Test
  void isTheClientIdentityOfATLSConnection() throws Exception {
    SSLPKCS11Token token = opened(PIN);
    token.add(fromPKCS12(), "client");
    SSLPKCS7Token trusted = new SSLPKCS7Token();
    selfSigned("server");
    trusted.open(ssl.read("server.pem"));
    SSLContext ctx = new SSLContext();
    ctx.importToken(trusted);
    ctx.importToken(token);

    // the server asks for a client certificate and checks its CertificateVerify, signed on the device
    int port = SSLClientTest.freePort();
    Process server = SSLClientTest.sServer(dir, port, "-cert", "server.pem", "-key", "server.key",
        "-cipher", "AES128-SHA:@SECLEVEL=0", "-Verify", "1", "-CAfile", "me.pem");
    try {
      String page = SSLClientTest.get(new SSLSocket("127.0.0.1", port, ctx, SSLSocket.CLIENT, null));
      assertTrue(page.contains("Subject: CN=me"), page);
    } finally {
      server.destroy();
    }
  }

  @Test
  void generatesAKeyPairAndBindsItsCertificate() throws Exception {
    SSLPKCS11Token token = opened(PIN);
    SSLCert key = token.generateKeyPair(1, 1024, null, "gen");
    assertEquals(SSLToken.KEY_PAIR, token.getFlags(key));
    KeyFactory rsa = KeyFactory.getInstance("RSA");
    RSAPublicKey pub = (RSAPublicKey)rsa.generatePublic(new X509EncodedKeySpec(key.encodePublicKey()));
    assertEquals(1024, pub.getModulus().bitLength());
    assertEquals(BigInteger.valueOf(65537), pub.getPublicExponent());

    // the key is sensitive: it leaves the device only wrapped with a DES key
    assertEquals(pub.getModulus(), privateKey(key.encodePrivateKey()).getModulus());

    // {3} selects the public exponent 3, {1, 0, 1} 65537; other parameters are refused
    SSLCert e3 = token.generateKeyPair(1, 1024, new byte[] {3}, "e3");
    assertEquals(BigInteger.valueOf(3), ((RSAPublicKey)rsa.generatePublic(new X509EncodedKeySpec(e3.encodePublicKey()))).getPublicExponent());
    SSLCert e65537 = token.generateKeyPair(1, 1024, new byte[] {1, 0, 1}, "e65537");
    assertEquals(BigInteger.valueOf(65537), ((RSAPublicKey)rsa.generatePublic(new X509EncodedKeySpec(e65537.encodePublicKey()))).getPublicExponent());
    assertThrows(SSLRuntimeException.class, () -> token.generateKeyPair(1, 1024, new byte[] {5}, "e5"));
    assertThrows(SSLRuntimeException.class, () -> token.generateKeyPair(0, 1024, null, "dsa"));
    token.close();

    // a certificate for the generated key, issued by openssl
    SSLCert ca = selfSigned("ca");
    Files.write(dir.resolve("gen.spki"), key.encodePublicKey());
    ssl.run("pkey", "-pubin", "-inform", "DER", "-in", "gen.spki", "-out", "gen.pub");
    ssl.run("req", "-new", "-key", "ca.key", "-subj", "/CN=gen", "-out", "gen.csr");
    ssl.run("x509", "-req", "-in", "gen.csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-CAcreateserial",
            "-force_pubkey", "gen.pub", "-days", "30", "-outform", "DER", "-out", "gen.der");
    SSLCert cert = new SSLCert(ssl.read("gen.der"), "gen");

    SSLPKCS11Token again = opened(PIN);
    assertEquals(3, again.getKeyRing(SSLToken.KEY_PAIR).length);
    assertNull(again.generatePrivateCertificate(ca, "ca")); // no key on the token for it
    SSLCert bound = again.generatePrivateCertificate(cert, "gen");
    assertEquals(SSLToken.PRIVATE, again.getFlags(bound));
    assertEquals(2, again.getKeyRing(SSLToken.KEY_PAIR).length);

    SSLCert listed = reopened(cert);
    assertEquals(SSLToken.PRIVATE, listed.token().getFlags(listed));
    byte[] data = "signed with a generated key".getBytes(StandardCharsets.US_ASCII);
    Files.write(dir.resolve("data"), data);
    Files.write(dir.resolve("sig"), listed.generateSignature(data, 0, data.length, SSLCert.SHA1));
    ssl.run("dgst", "-sha1", "-verify", "gen.pub", "-signature", "sig", "data");
  }

  @Test
  void storesAndDeletesDataItems() {
    byte[] oid = {0x06, 0x03, 0x2A, 0x03, 0x04};
    byte[] data = "a private note".getBytes(StandardCharsets.US_ASCII);
    SSLPKCS11Token token = opened(PIN);
    token.addData("note", oid, data);
    token.addData("other", oid, new byte[] {1});
    token.addData("other", oid, new byte[] {2}); // replaces the item with that label
    token.close();

    SSLPKCS11Token again = opened(PIN);
    assertEquals(2, again.getDataLabels().length);
    assertArrayEquals(data, again.getData("note"));
    assertArrayEquals(oid, again.getDataType("note"));
    assertArrayEquals(new byte[] {2}, again.getData("other"));
    again.deleteData("note");
    again.close();

    SSLPKCS11Token third = opened(PIN);
    assertNull(third.getData("note"));
    assertArrayEquals(new byte[] {2}, third.getData("other"));
  }

  @Test
  void checksAndChangesPINs() {
    SSLPKCS11Token token = new SSLPKCS11Token(module);
    assertTrue(token.present());
    assertFalse(token.ready());
    assertEquals(SSLPKCS11Token.PIN_COUNT_OK, token.getPinState(false));

    // a wrong PIN is refused and counted until the right one is given
    assertEquals(0xA0, code(() -> token.open("0000"))); // CKR_PIN_INCORRECT
    assertFalse(token.ready());
    assertEquals(SSLPKCS11Token.PIN_COUNT_LOW, token.getPinState(false));
    token.open(PIN);
    assertTrue(token.ready());
    assertEquals(SSLPKCS11Token.PIN_COUNT_OK, token.getPinState(false));

    // the user changes the PIN in the open session
    token.setPIN(PIN, "2468");
    token.close();
    assertFalse(token.ready());
    assertEquals(0xA0, code(() -> token.open(PIN)));
    token.open("2468");
    assertTrue(token.ready());

    // the security officer sets a new user PIN, with no session open
    assertThrows(SSLRuntimeException.class, () -> token.initPIN(SO_PIN, "1357"));
    token.close();
    assertEquals(0xA0, code(() -> token.initPIN(PIN, "1357")));
    assertEquals(SSLPKCS11Token.PIN_COUNT_LOW, token.getPinState(true));
    token.initPIN(SO_PIN, "1357");
    token.open("1357");
    token.close();

    // and changes the SO PIN
    token.setSecurityPIN(SO_PIN, "97531");
    assertEquals(0xA0, code(() -> token.initPIN(SO_PIN, "1111")));
    token.initPIN("97531", "1111");
    token.open("1111");
    assertTrue(token.ready());

    // three wrong PINs in a row lock it
    token.close();
    for (int i = 0; i < 2; i++)
      assertEquals(0xA0, code(() -> token.open("0000")));
    assertEquals(SSLPKCS11Token.PIN_FINAL_TRY, token.getPinState(false));
    assertEquals(0xA0, code(() -> token.open("0000")));
    assertEquals(SSLPKCS11Token.PIN_LOCKED, token.getPinState(false));
    assertEquals(0xA4, code(() -> token.open("1111"))); // CKR_PIN_LOCKED
  }

  @Test
  void keepsCertificateFlagsInTheirLabels() throws Exception {
    SSLCert peer = selfSigned("peer");
    SSLPKCS11Token token = opened(PIN);
    token.add(peer, "peer");
    SSLCert listed = reopened(token, peer);
    assertEquals(SSLToken.CA, token.getFlags(listed));
    assertEquals("peer", listed.label());

    token.setFlags(listed, SSLToken.PEER);
    listed = reopened(token, peer);
    assertEquals(SSLToken.PEER, token.getFlags(listed));
    assertEquals("peer", listed.label());

    token.setFlags(listed, 0);
    listed = reopened(token, peer);
    assertEquals(0, token.getFlags(listed));

    token.setLabel(listed, "renamed");
    listed = reopened(token, peer);
    assertEquals("renamed", listed.label());
    assertEquals(0, token.getFlags(listed));
  }

  @Test
  void findsTheTokenAndItsRandomNumbers() {
    SSLPKCS11Token token = opened(PIN);
    assertTrue(token.toString().contains("Soft Token"), token.toString());
    byte[] r1 = token.random(16), r2 = token.random(16);
    assertEquals(16, r1.length);
    assertNotEquals(new BigInteger(1, r1), new BigInteger(1, r2));
    token.addData("kept", new byte[] {6, 1, 0}, new byte[] {7});

    // the token by a part of its label or by slot index; a name that fits neither is refused
    assertArrayEquals(new byte[] {7}, byLabel(module + ":Soft").getData("kept"));
    assertArrayEquals(new byte[] {7}, byLabel(module + ":0").getData("kept"));
    assertThrows(SSLRuntimeException.class, () -> new SSLPKCS11Token(module + ":Hard"));
    assertThrows(SSLRuntimeException.class, () -> new SSLPKCS11Token(module + ":1"));

    // the library let go of, the device keeps its objects
    token.libFinalize();
    assertArrayEquals(new byte[] {7}, opened(PIN).getData("kept"));
  }

  private static SSLPKCS11Token byLabel(String name) {
    SSLPKCS11Token t = new SSLPKCS11Token(name);
    t.open(PIN);
    return t;
  }
}
