package com.ibm.hod5sslight;

import com.ibm.sslite.nat.MSCAPI;

import java.math.BigInteger;

/**
 * This class represents an SSLToken object in a special case, where the token
 * itself is an MSCAPI store containing CSPs and the certificates they hold.
 */

public class SSLMSCAPIToken extends SSLToken{

  /** PROV_RSA_FULL       = 1 **/
  public static final int PROV_RSA_FULL = 1;
  /** PROV_RSA_SIG        = 2 **/
  public static final int PROV_RSA_SIG = 2;
  /** PROV_SSL            = 6 **/
  public static final int PROV_SSL = 6;
  /** PROV_RSA_SCHANNEL   = 12 **/
  public static final int PROV_RSA_SCHANNEL = 12;
  /** PROV_RSA_AES        = 24 **/
  public static final int PROV_RSA_AES = 24;

  static final int AT_KEYEXCHANGE = 1;

  String targetCSP;
  
  
  private boolean ivExportableKeys;


  /**
   * Reads itemNum length-prefixed items starting at p, each a 4-byte length from CL3.lsbf4
   * followed by that many bytes, and returns the offset just past the last one. The loop always
   * reads at least one item, so itemNum must be at least 1 and items must hold itemNum slots.
   */
  private static int getItems(byte[] buf, int p, byte[][] items, int itemNum){
    int k = 0;
    do{
      int len;
    // A zero length stores null rather than an empty array, and still consumes the 4-byte length
    // word.
    if((len=CL3.lsbf4(buf, p))!=0){
      items[k] = new byte[len];
      System.arraycopy(buf, p+4, items[k], 0, len);
    }
    else
      items[k] = null;
    p += len + 4;
    }
    while(++k < itemNum);
    return p;
  }
  
  
  /**
   * Stores the certificate with MSCAPI and returns the two items parsed from its reply. Any native
   * failure, including a missing library, surfaces as SSLRuntimeException(1).
   */
  private static byte[][] addAndDecode(byte[] c, String provider, String container, int keySpec, String label, int storeFlags) throws SSLRuntimeException{
    if (MSCAPI.noMSCAPI)
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, new Exception("mscapi.dll not found"));
    byte[][] items;
    try{
    getItems(MSCAPI.addCertToStore(c, provider, container, keySpec, label, storeFlags), 0, items = new byte[2][], 2);}
    catch(Throwable t){
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, t);
    }
    return items;
  }

  /**
   * Parses a reply that starts with a 4-byte record count. With keyCerts set, each record
   * describes a key pair; otherwise each describes a stored certificate. Entries that fail to
   * build or that merge into keyCerts stay null, so callers must skip nulls.
   */
  private SSLMSCAPICert[] decode(byte[] buf, SSLMSCAPICert[] keyCerts, int flags){
    SSLMSCAPICert[] val;
    int p = 4, itemCount = CL3.lsbf4(buf, 0);
    CL3 pubKey;
    byte[][] flagItems = new byte[1][];

    val = new SSLMSCAPICert[itemCount];
    records:
    for(int k = 0, l; k < itemCount; ++k){
      // Key pair record: provider, container, modulus, then key spec and public exponent as two
      // plain 4-byte words.
      if(keyCerts!=null){
        l = CL3.lsbf4(buf, p); String provider = new String(buf, p+4, l); p += l+4;
        l = CL3.lsbf4(buf, p); String keyContainer = new String(buf, p+4, l); p += l+4;
        BigInteger[] keyParts = new BigInteger[2];
        l = CL3.lsbf4(buf, p); byte[] n = new byte[l]; System.arraycopy(buf, p+4, n, 0, n.length);
        keyParts[0] = new BigInteger(1, n);
        p += l+4;
        int keySpec = CL3.lsbf4(buf, p);
        keyParts[1] = BigInteger.valueOf(CL3.lsbf4(buf, p+4));
        p += 8;
        byte[] enc = CL3.encodeKeyMaterial(keyParts);
        pubKey = CL3.importKey(CL3.SPKI, enc, 0, enc.length);
        // A key pair matching an already decoded certificate binds to that certificate and
        // produces no entry of its own. A certificate that already holds a key keeps it.
        for(int j=0; j<keyCerts.length; ++j)
          if (keyCerts[j]!=null && CL3.compare(pubKey, keyCerts[j].pubKey) == CL3.EQUAL){
            if(keyCerts[j].type!=SSLCert.PRIVATE){
              keyCerts[j].provider = provider;
              keyCerts[j].keyContainer = keyContainer;
              keyCerts[j].keySpec = keySpec;
              keyCerts[j].type = SSLCert.PRIVATE;
            }
            continue records;
          }
        // On failure p is already past this record, so the next record still parses correctly.
        try{
        val[k] = new SSLMSCAPICert(this, pubKey, keyContainer, provider, keyContainer, keySpec);}
        catch(Exception e){ continue; }
      }
      else{
      byte[][] items = new byte[2][];
      p = getItems(buf, p, items, 1);
      // Kept apart because the next getItems call overwrites items[0].
      byte[] enc1 = items[0];
      p = getItems(buf, p, items, 2);
      try{
      val[k] = new SSLMSCAPICert(this, enc1, ((l = CL3.lsbf4(buf, p))!=0)? new String(buf, p+4, l) : null, items);}
      catch(Exception e){
        // The constructor failed before p moved past the label, so every remaining field of the
        // record is skipped to keep p aligned.
        p += 4 + CL3.lsbf4(buf, p); // skip label
        p += 4 + CL3.lsbf4(buf, p); // skip provider name
        p += 4 + CL3.lsbf4(buf, p) + 4; // skip key container and key spec
        p += 4 + CL3.lsbf4(buf, p); // skip flags
        continue;
      }
      p += 4 + l;
      // An empty provider means the record has no key. The provider length, an empty container
      // length and the key spec are then three 4-byte words to skip.
      if((l=CL3.lsbf4(buf, p))!=0){
        val[k].provider = new String(buf, p+4, l); p += 4+l;
        val[k].keyContainer = new String(buf, p+4, l = CL3.lsbf4(buf, p)); p += 4+l;
        val[k].keySpec = CL3.lsbf4(buf, p); p+=4;
        val[k].type = SSLCert.PRIVATE;
      }
      else
        p += 3*4;
      p = getItems(buf, p, flagItems, 1);
      // Flags 0 are used for store 5, whose extra flag bits are read back from the first 4 bytes of
      // the flags item, the same layout that setFlags writes.
      if(flags==0){
        if(flagItems[0]!=null && flagItems[0].length >= 4)
          val[k].flags = CL3.msbf4(flagItems[0], 0);
        continue;
      }
      }
      val[k].flags = flags;
    }
    return val;
  }

  /**
   * Applies one operation to every store selected by storeFlags: 0 sets the label, anything else
   * removes the certificate. The superclass bookkeeping runs only for 0 and 1, and only after
   * every store call has succeeded.
   */
  private synchronized void handle(SSLCert c, String label, int storeFlags, int operation) throws SSLRuntimeException{
    byte[] serial=null, cn=null;
    SSLMSCAPICert cert;
    if((cert = (SSLMSCAPICert)ckC(c)).info!=null){
      serial = cert.info[0];
      cn = cert.info[1];
    }
    try{
    // Zero flags, or bits outside 0x1d, mean the certificate lives in store 5.
    if(storeFlags==0 || (storeFlags & ~0x1d) != 0){
      if(operation==0)
  MSCAPI.setFriendlyName(label, serial, cn, 5);
      else
  MSCAPI.deleteCertFromStore(serial, cn, 5);
    }
    if((storeFlags & 0x000C) != 0){
      if(operation==0){
          // A certificate flagged 8 cannot be relabelled.
          if((storeFlags & 8) != 0)
            throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
  MSCAPI.setFriendlyName(label, serial, cn, 1);
      }
      else{
        MSCAPI.deleteKeyPair(cert.provider, cert.keyContainer);
        if((storeFlags & 4) != 0)
    MSCAPI.deleteCertFromStore(serial, cn, 1);
      }
    }
    if((storeFlags & 1) != 0){
      // a self signed certificate uses store 2, a certificate signed by
      // some other authority uses store 3
      if(operation==0)
        MSCAPI.setFriendlyName(label, serial, cn, (c.equals(c.signer))? 2 : 3);
      else
        MSCAPI.deleteCertFromStore(serial, cn, (c.equals(c.signer))? 2 : 3);
    }
    if((storeFlags & 0x10) != 0){
      if(operation==0)
        MSCAPI.setFriendlyName(label, serial, cn, 4);
      else
        MSCAPI.deleteCertFromStore(serial, cn, 4);
    }
    }
    catch(Throwable t){
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, t);
    }
    if (operation==0)
      super.setLabel(c, label);
    else if (operation==1)
      super.delete(c);
  }

  /**
   * Slot 0 holds key pairs, slot 1 store 1 and slots 2 to 5 the matching stores. The certs list is
   * rebuilt from scratch on each call.
   */
  private synchronized void openToken(int certTypes, String[] providers) throws SSLRuntimeException{
    SSLMSCAPICert[] trusted, key;
    key = trusted = new SSLMSCAPICert[0];
    byte[][] certificates = new byte[6][];
    nCerts = 0;
    for(int k = 0; k<certs.length; ++k)
      certs[k] = null;
    try{

    if((certTypes & 4) != 0)
      trusted = decode(certificates[1] = MSCAPI.queryCertsFromCSPs(1, providers),
           null, 4);
    // Store 1 certificates without a key force key pairs to load so that decode can bind keys to
    // them.
    if((certTypes & 8) == 0)
      for(int k=0; k<trusted.length; ++k)
        if(trusted[k]!=null && trusted[k].type!=SSLCert.PRIVATE){
          certTypes |= 8;
          break;
        }
    if((certTypes & 8) != 0){
      if(certificates[0]==null){
  if(providers==null)
    certificates[0] = MSCAPI.queryKeyPairs();
        else
    certificates[0] = MSCAPI.queryKeyPairsFromCSPs(providers);
      }
    }

    if((certTypes & 1) != 0){
      certificates[2] = MSCAPI.queryCertsFromCSPs(2, providers);
      certificates[3] = MSCAPI.queryCertsFromCSPs(3, providers);
    }

    if((certTypes & 0x10) != 0)
      certificates[4] = MSCAPI.queryCertsFromCSPs(4, providers);

    if(certTypes==-1)
      certificates[5] = MSCAPI.queryCertsFromCSPs(5, providers);
    }
    catch(Throwable t){
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, t);
    }
    // Merges key info into the store 1 entries. Key pairs with no matching certificate come back
    // as key-only entries with flags 8.
    if(certificates[0]!=null)
      key = decode(certificates[0], trusted, 8);
    // Store 1 certificates are kept only once bound to a key.
    for(int k=0; k<trusted.length; ++k)
      if(trusted[k]!=null && trusted[k].type==SSLCert.PRIVATE)
        append(trusted[k]);
    if((certTypes & 8) != 0)
      for(int k=0; k<key.length; ++k)
        if(key[k]!=null){
          int l=nCerts;
          while(--l>=0 && !key[k].equals(certs[l]));
          if (l<0)
            append(key[k]);
        }
    // Stores 2 and 3 carry flags 1 and store 4 carries 0x10. Store 5 reads its flags from each
    // record. A certificate already listed only gains the new flags, so only its first occurrence
    // is kept.
    for(int k=2; k<=5; ++k){
      if (certificates[k]!=null){
        trusted = decode(certificates[k], null, (k<4)? 1 : (k==4)? 0x10 : 0);
        for(int j=0; j<trusted.length; ++j){
          if (trusted[j]!=null){
            int l=nCerts;
            while(--l>=0 && !trusted[j].equals(certs[l]));
      SSLMSCAPICert c = (l>=0)? (SSLMSCAPICert)certs[l] : trusted[j];
            if(c==trusted[j]){
              append(c);
            }
            else
      c.flags |= trusted[j].flags;
          }
        }
      }
    }
  }

  /**
   * Returns an existing equal certificate instead of adding a duplicate. With isPrivate it returns
   * null when no key can be bound.
   */
  synchronized SSLCert add(SSLCert c, String label, boolean isPrivate) throws SSLRuntimeException{
    if(c==null || c.token == this || c.alg != SSLCert.RSA || (c.type!=SSLCert.PUBLIC && (c instanceof SSLMSCAPICert || isPrivate)))
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    int l = nCerts;
    while(--l>=0 && !c.equals(certs[l]));
    if(l>=0){
      if(isPrivate && certs[l].type != SSLCert.PRIVATE)
  return null;
      return certs[l];
    }

    SSLMSCAPICert cert;
    if(c.type==SSLCert.PUBLIC){
      l = nCerts;
      while(--l>=0 && !(((SSLMSCAPICert)certs[l]).type == SSLCert.KEY_PAIR
    && CL3.compare(c.pubKey, ((SSLMSCAPICert)certs[l]).pubKey) == CL3.EQUAL));
      if(l<0){
  if(isPrivate)
    return null;
        // With no matching key entry, the certificate goes to store 5 without a key.
        cert = new SSLMSCAPICert(this, c.x509, label, addAndDecode(c.x509, null, null, 0, label, 5));
      }
      else{
        SSLMSCAPICert keyCert = (SSLMSCAPICert)certs[l];
        cert = new SSLMSCAPICert(this, c.x509, (label!=null)? label : keyCert.label,
          addAndDecode(c.x509, keyCert.provider, keyCert.keyContainer, keyCert.keySpec, (label!=null)? label : keyCert.label, 1));
  // The key-only entry is removed from certs and replaced by the certificate bound to its key
  // container.
  if(l!=--nCerts)
    System.arraycopy(certs, l+1, certs, l, nCerts-l);
  cert.provider = keyCert.provider;
  cert.keyContainer = keyCert.keyContainer;
  cert.keySpec = keyCert.keySpec;
  cert.type = SSLCert.PRIVATE;
  cert.flags = 4;
  append(cert);
  keyCert.token = null;
  return cert;
      }
    }
    else if(isPrivate)
      return null;
    else{
      String containerName;
      byte[] keyMaterial;

      // Container names come from the current time in milliseconds written in base 36.
      containerName = "SSLite-"+Long.toString(System.currentTimeMillis(), 36);
      BigInteger[] keyParts = c.getKey();
      try{
      if((keyMaterial = (byte[])handlePassword(c, false)) != null)
        MSCAPI.importKeyPairPwd(targetCSP, containerName, AT_KEYEXCHANGE,
        keyParts[0].toByteArray(), keyParts[0].bitLength(),
        (int)keyParts[1].longValue(),
        keyParts[2].toByteArray(), keyParts[3].toByteArray(), keyParts[4].toByteArray(),
        keyParts[5].toByteArray(), keyParts[6].toByteArray(), keyParts[7].toByteArray(),
        keyMaterial);
      else
        MSCAPI.importKeyPair(targetCSP, containerName, AT_KEYEXCHANGE,
           keyParts[0].toByteArray(), keyParts[0].bitLength(),
           (int)keyParts[1].longValue(),
           keyParts[2].toByteArray(), keyParts[3].toByteArray(), keyParts[4].toByteArray(),
           keyParts[5].toByteArray(), keyParts[6].toByteArray(), keyParts[7].toByteArray());
      }
      catch(Exception e){
        // "SSLRuntimeException" is 19 characters long, so the two characters after that prefix are
        // read as the error code.
        if(e.getMessage().startsWith("SSLRuntimeException")){
          throw new SSLRuntimeException(Integer.parseInt(e.getMessage().substring(19, 21)));
        }
        throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, e);
      }
      // A type 5 source holds only a key, so the public key derived from its private key becomes a
      // key-only entry with no store entry, flagged 8 as open() lists it.
      if(c.type==SSLCert.KEY_PAIR){
        keyMaterial = CL3.exportKey(c.privKey, CL3.SPKI);
        cert = new SSLMSCAPICert(this, CL3.importKey(CL3.SPKI, keyMaterial, 0, keyMaterial.length),
         label, targetCSP, containerName, AT_KEYEXCHANGE);
        cert.flags = 8;
      }
      else{
        cert = new SSLMSCAPICert(this, c.x509, label, addAndDecode(c.x509, targetCSP, containerName, AT_KEYEXCHANGE, label, 1));
  cert.provider = targetCSP;
  cert.keyContainer = containerName;
  cert.keySpec = AT_KEYEXCHANGE;
  cert.type = SSLCert.PRIVATE;
  cert.flags = 4;
      }
    }

    return append(cert);
  }

  static synchronized byte[] sign(byte[] hash, int off, int len, SSLMSCAPICert cert, int algID) throws Exception{
    byte[] newHash = new byte[len], keyMaterial;
    // Copies the hash so the native call receives exactly len bytes starting at offset 0.
    System.arraycopy(hash, off, newHash, 0, len);
    if((keyMaterial = (byte[])cert.token().handlePassword(cert, true)) != null)
      return MSCAPI.verifyAndSign(cert.provider, cert.keyContainer, cert.keySpec, newHash, len, algID, keyMaterial);
    return MSCAPI.sign(cert.provider, cert.keyContainer, cert.keySpec, newHash, len, algID);
  }

  static synchronized byte[] getPrivateKey(SSLMSCAPICert cert) throws Exception{
    byte[] buf;
    int p, totalLen, pLen, qLen;
    buf = MSCAPI.getPrivateKey(cert.provider, cert.keyContainer, cert.keySpec, (byte[])cert.token().handlePassword(cert, true));
    // The reply is 9*pLen + 4 bytes. Two items take 2*pLen bytes each, a 4-byte item sits between
    // them, and five items of pLen bytes follow. For pLen 64 the reply is 580 bytes: items at 0,
    // 128 (4 bytes), 132, then 260, 324, 388, 452 and 516.
    pLen =  (buf.length-4)/9;
    totalLen = 2*pLen;
    byte[][] items = new byte[8][];
    for(int k=0; k<3; k+=2){
      System.arraycopy(buf, k*(pLen+2), items[k] = new byte[totalLen], 0, totalLen);
    }
    System.arraycopy(buf, totalLen, items[1] = new byte[4], 0, 4);
    p = 4+4*pLen;
    qLen = pLen;
    for(int k=3; k<8; ++k){
      System.arraycopy(buf, p, items[k] = new byte[qLen], 0, qLen);
      p += qLen;
    }
    return CL3.encodeKeyMaterial(items);
  }

  /**
   * Creates a new SSLToken object to handle Microsoft CryptoAPI data.
   * @param name target SSLToken name, only the Microsoft CryptoAPI Provider Name is allowed.
   * @exception SSLRuntimeException Exception if Microsoft CryptoAPI is not available
   */
  public SSLMSCAPIToken(String name) throws SSLRuntimeException{
    if (MSCAPI.noMSCAPI){
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, new Exception("mscapi.dll not found"));
    }
    setTargetCSP(name);
  }

  /**
   * Gets the target Microsoft CryptoAPI Provider Name. By default the name of the first available provider is used.
   */
  public String getTargetCSP(){
    return targetCSP;
  }

  /**
   * Sets the target Microsoft CryptoAPI Provider Name. The default is the name of the first available provider.
   * Use this method before using the SSL sockets and server sockets that use certificates held in this token.
   * @param name target Microsoft CryptoAPI Provider Name
   */
  public void setTargetCSP(String name){
    targetCSP = name;
    // Null or empty picks the first provider of type PROV_RSA_FULL and fails when there is none.
    if (name==null || name.length()==0){
      String[] providerNames = getProviderNames(PROV_RSA_FULL);
      if (providerNames.length<=0)
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, new Exception("No target CSP found!"));
      targetCSP = providerNames[0];
    }
  }

  /**
   * Sets the default for exportable keys
   * @param b if true the generated keys are exportable
   */
  public void setExportableKeys(boolean b) {
      ivExportableKeys = b;
  }

  /**
   * Queries the default for exportable keys
   * @return the default for exportable keys
   */
  public boolean isExportableKeys() {
      return ivExportableKeys;
  }
  
  /**
   * This method queries Microsoft CryptoAPI to list the names of
   * all the CryptoAPI providers installed on the machine
   * @return a list of the CSP (Cryptographic Service Provider) names.
   * @exception SSLRuntimeException if Microsoft CryptoAPI is not available
   */
  public static String[] getProviderNames() throws SSLRuntimeException{
    String[][] providers;
    int index=0, itemCount=0;
    int[] providerTypes = {PROV_RSA_FULL, PROV_RSA_SIG, PROV_SSL, PROV_RSA_SCHANNEL, PROV_RSA_AES};
    providers = new String[providerTypes.length][];
    // Names are concatenated in type order without removing duplicates.
    for(int k=0; k<providerTypes.length; ++k)
      itemCount += (providers[k] = getProviderNames(providerTypes[k])).length;
    String[] val = new String[itemCount];
    for(int k=0; k<providerTypes.length; ++k)
      for(int j=0; j<providers[k].length; ++j)
        val[index++] = providers[k][j];
    return val;
  }

  /**
   * This method queries Microsoft CryptoAPI to list the names of
   * all the CryptoAPI providers installed on the machine, with a given provider type.
   * @return a list of the CSP (Cryptographic Service Provider) names.
   * @exception SSLRuntimeException if Microsoft CryptoAPI is not available
   */
  public static String[] getProviderNames(int providerType) throws SSLRuntimeException{
    if (MSCAPI.noMSCAPI){
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, new Exception("mscapi.dll not found"));
    }
    String[] providerNames;
    try{
    byte[] reply = MSCAPI.queryProvidersByType(providerType);
    providerNames = new String[CL3.lsbf4(reply, 0)];
    int itemLen;
    // The count is at offset 0 and each name is preceded by its 4-byte length, so the first name
    // starts at offset 8. A count of 0 gives an empty array.
    for(int p=8, k=0; k<providerNames.length; p+=itemLen+4, ++k)
      providerNames[k] = new String(reply, p, itemLen = CL3.lsbf4(reply, p-4));}
    catch(Throwable t){
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, t);
    }
    return providerNames;
  }

  /**
   * Opens a Microsoft CryptoAPI token.
   * @param certTypes bitmask describing which kind of certificates are going to be loaded from the token
   * @param CSPNames the list of providers to use to query the certificates. A null list means it will
   * consider all the providers. To prevent from loading duplicated certificates,
   * only the first occurrence will be returned.
   * @exception SSLRuntimeException if Microsoft CryptoAPI is not available.
   */
  public void open(int certTypes, String[] CSPNames) throws SSLRuntimeException{
    openToken(certTypes, (CSPNames!=null)? CSPNames : getProviderNames());
  }

  /**
   * Opens a Microsoft CryptoAPI token, loading every kind of certificate from
   * all the providers. To prevent from loading duplicated certificates,
   * only the first occurrence will be returned.
   * @exception SSLRuntimeException if Microsoft CryptoAPI is not available.
   * @see #open(int, String[])
   */
  public void open() throws SSLRuntimeException{
    openToken(-1, getProviderNames());
  }

  /**
   * Deletes an existing certificate.
   * @param cert the certificate to delete
   */
  public void delete(SSLCert cert) throws SSLRuntimeException{
    handle(cert, null, cert.flags, 1);
  }

  /**
   * Sets the label of an existing certificate.
   * @param cert the certificate to label
   * @param label the label
   */
  public synchronized void setLabel(SSLCert cert, String label) throws SSLRuntimeException{
    handle(cert, label, cert.flags, 0);
  }

  /**
   * Sets the flags for the specified certificate, causing
   * all the other flags to be cleared.
   * @param cert certificate to store
   * @param flags bitmask with the allowed operations
   * (see {@link #open(int, String[]) open} for details).
   * @exception SSLRuntimeException if the stores could not be updated.
   */
  public void setFlags(SSLCert cert, int flags) throws SSLRuntimeException{
    if(ckC(cert).flags == flags)
      return;
    int f;
    // Removes the certificate from the stores of every bit being cleared. With no old flags, f is
    // 0, which removes it from store 5.
    if((f = cert.flags & (cert.flags ^ flags))!=0 || cert.flags==0)
      handle(cert, null, f, 2);
    try{
    int extra;
    // Bits outside 0x1d are kept in the store 5 record as a 4-byte value.
    if((extra = flags & ~0x1d)!=0 || flags==0){
      MSCAPI.addCertToStore(cert.x509, null, null, 0, cert.label, 5);
      if(extra!=0){
  byte[] info = new byte[4];
  CL3.msbf4(extra, info, 0);
  MSCAPI.setFlags(info, ((SSLMSCAPICert)cert).info[0], ((SSLMSCAPICert)cert).info[1], 5);
      }
    }
    // Only newly set bits add store entries. Bit 8 has no store of its own.
    if((f=(flags & (cert.flags ^ flags))) != 0){
      if((f & 4) != 0)
        MSCAPI.addCertToStore(cert.x509, null, null, 0, cert.label, 1);
      if((f & 1) != 0)
        MSCAPI.addCertToStore(cert.x509, null, null, 0, cert.label, (cert.equals(cert.signer))? 2 : 3);
      if((f & 0x10) != 0)
        MSCAPI.addCertToStore(cert.x509, null, null, 0, cert.label, 4);
    }
    // The flags change only once every store update has succeeded.
    cert.flags = flags;
    }
    catch(Throwable t){
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, t);
    }
  }

  /**
   * This method adds a new CRL to the token. CRL packages can not be permanently
   * added to an SSLMSCAPIToken, but can be stored so they can be
   * used during runtime without any file system support.
   * @param crl the CRL to add
   * @param persistent must be false, persistent storage is not supported
   * @return the just added SSLCRL object
   */
  public SSLCert addCRL(SSLCRL crl, boolean persistent) throws SSLRuntimeException{
    if(persistent)
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    return super.addCRL(crl, false);
  }

  /**
   * Arbitrary data storage is not allowed for Microsoft CryptoAPI tokens.
   * @param identifier the data identifier.
   * @param label the data label.
   * @param data the data to save.
   * @exception SSLRuntimeException always thrown.
   */
  public void addData(String identifier, byte[] label, byte[] data){
    throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
  }

  /**
   * This method generates a new key pair inside the physical token device.
   * @param type the algorithm to use in key generation: only RSA is allowed.
   * @param bits the RSA modulus size: should be a multiple of 8
   * @param nullUntilCRTFetch not used
   * @param label not used, the key container name becomes the label
   * @return the new certificate. It will not contain any X.509 data.
   */
  public synchronized SSLCert generateKeyPair(int type, int bits, byte[] nullUntilCRTFetch, String label){
  	return generateKeyPair(type, bits, nullUntilCRTFetch, label, ivExportableKeys);
  }
  
  /**
   * This method generates a new key pair inside the physical token device.
   * @param type the algorithm to use in key generation: only RSA is allowed.
   * @param bits the RSA modulus size: should be a multiple of 8
   * @param nullUntilCRTFetch not used
   * @param label not used, the key container name becomes the label
   * @param exportableKeys if true the generated key pair is exportable
   * @return the new certificate. It will not contain any X.509 data.
   */
  public synchronized SSLCert generateKeyPair(int type, int bits, byte[] nullUntilCRTFetch, String label, boolean exportableKeys){
    if(type!=SSLCert.RSA || bits<=0 || bits%8!=0)
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    String containerName;
    CL3 pubKey;
    SSLMSCAPICert cert;
    byte[] ans, buf;
    containerName = "SSLite-"+Long.toString(System.currentTimeMillis(), 36);
    try{
    ans = MSCAPI.generateKeyPairEx(targetCSP, containerName, AT_KEYEXCHANGE, bits, exportableKeys);}
    catch(Exception e){
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, e);
    }
    BigInteger[] keyParts = new BigInteger[2];
    // The reply holds the public exponent in its first 4 bytes, followed by a bits/8-byte modulus:
    // 2048 bits means 256 bytes starting at offset 4.
    keyParts[1] = BigInteger.valueOf(CL3.lsbf4(ans, 0));
    System.arraycopy(ans, 4, buf = new byte[bits/8], 0, buf.length);
    keyParts[0] = new BigInteger(1, buf);
    byte[] enc = CL3.encodeKeyMaterial(keyParts);
    pubKey = CL3.importKey(CL3.SPKI, enc, 0, enc.length);
    cert = new SSLMSCAPICert(this, pubKey, containerName, targetCSP, containerName, AT_KEYEXCHANGE);
    // Flags 8 marks a key pair with no X.509 data.
    cert.flags = 8;
    return append(cert);
  }

  /**
   * This method imports an existing certificate and saves it in the token,
   * binding it to a matching key pair already held in the token.
   * @param c the certificate to add.
   * @param label the label of the added certificate
   * @exception SSLRuntimeException if the adding process fail.
   * @return the new certificate, or null if no matching key pair is available
   */
  public synchronized SSLCert generatePrivateCertificate(SSLCert c, String label){
    return add(c, label, true);
  }

  /**
   * This method generates random bytes using the target CSP
   * @param nBytes number of bytes to generate
   * @return nBytes random bytes, null on failure
   */
  public byte[] random(int nBytes){
    try {
      return MSCAPI.generateRandom(targetCSP, nBytes);
    } catch (Throwable t) {
      return null;
    }
  }

  /**
   * This method returns some details about the revision level of the DLL
   * supporting Microsoft support in SSLite
   * @return the version
   */
  public int getDLLVersion(){
    try{
    return MSCAPI.getDLLVersion();}
    catch(Throwable t){
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, t);
    }
  }

  /**
   * Gets the CSP that was used to generate a key.
   * @return key CSP
   * @exception SSLRuntimeException if the certificate does not really
   * represent a key.
   */
  public static String getProvider(SSLCert c){
    if(!(c instanceof SSLMSCAPICert && ((SSLMSCAPICert)c).provider!=null))
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    return ((SSLMSCAPICert)c).provider;
  }

  /**
   * Gets a CSP type.
   * @return the CSP type
   */
  public static int getProviderType(String providerName){
    if (MSCAPI.noMSCAPI){
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, new Exception("mscapi.dll not found"));
    }
    try{
    return MSCAPI.getProviderType(providerName);}
    catch(Throwable t){
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, t);
    }
  }

}
