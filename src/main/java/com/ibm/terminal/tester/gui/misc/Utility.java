package com.ibm.terminal.tester.gui.misc;

import java.awt.Dimension;

import javax.swing.JComponent;

/**
 * Layout helpers.
 */
public class Utility
{
	/**
	 * Gives every component the largest preferred width and height among them.
	 */
	public static void setPreferredSizesEqual(JComponent[] components)
	{
		int width = 0;
		int height = 0;
		for (int i = 0; i < components.length; i++) {
			Dimension d = components[i].getPreferredSize();
			width = Math.max(width, d.width);
			height = Math.max(height, d.height);
		}
		for (int i = 0; i < components.length; i++)
			components[i].setPreferredSize(new Dimension(width, height));
	}
}
