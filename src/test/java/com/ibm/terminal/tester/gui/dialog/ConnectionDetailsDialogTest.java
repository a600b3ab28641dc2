/*
 * Tests the Details dialog opened from the main window. The dialog edits session properties in a
 * JTableAdvancedProperties table, and the tests read private MainTerminalPanel fields to see
 * whether the current properties object was replaced and whether the changed flag was set. Each
 * test starts its own tester window in a fresh temporary home, saves first so the changed flag
 * starts false, and opens the dialog with a click whose latch is awaited after OK or Cancel. The
 * window is closed in a finally block.
 */
package com.ibm.terminal.tester.gui.dialog;

import static com.ibm.terminal.tester.gui.panel.TesterWindow.await;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.clickLater;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.field;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.load;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.find;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.onEdt;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.run;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.text;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.terminal.tester.common.properties.ConnectionProperties;
import com.ibm.terminal.tester.gui.misc.JTableAdvancedProperties;
import com.ibm.terminal.tester.gui.misc.MnemonicParser;
import com.ibm.terminal.tester.gui.panel.BasicConnectionPanel;
import com.ibm.terminal.tester.gui.panel.MainTerminalPanel;
import com.ibm.terminal.tester.gui.panel.TesterWindow;

/** J3: the Details button edits the other session properties of the current configuration. */
class ConnectionDetailsDialogTest {
	@TempDir
	Path tmp;

	/**
	 * Reads a private MainTerminalPanel field, such as currentConnProp or bHasChanged, by
	 * reflection.
	 */
	private static Object get(MainTerminalPanel mtp, String name) throws Exception {
		Field f = MainTerminalPanel.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(mtp);
	}

	/** Saves the configuration as name, so it counts as unchanged; returns the file. */
	private static File saveAs(TesterWindow w, Path home, String name) throws Exception {
		w.clickAndChoose("Save As", new File(home.toFile(), name));
		assertEquals(false, get(w.panel, "bHasChanged"));
		// Save As is given the name without an extension, so the file written is the name plus the
		// tester's extension text.
		return new File(home.toFile(), name + text("extension"));
	}

	/** Opens the dialog; returns its table. */
	private static JTableAdvancedProperties details(TesterWindow w, CountDownLatch[] done) throws Exception {
		// The button is matched on the text MnemonicParser derives from the localized string,
		// which is the text the button shows.
		String label = MnemonicParser.getComponentText(text("BUTTON_ADVANCED"));
		// The click is started without waiting, because it does not return while the dialog is
		// open; the latch goes back through the array so the caller can await it after OK or
		// Cancel.
		done[0] = clickLater(find(w.frame, JButton.class, b -> label.equals(b.getText())));
		return waitFor(JTableAdvancedProperties.class);
	}

	/**
	 * Returns the first row whose column 0 equals the property name, or -1 when the table has no
	 * such row.
	 */
	private static int row(JTableAdvancedProperties t, String property) throws Exception {
		return onEdt(() -> {
			for (int r = 0; r < t.getRowCount(); r++) {
				if (property.equals(t.getValueAt(r, 0))) {
					return r;
				}
			}
			return -1;
		});
	}

	/**
	 * Finds the button by its localized label in the window that holds the table, and clicks it on
	 * the event thread.
	 */
	private static void press(JTableAdvancedProperties t, String key) throws Exception {
		String label = text(key);
		run(() -> find(SwingUtilities.getWindowAncestor(t), JButton.class, b -> label.equals(b.getText())).doClick());
	}

	@Test
	void okTakesTheEditedCopyAndSaveWritesIt() throws Exception {
		Path home = tmp.toRealPath();
		TesterWindow w = TesterWindow.start(home);
		try {
			File file = saveAs(w, home, "details");
			// Kept to show later that OK replaced this object instead of changing it.
			ConnectionProperties before = (ConnectionProperties) get(w.panel, "currentConnProp");
			CountDownLatch[] done = new CountDownLatch[1];
			JTableAdvancedProperties table = details(w, done);
			assertEquals(-1, row(table, "VTID")); // no VT rows for a 3270 session
			int ssl = row(table, "SSL");
			// SSL typed as true, and OK pressed while the cell is still being edited
			run(() -> {
				table.editCellAt(ssl, 1);
				((JTextField) table.getEditorComponent()).setText("true");
			});
			press(table, "BUTTON_OK");
			await(done[0]);

			assertEquals(true, get(w.panel, "bHasChanged"));
			assertTrue(((ConnectionProperties) get(w.panel, "currentConnProp")).getSSL());
			assertFalse(before.getSSL()); // the dialog edited a copy

			await(w.click("Save"));
			// The saved file is read back as properties, so the flag must reach the file as the
			// string true.
			assertEquals("true", load(file).getProperty("SSL"));
		} finally {
			w.close();
		}
	}

	@Test
	void cancelLeavesTheConfigurationAsItWas() throws Exception {
		Path home = tmp.toRealPath();
		TesterWindow w = TesterWindow.start(home);
		try {
			BasicConnectionPanel bcp = find(w.frame, BasicConnectionPanel.class, p -> true);
			// Switching to VT100 before saving is what makes the VT rows appear in this test's
			// table.
			run(() -> field(bcp, "TERM_TYPE", JComboBox.class).setSelectedItem(text("VT100")));
			saveAs(w, home, "details");
			ConnectionProperties before = (ConnectionProperties) get(w.panel, "currentConnProp");
			CountDownLatch[] done = new CountDownLatch[1];
			JTableAdvancedProperties table = details(w, done);
			assertNotEquals(-1, row(table, "VTID")); // VT rows for a VT session
			int ssl = row(table, "SSL");
			// setValueAt changes the table model directly, so only Cancel keeps this edit out of
			// the configuration.
			run(() -> table.setValueAt("true", ssl, 1));
			press(table, "BUTTON_CANCEL");
			await(done[0]);

			// The same object and the unchanged flag show that Cancel threw the edited copy away.
			assertSame(before, get(w.panel, "currentConnProp"));
			assertFalse(before.getSSL());
			assertEquals(false, get(w.panel, "bHasChanged"));
		} finally {
			w.close();
		}
	}
}
