/*
 * Static helpers that turn a label carrying an '&' marker into display text and a mnemonic key.
 * getComponentText removes the first '&'. getComponentMnemonic returns the upper-cased character
 * after it. getAltComponentText also strips a whole "(&X)" group.
 */
package com.ibm.terminal.tester.gui.misc;

/**
 * Extracts display text and mnemonics from component labels marked with '&'.
 */
public class MnemonicParser
{
	/**
	 * These markers are public and not final, so changing them affects every caller.
	 */
	public static String sEscapeChar		= "&";
	public static String sAltEscapeChar		= "(&";
	public static String sEndAltEscapeChar	= ")";
	public static final String COPYRIGHT = "5724-J07 (C) Copyright Example Vendor 2004 All rights reserved.";
	
	//
	// Public Class Methods
	//
	public static String getComponentText( String sComponentText )
	{
		int iNdx = sComponentText.indexOf(sEscapeChar);
		// Only the first '&' is removed, e.g. "Save &As" gives "Save As".
		if(iNdx != -1 && sComponentText.length() >= (iNdx + 1))
			return sComponentText.substring(0,iNdx) + sComponentText.substring(iNdx + 1);
		else
			return sComponentText;
	}
	public static int getComponentMnemonic( String sComponentText )
	{
		int iMnemonic;
		int iNdx = sComponentText.indexOf(sEscapeChar);
		if(iNdx != -1)
		{
			if(sComponentText.length() > (iNdx + 1))
			{
				// The character after '&' is upper-cased, e.g. "E&xit" yields 'X'; '?' is mapped
				// to '/'. An '&' at the very end, or no '&' at all, returns 0.
				iMnemonic = sComponentText.toUpperCase().charAt(iNdx+1);
				if(iMnemonic == '?')
					iMnemonic = '/';

				return iMnemonic;
			}
			else
				return 0;
		}
		else
			return 0;
	}
	public static String getAltComponentText( String sComponentText )
	{
		int iAltNdx = sComponentText.indexOf(sAltEscapeChar);
		int iNdx = sComponentText.indexOf(sEscapeChar);
		// The first ")" must sit exactly three places after "(&". For "Open(&O)", "(&" is at 4 and
		// ")" at 7, so the four characters "(&O)" are cut and "Open" remains. Otherwise the plain
		// '&' rule applies.
		if(iAltNdx != -1 && (sComponentText.indexOf(sEndAltEscapeChar) == (iAltNdx + 3) ))
			return sComponentText.substring(0,iAltNdx) + sComponentText.substring(iAltNdx + 4);
		else if(iNdx != -1 && sComponentText.length() >= (iNdx + 1))
			return sComponentText.substring(0,iNdx) + sComponentText.substring(iNdx + 1);
		else
			return sComponentText;
	}
}
