/* Stand-in for the terminal-emulator bean library: receives keys to be sent to the host. */
package com.ibm.eNetwork.beans.HOD.event;

import java.util.EventListener;

public interface SendKeyListener extends EventListener {
	void sendKeys(SendKeyEvent event);
}
