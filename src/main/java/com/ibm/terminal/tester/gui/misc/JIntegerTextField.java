/*
 * A monospaced text field for integer entry, backed by an IntegerDocument that limits the text to
 * the given length and may allow a leading minus sign. The field registers as the document's
 * warning listener. Any rejected insert then beeps and flashes the field white on red for 100 ms:
 * a non-digit, a sign where none is allowed, or text past the length. The shorter constructors
 * chain into the three-argument one, with no initial text and negatives disabled by default.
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
 * Swing text field class.
 * Throws a warning when exceeds the max length
 * Property: whether allows negative numbers to enter
 */

public class JIntegerTextField extends JTextField implements WarningListener
{
    private WarningSupport ws = new WarningSupport(this);

    public static final String COPYRIGHT = "5724-J07 (C) Copyright Example Vendor 2004 All rights reserved.";

    /**
     * Creates a new JIntegerTextField object.
     */
    public JIntegerTextField(int length)
    {
        // A null initial text leaves the field empty.
        this(null, length);
    }

    /**
     * Creates a new JIntegerTextField object.
     */
    public JIntegerTextField(String str, int length)
    {
        // Negatives are disabled unless the three-argument constructor asks for them.
        this(str, length, false);
    }

    /**
     * Creates a new JIntegerTextField object.
     */
    public JIntegerTextField(String str, int length, boolean bAllowNeg)
    {
        // Any initial text is set through the document, so IntegerDocument filters it. This runs
        // before this field is added as a listener, so a rejected initial value just leaves the
        // field empty, without a flash.
        super(new IntegerDocument(length, bAllowNeg), str, length);

        ((IntegerDocument) getDocument()).addWarningListener(this);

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
     * Observer of WarningListener interface.
     */
    public void warningPosted(WarningEvent e)
    {
        Toolkit.getDefaultToolkit().beep();

        // Save the colors so they can be restored after the flash.
        Color foreground = getForeground();
        Color background = getBackground();

        // flash the field
        setForeground(Color.white);
        setBackground(Color.red);
        // Paint immediately; the sleep below blocks the thread, so a queued repaint would not show
        // the red in time.
        paintAll(getGraphics());

        try
        {
            // A shorter flash than in JFixedLengthTextField, since each rejected keystroke
            // triggers one.
            Thread.sleep(100);
        }
        catch (InterruptedException ie)
        {
        }
        ;

        setForeground(foreground);
        setBackground(background);
        paintAll(getGraphics());
    }

    public Dimension getPreferredSize()
    {
        Dimension oldDim = super.getPreferredSize();
        // Five extra pixels keep the last digit from being clipped, e.g. 80 wide becomes 85.
        return new Dimension(oldDim.width + 5, oldDim.height);
    }

    public Dimension getMinimumSize()
    {
        Dimension oldDim = super.getMinimumSize();
        return new Dimension(oldDim.width + 5, oldDim.height);
    }
}
