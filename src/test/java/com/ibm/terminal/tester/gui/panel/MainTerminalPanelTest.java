/*
 * Checks the tester's main window as it first opens: it has three menus, and the toolbar, the
 * configuration combo, the basic connection panel, the Advanced and Help buttons and the terminal
 * run from top to bottom. Each checked label sits left of its field and is centred in the same
 * row. Positions are compared after conversion into the root window's coordinates, so components
 * in different containers can be compared. A separate test loads FteUtils in an isolated class
 * loader that hides its token file.
 */
package com.ibm.terminal.tester.gui.panel;

import static com.ibm.terminal.tester.gui.panel.TesterWindow.field;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.find;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.run;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Point;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.terminal.tester.common.service.FteUtils;
import com.ibm.terminal.tester.gui.misc.MnemonicParser;
import com.ibm.terminal.tester.gui.misc.TerminalTesterToolBar;

/** The start: the main window shows menu bar, toolbar, configuration combo, basic panel, terminal. */
class MainTerminalPanelTest {
	@TempDir
	Path tmp;

	@Test
	void mainWindowShowsItsPartsInPlace() throws Exception {
		TesterWindow w = TesterWindow.start(tmp.toRealPath());
		try {
			// All layout is read on the event thread, where Swing components are meant to be
			// accessed.
			run(() -> {
				assertEquals(3, w.frame.getJMenuBar().getMenuCount());
				// The isShowing filter skips instances that exist in the frame but are not on
				// screen.
				Component toolBar = find(w.frame, TerminalTesterToolBar.class, Component::isShowing);
				BasicConnectionPanel bcp = find(w.frame, BasicConnectionPanel.class, Component::isShowing);
				TerminalPanel terminal = find(w.frame, TerminalPanel.class, Component::isShowing);
				Component config = field(w.frame, "CONNECTION_CONFIG", Component.class);
				JComboBox<?> recent = find(w.frame, JComboBox.class, c -> text("ACCESS_CONN_CONFIG")
						.equals(c.getAccessibleContext().getAccessibleDescription()));
				JButton details = button(w, "BUTTON_ADVANCED");
				JButton help = button(w, "BUTTON_HELP");
				// top to bottom: toolbar, configuration combo, basic panel, the two buttons, terminal
				assertTrue(y(toolBar) < y(recent));
				assertTrue(y(recent) < y(bcp));
				assertTrue(y(bcp) + bcp.getHeight() <= y(details));
				assertEquals(y(details), y(help));
				assertTrue(x(details) < x(help));
				assertTrue(y(details) < y(terminal));
				// each label sits left of its field in the same row
				assertSame(recent, config);
				assertRow(w.frame, "CONNECTION_CONFIG");
				assertRow(bcp, "HOST_SERVER");
				assertRow(bcp, "PORT");
				assertRow(bcp, "SCREEN_SIZE");
				assertTrue(y(field(bcp, "HOST_SERVER", JTextField.class)) < y(field(bcp, "PORT", JTextField.class)));
			});
		} finally {
			w.close();
		}
	}

	@Test
	void fteUtilsLoadsWithoutItsTokenFile() throws Exception {
		// FteUtils, which the start needs first, from a build that lacks token_fte.properties
		URL classes = FteUtils.class.getProtectionDomain().getCodeSource().getLocation();
		// A null parent leaves only the bootstrap loader above this one, so FteUtils is defined
		// again from its own classes location and its static initializer runs afresh.
		try (URLClassLoader l = new URLClassLoader(new URL[] { classes }, null) {
			@Override
			public URL findResource(String name) {
				return name.endsWith("token_fte.properties") ? null : super.findResource(name);
			}
		}) {
			Class<?> c = Class.forName(FteUtils.class.getName(), true, l);
			// Passing true to Class.forName runs the static initializer; get(null) then reads the
			// static field, which must be null when the token file is missing.
			assertNull(c.getField("FT_VENDOR").get(null));
		}
	}

	private static JButton button(TesterWindow w, String key) {
		// Buttons are matched on the key's bundle text after MnemonicParser.getComponentText.
		return find(w.frame, JButton.class, b -> MnemonicParser.getComponentText(text(key)).equals(b.getText()));
	}

	/**
	 * For example, a label at y 10 with height 16 has its centre at 18, and a field at y 8 with
	 * height 22 has its centre at 19; the difference of 1 passes the limit of 2 px.
	 */
	private static void assertRow(Component root, String key) {
		Component f = field(root, key, Component.class);
		Component l = find(root, javax.swing.JLabel.class, x -> text(key).equals(x.getText()));
		assertTrue(x(l) + l.getWidth() <= x(f), key);
		assertTrue(Math.abs((y(l) + l.getHeight() / 2) - (y(f) + f.getHeight() / 2)) <= 2, key);
	}

	private static int x(Component c) {
		return on(c).x;
	}

	private static int y(Component c) {
		return on(c).y;
	}

	private static Point on(Component c) {
		// getLocation is relative to the parent, so the point is converted from the parent's space
		// into the root's.
		return SwingUtilities.convertPoint(c.getParent(), c.getLocation(), SwingUtilities.getRoot(c));
	}
}
