/* Stand-in for the terminal-emulator bean library: told when the colour settings change. */
package com.ibm.eNetwork.beans.HOD.event;

import java.util.EventListener;
import java.util.Properties;

public interface ColorRemapListener extends EventListener {
	void colorsRemapped(Properties colors);
}
