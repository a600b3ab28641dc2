/* Stand-in for Windows CryptoAPI: the native library "mscapi" (stubs/src/main/c/mscapi.c) hands each
 * call of MSCAPI here. The certificate stores, key containers and keys live in memory for the life of
 * the JVM; key generation, signing and random bytes use the JDK's crypto. Replies use the layouts
 * SSLMSCAPIToken parses: little-endian 4-byte counts and lengths, an item is its length and bytes,
 * length 0 standing for null. */
package com.ibm.sslite.nat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MSCAPIStore {
  /** The providers and their CryptoAPI provider types (PROV_RSA_FULL, PROV_RSA_SCHANNEL, PROV_RSA_AES). */
  static final String[] PROVIDERS = {"Stand-in RSA Full Provider", "Stand-in RSA SChannel Provider",
                                     "Stand-in RSA AES Provider"};
  static final int[] TYPES = {1, 12, 24};

  /** DigestInfo prefixes (PKCS#1) of CALG_MD5, CALG_SHA1 and CALG_SHA_256 hashes. */
  static final byte[] MD5_INFO = {0x30, 0x20, 0x30, 0x0c, 0x06, 0x08, 0x2a, (byte)0x86, 0x48, (byte)0x86,
                                  (byte)0xf7, 0x0d, 0x02, 0x05, 0x05, 0x00, 0x04, 0x10};
  static final byte[] SHA1_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05,
                                   0x00, 0x04, 0x14};
  static final byte[] SHA256_INFO = {0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte)0x86, 0x48, 0x01, 0x65, 0x03,
                                     0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};

  /** A key held in a provider's key container. */
  static final class Key {
    String provider, container;
    int keySpec;
    RSAPrivateCrtKey key;
    boolean exportable;
    byte[] password;
  }

  /** A certificate in a store: the DER, its serial number and issuer name that identify it. */
  static final class Entry {
    byte[] der, serial, issuer, flags;
    String label;
    Key key;
  }

  static final Map<String, Key> keys = new LinkedHashMap<>();
  /** Stores 1 personal, 2 trusted self-signed, 3 other trusted, 4 address book, 5 product store. */
  static final Map<Integer, List<Entry>> stores = new HashMap<>();
  static final SecureRandom random = new SecureRandom();

  private MSCAPIStore() {
  }

  static int type(String provider) throws Exception {
    int i = Arrays.asList(PROVIDERS).indexOf(provider);
    if (i < 0)
      throw new Exception("NTE_PROV_DLL_NOT_FOUND: " + provider);
    return TYPES[i];
  }

  static Key key(String provider, String container, int keySpec) throws Exception {
    type(provider);
    Key k = keys.get(provider + "\n" + container);
    if (k == null || k.keySpec != keySpec)
      throw new Exception("NTE_NO_KEY: " + container);
    return k;
  }

  static List<Entry> store(int store) throws Exception {
    if (store < 1 || store > 5)
      throw new Exception("no store " + store);
    return stores.computeIfAbsent(store, s -> new ArrayList<>());
  }

  static Entry find(int store, byte[] serial, byte[] issuer, boolean must) throws Exception {
    for (Entry e : store(store))
      if (Arrays.equals(e.serial, serial) && Arrays.equals(e.issuer, issuer))
        return e;
    if (must)
      throw new Exception("CRYPT_E_NOT_FOUND");
    return null;
  }

  static void le4(ByteArrayOutputStream out, int v) {
    out.write(v); out.write(v >> 8); out.write(v >> 16); out.write(v >> 24);
  }

  static void item(ByteArrayOutputStream out, byte[] b) {
    le4(out, (b == null) ? 0 : b.length);
    if (b != null)
      out.write(b, 0, b.length);
  }

  static void item(ByteArrayOutputStream out, String s) {
    item(out, (s == null) ? null : s.getBytes());
  }

  /** v as an unsigned big-endian number of exactly len bytes. */
  static byte[] fixed(BigInteger v, int len) {
    byte[] b = v.toByteArray(), r = new byte[len];
    int n = Math.min(b.length, len);
    System.arraycopy(b, b.length - n, r, len - n, n);
    return r;
  }

  static boolean listed(String provider, String[] providers) {
    return providers == null || Arrays.asList(providers).contains(provider);
  }

  public static synchronized byte[] queryProvidersByType(int providerType) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int n = 0;
    for (int i = 0; i < PROVIDERS.length; ++i)
      if (TYPES[i] == providerType) {
        item(out, PROVIDERS[i]);
        ++n;
      }
    ByteArrayOutputStream r = new ByteArrayOutputStream();
    le4(r, n);
    r.write(out.toByteArray(), 0, out.size());
    return r.toByteArray();
  }

  public static synchronized int getProviderType(String provider) throws Exception {
    return type(provider);
  }

  /** Per certificate: DER, serial, issuer, label, the key's provider, container and spec (or three
   * zero words), flags. A certificate whose key belongs to an unlisted provider is left out. */
  public static synchronized byte[] queryCertsFromCSPs(int store, String[] providers) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int n = 0;
    for (Entry e : store(store)) {
      if (e.key != null && !listed(e.key.provider, providers))
        continue;
      item(out, e.der);
      item(out, e.serial);
      item(out, e.issuer);
      item(out, e.label);
      if (e.key != null) {
        item(out, e.key.provider);
        item(out, e.key.container);
        le4(out, e.key.keySpec);
      }
      else
        for (int i = 0; i < 3; ++i)
          le4(out, 0);
      item(out, e.flags);
      ++n;
    }
    ByteArrayOutputStream r = new ByteArrayOutputStream();
    le4(r, n);
    r.write(out.toByteArray(), 0, out.size());
    return r.toByteArray();
  }

  public static synchronized byte[] queryKeyPairs() {
    return queryKeyPairsFromCSPs(null);
  }

  /** Per key: provider, container, modulus, key spec, public exponent. */
  public static synchronized byte[] queryKeyPairsFromCSPs(String[] providers) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int n = 0;
    for (Key k : keys.values())
      if (listed(k.provider, providers)) {
        item(out, k.provider);
        item(out, k.container);
        item(out, k.key.getModulus().toByteArray());
        le4(out, k.keySpec);
        le4(out, k.key.getPublicExponent().intValue());
        ++n;
      }
    ByteArrayOutputStream r = new ByteArrayOutputStream();
    le4(r, n);
    r.write(out.toByteArray(), 0, out.size());
    return r.toByteArray();
  }

  /** Stores the certificate, bound to the container's key when a provider is given, and replies
   * with its serial number and issuer name. A certificate already in the store is updated. */
  public static synchronized byte[] addCertToStore(byte[] cert, String provider, String container,
                                                   int keySpec, String label, int store) throws Exception {
    X509Certificate x = (X509Certificate)CertificateFactory.getInstance("X.509")
      .generateCertificate(new ByteArrayInputStream(cert));
    byte[] serial = x.getSerialNumber().toByteArray(), issuer = x.getIssuerX500Principal().getEncoded();
    Key k = (provider == null) ? null : key(provider, container, keySpec);
    Entry e = find(store, serial, issuer, false);
    if (e == null) {
      store(store).add(e = new Entry());
      e.der = cert.clone();
      e.serial = serial;
      e.issuer = issuer;
    }
    e.label = label;
    if (k != null)
      e.key = k;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    item(out, serial);
    item(out, issuer);
    return out.toByteArray();
  }

  public static synchronized void setFriendlyName(String label, byte[] serial, byte[] issuer, int store)
    throws Exception {
    find(store, serial, issuer, true).label = label;
  }

  public static synchronized void setFlags(byte[] flags, byte[] serial, byte[] issuer, int store)
    throws Exception {
    find(store, serial, issuer, true).flags = flags.clone();
  }

  public static synchronized void deleteCertFromStore(byte[] serial, byte[] issuer, int store)
    throws Exception {
    store(store).remove(find(store, serial, issuer, true));
  }

  /** Deletes the key container and unbinds the certificates that used its key. */
  public static synchronized void deleteKeyPair(String provider, String container) throws Exception {
    type(provider);
    Key k = keys.remove(provider + "\n" + container);
    if (k == null)
      throw new Exception("NTE_BAD_KEYSET: " + container);
    for (List<Entry> s : stores.values())
      for (Entry e : s)
        if (e.key == k)
          e.key = null;
  }

  static void put(String provider, String container, int keySpec, RSAPrivateCrtKey key, boolean exportable,
                  byte[] password) throws Exception {
    type(provider);
    if (keys.containsKey(provider + "\n" + container))
      throw new Exception("NTE_EXISTS: " + container);
    Key k = new Key();
    k.provider = provider;
    k.container = container;
    k.keySpec = keySpec;
    k.key = key;
    k.exportable = exportable;
    k.password = (password == null) ? null : password.clone();
    keys.put(provider + "\n" + container, k);
  }

  static RSAPrivateCrtKey rsa(byte[] n, int e, byte[] d, byte[] p, byte[] q, byte[] dp, byte[] dq,
                              byte[] qinv) throws Exception {
    return (RSAPrivateCrtKey)KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(
      new BigInteger(1, n), BigInteger.valueOf(e & 0xffffffffL), new BigInteger(1, d), new BigInteger(1, p),
      new BigInteger(1, q), new BigInteger(1, dp), new BigInteger(1, dq), new BigInteger(1, qinv)));
  }

  /** Imports an RSA key (modulus, its size in bits, public exponent, private exponent, primes, CRT
   * exponents and coefficient, each big-endian) into a new container; imported keys are exportable. */
  public static synchronized void importKeyPair(String provider, String container, int keySpec, byte[] n,
                                                int bits, int e, byte[] d, byte[] p, byte[] q, byte[] dp,
                                                byte[] dq, byte[] qinv) throws Exception {
    put(provider, container, keySpec, rsa(n, e, d, p, q, dp, dq, qinv), true, null);
  }

  /** As importKeyPair, with a password that later uses of the key must give. */
  public static synchronized void importKeyPairPwd(String provider, String container, int keySpec, byte[] n,
                                                   int bits, int e, byte[] d, byte[] p, byte[] q, byte[] dp,
                                                   byte[] dq, byte[] qinv, byte[] password) throws Exception {
    put(provider, container, keySpec, rsa(n, e, d, p, q, dp, dq, qinv), true, password);
  }

  /** Generates an RSA key with exponent 65537; replies the exponent (4 bytes, little-endian) and the
   * modulus (bits/8 bytes, big-endian). */
  public static synchronized byte[] generateKeyPairEx(String provider, String container, int keySpec, int bits,
                                                      boolean exportable) throws Exception {
    type(provider);
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(new RSAKeyGenParameterSpec(bits, RSAKeyGenParameterSpec.F4), random);
    RSAPrivateCrtKey key = (RSAPrivateCrtKey)g.generateKeyPair().getPrivate();
    put(provider, container, keySpec, key, exportable, null);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    le4(out, key.getPublicExponent().intValue());
    out.write(fixed(key.getModulus(), bits / 8), 0, bits / 8);
    return out.toByteArray();
  }

  static Key use(String provider, String container, int keySpec, byte[] password) throws Exception {
    Key k = key(provider, container, keySpec);
    if (k.password != null && !Arrays.equals(k.password, password))
      throw new Exception("NTE_BAD_KEY_STATE: wrong password");
    return k;
  }

  /** PKCS#1 v1.5 signature of the first len bytes of hash: CALG_MD5 0x8003, CALG_SHA1 0x8004 and
   * CALG_SHA_256 0x800C in a DigestInfo, CALG_SSL3_SHAMD5 0x8008 as they are. Replies the signature big-endian. */
  public static synchronized byte[] sign(String provider, String container, int keySpec, byte[] hash, int len,
                                         int algId) throws Exception {
    return sign(key(provider, container, keySpec), hash, len, algId);
  }

  public static synchronized byte[] verifyAndSign(String provider, String container, int keySpec, byte[] hash,
                                                  int len, int algId, byte[] password) throws Exception {
    return sign(use(provider, container, keySpec, password), hash, len, algId);
  }

  static byte[] sign(Key k, byte[] hash, int len, int algId) throws Exception {
    byte[] prefix = (algId == 0x8003) ? MD5_INFO : (algId == 0x8004) ? SHA1_INFO : (algId == 0x800C) ? SHA256_INFO : (algId == 0x8008) ? new byte[0] : null;
    if (prefix == null)
      throw new Exception("NTE_BAD_ALGID: " + algId);
    Signature s = Signature.getInstance("NONEwithRSA");
    s.initSign(k.key);
    s.update(prefix);
    s.update(hash, 0, len);
    return s.sign();
  }

  /** Exports an exportable key as n (2L bytes), e (4), d (2L), p, q, dp, dq, qinv (L each), all
   * big-endian, where L is the modulus size in bits / 16. */
  public static synchronized byte[] getPrivateKey(String provider, String container, int keySpec,
                                                  byte[] password) throws Exception {
    Key k = use(provider, container, keySpec, password);
    if (!k.exportable)
      throw new Exception("NTE_BAD_KEY_STATE: not exportable");
    RSAPrivateCrtKey r = k.key;
    int l = (r.getModulus().bitLength() + 15) / 16;
    BigInteger[] parts = {r.getModulus(), r.getPublicExponent(), r.getPrivateExponent(), r.getPrimeP(),
                          r.getPrimeQ(), r.getPrimeExponentP(), r.getPrimeExponentQ(), r.getCrtCoefficient()};
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < parts.length; ++i) {
      byte[] b = fixed(parts[i], (i == 1) ? 4 : (i == 0 || i == 2) ? 2 * l : l);
      out.write(b, 0, b.length);
    }
    return out.toByteArray();
  }

  public static byte[] generateRandom(String provider, int length) throws Exception {
    type(provider);
    byte[] b = new byte[length];
    random.nextBytes(b);
    return b;
  }

  /** Version of this stand-in: 1.0 as major in the high and minor in the low 16 bits. */
  public static int getDLLVersion() {
    return 0x10000;
  }
}
