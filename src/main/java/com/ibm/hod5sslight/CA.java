/*
 * Runs a certificate authority whose signing keys are kept newest first in caKeys, each with its
 * own Directory of issued certificate records and CRLs. One static daemon thread serves every
 * initialised CA: it waits for the earliest eventTime in eventQueue and then calls handleEvent,
 * which issues CRLs, rolls the key over, purges old keys and registry records, and runs
 * maintenance, each task re-arming its own deadline through addEvent. A reentrant read/write lock
 * built on rw guards caKeys and the directories, while a separate monitor guards the request
 * registry, whose records are persisted one file each. init must run first: it applies the policy
 * text, loads the token, orders and opens the keys, performs the first rollover and purges, and
 * only then adds the CA to the event queue. Files are replaced through a ".new" copy, so an
 * interrupted write can be recovered on the next read.
 */
package com.ibm.hod5sslight;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A certificate authority with key rollover, CRL issuing and a request
 * registry.
 */
public class CA {
    /**
     * Read once when the class loads; CADEBUG prints to stderr only when the CA.DEBUG system
     * property exists.
     */
    private static boolean caDebug = System.getProperty("CA.DEBUG") != null;
    private static Thread eventHandler;

    private static void CADEBUG(String s) {
	if (caDebug) System.err.println(s);
    }

    /**
     * 0 and Long.MAX_VALUE are the sentinel values of the event fields, meaning not yet computed
     * and never scheduled, so they print as "0" and "never" instead of as dates.
     */
    private static String DATE(long t) { return t == 0 ? "0" : t == Long.MAX_VALUE ? "never" : dateFmt.format(new Date(t)); }

    private static String DATE(Date d) {
	long t;
	return (t = d.getTime()) == 0 || t == Long.MAX_VALUE ? DATE(t) : dateFmt.format(d);
    }

    static {
	(eventHandler = new Thread() {
		public void run() {
		    CA.eventLoop();
		}
	    }
	    ).setDaemon(true);
	// One thread at maximum priority serves every CA instance; as a daemon it does not keep the
	// JVM alive.
	eventHandler.setName("CA event handler");
	eventHandler.setPriority(Thread.MAX_PRIORITY);
	eventHandler.start();
    }

    /**
     * CAs whose init completed. The array is replaced rather than edited, always under the
     * eventHandler monitor, so the loop can scan it as a snapshot.
     */
    private static CA[] eventQueue = new CA[0];
    /**
     * Earliest pending deadline for this CA in epoch milliseconds; Long.MAX_VALUE means nothing is
     * pending.
     */
    private long eventTime;

    /**
     * Only ever lowers eventTime, and wakes the thread so its timed wait is recomputed. For
     * example, with eventTime at 10:00, addEvent(09:30) moves it and notifies, while
     * addEvent(11:00) is dropped; that later deadline is not lost, because handleEvent re-adds
     * every deadline that is still in the future.
     */
    void addEvent(long time) {
	synchronized (eventHandler) {
	    if (time < eventTime) {
		eventTime = time;
		eventHandler.notify();
	    }
	}
    }

    /**
     * Picks the queued CA with the smallest eventTime and sleeps until then. Any notify, whether
     * from a new earlier deadline or a newly queued CA, leads to a fresh scan. handleEvent runs
     * outside the monitor, so addEvent and other CAs are not blocked while it works.
     */
    static void eventLoop() {
	CA c = null;
	while (true) {
	    try {
		long min, t;
		CA[] q;
		synchronized (eventHandler) {
		    q = eventQueue;
		    min = Long.MAX_VALUE;
		    for (int i = 0; i < eventQueue.length; ++i) {
			if (q[i].eventTime < min) {
			    min = (c = q[i]).eventTime;
			}
		    }
		    // With an empty queue min stays Long.MAX_VALUE, so the wait lasts until a notify
		    // arrives.
		    if (min > (t = System.currentTimeMillis())) {
			try {
			    CADEBUG("CA/eventLoop: Wait til: " + DATE(min));
			    eventHandler.wait(min - t);
			    CADEBUG("CA/eventLoop: Awake at: " + DATE(new Date()));
			} catch (InterruptedException e) {
			}
			continue;
		    }
		    // Cleared before handleEvent runs, so the addEvent calls made inside it set the next
		    // deadline from scratch.
		    c.eventTime = Long.MAX_VALUE;
		}
		CADEBUG("CA/eventLoop: handleEvent: CA=" + c + ";  event time=" + DATE(min) + "; current time=" + DATE(t));
		c.handleEvent(t);
	    } catch (Throwable e) {
		if (c == null) {
		    System.err.println("Spurious exception in CA event loop:\n" + stackToStr(e));
		} else {
		    // The failing CA is retried one second later instead of being spun on at once.
		    c.eventTime = System.currentTimeMillis() + 1000;
		    // logged as desaster does, without its Error: the thread serves every CA
		    c.log(DESASTER | 1, "Unexpected exception in CA event loop\n" + stackToStr(e));
		}
	    }
	}
    }
    /**
     * Each task reads the clock afresh because the tasks before it may take time. A task whose
     * deadline has passed runs, and that task schedules its own follow-up; otherwise its deadline
     * is re-added.
     */
    private void handleEvent(long time) {
	if (rw == null) return;
	long t;
	writeLock();
	t = System.currentTimeMillis();
	try {
	    if (caKeys.length <= 0 || caKeys[0].caCert.isRevoked()) {
		// no usable CA key - no CRL to issue
	    } else if (caKeys[0].nextCRL <= t) {
		try {
		    // On success issueCRLs schedules the next CRL itself.
		    issueCRLs();
		} catch (SSLRuntimeException e) {
		    // ignored; CRL issuing fails silently
		}
	    } else {
		addEvent(caKeys[0].nextCRL);
	    }
	} finally {
	    unlock();
	}

	t = System.currentTimeMillis();
	if (caKeys.length > 0) {
	    if (retiring <= t) {
		try {
		    // A rollover that is refused or whose certificate request fails moves retiring to now
		    // plus repeatReqSpan in its own code.
		    rollover(false, null);
		} catch (SSLRuntimeException e) {
		    // ignored; rollover is rescheduled
		}
	    } else {
		addEvent(retiring);
	    }
	}

	t = System.currentTimeMillis();
	if (purgingCA <= t) {
	    purgeCA();
	} else {
	    addEvent(purgingCA);
	}

	t = System.currentTimeMillis();
	if (purgingRegistry <= t) {
	    purgeRA();
	} else {
	    addEvent(purgingRegistry);
	}

	t = System.currentTimeMillis();
	if (nextMaintenance <= t) {
	    doMaintenance();
	} else {
	    addEvent(nextMaintenance);
	}

	t = System.currentTimeMillis();
	if (customEvent <= t) {
	    // Reset before checkEvents so that an override can call setEvent to schedule its next run.
	    customEvent = Long.MAX_VALUE;
	    checkEvents();
	} else {
	    addEvent(customEvent);
	}
    }

    /**
     * rw[0] counts active readers, rw[1] counts threads waiting to write, and rw[2] is the owning
     * writer's nesting depth, covering its write locks and the reads it takes while it holds the
     * write lock. The array also serves as the monitor.
     */
    private int[] rw = new int[3];
    private Thread writer;

    /**
     * Waits while a writer holds the lock or is waiting for it, which gives writers priority over
     * new readers. The writing thread may read without blocking.
     */
    private void readLock() {
	synchronized (rw) {
	    if (writer != Thread.currentThread()) {
		while (writer != null || rw[1] > 0) {
		    try {
			rw.wait();
		    } catch (InterruptedException e) {
		    }
		}
		++rw[0];
	    } else {
		// If we own the writer lock, count the read as a nested
		// lock of the writer.
		++rw[2];
	    }
	}
    }

    /**
     * Registering in rw[1] first blocks new readers. The thread then waits until no reader and no
     * other writer remain. Re-entry by the owner only deepens rw[2].
     */
    private void writeLock() {
	synchronized (rw) {
	    if (writer != Thread.currentThread()) {
		++rw[1];
		while (rw[0] > 0 || writer != null) {
		    try {
			rw.wait();
		    } catch (InterruptedException e) {
		    }
		}
		writer = Thread.currentThread();
		--rw[1];
		++rw[2];
	    } else {
		++rw[2];
	    }
	}	
    }

    /**
     * While a writer is set, every unlock is treated as that writer's release, and ownership ends
     * when the depth reaches zero; otherwise one reader leaves. notifyAll wakes both waiting
     * readers and waiting writers so each can recheck its condition.
     */
    private void unlock() {
	synchronized (rw) {
	    if (writer != null) {
		if (writer != Thread.currentThread()) {
		    // desaster throws an Error, so an unlock by a thread that does not own the lock stops
		    // here.
		    desaster(0, "Concurrency control: Illegal unlock", null);
		}
		if (--rw[2] == 0) {
		    writer = null;
		}
	    } else {
		--rw[0];
	    }
	    rw.notifyAll();
	}
    }

    /**
     * Scratch buffers for issueCert, reused on every call and only touched while the write lock is
     * held.
     */
    private byte[] serialNo = new byte[4];
    private Date[] validity = new Date[2];
    private static BigInteger Prime64bit =
 new BigInteger("FFFFFFFFFFFFFFC5", 16);

    /**
     * Runs each key's directory maintenance under the write lock, then schedules the next run
     * maintenanceInterval from now.
     */
    public void doMaintenance() {
	writeLock();
	try {
	    for (int i = 0; i < caKeys.length; ++i) {
		caKeys[i].directory.doMaintenance();
	    }
	    addEvent(nextMaintenance =
		     addSpan(new Date(), maintenanceInterval, 1).getTime());
	    CADEBUG(this + "/doMaintenance: nextMaintenance=" + DATE(nextMaintenance));
	} finally {
	    unlock();
	}
    }

    /**
     * Treats the previous label as a base-26 number and adds one: "A" (10) becomes "B", and "19"
     * (35) becomes "1A" (36). A null or unparsable label makes parseLong throw, and the fallback
     * uses the clock modulo 26^6, which gives at most six base-26 digits.
     */
    protected String uniqueKeyLabel(String previousKeyLabel) {
	// Compute a new unique key id:
	try {
	    return Long.toString(Long.parseLong(previousKeyLabel, 26) + 1,
				 26).toUpperCase();
	} catch (Exception e) {
	    return
		Long.toString((System.currentTimeMillis() % 308915776),
			      // 6 digits only ==> range 26^6=308915776
			      26).toUpperCase();
	}
    }

    /**
     * The first pass calls validates for every ordered pair of non-key-pair certificates whose
     * candidate has no signer yet, so that signer links are set. The second pass follows
     * signerCertificate from each certificate, stopping at null or at a self-signed certificate,
     * and keeps the longest chain; on a tie the earlier certificate wins. An empty array returns
     * null.
     */
    public static SSLCert buildCertChain(SSLCert[] certs) {
	// Establish signer relations:
	for (int i = 0; i < certs.length; ++i) {
	    SSLCert u;
	    SSLCert v;
	    if ((u = certs[i]).type() == SSLCert.KEY_PAIR) continue;
	    for (int j = 0; j < certs.length; ++j) {
		if ((v = certs[j]).type() == SSLCert.KEY_PAIR) continue;
		if (v.signerCertificate() == null) u.validates(v, false);
	    }
	}
	// Find longest chain:
	SSLCert c = null;
	int n = 0;
	for (int i = 0; i < certs.length; ++i) {
	    SSLCert u = certs[i];
	    SSLCert v;
	    int l = 1;
	    while ((v = u.signerCertificate()) != null && u != v) {
		++l;
		u = v;
	    }
	    if (l > n) {
		c = certs[i];
		n = l;
	    }
	}
	return c;
    }

    /**
     * Creates a new CA key and certificate and puts it at the front of caKeys. It acts when
     * forced, when no key exists, when the retiring time has passed, or when the current
     * certificate is revoked. The certificate comes from the caller (import), from
     * requestCACertificate for a CA without a superior, or from superiorCA.issueCert, which for a
     * self-rooted CA (superiorCA == this) is this CA itself.
     */
    void rollover(boolean force, SSLCert caCert) {
	boolean noCert = false;
	RuntimeException re = null;
	SSLCert[] kp;
	SSLCert kp0;
	Date expiry;
	Date notAfter;
	String caName;
	writeLock();
	try {
	    long t = System.currentTimeMillis();
	    CADEBUG(this + "/rollOver:\n" + "   Force (" + force + ")\n" +
		    "   Key still good (" + (caKeys.length > 0 && t < retiring && !caKeys[0].caCert.isRevoked()) +
		    ")\n" + "   Waiting for external cert (" + (superiorCA == null && t < retiring) + ").");
	    roll:
	    if (force || caKeys.length <= 0 || (t >= retiring || caKeys[0].caCert.isRevoked())) {
		int csn = 0;
		// grantRollover is asked only for a scheduled rollover; its reason code tells a revoked
		// certificate apart from a retired one.
		if (force ||
		    caKeys.length <= 0 ||
		    grantRollover(caKeys[0].caCert.isRevoked() ?
				  SSLRuntimeException.CERT_REVOKED :
				  SSLRuntimeException.CA_RETIRED)) {
		} else {
		    addEvent(retiring =
			     addSpan(new Date(), repeatReqSpan, 1).getTime());
		    CADEBUG(this + "/rollOver: Roll over rejected - retry retiring=" + DATE(retiring));
		    return;
		}
		// Keys in the KEY_PAIR ring have no certificate yet; a key left there by an earlier
		// attempt is reused, so a retry does not generate another key.
		if ((kp = token.getKeyRing(SSLToken.KEY_PAIR)).length == 0) {
		    if (caCert != null) { // do not generate unusable key
			noCert = true;
			break roll;
		    }
		    kp0 = token.generateKeyPair(keyAlg, keyLength, null,
						uniqueKeyLabel(caKeys.length == 0 ?
							       null :
							       caKeys[0].caCert.label()));
		    CADEBUG(this + "/rollOver: Key transition " + (caKeys.length == 0 ? "" : caKeys[0].caCert.label()) + " -> " + kp0.label());
		    // The token is saved straight after generation so the new key survives if the
		    // certificate request then fails and is retried later.
		    updateToken(token, tokParams);
		} else {
		    if (kp.length > 1) {
			log(CA.ERROR | 10, "More than one key pair in key ring - using one of those!");
		    }
		    kp0 = kp[0]; // assume newly generated key
		    CADEBUG(this + "/rollOver: Reusing generated key (" + kp0.label() + ")");
		}
		expiry = null;
		if (caKeys.length > 0) {
		    expiry = caKeys[0].caCert.validity()[1];
		}
		// The certificate lasts activeSpan plus maxValiditySpan, and the key retires at expiry
		// minus maxValiditySpan. Its certificate therefore still covers any certificate it issued,
		// since those are capped at maxValiditySpan. With the subordinate defaults, 1y plus 2y
		// gives 3y, and the key retires after about a year.
		notAfter = addSpan(addSpan(new Date(), activeSpan, 1),
				   maxValiditySpan, 1);
		// Select subject name: issuerNameTemplate
		caName = issuerNameTemplate;
		int n; // "[###]" is replaced by the key label
		// The key label replaces "[###]" only when the marker is not at index 0; at index 0 the
		// template is used unchanged.
		if ((n = caName.indexOf("[###]")) > 0) {
		    caName = caName.substring(0, n) + kp0.label() + caName.substring(n + 5);
		}
		// The default requestCACertificate raises an Error through desaster. An override may
		// return null, which re-arms the retry after repeatReqSpan.
		if (superiorCA == null && caCert == null) {
		    // No superior CA: request the certificate externally
		    caCert =
			requestCACertificate(expiry, caName, notAfter, kp0,
					     getCAExtensions(caName,
							     notAfter, kp0));
		    if (caCert == null) {
			addEvent(retiring =
				 addSpan(new Date(),
					 repeatReqSpan, 1).getTime());
			CADEBUG(this + "/rollOver: retiring=" + DATE(retiring));
			return;
		    }
		}
		CAKey[] oldKeys;
		oldKeys = caKeys;
		// The new key is opened with the previous directory's next serial as its base, so serial
		// numbers keep rising across keys; findCAKey relies on this descending order of base
		// serials.
		if ((n = caKeys.length) == 0) {
		    caKeys = new CAKey[1];
		} else {
		    csn = caKeys[0].directory.getCSN();
		    System.arraycopy(caKeys, 0, caKeys = new CAKey[n + 1], 1, n);
		}
		caKeys[0] = new CAKey();
		caKeys[0].directory = openCA(kp0.label(), csn);
		caKeys[0].directory.caKey = caKeys[0];
		if (caCert == null) {
		    try {
			// For a self-rooted CA this call signs with the slot just created, whose caCert is
			// still null, so issueCert produces and validates a self-signed certificate. Passing
			// this as subordinate lifts the maxValiditySpan cap on its expiry.
			caCert = superiorCA.issueCert(this, 0, null, PKI.x500Name(caName), null, notAfter, kp0, getCAExtensions(caName, notAfter, kp0), 0);
		    } catch (SSLRuntimeException e) {
			addEvent(retiring =
				 addSpan(new Date(),
					 repeatReqSpan, 1).getTime());
			CADEBUG(this + "/rollOver: Roll over failed - superior CA did not issue cert (" +
				e + ") - retry rollover=" + DATE(retiring));
			// Restoring oldKeys drops the slot added for the new key.
			caKeys = oldKeys;
			re = e;
			break roll;
		    }
		}
		// The chain above the imported or requested certificate is stored in this token together
		// with each signer's CRLs. A certificate that belongs to another token is re-parsed from
		// its encoding first. The walk stops at a self-signed certificate or at a null signer.
		if (superiorCA == null) {
		    // Store the signer chain and its CRLs in the token
		    SSLCert caCertChain = caCert;
		    try {
			caCert = token.generatePrivateCertificate(caCert,
								  kp0.label());
			if (caCert == null ||
			    !caCert.label().equals(kp0.label())) {
			    throw new SSLRuntimeException(SSLRuntimeException.CERT_ERROR);
			}
			SSLCert c = caCertChain.signerCertificate();
			while (c != null) {
			    boolean copy =
				(c.token() != null && c.token() != token);
			    token.add(copy ? new SSLCert(c.encode(), null) : c,
				      null);
			    SSLCRL[] crls;
			    if ((crls = c.getCRLs()) != null) {
				for (int i = 0; i < crls.length; ++i) {
				    try {
					token.addCRL(new SSLCRL(crls[i].encode()),
						     true);
				    } catch (SSLRuntimeException e) {
					// ignored
				    }
				}
			    }
			    if (c == c.signerCertificate()) break;
			    c = c.signerCertificate();
			}
		    } catch (RuntimeException e) {
			caKeys = oldKeys;
			re = e;
			break roll;
		    }
		} else {
		    // validate private signing cert
		    caCert = token.generatePrivateCertificate(caCert,
							      kp0.label());
		    // A real superior checks the new certificate against its own current certificate.
		    if (superiorCA != this) {
			superiorCA.caKeys[0].caCert.validates(caCert, false);
		    }
		}
		caKeys[0].caCert = caCert;
		expiry = caCert.validity()[1];
		caKeys[0].expiry = expiry.getTime();
		// retiring is the expiry minus maxValiditySpan, as derived for notAfter above.
		addEvent(retiring =
			 addSpan(expiry, maxValiditySpan, -1).getTime());
		CADEBUG(this + "/rollOver: retiring=" + DATE(retiring));
		updateToken(token, tokParams);
		issueCRLs();
	    }
	} catch (Exception e) {
	    noCert = true;
	    desaster(2, "Rollover to new CA key/certificate failed", e);
	} finally {
	    unlock();
	}
	// Reached only when nothing escaped the try, because desaster throws. noCert here means a
	// certificate was supplied while no pending key pair existed.
	if (noCert && re == null) {
	    re = new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
	}
	if (re != null) {
	    throw re;
	}
    }

    /**
     * Hook that can veto a scheduled rollover; a refusal retries after repeatReqSpan. The default
     * always grants.
     */
    protected boolean grantRollover(int rolloverReason) {
	return true;
    }

    /**
     * Hook for the extensions of the CA's own certificate; the default returns the policy's
     * caExtensions.
     */
    protected byte[] getCAExtensions(String caName, Date notAfter, SSLCert key) {
	return caExtensions;
    }

    /**
     * Hook for obtaining the certificate of a CA without a superior. Returning null makes rollover
     * retry after repeatReqSpan.
     */
    protected SSLCert requestCACertificate(Date expiry,
					    String caName,
					    Date notAfter,
					    SSLCert key,
					    byte[] ext) {
	desaster(7, "Unable to request CA certificate", null);
	return null;
    }

    /**
     * Allowed only without a superior CA. The forced rollover attaches the supplied certificate to
     * the key pair that an earlier rollover left pending in the token.
     */
    public void importCACertificate(SSLCert caCert) throws SSLRuntimeException {
	if (superiorCA != null) {
	    throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
	}
	rollover(true, caCert);
    }

    /**
     * Adds the CRL to the issuer of the current CA certificate. If that revokes the current
     * certificate, the token is saved and a rollover starts; the nested write lock is re-entrant.
     */
    public void importCACRL(SSLCRL caCrl) throws SSLRuntimeException {
	if (superiorCA != null || caKeys.length == 0) {
	    throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
	}
	writeLock();
	try {
	    SSLCert caCert = caKeys[0].caCert;
	    if (caCert.signerCertificate() == null) {
		throw new SSLRuntimeException(SSLRuntimeException.NO_CERTIFICATE);
	    }
	    caCert.signerCertificate().addCRL(caCrl, true, true);
	    if (caCert.isRevoked()) {
		try {
		    updateToken(token, tokParams);
		} catch (Exception e) {
		    desaster(3, "Purge operation failed", e);
		}
		rollover(false, null);
	    }
	} finally { unlock(); }
    }

    /**
     * Removes only the oldest key, the last element, and only after its purge time. purgingCA is
     * computed lazily from that key's expiry plus purgeCASpan. The current key at index 0 is never
     * removed: its purge time becomes its expiry, or one week from now once that has passed.
     */
    public void purgeCA() {
	long t;
	CAKey purged;
	writeLock();
	try {
	    t = System.currentTimeMillis();
	    int i = caKeys.length - 1;
	    if (i < 0) {
		purgingCA = Long.MAX_VALUE;
		return;
	    }
	    if (purgingCA == 0) {
		purgingCA =
		    addSpan(caKeys[i].caCert.validity()[1],
			    purgeCASpan, 1).getTime();
	    }
	    if (t < purgingCA) {
		return;
	    }
	    if (i == 0) {
		if ((purgingCA =
		     caKeys[i].caCert.validity()[1].getTime()) <= t) {
		    // 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms, one week.
		    purgingCA = t + (1000L * 60 * 60 * 24 * 7);
		}
		return;
	    }
	    purged = caKeys[i];
	    purged.directory.deleteDatabases();
	    token.delete(purged.caCert);
	    updateToken(token, tokParams);
	    // The next purge follows the key that will be the oldest once this one is removed.
	    purgingCA =
		addSpan(caKeys[i - 1].caCert.validity()[1],
			purgeCASpan, 1).getTime();
	    // Copying the first i entries drops the purged last element.
	    System.arraycopy(caKeys, 0, caKeys = new CAKey[i], 0, i);
	} catch (Exception e) {
	    desaster(3, "Purge operation failed", e);
	} finally {
	    CADEBUG(this + "/purgeCA: purgingCA=" + DATE(purgingCA));
	    addEvent(purgingCA);
	    unlock();
	}
    }

    public String toString() { return name; }

    /**
     * Returns the certificates in caKeys order, newest key first.
     */
    public SSLCert[] caPrivateCerts() {
	readLock();
	try {
	    CAKey ck[] = caKeys;
	    SSLCert c[] = new SSLCert[ck.length];
	    for (int i = 0; i < ck.length; ++i) {
		c[i] = ck[i].caCert;
	    }
	    return c;
	} finally {
	    unlock();
	}
    }

    /**
     * rethrow re-raises any Throwable as is, without wrapping it.
     */
    public synchronized CA[] subordinateCAs() {
	try {
	    return subordinates.clone();
	} catch (Throwable e) {
	    throw rethrow(e);
	}
    }

    public CA superiorCA() {
	return superiorCA;
    }

    /**
     * With no extensions given, the policy's certExtensions are used. A null subordinate means the
     * expiry is capped at maxValiditySpan.
     */
    public SSLCert issueCert(int flags, String dirEntry, byte[] subjectName,
	byte[] password, Date expiryDate, SSLCert subjectKey, byte[] extensions, long uAttrHash)
	throws SSLRuntimeException {
	return
	    issueCert(null, flags, dirEntry, subjectName, password,
		      expiryDate, subjectKey,
		      extensions == null ? certExtensions : extensions,
		      uAttrHash);
    }

    /**
     * Records a SHA-1 hash of the subject's key in the certificate record, with its first 8 bytes
     * kept as a long, to detect duplicate requests. Keys that are neither RSA nor DSA get hash 0,
     * which leaves only the attribute-hash check. Expiry defaults to now plus maxValiditySpan and
     * is capped there unless a subordinate CA is the subject. Every certificate must still expire
     * no later than the current CA key.
     */
    private SSLCert issueCert(Object subordinate, int flags, String dirEntry,
	byte[] subjectName, byte[] password, Date expiryDate,
	SSLCert subjectKey, byte[] extensions, long uAttrHash)
	throws SSLRuntimeException {
	try {
	    long keyHash = 0;
	    if (subjectKey.alg == SSLCert.RSA ||
		subjectKey.alg == SSLCert.DSA) {
		byte[] spki = CL3.exportKey(subjectKey.pubKey, CL3.SPKI);
		byte[] d = new byte[20];
		CL3.sha(null, spki, 0, spki.length, d, 0);
		// The low word is masked so sign extension cannot set the high 32 bits when the two words
		// are ORed.
		keyHash =
		    (((long)CL3.msbf4(d, 0)) << 32L) | (CL3.msbf4(d, 4) & 0xFFFFFFFFL);
	    }
	    Date notBefore = new Date();
	    Date max = addSpan(notBefore, maxValiditySpan, 1);
	    if (expiryDate == null) {
		expiryDate = max;
	    }
	    if (subordinate == null && max.before(expiryDate)) {
		expiryDate = max;
	    }
	    writeLock();
	    try {
		if (caKeys.length == 0) {
		    throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		}
		// A null caCert occurs only while a self-rooted rollover is signing its own new
		// certificate.
		if (caKeys[0].caCert != null) {
		    if (expiryDate.getTime() > caKeys[0].expiry) {
			throw new SSLRuntimeException(SSLRuntimeException.CA_RETIRED);
		    }
		    if (caKeys[0].caCert.isRevoked()) {
			throw new SSLRuntimeException(SSLRuntimeException.CERT_REVOKED);
		    }
		}
		int csn;
		CE ce;
		SSLCert c;
		Directory directory = caKeys[0].directory;
		ce = directory.newCE();
		// notBefore is moved back by clockDriftSpan (10 minutes by default), so a verifier whose
		// clock runs behind still accepts the new certificate.
		notBefore = addSpan(notBefore, clockDriftSpan, -1);
		if (dirEntry == null) {
		    dirEntry = PKI.x500Name(subjectName, 0);
		}
		ce.flags = flags;
		// A missing password is stored as a single zero byte.
		ce.password = password == null ? new byte[1] : password.clone();
		ce.attributes = encodeAttributes(parseAttributes(dirEntry));
		validity[0] = notBefore;
		ce.notBefore = notBefore.getTime();
		validity[1] = expiryDate;
		ce.notAfter = expiryDate.getTime();
		ce.keyHash = keyHash;
		ce.uAttrHash = uAttrHash;
		// Rejects an expiry that falls before the back-dated notBefore, for example an expiryDate
		// five minutes in the past with the default drift of 10 minutes.
		if (ce.notBefore >= ce.notAfter) {
		    throw new SSLRuntimeException(SSLRuntimeException.CERT_INVALID);
		}
		// Check for a certificate already issued for the same key or
		// attributes. Within the recover span an identical request
		// returns the existing certificate; otherwise it is rejected:
		if ((keyHash != 0 || uAttrHash != 0) &&
		    (csn = directory.findCE(uAttrHash, keyHash, ce.notBefore)) >= 0) {
		    CE cex = directory.getCE(csn);
		    if (ce.keyHash == cex.keyHash &&
			ce.uAttrHash == cex.uAttrHash &&
			System.currentTimeMillis() <
			addSpan(new Date(cex.notBefore),
				issueRecoverSpan, 1).getTime()) {
			c = new SSLCert(cex.getCert(), null);
			caKeys[findCAKey(getSerialNumber(c))].caCert.validates(c, true);
			CADEBUG(this + "/issueCert: Key/attribute already signed!");
			return c;
		    }
		    throw new SSLRuntimeException(ce.keyHash == cex.keyHash ?
						  28 : 27);
		}
		// Issue the certificate, dbadd and return it:
		TL.wrN(csn = directory.getCSN(), serialNo, 0, 4);
		c = PKI.x509Cert(subjectKey, caKeys[0].caCert, subjectName, serialNo, validity, extensions, null);
		(caKeys[0].caCert == null ? c : caKeys[0].caCert).validates(c, true);
		ce.cert = c.x509;
		directory.addCert(csn, ce);
		return c;
	    } finally {
		unlock();
	    }
	} catch (Throwable e) {
	    throw rethrow(e);
	}
    }

    /**
     * Starting size of the CRL buffers; it remembers the last grown size, so later CRLs need not
     * grow again.
     */
    private int lastCRLSize = 2048;

    /**
     * Revocation reason codes; 7 has no constant, and modifyCE rejects it.
     */
    public static final int UNSPECIFIED            = 0;
    public static final int KEY_COMPROMISE         = 1;
    public static final int CA_COMPROMISE          = 2;
    public static final int AFFILIATION_CHANGED    = 3;
    public static final int SUPERSEDED             = 4;
    public static final int CESSATION_OF_OPERATION = 5;
    public static final int CERTIFICATE_HOLD       = 6;
    public static final int REMOVE_FROM_CRL        = 8;
    public static final int PRIVILEGE_WITHDRAWN    = 9;
    public static final int ACA_COMPROMISE         = 10;

    /**
     * For every key, builds a full and a delta CRL. The DER is written backwards from the end of a
     * buffer: each wTLV writes a header in front of content already written and returns the new
     * start. The current key must be unexpired and unrevoked; older keys are still given fresh
     * CRLs.
     */
    public void issueCRLs() {
	long t;
	t = System.currentTimeMillis();
	writeLock();
	try {
	    if (caKeys.length == 0) {
		throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
	    }
	    if (t > caKeys[0].expiry) {
		throw new SSLRuntimeException(SSLRuntimeException.CA_RETIRED);
	    }
	    if (caKeys[0].caCert.isRevoked()) {
		throw new SSLRuntimeException(SSLRuntimeException.CERT_REVOKED);
	    }
	    int k;
	    for (k = 0; k < caKeys.length; ++k) {
		CAKey caKey = caKeys[k];
		byte[] fullCRLBuf = new byte[lastCRLSize];
		byte[] deltaCRLBuf = new byte[lastCRLSize];
		SSLCert caCert = caKey.caCert;
		int crlNumber = caKey.directory.getRSN();
		// thisUpdate must fall in a later second than the previous CRL. If the clock is still in
		// the same second, at t % 1000 = 300, the thread sleeps 700 ms.
		if ((t = System.currentTimeMillis()) / 1000 <=
		    (caKey.lastCRL / 1000)) {
		    try { Thread.sleep(1000 - t % 1000); } catch (Exception e) { }
		    t = System.currentTimeMillis(); // thisUpdate in a later second than the last CRL
		}
		long nextUpdate =
		    addSpan(new Date(t), crlInterval, 1).getTime();
		int n;
		int e;
		int f1;
		int d1;
		int f2;
		int d2;
		int i;
		CE ce;
		// The last 532 bytes of each buffer lie beyond the end offsets f1 and d1 and are not used
		// for the unsigned content.
		int fi = f1 = fullCRLBuf.length - 532;
		int di = d1 = deltaCRLBuf.length - 532;
		// Written first because the buffer is filled backwards, so these extensions end up after
		// the crlNumber extension.
		if (crlExtensions != null) {
		    System.arraycopy(crlExtensions, 0, fullCRLBuf,
				     (fi -= crlExtensions.length),
				     crlExtensions.length);
		}
		e = fi;
		// The crlNumber is wrapped as an INTEGER inside an OCTET STRING (tag 0x04). Five bytes
		// then hold tag 0x06 followed by the four bytes that msbf4 writes, and an extension
		// SEQUENCE (0x30) wraps it all.
		fi = PKI.wrInt(crlNumber, fullCRLBuf, fi); // crlNumber
		fi = SSLCert.wTLV(fullCRLBuf, fi, 0x04, e - fi, null);
		fi -= 5; // crlNumber extension OID
		fullCRLBuf[fi] = 0x06;
		CL3.msbf4(0x03551D14, fullCRLBuf, fi + 1);
		fi = SSLCert.wTLV(fullCRLBuf, fi, 0x30, e - fi, null);
		n = f1 - fi;
		// The delta CRL starts with a copy of the full CRL's extensions and then puts in front of
		// them an extension carrying crlNumber - 1 as its base.
		System.arraycopy(fullCRLBuf, fi, deltaCRLBuf, (di -= n), n);
		e = di;
		di = PKI.wrInt(crlNumber - 1, deltaCRLBuf, di); // base crlNumber
		di = SSLCert.wTLV(deltaCRLBuf, di, 0x04, e - di, null);
		di -= 5; // deltaCRLIndicator extension OID
		deltaCRLBuf[di] = 0x06;
		CL3.msbf4(0x03551D1B, deltaCRLBuf, di + 1);
		di = SSLCert.wTLV(deltaCRLBuf, di, 0x30, e - di, null);
		// Each extension list is wrapped in a SEQUENCE and then in the explicit [0] tag 0xA0.
		fi = SSLCert.wTLV(fullCRLBuf, fi, 0x30, f1 - fi, null);
		fi = SSLCert.wTLV(fullCRLBuf, fi, 0xA0, f1 - fi, null);
		di = SSLCert.wTLV(deltaCRLBuf, di, 0x30, d1 - di, null);
		di = SSLCert.wTLV(deltaCRLBuf, di, 0xA0, d1 - di, null);
		// Records are scanned from the highest index down; a record's serial is its index plus
		// cdbStartSN.
		CE[] db = caKey.directory.cdb;
		i = caKey.directory.cdbNext;
		f2 = fi;
		d2 = di;
		while (--i >= 0) {
		    // A revoked record goes into the full CRL while the certificate is unexpired, or when
		    // it was revoked since the last CRL. It is copied into the delta CRL only when revoked
		    // at or after lastCRL.
		    if ((ce = db[i]).revocationTime() != 0 && (t <= ce.notAfter || ce.revocationTime() >= caKey.lastCRL)) {
			// This record is not expired or the revocation
			// time is after the previous full CRL. Write record
			// to full CRL. Write record to delta CRL only if
			// revocation time is after last full CRL:
			if ((fi - 256) < 0) {
			    n = fullCRLBuf.length;
			    System.arraycopy(fullCRLBuf, 0, fullCRLBuf =
					     new byte[n + 10240], 10240, n);
			    fi += 10240;
			    f1 += 10240;
			    f2 += 10240;
			}
			if ((di - 256) < 0) {
			    n = deltaCRLBuf.length;
			    System.arraycopy(deltaCRLBuf, 0, deltaCRLBuf =
					     new byte[n + 10240], 10240, n);
			    di += 10240;
			    d1 += 10240;
			    d2 += 10240;
			}
			e = fi;
			// Each entry is written backwards: the reason byte, the four bytes from msbf4, the
			// 5-byte OID header, the extension and extensions SEQUENCEs, the revocation time, the
			// serial, and finally the entry SEQUENCE.
			fullCRLBuf[fi - 1] = (byte)ce.revocationReason(); // write from back
			CL3.msbf4(0x04030A01, fullCRLBuf, fi - 5);
			fi = fi - 5 - 5;
			fullCRLBuf[fi] = 0x06;
			CL3.msbf4(0x03551D15, fullCRLBuf, fi + 1); // revoked reason
			fi = SSLCert.wTLV(fullCRLBuf, fi, 0x30, e - fi, null); // ext
			fi = SSLCert.wTLV(fullCRLBuf, fi, 0x30, e - fi, null); // exts
			fi = SSLCert.wTime(new Date(ce.revocationTime()), 0, fullCRLBuf, fi);
			fi = PKI.wrInt(i + caKey.directory.cdbStartSN, fullCRLBuf, fi); // serialNo
			fi = SSLCert.wTLV(fullCRLBuf, fi, 0x30, e - fi, null);
			if (ce.revocationTime() >= caKey.lastCRL) {
			    n = e - fi;
			    System.arraycopy(fullCRLBuf, fi, deltaCRLBuf, (di -= n), n);
			}
		    }
		}
		// The revoked-certificates SEQUENCE is written only when at least one entry exists, so an
		// empty list is left out.
		if (fi < f2) {
		    fi = SSLCert.wTLV(fullCRLBuf, fi, 0x30, f2 - fi, null);
		}
		if (di < d2) {
		    di = SSLCert.wTLV(deltaCRLBuf, di, 0x30, d2 - di, null);
		}
		f2 = fi;
		d2 = di;
		// Both CRLs share this header: nextUpdate, thisUpdate, the issuer copied from the CA
		// certificate's subject, the algorithm identifier, and version value 1 (v2). It is written
		// once into the full buffer and copied into the delta.
		fi = SSLCert.wTime(new Date(nextUpdate), 0, fullCRLBuf, fi);
		fi = SSLCert.wTime(new Date(t), 0, fullCRLBuf, fi);
		System.arraycopy(caCert.x509, caCert.sub, fullCRLBuf, (fi -= caCert.subL), caCert.subL);
		fi = caCert.alg == SSLCert.RSA ?
		    SSLCert.wTLV(fullCRLBuf, fi, 0x30, 13, PKI.ASN1_RSA) :
		    SSLCert.wTLV(fullCRLBuf, fi, 0x30, 11, PKI.ASN1_DSA);
		fi = PKI.wrInt(1, fullCRLBuf, fi); // x509 version 2
		n = f2 - fi;
		System.arraycopy(fullCRLBuf, fi, deltaCRLBuf, (di -= n), n);
		RE fullCRL = caKey.directory.newRE();
		RE deltaCRL = caKey.directory.newRE();
		fullCRL.thisUpdate = t;
		fullCRL.nextUpdate = nextUpdate;
		// PKI.generate receives the unsigned range fi..f1 and the signing certificate.
		fullCRL.crl = PKI.generate(fullCRLBuf, fi, f1, caCert);
		deltaCRL.thisUpdate = t;
		deltaCRL.nextUpdate = nextUpdate;
		deltaCRL.crl = PKI.generate(deltaCRLBuf, di, d1, caCert);
		// Both CRLs are stored under crlNumber; only the full CRL is attached to the CA
		// certificate.
		caKey.directory.addCRLs(crlNumber, deltaCRL, fullCRL);
		caKey.caCert.addCRL(new SSLCRL(fullCRL.crl), false, true);
		lastCRLSize = fullCRLBuf.length;
		caKey.lastCRL = t;
		caKey.nextCRL = nextUpdate;
	    }
	    // Scheduling follows the current key only, since every key's CRLs are reissued on the same
	    // pass.
	    addEvent(caKeys[0].nextCRL);
	} finally {
	    unlock();
	}
    }

    /**
     * REMOVE_FROM_CRL passes revocation time 0, which clears a hold. A null password skips the
     * authentication check in modifyCE.
     */
    public void revokeCert(int serialNumber, int reason, byte[] password) throws SSLRuntimeException {
	CE ce = caKeys[findCAKey(serialNumber)].directory.getCE(serialNumber);
	modifyCE(ce, 0, 0, reason == REMOVE_FROM_CRL ? 0 : System.currentTimeMillis(), reason, null, password);
    }

    public void retireCACert() {
	rollover(true, null);
    }

    /**
     * num -1 selects the newest CRL number, 0 selects the one before it, and any other value is
     * used as is. Returns null when cakey matches none of this CA's keys.
     */
    private byte[] getCRL(int num, SSLCert cakey) {
	readLock();
	try {
	    int i;
	    for (i = 0; i < caKeys.length; ++i) {
		if (caKeys[i].caCert.equals(cakey)) {
		    Directory d = caKeys[i].directory;
		    return d.getRE(num == -1 ? d.getRSN() : num == 0 ? d.getRSN() - 1 : num).getCRL();
		}
	    }
	    return null;
	} finally {
	    unlock();
	}
    }

    public byte[] getLatestCRL(SSLCert cakey) {
	return getCRL(-1, cakey);
    }

    public byte[] getDeltaCRL(SSLCert cakey, int num) {
	return getCRL(num, cakey);
    }

    /**
     * caKeys is ordered by descending base serial, so the first key whose base is at or below
     * serial issued it; otherwise the oldest key is used. For example, bases [200, 100, 0] with
     * serial 150 give index 1.
     */
    private int findCAKey(int serial) throws SSLRuntimeException {
	int i = -1;
	int n = caKeys.length - 1;
	while ((serial < caKeys[++i].directory.getBaseCSN()) && i != n) {
	}
	return i;
    }

    public SSLCert getPrivateCACert(int serial) {
	readLock();
	try {
	    return caKeys[findCAKey(serial)].caCert;
	} finally {
	    unlock();
	}
    }

    public CE getCE(int serial) {
	readLock();
	try {
	    return caKeys[findCAKey(serial)].directory.getCE(serial);
	} finally {
	    unlock();
	}
    }

    /**
     * A non-empty authPassword must equal the stored bytes or verify against the stored hash. A
     * negative revocationTime leaves revocation untouched. Removal from the CRL is allowed only
     * for a certificate revoked with CERTIFICATE_HOLD; a new revocation needs a nonzero time and a
     * certificate that is not yet revoked.
     */
    void modifyCE(CE ce, int flagsMask, int flagsBits, long revocationTime,
	int reason, byte[] newPassword, byte[] authPassword) {
	writeLock();
	try {
	    if (authPassword != null && authPassword.length > 0) {
		if ((ce.password.length != authPassword.length || !CL3.cmp(ce.password, 0, authPassword, 0, authPassword.length)) && !verifyPassword(authPassword, ce.password)) {
		    throw new SSLRuntimeException(SSLRuntimeException.AUTH_FAILED);
		}
	    }
	    if (revocationTime >= 0) {
		// A certificate is removed from the CRL only if it is on
		// hold; otherwise it can be revoked only once:
		if (reason < UNSPECIFIED || reason > ACA_COMPROMISE || reason == 7) {
		    throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		}
		if (revocationTime > ce.notAfter) {
		    throw new SSLRuntimeException(SSLRuntimeException.CERT_EXPIRED);
		}
		if (reason == REMOVE_FROM_CRL &&
		    (ce.revocationTime() == 0 || (ce.revocationReason() != CERTIFICATE_HOLD)) ||
		    reason != REMOVE_FROM_CRL &&
		    (ce.revocationTime() != 0 || revocationTime == 0)) {
		    throw new SSLRuntimeException(SSLRuntimeException.CERT_REVOKED);
		}
		// A nonzero time is stored combined with the reason by CE.encodeRevocation; 0 clears the
		// revocation.
		revocationTime =
		    revocationTime == 0 ? 0 : CE.encodeRevocation(reason, revocationTime);
	    }
	    ce.dir.modifyCE(ce, flagsMask, flagsBits, revocationTime, newPassword);
	} finally {
	    unlock();
	}
    }

    public byte[] encodeCert(int serial, int format) {
	return encodeCert(null, serial, format);
    }

    /**
     * Serial -1 marks a request for the CA certificate itself instead of an issued certificate.
     */
    public byte[] encodeCACert(SSLCert caCert, int format) {
	return encodeCert(caCert, -1, format);
    }

    /**
     * DER_CERT returns a single certificate. PKCS#7 output is built in two passes: the first only
     * adds up the byte lengths of chain certificates (iCert) and CRLs (iCrl); the buffer is then
     * allocated, and the second pass copies the same data into it. PKCS7_CERT with a serial skips
     * the chain and returns only the issued certificate.
     */
    private byte[] encodeCert(SSLCert caCert, int serial, int format) {
	try {
	    readLock();
	    try {
		SSLCert c;
		SSLCRL crl;
		int certLen;
		byte[] cert = null;
		if (caCert == null) {
		    CAKey cakey = caKeys[findCAKey(serial)];
		    caCert = cakey.caCert;
		    cert = cakey.directory.getCE(serial).getCert();
		} else {
		    cert = new byte[0];
		}
		if (format == DER_CERT) {
		    return serial < 0 ? caCert.encode() : cert.clone();
		}
		boolean addCRLs = format == PKCS7_CHAIN_WITH_CRLS;
		int iCert;
		int iCrl;
		byte[] p7data = null;
		certLen = iCert = cert.length;
		iCrl = 0;
		while (true) {
		    if (format != PKCS7_CERT || serial < 0) {
			c = caCert;
			do {
			    if (p7data != null) {
				System.arraycopy(c.x509, 0, p7data, iCert, c.x509.length);
			    }
			    iCert += c.x509.length;
			    if (addCRLs) {
				// Only the last CRL in each certificate's list, the one whose next is null, is
				// included.
				for (crl = c.crls; crl != null; crl = crl.next) {
				    if (crl.next == null) {
					if (p7data != null) {
					    System.arraycopy(crl.x509, 0, p7data, iCrl, crl.x509.length);
					}
					iCrl += crl.x509.length;
				    }
				}
			    }
			} while (format != PKCS7_CERT && c.signer != c && (c = c.signer) != null);
		    }
		    if (p7data != null) break;
		    System.arraycopy(P7_PRELUDE, 0, p7data =
				     new byte[iCert + iCrl + (addCRLs ? 51 : 47)], 0, 37);
		    System.arraycopy(cert, 0, p7data, 37, cert.length);
		    if (addCRLs) {
			// iCrl starts four bytes after the last certificate; the last two of those bytes hold
			// the [1] tag 0xA1 and the indefinite-length byte 0x80.
			iCrl = 37 + iCert + 4;
			p7data[iCrl - 2] = (byte)0xA1;
			p7data[iCrl - 1] = (byte)0x80;
		    }
		    p7data[p7data.length - 8] = 0x31;
		    // The second pass writes chain certificates after the prelude and the issued
		    // certificate.
		    iCert = certLen + 37;
		}
		return p7data;
	    } finally { unlock(); }
	} catch (Throwable e) {
	    throw rethrow(e);
	}
    }

    public static final int DER_CERT = 0;
    public static final int PKCS7_CERT = 1; // X.509 minus CA certificates
    public static final int PKCS7_CHAIN = 3;
    public static final int PKCS7_CHAIN_WITH_CRLS = 7;
    private static final byte[] P7_PRELUDE =
	CL3.getBytes("308006092A864886F70D010702A08030800201013100300B06092A864886F70D010701A080");

    /**
     * Slots emptied by a deletion become null and are reused by the next new record.
     */
    private CRE[] registryRecords;
    private int nRegRecords;
    private final Object registryLock = new Object(); // registryRecords is replaced when it grows

    /**
     * A null uniqueID creates a record with a random id; otherwise an existing record is looked
     * up, which requires owner and state, or WRONG_USAGE is thrown. timeStamp must equal the
     * record's lastModified (0 for a new record), or OBSOLETE is thrown, so two clients cannot
     * overwrite each other. Null data deletes the record.
     */
    public CRE updateRequest(String uniqueID, String owner, String state,
	byte[] data, int certSerial, long timeStamp) throws SSLRuntimeException {
	byte[] record = null;
	int index = -1;
	CRE cre = null;
	synchronized (registryLock) {
	    find:
	    {
		if (uniqueID != null) {
		    if (owner != null && state != null) {
			for (int i = 0; i < nRegRecords; ++i) {
			    if (registryRecords[i] != null && uniqueID.equals(registryRecords[i].id)) {
				cre = registryRecords[index = i];
				break find;
			    }
			}
		    }
		    throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		} else {
		    cre = new CRE();
		    // Two random 32-bit words form a 64-bit value; >>> 1 clears the sign bit, so the
		    // base-36 id never has a minus sign.
		    cre.id =
			Long.toString(
				      ((((long)CL3.msbf4(SSLToken.getRandom(4), 0)) << 32L) ^
				       CL3.msbf4(SSLToken.getRandom(4), 0)) >>> 1,
				      36);
		    cre.file = baseDir + "/ra/" + cre.id;
		    timeStamp = 0; // a new record has no modification time yet
		    for (int i = 0; i < nRegRecords; ++i) {
			if (registryRecords[i] == null) {
			    cre = registryRecords[index = i] = cre;
			    break find;
			}
		    }
		    // add CRE at end (no free record available):
		    System.arraycopy(registryRecords, 0, registryRecords = new CRE[nRegRecords + 256], 0, nRegRecords);
		    registryRecords[nRegRecords++] = cre;
		}
	    }
	    if (timeStamp != cre.lastModified) {
		throw new SSLRuntimeException(SSLRuntimeException.OBSOLETE);
	    }
	    if (data != null) {
		cre.owner = owner;
		cre.state = state;
		cre.data = data;
		cre.certSerial = certSerial;
		cre.lastModified = System.currentTimeMillis();
		// A state starting with I, C or R makes the record purgeable purgeRASpan after this
		// change; the registry purge can only be brought forward here.
		if (cre.state.length() > 0 &&
		    "ICR".indexOf(cre.state.charAt(0)) >= 0) {
		    long t =
			addSpan(new Date(cre.lastModified),
				purgeRASpan, 1).getTime();
		    if (t < purgingRegistry) {
			addEvent(purgingRegistry = t);
			CADEBUG(this + "/updateRequest: purgingRegistry=" + DATE(purgingRegistry));
		    }
		}
		// Record layout: 2-byte owner length, owner, 2-byte state length, state, 8-byte
		// lastModified, 4-byte certSerial, then the data. openRA reads the same layout.
		byte[] o = utf8(cre.owner);
		byte[] s = utf8(cre.state);
		record = new byte[4 + 12 + o.length + s.length + data.length];
		CL3.msbf2(o.length, record, 0);
		System.arraycopy(o, 0, record, 2, o.length);
		CL3.msbf2(s.length, record, 2 + o.length);
		System.arraycopy(s, 0, record, 4 + o.length, s.length);
		int n;
		CL3.msbf4((int)(cre.lastModified >> 32), record, n = 4 + o.length + s.length);
		CL3.msbf4((int)cre.lastModified, record, n + 4);
		CL3.msbf4(cre.certSerial, record, n + 8);
		System.arraycopy(data, 0, record, n + 4 + 8, data.length);
	    } else {
		cre.data = null;
		record = null;
		registryRecords[index] = null;
	    }
	    saveRequest(cre, record);
	}
	return cre;
    }

    public CRE retrieveRequest(String uniqueID) {
	synchronized (registryLock) {
	    for (int i = 0; i < nRegRecords; ++i) {
		CRE r;
		if ((r = registryRecords[i]) != null && r.id.equals(uniqueID)) {
		    return r;
		}
	    }
	    return null;
	}
    }

    /**
     * A null owner or stateSet matches anything. Otherwise the state's first character must appear
     * in stateSet, so an empty state never matches.
     */
    public CRE[] listPendingRequests(String owner, String stateSet) {
	synchronized (registryLock) {
	    CRE r;
	    CRE[] o = new CRE[nRegRecords];
	    int j = 0;
	    for (int i = 0; i < nRegRecords; ++i) {
		String s;
		if ((r = registryRecords[i]) != null &&
		    (owner == null || owner.equals(r.owner)) &&
		    (stateSet == null || ((s = r.state).length() > 0 && stateSet.indexOf(s.charAt(0)) >= 0))) {
		    if (o != null) {
			o[j] = registryRecords[i];
		    }
		    ++j;
		}
	    }
	    System.arraycopy(o, 0, o = new CRE[j], 0, j);
	    return o;
	}
    }

    protected void saveRequest(CRE cre, byte[] data) {
	try {
	    updateData(cre.file, data);
	} catch (Exception e) {
	    desaster(13, "Cannot update RA entry '" + cre.id + "'", e);
	}
    }

    /**
     * Rebuilds the registry from the files under baseDir/ra, taking each record's id from its file
     * name. A file that cannot be parsed is deleted, and its slot stays null.
     */
    protected CRE[] openRA() {
	try {
	    String[] raFiles = listData(baseDir + "/ra");
	    CRE[] cre = new CRE[raFiles.length];
	    for (int i = 0; i < cre.length; ++i) {
		String f;
		CRE r = cre[i] = new CRE();
		r.file = f = raFiles[i];
		byte[] d;
		d = readData(f);
		try {
		    int j = 0;
		    r.id = f.substring(f.lastIndexOf('/') + 1);
		    // Each string is read from just after its 2-byte length, and j advances past it.
		    r.owner = utf8(d, j + 2, j += 2 + CL3.msbf2(d, j));
		    r.state = utf8(d, j + 2, j += 2 + CL3.msbf2(d, j));
		    r.lastModified =
			(((long)CL3.msbf4(d, j)) << 32) |
			(CL3.msbf4(d, j + 4) & 0xFFFFFFFFL);
		    r.certSerial = CL3.msbf4(d, j + 8);
		    r.data = new byte[d.length - (j += 12)];
		    System.arraycopy(d, j, r.data, 0, r.data.length);
		} catch (Exception e) {
		    updateData(raFiles[i], null);
		    cre[i] = null; // no half-read record in the registry
		}
	    }
	    return cre;
	} catch (Exception e) {
	    desaster(5, "Failed to initialize registry components", e);
	}
	return null;
    }

    /**
     * Deletes I, C and R records unchanged for purgeRASpan; for 'I' records the certificate on
     * record is also revoked with reason 0. The next purge is set to the oldest remaining such
     * record plus purgeRASpan, or to now plus purgeRASpan when none remains.
     */
    protected void purgeRA() {
	synchronized (registryLock) {
	    CRE r;
	    long oldest = Long.MAX_VALUE;
	    long olderThan =
		addSpan(new Date(), purgeRASpan, -1).getTime();
	    long t;
	    char c;
	    for (int i = 0; i < nRegRecords; ++i) {
		if ((r = registryRecords[i]) != null) {
		    if (r.state.length() == 0 ||
			"ICR".indexOf(c = r.state.charAt(0)) < 0) {
			continue;
		    }
		    if ((t = r.lastModified) <= olderThan) {
			// Revoke the unconfirmed certificate on record.
			if (c == 'I') {
			    try {
				revokeCert(r.certSerial, 0, null);
			    } catch (Exception e) {
				log(CA.ERROR | 12, "Unable to revoke unconfirmed certificate #" + r.certSerial + ": " + stackToStr(e));
			    }
			}
			try {
			    saveRequest(r, null);
			} catch (Exception e) {
			    desaster(4, "Cannot update RA record '" + r.id + "'", e);
			}
			r.id = null;
			registryRecords[i] = null;
		    } else {
			if (t < oldest) oldest = t;
		    }
		}
	    }
	    addEvent(purgingRegistry =
		     addSpan(oldest != Long.MAX_VALUE ? new Date(oldest) :
			     new Date(), purgeRASpan, 1).getTime());
	    CADEBUG(this + "/purgeRA: purgingRegistry=" + DATE(purgingRegistry));
	}
    }

    /**
     * Only brings customEvent forward; checkEvents runs when it falls due.
     */
    public void setEvent(long time) {
	if (time < customEvent) {
	    addEvent(customEvent = time);
	    CADEBUG(this + "/setEvent: customEvent=" + DATE(customEvent));
	}
    }

    /**
     * Hook called when customEvent falls due; the default does nothing.
     */
    protected void checkEvents() {
    }

    /**
     * Runs the query on every key's directory; a String spec is UTF-8 encoded first. The result
     * array is parallel to caKeys.
     */
    public Object[] query(Object querySpec) {
	Object[] q = new Object[caKeys.length];
	byte[] qs;
	if (querySpec instanceof String) {
	    qs = utf8((String)querySpec, null, 0, null);
	} else {
	    qs = (byte[])querySpec;
	}
	for (int i = 0; i < caKeys.length; ++i) {
	    q[i] = caKeys[i].directory.query(qs);
	}
	return q;
    }

    /**
     * Directories are searched newest key first, and the first non-negative result is returned; -1
     * means no directory matched.
     */
    public int getNextMatch(Object[] qr, int startSerial) {
	for (int j, i = 0; i < qr.length; ++i) {
	    if ((j = caKeys[i].directory.getNextMatch(qr[i], startSerial)) >= 0) {
		return j;
	    }
	}
	return -1;
    }

    public int numberOfMatches(Object[] qr) {
	int n = 0;
	for (int i = 0; i < qr.length; ++i) {
	    n += caKeys[i].directory.numberOfMatches(qr[i]);
	}
	return n;
    }

    /**
     * The severity occupies the bits in SEVERITY, and the event ID is ORed into the low bits:
     * ERROR | 10 is 0x2000a and is logged as "[2000a]".
     */
    public final static int SEVERITY    = 0xf0000;
    public final static int DESASTER    = 0x10000;
    public final static int ERROR       = 0x20000;
    public final static int INFO        = 0x30000;
    public final static int TRACE       = 0x40000;
    /**
     * Never returns normally: it logs the message with the stack trace and then throws an Error.
     */
    public final void desaster(int eventID, String msg, Throwable ex) {
	log(DESASTER | eventID, msg = ex == null ? msg : msg + "\n" + stackToStr(ex));
	throw new Error("DESASTER: " + (ex == null ? msg : msg + ": " + ex));
    }

    static String stackToStr(Throwable e) {
	StringWriter sw = new StringWriter();
	PrintWriter pw = new PrintWriter(sw);
	e.printStackTrace(pw);
	pw.close();
	return sw.toString();
    }

    public String logFile = "CA.LOG";
    private final static byte[] LOGLOCK = new byte[0];
    private final static SimpleDateFormat dateFmt =
	new SimpleDateFormat("yyyy-MM-dd/HH:mm:ss");

    /**
     * Appends one line to logFile. A file longer than 0xEA60 (60000) bytes is deleted first, so
     * the log starts over. LOGLOCK is static, so all CAs' writes are serialised.
     */
    public void log(int eventID, String msg) {
	msg =
	    "[" +
	    Integer.toString(eventID, 0x10) +
	    "] " +
	    dateFmt.format(new Date()) + " " + name + " : " + msg + "\n";
	synchronized (LOGLOCK) {
	    RandomAccessFile raf = null;
	    try {
		File f = new File(logFile);
		if (f.length() > 0xEA60) {
		    f.delete();
		}
		raf = new RandomAccessFile(logFile, "rw");
		raf.seek(raf.length());
		raf.write(msg.getBytes());
	    } catch (Exception ex) {
		System.err.println("Cannot log to file <" + logFile + ">: " + ex + "\n" + msg);
		ex.printStackTrace();
	    } finally {
		try {
		    // If opening failed, raf is null and the resulting exception is swallowed here.
		    raf.close(); // flush and close
		} catch (Exception ex) {
		}
	    }
	}
    }

    /**
     * Each key's database lives under baseDir in a directory named after the key label.
     */
    protected Directory openCA(String dbname, int baseCertSerial) throws Exception {
	return new Directory(this, baseDir + "/" + dbname, baseCertSerial, dblogs);
    }

    String name;
    Object tokParams;
    String baseDir;
    SSLToken token;
    byte[] crlExtensions;

    /**
     * Sets the policy of this CA.
     *
     * @param policy
     * Lines of the form name=value; lines starting with '#' are comments.
     */
    public synchronized void setPolicy(String policy) throws SSLRuntimeException {
	// The policy is parsed into local copies and written back only after every line is accepted,
	// so a rejected policy leaves the CA unchanged.
	String issuerNameTemplate = this.issuerNameTemplate;
	int keyLength = this.keyLength;
	int keyAlg = this.keyAlg;
	String activeSpan = this.activeSpan;
	String maxValiditySpan = this.maxValiditySpan;
	String issueRecoverSpan = this.issueRecoverSpan;
	String purgeCASpan = this.purgeCASpan;
	String crlInterval = this.crlInterval;
	String maintenanceInterval = this.maintenanceInterval;
	String purgeRASpan = this.purgeRASpan;
	String clockDriftSpan = this.clockDriftSpan;
	String repeatReqSpan = this.repeatReqSpan;
	byte[] caExtensions = this.caExtensions;
	byte[] certExtensions = this.certExtensions;
	String dblogs = this.dblogs;
	try {
	    int c;
	    int n;
	    int crc;
	    crc = 0;
	    parse: {
		for (int j, i = -1, n2 = policy.length(); ++i < n2; ) {
		    if ((c = policy.charAt(i)) == '#' || c == '\n' || c == '\r') {
			if (c == '#') {
			    // A comment runs to the end of its line; a CRLF pair counts as a single line
			    // break.
			    while (++i < n2 && (c = policy.charAt(i)) != '\n' && (c != '\r' || i + 1 >= n2 || policy.charAt(i + 1) == '\n')) {
			    }
			} else if (c == '\r' && i + 1 < n2 && policy.charAt(i + 1) == '\n') {
			    ++i;
			}
			continue;
		    }
		    // keywords are identified by their string hash
		    crc = 0;
		    // Keywords are hashed as crc * 31 + c, the String.hashCode formula, over the text
		    // before '='; spaces are not trimmed and become part of the hash.
		    while (i < n2 && (c = policy.charAt(i++)) != '=') {
			crc = crc * 31 + c;
		    }
		    if (crc == -597994965) {
			System.err.println("Deprecated policy keyword. Rename keepRegRecSpan -> purgeRASpan!");
			crc = 170887812; // purgeRASpan
		    }
		    if (crc == -1680191851) {
			System.err.println("Deprecated policy keyword. Rename purgeSpan -> purgeCASpan!");
			crc = -258549453; // purgeCASpan
		    }
		    j = i;
		    for ( ; i < n2 && (c = policy.charAt(i)) != '\n'; ++i) {
		    }
		    // The value runs to the end of the line, without a trailing '\r'.
		    String value = policy.substring(j, i - (policy.charAt(i - 1) == '\r' ? 1 : 0));
		    // This entry must have the value "1.0", or the policy is rejected.
		    if (crc == 351608024) {
			if (!value.equals("1.0")) {
			    break parse;
			}
		    } else if (crc == -1896978050) {
			// The template must parse as an X.500 name.
			PKI.x500Name(issuerNameTemplate = value);
		    } else if (crc == 2092319269) {
			keyLength = Integer.parseInt(value);
			if (keyLength < 512) {
			    break parse;
			}
		    } else if (crc == -1134701891) {
			if ("RSA".equals(value)) {
			    keyAlg = SSLCert.RSA;
			} else if ("DSA".equals(value)) {
			    keyAlg = SSLCert.DSA;
			} else {
			    break parse;
			}
		    } else if (crc == 1867708178 || crc == 1647015256) {
			// extensions are hex encoded
			byte[] ext;
			if ((n = value.length()) % 2 != 0) {
			    break parse;
			}
			ext = new byte[n / 2];
			for (int vi = 0; vi < n; vi += 2) {
			    if ((c = (PKI.digitValue(value.charAt(vi)) << 4) | PKI.digitValue((value.charAt(vi + 1)))) < 0) {
				break parse;
			    }
			    ext[vi / 2] = (byte)c;
			}
			if (crc == 1867708178) {
			    caExtensions = ext;
			} else {
			    certExtensions = ext;
			}
		    } else if (crc == -1338219731) {
			if ("keep".equals(value)) {
			    dblogs = "keep";
			} else if ("dispose".equals(value)) {
			    dblogs = "dispose";
			} else {
			    break parse;
			}
		    } else {
			// Every other keyword takes a span; addSpan throws on a bad unit, and an unknown
			// keyword hash rejects the policy.
			addSpan(new Date(), value, 1);
			if (crc == 2043934576) {
			    activeSpan = value;
			} else if (crc == -1754677984) {
			    maxValiditySpan = value;
			} else if (crc == -331779019) {
			    issueRecoverSpan = value;
			} else if (crc == -258549453) {
			    purgeCASpan = value;
			} else if (crc == 266247618) {
			    crlInterval = value;
			} else if (crc == 1631222008) {
			    maintenanceInterval = value;
			} else if (crc == 170887812) {
			    purgeRASpan = value;
			} else if (crc == 145750565) {
			    clockDriftSpan = value;
			} else if (crc == -1461347603) {
			    repeatReqSpan = value;
			} else {
			    break parse;
			}
		    }
		}
		this.keyAlg = keyAlg;
		this.keyLength = keyLength;
		this.activeSpan = activeSpan;
		this.maxValiditySpan = maxValiditySpan;
		this.issueRecoverSpan = issueRecoverSpan;
		this.purgeCASpan = purgeCASpan;
		this.crlInterval = crlInterval;
		this.maintenanceInterval = maintenanceInterval;
		this.purgeRASpan = purgeRASpan;
		this.issuerNameTemplate = issuerNameTemplate;
		this.clockDriftSpan = clockDriftSpan;
		this.repeatReqSpan = repeatReqSpan;
		this.caExtensions = caExtensions;
		this.certExtensions = certExtensions;
		this.dblogs = dblogs;
		// Deadline 0 makes the event thread run handleEvent at once.
		addEvent(0); // Reschedule events as policy has changed
		return;
	    }
	} catch (Exception e) {
	}
	throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
    }

    String maintenanceInterval;
    String issueRecoverSpan;
    String purgeRASpan;
    String clockDriftSpan;
    String repeatReqSpan;

    /**
     * Only PKCS#12 tokens are written, to baseDir/cakeys.pfx, encoded with tokParams as a string.
     */
    protected void updateToken(SSLToken token, Object tokParams) throws Exception {
	if (token instanceof SSLPKCS12Token) {
	    try {
		updateData(baseDir + "/cakeys.pfx",
			   ((SSLPKCS12Token)token).encode(tokParams.toString()));
	    } catch (Exception e) {
		desaster(6, "Unable to update CA state: " + baseDir + "/cakeys.pfx", e);
	    }
	}
    }

    /**
     * A missing or empty cakeys.pfx gives a new empty token.
     */
    protected SSLToken loadToken(Object tokenParams) throws Exception {
	SSLPKCS12Token t = new SSLPKCS12Token();
	byte[] data;
	if ((data = readData(baseDir + "/cakeys.pfx")).length > 0) {
	    t.open(data, (String)tokenParams);
	}
	return t;
    }

    protected void changeTokenParam(SSLToken token, Object newParams, Object oldParams)
	throws Exception {
	updateToken(token, newParams);
    }

    /**
     * The token is rewritten under the new parameters before the field changes, so a failure keeps
     * the old ones.
     */
    public void changeTokenParam(Object newParams) throws Exception {
	writeLock();
	try {
	    changeTokenParam(token, newParams, tokParams);
	    tokParams = newParams;
	} finally {
	    unlock();
	}
    }

    /**
     * Newest key first; index 0 is the active signing key.
     */
    CAKey[] caKeys;
    CA superiorCA;
    CA[] subordinates;
    String issuerNameTemplate;
    String purgeCASpan;
    String activeSpan;
    String maxValiditySpan;
    String crlInterval;
    int keyLength;
    int keyAlg;
    byte[] caExtensions;
    byte[] certExtensions;
    String dblogs;
    /**
     * Event deadlines in epoch milliseconds; Long.MAX_VALUE means none.
     */
    long retiring;
    long purgingCA;
    long nextMaintenance;
    long purgingRegistry;
    long repeatReq;
    long customEvent;

    public synchronized boolean isClosed() {
	return caKeys == null;
    }

    /**
     * Removes the CA from the event queue and from its superior's subordinates, closes every key's
     * directory, and clears the fields; isClosed then reports true.
     */
    public synchronized void close() {
	writeLock();
	try {
	    synchronized (eventHandler) {
		int i;
		for (i = 0; i < eventQueue.length; ++i) {
		    if (eventQueue[i] == this) {
			CA[] q = new CA[eventQueue.length - 1];
			System.arraycopy(eventQueue, 0, q, 0, i);
			System.arraycopy(eventQueue, i + 1, q, i, eventQueue.length - i - 1);
			eventQueue = q;
			break;
		    }
		}
	    }
	    eventTime = Long.MAX_VALUE;
	    if (superiorCA != null && superiorCA != this) {
		CA[] so = superiorCA.subordinates;
		CA[] so2 = new CA[so.length - 1];
		int j = 0;
		for (int i = 0; i < so.length; ++i) {
		    if (so[i] != this) {
			so2[j++] = so[i];
		    }
		}
		superiorCA.subordinates = so2;
	    }
	    if (caKeys != null) {
		synchronized (rw) {
		    for (int i = 0; i < caKeys.length; ++i) {
			try {
			    caKeys[i].directory.close();
			} catch (Exception e) {
			    log(CA.ERROR | 14,
				"Exception while closing DB:\n" + stackToStr(e));
			}
		    }
		}
	    }
	} finally {
	    unlock();
	}
	name = null;
	tokParams = null;
	baseDir = null;
	subordinates = null;
	caKeys = null;
	registryRecords = null;
    }

    /**
     * Can be called only once per instance. A self-rooted CA (superior == this) gets 5-year spans;
     * others get 1y active and 2y maximum validity. The policy then overrides these defaults. Any
     * failure closes the instance again.
     */
    public synchronized CA init(String name, CA superior, Object tokParams,
	String baseDir, String policy) throws Exception {
	if (name == null || baseDir == null || policy == null ||
	    this.name != null) {
	    throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
	}
	boolean failed = true;
	try {
	    this.name = name;
	    this.tokParams = tokParams;
	    this.baseDir = baseDir;
	    subordinates = new CA[0];
	    caKeys = new CAKey[0];
	    keyAlg = SSLCert.RSA;
	    keyLength = 1024;
	    activeSpan = superior != this ? "1y" : "5y";
	    maxValiditySpan = superior != this ? "2y" : "5y";
	    issueRecoverSpan = "1d";
	    purgeCASpan = "1y";
	    crlInterval = "1d";
	    maintenanceInterval = "1d";
	    purgeRASpan = "30d";
	    clockDriftSpan = "10M";
	    repeatReqSpan = "1H";
	    issuerNameTemplate =
		"cn=Demo CA Setup ([###]), o=Trust Take Away, c=UU";
	    dblogs = "dispose";
	    if (policy != null) {
		setPolicy(policy);
	    }
	    superiorCA = superior;
	    if (superior != null && superior != this) {
		CA[] soold;
		CA[] sonew =
		    new CA[(soold = superiorCA.subordinates).length + 1];
		System.arraycopy(soold, 0, sonew, 0, soold.length);
		superiorCA.subordinates = sonew;
		sonew[soold.length] = this;
	    }
	    token = loadToken(tokParams);
	    SSLCert[] pcerts = token.getKeyRing(SSLToken.PRIVATE);
	    if (pcerts.length > 0) {
		caKeys = new CAKey[pcerts.length];
		{
		    // Order the CA keys newest first:
		    Date[][] validities = new Date[pcerts.length][];
		    for (int i = 0; i < pcerts.length; ++i) {
			validities[i] = pcerts[i].validity();
		    }
		    // Selection sort: each round picks the remaining certificate with the latest notBefore
		    // and nulls its entry. For example, notBefore years 2020, 2022 and 2021 give the order
		    // 2022, 2021, 2020.
		    for (int j, i, k = -1; ++k < caKeys.length;) {
			for (j = -1, i = 0; i < validities.length; ++i) {
			    if (validities[i] != null &&
				(j < 0 || validities[i][0].after(validities[j][0]))) {
				j = i;
			    }
			}
			CAKey caKey = caKeys[k] = new CAKey();
			caKey.expiry = validities[j][1].getTime();
			Directory d;
			caKey.directory = d =
			    openCA((caKey.caCert = pcerts[j]).label(), -1);
			caKey.directory.caKey = caKey;
			if (d.getRSN() > 0) {
			    caKey.caCert.addCRL(new SSLCRL(d.getRE(d.getRSN()).getCRL()), false, true);
			}
			validities[j] = null;
			// Some key of the superior must validate this certificate; a revoked signer still
			// counts as found.
			if (superiorCA != null && superiorCA != this) {
			    j = superiorCA.caKeys.length;
			    while (--j >= 0) {
				try {
				    if (superiorCA.caKeys[j].caCert.validates(caKey.caCert, true)) {
					break;
				    }
				} catch (SSLRuntimeException e) {
				    if (e.reason == SSLRuntimeException.CERT_REVOKED) {
					break;
				    }
				}
			    }
			    if (j < 0) {
				log(CA.ERROR | 11, "Unable to find signer certificate - broken CA setup");
			    }
			}
		    }
		}
		int k;
		CAKey caKey;
		if ((k = (caKey = caKeys[0]).directory.getRSN()) > 0) {
		    RE re = caKey.directory.getRE(k);
		    caKey.lastCRL = re.thisUpdate;
		    caKey.nextCRL = re.nextUpdate;
		}
	    }
	    eventTime = Long.MAX_VALUE;
	    retiring = 0;
	    if (caKeys.length > 0) {
		addEvent(retiring = addSpan(caKeys[0].caCert.validity()[1], maxValiditySpan, -1).getTime());
		// A key without any CRL gets its first one at once.
		if (caKeys[0].directory.getRSN() == 0) {
		    try {
			issueCRLs();
			addEvent(caKeys[0].nextCRL);
		    } catch (SSLRuntimeException e) {
		    }
		}
	    }
	    CADEBUG(this + "/init: retiring=" + DATE(retiring) + (caKeys.length > 0 ? "" + DATE(caKeys[0].nextCRL) : ""));
	    try {
		// Forced when no key exists or when a key pair is still waiting for its certificate.
		boolean force = caKeys.length == 0 || token.getKeyRing(SSLToken.KEY_PAIR).length > 0;
		rollover(force, null);
	    } catch (SSLRuntimeException e) {
		// ignored
	    }
	    purgeCA();
	    doMaintenance();
	    registryRecords = openRA();
	    nRegRecords = registryRecords.length;
	    purgeRA();
	    // queued once ready: the event monitor is not held while init waits for a CA lock
	    synchronized (eventHandler) {
		CA[] q = new CA[eventQueue.length + 1];
		System.arraycopy(eventQueue, 0, q, 0, eventQueue.length);
		q[q.length - 1] = this;
		eventQueue = q;
		eventHandler.notify(); // its events were added before it was queued
	    }
	    failed = false;
	    return this;
	} finally {
	    if (failed) {
		close();
	    }
	}
    }

    /**
     * Four random bytes, top bit set as the marker, serve as salt. SHA-1 over salt plus password
     * is written after the salt, and the first 14 bytes (salt plus 10 digest bytes) are kept. The
     * buffer has at least 24 bytes so the 20-byte digest fits at offset 4.
     */
    public static byte[] encodePassword(Object password) {
	byte[] b = password instanceof byte[] ? (byte[])password : utf8((String)password);
	byte[] d = new byte[4 + (b.length < 20 ? 20 : b.length)];
	System.arraycopy(SSLToken.getRandom(4), 0, d, 0, 4);
	System.arraycopy(b, 0, d, 4, b.length);
	d[0] |= (byte)0x80;
	CL3.sha(null, d, 0, 4 + b.length, d, 4);
	b = new byte[14];
	System.arraycopy(d, 0, b, 0, b.length);
	return b;
    }

    /**
     * Only 14-byte records with the marker bit are hashes; the digest is recomputed with the
     * stored salt and all 14 bytes are compared.
     */
    public static boolean verifyPassword(Object password, byte[] record) {
	if (password != null && record.length == 14 && (record[0] & (byte)0x80) != 0) {
	    byte[] b = password instanceof byte[] ? (byte[])password : utf8((String)password);
	    byte[] d = new byte[4 + (b.length < 20 ? 20 : b.length)];
	    System.arraycopy(record, 0, d, 0, 4);
	    System.arraycopy(b, 0, d, 4, b.length);
	    CL3.sha(null, d, 0, 4 + b.length, d, 4);
	    return CL3.cmp(d, 0, record, 0, record.length);
	}
	return false;
    }

    /**
     * Adds a time span to a date (in UTC). A span is a sequence of numbers
     * each followed by a unit: y (years), m (months), d (days), H (hours),
     * M (minutes), S (seconds) or ms (milliseconds). Each amount is
     * multiplied by factor.
     */
    public static final Date addSpan(Date time,
	String timeSpan,
	int factor) {
	// Digits accumulate until a unit letter applies them and reset the count; trailing digits
	// without a unit are ignored. For example, "1y6m" with factor -1 subtracts one year and then
	// six months, and an empty span returns the time unchanged.
	GregorianCalendar
	    cal =
	    new GregorianCalendar(TimeZone.getTimeZone("UTC"));
	cal.setTime(time);
	char[] chars = timeSpan.toCharArray();
	for (int v = 0, j = 0, e = chars.length, c, i; j < e;) {
	    if ((c = chars[j++]) >= '0' && c <= '9') {
		v = v * 10 + c - '0';
		continue;
	    }
	    switch (c) {
	    case 'y':
		i = java.util.Calendar.YEAR;
		break;
	    case 'm':
		// "ms" is milliseconds; a lone "m" is months.
		if (j < e && chars[j] == 's' && ++j > 0) {
		    i = java.util.Calendar.MILLISECOND;
		} else {
		    i = java.util.Calendar.MONTH;
		}
		break;
	    case 'd':
		i = java.util.Calendar.DATE;
		break;
	    case 'H':
		i = java.util.Calendar.HOUR;
		break;
	    case 'M':
		i = java.util.Calendar.MINUTE;
		break;
	    case 'S':
		i = java.util.Calendar.SECOND;
		break;
	    default:
		throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
	    }
	    cal.add(i, v * factor);
	    v = 0;
	}
	return cal.getTime();
    }

    public String[] listData(String dir) throws IOException {
	return listFiles(dir);
    }

    public byte[] readData(String file) throws IOException {
	return readFile(file);
    }

    public void updateData(String file, byte[] data) throws IOException {
	updateFile(file, data);
    }

    /**
     * A "name.new" entry is skipped when "name" also exists and is otherwise reported as "name",
     * so readFile can recover it. Paths are returned as dir + "/" + name.
     */
    public static String[] listFiles(String dir) throws IOException {
	String[] files = (new File(dir)).list();
	int n = 0;
	String f;
	outer:
	for (int j, i = 0; i < files.length; ) {
	    if ((f = files[i++]) == null || f.equals(".") || f.equals("..")) {
		continue outer;
	    } else if (f.endsWith(".new")) {
		f = f.substring(0, f.length() - 4);
		for (j = 0; j < files.length; ++j) {
		    if (f.equals(files[j])) {
			continue outer;
		    }
		}
	    }
	    files[n++] = f;
	}
	String[] result = new String[n];
	for (int i = 0; i < n; ++i) {
	    result[i] = dir + "/" + files[i];
	}
	return result;
    }

    public static byte[] readFile(String file) throws IOException {
	File b;
	File f;
	// Recovers an interrupted updateFile: if only the ".new" copy exists, it is renamed into place
	// first.
	if (!(f = new File(file)).exists() && (b = new File(file + ".new")).exists() && !b.renameTo(f)) {
	    throw new IOException("Cannot rename file: " + b);
	}
	FileInputStream in = null;
	byte[] data = new byte[(int)f.length()];
	if (!f.exists()) return data; // none yet (a new CA's cakeys.pfx): no data
	try {
	    in = new FileInputStream(f);
	    // A single read must fill the whole file.
	    if (in.read(data) != data.length) {
		throw new EOFException("Too few data");
	    }
	} finally {
	    try {
		in.close();
	    } catch (Exception ignore) {
		// ignored
	    }
	}
	return data;
    }

    /**
     * Writes to a ".new" copy, syncs it to disk, deletes the old file and renames the copy. A
     * crash between delete and rename leaves only ".new", which readFile recovers. Null data
     * deletes both files.
     */
    public static void updateFile(String file, byte[] data) throws IOException {
	File b;
	File f = new File(file);
	b = new File(file + ".new");
	if (data == null) {
	    if ((b.exists() && !b.delete()) || (f.exists() && !f.delete())) {
		throw new IOException("File delete failed: " + f);
	    }
	    return;
	}
	FileOutputStream out = null;
	try {
	    out = new FileOutputStream(b);
	    out.write(data);
	    // Block until data is really on disk:
	    out.getFD().sync();
	} finally {
	    try {
		out.close();
	    } catch (Exception ignore) {
		// ignored
	    }
	}
	if (f.exists() && !f.delete()) {
	    throw new IOException("File delete failed: " + f);
	}
	if (!b.renameTo(f)) {
	    throw new IOException("File rename failed: " + f);
	}
    }

    public static byte[] utf8(String s) {
	return utf8(s, null, 0, null);
    }

    /**
     * Copies into buf at beg and sets end[0] to the index after the last byte.
     */
    public static byte[] utf8(String s, byte[] buf, int beg, int[] end) {
	try {
	    byte[] d = s.getBytes("UTF8");
	    if (buf == null) {
		return d;
	    }
	    System.arraycopy(d, 0, buf, beg, d.length);
	    if (end != null) {
		end[0] = beg + d.length;
	    }
	    return buf;
	} catch (UnsupportedEncodingException e) {
	    return null;
	}
    }

    public static String utf8(byte[] d, int beg, int end) {
	try {
	    // A negative end means the end of the array.
	    if (end < 0) {
		end = d.length;
	    }
	    return new String(d, beg, end - beg, "UTF8");
	} catch (UnsupportedEncodingException e) {
	    return null;
	}
    }

    /**
     * Escapes ',' and '+' as their hex codes \2C and \2B, so parseAttributes reads them back as
     * value characters instead of separators.
     */
    public static String quoteValue(String s) {
	StringBuffer buf;
	char c;
	int n;
	if (s.indexOf(',') >= 0 ||
	    s.indexOf('+') >= 0) {
	    buf = new StringBuffer((n = s.length()) + 3 * 4);
	    for (int i = 0; i < n; ++i) {
		if ((c = s.charAt(i)) == ',') {
		    buf.append("\\2C");
		} else if (c == '+') {
		    buf.append("\\2B");
		} else {
		    buf.append(c);
		}
	    }
	    s = buf.toString();
	}
	return s;
    }

    /**
     * Rolling hash that folds the high word back in: "a" gives 97, and "ab" gives 97 * 97 + 98 =
     * 9507.
     */
    public static long hashUniqueName(String s) {
	long v = 0;
	for (int i = 0, n = s.length(); i < n; ) {
	    v = (v >>> 32) + (v * 97) + ((int)s.charAt(i++) & 0xffff);
	}
	return v;
    }

    /**
     * Parses "name=value" pairs separated by ',' or '+'. Names match case-insensitively and
     * collect up to 15 values each, with room for 32 names. Leading and trailing spaces of a value
     * are dropped, and an inner run of spaces becomes one space, so "cn= John  Smith ," gives
     * "John Smith". "\XX" is a hex escape, and '\' before any other character keeps that
     * character.
     */
    public static Object[] parseAttributes(String s) {
	final int maxElementValues = 15; // value count is encoded in 4 bits
	StringBuffer buf = new StringBuffer();
	Object[] o = new Object[64];
	String[][] v = new String[64][];
	String emsg = "Syntax error";
	parse: {
	    try {
		int n = s.length();
		for (int i = -1, j, k = 0, c, d; ++i < n; ) {
		    for ( ; s.charAt(i) == ' '; ++i);
		    for (j = i; s.charAt(i) != '='; ++i);
		    String name = s.substring(j, i);
		    while (s.charAt(++i) == ' ');
		    for (j = i; i < n && (c = s.charAt(i)) != ',' && c != '+'; ) {
			if (c == ' ') { // ignore sep + (adjacent) whitespace(s)
			    j = i++;
			    continue;
			}
			while (++j <= i) {
			    buf.append(' '); // flush whitespace to buf.
			}
			if (c == '\\') {
			    if ((d = PKI.digitValue(c = s.charAt(++i))) >= 0) {
				c = (d << 4) | PKI.digitValue(c = s.charAt(++i));
			    }
			    // An invalid second hex digit ORs -1 into c, giving -1, which rejects the input.
			    if (c == -1) {
				break parse;
			    }
			}
			buf.append((char)c);
			j = ++i;
		    }
		    for (j = 0; j < k; j += 2) {
			if (name.equalsIgnoreCase((String)o[j])) {
			    break; // j contains index
			}
		    }
		    String[] values;
		    // j reaching 64 means the table is full, and a non-null last slot means 15 values
		    // already exist.
		    if (j >= 64 ||
			(values = (String[])o[j + 1]) != null && values[values.length - 1] != null) {
			emsg = "Too many attributes or values";
			break parse;
		    }
		    if (j == k) {
			o[j] = name;
			o[j + 1] = values = new String[maxElementValues];
			k += 2;
		    }
		    for (d = 0; values[d] != null; ++d) {
		    }
		    values[d] = buf.toString();
		    buf.setLength(0);
		}
		return o; // Success
	    } catch (Exception ex) {
	    }
	}
	throw new IllegalArgumentException(emsg);
    }

    /**
     * Layout per attribute: the lower-cased name, with characters outside ' '..'~' written as '?';
     * a byte holding the value count, plus 0x10 if the name had upper case; then each value in
     * UTF-8 followed by 0xFF. "CN" with value "Bob" becomes 'c' 'n' 0x11 'B' 'o' 'b' 0xFF.
     * Overflowing the 1024-byte buffer raises IllegalArgumentException.
     */
    public static byte[] encodeAttributes(Object[] attrs) {
	byte[] buf = new byte[1024];
	int[] e = new int[1];
	encode:
	try {
	    int i = 0;
	    int j;
	    int k, m;
	    String s;
	    for (int n = 0; n < attrs.length && (s = (String)attrs[n]) != null; ) {
		int g = 0;
		for (j = s.length(); --j >= 0; ) {
		    if ((m = s.charAt(j)) < ' ' || m > '~') {
			m = '?';
		    } else if (m >= 'A' && m <= 'Z') {
			m += 'a' - 'A'; // make lower case
			g = 0x10; // flag: name contained upper case
		    }
		    buf[i + j] = (byte)m;
		}
		String[] a;
		if ((a = (String[])attrs[n + 1]).length > 15) {
		    break encode;
		}
		j = i += s.length();
		for (k = 0; k < a.length && a[k] != null; ++k) {
		    utf8(a[k], buf, i + 1, e);
		    buf[i = e[0]] = (byte)0xff;
		}
		buf[j] = (byte)(g + k);
		++i;
		n += 2;
	    }
	    System.arraycopy(buf, 0, buf = new byte[i], 0, i);
	    return buf;
	} catch (Exception ex) {
	} throw new IllegalArgumentException("Cannot encode attributes");
    }

    /**
     * The first pass only counts names, to size the result; the second fills it. Name bytes are at
     * least 0x20, so the first smaller byte is the count; UTF-8 never contains 0xFF, so 0xFF ends
     * each value.
     */
    public static Object[] decodeAttributes(byte[] attrs) {
	Object[] o = new Object[0];
	String[] v = null;
	for (int r = 0; r < 2; ) {
	    int n = 0;
	    for (int i = 0, j, m, k; i < attrs.length; n += 2) { // name, values
		for (j = i; (m = attrs[i++]) >= 0x20; ) {
		}
		m &= 0xf; // strip upper-case flag
		if (r > 0) {
		    o[n] = utf8(attrs, j, i - 1);
		    o[n + 1] = v = new String[m];
		}
		for (k = -1; ++k < m; ) {
		    for (j = i; attrs[i++] != (byte)-1; ) {
		    }
		    if (r > 0) {
			v[k] = utf8(attrs, j, i - 1);
		    }
		}
	    }
	    if (++r == 1) {
		o = new Object[n];
	    }
	}
	return o;
    }

    /**
     * Accepts serials of 1 to 4 bytes read big-endian: bytes 01 00 give 256.
     */
    public static int getSerialNumber(SSLCert c) throws SSLRuntimeException {
	int v;
	int e;
	int i;
	if (c.serL <= 0 || c.serL > 4) throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
	for (v = 0, e = (i = c.ser) + c.serL; i < e; ) {
	    v = (v << 8) + (c.x509[i++] & 0xff);
	}
	return v;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
	// The cast to T is erased, so a checked exception passes through unwrapped; callers write
	// "throw rethrow(e)" so the compiler sees the method end.
	throw (T) thrown;
    }
}
