package com.ibm.terminal.tester.gui.misc;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows a ScreenSizeComboData by its size label.
 */
public class ScreenSizeListCellRenderer extends DefaultListCellRenderer
{
	public Component getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus)
	{
		if (value instanceof ScreenSizeComboData)
			value = ((ScreenSizeComboData) value).getSize();
		return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
	}
}
