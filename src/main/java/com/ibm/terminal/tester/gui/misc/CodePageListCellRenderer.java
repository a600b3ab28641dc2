/*
 * Draws list and combo entries: a CodePageComboData is swapped for its getLabel() text before the
 * default renderer runs, and any other value, null included, is drawn unchanged.
 */
package com.ibm.terminal.tester.gui.misc;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows a CodePageComboData by its full label ("code page + name").
 */
public class CodePageListCellRenderer extends DefaultListCellRenderer
{
	public Component getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus)
	{
		if (value instanceof CodePageComboData)
			value = ((CodePageComboData) value).getLabel();
		return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
	}
}
