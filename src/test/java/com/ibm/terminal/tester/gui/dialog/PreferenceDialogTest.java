/*
 * Drives Session > Preferences in one tester window in three rounds: OK with new values, OK with a
 * negative number, and Defaults followed by Cancel. Text fields are found by their names and
 * buttons by their action commands. After each round the user preferences file under the temporary
 * home is loaded to check what reached disk. The latch from the second Preferences click is
 * awaited only after the final Cancel, because the dialog stays open through the error round.
 */
package com.ibm.terminal.tester.gui.dialog;

import static com.ibm.terminal.tester.gui.panel.TesterWindow.answer;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.await;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.clickLater;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.field;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.load;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.find;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.onEdt;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.run;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.text;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.waitWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.terminal.tester.gui.panel.TesterWindow;

/** J8: Session > Preferences writes the user preferences file, refuses negative numbers, Defaults. */
class PreferenceDialogTest {
	@TempDir
	Path tmp;

	@Test
	void okWritesUserPrefsNegativeIsRefusedDefaultsRestore() throws Exception {
		Path home = tmp.toRealPath();
		// Created so the default folder typed later is a real directory.
		File folder = home.resolve("conns").toFile();
		assertTrue(folder.mkdir());
		File prefsFile = home.resolve("Application Data/IBM/RFT/Extension for Terminal Applications/userprefs.ini")
				.toFile();
		TesterWindow w = TesterWindow.start(home);
		try {
			// OK writes what was typed
			CountDownLatch done = w.click("Preferences");
			PreferenceDialog d = dialog();
			run(() -> {
				field(d, "pref.sync.timetowait", JTextField.class).setText("1500");
				field(d, "pref.sync.oiatimeout", JTextField.class).setText("200000");
				field(d, "pref.sync.polling", JTextField.class).setText("50");
				field(d, "pref.sync.minttw", JTextField.class).setText("300");
				field(d, "pref.defaultfolder", JTextField.class).setText(folder.getPath());
				// doClick(0) presses the button without holding it down, so the task on the event
				// thread stays short.
				button(d, "Ok").doClick(0);
			});
			await(done);
			Properties p = load(prefsFile);
			assertEquals("1500", p.getProperty("ttw"));
			assertEquals("200000", p.getProperty("oiatimeout"));
			assertEquals("50", p.getProperty("polling"));
			assertEquals("300", p.getProperty("minttw"));
			assertEquals(folder.getPath(), p.getProperty("folder"));

			// a negative number shows the error and keeps the dialog open; nothing is written
			done = w.click("Preferences");
			PreferenceDialog d2 = dialog();
			// The reopened dialog shows the value saved by the first OK.
			assertEquals("1500", onEdt(() -> field(d2, "pref.sync.timetowait", JTextField.class).getText()));
			run(() -> field(d2, "pref.sync.polling", JTextField.class).setText("-1"));
			JButton ok = onEdt(() -> button(d2, "Ok"));
			// OK is clicked without waiting because it opens an error box; answer presses OK there
			// and returns the message, which names Integer.MAX_VALUE as the upper bound.
			CountDownLatch okDone = clickLater(ok);
			assertEquals(MessageFormat.format(text("pref.error.badnum"), Integer.toString(Integer.MAX_VALUE)),
					answer(JOptionPane.OK_OPTION));
			await(okDone);
			// The dialog is still showing and the file still holds 50 for polling, so the refused
			// OK wrote nothing.
			assertTrue(onEdt(d2::isShowing));
			assertEquals("50", load(prefsFile).getProperty("polling"));

			// Defaults refills the fields with the defaults
			run(() -> {
				// The assertions run in the same event-thread task right after the click, so they
				// see the fields exactly as Defaults left them.
				button(d2, "Defaults").doClick(0);
				assertEquals("1200", field(d2, "pref.sync.timetowait", JTextField.class).getText());
				assertEquals("300000", field(d2, "pref.sync.oiatimeout", JTextField.class).getText());
				assertEquals("100", field(d2, "pref.sync.polling", JTextField.class).getText());
				assertEquals("250", field(d2, "pref.sync.minttw", JTextField.class).getText());
				assertEquals(home.toString(), field(d2, "pref.defaultfolder", JTextField.class).getText());
				button(d2, "Cancel").doClick(0);
			});
			await(done);
			// Cancel after Defaults leaves the file with the values from the first OK.
			assertEquals("1500", load(prefsFile).getProperty("ttw"));
		} finally {
			w.close();
		}
	}

	private static PreferenceDialog dialog() throws Exception {
		return waitWindow(PreferenceDialog.class);
	}

	private static JButton button(PreferenceDialog d, String command) {
		return find(d, JButton.class, b -> command.equals(b.getActionCommand()));
	}
}
