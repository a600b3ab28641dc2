/*
 * Checks the certificate extension readers against openssl. A root and a leaf carrying the
 * extensions in EXT are made once for the class. Each decoded value is turned back into openssl's
 * text form and compared with what openssl x509 -text prints. shown parses that printout into
 * header-to-lines entries, and names renders GeneralNames as openssl does, so the assertions
 * compare strings. A second test checks that extension equality follows the DER value, including
 * for extensions built by the library's constructors.
 */
package com.ibm.hod5sslight;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The X.509 extension readers of a certificate made by openssl, against what openssl x509 -text shows. */
class ExtensionTest {
  @TempDir
  static Path dir;
  static OpenSSLTool ssl;

  /**
   * openssl extension config for the leaf. The sections after the extension lines hold the
   * directory names, the second CRL point and the policy that those lines refer to by name.
   */
  static final String EXT = "basicConstraints=critical,CA:TRUE,pathlen:2\n"
      + "keyUsage=critical,digitalSignature,keyEncipherment,keyCertSign,decipherOnly\n"
      + "extendedKeyUsage=serverAuth,clientAuth,1.2.3.4\n"
      + "subjectAltName=DNS:localhost,DNS:www.example.com,email:a@example.com,URI:http://example.com/x,IP:127.0.0.1,dirName:dn\n"
      + "crlDistributionPoints=URI:http://crl.example.com/root.crl,dp2\n"
      + "certificatePolicies=@pol,1.2.3.5\n"
      + "authorityKeyIdentifier=keyid\nsubjectKeyIdentifier=hash\n"
      + "authorityInfoAccess=OCSP;URI:http://ocsp.example.com/,caIssuers;URI:http://ca.example.com/root.cer,1.2.3.6;IP:10.1.2.3,1.2.3.7;dirName:aia\n"
      + "nsComment=hello\n"
      + "[dn]\nC=DE\nCN=Dir Name\n[aia]\nCN=OCSP Dir\n[dp2]\nreasons=keyCompromise,CACompromise\nCRLissuer=dirName:dn\n"
      + "[pol]\npolicyIdentifier=1.2.3.4.5\nCPS.1=http://cps.example.com/\nuserNotice.1=@notice\n"
      + "[notice]\nexplicitText=\"Explicit text\"\norganization=\"Org Name\"\nnoticeNumbers=1,2,3";

  @BeforeAll
  static void makeCerts() throws Exception {
    ssl = new OpenSSLTool(dir);
    ssl.root("root", "/C=US/O=Test/CN=Root");
    // cert refers to the root by name, so the root is made first.
    ssl.cert("leaf", "/C=US/O=Test/CN=leaf", "root", EXT);
  }

  // the value lines under each extension header of openssl x509 -text for n.pem, keyed by the header
  static Map<String, List<String>> shown(OpenSSLTool ssl, String n) throws Exception {
    // A LinkedHashMap keeps the headers in the order openssl prints them.
    Map<String, List<String>> m = new java.util.LinkedHashMap<>();
    List<String> cur = null;
    boolean in = false;
    for (String line : ssl.run("x509", "-in", n + ".pem", "-noout", "-text").split("\n")) {
      // Extension headers are indented 12 spaces and their values deeper. After the extensions
      // start, a non-blank line at indent 8 or less ends the section.
      int indent = line.length() - line.stripLeading().length();
      if (line.isBlank()) continue;
      if (in && indent <= 8) break;
      // A header line starts a new list, and deeper lines go into the current header's list. in
      // turns on only after the "X509v3 extensions:" line, so that line is neither a header nor a
      // value.
      if (in && indent == 12) m.put(line.trim(), cur = new ArrayList<>());
      else if (in) cur.add(line.trim());
      in |= line.contains("X509v3 extensions:");
    }
    return m;
  }

  /**
   * Matches by prefix because a header may end in ": critical". Throws an AssertionError when
   * openssl showed no such extension.
   */
  static List<String> get(Map<String, List<String>> m, String header) {
    for (Map.Entry<String, List<String>> e : m.entrySet()) if (e.getKey().startsWith(header)) return e.getValue();
    throw new AssertionError(header + " not shown");
  }

  private static String hex(byte[] b) {
    return ASN1.toHex(b, 0, b.length);
  }

  @Test
  void readersReturnWhatOpenSSLShows() throws Exception {
    SSLCert leaf = new SSLCert(ssl.read("leaf.der"), "leaf");
    Map<String, List<String>> shown = shown(ssl, "leaf");
    // The reader must find exactly as many extensions as openssl prints.
    assertEquals(shown.size(), leaf.extensions().length);
    assertTrue(shown.containsKey("X509v3 Basic Constraints: critical"));

    XBasicConstraints bc = (XBasicConstraints) leaf.extension("2.5.29.19");
    assertTrue(bc.isCritical());
    // Rebuilds openssl's "CA:TRUE, pathlen:2" from the decoded fields.
    assertEquals(get(shown, "X509v3 Basic Constraints").get(0), "CA:" + (bc.isCA() ? "TRUE" : "FALSE") + ", pathlen:" + bc.pathLimit());

    Map<String, Integer> kuNames = Map.of("Digital Signature", XKeyUsage.DIGITAL_SIGNATURE, "Non Repudiation",
        XKeyUsage.NON_REPUDIATION, "Key Encipherment", XKeyUsage.KEY_ENCIPHERMENT, "Data Encipherment",
        XKeyUsage.DATA_ENCIPHERMENT, "Key Agreement", XKeyUsage.KEY_AGREEMENT, "Certificate Sign",
        XKeyUsage.KEY_CERT_SIGN, "CRL Sign", XKeyUsage.CRL_SIGN, "Encipher Only", XKeyUsage.ENCIPHER_ONLY,
        "Decipher Only", XKeyUsage.DECIPHER_ONLY);
    int bits = 0;
    // Maps each printed usage name to its XKeyUsage bit and ORs the bits together. For this leaf
    // that is digital signature, key encipherment, certificate sign and decipher only.
    for (String u : get(shown, "X509v3 Key Usage").get(0).split(", ")) bits |= kuNames.get(u);
    assertEquals(bits, ((XKeyUsage) leaf.extension("2.5.29.15")).keyUsage());

    XExtKeyUsage eku = (XExtKeyUsage) leaf.extension("2.5.29.37");
    assertEquals(get(shown, "X509v3 Extended Key Usage").get(0), String.join(", ", eku.keyPurposes())
        .replace(XExtKeyUsage.SERVER_AUTH, "TLS Web Server Authentication")
        .replace(XExtKeyUsage.CLIENT_AUTH, "TLS Web Client Authentication"));
    assertTrue(eku.keyPurpose(XExtKeyUsage.CLIENT_AUTH));
    assertFalse(eku.keyPurpose(XExtKeyUsage.CODE_SIGNING));

    XAltName san = (XAltName) leaf.extension("2.5.29.17");
    assertEquals(get(shown, "X509v3 Subject Alternative Name").get(0), names(san.names()));
    // name(type, index) counts from 0 within one type, so index 1 is the second DNS name.
    assertEquals("www.example.com", san.name(XAltName.DNS_NAME, 1));

    XCRLDist.Point[] points = ((XCRLDist) leaf.extension("2.5.29.31")).distPoints();
    assertEquals(2, points.length);
    // openssl prints "Full Name:" and then the names of the first point.
    assertEquals(List.of("Full Name:", names(points[0].distPointFullNames())), get(shown, "X509v3 CRL Distribution Points").subList(0, 2));
    // The first point has no reasons, which reads as 0. The second point carries the two reasons
    // set in dp2.
    assertEquals(0, points[0].reasons());
    assertEquals(XCRLDist.Point.KEY_COMPROMISE | XCRLDist.Point.CA_COMPROMISE, points[1].reasons());
    // crlIssuer is read as type and value pairs, so element 1 is the directory name from [dn], the
    // same one the SAN holds.
    assertEquals(san.name(XAltName.DIRECTORY_NAME, 0), points[1].crlIssuer()[1]);

    XPolicyInfo pi = (XPolicyInfo) leaf.extension("2.5.29.32");
    List<String> policies = new ArrayList<>();
    // Builds openssl's policy text: a Policy line for each policy, then a CPS line, or else the
    // user notice lines in openssl's order. Arrays.toString gives "[1, 2, 3]", and the brackets
    // are removed.
    for (int p = 0; p < pi.policies(); p++) {
      policies.add("Policy: " + pi.policy(p));
      if (pi.qualifiers(p) != null)
        for (XPolicyInfo.Qualifier q : pi.qualifiers(p))
          if (q.cpsUri() != null) policies.add("CPS: " + q.cpsUri());
          else {
            policies.addAll(List.of("User Notice:", "Organization: " + q.noticeOrg(), "Numbers: "
                + java.util.Arrays.toString(q.noticeNumbers()).replaceAll("[\\[\\]]", ""), "Explicit Text: " + q.explicitText()));
          }
    }
    assertEquals(get(shown, "X509v3 Certificate Policies"), policies);

    // The authority key identifier value wraps the key id, so only its end must equal the printed
    // hex.
    assertTrue(hex(leaf.extension("2.5.29.35").value()).endsWith(get(shown, "X509v3 Authority Key Identifier").get(0).replace(":", "")));
    // The subject key identifier value is an OCTET STRING: tag 04, length 0x14 (20 bytes), then
    // the key id.
    assertEquals("0414" + get(shown, "X509v3 Subject Key Identifier").get(0).replace(":", ""), hex(leaf.extension("2.5.29.14").value()));

    XAuthorityInfoAccess aia = (XAuthorityInfoAccess) leaf.extension("1.3.6.1.5.5.7.1.1");
    // openssl prints each access description as method, then type, then value. infoAccess looks up
    // a value by the method constant or its OID string, and a directory name is printed with a
    // leading slash.
    assertEquals(get(shown, "Authority Information Access"), List.of("OCSP - URI:" + aia.infoAccess(XAuthorityInfoAccess.OCSP),
        "CA Issuers - URI:" + aia.infoAccess(XAuthorityInfoAccess.CA_ISSUERS), "1.2.3.6 - IP Address:"
        + aia.infoAccess("1.2.3.6"), "1.2.3.7 - DirName:/" + aia.infoAccess("1.2.3.7")));

    // an extension without a reader prints its OID and DER value (IA5String "hello")
    Extension comment = leaf.extension("2.16.840.1.113730.1.13");
    assertEquals(List.of("hello"), get(shown, "Netscape Comment"));
    // An extension with no reader prints as its OID, then "ASN#", then the hex of its DER value.
    assertEquals("2.16.840.1.113730.1.13: ASN#160568656C6C6F", comment.toString());
    assertTrue(leaf.toString().contains("\n    2.16.840.1.113730.1.13: ASN#160568656C6C6F\n"));
    // openssl prints the colon-separated fingerprint after '='. The certificate's toString must
    // show the same text on its MD5-hash line.
    String md5 = ssl.run("x509", "-in", "leaf.pem", "-noout", "-fingerprint", "-md5").trim();
    assertTrue(leaf.toString().contains("\n  MD5-hash:   " + md5.substring(md5.indexOf('=') + 1) + "\n"), leaf.toString());
  }

  // GeneralNames the way openssl prints them
  private static String names(Object[] n) {
    StringBuilder s = new StringBuilder();
    // n holds type and value pairs, so i steps by 2. Directory names come as comma-separated RDNs,
    // which are reversed and joined with slashes to match openssl.
    for (int i = 0; i < n.length; i += 2) {
      String v = n[i + 1].toString();
      if (n[i] == XAltName.DIRECTORY_NAME) {
        List<String> rdns = new ArrayList<>(List.of(v.split(",")));
        java.util.Collections.reverse(rdns);
        v = "/" + String.join("/", rdns);
      }
      // The prefix is looked up by the type constant. Every name after the first is preceded by ",
      // ".
      s.append(s.length() > 0 ? ", " : "").append(Map.of(XAltName.DNS_NAME, "DNS:", XAltName.RFC822_NAME, "email:",
          XAltName.URI_NAME, "URI:", XAltName.IPADDR_NAME, "IP Address:", XAltName.DIRECTORY_NAME, "DirName:").get(n[i])).append(v);
    }
    return s.toString();
  }

  @Test
  void equalExtensionsHaveTheSameEncoding() throws Exception {
    // Two decodings of the same certificate must be equal. A library-built XBasicConstraints with
    // path length 2 matches the leaf in both equals and value bytes, and one with 3 does not.
    Extension leafBC = new SSLCert(ssl.read("leaf.der"), "leaf").extension("2.5.29.19");
    Extension rootBC = new SSLCert(ssl.read("root.der"), "root").extension("2.5.29.19");
    assertTrue(leafBC.equals(new SSLCert(ssl.read("leaf.der"), "again").extension("2.5.29.19")));
    // built by the library: the same DER as openssl's
    assertTrue(leafBC.equals(new XBasicConstraints(true, true, 2)));
    assertArrayEquals(leafBC.value(), new XBasicConstraints(true, true, 2).value());
    assertFalse(leafBC.equals(new XBasicConstraints(true, true, 3)));
    // the root's is shorter (no path length)
    assertFalse(leafBC.equals(rootBC));
    // Both directions are checked, so equality must fail whichever side has the longer value.
    assertFalse(rootBC.equals(leafBC));
    // the points of a decoded extension build it again
    XCRLDist crl = (XCRLDist) new SSLCert(ssl.read("leaf.der"), "leaf").extension("2.5.29.31");
    // An XCRLDist built from the decoded points and not marked critical, like the leaf's, must
    // equal the decoded extension.
    assertTrue(crl.equals(new XCRLDist(false, crl.distPoints())));
  }
}
