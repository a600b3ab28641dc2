package com.ibm.terminal.tester.gui.panel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

/**
 * Main window of the tester. Its root pane holds the "repaint" action, which the main panel
 * binds to the Alt key: pressing Alt repaints the whole window (mnemonic underlines included).
 */
public class TFrame extends JFrame
{
	public TFrame(String title)
	{
		super(title);
		getRootPane().getActionMap().put("repaint", new AbstractAction("repaint") {
			public void actionPerformed(ActionEvent e)
			{
				repaint();
			}
		});
	}
}
