/*
 * Builds a password-protected PKCS#12 file, key database and NSS database, and requires that
 * opening each with a wrong password fails with WRONG_PASSWORD. The key and NSS databases come
 * from the helpers of SSLKDBTokenTest and SSLNSTokenTest.
 */
package com.ibm.hod5sslight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Password-protected tokens refuse a wrong password. */
class TokenPasswordTest {
  @TempDir
  Path dir;
  OpenSSLTool ssl;

  @BeforeEach
  void tool() {
    ssl = new OpenSSLTool(dir);
  }

  private static void refused(Runnable open) {
    // Requires an SSLRuntimeException whose reason is WRONG_PASSWORD.
    assertEquals(SSLRuntimeException.WRONG_PASSWORD, assertThrows(SSLRuntimeException.class, open::run).reason);
  }

  @Test
  void pkcs12() throws Exception {
    ssl.root("me", "/CN=me");
    ssl.run("pkcs12", "-export", "-legacy", "-in", "me.pem", "-inkey", "me.key", "-passout", "pass:pw", "-out", "me.p12");
    byte[] p12 = ssl.read("me.p12");
    refused(() -> new SSLPKCS12Token().open(p12, "wrong"));
  }

  @Test
  void keyDatabase() throws Exception {
    ssl.root("me", "/CN=me");
    byte[] kdb = SSLKDBTokenTest.kdb("secret", ssl.read("me.der"), ssl.read("me.der"), ssl.read("me.key.der"));
    // "Secret" differs from "secret" only in case, so the check must compare case-sensitively.
    refused(() -> new SSLKDBToken().open(kdb, "Secret"));
  }

  @Test
  void nssDatabase() throws Exception {
    String db = SSLNSTokenTest.nssdb(ssl, "nsspw").toString();
    refused(() -> {
      try {
        new SSLNSToken().open(db, "nsspx");
      } catch (java.io.IOException e) {
        throw new AssertionError(e);
      }
    });
  }
}
