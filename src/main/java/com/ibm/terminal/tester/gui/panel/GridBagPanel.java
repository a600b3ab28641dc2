package com.ibm.terminal.tester.gui.panel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * Panel laid out by a GridBagLayout. setGBC and setGBCinsets set the current constraints;
 * addComponent adds a component with a copy of them, so they can be changed for the next one.
 */
public class GridBagPanel extends JPanel
{
	private GridBagConstraints gbc = new GridBagConstraints();

	public GridBagPanel()
	{
		super(new GridBagLayout());
	}

	/**
	 * Sets the constraints for the next components. fill takes the GridBagConstraints values
	 * (0 = NONE, 1 = BOTH, 2 = HORIZONTAL); a gridwidth of 0 is REMAINDER and -1 is RELATIVE.
	 */
	public void setGBC(int anchor, int fill, int gridx, int gridy, int gridheight,
			int gridwidth, int weightx, int weighty)
	{
		gbc.anchor = anchor;
		gbc.fill = fill;
		gbc.gridx = gridx;
		gbc.gridy = gridy;
		gbc.gridheight = gridheight;
		gbc.gridwidth = gridwidth;
		gbc.weightx = weightx;
		gbc.weighty = weighty;
	}

	public void setGBCinsets(int top, int left, int bottom, int right)
	{
		gbc.insets = new Insets(top, left, bottom, right);
	}

	public void addComponent(Component c)
	{
		add(c, (GridBagConstraints) gbc.clone());
	}

	public void removeComponent(Component c)
	{
		remove(c);
		// A component added in its place with the same bounds is not painted otherwise.
		repaint(c.getBounds());
	}
}
