/*
 * Runs the library's server side on loopback against openssl s_client, the library's own client
 * and a JSSE client in a child JVM, and checks suites, certificates, resumption, client
 * authentication and handshake alerts. The certificates and the PKCS#12 and PKCS#7 files are built
 * once, in a directory shared by all tests. Each test sets up an SSLContext and calls serve, which
 * starts an accept loop, then drives a client. It then reads the server's outcome for each
 * connection, a handshaken socket or the exception, from the accepted queue through next or poll.
 * The listener is closed after every test, which ends that test's accept loop.
 */
package com.ibm.hod5sslight;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Server connections (SSLSocket role SERVER, SSLServer) on 127.0.0.1 for openssl s_client and the library's client. */
class SSLServerTest {
  /**
   * Static, so the files made in certificates() last for every test, and s_client runs with this
   * directory as its working directory.
   */
  @TempDir
  static Path dir;
  static OpenSSLTool ssl;
  /**
   * Set by serve and closed in stop; closing it makes accept throw, which ends the accept thread.
   */
  ServerSocket listener;
  /** per accepted connection: the SSLSocket after its handshake, or what the handshake threw */
  final BlockingQueue<Object> accepted = new LinkedBlockingQueue<>();

  /** root -> inter -> leaf (CN=localhost) as the server's PKCS#12 identity; "cli" issued by inter, "rogue" self-signed. */
  @BeforeAll
  static void certificates() throws Exception {
    ssl = new OpenSSLTool(dir).chain();
    // Intermediate first, then root, so that -certfile puts both CA certificates into the PKCS#12
    // next to the leaf.
    Files.writeString(dir.resolve("cas.pem"), Files.readString(dir.resolve("inter.pem")) + Files.readString(dir.resolve("root.pem")));
    // -legacy makes openssl use its older PKCS#12 encryption; the password is "pw", which
    // identity() passes back.
    ssl.run("pkcs12", "-export", "-legacy", "-in", "leaf.pem", "-inkey", "leaf.key", "-certfile", "cas.pem",
        "-passout", "pass:pw", "-out", "server.p12");
    ssl.cert("cli", "/CN=client", "inter", null);
    // Self-signed, so no chain from it reaches root.pem or inter.
    ssl.root("rogue", "/CN=rogue");
    ssl.run("pkcs12", "-export", "-legacy", "-in", "cli.pem", "-inkey", "cli.key", "-certfile", "cas.pem",
        "-passout", "pass:pw", "-out", "cli.p12");
    // A certificate-only PKCS#7 holding just the root, which the library client imports as its
    // trust.
    ssl.run("crl2pkcs7", "-nocrl", "-certfile", "root.pem", "-out", "trust.p7");
  }

  @AfterEach
  void stop() throws Exception {
    // Null when a test failed before it called serve.
    if (listener != null) listener.close();
  }

  /**
   * Builds a fresh token on each call, so a test may change its flags without touching the other
   * tests.
   */
  static SSLPKCS12Token identity() throws Exception {
    SSLPKCS12Token token = new SSLPKCS12Token();
    token.open(ssl.read("server.p12"), "pw");
    return token;
  }

  /** Accepts connections with ctx; each one echoes a line back, then closes. Returns the port. */
  int serve(SSLContext ctx) throws Exception {
    // Port 0 asks for a free port, the backlog is 10, and only the loopback address is bound.
    listener = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
    Thread t = new Thread(() -> {
      try {
        for (;;) {
          Socket raw = listener.accept();
          // One thread per connection, so a stalled handshake does not hold up accepting the next
          // one; s_client -reconnect opens six in a row.
          new Thread(() -> {
            SSLSocket s;
            try {
              // The handshake runs in the constructor, so a failure arrives here as the exception,
              // is queued in place of a socket, and ends the thread.
              s = new SSLSocket(raw, false, ctx, SSLSocket.SERVER, null);
            } catch (Exception e) {
              accepted.add(e);
              return;
            }
            // Queued before any data moves, so a test can inspect the session even when the echo
            // fails.
            accepted.add(s);
            try {
              // A 10-second read timeout frees the thread when a client never sends a line.
              s.setSoTimeout(10000);
              String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine();
              // readLine gives null when the peer closes without a line; the socket is then only
              // closed.
              if (line != null) {
                s.getOutputStream().write(("echo " + line + "\n").getBytes(StandardCharsets.US_ASCII));
                s.getOutputStream().flush();
              }
              s.close();
            } catch (Exception e) {
              // the peer left (s_client -reconnect drops its first connections)
            }
          }).start();
        }
      } catch (Exception closed) {
      }
    });
    // Daemon, so an accept loop left over from a test cannot keep the JVM running.
    t.setDaemon(true);
    t.start();
    return listener.getLocalPort();
  }

  /** Runs openssl s_client against port with args, sends "ping", and returns all it printed. */
  static String sClient(int port, String... args) throws Exception {
    // TLS 1.0 with AES128-SHA at @SECLEVEL=0, so that openssl allows the old protocol and suite.
    // -legacy_server_connect accepts a server without secure renegotiation, root.pem resolves
    // inside dir, and -ign_eof keeps s_client reading after stdin ends, so the echo gets printed.
    List<String> cmd = new ArrayList<>(List.of("openssl", "s_client", "-connect", "127.0.0.1:" + port, "-tls1",
        "-cipher", "AES128-SHA:@SECLEVEL=0", "-legacy_server_connect", "-CAfile", "root.pem", "-ign_eof"));
    // Extra arguments follow the defaults; tests that pass their own -cipher rely on openssl
    // taking the later value.
    cmd.addAll(List.of(args));
    // stdout and stderr go together into a file that is read after the process ends, so no pipe
    // can fill up and stall it.
    Path out = Files.createTempFile(dir, "s_client", ".txt");
    Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(out.toFile()).start();
    try {
      p.getOutputStream().write("ping\n".getBytes(StandardCharsets.US_ASCII));
      // Closing stdin sends EOF. With -ign_eof, s_client then waits for the server to close
      // instead of quitting at once.
      p.getOutputStream().close();
      // The result of waitFor is not checked: after at most 30 seconds the process is killed and
      // whatever it printed is returned.
      p.waitFor(30, TimeUnit.SECONDS);
    } finally {
      p.destroyForcibly();
    }
    return Files.readString(out);
  }

  SSLSocket next() throws Exception {
    // Waits up to 30 seconds and returns null when nothing arrives.
    Object o = accepted.poll(30, TimeUnit.SECONDS);
    // Rethrows a queued handshake failure, so a test that expects a socket fails with the real
    // cause.
    if (o instanceof Exception) throw (Exception)o;
    return (SSLSocket)o;
  }

  @Test
  void openSSLClientExchangesData() throws Exception {
    SSLContext ctx = new SSLContext();
    ctx.importToken(identity());
    String out = sClient(serve(ctx));
    assertTrue(out.contains("Cipher is AES128-SHA"), out);
    // Code 0 means s_client built a chain to root.pem, so the server sent the intermediate with
    // its leaf.
    assertTrue(out.contains("Verify return code: 0 (ok)"), out);
    assertTrue(out.contains("echo ping"), out);
    SSLSocket s = next();
    assertEquals("SSL_RSA_WITH_AES_128_CBC_SHA", s.getCipherSuite());
    // getCertificate is the server's own certificate, here the leaf with CN=localhost.
    assertEquals("localhost", s.getCertificate().subjectName().getComponent(SSLName.CN, 0));
  }

  @Test
  void openSSLClientResumes() throws Exception {
    SSLContext ctx = new SSLContext();
    ctx.importToken(identity());
    // -reconnect makes s_client connect once and then five more times offering the first session's
    // id.
    String out = sClient(serve(ctx), "-reconnect");
    // Counts occurrences: with limit -1, n matches split the text into n+1 pieces, e.g. "a Reused,
    // b Reused, c" gives 3 pieces, so 2.
    assertEquals(5, out.split("Reused, ", -1).length - 1, out);
    assertTrue(out.contains("echo ping"), out);
    // The first queued socket is the full handshake; the session id it set is 32 bytes.
    byte[] id = next().getSession().getSessionId();
    assertEquals(32, id.length);
    // Each of the five resumed connections must carry that same id.
    for (int i = 0; i < 5; i++) assertArrayEquals(id, next().getSession().getSessionId());
  }

  @Test
  void clientCertificateIsAskedForAndChecked() throws Exception {
    SSLContext ctx = new SSLContext();
    // Makes the server send a certificate request during the handshake.
    ctx.clientAuthentication = true;
    ctx.importToken(identity());
    // the token's CA certificates (inter, root) name the issuers asked for; inter signed "cli"
    String out = sClient(serve(ctx), "-cert", "cli.pem", "-key", "cli.key");
    // s_client prints the CA names it found in the server's request.
    assertTrue(out.contains("Acceptable client certificate CA names"), out);
    assertTrue(out.contains("CN = Test Intermediate CA") && out.contains("CN = Test Root CA"), out);
    assertTrue(out.contains("echo ping"), out);
    assertEquals("client", next().getPeerCertificate().subjectName().getComponent(SSLName.CN, 0));
  }

  @Test
  void untrustedClientCertificateIsRefused() throws Exception {
    SSLContext ctx = new SSLContext();
    ctx.clientAuthentication = true;
    SSLPKCS12Token token = identity();
    // with no CA certificate in any token the request names the issuers of the server's own chain
    for (SSLCert c : token.getKeyRing(SSLToken.CA)) token.setFlags(c, 0);
    ctx.importToken(token);
    String out = sClient(serve(ctx), "-cert", "rogue.pem", "-key", "rogue.key");
    assertTrue(out.contains("CN = Test Intermediate CA") && out.contains("CN = Test Root CA"), out);
    assertTrue(!out.contains("echo ping"), out);
    // Polls directly rather than through next, since an exception is expected here: the server
    // sent the unknown-CA alert.
    SSLException e = assertInstanceOf(SSLException.class, accepted.poll(30, TimeUnit.SECONDS));
    assertEquals(SSLException.ALERT, e.reason);
    assertEquals(SSLException.UNKNOWN_CA, e.alert);
  }

  @Test
  void libraryClientConnectsAndResumes() throws Exception {
    SSLContext server = new SSLContext();
    server.clientAuthentication = true;
    server.setEnabledCipherSuites("SSL_RSA_EXPORT1024_WITH_RC4_56_SHA");
    server.importToken(identity());
    int port = serve(server);
    // SSL 3.0 and an export suite with an ephemeral 512-bit RSA key, which no outside peer here offers
    SSLContext client = new SSLContext();
    // With SSLv31 off, the client stays at SSL 3.0, which the server-side check of SSL_V_30 below
    // confirms.
    client.SSLv31 = false;
    client.setEnabledCipherSuites("SSL_RSA_EXPORT1024_WITH_RC4_56_SHA");
    SSLPKCS7Token trust = new SSLPKCS7Token();
    // The trust comes only from trust.p7, that is, the root alone.
    trust.open(ssl.read("trust.p7"));
    client.importToken(trust);
    SSLPKCS12Token me = new SSLPKCS12Token();
    me.open(ssl.read("cli.p12"), "pw");
    // The client imports a second token to get its own certificate and key from cli.p12.
    client.importToken(me);
    // Round 0 is a full handshake and round 1 resumes it, so both ends report a resume count equal
    // to i.
    for (int i = 0; i < 2; i++) {
      SSLSocket c = new SSLSocket("127.0.0.1", port, client, SSLSocket.CLIENT, null);
      c.setSoTimeout(10000);
      c.getOutputStream().write("ping\n".getBytes(StandardCharsets.US_ASCII));
      c.getOutputStream().flush();
      assertEquals("echo ping", new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.US_ASCII)).readLine());
      assertEquals(i, c.getSession().getResumeCount());
      // Closed before next, so the server thread finishes its connection; next then yields this
      // round's server socket.
      c.close();
      SSLSocket s = next();
      assertEquals(SSLSession.SSL_V_30, s.getSession().getProtocolVersion());
      assertEquals("SSL_RSA_EXPORT1024_WITH_RC4_56_SHA", s.getCipherSuite());
      assertEquals("client", s.getPeerCertificate().subjectName().getComponent(SSLName.CN, 0));
      assertEquals(i, s.getSession().getResumeCount());
    }
  }

  /**
   * The JSSE client, run in its own JVM with legacy.security: SSL 3.0 in an SSLv2-format hello,
   * RC4. Trusts root.der (args[1]), sends a line to port args[0], prints protocol, suite and the reply.
   */
  public static void main(String[] args) throws Exception {
    java.security.KeyStore trust = java.security.KeyStore.getInstance("PKCS12");
    // load(null, null) initialises an empty in-memory keystore to take the root certificate.
    trust.load(null, null);
    try (java.io.InputStream in = Files.newInputStream(Path.of(args[1]))) {
      trust.setCertificateEntry("root", java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(in));
    }
    javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance("PKIX");
    tmf.init(trust);
    javax.net.ssl.SSLContext jsse = javax.net.ssl.SSLContext.getInstance("TLS");
    // No key managers, so this client has no certificate to send; null also selects the default
    // random source.
    jsse.init(null, tmf.getTrustManagers(), null);
    try (javax.net.ssl.SSLSocket s = (javax.net.ssl.SSLSocket)jsse.getSocketFactory().createSocket("127.0.0.1", Integer.parseInt(args[0]))) {
      // With SSLv2Hello enabled beside SSLv3, JSSE sends its first hello in the SSLv2 format.
      s.setEnabledProtocols(new String[] {"SSLv2Hello", "SSLv3"});
      s.setEnabledCipherSuites(new String[] {"SSL_RSA_WITH_RC4_128_SHA"});
      s.setSoTimeout(10000);
      s.getOutputStream().write("ping\n".getBytes(StandardCharsets.US_ASCII));
      s.getOutputStream().flush();
      String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine();
      // One line, "protocol suite reply", which the parent test reads back from its output file.
      System.out.println(s.getSession().getProtocol() + " " + s.getSession().getCipherSuite() + " " + line);
    }
  }

  @Test
  void jsseClientConnectsWithAnSSLv2Hello() throws Exception {
    SSLContext ctx = new SSLContext();
    ctx.importToken(identity());
    int port = serve(ctx);
    Path out = dir.resolve("jsse.txt");
    // Runs this class's main with the same java.home and classpath, giving it the port and
    // root.der; the legacy.security resource is set as the security properties file.
    Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-Djava.security.properties=" + Path.of(getClass().getResource("/legacy.security").toURI()),
        "-cp", System.getProperty("java.class.path"), SSLServerTest.class.getName(), String.valueOf(port), dir.resolve("root.der").toString())
        .redirectErrorStream(true).redirectOutput(out.toFile()).start();
    try {
      p.waitFor(30, TimeUnit.SECONDS);
    } finally {
      p.destroyForcibly();
    }
    // trim drops the trailing newline of the child's single printed line.
    assertEquals("SSLv3 SSL_RSA_WITH_RC4_128_SHA echo ping", Files.readString(out).trim());
    assertEquals(SSLSession.SSL_V_30, next().getSession().getProtocolVersion());
  }

  @Test
  void plainConnectionIsServedWhenTheContextAgrees() throws Exception {
    // The override returns true, and with plainConnections set, a connection whose first bytes are
    // no handshake is served unencrypted.
    SSLContext ctx = new SSLContext() {
      @Override
      protected boolean handlePlainConnection(Object correlator) {
        return true;
      }
    };
    ctx.plainConnections = true;
    ctx.importToken(identity());
    try (Socket c = new Socket(InetAddress.getLoopbackAddress(), serve(ctx))) {
      c.setSoTimeout(10000);
      // A plain HTTP request line stands in for a hello; it still comes back through the echo.
      c.getOutputStream().write("GET / HTTP/1.0\n".getBytes(StandardCharsets.US_ASCII));
      assertEquals("echo GET / HTTP/1.0", new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.US_ASCII)).readLine());
    }
    // The server queued an SSLSocket, not an exception, for the plain connection.
    assertInstanceOf(SSLSocket.class, next());
  }

  @Test
  void handshakeFailsWithoutACommonSuiteOrAKeyForIt() throws Exception {
    SSLContext ctx = new SSLContext();
    ctx.setEnabledCipherSuites("SSL_RSA_WITH_AES_128_CBC_SHA SSL_DHE_DSS_WITH_AES_128_CBC_SHA");
    ctx.importToken(identity());
    int port = serve(ctx);
    // 20: the client offers none of the server's suites; 22: the suite needs a DSA key the server lacks
    String[][] cases = {{"AES256-SHA", "20"}, {"DHE-DSS-AES128-SHA", "22"}};
    // Each case expects a handshake-failure alert, with the reason code from the case kept in the
    // nested SSLRuntimeException.
    for (String[] c : cases) {
      String out = sClient(port, "-cipher", c[0] + ":@SECLEVEL=0");
      assertTrue(out.contains("alert handshake failure"), out);
      SSLException e = assertInstanceOf(SSLException.class, accepted.poll(30, TimeUnit.SECONDS));
      assertEquals(SSLException.HANDSHAKE_FAILURE, e.alert);
      // e.exception holds the cause; its reason must equal the case's code, 20 or 22.
      assertEquals(Integer.parseInt(c[1]), assertInstanceOf(SSLRuntimeException.class, e.exception).reason);
    }
  }

  @Test
  void defaultContextRefusesNullAndAnonymousSuites() throws Exception {
    SSLContext ctx = new SSLContext();
    ctx.importToken(identity());
    int port = serve(ctx);
    // NULL-SHA encrypts nothing and ADH has no server authentication; both fail with reason 20,
    // the same as having no suite in common.
    for (String c : new String[] {"NULL-SHA", "ADH-AES128-SHA"}) {
      assertTrue(sClient(port, "-cipher", c + ":@SECLEVEL=0").contains("alert handshake failure"), c);
      SSLException e = assertInstanceOf(SSLException.class, accepted.poll(30, TimeUnit.SECONDS));
      assertEquals(20, assertInstanceOf(SSLRuntimeException.class, e.exception).reason);
    }
  }

  @Test
  void ephemeralDHWithADSAIdentityOrAnonymous() throws Exception {
    // a DSA key with a 160-bit q, as DSS with SHA-1 needs
    ssl.run("genpkey", "-genparam", "-algorithm", "DSA", "-pkeyopt", "dsa_paramgen_bits:1024", "-pkeyopt", "dsa_paramgen_q_bits:160", "-out", "dsap.pem");
    ssl.run("genpkey", "-paramfile", "dsap.pem", "-out", "dsa.key");
    ssl.run("req", "-new", "-key", "dsa.key", "-subj", "/CN=dsa", "-out", "dsa.csr");
    // The DSA certificate is signed by inter, with serial 99, valid 30 days.
    ssl.run("x509", "-req", "-in", "dsa.csr", "-CA", "inter.pem", "-CAkey", "inter.key", "-set_serial", "99", "-days", "30", "-out", "dsa.pem");
    ssl.run("pkcs12", "-export", "-legacy", "-in", "dsa.pem", "-inkey", "dsa.key", "-certfile", "cas.pem", "-passout", "pass:pw", "-out", "dsa.p12");
    SSLPKCS12Token token = new SSLPKCS12Token();
    token.open(ssl.read("dsa.p12"), "pw");
    SSLContext ctx = new SSLContext();
    // The DSS suite needs the DSA certificate; the anonymous suite uses none.
    ctx.setEnabledCipherSuites("SSL_DHE_DSS_WITH_AES_128_CBC_SHA SSL_DH_anon_WITH_AES_128_CBC_SHA");
    ctx.importToken(token);
    int port = serve(ctx);
    String[][] cases = {{"DHE-DSS-AES128-SHA", "SSL_DHE_DSS_WITH_AES_128_CBC_SHA"}, {"ADH-AES128-SHA", "SSL_DH_anon_WITH_AES_128_CBC_SHA"}};
    for (String[] c : cases) {
      String out = sClient(port, "-cipher", c[0] + ":@SECLEVEL=0");
      assertTrue(out.contains("Cipher is " + c[0]), out);
      assertTrue(out.contains("echo ping"), out);
      SSLSocket s = next();
      assertEquals(c[1], s.getCipherSuite());
      SSLCert mine = s.getCertificate();
      // For the anonymous suite, getCertificate is null and so is the expected value; for DSS, the
      // CN is "dsa".
      assertEquals(c[0].startsWith("ADH") ? null : "dsa", mine == null ? null : mine.subjectName().getComponent(SSLName.CN, 0));
    }
  }
}
