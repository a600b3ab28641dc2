/*
 * Drives the real tester window through TesterWindow to check connecting and disconnecting against
 * a FakeHost on the loopback address, and the error dialogs for a missing host, an out-of-range
 * port and a port nothing listens on. Each test starts a window with a fresh temporary home, types
 * host and port into the labelled fields, clicks menu or toolbar items through latches, and then
 * checks the enabled state of Connect and Disconnect in both the menu and the toolbar, plus the
 * split pane's divider. The finally blocks close the window so that the next start finds a new
 * frame.
 */
package com.ibm.terminal.tester.gui.panel;

import static com.ibm.terminal.tester.gui.panel.TesterWindow.answer;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.await;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.clickLater;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.field;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.find;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.onEdt;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.run;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.terminal.tester.gui.misc.TerminalTesterToolBar;

/** J4-J6: Connect shows the host's screen with its key pad, Disconnect ends the session; connect errors. */
class MainTerminalPanelConnectTest {
	/**
	 * JUnit gives each test a new empty directory, which becomes user.home so that preferences
	 * written by one test cannot reach another.
	 */
	@TempDir
	Path tmp;

	/**
	 * Takes the first BasicConnectionPanel in the frame and sets both fields on the event thread;
	 * field fails the test if no label carries the bundle text of the key.
	 */
	private static void hostAndPort(TesterWindow w, String host, String port) throws Exception {
		BasicConnectionPanel bcp = find(w.frame, BasicConnectionPanel.class, p -> true);
		run(() -> {
			field(bcp, "HOST_SERVER", JTextField.class).setText(host);
			field(bcp, "PORT", JTextField.class).setText(port);
		});
	}

	/** Connect enabled, Disconnect not (menu and toolbar), top panel shown again. */
	private static void assertDisconnected(TesterWindow w) throws Exception {
		TerminalTesterToolBar bar = find(w.frame, TerminalTesterToolBar.class, p -> true);
		assertFalse(find(w.frame, TerminalPanel.class, p -> true).isConnected());
		assertTrue(onEdt(() -> bar.getConnectButton().isEnabled() && w.menuItem("Connect").isEnabled()
				&& !bar.getDisconnectButton().isEnabled() && !w.menuItem("Disconnect").isEnabled()));
		// A divider past 100 pixels means the top panel is expanded again, the opposite of the
		// under-10 check made while connected.
		assertTrue(onEdt(() -> find(w.frame, JSplitPane.class, p -> true).getDividerLocation()) > 100);
	}

	@Test
	void connectShowsTheHostScreenAndDisconnectClosesIt() throws Exception {
		TesterWindow w = TesterWindow.start(tmp.toRealPath());
		try (FakeHost host = new FakeHost()) {
			hostAndPort(w, "127.0.0.1", String.valueOf(host.port()));
			// await waits for the action's latch and then runs an empty task on the event thread,
			// so events queued by the action are handled before the checks.
			await(w.click("Connect"));

			TerminalPanel tp = find(w.frame, TerminalPanel.class, p -> true);
			assertTrue(tp.isConnected());
			TerminalTesterToolBar bar = find(w.frame, TerminalTesterToolBar.class, p -> true);
			assertTrue(onEdt(() -> !bar.getConnectButton().isEnabled() && !w.menuItem("Connect").isEnabled()
					&& bar.getDisconnectButton().isEnabled() && w.menuItem("Disconnect").isEnabled()));
			// the top panel collapses (the divider goes to the top, inside the split pane's border)
			assertTrue(onEdt(() -> find(w.frame, JSplitPane.class, p -> true).getDividerLocation()) < 10);
			// The screen arrives asynchronously from the host's thread, so this polls every 20 ms
			// for up to 10 seconds instead of checking once.
			FakeHost.waitForScreen(tp, FakeHost.SCREEN);
			// a new file-transfer bean takes the toolbar's place of the old one
			assertSame(bar, MainTerminalPanel.fileXfer.getParent());

			// a key pad key goes to the host, whose answer is shown
			JButton enter = find(tp, JButton.class, b -> "ENTER".equals(b.getText()));
			// FakeHost answers each received key with its running count, and its answerDelay
			// defaults to 0, so the first key produces "ANSWER 1".
			await(clickLater(enter));
			FakeHost.waitForScreen(tp, "ANSWER 1");

			await(clickLater(bar.getDisconnectButton()));
			// FakeHost counts this latch down once its read loop ends, either on end of stream or
			// on an exception.
			assertTrue(host.closed.await(10, TimeUnit.SECONDS), "the host did not see the connection close");
			assertDisconnected(w);
		} finally {
			w.close();
		}
	}

	@Test
	void connectErrorsLeaveTheSessionClosed() throws Exception {
		TesterWindow w = TesterWindow.start(tmp.toRealPath());
		try {
			// The click latch is awaited only after the dialog is answered, because a modal dialog
			// keeps doClick from returning until it closes.
			hostAndPort(w, "", "23");
			CountDownLatch done = w.click("Connect");
			assertEquals(text("connection.error.nohostport"), answer(JOptionPane.OK_OPTION));
			await(done);
			assertDisconnected(w);

			// 70000 is above 65535, the largest TCP port, so the tester must refuse it before it
			// tries to connect.
			hostAndPort(w, "127.0.0.1", "70000");
			done = w.click("Connect");
			assertEquals(text("connection.error.portrange"), answer(JOptionPane.OK_OPTION));
			await(done);
			assertDisconnected(w);

			int port;
			// Binding port 0 takes a free ephemeral port, and closing the socket at once leaves
			// nothing listening there, so the connection attempt should fail.
			try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
				port = s.getLocalPort();
			}
			hostAndPort(w, "127.0.0.1", String.valueOf(port));
			done = w.click("Connect");
			assertEquals(text("connection.error.desc"), answer(JOptionPane.OK_OPTION));
			await(done);
			assertDisconnected(w);
		} finally {
			w.close();
		}
	}
}
