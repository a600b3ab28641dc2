/*
 * Runs SSLSocket handshakes against local servers: openssl s_server processes limited to TLS 1.0,
 * and a JSSE server started as a child JVM from this class's main. Certificates are made once;
 * each test starts its own servers on free loopback ports, and @AfterEach kills them. trusting
 * builds a client context that imports a PKCS#7 token holding only root, so a server's chain is
 * checked up to root. Each test checks what the server sends back: the s_server -www page names
 * the cipher and whether the session was reused, and the JSSE server echoes the protocol, the
 * suite and the client's line.
 */
package com.ibm.hod5sslight;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Client connections (SSLSocket, SSLClient) to openssl s_server and to the JDK's JSSE server on 127.0.0.1. */
class SSLClientTest {
  @TempDir
  static Path dir;
  static OpenSSLTool ssl;
  /**
   * JUnit makes a new instance for each test, so this list holds only the servers of the running
   * test.
   */
  final List<Process> servers = new ArrayList<>();

  /** root -> inter -> leaf (CN=localhost) for the servers, and a client certificate issued by root. */
  @BeforeAll
  static void certificates() throws Exception {
    ssl = new OpenSSLTool(dir).chain();
    // -nocrl gives a PKCS#7 bundle holding only the root certificate.
    ssl.run("crl2pkcs7", "-nocrl", "-certfile", "root.pem", "-out", "trust.p7");
    ssl.cert("cli", "/CN=client", "root", null);
    // cli.p12 uses the password "pw" that authenticatesWithAPKCS12Identity passes to open, and it
    // carries root along with the client certificate.
    ssl.run("pkcs12", "-export", "-legacy", "-in", "cli.pem", "-inkey", "cli.key", "-certfile", "root.pem",
        "-passout", "pass:pw", "-out", "cli.p12");
  }

  @AfterEach
  void stop() {
    for (Process p : servers) p.destroyForcibly();
  }

  /** A context trusting root through a PKCS#7 token; handshakes end within 10 seconds. */
  static SSLContext trusting() throws Exception {
    return trusting(new SSLContext());
  }

  static SSLContext trusting(SSLContext ctx) throws Exception {
    ctx.setTimeout(SSLContext.CONNECT_TIMEOUT, 10);
    SSLPKCS7Token trust = new SSLPKCS7Token();
    trust.open(ssl.read("trust.p7"));
    ctx.importToken(trust);
    return ctx;
  }

  static int freePort() throws Exception {
    // Port 0 lets the system pick a port; the socket closes on return so that the server can bind
    // it.
    try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return free.getLocalPort();
    }
  }

  /** Starts openssl s_server on a free port, stopped after the test; returns the port. */
  int sServer(String... args) throws Exception {
    int port = freePort();
    servers.add(sServer(dir, port, args));
    return port;
  }

  /** Starts openssl s_server -tls1 -www with args in dir on port; waits for ACCEPT. */
  static Process sServer(Path dir, int port, String... args) throws Exception {
    List<String> cmd = new ArrayList<>(List.of("openssl", "s_server", "-accept", "127.0.0.1:" + port, "-tls1", "-www"));
    cmd.addAll(List.of(args));
    Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
    BufferedReader log = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
    // Reads the merged output until a line starting with ACCEPT, so a client never connects before
    // the server listens; if the process ends first, readLine returns null and the loop stops.
    for (String line; (line = log.readLine()) != null && !line.startsWith("ACCEPT"); );
    return p;
  }

  /** Sends a GET through s and returns the whole reply. */
  static String get(SSLSocket s) throws Exception {
    // Bounds each read at 10 seconds, so a server that stops answering fails the test instead of
    // hanging.
    s.setSoTimeout(10000);
    s.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
    s.getOutputStream().flush();
    // readAllBytes returns only when the server closes the connection, which s_server -www does
    // after the page of an HTTP/1.0 request.
    String page = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    s.close();
    return page;
  }

  static final String[] LEAF = {"-cert", "leaf.pem", "-key", "leaf.key", "-cert_chain", "inter.pem"};

  @Test
  void connectsToOpenSSL() throws Exception {
    // @SECLEVEL=0 lets openssl accept the NULL and anonymous suites listed before it.
    int port = sServer(cat(LEAF, "-cipher", "AES128-SHA:DHE-RSA-AES128-SHA:ADH-AES128-SHA:NULL-SHA:@SECLEVEL=0"));
    // Each pair is the suite name SSLSocket uses and the name openssl prints on its page.
    String[][] suites = {
      {"SSL_RSA_WITH_AES_128_CBC_SHA", "AES128-SHA"},
      {"SSL_DHE_RSA_WITH_AES_128_CBC_SHA", "DHE-RSA-AES128-SHA"},
      {"SSL_DH_anon_WITH_AES_128_CBC_SHA", "ADH-AES128-SHA"},
      {"SSL_RSA_WITH_NULL_SHA", "NULL-SHA"}};
    for (String[] suite : suites) {
      // the anonymous suite is accepted only with this hook overridden
      SSLContext ctx = trusting(new SSLContext() {
        @Override
        protected boolean handleNoPeerAuthentication(Object correlator) {
          return true;
        }
      });
      ctx.setEnabledCipherSuites(suite[0]);
      // The constructor performs the handshake, so any failure is thrown here.
      SSLSocket s = new SSLSocket("127.0.0.1", port, ctx, SSLSocket.CLIENT, null);
      assertEquals(suite[0], s.getCipherSuite());
      // An anonymous suite sends no server certificate.
      if (suite[1].startsWith("ADH")) assertNull(s.getPeerCertificate());
      else assertEquals("localhost", s.getPeerCertificate().subjectName().getComponent(SSLName.CN, 0));
      String page = get(s);
      assertTrue(page.contains("Cipher is " + suite[1]), page);
    }
    // with the default hooks the anonymous suite is refused
    SSLContext ctx = trusting();
    ctx.setEnabledCipherSuites("SSL_DH_anon_WITH_AES_128_CBC_SHA");
    SSLException e = assertThrows(SSLException.class, () -> new SSLSocket("127.0.0.1", port, ctx, SSLSocket.CLIENT, null));
    assertEquals(SSLException.HANDSHAKE_FAILURE, e.alert, e.getMessage());
  }

  @Test
  void resumesTheSessionOnTheSameContext() throws Exception {
    int port = sServer(cat(LEAF, "-cipher", "AES128-SHA:@SECLEVEL=0"));
    SSLContext ctx = trusting();
    SSLSocket first = new SSLSocket("127.0.0.1", port, ctx, SSLSocket.CLIENT, null);
    // The session cache belongs to ctx, so the second socket on the same context can resume this
    // session.
    byte[] id = first.getSession().getSessionId();
    String page = get(first);
    assertTrue(page.contains("New, "), page);
    // a connected socket wrapped the second time
    SSLSocket second = new SSLSocket(new Socket("127.0.0.1", port), false, ctx, SSLSocket.CLIENT, null);
    // Resumption keeps the session id and still yields the server certificate from the first
    // handshake.
    assertEquals(1, second.getSession().getResumeCount());
    assertArrayEquals(id, second.getSession().getSessionId());
    assertEquals("localhost", second.getPeerCertificate().subjectName().getComponent(SSLName.CN, 0));
    assertTrue(get(second).contains("Reused, "));
  }

  @Test
  void closingASessionWaitsForTheCacheLock() throws Exception {
    SSLSession session = new SSLSession(0, InetAddress.getLoopbackAddress(), 0, 60000);
    Thread closer = new Thread(session::close);
    // close must wait on this monitor: the loop spins until the closer is BLOCKED, and then the
    // lock is released. If close finished without the lock, the thread would already be dead and
    // the assertion would fail.
    synchronized (SSLSession.class) { // held as install, allocate and setCacheSize hold it
      closer.start();
      while (closer.isAlive() && closer.getState() != Thread.State.BLOCKED) Thread.onSpinWait();
      assertTrue(closer.isAlive());
    }
    closer.join();
  }

  @Test
  void authenticatesWithAPKCS12Identity() throws Exception {
    // -Verify 1 makes the server demand a client certificate and check it against root.pem.
    int port = sServer(cat(LEAF, "-cipher", "AES128-SHA:@SECLEVEL=0", "-Verify", "1", "-CAfile", "root.pem"));
    SSLContext ctx = trusting();
    SSLPKCS12Token id = new SSLPKCS12Token();
    id.open(ssl.read("cli.p12"), "pw");
    ctx.importToken(id);
    SSLSocket s = new SSLSocket("127.0.0.1", port, ctx, SSLSocket.CLIENT, null);
    assertEquals("client", s.getCertificate().subjectName().getComponent(SSLName.CN, 0));
    String page = get(s);
    assertTrue(page.contains("Subject: CN=client"), page);
  }

  @Test
  void refusesAnUntrustedServerAndAServerWithoutACommonSuite() throws Exception {
    int port = sServer(cat(LEAF, "-cipher", "AES128-SHA:@SECLEVEL=0"));
    // nothing trusts root: handlePeerCertificate refuses, the client sends an unknown CA alert
    SSLException e = assertThrows(SSLException.class, () -> new SSLSocket("127.0.0.1", port, new SSLContext(), SSLSocket.CLIENT, null));
    assertEquals(SSLException.ALERT, e.reason, e.getMessage());
    assertEquals(SSLException.UNKNOWN_CA, e.alert, e.getMessage());

    SSLContext ctx = trusting();
    // The server offers only AES128-SHA, so a client offering only AES 256 gets the server's
    // handshake_failure alert, reported as PEER_ALERT.
    ctx.setEnabledCipherSuites("SSL_RSA_WITH_AES_256_CBC_SHA");
    e = assertThrows(SSLException.class, () -> new SSLSocket("127.0.0.1", port, ctx, SSLSocket.CLIENT, null));
    assertEquals(SSLException.PEER_ALERT, e.reason, e.getMessage());
    assertEquals(SSLException.HANDSHAKE_FAILURE, e.alert, e.getMessage());
  }

  @Test
  void aRefusedRenegotiationEndsTheConnection() throws Exception {
    // OpenSSL 3 answers a client's renegotiation with a no_renegotiation warning
    int port = sServer(cat(LEAF, "-cipher", "AES128-SHA:@SECLEVEL=0", "-legacy_renegotiation"));
    SSLSocket s = new SSLSocket("127.0.0.1", port, trusting(), SSLSocket.CLIENT, null);
    // setContext on the connected socket must fail with an SSLException, and within 20 seconds
    // rather than waiting on a reply that never comes.
    assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(SSLException.class, () -> s.setContext(trusting())));
  }

  /**
   * The JSSE server: SSL 3.0 and TLS 1.0 with every suite the JDK has, allowed again by
   * legacy.security. Prints its port, then answers each connection's line with the protocol and suite.
   * It ends when its input closes, so it does not outlive the test's JVM.
   */
  public static void main(String[] args) throws Exception {
    Thread watch = new Thread(() -> {
      try {
        while (System.in.read() >= 0);
      } catch (java.io.IOException e) {
      }
      System.exit(0);
    });
    watch.setDaemon(true);
    watch.start();
    // Loads the PKCS#12 file named by args[0] with the password "pw" that the test gives to
    // -passout.
    javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
    java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
    try (java.io.InputStream in = new java.io.FileInputStream(args[0])) {
      ks.load(in, "pw".toCharArray());
    }
    kmf.init(ks, "pw".toCharArray());
    javax.net.ssl.SSLContext jsse = javax.net.ssl.SSLContext.getInstance("TLS");
    // Null trust managers and random mean the JDK defaults; the server does not ask for a client
    // certificate.
    jsse.init(kmf.getKeyManagers(), null, null);
    javax.net.ssl.SSLServerSocket server =
        (javax.net.ssl.SSLServerSocket)jsse.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
    server.setEnabledProtocols(new String[] {"SSLv3", "TLSv1"});
    // Enables every supported suite, including those that are off by default.
    server.setEnabledCipherSuites(server.getSupportedCipherSuites());
    // The test reads the first output line as the port, so nothing may print before it.
    System.out.println(server.getLocalPort());
    System.out.flush();
    while (true) {
      try (javax.net.ssl.SSLSocket s = (javax.net.ssl.SSLSocket)server.accept()) {
        // One line is read and answered, then try-with-resources closes the socket, which ends the
        // client's readAllBytes.
        String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
        s.getOutputStream().write((s.getSession().getProtocol() + " " + s.getSession().getCipherSuite() + " " + line)
            .getBytes(StandardCharsets.UTF_8));
      } catch (java.io.IOException e) {
        // A failed connection is printed and the loop goes on serving.
        System.out.println(e);
      }
    }
  }

  @Test
  void connectsToJSSEWithLegacySuites() throws Exception {
    ssl.run("pkcs12", "-export", "-in", "leaf.pem", "-inkey", "leaf.key", "-certfile", "inter.pem",
        "-passout", "pass:pw", "-out", "leaf.p12");
    // Same java binary and classpath as the test, with legacy.security from the test resources
    // loaded through java.security.properties.
    Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-Djava.security.properties=" + Path.of(getClass().getResource("/legacy.security").toURI()),
        "-cp", System.getProperty("java.class.path"), SSLClientTest.class.getName(), dir.resolve("leaf.p12").toString())
        .redirectErrorStream(true).start();
    servers.add(p);
    BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
    // Blocks until the child prints its port; stderr is merged in, so any earlier line there would
    // break parsing.
    int port = Integer.parseInt(out.readLine().trim());
    String[][] cases = {
      {"SSLv3", "SSL_RSA_WITH_RC4_128_MD5"},
      {"SSLv3", "SSL_RSA_WITH_DES_CBC_SHA"},
      {"TLSv1", "SSL_RSA_WITH_3DES_EDE_CBC_SHA"},
      {"TLSv1", "SSL_RSA_WITH_RC4_128_SHA"}};
    for (String[] c : cases) {
      SSLContext ctx = trusting();
      // True for the TLSv1 cases and false for SSLv3; the reply names the protocol the server
      // negotiated, which checks this choice.
      ctx.SSLv31 = c[0].equals("TLSv1");
      ctx.setEnabledCipherSuites(c[1]);
      SSLSocket s = new SSLSocket("127.0.0.1", port, ctx, SSLSocket.CLIENT, null);
      assertEquals(c[1], s.getCipherSuite());
      s.setSoTimeout(10000);
      s.getOutputStream().write("hello\n".getBytes(StandardCharsets.US_ASCII));
      s.getOutputStream().flush();
      assertEquals(c[0] + " " + c[1] + " hello", new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
      s.close();
    }
  }

  static String[] cat(String[] a, String... b) {
    String[] r = new String[a.length + b.length];
    System.arraycopy(a, 0, r, 0, a.length);
    System.arraycopy(b, 0, r, a.length, b.length);
    return r;
  }
}
