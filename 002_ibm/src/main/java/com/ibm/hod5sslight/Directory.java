package com.ibm.hod5sslight;

import java.io.RandomAccessFile;

/** A database of certificates and CRLs.
  * Implementation of this class maintains an in-memory index of
  * attribute hashes for fast searches through "map".
  */
public class Directory {
  /** The major version number. */
  final static int DB_MAJOR_VERSION = 0;
  /** The minor version number. */
  final static int DB_MINOR_VERSION = 1;

  CA ca;
  CAKey caKey;
  int[] map;                       // index used by findCE
  TL cdbTL;
  int cdbStartSN;
  int cdbNext;
  CE[] cdb;
  long cdbLen;
  TL rdbTL;
  int rdbStartSN;
  int rdbNext;
  RE[] rdb;
  long rdbLen;
  private byte[] workBuf = new byte[1024];
  private int queries;
  private int hits;

  // these attribute hashes are used in internal query processing
  private static final int SERIALNUMBER = 999920189;
  private static final int NOTBEFORE = 1700216850;
  private static final int NOTAFTER = 1577985769;
  private static final int FLAGS = 97513095;
  private static final int REVOKEDSINCE = 167387996;
  private static final int CRLREASON = -1306297759;

  // constructors and closers ...

  /** Opens (or creates) the certificate and CRL databases with the given
    * file prefix.
    */
  public Directory(CA ca, String filePrefix, int baseSerialNumber) {
    this.ca = ca;
    cdbTL = new TL(this, filePrefix + "a.cdb", filePrefix + "b.cdb",
                         filePrefix + "c.log");
    rdbTL = new TL(this, filePrefix + "a.rdb", filePrefix + "b.rdb",
                         filePrefix + "r.log");
    readDB(cdbTL, baseSerialNumber);
    // CRL serial numbers start at 0. A negative base serial number means neither file is created
    // when empty.
    readDB(rdbTL, baseSerialNumber < 0 ? -1 : 0);
  }

  /** Deletes all database files. */
  public final void deleteDatabases() {
    cdbTL.delete();
    rdbTL.delete();
  }

  /** Closes the database files. */
  public final void close() {
    cdbTL.close();
    rdbTL.close();
  }

  /** Do some internal maintenance: flush logs and drop cached certificate
    * and CRL bodies from the in-memory database.
    */
  public void doMaintenance() {
    cdbTL.flushLog();
    rdbTL.flushLog();
    // try to reclaim memory
    for (int i = cdbNext - 1; i >= 0 && cdb[i] != null; i--) {
      cdb[i].cert = null;
    }
    // The loop stops at the first entry whose body is already null, so only entries set since that
    // point are cleared.
    for (int i = rdbNext - 1; i >= 0 && rdb[i].crl != null; i--) {
      rdb[i].crl = null;
    }
  }

  // simple management of CE and RE ...

  public CE newCE() {
    return new CE(this);
  }

  public RE newRE() {
    return new RE(this);
  }

  // updating functions ...

  /** Adds an array of cdb records to the directory within a single
    * transaction.
    * @param csn the expected cdb serial number (curr max SN+1).
    * @param ce a sequence of records to add.
    * @exception SSLRuntimeException if adding of a record fails due to
    * SN consistency checks.
    */
  public void addCerts(int csn, CE[] ce) {
    cdbTL.beginTransaction();
    // abort stays true when anything throws, so the finally block ends the transaction with abort
    // set.
    boolean abort = true;
    try {
      // A null element ends the batch early. Records take consecutive serial numbers from csn.
      for (int i = 0; i < ce.length && ce[i] != null; i++) {
        addCert(ce[i], csn+i);
      }
      abort = false;
    } finally {
      cdbTL.endTransaction(abort);
    }
  }

  /** Adds a single record to CDB. */
  public void addCert(int csn, CE ce) {
    cdbTL.beginTransaction();
    boolean abort=true;
    try {
      addCert(ce, csn);
      abort=false;
    } finally {
      cdbTL.endTransaction(abort);
    }
  }

  private void addCert(CE ce, int csn) {
    // check preconditions, do local in-memory update and logging
    if(csn!=cdbStartSN+cdbNext || ce.dir!=this) {
      throw new SSLRuntimeException(SSLRuntimeException.BAD_SERIAL_NUMBER);
    }
    int n=ce.attributes.length;
    int m=ce.password.length;
    // The record starts on top of the 4-byte trailer that holds the next serial number, and a new
    // trailer is written after the record below. In a new file cdbLen is 10, so the first record
    // starts at offset 6, over the second copy of the initial serial number.
    ce.dbOffset=cdbLen-4;
    ce.certLen=ce.cert.length;
    // This is the fixed 50-byte header that readDB reads back. The three lengths are stored in 2
    // bytes each, so only lengths up to 65535 come back intact.
    TL.wrN((long)ce.flags, workBuf, 0, 4);
    TL.wrN(ce.revokedSince, workBuf, 4, 8);
    TL.wrN(ce.notBefore, workBuf, 12, 8);
    TL.wrN(ce.notAfter, workBuf, 20, 8);
    TL.wrN(ce.keyHash, workBuf, 28, 8);
    TL.wrN(ce.uAttrHash, workBuf, 36, 8);
    TL.wrN(n, workBuf, 44, 2);
    TL.wrN(m, workBuf, 46, 2);
    TL.wrN(ce.certLen, workBuf, 48, 2);
    // Attributes and password share workBuf after the header, so together they must fit in 974
    // bytes.
    System.arraycopy(ce.attributes, 0, workBuf, 50, n);
    System.arraycopy(ce.password, 0, workBuf, 50+n, m);
    cdbTL.logAction(cdbLen-4, workBuf, 0, 50+n+m);
    cdbTL.logAction(cdbLen+50+n+m-4, ce.cert, 0, ce.certLen);
    // Example: 20 attribute bytes, 8 password bytes and a 600-byte certificate add 678 bytes,
    // taking cdbLen from 10 to 688 with the trailer at 684.
    cdbLen+=50+n+m+ce.certLen;
    TL.wrN((long)csn+1, workBuf, 0, 4);
    cdbTL.logAction(cdbLen-4, workBuf, 0, 4);
    // commit updated data to memory
    if(cdbNext==cdb.length) {
      System.arraycopy(cdb, 0, cdb=new CE[cdbNext+1024], 0, cdbNext);
    }
    cdb[cdbNext]=ce;
    // The new index is passed before the increment, and updateMap reads the already incremented
    // count.
    updateMap(cdbNext++);
  }

  /** Allows to update volatile fields in an already added record.
    * When <code>flagsMask</code> is not 0, the flags field is updated. The
    * bits that are 1 in mask are overwritten by corresponding bits
    * in <code>flagsBits</code>. When <code>revokedSince</code> is not
    * negative, it becomes a new value of the field. <code>password</code>
    * can be used to provide new value for the password field. The new value
    * must not be longer than the value that was assigned to the record; it
    * overwrites the beginning of the stored value.
    * If you only need to update a password field, you can use
    * <code>modifyCE(ce, 0, 0, -1, password)</code> form of method.
    */
  public void modifyCE(CE ce, int flagsMask, int flagsBits, long revokedSince,
             byte[] password) {
    if(ce.dir!=this) {
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    }
    cdbTL.beginTransaction();
    boolean abort=true;
    try {
      if(flagsMask!=0) {
        // Only masked bits change: flags 0b1010, mask 0b0011 and bits 0b0001 give 0b1001.
        ce.flags=(ce.flags&~flagsMask)|(flagsBits&flagsMask);
        TL.wrN((long)ce.flags, workBuf, 0, 4);
        // Offsets follow the record layout: flags at dbOffset, revokedSince at +4, and the
        // password at +50 plus the attributes length.
        cdbTL.logAction(ce.dbOffset, workBuf, 0, 4);
      }
      if(revokedSince>=0) {
        ce.revokedSince=revokedSince;
        TL.wrN(revokedSince, workBuf, 0, 8);
        cdbTL.logAction(ce.dbOffset+4, workBuf, 0, 8);
      }
      if(password!=null) {
        if(password.length>ce.password.length) {
          throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
        }
        System.arraycopy(password, 0, ce.password, 0, password.length);
        // The whole stored password is logged, so bytes past the new value keep their old
        // contents.
        cdbTL.logAction(ce.dbOffset+50+ce.attributes.length, ce.password, 0,
             ce.password.length);
      }
      abort=false;
    } finally {
      cdbTL.endTransaction(abort);
    }
  }

  /** Adds a delta CRL and a corresponding full CRL to the directory within
    * a single transaction.
    * @param rsn the expected crl serial number (current max RSN).
    * @param delta a CRL Delta, corresponding to the next full CRL
    * @param crl the next full CRL.
    * @exception SSLRuntimeException if adding of the records fails due to
    * RSN consistency checks.
    */
  public void addCRLs(int rsn, RE delta, RE crl) {
    // check preconditions
    if((rdbNext==0 && rsn!=0) || (rdbNext>0 && rsn+1!=rdbStartSN+rdbNext)) {
      throw new SSLRuntimeException(SSLRuntimeException.BAD_SERIAL_NUMBER);
    }
    rdbTL.beginTransaction();
    boolean abort=true;
    try {
      // Each call after the first starts at the offset of the previous full CRL. The new delta
      // takes that full CRL's place, both in the file and in rdb, and the new full CRL follows it.
      long fp= rdbNext==0 ? rdbLen-4 : rdb[rdbNext-1].dbOffset;
      delta.dbOffset=fp;
      delta.crlLen=delta.crl.length;
      crl.crlLen=crl.crl.length;
      TL.wrN(delta.thisUpdate, workBuf, 0, 8);
      TL.wrN(delta.nextUpdate, workBuf, 8, 8);
      TL.wrN(delta.crlLen, workBuf, 16, 4);
      rdbTL.logAction(delta.dbOffset, workBuf, 0, 20);
      rdbTL.logAction(delta.dbOffset+20, delta.crl, 0, delta.crlLen);
      fp+=20+delta.crlLen;
      crl.dbOffset=fp;
      // Only the length is rewritten, so the full CRL's stored thisUpdate and nextUpdate are the
      // delta's values still in workBuf.
      TL.wrN(crl.crlLen, workBuf, 16, 4);
      rdbTL.logAction(crl.dbOffset, workBuf, 0, 20);
      rdbTL.logAction(crl.dbOffset+20, crl.crl, 0, crl.crlLen);
      fp+=20+crl.crlLen;
      TL.wrN((long)rsn+2, workBuf, 0, 4);
      // When the new pair is shorter than what it replaced, the trailer stays at the old end and
      // leftover bytes remain in between; readDB skips them after the last expected record.
      rdbTL.logAction(fp<rdbLen-4 ? rdbLen-4 : fp, workBuf, 0, 4);
      abort=false;
    } finally {
      rdbTL.endTransaction(abort);
    }
    // validation complete, log committed -> update in memory structures
    if(rdbNext+1>rdb.length) {
      System.arraycopy(rdb, 0, rdb=new RE[rdbNext+256], 0, rdbNext);
    }
    // The first call fills slots 0 and 1. Later calls overwrite the last slot with the delta and
    // grow rdbNext by one. Example: the first call with rsn 0 gives rdbNext 2; the next call needs
    // rsn 1 when rdbStartSN is 0, and gives rdbNext 3.
    if(rdbNext==0) {
      rdbNext++;
    }
    rdb[rdbNext-1]=delta;
    rdb[rdbNext++]=crl;
  }

  // readers ...

  /** Returns certificate with a given SN. The certificate body of the
    * returned value may have been cleared by doMaintenance().
    * @exception SSLRuntimeException with code 29 if SN is unknown.
    */
  public final CE getCE(int csn) {
    int sn=cdbStartSN;
    // Valid serial numbers run from cdbStartSN to getCSN()-1; for example, start 100 with 3
    // records accepts 100..102.
    if(csn<sn || csn>=sn+cdbNext) {
      throw new SSLRuntimeException(SSLRuntimeException.BAD_SERIAL_NUMBER);
    }
    return cdb[csn-sn];
  }

  /** Returns CRL with a given SN.
    * @exception SSLRuntimeException with code 29 if SN is unknown.
    */
  public final RE getRE(int rsn) {
    int sn=rdbStartSN;
    if(rsn<sn || rsn>=sn+rdbNext) {
      throw new SSLRuntimeException(SSLRuntimeException.BAD_SERIAL_NUMBER);
    }
    return rdb[rsn-sn];
  }

  /** Returns base serial number in CDB. */
  public int getBaseCSN() {
    return cdbStartSN;
  }

  /** Returns next CSN in CDB. */
  public int getCSN() {
    return cdbStartSN+cdbNext;
  }

  /** Returns serial number of the first CRL in Directory. */
  public int getBaseRSN() {
    return rdbStartSN;
  }

  /** Returns serial number of the last CRL in Directory.
    * @return serial number or 0 if there are no CRLs in rdb.
    */
  public int getRSN() {
    return rdbNext==0 ? 0 : rdbStartSN+rdbNext-1;
  }

  // search and query ...

  /** Tries to find certificate given at least one of the attribute hashes.
    * Searches backwards from the newest record for a certificate that
    * either has the given uAttrHash and is unrevoked and not expired at
    * <code>now</code>, or has the given keyHash and is revoked or not
    * expired at <code>now</code>.
    *
    * @param uAttrHash universal attribute hash (0 if unknown)
    * @param keyHash PKI key hash (0 if unknown)
    * @param now current time, compared against notAfter
    * @return serial number of the certificate that matches the parameters,
    * or -1 if no such certificate is found
    */
  public int findCE(long uAttrHash, long keyHash, long now) {
    int i=cdbNext;
    if(i>0) {
      if(map==null) {
        // readDB does not build map, so the first search after loading indexes all records.
        updateMap(0);
      }
      // This tests the same bit updateMap sets: word (h>>>5) mod map.length, bit h&31. For
      // example, h=100 selects word 3 and bit 4. A clear bit proves no record carries that hash; a
      // set bit may be a false positive, which the scan below settles.
      if((uAttrHash!=0 && (map[(int)((uAttrHash>>>5)%map.length)]
                                            &(1<<(int)(uAttrHash&0x1f)))!=0) 
      || (keyHash!=0 && (map[(int)((keyHash>>>5)%map.length)]
                                            &(1<<(int)(keyHash&0x1f)))!=0)) {
        CE[] db=cdb;
        CE cei;
        do {
          if(--i<0) {
            return -1;
          }
          cei=cdb[i];
        } while ((uAttrHash==0 || cei.uAttrHash!=uAttrHash
                               || cei.revocationTime()!=0
                               || cei.notAfter<=now)
              && (keyHash==0 || cei.keyHash!=keyHash 
                             || (cei.revocationTime()<=0 && cei.notAfter<=now)));
        return cdbStartSN+i;
      }
    }
    return -1;
  }

  /** Search directory for records that match a given filter. Filter is
    * specified as a parenthesized expression of filter elements. Supported
    * filter elements are: attribute op value, negation, conjunction, or
    * disjunction. Patterns can use '*' as a wildcard, and '\' followed by
    * two hex digits for escaping. Attribute names are case-insensitive.
    * <p>The return value is an internal object that can be used
    * as an argument for getNextMatch(), numberOfMatches() calls, or it is
    * <code>null</code>.
    * @param querySpec the filter specification.
    * @return an internal object that summarizes the result of the search,
    * or <code>null</code> if the filter produced no result set.
    * @exception IllegalArgumentException if the filter contains unsupported
    * constructs.
    */
  public Object query(byte[] querySpec) {
    // info[0] is the parse position shared by the parse functions and the recursive evalQuery
    // calls.
    int[] info=new int[1];
    if((info=evalQuery(false, querySpec, info))!=null) {
      // The two trailing words receive the base serial number and a cleared resume position.
      info[info.length-2]=cdbStartSN;       // base
      info[info.length-1]=0;                // next is 0
    }
    return info;
  }

  // query engine implementation ...
  // A query result is a bit set of matching cdb records, followed by the
  // base serial number and the resume position used by getNextMatch().

  // -------------------------// useful parsing functions ...

  // returns '&', '|', '!' or ')' for operators and closing parenthesis,
  // otherwise a hash of the lower-cased attribute name
  private final int parseAttribute(byte[] q, int[] info) {
    // A first byte with the high bit set is rejected; only the parenthesized text form is parsed.
    if(q[0]<0) throw new IllegalArgumentException("LDAPFilter not implemented");
    int hash=0, i=info[0];
    // End of input counts as a closing parenthesis, which ends the top-level evaluation.
    if(i>=q.length || q[i]==')') {
      info[0]++;
      return ')';
    } else if(q[i]!='(') {
      throw new IllegalArgumentException("Bad filter");
    }
    int c=q[i+1];
    if(c=='&' || c=='|' || c=='!') {
      info[0]=i+2;
      return c;
    }
    // This gives the same hash as String.hashCode of the lower-cased name; for example, "cn" gives
    // 99*31+110 = 3179. info[0] is left on the operator character.
    while(((c=q[++i])>='A' && c<='Z') || (c>='a' && c<='z') || (c>='0'&&c<='9')
                                  || c=='-' || c=='.' || c==';') {
      if(c>='A' && c<='Z') {
        c+='a'-'A';
      }
      hash=hash*31+c;
    }
    info[0]=i;
    return hash;
  }

  private final long parseIntegerValue(byte[] q, int[] info) {
    if(q[0]<0) throw new IllegalArgumentException("LDAPFilter not implemented");
    int i=info[0]-1;
    long v=0;
    byte b;
    // This reads bytes up to ')' and consumes the ')'. Every byte is folded in as b-'0', so only
    // plain digits give a meaningful value; for example, "42)" gives 42.
    while((b=q[++i])!=')') {
      v=v*10+b-'0';
    }
    info[0]=i+1;
    return v;
  }

  // Exact patterns are {-1, bytes...}; patterns with '*' are a sequence of
  // length-prefixed segments {len, bytes..., len, bytes..., ...}.
  // The value is scanned twice: first to size the result, then to fill it.
  private final byte[] parsePatternValue(byte[] q, int[] info) {
    if(q[0]<0) throw new IllegalArgumentException("LDAPFilter not implemented");
    int i=info[0]-1,c, l, p=0, pmax=q.length, prefixPos=0;
    byte[] v=null;
    // The first pass (v null) only counts bytes in p. At ')' v is allocated with one extra header
    // byte and the scan restarts. '*' is stored as a placeholder that is later overwritten with
    // the segment length. Examples: "ab*c)" gives {2,'a','b',1,'c'}, "abc)" gives {-1,'a','b','c'}
    // and "a*)" gives {1,'a',0}.
    do {
      c=q[++i];
      if(c==')') {
        if (v==null) {
          v=new byte[p+1];
          v[0]=-1;
          p=1;
          prefixPos=0;
          i=info[0]-1;
          continue;
        } else if(prefixPos>0) {
          l=p-prefixPos-1;
          if(l>255) {
            throw new IllegalArgumentException("Substring too big");
          }
          v[prefixPos]=(byte)(p-prefixPos-1);
        }
        info[0]=i+1;
        return v;
      } 
      if(c=='*') {
        l=p-prefixPos;
        // Each segment length must fit in its one-byte prefix.
        if(l>(prefixPos==0?254:255)) {
          throw new IllegalArgumentException("Substring too big");
        }
        if(v!=null) {
          v[prefixPos]=(byte)(p-prefixPos-1);
        }
        prefixPos=p;
        c=0;
      } else if(c=='\\') {
        i+=2;
        c=(PKI.digitValue(q[i-1])<<4)|PKI.digitValue(q[i]);
        if (c<0) {
          // When the two bytes after '\' do not combine to a non-negative value, the byte right
          // after the backslash is used as is, and scanning continues from the byte after it.
          i--;
          c=q[i];
        }
      }
      if(v!=null) {
        v[p]=(byte)c;
      }
      p++;
    } while (true);
  }

  private final int parseAssertionOperator(byte[] q, int[] info) {
    if(q[0]<0) throw new IllegalArgumentException("LDAPFilter not implemented");
    int i=info[0],c;
    // The result is '=' (0x3D), or '<', '>' or '~' (0x3C, 0x3E, 0x7E) when followed by '='.
    // evalQuery compares against these codes, and '<' and '>' mean less-or-equal and
    // greater-or-equal.
    if((c=q[i])=='=') {
      info[0]=i+1;
      return c;
    } else if ((c=='<' || c=='>' || c=='~') && q[++i]=='=') {
      info[0]=i+1;
      return c;
    }
    throw new IllegalArgumentException("Bad filter operator");
  }

  // -------------------// bit map management

  private final int[] setBits(int[] bits, int min, int max) {
    if(bits==null) {
      // Two extra words at the end hold the base serial number and the resume position used by
      // query() and getNextMatch().
      bits=new int[(cdbNext+31)/32+2];
    }
    // An empty range, as in setBits(null, 1, 0), only allocates an all-clear set.
    if(min>max) {
      return bits;
    }
    int i=min/32, e=max/32;
    if(i==e) { // merge boundaries
      // This sets bits min..max inclusive; << binds tighter than ^. Example: min=3, max=5 gives
      // bits 3..31 xor bits 6..31, which leaves bits 3..5.
      bits[i]|=0xFFFFFFFF<<min%32 ^ 0xFFFFFFFE<<max%32;
    } else { // set two boundaries and interior
      if(i>=0) {
        bits[i]|=0xFFFFFFFF<<min%32;
      }
      if(e<bits.length) {
        bits[e]|=0xFFFFFFFF>>>(31-max%32);
      }
    }
    for (i++; i<e; i++) {
      bits[i]=0xFFFFFFFF;
    }
    return bits;
  }

  private final void clearBits(int[] bits, int min, int max) {
    // min>max is an empty interval, so every word is cleared, including the two trailing words.
    if(min>max) {
      for (int i=bits.length-1; i>=0; i--) {
        bits[i]=0;
      }
      return;
    }
    int i=min/32, e=max/32;
    if(i==e) { // merge boundaries
      // Only bits min..max are kept here; the loops below clear all words before and after.
      bits[i]&=0xFFFFFFFF<<min%32 ^ 0xFFFFFFFE<<max%32;
    } else { // set two external boundaries and remaining interior
      if(i>=0) {
        bits[i]&=0xFFFFFFFF<<min%32;
      }
      if(e<bits.length) {
        bits[e]&=0xFFFFFFFF>>>(31-max%32);
      }
    }
    while(--i>=0) {
      bits[i]=0;
    }
    for (i=bits.length; ++e<i;) {
      bits[e]=0;
    }
  }

  // -------------------// actual search

  private int[] evalQuery(boolean and, byte[] query, int[] info) {
    int[] matchedSet=null, tmpMap;
    int minSet, maxSet, matchOp, op;
    long integerValue=0;
    byte[] patternValue=null;
    boolean skipRange=false, valid=false;
    // A conjunction starts from the full interval [0, cdbNext-1], a disjunction from the empty one
    // [cdbNext, -1]. minSet and maxSet collect serialNumber and notBefore assertions as one
    // interval, which is merged with matchedSet at ')'.
    if(and) {
      minSet=0;
      maxSet=cdbNext-1;
    } else {
      minSet=cdbNext;
      maxSet=-1;
    }
    do { // iterate through filter operator components
      if((op=parseAttribute(query, info))==')') {
        // valid is set only once an interval assertion was seen. A conjunction keeps just the
        // interval; a disjunction adds it.
        if(valid) {
          if(and && matchedSet!=null) {
            clearBits(matchedSet, minSet, maxSet);
          } else {
            matchedSet=setBits(matchedSet, minSet, maxSet);
          }
        }
        return matchedSet;
      } else if(op=='&' || op=='|' || op=='!') {
        tmpMap=evalQuery(op=='&', query, info);
        if(tmpMap==null) {
          // A subexpression that yields no set does not affect this level.
          continue;
        }
        if(op=='!') {
          for (int i=tmpMap.length-1; i>=0; i--) {
            // Negation flips every word, including bits past cdbNext and the two trailing words.
            tmpMap[i]^=0xFFFFFFFF;
          }
          clearBits(tmpMap, 0, cdbNext-1); // no bits for records past the last
        }
        if(matchedSet==null) {
          matchedSet=tmpMap;
        } else if(and) {
          for (int i=tmpMap.length-1; i>=0; i--) {
            matchedSet[i]&=tmpMap[i];
          }
        } else { //ORing - no need to use intervals
          for (int i=tmpMap.length-1; i>=0; i--) {
            matchedSet[i]|=tmpMap[i];
          }
        }
      } else { // subexpression of the form (text op text)
        matchOp=parseAssertionOperator(query, info);
        if(op==SERIALNUMBER || op==NOTBEFORE) { // set preliminary hits
          int min, max;
          if(op==SERIALNUMBER) {
            // The index is relative to the first record; for example, cdbStartSN 100 and value 105
            // give index 5. Values outside the records give the empty interval for '=' and for a
            // bound that excludes all records.
            int val=(int)parseIntegerValue(query, info)-cdbStartSN;
            if((matchOp==0x3D||matchOp==0x3C) && val<0
             || (matchOp==0x3D || matchOp==0x3E) && val>=cdbNext) {
              min=cdbNext;
              max=-1;
            } else if(matchOp==0x3D) {
              min=max=val;
            } else if(matchOp==0x3C) { // pick up the left hit(s)
              min=0;
              max=val<cdbNext ? val : cdbNext-1;
            } else if(matchOp==0x3E) { // pick right hit(s)
              max=cdbNext-1;
              min=val<0 ? 0 : val;
            } else { // cannot perform this operation on this attribute
              throw new IllegalArgumentException(
                          "Unsupported operator for attribute");
            }
          } else { // op == NOTBEFORE
            long val=parseIntegerValue(query, info);
            if(cdbNext==0 || val<cdb[0].notBefore) {
              max=0;
              min=-1;
            } else if(val>cdb[cdbNext-1].notBefore) {
              max=min=cdbNext;
              min--;
            } else { // search for the range of exact matches, if any
              min=0;
              max=cdbNext-1;
              // The binary search assumes cdb is in ascending notBefore order. It narrows min and
              // max around val, and they become equal when an exact value is found.
              while(min+1<max) {
                int i=(min+max)/2;
                long t=cdb[i].notBefore;
                if(val<t) {
                  max=i;
                } else if(val>t) {
                  min=i;
                } else { // we found the value - min=i=max
                  min=max=i;
                }
              }
             // at this point we may have just i==min, or max==i&&min==i-1
             //    or max==i+1&&min==i, or max=min+1
            }
            if(matchOp==0x3D) { // match entire set of entries that fall into i
              if(min!=max) {
                min=cdbNext;
                max=-1;
              }
            } else if(matchOp==0x3C) { // all that fall into left of max;
              max=min;
              min=0;
            } else if(matchOp==0x3E) { // all that fall into right of min;
              min=max;
              max=cdbNext-1;
            } else { // cannot perform this operation on this attribute
              throw new IllegalArgumentException(
                          "Unsupported operator for attribute");
            }
          }
          // reduce set of cdb records matching QUERY to those in the interval
          // limited by [min, max]
          if(valid) {
            if(and) {
              if(maxSet<min || minSet>max) {
                minSet=cdbNext;
                maxSet=-1;
                continue;
              }
              minSet=min<minSet ? minSet : min;
              maxSet=max>maxSet ? maxSet : max;
            } else {
              if(((maxSet!=-1 || minSet!=cdbNext)) && (maxSet<min || maxSet>=max)
                           && (minSet<min || minSet>max)) {
                matchedSet=setBits(matchedSet, min, max);
              } else {
                minSet=min<minSet ? min : minSet;
                maxSet=max>maxSet ? max : maxSet;
              }
            }
          } else {
            valid=true;
            minSet=min;
            maxSet=max;
          }
          continue; // we are done with setting a hit range on SSN if any
        }
        // at this point, subexpression has form (attribute op value)
        if(op!=NOTAFTER && op!=REVOKEDSINCE && (matchOp==0x3C||matchOp==0x3E)) {
          throw new IllegalArgumentException(
                               "Unsupported operator for attribute");
        } else if((op==NOTAFTER || op==REVOKEDSINCE) 
                                            && (matchOp==0x3D||matchOp==0x7E)) {
          throw new IllegalArgumentException(
                               "Unsupported operator for attribute");
        }
        integerValue=0;
        patternValue=null;
        if(op==NOTAFTER || op==REVOKEDSINCE||op==CRLREASON||op==FLAGS) {
          integerValue=parseIntegerValue(query, info);
        } else {
          patternValue=parsePatternValue(query, info);
        }
        if(matchedSet==null) {
          matchedSet=and ? setBits(matchedSet, 0, cdbNext-1) 
                         : setBits(matchedSet, 1, 0);
        }
        // In a disjunction, records inside [minSet, maxSet] already match through the interval, so
        // the scan jumps over them below.
        skipRange=(!and && minSet<=maxSet);
              // == (not and, but there is already a hit range operation)
        // iterate through hit set
        for (int i=and ?minSet :0, e=and ?maxSet :cdbNext-1; i<=e; ) {
          int wi=i/32;
          int m=and ? matchedSet[wi]&(1<<i%32) : matchedSet[wi]^(1<<i%32);
          if(m!=0) {
            // now we test cdb[i]
            boolean ok=false;
            CE ce=cdb[i];
            if(op==FLAGS) {
              ok=(ce.flags&(int)(integerValue>>>32))==(int)integerValue;
            } else if(op==CRLREASON) {
              ok=integerValue==0 ? ce.revocationTime()==0
                                 : ce.revocationTime()>0 
                                    && ((1L<<ce.revocationReason())&integerValue)!=0;
            } else if(op==REVOKEDSINCE) {
              ok=ce.revocationTime()>0&&(matchOp==0x3C?ce.revocationTime()<=integerValue
                                                      : ce.revocationTime()>=integerValue);
            } else if(op==NOTAFTER) {
              ok=matchOp==0x3C ? ce.notAfter<=integerValue
                               : ce.notAfter>=integerValue;
            } else {
              // attributes are stored as name, a separator byte holding the
              // value count (low 4 bits) and a case flag (0x10), then values
              // each terminated by -1
              int hash, s, s0, j=0;
              byte c;
              byte[] attr=ce.attributes;
              int len=attr.length;
              do {
                hash=0;
                // Name bytes are hashed as in parseAttribute but without lower-casing, so only
                // stored names already in lower case can equal a query hash. The first byte at or
                // below ' ' ends the name and is the separator.
                while((c=attr[j++])>' ') {
                  hash=31*hash+c;
                }
                if(hash==op) { // we found the attribute in the index, now match it
                  // A clear 0x10 bit in the separator means values are compared ignoring case.
                  boolean ignoreCase=(c&0x10)==0;
                  s=c&0xF;
                  while(s-->0) {
                    s0=j;
                    while(attr[j++]!=-1) {
                      ;
                    }
                    if(ok=matchPattern(ignoreCase, attr, s0, j-1, patternValue)) {
                      break;
                    }
                  }
                  break;
                }
                // skip this attribute
                s=c&0xF;
                while(s-->0) {
                  while(attr[j++]!=-1) {
                    ;
                  }
                }
              } while(j<len); // stop when the record has no more attributes
            }
            if(and) {
              if(!ok) {
                matchedSet[wi]&=~m;
              }
            } else if(ok) {
              matchedSet[wi]|=m;
            }
          }
          if(++i==minSet && skipRange) { // skip the range already hit
            i=maxSet+1;
          }
        } // matching of a pattern ends
      } // either relative operator or string pattern matching ends
    } while(true);
    // unreachable
  }

  /** Compare attribute value <code>value[valBeg..valEnd)</code> to a pattern
    * produced by parsePatternValue(). Exact patterns (first byte -1) are
    * compared byte for byte. Otherwise the segments of the pattern are
    * searched in order, the first segment being matched at the start and
    * the last segment at the end of the value.
    * @return true if matches
    */
  private boolean matchPattern(boolean ignoreCase, byte[] value, int valBeg,
                                               int valEnd, byte[] pattern) {
    int pi, vi=0;
    int pe=0, sl;
    int vl=valEnd-valBeg, pl=pattern.length;
    // Exact patterns ignore ignoreCase and compare raw bytes. The value length must equal the
    // pattern length minus the header byte.
    if(pattern[0]==-1) {
      if(vl!=pl-1) {
        return false;
      }
      for(int i=1; i<pl; i++) {
        if(pattern[i]!=value[valBeg++]) {
          return false;
        }
      }
      return true;
    }
    outer:
    do {
      pi=pe;
      sl=pattern[pi++];
      pe=pi+sl;
      if(pe==pl) {
        // A trailing '*' leaves an empty last segment, which matches whatever remains.
        if(sl==0) {
          return true;
        }
        // The last segment is anchored to the end of the value, after the previous match. The
        // first segment is anchored to the start; the others may match anywhere after the
        // previous match.
        if(vl-sl<vi) {
          return false;
        }
        vi=vl-sl; // this position should match last segment
      }
      next:
      for (; vi+sl<=vl && (pi>1 || vi==0); vi++) {
        byte pb, vb;
        for (int vj=vi, pj=pi; pj<pe; pj++,vj++) {
          if((pb=pattern[pj])!=(vb=value[vj+valBeg])) { // mismatch found
            // Bytes are lower-cased as Latin-1 characters.
            if(!ignoreCase || (Character.toLowerCase((char)(pb&0xFF))!=
                               Character.toLowerCase((char)(vb&0xFF)))) {
              continue next;
            }
          }
        }
        // segment matched
        vi+=sl;
        if(pe>=pl) {
          return true;
        }
        continue outer;
      }
      return false;
    } while(true);
    // unreachable
  }

  // -------------------// supoprt for iterative queries
  /** Return the next certificate that matches a given filter and that has
    * serial number <= startSerial, searching downwards. When no more
    * certificates are found, returns -1.
    */
  public int getNextMatch(Object qr, int startSerial) {
    if(qr==null) {
      return -1;
    }
    int[] q=(int[])qr;
    int base=q[q.length-2], n=(q.length-2)*32;
    if(startSerial<base) {
      return -1;
    } else if(startSerial>=base+n) {
      // Serial numbers above the bits of the query are clamped to them; an empty directory has
      // none.
      startSerial=base+n-1;
      if(startSerial<base) {
        return -1;
      }
    }
    // Bits are scanned downwards from startSerial, relative to base. Example: base 100 and
    // startSerial 140 give index 40, which is word 1, mask 1<<8.
    for (int wi=(startSerial-=base)/32, m=1<<startSerial%32; wi>=0; startSerial--) {
      if((q[wi]&m)!=0) {
        // The index after the hit is stored as the resume position; it is reset to 0 when the scan
        // runs out.
        q[q.length-1]=startSerial+1;
        return base+startSerial;
      } else if((m>>>=1)==0) {
        wi--;
        m=0x80000000;
      }
    }
    q[q.length-1]=0;
    return -1;
  }

  private static final byte[] nBits=new byte[256];
  static {
    // nBits[i] is the number of one bits in i; for example, nBits[0xB5] is 5.
    for (int i=0; i<256; i++) {
      int j=i, n=0;
      while(j!=0) {
        n+=j&1;
        j=j>>>1;
      }
      nBits[i]=(byte)n;
    }
  }

  /** Compute the total number of matches in the query response.
    * @return 0 if qr is null or has no matches, other number of matches.
    */
  public int numberOfMatches(Object qr) {
    int i, v, n=0;
    if(qr==null) {
      return 0;
    }
    int[] q=(int[])qr;
    // The count stops before the two trailing words, which are not match bits.
    i=q.length-2;
    while(--i>=0) {
      if((v=q[i])!=0) {
        n+=nBits[v&0xFF]+nBits[(v>>>8)&0xFF]+nBits[(v>>>16)&0xFF]+nBits[v>>>24];
      }
    }
    return n;
  }

  // -------------------// support functions

  /* CDB FILE:
      2 bytes: version: major:1 minor:1
      8 bytes: initial serial number, stored twice:4+4
      DATARECORD*
      4 bytes: serial number of the next record
    DATARECORD:
      4 bytes: flags
      8 bytes: revokedSince
      8 bytes: notBefore
      8 bytes: notAfter
      8 bytes: keyHash
      8 bytes: uAttrHash
      2 bytes: attributes length (H)
      2 bytes: password length (K)
      2 bytes: certificate length (C)
      H bytes: universal certificate attributes
      K bytes: password
      C bytes: certificate
    RDB FILE:
      same header and trailer as CDB
    DATARECORD:
      8 bytes: thisUpdate
      8 bytes: nextUpdate 
      4 bytes: crl length: L
      L bytes: crl
  */

// load a directory. If the file is empty, create it (with the passed initial
// serial number unless it is negative). 
  private void readDB(TL tl, int initSN) {
    String err=new StringBuffer().append("Corrupted database ").append(tl).toString();
    Exception ex=null;
    RandomAccessFile dbf=tl.getDatabase();
    try {
      long dblen;
      if ((dblen=dbf.length())==0) {
        tl.releaseDatabase();
        // A negative initSN leaves an empty file uncreated, and the case is reported below.
        if(initSN>=0) {
          workBuf[0]=DB_MAJOR_VERSION;
          workBuf[1]=DB_MINOR_VERSION;
          // The initial serial number is written twice. The second copy, at offset 6, is the
          // trailer of an empty database, so the next serial number equals the initial one.
          // Example: 5 gives 0x0000000500000005.
          TL.wrN((long)initSN<<32|initSN, workBuf, 2, 8);
          tl.logAction(0, workBuf, 0, 10);
          if(tl==cdbTL) {
            cdbStartSN=initSN;
            cdbLen=10;
            cdb=new CE[256];
          } else {
            rdbStartSN=initSN;
            rdbLen=10;
            rdb=new RE[256];
          }
          return;
        } 
        err=new StringBuffer().append("Database ").append(tl)
                    .append(" does not exist or is empty!").toString();
      } else if (dblen>=10) {
        // Only the first copy of the serial number is read here. The trailer at dblen-4 gives the
        // next one, and their difference is the record count.
        dbf.readFully(workBuf, 0, 6);
        if(workBuf[0]==DB_MAJOR_VERSION && workBuf[1]==DB_MINOR_VERSION) {
          int startSN=(int)TL.rdN(workBuf, 2, 4), nextSN;
          dbf.seek(dblen-4);
          dbf.readFully(workBuf, 0, 4);
          if((nextSN=(int)TL.rdN(workBuf, 0, 4))>=startSN) {
            // Records start at offset 6, the position of the second copy in an empty file.
            dbf.seek(6);
            int next=nextSN-startSN,
                curr=0;
            Object[] db;
            if(tl==cdbTL) {
              db=new CE[next+256];
            } else {
              db=new RE[next+256];
            }
            while(dbf.getFilePointer()<dblen-4) {
              if(tl==cdbTL) {
                CE ce=new CE(this);
                db[curr++]=ce;
                ce.dbOffset=dbf.getFilePointer();
                dbf.readFully(workBuf, 0, 50);
                ce.flags=(int)TL.rdN(workBuf, 0, 4);
                ce.revokedSince=TL.rdN(workBuf, 4, 8);
                ce.notBefore=TL.rdN(workBuf, 12, 8);
                ce.notAfter=TL.rdN(workBuf, 20, 8);
                ce.keyHash=TL.rdN(workBuf, 28, 8);
                ce.uAttrHash=TL.rdN(workBuf, 36, 8);
                int attrln=(int)TL.rdN(workBuf, 44, 2),
                    pwdln=(int)TL.rdN(workBuf, 46, 2);
                ce.certLen=(int)TL.rdN(workBuf, 48, 2);
                dbf.readFully(ce.attributes=new byte[attrln]);
                dbf.readFully(ce.password=new byte[pwdln]);
                // Certificate bodies are skipped, not loaded.
                dbf.skipBytes(ce.certLen);
              } else {
                RE re=new RE(this);
                db[curr++]=re;
                re.dbOffset=dbf.getFilePointer();
                dbf.readFully(workBuf, 0, 20);
                re.thisUpdate=TL.rdN(workBuf, 0, 8);
                re.nextUpdate=TL.rdN(workBuf, 8, 8);
                re.crlLen=(int)TL.rdN(workBuf, 16, 4);
                dbf.skipBytes(re.crlLen);
                // Bytes that addCRLs left between the last CRL entry and the trailer are skipped.
                if(curr==next && dbf.getFilePointer()+4<dblen) {
                  dbf.skipBytes((int)(dblen-4-dbf.getFilePointer()));
                }
              }
            }
            // The load is accepted only when the records end exactly at the trailer. Any other
            // outcome falls through with the "Corrupted database" message.
            if(dbf.getFilePointer()+4==dblen) {
              tl.releaseDatabase();
              if(tl==cdbTL) {
                cdbStartSN=startSN;
                cdbNext=next;
                cdbLen=dblen;
                cdb=(CE[])db;
              } else {
                rdbStartSN=startSN;
                rdbNext=next;
                rdbLen=dblen;
                rdb=(RE[])db;
              }
              return;
            }
          }
        } else {
          err=new StringBuffer().append("Cannot read database ")
                        .append(tl).append(" ")
                        .append("- wrong version: ").append(workBuf[0]&0xFF)
                        .append(".").append(workBuf[1]&0xFF).toString();
        }
      }
    } catch (Exception e) {
      err=new StringBuffer().append("Failed to read database ").append(tl).toString();
      ex=e;
    }
    // Every path that does not return above arrives here with the message for its case and, after
    // an exception, its cause.
    ca.desaster(8, err, ex);
  }

  // add the attribute hashes of the in-memory records starting from index i
  // to map; the map is rebuilt from scratch when missing or too small.
  // The map may give false positives but never misses an added record.
  private void updateMap(int i) {
    int n=cdbNext;
    // The map is rebuilt from index 0 when the count outgrows it, because bit positions depend on
    // map.length. Example: 5000 records with a 1024-word map give 1250 > 1024, so a 5000-word map
    // is built.
    if(map==null || n/4>map.length) {
      map=new int[n<1024 ?1024 :n];
      i=0;
    }
    for(; i<n; i++) {
      CE c=cdb[i];
      long h;
      if ((h=c.uAttrHash)!=0) {
        map[(int)((h>>>5)%map.length)]|=1<<(int)(h&0x1F);
      }
      if ((h=c.keyHash)!=0) {
        map[(int)((h>>>5)%map.length)]|=1<<(int)(h&0x1F);
      }
    }
  }
}
