/*
 * Tests the LDAP client against an in-memory directory server on the loopback address. Each test
 * gets a fresh server and connection: start adds a base entry, three people, one of them holding a
 * certificate made with openssl, and a group, then opens the socket, and stop unbinds and shuts
 * the server down. The search helper reads results until nextSearchResult returns null and turns
 * each one into sorted maps. The server's access log is gathered in log, which tests poll to see
 * what actually went over the wire.
 */
package com.ibm.hod5sslight;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** LDAP against UnboundID's in-memory directory server on 127.0.0.1, with a few entries. */
class LDAPTest {
  /**
   * Suffix of the in-memory server and the base of every search here.
   */
  private static final String BASE = "dc=example,dc=com";
  /**
   * The search helper requests only these attributes, so sn and userPassword never come back, and
   * an entry lacking one of them has no key for it.
   */
  private static final String[] ATTRS = {"cn", "mail", "userCertificate;binary"};

  /**
   * Holds the key and certificate files that OpenSSLTool writes in start.
   */
  @TempDir Path dir;
  private InMemoryDirectoryServer server;
  /** The server's access log: one line per connection event, request and result. */
  private final List<String> log = new CopyOnWriteArrayList<>();
  /**
   * DER bytes of a self-signed certificate, stored on the anna entry and compared with what the
   * search returns.
   */
  private byte[] cert;
  private LDAP ldap;

  @BeforeEach
  void start() throws Exception {
    OpenSSLTool ssl = new OpenSSLTool(dir);
    ssl.root("anna", "/O=Example/CN=anna");
    cert = ssl.read("anna.der");
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
    // The server logs on its own threads, so tests poll this list; CopyOnWriteArrayList lets a
    // test stream over it while the server appends.
    config.setAccessLogHandler(new Handler() {
      public void publish(LogRecord r) { log.add(r.getMessage()); }
      public void flush() { }
      public void close() { }
    });
    server = new InMemoryDirectoryServer(config);
    // Entries are added parent first: the base, then the people and the group beneath it.
    server.add("dn: " + BASE, "objectClass: domain", "dc: example");
    // Two mail values, whose order is checked in
    // filteredSearchReturnsTheMatchingEntriesAndAttributes; the password is what the bind tests
    // send.
    server.add("dn: cn=alice," + BASE, "objectClass: inetOrgPerson", "objectClass: person", "cn: alice", "sn: Smith",
        "mail: alice@example.com", "mail: a.smith@example.com", "userPassword: wonderland");
    // Built from Entry and Attribute so the certificate goes in as raw bytes.
    server.add(new Entry("cn=anna," + BASE, new Attribute("objectClass", "inetOrgPerson", "person"),
        new Attribute("cn", "anna"), new Attribute("sn", "Jones"), new Attribute("userCertificate;binary", cert)));
    server.add("dn: cn=bob," + BASE, "objectClass: inetOrgPerson", "objectClass: person", "cn: bob", "sn: Brown",
        "mail: bob@example.com");
    // A groupOfNames without mail, so the person and mail filters below never match it.
    server.add("dn: cn=admins," + BASE, "objectClass: groupOfNames", "cn: admins", "member: cn=bob," + BASE);
    server.startListening();
    ldap = new LDAP(new Socket("127.0.0.1", server.getListenPort()));
  }

  @AfterEach
  void stop() throws IOException {
    ldap.unbind();
    // true closes the client connection still open on the server side.
    server.shutDown(true);
  }

  private static byte[] utf8(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  /** Runs a subtree search and returns DN -> (attribute -> values) of the entries found. */
  private Map<String, Map<String, Object>> search(String filter, int sizeLimit) throws IOException {
    ldap.search(BASE, LDAP.SUBTREE, sizeLimit, 0, false, filter, ATTRS);
    // TreeMap keeps DNs sorted, e.g. cn=alice, cn=anna, cn=bob, so tests can compare them as
    // lists.
    Map<String, Map<String, Object>> found = new TreeMap<>();
    for (Object[] r; (r = ldap.nextSearchResult()) != null; ) {
      Map<String, Object> attrs = new TreeMap<>();
      // r[0] is the DN; the rest come in pairs of attribute name and its values, String[] for text
      // and byte[][] for the binary attribute.
      for (int i = 1; i < r.length; i += 2) attrs.put((String) r[i], r[i + 1]);
      found.put((String) r[0], attrs);
    }
    return found;
  }

  @Test
  void bindsWithTheRightPasswordOnly() throws IOException {
    // 49 is invalidCredentials, and the same code stays readable from getResultCode afterwards.
    assertEquals(49, ldap.bind(3, "cn=alice," + BASE, utf8("looking-glass")));
    assertEquals(49, ldap.getResultCode());
    assertNotNull(ldap.getErrorMessage());
    // A failed bind leaves the connection usable for a second bind.
    assertEquals(LDAP.SUCCESS, ldap.bind(3, "cn=alice," + BASE, utf8("wonderland")));
  }

  @Test
  void filteredSearchReturnsTheMatchingEntriesAndAttributes() throws IOException {
    ldap.bind(3, "cn=alice," + BASE, utf8("wonderland"));
    // cn=a* matches alice and anna; bob fails the cn test and the group is no person.
    Map<String, Map<String, Object>> found = search("(&(objectClass=person)(cn=a*))", 0);
    assertEquals(List.of("cn=alice," + BASE, "cn=anna," + BASE), new ArrayList<>(found.keySet()));
    Map<String, Object> alice = found.get("cn=alice," + BASE);
    // alice has no certificate, so only cn and mail are present.
    assertEquals(List.of("cn", "mail"), new ArrayList<>(alice.keySet()));
    assertArrayEquals(new String[] {"alice"}, (String[]) alice.get("cn"));
    assertArrayEquals(new String[] {"alice@example.com", "a.smith@example.com"}, (String[]) alice.get("mail"));
    assertEquals(LDAP.SUCCESS, ldap.getResultCode());
  }

  @Test
  void presenceFilterFindsTheEntriesWithMail() throws IOException {
    assertEquals(List.of("cn=alice," + BASE, "cn=bob," + BASE), new ArrayList<>(search("(mail=*)", 0).keySet()));
  }

  /** A composite may open another composite; a filter with an unclosed part is refused before sending. */
  @Test
  void compositeFiltersNest() throws IOException {
    assertEquals(List.of("cn=alice," + BASE, "cn=bob," + BASE),
        new ArrayList<>(search("(&(|(cn=alice)(cn=bob))(mail=*))", 0).keySet()));
    assertEquals(List.of("cn=alice," + BASE, "cn=anna," + BASE),
        new ArrayList<>(search("(&(!(cn=bob))(objectClass=person))", 0).keySet()));
    // The last line shows the connection still serves a search after the refused filter.
    assertThrows(IllegalArgumentException.class, () -> search("(&(cn=bob)(", 0));
    assertEquals(1, search("(cn=bob)", 0).size());
  }

  /** Results of a search left unread, buffered or still to come, are skipped by the next request. */
  @Test
  void unreadResultsAreDiscarded() throws Exception {
    ldap.search(BASE, LDAP.SUBTREE, 0, 0, false, "(mail=*)", ATTRS);
    // Waits up to 100 × 50 ms = 5 s until the server has sent the search results, so the other
    // entry and the done message sit unread on the socket.
    for (int i = 0; i < 100 && !log.stream().anyMatch(l -> l.contains("SEARCH RESULT")); i++) Thread.sleep(50);
    assertEquals("cn=alice," + BASE, ldap.nextSearchResult()[0]); // bob and the end stay in the buffer
    // The 10 second limit turns a client that blocks on the leftover responses into a failure
    // instead of a hang.
    assertEquals(LDAP.SUCCESS, assertTimeoutPreemptively(Duration.ofSeconds(10),
        () -> ldap.bind(3, "cn=alice," + BASE, utf8("wonderland"))));
    assertEquals(1, search("(cn=bob)", 0).size());
  }

  @Test
  void binaryAttributeComesBackAsACertificate() throws IOException {
    // The binary attribute comes back as byte[][], one array per value.
    Object values = search("(cn=anna)", 0).get("cn=anna," + BASE).get("userCertificate;binary");
    byte[][] der = (byte[][]) values;
    assertEquals(1, der.length);
    assertArrayEquals(cert, der[0]);
    // The subject that openssl was given as /O=Example/CN=anna reads back most specific RDN first.
    assertEquals("CN=anna,O=Example", new SSLCert(der[0], null).subjectName().toString());
  }

  /** A referral entry in the subtree comes back as its URLs; a base below it ends in result code 10. */
  @Test
  void referrals() throws Exception {
    server.add("dn: ou=remote," + BASE, "objectClass: referral", "objectClass: extensibleObject", "ou: remote",
        "ref: ldap://other.example.com/ou=remote," + BASE);
    // A null attribute list is passed, so no attribute names are requested.
    ldap.search(BASE, LDAP.SUBTREE, 0, 0, false, "(ou=*)", null);
    // A search reference comes back as a String[] of URLs instead of a DN followed by pairs.
    assertArrayEquals(new String[] {"ldap://other.example.com/ou=remote," + BASE}, ldap.nextSearchResult());
    assertNull(ldap.nextSearchResult());
    // A base below the referral entry: the search returns no entries, only result code 10 with the
    // matched DN and a referral URL that carries port 389 and the full requested DN.
    ldap.search("cn=x,ou=remote," + BASE, LDAP.BASE, 0, 0, false, "(cn=*)", null);
    assertNull(ldap.nextSearchResult());
    assertEquals(10, ldap.getResultCode());
    assertEquals("ou=remote," + BASE, ldap.getMatchedDN());
    assertArrayEquals(new String[] {"ldap://other.example.com:389/cn=x,ou=remote," + BASE}, ldap.getReferral());
  }

  @Test
  void serverSeesTheUnbind() throws Exception {
    ldap.bind(3, "cn=alice," + BASE, utf8("wonderland"));
    ldap.unbind();
    // Waits for the server to log the disconnect, which follows the unbind.
    for (int i = 0; i < 100 && !log.stream().anyMatch(l -> l.contains("DISCONNECT")); i++) Thread.sleep(50);
    // The bind took message id 1, so the unbind must carry id 2.
    assertTrue(log.stream().anyMatch(l -> l.contains("UNBIND REQUEST") && l.endsWith("msgID=2")), log.toString());
  }

  /** A size limit past 127 goes out as a positive INTEGER; the unbind after 127 requests has no id 0. */
  @Test
  void limitsAndIdsPast127() throws Exception {
    for (int i = 0; i < 130; i++)
      server.add("dn: cn=user" + i + "," + BASE, "objectClass: person", "cn: user" + i, "sn: User");
    // 129 is 0x81, whose top bit set means the INTEGER needs two content bytes, 00 81; the server
    // returns 129 of the 130 user entries and then result code 4.
    assertEquals(129, search("(cn=user*)", 129).size());
    assertEquals(4, ldap.getResultCode()); // sizeLimitExceeded
    // The search used id 1 and these 126 binds take ids 2 to 127, so the unbind gets id 128, 0x80,
    // again past the one-byte positive range.
    for (int i = 2; i < 128; i++) ldap.bind(3, "cn=alice," + BASE, utf8("wonderland"));
    assertEquals(LDAP.SUCCESS, ldap.getResultCode());
    ldap.unbind();
    for (int i = 0; i < 100 && !log.stream().anyMatch(l -> l.contains("DISCONNECT")); i++) Thread.sleep(50);
    List<String> unbind = log.stream().filter(l -> l.contains("UNBIND REQUEST")).toList();
    assertEquals(1, unbind.size(), log.toString());
    assertFalse(unbind.get(0).endsWith("msgID=0"), unbind.get(0));
  }
}
