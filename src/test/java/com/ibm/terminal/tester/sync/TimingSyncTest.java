package com.ibm.terminal.tester.sync;

import static com.ibm.terminal.tester.gui.panel.TesterWindow.await;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.clickLater;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.field;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.find;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.run;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.terminal.tester.gui.panel.BasicConnectionPanel;
import com.ibm.terminal.tester.gui.panel.FakeHost;
import com.ibm.terminal.tester.gui.panel.TerminalPanel;
import com.ibm.terminal.tester.gui.panel.TesterWindow;

/**
 * J7: TerminalPanel.isReady() after a key pad key, for the sync that SyncFactory picks for the
 * terminal type (0 wait, 1 ready, 2 not ready / no sync). Times are measured from before the key.
 */
class TimingSyncTest {
	@TempDir
	static Path tmp;
	static TesterWindow w;
	private FakeHost host;
	private TerminalPanel tp;
	private int readyAfterConnect;

	@BeforeAll
	static void start() throws Exception {
		w = TesterWindow.start(tmp.toRealPath());
	}

	@AfterAll
	static void stop() throws Exception {
		w.close();
	}

	@AfterEach
	void disconnect() throws Exception {
		if (tp != null && tp.isConnected()) {
			await(w.click("Disconnect"));
		}
		if (host != null) {
			host.close();
		}
	}

	/** Connects to a new host with the terminal type and the preferences (name, value, ...). */
	private void connect(String termType, String... prefs) throws Exception {
		host = new FakeHost();
		BasicConnectionPanel bcp = find(w.frame, BasicConnectionPanel.class, p -> true);
		run(() -> {
			field(bcp, "HOST_SERVER", JTextField.class).setText("127.0.0.1");
			field(bcp, "PORT", JTextField.class).setText(String.valueOf(host.port()));
			field(bcp, "TERM_TYPE", JComboBox.class).setSelectedItem(text(termType));
		});
		w.panel.getDialogPrefs().setUserProperty("polling", "20");
		for (int i = 0; i < prefs.length; i += 2) {
			w.panel.getDialogPrefs().setUserProperty(prefs[i], prefs[i + 1]);
		}
		run(() -> { // isReady() is polled as soon as Connect returns
			w.menuItem("Connect").doClick(0);
			tp = find(w.frame, TerminalPanel.class, p -> true);
			readyAfterConnect = tp.isReady();
		});
		assertTrue(tp.isConnected());
		FakeHost.waitForScreen(tp, FakeHost.SCREEN);
	}

	/** Presses Enter on the key pad; returns the time just before. */
	private long key() throws Exception {
		long t0 = System.currentTimeMillis();
		await(clickLater(find(tp, JButton.class, b -> "ENTER".equals(b.getText()))));
		return t0;
	}

	/** Waits until isReady() gives the value; returns the time it did. */
	private long waitFor(int value) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (tp.isReady() != value) {
			if (System.currentTimeMillis() > end) {
				fail("isReady() stayed " + tp.isReady() + ", expected " + value);
			}
			Thread.sleep(10);
		}
		return System.currentTimeMillis();
	}

	@Test
	void basicIsReadyOnceTheTimeToWaitPassed() throws Exception {
		connect("TN3270", "ttw", "800", "oiatimeout", "300000");
		long t0 = key();
		assertEquals(0, tp.isReady());
		assertTrue(waitFor(1) - t0 >= 800);
	}

	@Test
	void basicScreenUpdateLateInTheWaitExtendsIt() throws Exception {
		connect("TN3270", "ttw", "800", "oiatimeout", "300000");
		host.answerDelay = 560; // after the midway point (400)
		long t0 = key();
		assertEquals(0, tp.isReady());
		assertTrue(waitFor(1) - t0 >= 1200); // extended by half the time to wait
	}

	@Test
	void basicGives2WhileTheOIASaysInputInhibited() throws Exception {
		connect("TN3270", "ttw", "500", "oiatimeout", "300000");
		host.answerDelay = -1; // the host never answers: input stays inhibited
		long t0 = key();
		assertEquals(0, tp.isReady());
		assertTrue(waitFor(2) - t0 >= 500);
	}

	@Test
	void fast5250IsReadyAsSoonAsANonBlankScreenArrives() throws Exception {
		connect("TN5250", "ttw", "20000", "oiatimeout", "300000");
		host.answerDelay = 300;
		long t0 = key();
		assertEquals(0, tp.isReady());
		long t1 = waitFor(1);
		assertTrue(t1 - t0 >= 300 && t1 - t0 < 20000);
	}

	@Test
	void rfc3270EFollowsTheOIA() throws Exception {
		connect("TN3270E", "ttw", "20000", "oiatimeout", "1500", "minttw", "250");
		host.answerDelay = 500;
		long t0 = key();
		assertEquals(2, tp.isReady()); // input inhibited
		waitFor(0); // the host answered: wait, within the OIA time
		assertTrue(waitFor(1) - t0 >= 1500); // the OIA time passed
	}

	@Test
	void waitsRightAfterEachConnect() throws Exception {
		for (int i = 0; i < 10; i++) {
			connect(i % 2 == 0 ? "TN3270" : "TN3270E", "ttw", "800", "oiatimeout", "300000");
			assertEquals(0, readyAfterConnect);
			disconnect();
		}
	}

	@Test
	void gives2WhenNoSyncRuns() throws Exception {
		assertEquals(2, find(w.frame, TerminalPanel.class, p -> true).isReady());
		connect("TN3270", "ttw", "800");
		await(w.click("Disconnect"));
		assertEquals(2, tp.isReady());
	}
}
