package com.ibm.terminal.tester.gui.misc;

import javax.swing.DefaultListCellRenderer;

/**
 * Shows a ScreenSizeComboData by its size label (its toString()).
 */
public class ScreenSizeListCellRenderer extends DefaultListCellRenderer
{
}
