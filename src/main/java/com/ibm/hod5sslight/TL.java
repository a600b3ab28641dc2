/*
 * Keeps a database file consistent through a write-ahead log. logAction appends each change as a
 * numbered, checksummed record to a buffered log; flushLog replays the log into the active
 * database file and then restarts the log with a fresh 7-byte header. Records between
 * beginTransaction and a commit marker are applied only after the commit is found and all their
 * checksums match; aborted or unfinished transactions are skipped. Two database files alternate:
 * newDatabase opens the inactive one for a full rewrite, and commitNewDatabase makes it active by
 * writing its index into the log header. I/O failures go to desaster, which closes the files and
 * reports the error.
 */
package com.ibm.hod5sslight;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/* Transaction logging */

public class TL
{
  private File logF;
  private    RandomAccessFile log;
  /**
   * Write buffer for log records, also used to read the header and during replay; logWI is the
   * next free index in it.
   */
  private byte[] logBuf = new byte[8192];
  /**
   * recNr is the number the next logged record gets and the value stored in each new log header;
   * activeDB, 0 or 1, is the index in dbF of the file db has open.
   */
  private int logWI, recNr, activeDB;
  /**
   * Set while a caller holds a database from getDatabase or newDatabase; every update method then
   * throws.
   */
  private boolean noUpdate;
  private File[] dbF;
  private RandomAccessFile db;
  private boolean activeTransaction;
  private Directory directory;
  private boolean keepLogs;

  protected void finalizer()
    {
      close();
    }

  protected void desaster (Exception ex)
    {
      // The description is taken before close, which sets dbF and logF to null and would make
      // toString fail.
      String s = toString();
      close();
      directory.ca.desaster (9, "Operation failed in " + s + " database", ex);
    }

  public String toString()
    {
      return "<" + dbF[0] + ";" + dbF[1] + ";" + logF + ">";
    }

  /**
   * Sums are reduced modulo 65521 at least every 5552 bytes, the Adler-32 constants; s2 goes in
   * the high and s1 in the low 16 bits. Logs written when both halves held s2 still replay, as
   * flushLog accepts that form too.
   */
  private static final int crc (byte[] data, int ofs, int end)
    {
      final int BASE = 65521, NMAX = 5552;
      int s1 = 0, s2 = 0, k;
      for (; ofs<end; s1 %= BASE, s2 %= BASE)
        for (k=(ofs+NMAX>end) ? end : ofs+NMAX; ofs<k; s2 += (s1 += (int)data[ofs++] & 0xff))
          { }
      return (s2 % BASE) << 16 | (s1 % BASE) & 0xffff;
    }

  /**
   * Stores the low n bytes of c big-endian at b[ofs..ofs+n-1]; for example, wrN(258, b, 0, 2)
   * gives 0x01, 0x02. The markers -2147483648 to -2147483646 come out as 0x80000000 to 0x80000002.
   */
  static final void wrN (long c, byte[] b, int ofs, int n)
    {
      for (int i=n-1; ; --i)
        {
          b[ofs+i] = (byte)(c & 0xff);
          c >>= 8;
          if (i <= 0)
            break;
        }
    }

  /**
   * Reads n (at least 1) big-endian bytes as an unsigned value. Callers cast 4-byte results to
   * int, which turns 0x80000000 back into -2147483648, so the marker tests match.
   */
  static final long rdN (byte[] b, int ofs, int n)
    {
      long c = 0;
      int i = 0;
      do
        c = c << 8 | (long)b[ofs+i] & 0xff;
      while (++i < n);
      return c;
    }

  // returns the write index in logBuf, or -1 if the data must be written directly to the log
  private final int ckLogBuf (int len) throws IOException
    {
      int wi = logWI;
      // When the data is too large for the buffer, the buffered bytes are written first, so the
      // caller's direct write keeps the log order.
      if (len > logBuf.length)
        {
          logWI = 0;
          log.write (logBuf, 0, wi);
          return -1;
        }
      // A request that would overflow flushes the buffer and takes space from index 0; for
      // example, logWI 8180 with len 20 writes 8180 bytes and returns 0 with logWI at 20. len 0
      // also flushes and then syncs the file, which makes everything logged so far durable.
      if ((logWI += len) > logBuf.length || len == 0)
        {
          log.write (logBuf, 0, wi);
          logWI = len;
          if (len == 0)
            log.getFD().sync();
          wi = 0;
        }
      return wi;
    }

  /**
   * Replaces the log with an empty one, so flushLog will next expect exactly the record that
   * logAction writes next.
   */
  private void resetLog() throws IOException
    {
      String suffix, stamp;
      File f;
      int i;

      log.close();
      if (keepLogs)
        {
          if (logF.exists())
            {  
              suffix = "";
              // The old log is kept under its name plus '-', the current time in base 36 padded to
              // 12 characters, and a counter after the first failed rename; up to 100 names are
              // tried.
              stamp = "000000000000"+Long.toString (System.currentTimeMillis(), 36);
              i = 0;
              do
                {
                  f = new File (logF + "-" + stamp.substring (stamp.length()-12) + suffix);
                  suffix = Integer.toString (++i);
                }
              while (!logF.renameTo (f) && i < 100);
              if (i == 100)
                throw new IOException ("Cannot rename log file: " + logF);
            }
        }
      else 
        logF.delete();
      log = new RandomAccessFile (logF, "rw");
      // Header: byte 0 is the active database, bytes 1 and 2 the version, bytes 3 to 6 the first
      // expected record number.
      logBuf[0] = (byte)activeDB;
      logBuf[1] = 1; // version major
      logBuf[2] = 0; // version minor
      wrN (recNr, logBuf, 3, 4);
      log.seek (0);
      log.write (logBuf, 0, 7);
      // The sync makes the new header, and with it any switch of activeDB, durable before
      // returning.
      log.getFD().sync();
    }

  private final void canUpdate()
    {
      if (noUpdate)
        throw new IllegalStateException ("Database blocked");
    }

  public synchronized void beginTransaction()
    {
      canUpdate();
      try
        {
          // An open transaction is aborted, not committed, before the begin marker is buffered;
          // nothing is synced here.
          if (activeTransaction)
            endTransaction (true);
          wrN (-2147483648L, logBuf, ckLogBuf(4), 4);
          activeTransaction = true;
        }
      catch (Exception e)
        {
          desaster (e);
        }
    }

  public synchronized void endTransaction (boolean abort)
    {
      if (!activeTransaction)
        throw new IllegalStateException ("No active transaction");
      canUpdate();
      // A commit writes 0x80000001 and syncs the log; an abort writes 0x80000002 without syncing.
      int i = abort ? 2 : 1;
      try
        {
          wrN (-2147483648+i, logBuf, ckLogBuf(4), 4);
          if (!abort)
            ckLogBuf(0);
          activeTransaction = false;
        }
      catch (Exception e)
        {
          desaster (e);
        }
    }

  /**
   * Only logs the change: db is written when flushLog replays the log. A record is recNr, the
   * 8-byte file position, the checksum and the length (20 bytes in all), followed by the data.
   */
  public synchronized void logAction (long filePtr, byte[] data, int ofs, int len)
    {
      canUpdate();
      if (len <= 0)
        return;
      int i, lr, end=ofs+len;
      try
        {
          wrN (recNr, logBuf, i=ckLogBuf(20), 4);
          wrN (filePtr, logBuf, i+4, 8);
          wrN (crc (data, ofs, end), logBuf, i+12, 4);
          wrN (len, logBuf, i+16, 4);
          // Record numbers wrap within 31 bits, so they never equal the negative marker values.
          recNr = recNr+1 & 0x7fffffff;
          if ((lr=ckLogBuf(len)) < 0)
            log.write (data, ofs, len);
          else
            System.arraycopy (data, ofs, logBuf, lr, len);
          // Outside a transaction, each record is made durable at once.
          if (!activeTransaction)
            ckLogBuf(0);
        }
      catch (Exception e)
        {
          desaster (e);
        }
    }

  /**
   * Aborts an open transaction, syncs the log and replays it into db; an unreadable header just
   * restarts the log. Replay stops at the first record that is out of sequence, fails its checksum
   * or is cut short, or at a misplaced marker; everything after it is lost when the log is reset.
   */
  public synchronized void flushLog() throws IllegalArgumentException
    {
      canUpdate();
      if (activeTransaction)
        endTransaction (true);
      try
        {
          ckLogBuf (0);
          log.seek (0);
          int n;
          if (log.read (logBuf, 0, 7) < 7 || logBuf[0] != 0 && logBuf[0] != 1)
            resetLog();
          else {
              byte[] buf=logBuf;
              // buf holds unread log bytes in [i, e). m is the header size still to parse: 4 for
              // the record number, 16 for position, checksum and length, and 0 while the l data
              // bytes are pending. tpass is 0 outside a transaction, 1 while checking one and 2
              // while replaying it from trnr and tpos.
              int e=0, i=0, l, rnr, currRecNr=(int)rdN(logBuf, 3, 4), m, crc=0, trnr=0, tpass=0;
              long fo, tpos=0;
              for (fo=l=0, m=4; ; )
                {
                  // When there are too few bytes for the next step, the unread bytes move to the
                  // front and more are read; end of file ends replay and drops an unfinished
                  // transaction.
                  if (e < i+m+l)
                    {
                      if (i > 0)
                        {
                          System.arraycopy (buf, i, buf, 0, e-=i);
                          i = 0;
                        }
                      if ((n=log.read (buf, e, buf.length-e)) <= 0)
                        break;
                      e += n;
                      continue;
                    }
                  if (m == 4 && e-i >= 4)
                    {
                      rnr = (int)rdN (buf, i, 4);
                      i += 4;
                      if (rnr == -2147483648)          // transaction begins
                        {
                          if (tpass > 0)
                            break;
                          tpass = 1;
                          trnr = currRecNr;
                          // The offset just after the begin marker: the log's read position minus
                          // the e-i bytes still unread in buf.
                          tpos = log.getFilePointer() - e + i;
                        }
                      else
                      if (rnr == -2147483646)          // transaction aborted
                        {
                          if (tpass == 0)
                            break;
                          tpass = 0;
                        }
                      else
                      if (rnr == -2147483647)          // transaction committed
                        {
                          if (tpass == 0)
                            break;
                          // For begin, 5, 6, commit: pass 1 checks records 5 and 6 without writing
                          // them. The commit seeks back with the record number reset, pass 2
                          // writes 5 and 6 without rechecking, and meeting the commit again sets
                          // tpass to 0.
                          if (tpass == 1)
                            {
                              // replay the checked transaction from its start
                              tpass = 2;
                              currRecNr = trnr;
                              log.seek (tpos);
                              e=i=0;
                            }
                          else
                            tpass = 0;
                        }
                      else
                      if (currRecNr == rnr)
                        {
                          currRecNr = currRecNr+1 & 0x7fffffff;
                          m = 16;
                        }
                      else
                        break;
                      continue;
                    }
                  if (m == 16 && e-i >= 16)
                    {
                      fo = rdN (buf, i, 8);
                      crc = (int)rdN (buf, i+8, 4);
                      l = (int)rdN (buf, i+12, 4);
                      m = 0;
                      i += 16;
                      // A record larger than buf gets a bigger local buffer; logBuf keeps its
                      // size.
                      if (l > buf.length)
                        System.arraycopy (buf, 0, buf=new byte[l], 0, e);
                      continue;
                    }
                  // The second form, s2 in both halves, is what older logs carry.
                  if (tpass != 2 && (n=crc(buf, i, i+l)) != crc && (n & 0xffff0000 | n >>> 16) != crc)
                    break;
                  // Records inside a transaction are written only on the replay pass; records
                  // outside any transaction go straight to db.
                  if (tpass != 1)
                    {
                      db.seek (fo);
                      db.write (buf, i, l);
                    }
                  i += l;
                  m = 4;
                  l = 0;
                }
              // db is synced before the log is reset, so the replayed changes are durable in db
              // before their log copy disappears.
              db.getFD().sync();
              resetLog();
            }
        }
      catch (Exception e)
        {
          desaster (e);
        }
    }

  /**
   * Reads only from db, so changes still in the log are not seen. Seek and read share db's file
   * position and therefore run under the lock; a null buf gets a new one of ofs+len bytes.
   */
  public byte[] read (long filePtr, byte[] buf, int ofs, int len)
    {
      try
        {
          if (buf == null)
            buf = new byte [ofs + len];
          synchronized (this)
            {
              db.seek (filePtr);
              db.read (buf, ofs, len);
            }
          return buf;
        }
      catch (Exception e)
        {
          desaster (e);
        }
      return null;
    }

  public synchronized void close()
    {
      // A null logBuf marks a closed instance, so a second call does nothing.
      if (logBuf != null)
        {
          try
            {
              log.close();
            }
          catch (Exception e)
            {
              // ignore
            }
          try
            {
              db.close();
            }
          catch (Exception e)
            {
              // ignore
            }
          db = log = null;
          dbF = null;
          logF = null;
          logBuf = null;
        }
    }

  public synchronized void delete()
    {
      Exception e = null;
      try
        {
          try
            {
              log.close();
            }
          catch (Exception ex)
            {
              // ignore
            }
          try
            {
              db.close();
            }
          catch (Exception ex)
            {
              // ignore
            }
          // The non-short-circuit & attempts all three deletions even after one fails; any failed
          // deletion goes to desaster with no exception.
          boolean ok=(!logF.exists() || logF.delete()) & (!dbF[0].exists() || dbF[0].delete()) & (!dbF[1].exists() || dbF[1].delete());
          if (ok)
            {
              close();
              return;
            }
        }
      catch (Exception ex)
        {
          e = ex;
        }
      desaster (e);
    }

  /**
   * Returns db up to date and positioned at 0, and blocks updates until releaseDatabase is called.
   */
  public synchronized RandomAccessFile getDatabase()
    {
      flushLog();
      noUpdate = true;
      try
        {
          db.seek (0);
        }
      catch (Exception e)
        {
          desaster (e);
          return null;
        }
      return db;
    }

  public synchronized void releaseDatabase()
    {
      noUpdate = false;
    }

  /**
   * After flushing, blocks updates and returns a new empty file in the inactive slot; the caller
   * fills it and ends with commitNewDatabase or abortNewDatabase.
   */
  public synchronized RandomAccessFile newDatabase()
    {
      try
        {
          flushLog();
          noUpdate = true;
          int otherDB = activeDB ^ 1;
          if (dbF[otherDB].exists())
            {
              if (!dbF[otherDB].delete())
                throw new Exception ("Cannot delete database <" + dbF[otherDB] + ">");
            }
          return new RandomAccessFile (dbF[otherDB], "rw");
        }
      catch (Exception e)
        {
          desaster (e);
        }
      return null;
    }

  public synchronized void abortNewDatabase (RandomAccessFile newdb)
    {
      try
        {
          newdb.close();
          dbF[activeDB ^ 1].delete();
          noUpdate = false;
        }
      catch (Exception e)
        {
          desaster (e);
        }
    }

  public synchronized void commitNewDatabase (RandomAccessFile newdb)
    {
      try
        {
          // The new file is synced before resetLog writes the flipped activeDB into the log
          // header. Until that header is on disk, a restart treats the old file as active and
          // deletes the new one.
          newdb.getFD().sync();
          activeDB ^= 1;
          resetLog();
          try
            {
              db.close();
            }
          catch (Exception e)
            {
            } 
          dbF[activeDB ^ 1].delete();
          db = newdb;
          noUpdate = false;
        }
      catch (Exception e)
        {
          desaster (e);
        }
    }

  private void start (String dbFNA, String dbFNB, String logFN)
    {
      Exception ex= null;
      try
        {
          logF = new File (logFN);
          dbF = new File[2];
          dbF[0] = new File (dbFNA);
          dbF[1] = new File (dbFNB);
          log = new RandomAccessFile (logF, "rw");
          boolean reset;
          // Without a readable header, the active file is guessed: the more recently modified of
          // two existing files (file 0 on a tie), else whichever exists, else file 0. A header
          // with a version other than 1.0 is rejected.
          if ((reset = (log.read (logBuf, 0, 7) < 7 || (activeDB = logBuf[0]) < 0 || activeDB > 1)) == true)
            {
              activeDB = ((dbF[0].exists() && dbF[1].exists()) ? ((dbF[0].lastModified() < dbF[1].lastModified()) ? 1 : 0) : (dbF[1].exists() ? 1 : 0));
            }
          else
            if (logBuf[1] != 1 || logBuf[2] != 0) 
              throw new RuntimeException ("Incompatible log file version: " + logBuf[1] + "." + logBuf[2]);
          // The inactive file is always removed at start, so a rewrite that never committed is
          // discarded; a valid log is then replayed and an invalid one restarted.
          dbF[activeDB ^ 1].delete();
          (db = new RandomAccessFile (dbF[activeDB], "rw")).getFD().sync();
          if (reset) 
            resetLog();
          else
            flushLog();
          return;
        }
      catch (Exception e)
        {
          ex = e;
        }
      desaster (ex);
    }

  public TL (Directory dir, String dbFNA, String dbFNB, String logFN, boolean keepLogs)
    {
      this.keepLogs = keepLogs;
      directory = dir;
      CL3.rng (null, logBuf, 0, 3);
      // Mixes three bytes that CL3.rng writes with the current time modulo 2^24, giving a start
      // below 2^24. flushLog accepts only records numbered on from a header's value, so a start
      // that differs between runs makes stale records unlikely to match.
      recNr = (int)(rdN(logBuf, 0, 3) ^ System.currentTimeMillis() % (long)(1<<24)) & 0x7fffffff;
      start (dbFNA, dbFNB, logFN);
    }
}
