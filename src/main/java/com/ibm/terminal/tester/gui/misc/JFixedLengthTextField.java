/*
 * A monospaced Swing text field whose document is a FixedLengthDocument built from the same length
 * as the field's column count. The field registers itself as that document's warning listener, so
 * each warning the document fires makes it beep and flash white on red for half a second. A
 * separate WarningSupport holds listeners added to the field itself. Preferred and minimum widths
 * are five pixels wider than JTextField's.
 */
package com.ibm.terminal.tester.gui.misc;

import com.ibm.terminal.tester.common.event.WarningEvent;
import com.ibm.terminal.tester.common.event.WarningListener;
import com.ibm.terminal.tester.common.event.WarningSupport;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;

import javax.swing.JTextField;

/**
 * Swing text field.
 * Throws a warning when exceeds the max length
 */

public class JFixedLengthTextField extends JTextField implements WarningListener
{
	private WarningSupport ws = new WarningSupport(this);

	public static final String COPYRIGHT = "5724-J07 (C) Copyright Example Vendor 2004,2005 All rights reserved.";
	
	public JFixedLengthTextField(int length)
	{
		this("",length);
	}

	public JFixedLengthTextField(String str, int length)
	{
		// The one length argument is both the document limit and the visible column count. The
		// cast on the next line holds because this document was just passed to super.
		super(new FixedLengthDocument(length), str, length);
		((FixedLengthDocument)getDocument()).addWarningListener(this);

		setFont(new Font("Monospaced", Font.PLAIN, 12));
	}
	
    public void addWarningListener(WarningListener wl)
    {
        ws.addWarningListener(wl);
    }

    public void removeWarningListener(WarningListener wl)
    {
        ws.removeWarningListener(wl);
    }
	/**
	 *  Observer of WarningListener interface
	 */
	public void warningPosted(WarningEvent e)
	{
		Toolkit.getDefaultToolkit().beep();
    	// Keep the current colors so the flash can put them back afterwards.
    	Color foreground = getForeground();
    	Color background = getBackground();
    
    	// flash the field
    	setForeground(Color.white);
    	setBackground(Color.red);
    	// Painting directly through getGraphics draws the red at once, because the sleep below
    	// blocks the thread before any queued repaint could run.
    	paintAll(getGraphics());
    
    	try
    	{
    	    // An interrupt only cuts the flash short; the colors are still restored.
    	    Thread.sleep(500);
        }catch(InterruptedException ie){};
    
    	setForeground(foreground);
    	setBackground(background);
    	paintAll(getGraphics());
	}

	public Dimension getPreferredSize()
	{
		Dimension oldDim = super.getPreferredSize();
		// Pad the width so the last column is not clipped, e.g. 120 becomes 125.
		return new Dimension(oldDim.width+5, oldDim.height);
	}

	public Dimension getMinimumSize() 
	{
		Dimension oldDim = super.getMinimumSize();
		return new Dimension(oldDim.width+5, oldDim.height);
	}
}
