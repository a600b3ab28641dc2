/*
 * Tests the basic connection panel in three ways. Inside a running tester window, terminal type
 * and screen size choices are checked against the panel's widgets and against the properties that
 * getConnProp returns. On a panel built alone, the port field's document is checked for refused
 * input and warnings. Finally the class's main method is run. Widgets are private fields reached
 * by name through TesterWindow.field, and every widget access runs on the event thread through run
 * or onEdt.
 */
package com.ibm.terminal.tester.gui.panel;

import static com.ibm.terminal.tester.gui.panel.TesterWindow.field;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.find;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.onEdt;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.run;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.terminal.tester.common.event.WarningEvent;
import com.ibm.terminal.tester.common.properties.ConnectionProperties;
import com.ibm.terminal.tester.gui.misc.CodePageComboBox;
import com.ibm.terminal.tester.gui.misc.IntegerDocument;

/** J2: the basic connection panel inside the main window; BasicConnectionPanel.main. */
class BasicConnectionPanelTest {
	@TempDir
	Path tmp;

	@Test
	void terminalTypeSwitchesFieldsAndListsAndCustomSizeIsTaken() throws Exception {
		TesterWindow w = TesterWindow.start(tmp.toRealPath());
		try {
			BasicConnectionPanel bcp = find(w.frame, BasicConnectionPanel.class, p -> true);
			JComboBox<?> type = field(bcp, "TERM_TYPE", JComboBox.class);
			JTextField lu = field(bcp, "LU_POOL", JTextField.class);
			JTextField ws = field(bcp, "WORKSTATION_ID", JTextField.class);
			JTextField custom = field(bcp, "CUST_SCREEN_SIZE", JTextField.class);
			// All switches run in one event-thread task, so each assertion sees the state left by
			// the selection just before it.
			run(() -> {
				type.setSelectedItem(text("TN3270E"));
				assertTrue(lu.isEnabled());
				assertFalse(ws.isEnabled());
				// Kept to show below that switching to 5250 puts another box instance in the panel
				// and removes this one.
				JComboBox<?> cp3270 = field(bcp, "CODE_PAGE", JComboBox.class);
				assertEquals(CodePageComboBox.CODEPAGES3270.size(), cp3270.getItemCount());
				// The assertions expect five screen sizes for TN3270E, two for TN5250 and ten for
				// VT100; the last entry of the 3270 list is the custom size used below.
				assertEquals(5, field(bcp, "SCREEN_SIZE", JComboBox.class).getItemCount());
				assertTrue(bcp.getConnProp().getTNEnhanced());

				type.setSelectedItem(text("TN5250"));
				assertFalse(lu.isEnabled());
				assertTrue(ws.isEnabled());
				assertNotSame(cp3270, field(bcp, "CODE_PAGE", JComboBox.class));
				assertNull(cp3270.getParent());
				assertSame(bcp, field(bcp, "CODE_PAGE", JComboBox.class).getParent());
				assertEquals(2, field(bcp, "SCREEN_SIZE", JComboBox.class).getItemCount());
				assertEquals(ConnectionProperties.FIFTY_TWO_FIFTY, bcp.getConnProp().getSessionType());

				type.setSelectedItem(text("VT100"));
				assertFalse(lu.isEnabled());
				assertFalse(ws.isEnabled());
				JComboBox<?> cpVT = field(bcp, "CODE_PAGE", JComboBox.class);
				assertEquals(CodePageComboBox.CODEPAGESVT.size(), cpVT.getItemCount());
				assertEquals(10, field(bcp, "SCREEN_SIZE", JComboBox.class).getItemCount());
				assertEquals(ConnectionProperties.VT, bcp.getConnProp().getSessionType());
				assertEquals("VT100", bcp.getConnProp().getVT_ID());

				// custom size (3270 list only): picking it enables the field, which takes 24x80
				type.setSelectedItem(text("TN3270"));
				JComboBox<?> size = field(bcp, "SCREEN_SIZE", JComboBox.class);
				assertFalse(custom.isEnabled());
				// The text typed is taken into the properties at once, without focus loss or
				// Enter, since the assertion follows setText directly.
				size.setSelectedIndex(size.getItemCount() - 1);
				assertTrue(custom.isEnabled());
				custom.setText("24x80");
				assertEquals("24x80", bcp.getConnProp().getAltScreenSize());
				assertEquals(17, bcp.getConnProp().getScreenSize());

				// a fixed size disables and clears it again
				size.setSelectedIndex(0);
				assertFalse(custom.isEnabled());
				assertEquals("", bcp.getConnProp().getAltScreenSize());
				assertEquals(2, bcp.getConnProp().getScreenSize());
			});
		} finally {
			w.close();
		}
	}

	@Test
	void portFieldRefusesLettersAndMoreThanFiveDigitsWithAWarning() throws Exception {
		// The panel is built on the event thread without a window, which is enough to check the
		// port field alone.
		run(() -> {
			BasicConnectionPanel bcp = new BasicConnectionPanel();
			JTextField port = field(bcp, "PORT", JTextField.class);
			List<WarningEvent> warnings = new ArrayList<>();
			((IntegerDocument) port.getDocument()).addWarningListener(warnings::add);
			port.setText("");
			// replaceSelection inserts at the caret as typing would; a letter is refused and
			// raises one warning whose source is the document.
			port.replaceSelection("x");
			assertEquals("", port.getText());
			assertEquals(1, warnings.size());
			assertSame(port.getDocument(), warnings.get(0).getSource());
			port.replaceSelection("23");
			// Appending 2323 to 23 would give six digits, so the whole insert is refused with a
			// second warning and the text stays 23.
			port.replaceSelection("2323");
			assertEquals("23", port.getText());
			assertEquals(2, warnings.size());
			// The port in the properties follows the field's accepted text.
			assertEquals(23, bcp.getConnProp().getPort());
		});
	}

	@Test
	void mainShowsThePanelAlone() throws Exception {
		// main runs on the event thread; its frame is then found by title among the showing frames
		// and disposed in finally, so it does not stay open for later tests.
		run(() -> BasicConnectionPanel.main(new String[0]));
		JFrame f = onEdt(() -> {
			for (Frame fr : Frame.getFrames()) {
				if (fr.isShowing() && "Testing the BasicConnectionPanel class".equals(fr.getTitle())) {
					return (JFrame) fr;
				}
			}
			return null;
		});
		assertNotNull(f);
		try {
			assertNotNull(find(f, BasicConnectionPanel.class, p -> p.isShowing()));
		} finally {
			run(f::dispose);
		}
	}
}
