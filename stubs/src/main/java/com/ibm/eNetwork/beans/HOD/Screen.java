/* Stand-in for the terminal-emulator bean library: the screen properties of a Terminal and their defaults. */
package com.ibm.eNetwork.beans.HOD;

import java.awt.Font;
import java.util.Properties;

public class Screen {
	public static Properties defaults() {
		Properties p = new Properties();
		p.setProperty("blockCursor", "false");
		p.setProperty("cursorVisible", "true");
		p.setProperty("fontName", Font.MONOSPACED);
		p.setProperty("fontSize", "14");
		p.setProperty("fontStyle", String.valueOf(Font.PLAIN));
		p.setProperty("rule", "false");
		return p;
	}
}
