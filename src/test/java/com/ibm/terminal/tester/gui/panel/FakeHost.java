package com.ibm.terminal.tester.gui.panel;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

import com.ibm.eNetwork.ECL.ECLPS;

/**
 * A host for the tests, listening on 127.0.0.1: it sends a screen of text when a terminal
 * connects and answers each key it receives with new text, after answerDelay milliseconds
 * (never, if negative).
 */
public final class FakeHost implements AutoCloseable {
	public static final String SCREEN = "WELCOME TO THE TEST HOST";

	private final ServerSocket server;
	public volatile long answerDelay = 0;
	/** Opens when the terminal has closed the connection. */
	public final CountDownLatch closed = new CountDownLatch(1);

	public FakeHost() throws IOException {
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this::serve, "fake host");
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	private void serve() {
		try (Socket s = server.accept()) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			out.write(("\f" + SCREEN).getBytes(UTF_8));
			out.flush();
			byte[] buf = new byte[256];
			int answers = 0;
			while (in.read(buf) >= 0) {
				long delay = answerDelay;
				if (delay >= 0) {
					Thread.sleep(delay);
					out.write(("\fANSWER " + ++answers).getBytes(UTF_8));
					out.flush();
				}
			}
		} catch (IOException | InterruptedException e) {
			// closed
		} finally {
			closed.countDown();
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	/** The text of a presentation space. */
	public static String screen(ECLPS ps) throws Exception {
		char[] b = new char[ps.GetSize()];
		int n = ps.GetString(b, b.length, 1, b.length);
		return new String(b, 0, n);
	}

	/** Waits until the terminal of the panel shows the text. */
	public static void waitForScreen(TerminalPanel tp, String text) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!screen(tp.getTerminal().getECLSession().GetPS()).contains(text)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the screen does not show " + text);
			Thread.sleep(20);
		}
	}
}
