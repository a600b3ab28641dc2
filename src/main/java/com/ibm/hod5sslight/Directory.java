package com.ibm.hod5sslight;

import java.io.RandomAccessFile;

/*<!-- docgen
  <class id="Directory">
    This is the class for managing the certificate directory.
  </class>
  -->docgen*/
/**
 * This is the class <code>Directory</code>. It manages the
 * certificate directory.<BR>
 */
public class Directory {

  /**
   * The major version number (0).
   */
  static final int DB_MAJOR_VERSION=0;
  /**
   * The minor version number (1).
   */
  static final int DB_MINOR_VERSION=1;

  /**
   * The CA used by this directory.
   */
  CA ca;
  /**
   * The CAKey used by this directory.
   */
  CAKey caKey;

  /**
   * An index map for searching certificate entries in the directory.
   * This is a Bloom filter.
   */
  int[] map;

  /**
   * Transaction log for the Certificate DataBase file.
   */
  TL cdbTL;  
  /**
   * The base number of the Certificate DataBase.
   */
  int cdbStartSN; 
  /**
   * The number of certificate entries held in memory.
   */
  int cdbNext;
  /**
   * The Certificate DataBase held in memory.
   */
  CE[] cdb;  
  /**
   * The size of the Certificate DataBase in bytes (on disk).
   */
  long cdbLen;

  /**
   * Transaction log for the CRL DataBase file.
   */
  TL rdbTL;
  /**
   * The base sequence number of the CRL DataBase.
   */
  int rdbStartSN; 
  /**
   * The number of CRL entries held in memory.
   */
  int rdbNext;
  /**
   * The CRL DataBase held in memory.
   */
  RE[] rdb;
  /**
   * The size of the CRL DataBase in bytes (on disk).
   */
  long rdbLen;

  /**
   * A working buffer for writing data into the directory.
   */
  private byte[] workBuf=new byte[1024];

  /**
   * Query statistics count.
   */
  private int queries; 
  /**
   * Query statistics count.
   */
  private int hits; 

  /*
   * Hash codes of the attribute names handled specially by queries.
   */
  private static final int SERIALNUMBER=999920189;
  private static final int NOTBEFORE=1700216850;
  private static final int NOTAFTER=1577985769;
  private static final int FLAGS=97513095;
  private static final int REVOKEDSINCE=167387996;
  private static final int CRLREASON=-1306297759;

  /**
   * Update the directory map.
   */
  private void updateMap (int start) {
    int n=cdbNext;

    // The map is rebuilt from entry 0 when missing or when there are more than four entries per
    // int, and it gets max(1024, n) ints. Example: at n=5000 with 1024 ints it grows to 5000.
    if (map == null || (n/4) > map.length) {
      start=0;
      map=new int[n < 1024 ? 1024 : n];
    }
    while (start < n) {
      CE ce;
      long hash;

      ce=cdb[start++];
      // Each nonzero hash sets one bit: word (hash>>>5) mod length, bit hash&31. Zero hashes are
      // never recorded, and findCE never looks them up either.
      if ((hash=ce.uAttrHash) != 0)
        map[(int)((hash >>> 5) % map.length)] |= 1<<(int)(hash & 0x1F);
      if ((hash=ce.keyHash) != 0)
        map[(int)((hash >>> 5) % map.length)] |= 1<<(int)(hash & 0x1F);
    }
  }

  /**
   * Delete the certificate and CRL databases.
   */
  public final void deleteDatabases() {
    cdbTL.delete();
    rdbTL.delete();
  }

  /**
   * Close the directory.
   */
  public final void close() {
    cdbTL.close();
    rdbTL.close();
  }

  /**
   * Perform database directory maintenance.
   */
  public void doMaintenance() {
    int i;

    cdbTL.flushLog();
    rdbTL.flushLog();

    // Walks back from the newest entry. The CRL loop stops at the first entry whose CRL is already
    // dropped.
    for (i=cdbNext-1; i>=0 && cdb[i] != null; i--) 
      cdb[i].cert=null;   // garbage collect the certificates
    for (i=rdbNext-1; i>=0 && rdb[i].crl != null; i--) 
      rdb[i].crl=null;    // garbage collect the CRLs
  }

  /*<!-- docgen
  <method id="CE.new(Directory)"/>
  -->docgen*/
  /**
   * Return a new certificate entry.
   */
  public CE newCE () {
    return new CE (this);
  }
  
  /*<!-- docgen
  <method id="RE.new(Directory)"/>
  -->docgen*/
  /**
   *Return a new revocation list entry.
   */
  public RE newRE () {
    return new RE (this);
  }
  
  
  /*<!-- docgen
  <method id="Directory.addCerts(int serialnumber, CE[] certentries)"/>
  Add certificates to the certificate database.
  -->docgen*/
  /**
   * Add certificates to the certificate database in one transaction.
   */
  public void addCerts (int csn, CE[] ce) {
    int i;
    boolean abort=true;

    cdbTL.beginTransaction();
    try {
      // Serial numbers run consecutively from csn, and a null ends the list. An exception on any
      // entry aborts the whole transaction.
      for (i=0; i<ce.length && ce[i] != null; i++)
        addCert(ce[i], csn+i);
      abort=false;
    } finally { cdbTL.endTransaction(abort); }
  }

  /*<!-- docgen
  <method id="Directory.addCert(int serialnumber, CE certentry)"/>
  Add a certificate to the certificate database.
  -->docgen*/
  /**
   * Add a certificate to the certificate database.
   */
  public void addCert (int csn, CE ce) {
    boolean abort=true;

    cdbTL.beginTransaction();
    try {
      addCert(ce, csn);
      abort=false;
    } finally { cdbTL.endTransaction(abort); }
  }

  /**
   * Helper for adding a certificate to the certificate database.
   */
  private void addCert (CE ce, int csn) {
    // csn must be the next serial number, getCSN(), and the entry must have been created by this
    // directory.
    if (csn != (cdbStartSN + cdbNext) || ce.dir != this)
      throw new SSLRuntimeException(SSLRuntimeException.BAD_SERIAL_NUMBER);

    int n=ce.attributes.length, m=ce.password.length, l;
    // The last four bytes of the file hold the next serial number as an end marker; the new record
    // starts there and overwrites it.
    ce.dbOffset=cdbLen-4;
    ce.certLen=ce.cert.length;
    // Record layout: a 50-byte header (flags, revokedSince, notBefore, notAfter, keyHash,
    // uAttrHash, then 2-byte lengths of attributes, password and certificate), followed by the
    // attributes, the password and the certificate. readDB and modifyCE depend on these offsets.
    TL.wrN(ce.flags, workBuf, 0, 4);
    TL.wrN(ce.revokedSince, workBuf, 4, 8);
    TL.wrN(ce.notBefore, workBuf, 12, 8);
    TL.wrN(ce.notAfter, workBuf, 20, 8);
    TL.wrN(ce.keyHash, workBuf, 28, 8);
    TL.wrN(ce.uAttrHash, workBuf, 36, 8);
    TL.wrN(n, workBuf, 44, 2); 
    TL.wrN(m, workBuf, 46, 2); 
    TL.wrN(ce.certLen, workBuf, 48, 2); 
    System.arraycopy(ce.attributes, 0, workBuf, 50, n);
    System.arraycopy(ce.password, 0, workBuf, 50+n, m);
    // Example: 30 attribute bytes and an 8-byte password give l=88; with a 900-byte certificate
    // cdbLen grows by 988. Header, attributes and password must fit the 1024-byte workBuf.
    l=50+n+m;
    cdbTL.logAction(cdbLen-4, workBuf, 0, l);
    cdbTL.logAction(cdbLen-4+l, ce.cert, 0, ce.certLen);
    cdbLen=cdbLen+l+ce.certLen;
    TL.wrN(csn+1, workBuf, 0, 4);
    cdbTL.logAction(cdbLen-4, workBuf, 0, 4); // mark new end of database
    if (cdbNext == cdb.length)
      System.arraycopy(cdb, 0, cdb=new CE[cdbNext+1024], 0, cdbNext);
    cdb[cdbNext]=ce;
    // Passes the index of the new entry, so only its hashes are added unless the map is rebuilt.
    updateMap(cdbNext++);
  }
  
  /*<!-- docgen
  <method id="Directory.modifyCE(CE ce, int flagsmask, int flags, long revokedsince, byte[] password)"/>
  Modify a certificate entry.
  -->docgen*/
  /**
   * Modify a certificate entry.
   * This updates entry flags, the password, and the revokedSince field.
   * @param flagsmask  A mask specifying the flags that will be changed.
   * @param flags      The new flag values.
   * @param revokedsince The time of the revocation. 
   *  A negative value leaves the value unchanged. 
   * @param password Maybe null to leave the password unchanged, otherwise
   *  the password must not be longer than the old one.
   * @exception SSLRuntimeException if the password is larger 
   *  than the old password, or if the entry does not belong to this directory.
   */

  public void modifyCE (CE ce, int flagsmask, int flags, long revokedsince, 
                        byte[] password) {
    if (ce.dir != this)
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    boolean abort=true;
    cdbTL.beginTransaction();
    try {
      if (flagsmask != 0) {
        // Bits in flagsmask take their value from flags; the rest keep theirs. Example: old 1010,
        // mask 0110, flags 0100 gives 1100.
        TL.wrN(ce.flags = 
               (ce.flags | (flags & flagsmask))
               & ~(~flags & flagsmask),
               workBuf, 0, 4);
        cdbTL.logAction(ce.dbOffset, workBuf, 0, 4);
      }
      
      if (revokedsince >= 0) {
        ce.revokedSince=revokedsince;
        TL.wrN(revokedsince, workBuf, 0, 8);
        cdbTL.logAction(ce.dbOffset+4, workBuf, 0, 8);
      }

      if (password != null) {
        if (password.length > ce.password.length)
          throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
        System.arraycopy(password, 0, ce.password, 0, password.length);
        // A shorter password overwrites only the start of the stored one. The whole stored buffer
        // is logged, so the record length never changes.
        cdbTL.logAction(ce.dbOffset + 50 + ce.attributes.length,
                        ce.password, 0, ce.password.length);
      }
      abort=false;
    } finally {cdbTL.endTransaction(abort);}
  }
  
  /*<!-- docgen
  <method id="Directory.addCRLs(int rsn, RE delta, RE full)"/>
  Add CRL entries to the database.
  -->docgen*/
  /**
   * Add CRL entries to the database.
   */
  public void addCRLs (int rsn, RE delta, RE full) {
    // rsn must equal getRSN(): 0 for an empty database, otherwise the serial number of the newest
    // entry.
    if ((rdbNext == 0 && rsn != 0) || (rdbNext > 0 && (rsn+1) != (rdbStartSN + rdbNext)))
      throw new SSLRuntimeException(SSLRuntimeException.BAD_SERIAL_NUMBER);
    
    boolean abort=true;
    rdbTL.beginTransaction();
    try {
      // The delta record overwrites the previous full record, so older serial numbers keep only
      // deltas and just the newest has a full CRL. On the first call the records start where the
      // end marker sits.
      long fp=(rdbNext == 0) ? (rdbLen-4) : rdb[rdbNext-1].dbOffset;

      delta.dbOffset=fp;
      delta.crlLen=delta.crl.length; full.crlLen=full.crl.length;
      TL.wrN(delta.thisUpdate, workBuf, 0, 8);
      TL.wrN(delta.nextUpdate, workBuf, 8, 8);
      TL.wrN(delta.crlLen, workBuf, 16, 4);
      rdbTL.logAction(delta.dbOffset, workBuf, 0, 20);
      rdbTL.logAction(delta.dbOffset+20, delta.crl, 0, delta.crlLen);
      fp+=20+delta.crlLen;
      
      full.dbOffset=fp;
      // Only the length is rewritten, so bytes 0..15 still hold the delta's thisUpdate and
      // nextUpdate, and the full record's header carries those times.
      TL.wrN(full.crlLen, workBuf, 16, 4);
      rdbTL.logAction(full.dbOffset, workBuf, 0, 20);
      rdbTL.logAction(full.dbOffset+20, full.crl, 0, full.crlLen);
      fp+=20+full.crlLen;

      TL.wrN(rsn+2, workBuf, 0, 4);
      // When the new pair reaches the old end marker, the file grows and the marker follows it.
      // Otherwise the file keeps its length, and stale bytes stay before the marker for readDB to
      // skip. Example: old full record at 1000 with rdbLen 1524, new records of 120 and 320 bytes
      // end at 1440, so the marker stays at 1520.
      if (fp >= rdbLen-4) {
        rdbTL.logAction(fp, workBuf, 0, 4);
        rdbLen=fp+4;
      } else {
        rdbTL.logAction(rdbLen-4, workBuf, 0, 4); // mark new end of database
      }
      abort=false;
    } finally { rdbTL.endTransaction(abort); }

      // Memory is updated only after the transaction ends normally; an exception above leaves rdb
      // and rdbNext unchanged.
      if (rdbNext+1 > rdb.length)
        System.arraycopy(rdb, 0, rdb=new RE[rdbNext+256], 0, rdbNext);
      // The first call reserves slot 0 for the delta, so one call leaves two entries. Later calls
      // replace the last (full) entry with its delta and append the new full entry.
      if (rdbNext == 0) rdbNext++;
      rdb[rdbNext-1]=delta;
      rdb[rdbNext++]=full;
  }

  /*<!-- docgen
  <method id="Directory.getCE(int serialnumber)"/>
  Get a certificate entry from the database.<BR>
  @exception SSLRuntimeException if entry not in database
  -->docgen*/
  /**
   * Get a certificate entry from the database.
   * If the certificate entry is not in the database an SSLRuntimeException
   * is raised.<BR>
   * @exception SSLRuntimeException if entry not in database
   */
  public final CE getCE(int csn) {
    int sn=cdbStartSN;
    if (csn < sn || csn >= sn+cdbNext)
      throw new SSLRuntimeException(SSLRuntimeException.BAD_SERIAL_NUMBER);
    return cdb[csn-sn];
  }

  /*<!-- docgen
  <method id="Directory.getRE(int serialnumber)"/>
  Get a CRL entry from the database.<BR>
  @exception SSLRuntimeException if entry not in database
  -->docgen*/
  /**
   * Get a CRL entry from the database.<BR>
   * @exception SSLRuntimeException if entry not in database
   */
  public final RE getRE(int rsn) {
    int sn=rdbStartSN;
    if (rsn < sn || rsn >= sn+rdbNext)
      throw new SSLRuntimeException(SSLRuntimeException.BAD_SERIAL_NUMBER);
    return rdb[rsn-sn];
  }
  
  /**
   * Return the base serial number for the certificate database.
   */
  public int getBaseCSN() { return cdbStartSN; }

  /**
   * Return the current serial number for the certificate database.
   */
  public int getCSN() { return cdbStartSN+cdbNext; }

  /**
   * Return the base serial number for the CRL database.
   */
  public int getBaseRSN() { return rdbStartSN; }

  /**
   * Return the current serial number for the CRL database.
   */
  public int getRSN() { 
    return (rdbNext==0) ? 0 : rdbStartSN+rdbNext-1;
  }
  
  /*<!-- docgen
  <method id="Directory.findCE(long uniqueattr, long kid, long checktime)"/>
  Search for certificates with either the uniqueAttr hash number or kid hash number. 
  In case of uniqueAttr numbers matches return only an valid entry. 
  -->docgen*/
  /**
   * Search for certificates with either the uniqueAttr hash number
   * or kid hash number. In case of uniqueAttr numbers matches return only
   * an non-revoked entry that is still valid.<BR>
   * Return the certificate's serial number or -1 if the certificate
   * is not in the database.
   */
  public int findCE (long uniqueattr, long kid, long now) {
    CE[] db;
    int i=cdbNext;

    if (i > 0) {
      // The Bloom filter can only rule entries out. A hit still needs the scan below, which goes
      // from the newest entry back and returns the first match.
      if (map == null) updateMap(0);
      // fast check
      if ((uniqueattr != 0L && 
           (map[(int)((uniqueattr>>>5) % map.length)] 
            & (1<<(int)(uniqueattr&0x1F))) != 0) 
          ||
          (kid != 0L && 
           (map[(int)((kid>>>5) % map.length)] 
            & (1<<(int)(kid&0x1F))) != 0)) {
        db=cdb; // load localy for optimization
        // real check
        while (--i >= 0) {
          CE cei=db[i];
          // A uniqueattr match needs an unrevoked entry with notAfter after now. A kid match
          // accepts any revoked entry or one still valid. A zero argument is ignored.
          if ((uniqueattr != 0L &&
               cei.uAttrHash == uniqueattr &&
               cei.revocationTime() == 0 && cei.notAfter > now)  ||
              (kid != 0 && 
               cei.keyHash == kid && 
               (cei.revocationTime() > 0 || cei.notAfter > now)))
            return cdbStartSN+i;
        }
      }
    }
    return -1;
  }

  /*<!-- docgen
  <method id="Directory.query(byte[] query)"/>
  Perform a query.
  -->docgen*/
  /**
   * Perform a query.
   */
  public Object query (byte[] q) {
    int[] info=new int[1];
    int[] r=evalQuery(false, q, info);
    
    if (r != null) {
      // setBits allocates two spare words at the end. They hold the base serial number and the
      // cursor for getNextMatch, and numberOfMatches skips them.
      r[r.length-2]=cdbStartSN;
      r[r.length-1]=0;
    }
    return r;
  }
  
  /**
   * Parse the next filter item. Returns ')' at the end of a filter list,
   * the operator for a composite filter, or the hash code of an attribute name.
   */
  private final int parseAttribute (byte[] q, int[] info) {
    int hash=0, c, i;

    if (q[0] < 0)
      throw new IllegalArgumentException("LDAPFilter not implemented");
    if ((i=info[0]) >= q.length || q[i] == ')') {
      info[0]++; return ')';
    }

    if (q[i] != '(') 
      throw new IllegalArgumentException("Bad filter");
    c=q[i+1];
    if (c == '&' || c == '|' || c== '!') {
      info[0]=i+2;
      return c;
    }

    for (;;) {
      c=q[++i];
      if ((c >= 'A' && c <= 'Z') || 
          (c>='a' && c<='z') || 
          (c>='0' && c<='9') ||
          (c == '-' || c=='.' || c==';')) {
        if (c >= 'A' && c <= 'Z') c+='a'-'A';
        // Same recurrence as String.hashCode over the lowercased name, which is what the attribute
        // constants are compared with. info[0] is left at the operator.
        hash=hash*31+c;
      } else {
        info[0]=i;
        return hash;
      }
    }
  }

  private final long parseIntegerValue (byte[] q, int[] info) {
    if (q[0] < 0)
      throw new IllegalArgumentException("LDAPFilter not implemented");
    long val=0;
    int c, i;
    // Plain decimal digits up to ')'; there is no sign and no check of the characters.
    for (i=info[0]-1; (c=q[++i]) != ')'; )
      val=val*10+c-'0';
    info[0]=i+1;
    return val; 
  }

  /**
   * Parse a pattern value. An exact value starts with -1, otherwise the
   * pattern consists of length prefixed substrings separated by '*'.
   */
  private final byte[] parsePatternValue (byte[] q, int[] info) {
    int c, j=0, l=0, i;
    int e=q.length;
    byte[] v=null;
    
    if (q[0] < 0)
      throw new IllegalArgumentException("LDAPFilter not implemented");
    
    // Two passes: the first only counts output bytes, the second fills them, and each '*' becomes
    // the length prefix of the next segment. Example: ab*cd gives [2,a,b,2,c,d], a value without
    // '*' gives [-1, bytes...], and ab* ends with a zero-length segment.
    for (i=info[0]-1; ;) {
      c=q[++i];
      if (c == ')') {
        if (v == null) {
          v=new byte[j+1]; v[0]=-1; j=1; l=0; i=info[0]-1;
        } else {
          if (l > 0)
            if ((j=v.length-l-1) > 255) 
              throw new IllegalArgumentException("Substring too big"); 
            else
              v[l]=(byte)(v.length-l-1);
          info[0]=i+1;
          return v; 
        }
      } else {
        if (c == '*') {
          if ((j-l)>((l==0) ? 254 : 255)) 
            throw new IllegalArgumentException("Substring too big"); 
          if (v != null) v[l]=(byte)(j-l-1);
          l=j; c=0;
        } else if (c == '\\') {
          // A backslash and two hex digits give one byte. If the combination is negative, the
          // character after the backslash is taken as it is.
          i+=2; if ((c=(PKI.digitValue(q[i-1])<<4)|PKI.digitValue(q[i])) < 0) 
            c=q[--i];
        }
        if (v != null) v[j]=(byte)c;
        j++; 
      }
    }
  }

  private final int parseAssertionOperator (byte[] q, int[] info) {
    int c, i;
    if (q[0] < 0)
      throw new IllegalArgumentException("LDAPFilter not implemented");
    i=info[0];
    // Accepts '=', '<=', '>=' and '~='. The two-character forms return their first character, so
    // '<' and '>' mean inclusive bounds.
    if ((c=q[i]) != '=') {
      if (c == '<' || c == '>' || c== '~') {
        i++; if (q[i] == '=') {
          info[0]=i+1;
          return c; } }
      throw new IllegalArgumentException("Bad filter operator");
    }
    info[0]=i+1;
    return c;
  }
  
  /**
   * Set the bits start..end, allocating the bit set if needed.
   */
  private final int[] setBits (int[] bits, int start, int end) {
    if (bits == null)
      bits=new int[(cdbNext+31)/32+2];
    if (start > end) return bits;

    int msw=start/32;
    int lsw=end/32;

    // Sets bits start..end inclusive, with entry i at bit i%32 of word i/32. Example: start 3, end
    // 5 in one word gives mask 0x38.
    if (msw == lsw)
      bits[msw] |= (~0<<start%32) ^ (~1<<end%32);
    else {
      if (msw >= 0) 
        bits[msw] |= ~0<<start%32;
      if (lsw < bits.length) 
        bits[lsw] |= ~0>>>(31-end%32);
    }
    for (int j=msw+1; j<lsw; j++) bits[j]=~0;
    return bits;
  }

  /**
   * Clear all bits outside of start..end.
   */
  private final void clearBits (int[] bits, int start, int end) {
    if (start > end) {
      // An empty range clears everything.
      for (int j=bits.length-1; j>=0; j--) bits[j]=0; return;
    }
    int msw=start/32;
    int lsw=end/32;

    if (msw == lsw)
      bits[msw] &= (~0<<start%32) ^ (~1<<end%32);
    else {
      if (msw >= 0) 
        bits[msw] &= ~0<<start%32;
      if (lsw < bits.length) 
        bits[lsw] &= ~0>>>(31-end%32);
    }
    for (int j=msw-1; j>=0; j--) bits[j]=0;
    for (int j=lsw+1, l=bits.length; j<l; j++) bits[j]=0;
    return;
  }

  /**
   * Evaluate a filter list, combining the items with AND or OR.
   * Serial number and notBefore restrictions are kept as a range.
   */
  private int[] evalQuery (boolean and, byte[] q, int[] info) {
    int[] matches=null;
    int attr, op, min=0, max=0, numattr=0;
    long val=0;

    // Serial number and notBefore items narrow or widen the range min..max instead of setting
    // bits. AND starts with all entries, OR with none (min=cdbNext, max=-1). The range is merged
    // into the bits at the end.
    if (and) { min=0; max=cdbNext-1; } else { min=cdbNext; max=-1; }
  
    while ((attr=parseAttribute(q, info)) != ')') {
      if (attr == '&' || attr=='|' || attr == '!') {
        int[] m=evalQuery((attr=='&'), q, info);
        if (m == null) continue;
        if (attr == '!') {
          for (int i=m.length-1; i>=0; i--) m[i] ^= 0xFFFFFFFF;
          clearBits(m, 0, cdbNext-1); // no bits for entries past the last
        }
        if (matches==null) matches=m;
        else
          if (and) for (int i=m.length-1; i>=0; i--) matches[i] &= m[i];
          else for (int i=m.length-1; i>=0; i--) matches[i] |= m[i];
        continue;
      }

      op=parseAssertionOperator(q, info);
      if (attr == SERIALNUMBER || 
          attr == NOTBEFORE) {
        int j,k;
        if (attr == SERIALNUMBER) {
          j = (int) parseIntegerValue(q, info)-cdbStartSN;
          if (((op != '=' && op != '<') || j >= 0) && 
              ((op != '=' && op != '>') || j < cdbNext)) {
            if (op == '=') k=j;
            else if (op == '<') { k=(j<cdbNext) ? j : cdbNext-1; j=0; }
            else if (op == '>') { j=(j<0) ? 0 : j;  k=cdbNext-1; }
            else  throw new IllegalArgumentException
                    ("Unsupported operator for attribute");
          } else { j=cdbNext; k=-1; }
        } else {
          val=parseIntegerValue(q, info);
          // The binary search needs cdb ordered by ascending notBefore. It leaves j and k
          // bracketing val, or both on an equal entry, and '=' then matches only that entry.
          if (cdbNext == 0 || val < cdb[0].notBefore) { j=-1; k=0; }
          else if (val > cdb[cdbNext-1].notBefore) { k=cdbNext; j=k-1; }
          else {
            j=0; k=cdbNext-1;
            while (j+1<k) {
              int c=(j+k)/2;
              long t=cdb[c].notBefore;
              if (val < t)
                k=c;
              else if (val > t)
                j=c;
              else j=k=c;
            }
          }
          if (!(op == '=' || op == '<' || op == '>')) 
            throw new IllegalArgumentException
              ("Unsupported operator for attribute");
          else if (op == '=') { if (j!=k) { j=cdbNext; k=-1; } }
          else if (op == '<') { k=j; j=0; }
          else { j=k; k=cdbNext-1; }
        }

        if (numattr>0) {
          if (and) {
            // AND intersects an overlapping range and empties it otherwise.
            if (max >= j && min <= k) {
              min=(j < min) ? min : j;
              max=(k > max) ? max : k;
            } else { min=cdbNext; max=-1; }
          } else {
            // OR widens the range when it overlaps or is empty; a separate range goes straight
            // into the bits.
            if (!((max == -1 && min==cdbNext) ||
                  (max >= j && max < k) ||
                  (min >= j && min <= k))) {
              matches=setBits(matches, j, k);
            } else {
              min=(j < min) ? j : min;
              max=(k > max) ? k : max;
            }
          }
        } else { min=j; max=k; }
        numattr++;
        continue;
      }
      val=0;
      byte[] pattern=null;
      if (attr == NOTAFTER ||
          attr == REVOKEDSINCE) {
        if (op != '<' && op != '>')
          throw new IllegalArgumentException
            ("Unsupported operator for attribute");
      } else if (op != '=' && op != '~')
        throw new IllegalArgumentException
          ("Unsupported operator for attribute");
      if (attr == NOTAFTER ||
          attr == REVOKEDSINCE ||
          attr == CRLREASON || attr == FLAGS)
        val=parseIntegerValue(q, info);
      else
        pattern=parsePatternValue(q, info);

      if (matches==null)
        matches= (and) ? setBits(matches, 0, cdbNext-1) : setBits(matches, 1, 0);

      // in OR mode the entries of the current range are skipped
      boolean chk, skipRange=(!and && min<=max);
      // AND tests only the current range. OR tests every entry but skips the range, whose bits are
      // set at the end anyway.
      for (int i= (and) ? min : 0, q2= (and) ? max : (cdbNext-1);
           i<=q2; ) { 
        chk=false;
        int mask= (and) ? 
          (matches[i/32]&(1<<(i%32)))
          : (matches[i/32]^(1<<(i%32)));
        if (mask != 0) {
          CE ce=cdb[i];
          if (attr == FLAGS) {
            chk=((ce.flags & ((int)(val>>>32)))==(int)val);
          } else if (attr == CRLREASON) {
            // A zero value matches unrevoked entries; otherwise val is a bit mask of revocation
            // reasons.
            chk= (val==0) ? 
              (ce.revocationTime() == 0) :
              (ce.revocationTime() > 0 && 
               (val & (1L<<ce.revocationReason())) != 0);
          } else if (attr == REVOKEDSINCE) {
            // '<' means revoked at or before val and '>' at or after; unrevoked entries never
            // match.
            chk= (ce.revocationTime() > 0 &&
                  ((op == '<') ? (ce.revocationTime() <= val) :
                   (ce.revocationTime() >= val)));
          } else if (attr == NOTAFTER) {
            chk= ((op == '<') ? (ce.notAfter <= val) :
                  (ce.notAfter >= val));
          } else {
            // attributes: name, a terminator holding the value count
            // and case flag, then the values each ended by -1
            byte[] attrs=ce.attributes; 
            int j=0, n=attrs.length;
            do {
              int hash=0, c;
              while ((c=attrs[j++]) > ' ')
                hash=hash*31+c;
              if (hash == attr) {
                // Bit 0x10 clear means values compare ignoring case. Name bytes are hashed as
                // stored, so stored names must be lowercase to match a query.
                boolean nocase = ((c & 0x10) == 0);
                for (c&=0x0F; c-- > 0; ) {
                  n=j;
                  while (attrs[j++] != -1);
                  if (chk=(matchPattern(nocase, attrs, n, j-1, pattern)))
                    break;
                }
                break;
              }
              for (c&=0x0F; c-- > 0; )
                while (attrs[j++] != -1);
            } while (j < n);
          }
          if (and) {
            if (!chk)
              matches[i/32] &= ~mask;
          } else { if (chk) matches[i/32] |= mask; }
        }
        if (++i == min && skipRange) i=max+1;
      }
    }

    if (numattr>0) {
      // AND keeps only the bits inside the range. OR sets the range bits, allocating the set when
      // no item did.
      if (and && matches != null) clearBits(matches, min, max);
      else matches=setBits(matches, min, max);
    }
    return matches;
  }

  /**
   * Match a value against a pattern produced by parsePatternValue.
   */
  private boolean matchPattern 
    (boolean ignorecase, byte[] value, int valBeg, int valEnd, byte[] pattern) {
    int vi, vln, pi, pe, pln, sl;
    vln=valEnd-valBeg; pln=pattern.length;
    // An exact pattern must have the same length and bytes; the case flag is not applied here.
    if (pattern[0] == -1) {
      if (vln != pln-1) return false;
      for (pi=1; pi<pln;)
        if (pattern[pi++] != value[valBeg++])
          return false;
      return true;
    }
    
    vi=0;
    pe=0;
  segment:
    for (;;) {
      pi=pe;
      sl=pattern[pi++];
      // The first segment is compared only at the start of the value, the last one only at its
      // very end and after the segments before it, and an empty last segment matches whatever is
      // left.
      if (sl+pi == pln) {
        // last segment
        if (sl == 0) return true;
        if (vln-sl < vi) return false;
        vi=vln-sl;
      }
      pe=pi+sl;
    position:
      for (; vi+sl<=vln && (pi > 1 || vi == 0); vi++) {
        for (int vi2=vi, pi2=pi; pi2<pe; ) {
          byte pb=pattern[pi2++], vb=value[valBeg+vi2++];
          // Case-insensitive comparison treats each byte as a Latin-1 character.
          if (pb != vb && (!ignorecase ||
              Character.toLowerCase((char)(pb&0xFF)) != 
              Character.toLowerCase((char)(vb&0xFF))))
            continue position;
        }
        vi+=sl;
        if (pe>=pln) 
          return true;
        continue segment;
      }
      return false;
    }
  }

  public int getNextMatch (Object qr, int start) {
    if (qr == null) return -1;
    int[] q= (int[]) qr;
    int base,i,wi,m;
    
    // Walks back from start and returns the highest matching serial number not above it; start is
    // clamped to the bits of the query (wi words), which an empty directory has none of. The
    // cursor slot gets the bit index plus one, or 0 when nothing is left.
    if (start < (base=q[wi=q.length-2]))
      return -1;
    if (start >= base+wi*32) {
      start=base+wi*32-1;
      if (start < base) return -1;
    }
    
    wi=(i=start-base)/32;
    m=1<<(i%32);
    for (; wi >= 0; ) {
      if ((q[wi] & m) != 0) {
        q[q.length-1]=i+1; return base+i;
      }
      i--; m=m>>>1;
      if (m == 0) { m=0x80000000; wi--; }
    }
    
    q[q.length-1]=0;
    return -1;
  }

  private final static byte[] nBits=new byte[256];
  static {
    // nBits[b] is the number of set bits in byte b, e.g. nBits[0x0B]=3.
    for (int j,n,i=0; i<256; i++,nBits[i-1]=(byte)j) 
      for (j=0,n=i; n!=0; j+=n&1,n=n>>>1);
  }

  public int numberOfMatches (Object qr) {
    if (qr == null) return 0;
    int[] q= (int[]) qr;
    int n,i,v;

    for (n=0,i=q.length-2; --i>=0;)
      if ((v=q[i]) != 0)
        n+=nBits[v&0xFF]+nBits[(v>>>8)&0xFF]+
          nBits[(v>>>16)&0xFF]+nBits[(v>>>24)];
    return n;
  }

  /**
   * Helper function for reading a database.
   * @param tl The database's transaction log.
   * @param initSN The starting serial number for the new database when its size 
   *        is zero.
   */
  private void readDB (TL tl, int initSN) {
    String err="Corrupted database "+tl;
    Exception ex=null;

    RandomAccessFile dbf=tl.getDatabase();
    for (;;) {
      try { long l;
        // A new file gets only a 10-byte header: two version bytes, then initSN in both halves of
        // 8 bytes. The start serial at 2..5 and the end marker at 6..9 therefore agree.
        if ((l=dbf.length()) == 0) {
          tl.releaseDatabase();
          // An empty certificate database needs a base serial number; an empty CRL database starts
          // at 0.
          if (initSN<0)
            if (tl == cdbTL) {
              err="Database "+tl+
                " does not exist or is empty!"; break;
            } else initSN=0;
          workBuf[0]=DB_MAJOR_VERSION; 
          workBuf[1]=DB_MINOR_VERSION;
          TL.wrN(((long)initSN)<<32 | initSN, workBuf, 2, 8);
          tl.logAction(0, workBuf, 0, 10);
          if (tl == cdbTL) {
            cdbStartSN=initSN;
            cdbLen=10L;
            cdb=new CE[256];
          } else {
            rdbStartSN=initSN;
            rdbLen=10L;
            rdb=new RE[256];
          }
          return;
        } else if (l < 10) 
          break;
        dbf.readFully(workBuf, 0, 6);
        int startSN, nextSN;
        if (workBuf[0] != DB_MAJOR_VERSION ||
            workBuf[1] != DB_MINOR_VERSION) {
          err="Cannot read database "+tl+" "+
            "- wrong version: "+(workBuf[0]&0xFF)+"."+(workBuf[1]&0xFF);
          break;
        }
        startSN=(int)TL.rdN(workBuf, 2, 4);
        dbf.seek(l-4L);
        dbf.readFully(workBuf, 0, 4);
        // The end marker is the next serial number, so nextSN-startSN is the entry count. The
        // arrays keep 256 spare slots.
        if ((nextSN = (int) TL.rdN(workBuf, 0, 4)) < startSN) 
          break;
        dbf.seek(6L);
        int i,n=nextSN-startSN;
        Object[] db;
        if (tl == cdbTL) db=new CE[n+256];
        else db=new RE[n+256];
        for (i=0; dbf.getFilePointer() < l-4; ) {
          if (tl == cdbTL) {
            CE ce=new CE(this);
            db[i++]=ce;
            ce.dbOffset=dbf.getFilePointer();
            dbf.readFully(workBuf, 0, 50);
            ce.flags=(int) TL.rdN(workBuf, 0, 4);
            ce.revokedSince=TL.rdN(workBuf, 4, 8);
            ce.notBefore=TL.rdN(workBuf, 12, 8);
            ce.notAfter=TL.rdN(workBuf, 20, 8);
            ce.keyHash=TL.rdN(workBuf, 28, 8);
            ce.uAttrHash=TL.rdN(workBuf, 36, 8);
            int attrln=(int) TL.rdN(workBuf, 44, 2);
            int pwdln=(int) TL.rdN(workBuf, 46, 2);
            ce.certLen=(int) TL.rdN(workBuf, 48, 2);
            dbf.readFully(ce.attributes=new byte[attrln]);
            dbf.readFully(ce.password=new byte[pwdln]);
            dbf.skipBytes(ce.certLen);
          } else {
            RE re=new RE(this);
            db[i++]=re;
            re.dbOffset=dbf.getFilePointer();
            dbf.readFully(workBuf, 0, 20);
            re.thisUpdate=TL.rdN(workBuf, 0, 8);
            re.nextUpdate=TL.rdN(workBuf, 8, 8);
            re.crlLen=(int) TL.rdN(workBuf, 16, 4);
            dbf.skipBytes(re.crlLen);
            // After the newest (full) CRL record, skip the stale bytes left when addCRLs wrote
            // shorter records than before.
            if (i==n && dbf.getFilePointer()+4 < l)
              dbf.skipBytes((int)(l-4-dbf.getFilePointer()));
          }
        }
        // The records must end exactly at the marker; anything else is reported as corrupt.
        if (dbf.getFilePointer()+4 == l) {
          tl.releaseDatabase();

          if (tl == cdbTL) {
            cdbStartSN=startSN;
            cdbNext=n;
            cdbLen=l;
            cdb=(CE[])db;
          } else {
            rdbStartSN=startSN;
            rdbNext=n;
            rdbLen=l;
            rdb=(RE[])db;
          }
          return;
        }
        break;
      } catch (Exception e2) {
        err="Failed to read database "+tl; 
        ex=e2; break;
      }
    }
    
    // Every failure path ends here; a successful read returns before.
    ca.desaster(8, err, ex);
  }
  
  /*<!-- docgen
  <constructor id="Directory.new(CA,String,int,String)"/>
  Create a new directory object with the specified base serial number.
  If <CODE>basesn</CODE> is negative the certificate database must already exist.
  -->docgen*/
  /**
   * Create a new directory object with the specified base serial number.
   * If `basesn` is negative the certificate database must already exist.<BR>
   * The method creates the databases if they are empty.
   * @param ca The CA using this directory.
   * @param dbname The prefix of the database and log file names.
   * @param basesn The starting serial number. Ignored if the databases 
   *        do already exist.
   * @param mode The transaction log mode. "keep" keeps the transaction logs.
   */
  public Directory (CA ca, String dbname, int basesn, String mode) {
    boolean dblogsKeep="keep".equals(mode);
    this.ca=ca;
    cdbTL=new TL(this, dbname+"a.cdb", dbname+"b.cdb", dbname+"c.log", dblogsKeep);
    rdbTL=new TL(this, dbname+"a.rdb", dbname+"b.rdb", dbname+"r.log", dblogsKeep);
    readDB(cdbTL, basesn);
    // A negative basesn makes an empty CRL database start at 0 as well.
    readDB(rdbTL, (basesn<0) ? -1 : 0);
  }

}
