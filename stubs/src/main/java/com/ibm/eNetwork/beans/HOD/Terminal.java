/*
 * Stand-in for the terminal-emulator bean library (a host program, not rebuilt here): a terminal
 * that opens a plain TCP or TLS connection to the "host" and "port" properties, shows the text
 * the host sends as its presentation space and writes the keys it is given to the connection as
 * text. It speaks no terminal protocol.
 */
package com.ibm.eNetwork.beans.HOD;

import com.ibm.eNetwork.ECL.ECLErr;
import com.ibm.eNetwork.ECL.ECLPS;
import com.ibm.eNetwork.ECL.ECLSession;
import com.ibm.eNetwork.beans.HOD.event.ColorRemapListener;
import com.ibm.eNetwork.beans.HOD.event.CommListener;
import com.ibm.eNetwork.beans.HOD.event.OIAListener;
import com.ibm.eNetwork.beans.HOD.event.ScreenMouseListener;
import com.ibm.eNetwork.beans.HOD.event.SendKeyEvent;
import com.ibm.eNetwork.beans.HOD.event.SendKeyListener;
import com.ibm.eNetwork.beans.HOD.trace.BeanTrace;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JComponent;

@SuppressWarnings("serial")
public class Terminal extends JComponent implements SendKeyListener, ColorRemapListener {
	/** screenSize codes and their rows and columns. */
	private static final int[][] SCREEN_SIZES = {{2, 24, 80}, {3, 32, 80}, {4, 43, 80}, {5, 27, 132},
		{6, 24, 132}, {7, 36, 80}, {8, 36, 132}, {9, 48, 80}, {10, 48, 132}, {11, 72, 80},
		{12, 72, 132}, {13, 144, 80}, {14, 144, 132}, {17, 62, 160}};

	private final Properties props = Session.defaults();
	private final Session session = new Session();
	private final ECLSession eclSession = new ECLSession();
	private final List<OIAListener> oiaListeners = new CopyOnWriteArrayList<OIAListener>();
	private final List<SendKeyListener> sendKeyListeners = new CopyOnWriteArrayList<SendKeyListener>();
	private final List<CommListener> commListeners = new CopyOnWriteArrayList<CommListener>();
	private final List<ScreenMouseListener> screenMouseListeners = new CopyOnWriteArrayList<ScreenMouseListener>();
	private Socket socket;
	private OutputStream out;
	private Color cursorColor = Color.WHITE;

	public Terminal() {
		props.putAll(Screen.defaults());
		setBackground(Color.BLACK);
		setForeground(Color.GREEN);
		setOpaque(true);
		setFocusable(true);
		setFocusTraversalKeysEnabled(false); // Tab goes to the host
		applyProperties();
		eclSession.GetPS().RegisterPSEvent(e -> repaint());
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				requestFocusInWindow();
				FontMetrics fm = getFontMetrics(getFont());
				for (ScreenMouseListener l : screenMouseListeners)
					l.screenMousePressed(e.getY() / fm.getHeight() + 1, e.getX() / fm.charWidth('W') + 1);
			}
		});
	}

	public Terminal(Properties p) throws PropertyVetoException {
		this();
		setProperties(p);
	}

	/**
	 * Takes the given session and screen properties. A screen size or session type the terminal
	 * does not know is vetoed, and then nothing is taken.
	 */
	public synchronized void setProperties(Properties p) throws PropertyVetoException {
		check(p, "screenSize", sizeOf(p.getProperty("screenSize", "2")) != null);
		check(p, "sessionType", p.getProperty("sessionType", "1").matches("[0-3]"));
		for (String name : p.stringPropertyNames())
			props.setProperty(name, p.getProperty(name));
		props.setProperty("SSL", p.getProperty("SSL", "false")); // no SSL key: plain
		applyProperties();
	}

	private void check(Properties p, String name, boolean ok) throws PropertyVetoException {
		if (!ok)
			throw new PropertyVetoException(name + " is not valid", new PropertyChangeEvent(this, name,
					props.getProperty(name), p.getProperty(name)));
	}

	private static int[] sizeOf(String code) {
		for (int[] s : SCREEN_SIZES)
			if (String.valueOf(s[0]).equals(code))
				return s;
		return null;
	}

	private void applyProperties() {
		int[] size = sizeOf(props.getProperty("screenSize"));
		int rows = size[1], cols = size[2];
		String custom = props.getProperty("altScreenSize", "").replaceAll("\\s", "");
		if (custom.matches("\\d{1,3}[xX]\\d{1,3}")) {
			String[] rc = custom.split("[xX]");
			rows = Math.max(1, Integer.parseInt(rc[0]));
			cols = Math.max(1, Integer.parseInt(rc[1]));
		}
		ECLPS ps = eclSession.GetPS();
		if (ps.getRows() != rows || ps.getColumns() != cols)
			ps.setSize(rows, cols);
		int style = props.getProperty("fontStyle").matches("[0-3]") ? Integer.parseInt(props.getProperty("fontStyle")) : Font.PLAIN;
		int points = props.getProperty("fontSize").matches("\\d{1,3}") ? Integer.parseInt(props.getProperty("fontSize")) : 14;
		setFont(new Font(props.getProperty("fontName"), style, Math.max(points, 4)));
		revalidate();
		repaint();
	}

	@Override
	public Dimension getPreferredSize() {
		FontMetrics fm = getFontMetrics(getFont());
		ECLPS ps = eclSession.GetPS();
		return new Dimension(ps.getColumns() * fm.charWidth('W'), ps.getRows() * fm.getHeight());
	}

	@Override
	protected void paintComponent(Graphics g) {
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setFont(getFont());
		FontMetrics fm = g.getFontMetrics();
		int w = fm.charWidth('W'), h = fm.getHeight();
		ECLPS ps = eclSession.GetPS();
		int cols = ps.getColumns();
		char[] row = new char[cols];
		g.setColor(getForeground());
		for (int r = 0; r < ps.getRows(); r++) {
			try {
				int n = ps.GetString(row, cols, r * cols + 1, cols);
				g.drawChars(row, 0, n, 0, r * h + fm.getAscent());
			} catch (ECLErr e) {
				break; // the screen was resized meanwhile; the next paint shows it
			}
		}
		if (session.isCommStarted() && Boolean.parseBoolean(props.getProperty("cursorVisible"))) {
			g.setColor(cursorColor);
			int x = ps.getCursorColumn() * w, y = ps.getCursorRow() * h;
			if (Boolean.parseBoolean(props.getProperty("blockCursor")))
				g.fillRect(x, y, w, h);
			else
				g.fillRect(x, y + h - 2, w, 2);
			if (Boolean.parseBoolean(props.getProperty("rule"))) { // cross lines through the cursor
				g.drawLine(0, y + h - 1, getWidth(), y + h - 1);
				g.drawLine(x, 0, x, getHeight());
			}
		}
	}

	/** Connects without TLS, or with TLS when the SSL property is true; a failure leaves the session not started. */
	public void startCommunication() {
		try {
			connect(Boolean.parseBoolean(props.getProperty("SSL")), seconds(props.getProperty("connectTimeout")));
		} catch (ECLErr e) {
			BeanTrace.trace(e.getMessage());
		}
	}

	/** Connects and returns once the connection (and with SSL=true, the TLS handshake) is done or has failed. */
	public void startCommunicationWithBlocking(long timeoutSeconds) throws ECLErr, InterruptedException {
		connect(Boolean.parseBoolean(props.getProperty("SSL")), timeoutSeconds);
	}

	private static long seconds(String s) {
		return s != null && s.matches("\\d{1,6}") ? Long.parseLong(s) : 10;
	}

	private void connect(boolean ssl, long timeoutSeconds) throws ECLErr {
		if (session.isCommStarted())
			return;
		String host = props.getProperty("host");
		String port = props.getProperty("port");
		int timeout = (int) Math.min(Integer.MAX_VALUE, Math.max(1, timeoutSeconds) * 1000);
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, Integer.parseInt(port)), timeout);
			if (ssl) {
				SSLSocket tls = (SSLSocket) trustedContext().getSocketFactory().createSocket(s, host, s.getPort(), true);
				tls.setSoTimeout(timeout);
				tls.startHandshake();
				tls.setSoTimeout(0);
				s = tls;
			}
			synchronized (this) {
				socket = s;
				out = s.getOutputStream();
				session.setCommStarted(true);
			}
		} catch (Exception e) {
			try {
				s.close();
			} catch (IOException ignored) {
			}
			throw new ECLErr("Cannot connect to " + host + ":" + port + ": " + e);
		}
		if (props.getProperty("SESSION_TRACE") != null)
			BeanTrace.trace("connected to " + host + ":" + port + (ssl ? " with TLS" : ""));
		final Socket connected = s;
		Thread reader = new Thread(() -> read(connected), "Terminal host reader");
		reader.setDaemon(true);
		reader.start();
		for (CommListener l : commListeners)
			l.commStatusChanged(true);
		repaint();
	}

	/**
	 * A TLS context that trusts only the certificates of the PKCS#12 store the tester saves host
	 * certificates into (named by its TerminalPreferences, looked up by name).
	 */
	private static SSLContext trustedContext() throws Exception {
		Class<?> prefs = Class.forName("com.ibm.terminal.tester.common.properties.TerminalPreferences");
		String path = (String) prefs.getMethod("getCertificateFilePath", String.class).invoke(null, "pkcs12");
		String password = (String) prefs.getMethod("getCertificatePassword", String.class).invoke(null, "pkcs12");
		KeyStore store = KeyStore.getInstance("pkcs12");
		try (InputStream in = new FileInputStream(path)) {
			store.load(in, password == null ? null : password.toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(store);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);
		return context;
	}

	private void read(Socket s) {
		char[] buf = new char[4096];
		try (Reader in = new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)) {
			int n;
			while ((n = in.read(buf)) >= 0) {
				eclSession.hostData(buf, n);
				fireOIA();
			}
		} catch (IOException e) {
			// the connection was closed
		}
		close(s);
	}

	public void stopCommunication() {
		Socket s;
		synchronized (this) {
			s = socket;
		}
		if (s != null)
			close(s);
	}

	private void close(Socket s) {
		synchronized (this) {
			if (socket != s)
				return;
			socket = null;
			out = null;
			session.setCommStarted(false);
		}
		try {
			s.close();
		} catch (IOException ignored) {
		}
		if (props.getProperty("SESSION_TRACE") != null)
			BeanTrace.trace("disconnected");
		for (CommListener l : commListeners)
			l.commStatusChanged(false);
		repaint();
	}

	/** Writes the keys to the host as text and tells the send-key listeners; nothing happens while not connected. */
	public void sendKeys(SendKeyEvent event) {
		String keys = event.getKeys();
		synchronized (this) {
			if (out == null)
				return;
			eclSession.keySent();
			try {
				out.write(keys.getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
				stopCommunication();
				return;
			}
		}
		fireOIA();
		SendKeyEvent sent = new SendKeyEvent(this, keys);
		for (SendKeyListener l : sendKeyListeners)
			l.sendKeys(sent);
	}

	private void fireOIA() {
		int flags = eclSession.GetOIA().GetStatusFlags();
		for (OIAListener l : oiaListeners)
			l.oiaChanged(flags);
	}

	/** Takes the "background", "foreground" and "cursor" colours (#RRGGBB) that are given. */
	public void colorsRemapped(Properties colors) {
		try {
			if (colors.getProperty("background") != null)
				setBackground(Color.decode(colors.getProperty("background")));
			if (colors.getProperty("foreground") != null)
				setForeground(Color.decode(colors.getProperty("foreground")));
			if (colors.getProperty("cursor") != null)
				cursorColor = Color.decode(colors.getProperty("cursor"));
		} catch (NumberFormatException e) {
			// not a colour: the rest stays as it was
		}
		repaint();
	}

	/** Prints the screen text to standard output, row by row. */
	public void printScreen() {
		ECLPS ps = eclSession.GetPS();
		int cols = ps.getColumns();
		char[] row = new char[cols];
		for (int r = 0; r < ps.getRows(); r++) {
			try {
				int n = ps.GetString(row, cols, r * cols + 1, cols);
				System.out.println(new String(row, 0, n).stripTrailing());
			} catch (ECLErr e) {
				break;
			}
		}
		System.out.flush();
	}

	public Session getSession() {
		return session;
	}

	public ECLSession getECLSession() {
		return eclSession;
	}

	public void addOIAListener(OIAListener l) {
		oiaListeners.add(l);
	}

	public void removeOIAListener(OIAListener l) {
		oiaListeners.remove(l);
	}

	public void addSendKeyListener(SendKeyListener l) {
		sendKeyListeners.add(l);
	}

	public void removeSendKeyListener(SendKeyListener l) {
		sendKeyListeners.remove(l);
	}

	/** A listener added while the connection is open is told so at once. */
	public void addCommListener(CommListener l) {
		commListeners.add(l);
		if (session.isCommStarted())
			l.commStatusChanged(true);
	}

	public void addScreenMouseListener(ScreenMouseListener l) {
		screenMouseListeners.add(l);
	}
}
