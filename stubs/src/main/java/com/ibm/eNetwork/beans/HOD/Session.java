/*
 * Stand-in for the terminal-emulator bean library: the session of a Terminal, its default
 * properties and the checks of the names the host is given.
 */
package com.ibm.eNetwork.beans.HOD;

import com.ibm.eNetwork.HOD.common.CodePage;

import java.util.Properties;

public class Session {
	private volatile boolean commStarted;

	/** Empty or missing means "let the host choose"; otherwise one or two dot-separated names. */
	public static boolean isValidLUName(String name) {
		return name == null || name.isEmpty() || name.matches("[A-Za-z0-9@#$]{1,8}(\\.[A-Za-z0-9@#$]{1,8})?");
	}

	/** Empty or missing means "let the host choose"; otherwise up to ten name characters. */
	public static boolean isValidWorkstationID(String id) {
		return id == null || id.isEmpty() || id.matches("[A-Za-z0-9@#$_]{1,10}");
	}

	/** The session properties a Terminal understands, with their default values. */
	public static Properties defaults() {
		Properties p = new Properties();
		p.setProperty("host", "");
		p.setProperty("port", "23");
		p.setProperty("sessionType", "1");
		p.setProperty("TNEnhanced", "false");
		p.setProperty("LUName", "");
		p.setProperty("workstationID", "");
		p.setProperty("codePage", CodePage.getLocaleBasedCodePage("1"));
		p.setProperty("codePageKey", CodePage.getLocaleBasedCodePageKey("1"));
		p.setProperty("screenSize", "2");
		p.setProperty("SSL", "false");
		p.setProperty("connectTimeout", "10");
		p.setProperty("autoConnect", "false");
		p.setProperty("autoReconnect", "false");
		p.setProperty("History", "false");
		p.setProperty("HistorySize", "64");
		p.setProperty("VTTerminalType", "1");
		p.setProperty("VTID", "vt420");
		return p;
	}

	/** True only while the connection to the host is open. */
	public boolean isCommStarted() {
		return commStarted;
	}

	void setCommStarted(boolean started) {
		commStarted = started;
	}
}
