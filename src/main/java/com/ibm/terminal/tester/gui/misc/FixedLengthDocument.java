/*
 * Plain text document that caps its total length at the limit given to the constructor and
 * notifies warning listeners whenever an insert is refused.
 */
package com.ibm.terminal.tester.gui.misc;

import com.ibm.terminal.tester.common.event.WarningListener;
import com.ibm.terminal.tester.common.event.WarningSupport;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class FixedLengthDocument extends PlainDocument {
	int m_maxLength;

	private WarningSupport ws;

	public FixedLengthDocument(int maxLength) {
		super();
		m_maxLength = maxLength;
		ws = new WarningSupport(this);
	}

	/**
	 * An insert is all or nothing: with limit 10 and 8 characters present, a 3-character insert is
	 * dropped whole, not cut to 2, and a warning fires. Null text is ignored without a warning.
	 */
	public void insertString(int offset, String text, AttributeSet attributes)
			throws BadLocationException {
		if (text != null) {
			if ((getLength() + text.length()) <= m_maxLength)
				super.insertString(offset, text, attributes);
			else
				ws.fireWarning(this);
		}
	}

	public void addWarningListener(WarningListener wl) {
		ws.addWarningListener(wl);
	}

	public void removeWarningListener(WarningListener wl) {
		ws.removeWarningListener(wl);
	}		

	public static final String COPYRIGHT = "5724-J07 (C) Copyright Example Corp. 2004,2005 All rights reserved.";
}
