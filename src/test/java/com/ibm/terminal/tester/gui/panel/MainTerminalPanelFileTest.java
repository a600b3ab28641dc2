/*
 * Round-trips connection files through the tester's File menu: fields are filled in, saved with
 * Save As, cleared with New, and read back with Open or the recent-files combo. The checks cover
 * the properties file's keys, the window title, and the save prompt shown before a change is
 * discarded. A second test saves a VT100 code page and spies on the RepaintManager while reopening
 * it, to check that the swapped Code page combo is repainted and lists its entry exactly once.
 */
package com.ibm.terminal.tester.gui.panel;

import static com.ibm.terminal.tester.gui.panel.TesterWindow.answer;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.await;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.field;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.load;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.find;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.onEdt;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.run;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.terminal.tester.gui.misc.CodePageComboData;
import com.ibm.terminal.tester.gui.misc.ScreenSizeComboData;

/** J1: File New, Save As, Open and the recent-files combo round-trip a connection file. */
class MainTerminalPanelFileTest {
	/**
	 * Serves as user.home and also as the folder where the connection files are saved.
	 */
	@TempDir
	Path tmp;

	@Test
	void connectionFileRoundTrip() throws Exception {
		Path home = tmp.toRealPath();
		TesterWindow w = TesterWindow.start(home);
		try {
			BasicConnectionPanel bcp = find(w.frame, BasicConnectionPanel.class, p -> true);
			JTextField host = field(bcp, "HOST_SERVER", JTextField.class);
			JTextField port = field(bcp, "PORT", JTextField.class);
			JComboBox<?> type = field(bcp, "TERM_TYPE", JComboBox.class);
			JTextField lu = field(bcp, "LU_POOL", JTextField.class);
			JTextField ws = field(bcp, "WORKSTATION_ID", JTextField.class);

			// fill in a TN5250 connection (the LU pool is typed while TN3270E enables it)
			CodePageComboData[] cp = new CodePageComboData[1];
			run(() -> {
				host.setText("host.example");
				port.setText("2323");
				type.setSelectedItem(text("TN3270E"));
				lu.setText("LU01");
				type.setSelectedItem(text("TN5250"));
				ws.setText("WS01");
				JComboBox<?> cpBox = field(bcp, "CODE_PAGE", JComboBox.class);
				// The code page is picked by index, so the expected codePage and codePageKey are
				// read from the chosen item rather than written out.
				cpBox.setSelectedIndex(10);
				cp[0] = (CodePageComboData) cpBox.getSelectedItem();
				field(bcp, "SCREEN_SIZE", JComboBox.class).setSelectedIndex(1);
			});

			// Save As with a name without the extension: the extension is added
			w.clickAndChoose("Save As", new File(home.toFile(), "conn1"));
			// The expected file is the typed name with the bundle's extension text appended.
			File saved = new File(home.toFile(), "conn1" + text("extension"));
			assertTrue(saved.isFile());
			assertEquals(text("title") + " -- " + saved.getName(), w.frame.getTitle());
			Properties p = load(saved);
			assertEquals("host.example", p.getProperty("host"));
			assertEquals("2323", p.getProperty("port"));
			// TN5250 is expected to be stored as sessionType 2, and screen size index 1 as
			// screenSize 5.
			assertEquals("2", p.getProperty("sessionType"));
			assertEquals("LU01", p.getProperty("LUName"));
			assertEquals("WS01", p.getProperty("workstationID"));
			assertEquals(cp[0].getHodString(), p.getProperty("codePage"));
			assertEquals(cp[0].getKey(), p.getProperty("codePageKey"));
			assertEquals("5", p.getProperty("screenSize"));

			// New after saving asks nothing and clears the fields
			await(w.click("New"));
			assertEquals("", host.getText());
			assertEquals(text("title"), w.frame.getTitle());

			// a changed field makes Open and New ask to save; closing that prompt, or Yes and then
			// Cancel in the Save dialog, keeps the change
			run(() -> host.setText("changed"));
			CountDownLatch done = w.click("Open");
			// CLOSED_OPTION dismisses the save prompt without an answer; Open must then stop and
			// leave the changed text in place.
			assertTrue(answer(JOptionPane.CLOSED_OPTION).contains(text("newfile")));
			await(done);
			assertEquals("changed", host.getText());
			done = w.click("New");
			answer(JOptionPane.YES_OPTION);
			// Answering Yes opens a save chooser; cancelling it must abort New as well.
			JFileChooser fc = TesterWindow.waitFor(JFileChooser.class);
			run(fc::cancelSelection);
			await(done);
			assertEquals("changed", host.getText());
			done = w.click("New");
			// No discards the change, so New goes on and clears the host.
			assertTrue(answer(JOptionPane.NO_OPTION).contains(text("newfile")));
			await(done);
			assertEquals("", host.getText());

			// Open reads every value back
			w.clickAndChoose("Open", saved);
			assertLoaded(bcp, cp[0]);
			assertEquals(text("title") + " -- " + saved.getName(), w.frame.getTitle());

			// so does picking the file in the recent-files combo
			await(w.click("New"));
			assertEquals("", host.getText());
			// The recent-files combo has no label, so it is found by its accessible description.
			JComboBox<?> recent = find(w.frame, JComboBox.class, c -> text("ACCESS_CONN_CONFIG")
					.equals(c.getAccessibleContext().getAccessibleDescription()));
			// The file saved last is expected as the first entry.
			assertEquals(saved.getName(), onEdt(() -> recent.getItemAt(0)));
			// Selecting an entry alone must load the file, with no Open dialog involved.
			run(() -> recent.setSelectedItem(saved.getName()));
			assertLoaded(bcp, cp[0]);
		} finally {
			w.close();
		}
	}

	@Test
	void vtCodePage1100IsSavedAsItsNumberAndListedOnce() throws Exception {
		Path home = tmp.toRealPath();
		TesterWindow w = TesterWindow.start(home);
		try {
			BasicConnectionPanel bcp = find(w.frame, BasicConnectionPanel.class, p -> true);
			run(() -> {
				field(bcp, "TERM_TYPE", JComboBox.class).setSelectedItem(text("VT100"));
				field(bcp, "CODE_PAGE", JComboBox.class).setSelectedIndex(0); // 1100 DEC Multinational
			});
			w.clickAndChoose("Save As", new File(home.toFile(), "vt"));
			File saved = new File(home.toFile(), "vt" + text("extension"));
			// For VT100 the code page is stored as the plain number, not as the string used by the
			// 3270 combo.
			assertEquals("1100", load(saved).getProperty("codePage"));

			await(w.click("New"));
			// Open swaps the VT combo back into the Code page cell with its old bounds: that cell
			// must be painted again, or the 3270 combo's text stays on screen.
			List<Rectangle> painted = new ArrayList<>();
			// Records every dirty region of a component inside bcp, or of one that contains bcp,
			// converted into bcp's coordinates so it can be compared with the combo's bounds.
			RepaintManager spy = new RepaintManager() {
				@Override
				public void addDirtyRegion(JComponent c, int x, int y, int width, int height) {
					super.addDirtyRegion(c, x, y, width, height);
					if (SwingUtilities.isDescendingFrom(c, bcp) || SwingUtilities.isDescendingFrom(bcp, c))
						painted.add(SwingUtilities.convertRectangle(c, new Rectangle(x, y, width, height), bcp));
				}
			};
			// The current manager is kept and restored in the finally block, so a failing Open
			// cannot leave the spy installed for later tests.
			RepaintManager old = onEdt(() -> RepaintManager.currentManager(bcp));
			run(() -> RepaintManager.setCurrentManager(spy));
			try {
				w.clickAndChoose("Open", saved);
			} finally {
				run(() -> RepaintManager.setCurrentManager(old));
			}
			run(() -> {
				JComboBox<?> cp = field(bcp, "CODE_PAGE", JComboBox.class);
				// At least one recorded region must cover all of the combo's bounds;
				// painted::toString builds the failure message only when it is needed.
				assertTrue(painted.stream().anyMatch(r -> r.contains(cp.getBounds())), painted::toString);
				assertEquals("KEY_DEC_MULT", ((CodePageComboData) cp.getSelectedItem()).getKey());
				// Counts the entries with KEY_DEC_MULT; a total of 1 shows that swapping the combo
				// back added no duplicate.
				int n = 0;
				for (int i = 0; i < cp.getItemCount(); i++)
					n += "KEY_DEC_MULT".equals(((CodePageComboData) cp.getItemAt(i)).getKey()) ? 1 : 0;
				assertEquals(1, n);
			});
		} finally {
			w.close();
		}
	}

	/**
	 * Checks against the values typed in connectionFileRoundTrip, all on the event thread because
	 * Swing components are read there.
	 */
	private static void assertLoaded(BasicConnectionPanel bcp, CodePageComboData cp) throws Exception {
		run(() -> {
			assertEquals("host.example", field(bcp, "HOST_SERVER", JTextField.class).getText());
			assertEquals("2323", field(bcp, "PORT", JTextField.class).getText());
			assertEquals(text("TN5250"), field(bcp, "TERM_TYPE", JComboBox.class).getSelectedItem());
			assertEquals("LU01", field(bcp, "LU_POOL", JTextField.class).getText());
			assertEquals("WS01", field(bcp, "WORKSTATION_ID", JTextField.class).getText());
			CodePageComboData shown = (CodePageComboData) field(bcp, "CODE_PAGE", JComboBox.class)
					.getSelectedItem();
			assertEquals(cp.getKey(), shown.getKey());
			assertEquals(cp.getHodString(), shown.getHodString());
			assertEquals("5", ((ScreenSizeComboData) field(bcp, "SCREEN_SIZE", JComboBox.class)
					.getSelectedItem()).getKey());
		});
	}
}
