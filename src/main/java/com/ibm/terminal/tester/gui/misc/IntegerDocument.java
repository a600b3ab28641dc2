package com.ibm.terminal.tester.gui.misc;

import com.ibm.terminal.tester.common.event.WarningListener;
import com.ibm.terminal.tester.common.event.WarningSupport;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Document that only accepts integer input up to a maximum length.
 */
public class IntegerDocument extends PlainDocument
{
	int  m_maxLength;
	boolean bAllowNeg;
	private WarningSupport ws;

	public static final String COPYRIGHT = "5724-J07 (C) Copyright Example Vendor 2004,2005 All rights reserved.";

	/**
	 * Creates a new IntegerDocument object.
	 *
	 * @param maxlen maximum number of characters
	 * @param allowNeg whether a leading minus sign is allowed
	 */
	public IntegerDocument(int maxlen, boolean allowNeg)
	{
		m_maxLength = maxlen;
		bAllowNeg = allowNeg;
		ws = new WarningSupport(this);
	}
	/*
	 * Override insertString() in order to reject non-integer input
	 * and to perform overflow checking.
	 */
	public void insertString(int offset, String str, AttributeSet attr)
		throws BadLocationException
	{
		// A minus sign is taken only at offset 0 and only when the inserted text has no other '-';
		// this path skips the numeric check but still applies the length limit.
		if( bAllowNeg && offset == 0 && str.indexOf("-") == 0
				&& str.lastIndexOf("-") == 0
				&& getLength() + str.length() <= m_maxLength)		
			super.insertString(offset, str,attr);
		else
		try
		{
	        // The result is discarded; parsing only tests that the inserted text alone is an int,
	        // so text beyond int range such as "9999999999" warns even when it would fit
	        // m_maxLength.
	        Integer.parseInt(str);
	        // A sign parses too, but only the branch above may insert one.
	        if (!Character.isDigit(str.charAt(0)))
	        	throw new NumberFormatException(str);
			
			// The limit counts existing plus inserted characters, e.g. max 4 holding "123" plus
			// "45" gives 5, which warns instead of inserting.
			if( getLength() + str.length() <= m_maxLength)
				super.insertString(offset, str,attr);
			else
				ws.fireWarning(this); //warning 

		}
		catch( NumberFormatException e )
		{
			if( str.length() != 0 )//otherwise – don't beep on someone pressing backspace
				ws.fireWarning(this);//warning
		}
	
	}

    public void addWarningListener(WarningListener wl)
    {
        ws.addWarningListener(wl);
    }

    public void removeWarningListener(WarningListener wl)
    {
        ws.removeWarningListener(wl);
    }
}
