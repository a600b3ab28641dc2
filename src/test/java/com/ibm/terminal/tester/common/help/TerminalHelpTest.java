package com.ibm.terminal.tester.common.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.terminal.tester.gui.dialog.PreferenceDialog;
import com.ibm.terminal.tester.gui.panel.TesterWindow;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.help.HelpSet;
import javax.help.JHelp;
import javax.help.Map;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Help > Help of the running tester opens the JavaHelp viewer at the introduction topic.
 */
class TerminalHelpTest {

	static final String INTRODUCTION = "Introduction to the __FT_PRODUCT_NAME__ Extension for Terminal Based Applications";

	@TempDir
	Path tmp;

	/** The help is shared by the tests: each one starts with it hidden. */
	@AfterEach
	void hideHelp() throws Exception {
		SwingUtilities.invokeAndWait(() -> JavaTerminalHelp.FTEHelpBroker.setDisplayed(false));
	}

	@Test
	void helpMenuShowsTheIntroductionOnceStarted() throws Exception {
		TesterWindow w = TesterWindow.start(tmp);
		JMenuItem help = w.panel.getMenuBar().getJavaHelpMenu();

		SwingUtilities.invokeAndWait(help::doClick);
		Frame viewer = waitFor(() -> viewers().size() == 1 ? viewers().get(0) : null);
		assertEquals(introduction(), JavaTerminalHelp.FTEHelpBroker.getCurrentURL());
		int listeners = help.getActionListeners().length;

		// A second click shows the same viewer again and hooks nothing more to the menu item.
		SwingUtilities.invokeAndWait(() -> viewer.setVisible(false));
		SwingUtilities.invokeAndWait(help::doClick);
		waitFor(() -> viewer.isShowing() ? true : null);
		Thread.sleep(500);
		assertEquals(List.of(viewer), viewers());
		assertEquals(listeners, help.getActionListeners().length);
		assertEquals(introduction(), JavaTerminalHelp.FTEHelpBroker.getCurrentURL());
		assertNull(errorDialog());
	}

	@Test
	void preferencesHelpStartsTheHelpAndShowsItsPageInOneWindow() throws Exception {
		TesterWindow w = TesterWindow.start(tmp);
		CountDownLatch done = w.click("Preferences");
		PreferenceDialog d = TesterWindow.waitWindow(PreferenceDialog.class);
		TesterWindow.run(() -> TesterWindow.find(d, JButton.class, b -> "Help".equals(b.getActionCommand())).doClick(0));
		waitFor(() -> JavaTerminalHelp.FTEHelpBroker != null
				&& String.valueOf(JavaTerminalHelp.FTEHelpBroker.getCurrentURL()).endsWith("/preferences.html") ? true : null);
		Thread.sleep(500);
		List<Window> shown = TesterWindow.onEdt(TerminalHelpTest::helpWindows);
		assertEquals(1, shown.size());
		// The modal dialog blocks every window but those it owns.
		assertEquals(d, shown.get(0).getOwner());
		TesterWindow.run(() -> {
			shown.get(0).setVisible(false);
			d.setVisible(false);
		});
		TesterWindow.await(done);

		// Help > Help of the main window then shows the help in its frame again.
		SwingUtilities.invokeAndWait(w.panel.getMenuBar().getJavaHelpMenu()::doClick);
		waitFor(() -> viewers().size() == 1 ? true : null);
		w.close();
	}

	@Test
	void aMissingHelpsetIsReportedAndOtherLanguagesGetTheEnglishOne() throws Exception {
		TesterWindow w = TesterWindow.start(tmp);
		Locale locale = Locale.getDefault();
		TerminalHelp.helpReady = false;
		JavaTerminalHelp.FTEHelpBroker = null;
		try {
			// No Japanese helpset is installed: the start says so and leaves the help not ready.
			Locale.setDefault(Locale.JAPANESE);
			FutureTask<Void> start = new FutureTask<>(() -> TerminalHelp.start(w.panel), null);
			SwingUtilities.invokeLater(start);
			assertEquals("Java Help System not found", TesterWindow.answer(JOptionPane.OK_OPTION));
			start.get(20, TimeUnit.SECONDS);
			assertFalse(TerminalHelp.eclipseHelpReady());

			// German, like every language but Japanese, gets the English helpset.
			Locale.setDefault(Locale.GERMAN);
			TesterWindow.run(() -> TerminalHelp.start(w.panel));
			assertTrue(TerminalHelp.eclipseHelpReady());
		} finally {
			Locale.setDefault(locale);
			w.close();
		}
	}

	/** The showing windows with the help's title: the viewer, or a dialog it moved into. */
	static List<Window> helpWindows() {
		String title = JavaTerminalHelp.FTEHelpBroker.getHelpSet().getTitle();
		List<Window> found = new ArrayList<>();
		for (Window x : Window.getWindows())
			if (x.isShowing() && title.equals(x instanceof Frame ? ((Frame) x).getTitle()
					: x instanceof Dialog ? ((Dialog) x).getTitle() : null))
				found.add(x);
		return found;
	}

	/** The page the map gives for the id of the Help menu item. */
	static URL introduction() throws Exception {
		HelpSet hs = JavaTerminalHelp.FTEHelpBroker.getHelpSet();
		return hs.getCombinedMap().getURLFromID(Map.ID.create(INTRODUCTION, hs));
	}

	/** The showing frames that hold a JavaHelp viewer. */
	static List<Frame> viewers() {
		List<Frame> found = new ArrayList<>();
		for (Frame f : Frame.getFrames())
			if (f.isShowing() && f instanceof JFrame && ((JFrame) f).getContentPane().getComponentCount() > 0
					&& ((JFrame) f).getContentPane().getComponent(0) instanceof JHelp)
				found.add(f);
		return found;
	}

	/** The title of a showing message dialog, or null. */
	static String errorDialog() {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing()
					&& ((JDialog) w).getContentPane().getComponentCount() > 0
					&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane)
				return ((JDialog) w).getTitle();
		return null;
	}

	/** Polls until the call gives a value; fails at once when an error dialog shows. */
	static <T> T waitFor(Callable<T> call) throws Exception {
		return TesterWindow.poll(() -> {
			assertNull(errorDialog());
			return call.call();
		}, "help viewer");
	}
}
