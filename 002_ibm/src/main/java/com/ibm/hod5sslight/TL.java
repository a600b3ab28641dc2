/*
 * Keeps the active one of two database files up to date through a write-ahead log. logAction
 * appends records of record number, file offset, checksum, length and data; they are buffered in
 * logBuf and synced outside transactions or at commit. flushLog replays the log into the database,
 * checking checksums and applying a transaction's records only after its commit mark, then resets
 * the log. The 7-byte log header names the active database and the first expected record number,
 * so rewriting it is how commitNewDatabase switches files. Logging is refused while noUpdate is
 * set, and I/O failures go through desaster, which closes the files.
 */
package com.ibm.hod5sslight;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class TL {
    
    protected void finalizer () {
        close();
    }

    /**
     * Reports failure code 9 with this object's description through directory.ca; afterwards the
     * file fields and logBuf are null.
     */
    protected void desaster (Exception e) {
        // The message needs the file names, which close() clears.
        String msg = "Operation failed in " + this + " database";
        close();
        directory.ca.desaster(9, msg, e);
    }

    public String toString () {
        return "<" + dbF[0] + ";" + dbF[1] + ";" + logF + ">";
    }

    // Directory instance using me.
    private Directory directory;

    // Log buffer.
    private byte[] logBuf = new byte[8192];

    // Log files.
    private File logF;
    private RandomAccessFile log;

    // Database files 0 and 1, [activeDB] is active.
    private File[] dbF;
    /**
     * Handle on dbF[activeDB]; commitNewDatabase replaces it with the newly built file.
     */
    private RandomAccessFile db;

    // Write-index into [logBuf]
    private int logWI;

    // Index of the active database in [dbF].
    private int activeDB;

    // Whether a transaction is open and whether updates are blocked.
    private boolean activeTransaction;
    /**
     * Set by getDatabase and newDatabase, cleared by releaseDatabase, abortNewDatabase and
     * commitNewDatabase; canUpdate refuses logging while it is set.
     */
    private boolean noUpdate;

    // Next record number
    private int recNr;

    // Checksum over b[p..e).
    //
    private static final int crc (byte[] b, int p, int e) {
        // Adler-32 sums, except that s1 starts at 0 instead of 1; reducing modulo 65521 at least
        // every 5552 bytes keeps s2 within an int. The result is s2 << 16 | s1, e.g. bytes {1, 2}
        // give s1 = 3, s2 = 4, so 0x00040003.
        final int BASE = 65521, NMAX = 5552;
        int s1 = 0, s2 = 0;
        while (p < e) {
            int k = (p + NMAX);
            if (k > e) k = e;
            for (; p < k; ) {
                s1 += (b[p++] & 0xff);
                s2 += s1;
            }
            s1 %= BASE;
            s2 %= BASE;
        }
        return (s2 % BASE << 16) | (s1 % BASE & 0xffff);
    }

    /**
     * Stores the low l bytes of v big-endian at ba[p..p+l), e.g. v = 0x0102, l = 2 gives 01 02;
     * higher bytes are dropped, so 0x80000000 with l = 4 yields 80 00 00 00.
     */
    static final void wrN (long v, byte[] ba, int p, int l) {
        int i = l-1;
        do {
            ba[p+i] = (byte)(v&255);
            v >>= 8;
        } while (--i >= 0);
    }

    /**
     * Reads l bytes big-endian as an unsigned value; the loop runs once before testing, so l must
     * be at least 1. Casting a 4-byte result to int restores values such as 0x80000000.
     */
    static final long rdN (byte[] b, int p, int l) {
        long v = 0;
        int i = 0;
        do {
            v <<= 8;
            v |= (b[p+i] & 255);
        } while (++i < l);
        return v;
    }

    /**
     * Reserves l bytes in logBuf and returns where to write them. If l exceeds the buffer, pending
     * bytes are written and -1 tells the caller to write its data straight to the file. If l does
     * not fit behind the pending bytes, or l is 0, pending bytes are written and the reservation
     * starts at 0; l = 0 also syncs. Otherwise the old index is returned, e.g. logWI 100 and l 20
     * return 100 and leave logWI at 120.
     */
    private final int ckLogBuf (int l) throws IOException {
        int wi = logWI;
        if (l > logBuf.length) {
            logWI = 0;
            log.write(logBuf, 0, wi);
            return -1;
        }
        if ((logWI += l) > logBuf.length || l == 0) {
            log.write(logBuf, 0, wi);
            logWI = l;
            if (l == 0) {
                log.getFD().sync();
            }
            return 0;
        }
        return wi;
    }

    // Log parameters and clear contents.
    //
    private void resetLog () throws IOException {
        // Deleting and reopening empties the log; record numbering then continues from recNr,
        // which the header stores as the first number to expect.
        log.close();
        logF.delete();
        log = new RandomAccessFile(logF, "rw");
        // Header: active database, version 1.0, next record number.
        logBuf[0] = (byte)activeDB;
        logBuf[1] = 1;
        logBuf[2] = 0;
        wrN(recNr, logBuf, 3, 4);
        log.seek(0L);
        log.write(logBuf, 0, 7);
        // The header's first byte decides the active database at startup, so it must be on disk
        // before the caller goes on.
        log.getFD().sync();
    }

    private final void canUpdate () {
        if (noUpdate)
            throw new IllegalStateException("Database blocked");
    }

    public synchronized void beginTransaction () {
        canUpdate();
        try {
            // An open transaction is rolled back before a new begin mark is written, so marks
            // never nest.
            if (activeTransaction)
                endTransaction(true);
            // The mark has the top bit set, which recNr never has, so replay can tell marks from
            // record numbers.
            wrN(0x80000000, logBuf,
                ckLogBuf(4),
                4);
            activeTransaction = true;
        } catch (Exception e) {
            desaster(e);
        }
    }

    public synchronized void endTransaction (boolean rollback) {
        if (!activeTransaction)
            throw new IllegalStateException("No active transaction");
        canUpdate();
        // rt becomes 1 for commit or 2 for rollback, added to the begin mark value.
        int rt = 2;
        if (!rollback)
            rt--;
        try {
            wrN(0x80000000 + rt, logBuf,
                ckLogBuf(4),
                4);
            // Only a commit syncs; a rollback mark stays buffered, and replay ignores a
            // transaction that has no commit mark anyway.
            if (!rollback) {
                ckLogBuf(0);
            }
            activeTransaction = false;
        } catch (Exception e) {
            desaster(e);
        }
    }

    /**
     * Records that data[p..p+len) belongs at database offset fp; the database file changes only
     * when flushLog replays the log.
     */
    public synchronized void logAction (long fp, byte[] data, int p, int len) {
        canUpdate();
        // Empty or negative lengths log nothing and use no record number.
        if (len <= 0)
	    return;
        final int end = p + len;
        try {
            // The 20 bytes hold record number, fp, checksum and len, in the order flushLog reads
            // them.
            int ii = ckLogBuf(20);
            wrN(recNr, logBuf, ii, 4);
            wrN(fp, logBuf, ii+4, 8);
            wrN(crc(data, p, end), logBuf, ii+12, 4);
            wrN(len, logBuf, ii+16, 4);
            // Masking keeps the top bit clear, so numbers wrap from 0x7fffffff to 0 and never
            // equal a mark.
            recNr = (recNr + 1) & 0x7fffffff;
            // For data larger than logBuf the header has just been written out, so writing the
            // data directly keeps header and data adjacent.
            ii = ckLogBuf(len);
            if (ii < 0) {
                log.write(data, p, len);
            } else {
                System.arraycopy(data, p, logBuf,
                                 ii,
                                 len);
            }
            if (!activeTransaction) {
                ckLogBuf(0);
            }
        } catch (Exception e) {
            desaster(e);
        }
    }

    // Replay the log into the database and reset it.
    //
    public synchronized void flushLog () throws IllegalArgumentException {
        canUpdate();
        if (activeTransaction)
            endTransaction(true);
        try {
            // Writes pending bytes so the file holds the whole log; logBuf then serves as the read
            // buffer.
            ckLogBuf(0);
            log.seek(0);
            // A short header or an active-database byte other than 0 or 1 leaves nothing to
            // replay, so the log is only reset.
            if (log.read(logBuf, 0, 7) < 7 ||
                logBuf[0] != 0 && logBuf[0] != 1) {
                resetLog();
                return;
            }
            // cRnr is the record number expected next; any other number ends the replay.
            int cRnr = (int)rdN(logBuf, 3, 4);

            byte[] buf = logBuf;
            // e is the end of valid bytes in buf and i the parse position; tpass is 0 outside a
            // transaction, 1 while checking one, 2 while applying it.
            int e = 0, i = 0, len = 0, crc = 0, trnr = 0, tpass = 0;
            long fo = 0, tpos = 0;

            // Bytes needed next: 4 for a record number or transaction mark,
            // 16 for a record header, 0 (plus len) for record data.
            int k = 4;

            for (;;) {
                if (e >= i + k + len) {
                    if (k == 4 && e - i >= 4) {
                        int rnr = (int)rdN(buf, i, 4);
                        i += 4;
                        if (rnr == 0x80000000) {
                            // Transaction begin: its records are verified
                            // first and written only after the commit mark.
                            if (tpass <= 0) {
                                tpass = 1;
                                trnr = cRnr;
                                // The file pointer sits at buffer end e, so subtracting e - i
                                // gives the offset of buf[i], just past the mark; trnr keeps the
                                // number pass 2 must expect there.
                                tpos = log.getFilePointer() - e + i;
                                continue;
                            }
                        } else if (rnr == 0x80000000 + 2) {
                            // Aborted transaction.
                            if (tpass != 0) {
                                // Pass 1 only checked the records, so dropping the transaction
                                // leaves the database untouched.
                                tpass = 0;
                                continue;
                            }
                        } else if (rnr == 0x80000000 + 1) {
                            // Committed transaction: replay it from its start.
                            if (tpass != 0) {
                                // On the first commit mark, rewind to tpos and read the same
                                // records again in pass 2, this time writing them; the second
                                // sighting of the mark ends the transaction.
                                if (tpass == 1) {
                                    tpass = 2;
                                    cRnr = trnr;
                                    log.seek(tpos);
                                    e = i = 0;
                                    continue;
                                }
                                tpass = 0;
                                continue;
                            }
                        } else if (cRnr == rnr) {
                            // The expected number advances with the same wrap as recNr, and the
                            // 16-byte header is read next.
                            cRnr = (cRnr+1) & 0x7fffffff;
                            k = 16;
                            continue;
                        }
                    } else {
                        if (k == 16 && e - i >= 16) {
                            fo = rdN(buf, i, 8);
                            crc = (int)rdN(buf, i+8, 4);
                            len = (int)rdN(buf, i+12, 4);
                            k = 0;
                            i += 16;

                            // A record longer than buf gets a new array with the e buffered bytes
                            // copied over.
                            if (len > buf.length) {
                                System.arraycopy(buf,0, buf = new byte[len],0, e);
                            }
                            continue;
                        }
                        // Pass 2 skips the check because pass 1 already verified these bytes. The
                        // second form, s2 in both halves, is what older logs carry.
                        int c;
                        if (tpass == 2 || (c = crc(buf, i, i + len)) == crc ||
                            (c & 0xffff0000 | c >>> 16) == crc) {
                            // Bytes are written at offset fo outside transactions and in pass 2;
                            // pass 1 only checks them.
                            if (tpass != 1) {
                                db.seek(fo);
                                db.write(buf, i, len);
                            }
                            i += len;
                            len = 0;
                            k = 4;
                            continue;
                        }
                    }
                } else {
                    // Moves unparsed bytes to the front so the read below has room.
                    if (i > 0) {
                        System.arraycopy(buf, i, buf, 0, e -= i);
                        i = 0;
                    }
                    int n;
                    if ((n = log.read(buf, e, buf.length-e)) > 0) {
                        e += n;
                        continue;
                    }
                }
                // Reached on an unexpected number or mark, a checksum mismatch, or the end of the
                // log; records after that point are not applied.
                break;
            }
            // The database is synced before the log is deleted, so the applied records are durable
            // first.
            db.getFD().sync();
            resetLog();
        } catch (Exception e) {
            desaster(e);
        }
    }

    /**
     * Reads the database file only, so logged records are not seen until flushLog applies them;
     * cBuf is allocated when null.
     */
    public byte[] read (long fp, byte[] cBuf, int cBufP,
                        int lengthRequired) {
        try {
            if (cBuf == null)
                cBuf = new byte[cBufP + lengthRequired];
            synchronized (this) {
                db.seek(fp);
                db.read(cBuf, cBufP, lengthRequired);
            }
            return cBuf;
        } catch (Exception e) {
            desaster(e); return null;
        }
    }

    public synchronized void close () {
        // A null logBuf marks a closed object, so repeated calls do nothing; failures while
        // closing are ignored.
        if (logBuf != null) {
            try {
                log.close();
            } catch (Exception e) {}
            try {
                db.close();
            } catch (Exception e) {}
            log = null;
            db = null;
            dbF = null;
            logF = null;
            logBuf = null;
        }
    }

    public synchronized void delete () {
        Exception e = null;
        try {
            try {
                log.close();
            } catch (Exception x) {}
            try {
                db.close();
            } catch (Exception x) {}
            // The non-short-circuit & tries all three deletions even after one fails; a missing
            // file counts as deleted.
            boolean ok = (!logF.exists() || logF.delete()) &
                         (!dbF[0].exists() || dbF[0].delete()) &
                         (!dbF[1].exists() || dbF[1].delete());
            if (ok) {
                close();
                return;
            }
        } catch (Exception x) {
            e = x;
        }
        // Reached after a failed deletion, with e still null, or after an exception.
        desaster(e);
    }

    /**
     * Applies the log so the file is current, then blocks logging until releaseDatabase and
     * returns the shared handle positioned at 0.
     */
    public synchronized RandomAccessFile getDatabase () {
        flushLog();
        noUpdate = true;
        try {
            db.seek(0L);
        } catch (Exception e) {
            desaster(e); return null;
        }
        return db;
    }

    public synchronized void releaseDatabase () {
        noUpdate = false;
    }

    // Create the inactive database file afresh and block updates.
    public synchronized RandomAccessFile newDatabase () {
        try {
            // The log is applied to the old file first; updates stay blocked until
            // commitNewDatabase or abortNewDatabase.
            flushLog();
            noUpdate = true;
            int otherDB = activeDB ^ 1;
            if (dbF[otherDB].exists()) {
                if (!dbF[otherDB].delete())
                    throw new Exception(
                        "Cannot delete database <" + dbF[otherDB] + ">");
            }
            return new RandomAccessFile(dbF[otherDB], "rw");
        } catch (Exception e) {
            desaster(e); return null;
        }
    }

    // Close and delete the newDatabase() file.
    public synchronized void abortNewDatabase (RandomAccessFile newdb) {
        try {
            newdb.close();
            dbF[activeDB ^ 1].delete();
            noUpdate = false;
        } catch (Exception e) {
            desaster(e);
        }
    }

    // Switch databases and reset the log.
    public synchronized void commitNewDatabase (RandomAccessFile newdb) {
        try {
            // The new file must be on disk before the header names it.
            newdb.getFD().sync();
            activeDB ^= 1;
            // This header rewrite is the switching point: start() keeps the file the header names
            // and deletes the other.
            resetLog();
            try {
                db.close();
            } catch (Exception e) {}
            // The old file is deleted only after the header names the new one.
            dbF[activeDB ^ 1].delete();
            db = newdb;
            noUpdate = false;
        } catch (Exception e) {
            desaster(e);
        }
    }

    // Log header is 7 bytes: active database, version, next record number.
    private void start (String dbFNA, String dbFNB, String logFN) {
        Exception ex = null;
        try {
            logF = new File(logFN);
            dbF = new File[2];
            dbF[0] = new File(dbFNA);
            dbF[1] = new File(dbFNB);
            log = new RandomAccessFile(logF, "rw");
            boolean reset = true;
            // activeDB comes from the header only when 7 bytes were read; an out-of-range value
            // falls back to choosing by the files present.
            if (log.read(logBuf, 0, 7) < 7 ||
                (activeDB = logBuf[0]) > 1 || activeDB < 0) {
                if (dbF[0].exists() && dbF[1].exists()) {
                    // Both files exist: the more recent one is active.
                    activeDB =
                        dbF[0].lastModified() < dbF[1].lastModified() ? 1 : 0;
                } else {
                    // With at most one file present, the existing one is chosen, 0 by default.
                    activeDB = dbF[1].exists() ? 1 : 0;
                }
            } else if (logBuf[1] != 1 || logBuf[2] != 0) {
                throw new RuntimeException(
                    "Incompatible log file version: " +
                    logBuf[1] + "." + logBuf[2]);
            } else {
                reset = false;
            }
            // Any inactive file is deleted, so only the chosen database remains.
            dbF[activeDB ^ 1].delete();
            db = new RandomAccessFile(dbF[activeDB], "rw");
            db.getFD().sync();
            // A rebuilt header is simply written; a valid one means the log may hold records,
            // which are replayed.
            if (reset) {
                resetLog();
            } else {
                flushLog();
            }
        } catch (Exception e) {
            desaster(e);
        }
    }

    public TL (Directory dir, String dbFNA, String dbFNB, String logFN) {
        directory = dir;
        // recNr is three bytes left in logBuf by CL3.rng, XORed with the time modulo 2^24; both
        // are below 2^24, e.g. 0x123456 ^ 0x00FF00 = 0x12CB56, so the mask keeps the top bit
        // clear.
        CL3.rng(null, logBuf, 0, 3);
        recNr = (int)(rdN(logBuf, 0, 3) ^
                      System.currentTimeMillis() % 16777216) & 0x7fffffff;
        start(dbFNA, dbFNB, logFN);
    }
}
