package com.ibm.hod5sslight;

import java.net.Socket;

/**
 * SSLSocket offers a SSL implementation on top of the <code>java.net.Socket</code> <br>
 * which may be used instead of any standard <code>java.net.Socket</code>.
 */
public class SSLSocket extends java.net.Socket
{
	/** Indicates a client socket. */
	public static final boolean CLIENT = false;
	
	/** Indicates a server socket. */
	public static final boolean SERVER = true;
	
	/** Allows <code>close()</code> of an <code>SSLSocket</code> to operate without sending a 'close notify'. */
	public static final int NO_CLOSE_NOTIFY = 1;

	private Socket sock;
	private SSLConnection conn;
	private boolean role, async;
	
	int sock_timeout, timeout;
	
	Object corr;
	
	boolean debug;
	
	private boolean closed = false;

	private void install(Socket s, boolean keep_sock, SSLContext context, boolean role, int port, Object corr)
		throws java.io.IOException, SSLRuntimeException
		{
		// Both roles are accepted; a context is required. Note that role is assigned before the check.
		this.role = role;
		if (context == null)
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		
		// Must be set before any getter below, because they delegate to sock.
		this.sock = s;		
		this.corr = corr;

		if (debug = context.debug)
			System.out.println(new String("SSLSocket: using raw socket <port="+getPort()+",localport="+getLocalPort()+">"));
		
		async = context.asyncConnections;
		
		// Keeps the caller's timeout and polls the raw socket every 500 ms. setSoTimeout
		// overwrites timeout with 500, so the caller's value is put back right after.
		sock_timeout = getSoTimeout();
		setSoTimeout(500);
		timeout = sock_timeout;
		
		conn = role == SERVER ? new SSLServer(this, keep_sock, context, !async) : new SSLClient(this, keep_sock, context, port, !async);
		}
	
	final void uninstall(boolean keep_sock)
		throws java.io.IOException
		{
		// A kept socket gets back the timeout it had before wrapping.
		if (keep_sock) setSoTimeout(sock_timeout);
			else
			{
			if (((conn != null) && (conn.context.debug)) || debug)
				System.out.println(new String("SSLSocket: closing raw socket <port="+getPort()+",localport="+getLocalPort()+">"));
			
			// super.close is needed here because this class's own close would go back into the SSL
			// connection.
			if (this == sock) super.close();
				else sock.close();
			}
		}
	
	final java.io.OutputStream getRawOutputStream()
		throws java.io.IOException
		{
		// The overridden getOutputStream returns the SSL stream, so the raw stream has to come
		// from the superclass.
		if (this == sock) return super.getOutputStream();
		return sock.getOutputStream();
		}

	final java.io.InputStream getRawInputStream()
		throws java.io.IOException
		{
		if (this == sock) return super.getInputStream();
		return sock.getInputStream();
		}

	/**
	 * Creates a client socket and connects it to the specified host and port.
	 */
	public SSLSocket(String host, int port, SSLContext context, boolean role, Object correlator)
		throws java.net.UnknownHostException, java.io.IOException, com.ibm.hod5sslight.SSLException
		{
		super(host, port);
		install(this, false, context, role, port, correlator);
		}

	/**
	 * Creates a client socket and connects it to the specified host and port.
	 */
	public SSLSocket(java.net.InetAddress host, int port, SSLContext context, boolean role, Object correlator)
		throws java.io.IOException, java.net.UnknownHostException, com.ibm.hod5sslight.SSLException
		{
		super(host, port);
		install(this, false, context, role, port, correlator);
		}
	
	/**
	 * Creates a client socket from the specified host and port and binds the socket to a local port.
	 */
	public SSLSocket(String host, int port, java.net.InetAddress localAddr, int localPort, SSLContext context, boolean role, Object correlator)
		throws java.io.IOException, java.net.UnknownHostException, com.ibm.hod5sslight.SSLException
		{
		super(host, port, localAddr, localPort);
		install(this, false, context, role, port, correlator);
		}
	
	/**
	 * Creates a client socket from the specified host and port and binds the socket to a local port.
	 */
	public SSLSocket(java.net.InetAddress host, int port, java.net.InetAddress localAddr, int localPort, SSLContext context, boolean role, Object correlator)
		throws java.io.IOException, java.net.UnknownHostException, com.ibm.hod5sslight.SSLException
		{
		super(host, port, localAddr, localPort);
		install(this, false, context, role, port, correlator);
		}
	
	/**
	 * Creates a socket on top of an existing physical socket.
	 */
	public SSLSocket(java.net.Socket sock, boolean keep_sock, SSLContext context, boolean role, Object correlator)
		throws java.io.IOException, com.ibm.hod5sslight.SSLException
		{
		// The superclass socket is left unconnected, and every query delegates to sock.
		install(sock, keep_sock, context, role, sock.getPort(), correlator);
		}
	
	/**
	 * Updates the context associated with this socket.
	 */	
	public void setContext(SSLContext context)
		throws java.io.IOException
		{
		if (context == null) throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		conn.in.renegotiate(context);
		}

	public void close()
		throws java.io.IOException
		{
		// Marked closed even when construction failed before conn was set.
		closed = true;
		if (conn == null) return;
		conn.close();
		}
	
	public java.io.OutputStream getOutputStream()
		throws java.io.IOException
		{
		return conn.getOutputStream();
		}
	
	public java.io.InputStream getInputStream()
		throws java.io.IOException
		{
		return conn.getInputStream();
		}
	
	/**
	 * Returns this socket's role in the SSL exchange.
	 */
	public boolean getRole()
		{
		return role;
		}
	
	public java.net.InetAddress getInetAddress()
		{
		if (sock == this) return super.getInetAddress();
		return sock.getInetAddress();
		}

	public java.net.InetAddress getLocalAddress()
		{
		if (sock == this) return super.getLocalAddress();
		return sock.getLocalAddress();
		}
		
	public int getPort()
		{
		if (sock == this) return super.getPort();
		return sock.getPort();
		}
		
	public int getLocalPort()
		{
		if (sock == this) return super.getLocalPort();
		return sock.getLocalPort();
		}
		
	synchronized public void setSoTimeout(int val)
		throws java.net.SocketException
		{
		if (sock == this) super.setSoTimeout(val);
			else sock.setSoTimeout(val);
		
		// Records the last value set, which may differ from the value the caller gave at
		// construction.
		timeout = val;
		}
	
	synchronized public int getSoTimeout()
		throws java.net.SocketException
		{
		if (sock == this) return super.getSoTimeout();
		return sock.getSoTimeout();
		}
		
	public void setSoLinger(boolean on, int val)
		throws java.net.SocketException
		{
		if (sock == this) super.setSoLinger(on, val);
			else sock.setSoLinger(on, val);
		}
	
	public int getSoLinger()
		throws java.net.SocketException
		{
		if (sock == this) return super.getSoLinger();
		return sock.getSoLinger();
		}
		
	public void setTcpNoDelay(boolean on)
		throws java.net.SocketException
		{
		if (sock == this) super.setTcpNoDelay(on);
			else sock.setTcpNoDelay(on);
		}
	
	public boolean getTcpNoDelay()
		throws java.net.SocketException
		{
		if (sock == this) return super.getTcpNoDelay();
		return sock.getTcpNoDelay();
		}
		
	public String toString()
		{
		if (sock == this) return new String("SSLSocket["+super.toString()+"]");
		return new String("SSLSocket["+sock.toString()+"]");
		}
	
	/**
	 * Returns the SSL session associated with this SSL connection.
	 * @see com.ibm.hod5sslight.SSLSession
	 */
	public SSLSession getSession()
		{
		return conn.getSession();
		}
	
	/**
	 * Returns the cipher suite name which is used.
	 */
	public String getCipherSuite()
		{
		return SSLContext.getCipherSuite(conn.getSession().cipher_suite);
		}
	
	/**
	 * Returns the compression method name which is used (always "NULL").
	 */
	public String getCompressionMethod()
		{
		return "NULL";
		}
	
	/**
	 * Returns this side's certificate of the current session.
	 */
	public SSLCert getCertificate()
		{
		return conn.getSession().site_cert;
		}
	
	/**
	 * Returns the other side's (peer's) X.509 certificate.
	 */
	public SSLCert getPeerCertificate()
		{
		return conn.getSession().peer_cert;
		}
	
	/**
	 * Returns the correlator provided on creation.
	 */
	public Object getCorrelator()
		{
		return corr;
		}
	
	/** Sets the SSL policy which apply when <code>close()</code> is called on this socket. */
	public void setPolicy(int policy)
		{
		// Only the NO_CLOSE_NOTIFY bit is allowed, and not on a socket that wraps a kept raw
		// socket. For example, a policy of 2 is rejected.
		if (((policy & ~NO_CLOSE_NOTIFY) != 0) || ((conn.keep_sock) && ((policy & NO_CLOSE_NOTIFY) != 0)))
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		conn.policy = policy;
		}
	
	/** Returns the current SSL policy. */
	public int getPolicy()
		{
		return conn.policy;
		}
	
	/** Returns the secrets which belong to the current SSL session associated
		with this socket. */
	public byte[][] getSecret()
		{
		// Returns the session's own array, so changes made through it are visible to the session.
		return conn.getSession().secret;
		}
}
