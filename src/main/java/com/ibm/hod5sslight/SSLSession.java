/*
 * Keeps a cache of SSL sessions for reuse, with a separate newest-first doubly linked list,
 * session count and count of idle (unreferenced) sessions for each role. Connections call install
 * and uninstall in pairs to take and drop a reference to a session. When a connection drops the
 * last reference, the session is counted as idle, and setCacheSize trims the oldest idle sessions
 * beyond the role's limit. allocate finds a client session to resume, and resume finds a server
 * session. Expired sessions are unlinked whenever a list is walked.
 */
package com.ibm.hod5sslight;

import java.net.InetAddress;

public class SSLSession
{
public static final int CLIENT = 0;
public static final int SERVER = 1;
 
	boolean is_resumable;
	int resumed, version;
	
	byte session_id[];
	SSLCert peer_cert, site_cert;
	short cipher_suite;
	InetAddress peer;
	byte master_secret[];
	byte secret[][];
	
	int context_id;
	
	private int role;
	
	// expiry time in milliseconds
	private long time;
	private int ip_port, ref;
	
	private boolean cached;
	
	private SSLSession next, prev;

	/**
	 * Limit on idle cached sessions, indexed by CLIENT or SERVER; a limit of 0 makes uninstall
	 * drop every session.
	 */
	private static int cache[] = {100,100};
	
	// cached sessions of each role, kept as a doubly linked list
	private static SSLSession first[] = new SSLSession[2];
	// passive: cached sessions without a connection referring to them
	private static int passive[] = new int[2], sessions[] = new int[2];

	public static final int SSL_V_20	= 0x200;
	public static final int SSL_V_30	= 0x300;
	public static final int SSL_V_31	= 0x301;
	
	/**
	 * Client session with no session id yet; time holds the expiry as now plus timeout
	 * milliseconds.
	 */
	SSLSession(int context_id, InetAddress peer, int port, int timeout)
		{
		role = CLIENT;
		is_resumable = true;
		
		time = System.currentTimeMillis() + timeout;
		ip_port = port;
		this.context_id = context_id;
		this.peer = peer;
		}

	// server session with a fresh 32-byte session id; timeout is in milliseconds
	SSLSession(int context_id, byte compression, short cipher_suite, InetAddress peer, int timeout)
		{
		role = SERVER;
		is_resumable = true;
		CL3.rng(null, session_id = new byte[32], 0, 32);
		
		time = System.currentTimeMillis() + timeout;
		this.cipher_suite = cipher_suite;
		this.context_id = context_id;
		this.peer = peer;
		}

	/**
	 * Callers hold the class lock. It marks the session non-resumable even when it is not cached.
	 * It leaves s.next and s.prev intact, so a loop that removes its current node can still step
	 * on.
	 */
	static void remove(SSLSession s)
		{
		int r;
		
		s.is_resumable = false;
		
		if (!s.cached) return;
		
		r = s.role;
		
		sessions[r]--;
		if (s.ref <= 0) passive[r]--;
		
		if (s.prev != null) s.prev.next = s.next;
			else first[r] = s.next;
		
		if (s.next != null) s.next.prev = s.prev;
		
		s.cached = false;
		}
	
	static synchronized void install(SSLSession s, SSLConnection conn)
		{
		int r;
		
		// Such sessions never enter the cache, and conn.session_ref stays false, so uninstall goes
		// straight to remove.
		if (s.session_id == null || !s.is_resumable)
			{
			remove(s);
			return;
			}
		
		r = s.role;
		
		if (s.cached)
			{
			// ref counts the connections using the session; going from 0 to 1 takes it out of the
			// idle count.
			if (s.ref++ == 0) passive[r]--;
			}
			else
			{
			// Insertion at the head keeps the list newest first, which setCacheSize relies on when
			// it trims from the tail.
			if (first[r] != null) first[r].prev = s;
			
			s.next = first[r];
			first[r] = s;
			
			s.prev = null;
			s.cached = true;
			s.ref = 1;
			
			sessions[r]++;
			}
		
		conn.session_ref = true;
		}
	
	static synchronized boolean uninstall(SSLSession s, SSLConnection conn, boolean resumable)
		{
		int r;
		
		if (conn.session_ref)
			{
			conn.session_ref = false;
			
			// If any of these checks fails, control falls through to remove, so the session is
			// dropped rather than kept.
			if (s.is_resumable)
			if (resumable)
			if (s.cached)
			if (cache[r = s.role] > 0)
			if (System.currentTimeMillis() < s.time)
				{
				if (--s.ref == 0)
					if ((++passive[r]) > cache[r]) setCacheSize(r, cache[r]);
				
				return s.is_resumable;
				}
			}
		
		remove(s);
		return false;
		}

	static synchronized SSLSession allocate(SSLContext context, InetAddress peer, int port, int timeout)
		{
		int i, l;
		long ct;
		SSLSession s;
		
		l = context.cs_list.length;
		
		ct = System.currentTimeMillis();
		
		for (s = first[CLIENT]; s != null; s = s.next)
			{
			if (ct >= s.time) remove(s);
				else
			if (   ((s.ip_port == port) || (s.ip_port == 0) || (port == 0))
				&& s.peer.equals(peer)
				&& (context.context_id == s.context_id)
				&& (    (s.version == SSL_V_20) && context.SSLv20
					 || (s.version == SSL_V_30) && context.SSLv30
					 || (s.version == SSL_V_31) && context.SSLv31
				   )
			   )
				{
				// The session is reused only if the context still offers its cipher suite;
				// otherwise the search goes on.
				for (i = 0; i < l; i++)
				if (context.cs_list[i] == s.cipher_suite)
					{
					s.resumed++;
					return s;
					}
				}
			}
		
		return new SSLSession(context.context_id, peer, port, timeout);
		}
	
	/**
	 * Looks up the server session a client hello asks to resume: same context, id and version,
	 * not expired, and its cipher suite in the client's list (ver 0: 3-byte SSL 2.0 specs, the
	 * first byte 0) and, for ver != 0, the null compression method offered.
	 */
	static synchronized SSLSession resume(int context_id, int version, byte hello[], int id_off, int id_len,
		int cs_off, int cs_len, int ver, int cm_off, int cm_len)
		{
		int i;
		long ct;
		SSLSession s;
		
		ct = System.currentTimeMillis();
		
		for (s = first[SERVER]; s != null; s = s.next)
			{
			if (ct >= s.time) remove(s);
				else
			if (   (s.context_id == context_id)
				&& (s.version == version)
				&& s.is_resumable
				&& (s.session_id.length == id_len)
				&& CL3.cmp(s.session_id, 0, hello, id_off, id_len)
			   )
				{
				// Empty loop that looks for the null compression method (byte 0); for ver 0 it is
				// skipped.
				for (i = cm_off; (ver != 0) && (i < cm_off + cm_len) && (hello[i] != 0); i++);
				if ((ver != 0) && (i >= cm_off + cm_len)) return null;
				
				for (i = cs_off; i < cs_off + cs_len; i += 2)
				if ((ver != 0 || hello[i++] == 0) && ((short) CL3.msbf2(hello, i) == s.cipher_suite))
					{
					s.resumed++;
					return s;
					}
				// The first session with a matching id decides the result; no other session is
				// tried.
				return null;
				}
			}
		return null;
		}
	
	public void close()
		{
		synchronized (SSLSession.class) { remove(this); }
		}
	
	public boolean resumable()
		{
		return is_resumable;
		}
	
	public byte[] getSessionId()
		{
		return session_id == null ? null : session_id.clone();
		}
	
	public String getCipherSuite()
		{
		return SSLContext.getCipherSuite(cipher_suite);
		}
	
	public String getCompressionMethod()
		{
		return "NULL";
		}
	
	public InetAddress getPeer()
		{
		return peer;
		}
	
	public int getResumeCount()
		{
		return resumed;
		}
	
	public SSLCert getPeerCertificate()
		{
		return peer_cert;
		}
	
	public SSLCert getCertificate()
		{
		return site_cert;
		}
	
	protected void finalize ()
		{
		int i;
			
		// Zeroes the master secret when the session is collected.
		if (master_secret == null) return;
		i = master_secret.length;
		while (--i >= 0) master_secret[i] = 0;
		}
	
	public byte[] getMasterSecret(SSLContext context)
		{
		// Only a context with the same context_id may read the secret.
		if (context.context_id != context_id) throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		return master_secret.clone();
		}

	public static synchronized void setCacheSize(int role, int size)
		{
		int i;
		long ct;
		SSLSession tail, s;
		
		if (((role != CLIENT) && (role != SERVER)) || (size < 0))
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		
		// Trims only when idle sessions exceed the new limit; otherwise only the limit changes.
		if (passive[role] > size)
		{
			tail = null;
			ct = System.currentTimeMillis();
			
			i = 0;
			
			for (s = first[role]; s != null; s = s.next)
				{
				if (ct >= s.time) remove(s);
					else if (s.ref <= 0) i++;
				
				tail = s;
				}
			
			// drop unreferenced sessions starting with the oldest
			for (s = tail; (i > size) && (s != null); s = s.prev)
				if (s.ref <= 0)
					{
					remove(s);
					i--;
					}
			
			// Resets the idle count to the recount, so it matches the list after expired and
			// trimmed sessions are gone.
			if (passive[role] != i) passive[role] = i;
		}
		
		cache[role] = size;
		}
	
	public static synchronized int getCacheSize(int role)
		{
		if ((role != CLIENT) && (role != SERVER))
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		return cache[role];
		}
	
	public static synchronized int getCached(int role)
		{
		if ((role != CLIENT) && (role != SERVER))
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		return passive[role];
		}
	
	public static synchronized int getSessions(int role)
		{
		if ((role != CLIENT) && (role != SERVER))
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		return sessions[role];
		}
	
	public int getProtocolVersion()
		{
		return version;
		}
}
