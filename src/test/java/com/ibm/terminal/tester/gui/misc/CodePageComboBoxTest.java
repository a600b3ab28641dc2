/*
 * Runs CodePageComboBox.main on the event thread, finds its window by title among the showing
 * frames, checks the combo boxes inside it, and disposes the window in a finally block.
 */
package com.ibm.terminal.tester.gui.misc;

import static com.ibm.terminal.tester.gui.panel.TesterWindow.find;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.onEdt;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Frame;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

/** CodePageComboBox.main opens its window with a 3270 and a 5250 list. */
class CodePageComboBoxTest {
	@Test
	void mainShowsBothLists() throws Exception {
		run(() -> CodePageComboBox.main(new String[0]));
		JFrame f = onEdt(() -> {
			for (Frame fr : Frame.getFrames()) {
				if (fr.isShowing() && "Testing the CodePageComboBox class".equals(fr.getTitle())) {
					return (JFrame) fr;
				}
			}
			return null;
		});
		assertNotNull(f);
		try {
			int[] boxes = new int[1];
			// The predicate never matches, so find visits every CodePageComboBox in the frame; for
			// each one it asserts the 3270 list size and a selection, and it counts them,
			// expecting two.
			run(() -> find(f, CodePageComboBox.class, b -> {
				assertEquals(CodePageComboBox.CODEPAGES3270.size(), b.getItemCount());
				assertNotNull(b.getSelectedItem());
				boxes[0]++;
				return false;
			}));
			assertEquals(2, boxes[0]);
		} finally {
			run(f::dispose);
		}
	}
}
