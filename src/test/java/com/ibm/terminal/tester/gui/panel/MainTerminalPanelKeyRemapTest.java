/*
 * Tests the Keyboard Remap dialog in two ways. The first test saves a mapping, restores the
 * defaults, loads the mapping back and declines an overwrite, comparing KeyRemap properties with
 * the saved file each time. The second connects to a local socket host that records every byte,
 * remaps F5 and checks that pressing F5 in the terminal sends only the new text. Keys are pressed
 * by calling the component's KeyListeners directly on the event thread, so keyboard focus does not
 * matter.
 */
package com.ibm.terminal.tester.gui.panel;

import static com.ibm.terminal.tester.gui.panel.TesterWindow.answer;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.await;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.chooseFile;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.clickLater;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.field;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.load;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.find;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.onEdt;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.run;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.text;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.waitFor;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.eNetwork.beans.HOD.KeyRemap;
import com.ibm.eNetwork.beans.HOD.Terminal;

/** J10: the key remap dialog saves and loads its mapping, and a remapped key sends its new text. */
class MainTerminalPanelKeyRemapTest {
	/**
	 * Serves as user.home and as the folder where the key map files are saved.
	 */
	@TempDir
	Path tmp;

	/** Opens Keyboard Remap from the toolbar; returns the bean shown in the modal dialog. */
	private static KeyRemap openKeyRemap(TesterWindow w, CountDownLatch[] done) throws Exception {
		// The Keyboard Remap dialog is modal, so its latch opens only after the dialog closes; it
		// is handed out through the array so the test can await it at the very end.
		done[0] = clickLater(find(w.frame, JButton.class, b -> "KeyRemap".equals(b.getActionCommand())));
		return waitFor(KeyRemap.class);
	}

	private static CountDownLatch press(KeyRemap bean, String command) throws Exception {
		Window dialog = onEdt(() -> SwingUtilities.getWindowAncestor(bean));
		// clickLater is needed because a button such as Save opens another modal dialog, which
		// would otherwise block the calling thread.
		return clickLater(find(dialog, JButton.class, b -> command.equals(b.getActionCommand())));
	}

	private static void pressKey(Component c, int keyCode) throws Exception {
		run(() -> {
			// Builds a KEY_PRESSED event with no modifiers and an undefined key char, then calls
			// each listener itself without posting to the event queue.
			KeyEvent e = new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode,
					KeyEvent.CHAR_UNDEFINED);
			for (KeyListener l : c.getKeyListeners())
				l.keyPressed(e);
		});
	}

	/** Remaps a key with the bean's controls: press the key, type the text it sends, Set. */
	private static void remap(KeyRemap bean, int keyCode, String sends) throws Exception {
		// The bean shows the captured key in a read-only text field and takes the text to send in
		// an editable one; find returns the first match of each, depth first.
		JTextField key = onEdt(() -> find(bean, JTextField.class, f -> !f.isEditable()));
		pressKey(key, keyCode);
		run(() -> {
			find(bean, JTextField.class, JTextField::isEditable).setText(sends);
			find(bean, JButton.class, b -> "Set".equals(b.getText())).doClick(0);
		});
	}

	@Test
	void saveWritesTheMappingThatLoadReadsBack() throws Exception {
		Path home = tmp.toRealPath();
		TesterWindow w = TesterWindow.start(home);
		try {
			CountDownLatch[] dialog = new CountDownLatch[1];
			KeyRemap bean = openKeyRemap(w, dialog);
			remap(bean, KeyEvent.VK_F5, "hello");

			// Save... adds the extension to a name without it
			CountDownLatch done = press(bean, "Save");
			chooseFile(new File(home.toFile(), "keys"));
			await(done);
			File saved = new File(home.toFile(), "keys" + text("krextension"));
			Properties p = load(saved);
			// Only F5 was remapped, so any other key such as Enter must keep its default value.
			assertEquals("hello", p.getProperty("key.F5"));
			assertEquals(KeyRemap.defaults().getProperty("key.Enter"), p.getProperty("key.Enter"));

			// Defaults restores the default mapping
			await(press(bean, "Restore Defaults"));
			// After Restore Defaults the bean's properties must equal the defaults exactly, with
			// the F5 mapping gone.
			assertEquals(KeyRemap.defaults(), onEdt(bean::getProperties));

			// Load... reads the saved mapping back
			done = press(bean, "Load");
			chooseFile(saved);
			await(done);
			assertEquals(p, onEdt(bean::getProperties));

			// saving over an existing file asks first; No leaves it as it was
			remap(bean, KeyEvent.VK_F6, "again");
			done = press(bean, "Save");
			chooseFile(saved);
			// Declining the overwrite returns to a file chooser, which is cancelled, so the file
			// must still hold p without the F6 mapping.
			assertEquals(text("save.error.overwrite"), answer(JOptionPane.NO_OPTION));
			JFileChooser again = waitFor(JFileChooser.class);
			run(again::cancelSelection);
			await(done);
			assertEquals(p, load(saved));

			await(press(bean, "Ok"));
			await(dialog[0]);
		} finally {
			w.close();
		}
	}

	@Test
	void aRemappedKeySendsItsNewTextToTheHost() throws Exception {
		// StringBuffer is synchronized, because the host thread appends to it while the test
		// thread reads it.
		StringBuffer received = new StringBuffer();
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// A bare host is used instead of FakeHost because it only records what the terminal
			// sends and never answers.
			Thread host = new Thread(() -> {
				try (Socket s = server.accept()) {
					s.getOutputStream().write("\fREADY".getBytes(UTF_8));
					byte[] buf = new byte[256];
					for (int n; (n = s.getInputStream().read(buf)) >= 0;)
						received.append(new String(buf, 0, n, UTF_8));
				} catch (Exception e) {
					// closed
				}
			});
			// A daemon thread cannot keep the JVM alive if the terminal never closes its socket.
			host.setDaemon(true);
			host.start();

			TesterWindow w = TesterWindow.start(tmp.toRealPath());
			try {
				BasicConnectionPanel bcp = find(w.frame, BasicConnectionPanel.class, p -> true);
				run(() -> {
					field(bcp, "HOST_SERVER", JTextField.class).setText("127.0.0.1");
					field(bcp, "PORT", JTextField.class).setText(String.valueOf(server.getLocalPort()));
				});
				await(w.click("Connect"));
				Terminal terminal = find(w.frame, Terminal.class, t -> true);
				assertTrue(terminal.getSession().isCommStarted());

				CountDownLatch[] dialog = new CountDownLatch[1];
				KeyRemap bean = openKeyRemap(w, dialog);
				remap(bean, KeyEvent.VK_F5, "hello");
				await(press(bean, "Ok"));
				await(dialog[0]);

				pressKey(terminal, KeyEvent.VK_F5);
				long end = System.currentTimeMillis() + 10000;
				// Waits for up to 10 seconds for the text, since it arrives on the host thread.
				while (!received.toString().contains("hello") && System.currentTimeMillis() < end)
					Thread.sleep(20);
				// Exact equality, not contains, shows that the remapped F5 sent its text and
				// nothing else.
				assertEquals("hello", received.toString());
				await(w.click("Disconnect"));
			} finally {
				w.close();
			}
		}
	}
}
