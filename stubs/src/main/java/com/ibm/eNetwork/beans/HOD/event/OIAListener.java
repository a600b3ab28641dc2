/* Stand-in for the terminal-emulator bean library: told when the OIA status flags change. */
package com.ibm.eNetwork.beans.HOD.event;

import java.util.EventListener;

public interface OIAListener extends EventListener {
	void oiaChanged(int statusFlags);
}
