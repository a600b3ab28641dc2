/*
 * Stand-in for the terminal-emulator bean library: the default host code page for the country of
 * the default locale. Session "1" is 3270, "2" is 5250, "3" is VT.
 */
package com.ibm.eNetwork.HOD.common;

import java.util.Locale;

public class CodePage {
	// country, 3270/5250 code page and key, VT code page and key
	private static final String[][] TABLE = {
		{"US", "037", "KEY_US", "1100", "KEY_US"},
		{"GB", "285", "KEY_UNITED_KINGDOM", "1101", "KEY_BRITISH"},
		{"DE", "273", "KEY_GERMANY", "1011", "KEY_GERMAN"},
		{"AT", "273", "KEY_AUSTRIA", "1011", "KEY_GERMAN"},
		{"FR", "297", "KEY_FRANCE", "1104", "KEY_FRENCH"},
		{"IT", "280", "KEY_ITALY", "1012", "KEY_ITALIAN"},
		{"ES", "284", "KEY_SPAIN", "1023", "KEY_SPANISH"},
		{"NL", "037", "KEY_NETHERLANDS", "1102", "KEY_DUTCH"},
		{"SE", "278", "KEY_SWEDEN", "1106", "KEY_SWEDISH"},
		{"FI", "278", "KEY_FINLAND", "1103", "KEY_FINNISH"},
	};

	private static String[] row() {
		String country = Locale.getDefault().getCountry();
		for (String[] r : TABLE)
			if (r[0].equals(country))
				return r;
		return TABLE[0];
	}

	public static String getLocaleBasedCodePage(String session) {
		return row()["3".equals(session) ? 3 : 1];
	}

	public static String getLocaleBasedCodePageKey(String session) {
		return row()["3".equals(session) ? 4 : 2];
	}
}
