package com.ibm.hod5sslight;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Test helper: runs the openssl command in a folder and makes RSA 1024 keys and certificates
 * there. For a name n: n.key (PKCS#8 PEM), n.key.der (DER as openssl pkey writes it: PKCS#1 for
 * RSA), n.pem and n.der (certificate).
 */
final class OpenSSLTool {
  final Path dir;
  private int serial = 0x1000;

  OpenSSLTool(Path dir) {
    this.dir = dir;
  }

  /** Runs openssl with args in the folder and returns what it prints; fails on a non-zero exit. */
  String run(String... args) throws IOException, InterruptedException {
    String[] cmd = new String[args.length + 1];
    cmd[0] = "openssl";
    System.arraycopy(args, 0, cmd, 1, args.length);
    Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (p.waitFor() != 0) throw new IOException(String.join(" ", cmd) + ": " + out);
    return out;
  }

  /** Makes the key pair n.key / n.key.der. */
  void key(String n) throws IOException, InterruptedException {
    run("genpkey", "-algorithm", "RSA", "-pkeyopt", "rsa_keygen_bits:1024", "-out", n + ".key");
    run("pkey", "-in", n + ".key", "-outform", "DER", "-out", n + ".key.der");
  }

  /** Makes a key and a self-signed CA certificate for subject (e.g. "/C=US/O=Test/CN=Root"). */
  void root(String n, String subject) throws IOException, InterruptedException {
    key(n);
    run("req", "-x509", "-new", "-key", n + ".key", "-subj", subject, "-days", "30",
        "-set_serial", String.valueOf(serial++), "-out", n + ".pem");
    run("x509", "-in", n + ".pem", "-outform", "DER", "-out", n + ".der");
  }

  /**
   * Makes a key and a certificate for subject signed by issuer's key; ext holds extension lines
   * (e.g. "basicConstraints=critical,CA:TRUE") or is null.
   */
  void cert(String n, String subject, String issuer, String ext) throws IOException, InterruptedException {
    key(n);
    run("req", "-new", "-key", n + ".key", "-subj", subject, "-out", n + ".csr");
    Files.writeString(dir.resolve(n + ".ext"), ext == null ? "" : ext + "\n");
    run("x509", "-req", "-in", n + ".csr", "-CA", issuer + ".pem", "-CAkey", issuer + ".key",
        "-set_serial", String.valueOf(serial++), "-days", "30", "-extfile", n + ".ext", "-out", n + ".pem");
    run("x509", "-in", n + ".pem", "-outform", "DER", "-out", n + ".der");
  }

  /** Root CA "root", intermediate CA "inter" signed by it and leaf "leaf" signed by "inter". */
  OpenSSLTool chain() throws IOException, InterruptedException {
    root("root", "/C=US/O=Test, Inc./CN=Test Root CA");
    cert("inter", "/C=US/O=Test Org/OU=Issuing/CN=Test Intermediate CA", "root",
        "basicConstraints=critical,CA:TRUE\nkeyUsage=keyCertSign,cRLSign");
    cert("leaf", "/C=US/O=Test Org/CN=localhost", "inter", "basicConstraints=CA:FALSE\nsubjectAltName=DNS:localhost");
    return this;
  }

  /**
   * Revokes the certificates named in revoked with issuer's key, then makes the CRL n.der with
   * {@code openssl ca -gencrl} plus opts; each CRL of an issuer gets the next CRL number.
   */
  byte[] crl(String n, String issuer, String[] revoked, String... opts) throws IOException, InterruptedException {
    String db = issuer + "-ca/", cnf = db + "ca.cnf";
    if (!Files.exists(dir.resolve(cnf))) {
      Files.createDirectories(dir.resolve(db));
      Files.writeString(dir.resolve(db + "index.txt"), "");
      Files.writeString(dir.resolve(db + "crlnumber"), "01\n");
      Files.writeString(dir.resolve(cnf), "[ca]\ndefault_ca=d\n[d]\ndatabase=" + db + "index.txt\ncrlnumber=" + db
          + "crlnumber\ndefault_md=sha256\ndefault_crl_days=7\n");
    }
    for (String r : revoked)
      run("ca", "-config", cnf, "-keyfile", issuer + ".key", "-cert", issuer + ".pem", "-revoke", r + ".pem");
    String[] args = {"ca", "-config", cnf, "-keyfile", issuer + ".key", "-cert", issuer + ".pem", "-gencrl", "-out", n + ".pem"};
    String[] all = new String[args.length + opts.length];
    System.arraycopy(args, 0, all, 0, args.length);
    System.arraycopy(opts, 0, all, args.length, opts.length);
    run(all);
    run("crl", "-in", n + ".pem", "-outform", "DER", "-out", n + ".der");
    return read(n + ".der");
  }

  byte[] read(String file) throws IOException {
    return Files.readAllBytes(dir.resolve(file));
  }
}
