/*
 * Builds a key database byte by byte: a header with a password digest, then fixed-size slots, each
 * holding one DER record. It opens the result with SSLKDBToken and checks that both certificates
 * come back with their labels and encodings, and that the private key signs data that openssl
 * verifies. tlv and record produce the DER, and kdb lays out the slots and encrypts the key.
 */
package com.ibm.hod5sslight;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A key database built here in the layout the token reads: no tool on this machine writes one. */
class SSLKDBTokenTest {
  @TempDir
  Path dir;

  /**
   * DER length: short form below 128, 0x81 plus one byte up to 255, 0x82 plus two bytes from 256;
   * 300 bytes give 82 01 2C. Content must be shorter than 65536 bytes.
   */
  static byte[] tlv(int tag, byte[]... parts) {
    ByteArrayOutputStream c = new ByteArrayOutputStream();
    for (byte[] p : parts)
      c.writeBytes(p);
    int n = c.size();
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    o.write(tag);
    if (n >= 256)
      o.write(0x82);
    else if (n >= 128)
      o.write(0x81);
    if (n >= 256)
      o.write(n >> 8);
    o.write(n);
    o.writeBytes(c.toByteArray());
    return o.toByteArray();
  }

  /** A record: SEQUENCE { INTEGER, [tag] content, label, BIT STRING }. */
  private static byte[] record(String label, int tag, byte[] content) {
    // Version INTEGER 1, the content under the given tag, the label as a UTF8String (0x0C), and a
    // one-byte BIT STRING.
    return tlv(0x30, tlv(2, new byte[] {1}), tlv(tag, content), tlv(0x0C, label.getBytes(StandardCharsets.UTF_8)),
        tlv(3, new byte[] {0}));
  }

  /**
   * A database with the CA certificate "ca" and the certificate "me" with its PKCS#8 key,
   * encrypted with pbeWithMD5AndDES-CBC; MD5 of the header and password at 48.
   */
  static byte[] kdb(String password, byte[] ca, byte[] cert, byte[] pkcs8) throws Exception {
    // Salt and count 7 go both into the cipher and into algId, so the token can derive the same
    // key from the password.
    byte[] salt = HexFormat.of().parseHex("0123456789ABCDEF");
    Cipher pbe = Cipher.getInstance("PBEWithMD5AndDES");
    pbe.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("PBEWithMD5AndDES")
        .generateSecret(new PBEKeySpec(password.toCharArray())), new PBEParameterSpec(salt, 7));
    // The OID bytes, then the parameters SEQUENCE { OCTET STRING salt, INTEGER 7 }.
    byte[] algId = tlv(0x30, HexFormat.of().parseHex("06092A864886F70D010503"), tlv(0x30, tlv(4, salt), tlv(2, new byte[] {7})));
    // "ca" holds the bare certificate under [1]; "me" holds, under [2], the certificate followed
    // by the encrypted key with its algorithm identifier.
    byte[][] records = {record("ca", 0xA1, ca),
        record("me", 0xA2, tlv(0x30, cert, tlv(0x30, algId, tlv(4, pbe.doFinal(pkcs8)))))};
    // Each record fills one 4096-byte slot after the 0x50-byte header, and each record must fit in
    // its slot.
    int recLen = 4096;
    byte[] kdb = new byte[0x50 + records.length * recLen];
    // ByteBuffer writes big-endian; the slot size goes at 16 and the record count at 20.
    ByteBuffer.wrap(kdb).putInt(0, 0x37480302).putInt(8, 0x58353039).putInt(12, 0x4B455900)
        .putInt(16, recLen).putInt(20, records.length);
    MessageDigest md5 = MessageDigest.getInstance("MD5");
    // The header fields are written first because they lie within the 48 bytes hashed before the
    // password.
    md5.update(kdb, 0, 48);
    System.arraycopy(md5.digest(password.getBytes(StandardCharsets.UTF_8)), 0, kdb, 48, 16);
    for (int i = 0; i < records.length; i++) {
      // In each slot, the record length goes at offset 8 and the record itself from offset 12.
      ByteBuffer.wrap(kdb).putInt(0x50 + i * recLen + 8, records[i].length);
      System.arraycopy(records[i], 0, kdb, 0x50 + i * recLen + 12, records[i].length);
    }
    return kdb;
  }

  @Test
  void yieldsItsCertificateAndPrivateKey() throws Exception {
    OpenSSLTool ssl = new OpenSSLTool(dir);
    ssl.root("ca", "/CN=CA");
    ssl.cert("me", "/CN=me", "ca", null);
    ssl.run("x509", "-in", "me.pem", "-pubkey", "-noout", "-out", "me.pub");
    SSLKDBToken t = new SSLKDBToken();
    t.open(kdb("secret", ssl.read("ca.der"), ssl.read("me.der"), ssl.read("me.key.der")), "secret");

    // ALL yields both records; PRIVATE yields only "me", the one with a key.
    assertEquals(2, t.getKeyRing(SSLToken.ALL).length);
    SSLCert me = t.getKeyRing(SSLToken.PRIVATE)[0];
    assertEquals("me", me.label());
    assertArrayEquals(ssl.read("me.der"), me.encode());
    byte[] data = "signed with the key database key".getBytes(StandardCharsets.US_ASCII);
    Files.write(dir.resolve("data"), data);
    Files.write(dir.resolve("sig"), me.generateSignature(data, 0, data.length, SSLCert.SHA1));
    ssl.run("dgst", "-sha1", "-verify", "me.pub", "-signature", "sig", "data");
    SSLCert[] all = t.getKeyRing(SSLToken.ALL);
    // The order of ALL is not fixed, so ca is whichever entry is not me.
    SSLCert ca = all[0] == me ? all[1] : all[0];
    assertEquals("ca", ca.label());
    assertArrayEquals(ssl.read("ca.der"), ca.encode());
  }
}
