/* Stand-in for the terminal-emulator bean library: listener for presentation-space changes. */
package com.ibm.eNetwork.ECL.event;

import java.util.EventListener;

public interface ECLPSListener extends EventListener {
	void psChanged(ECLPSEvent event);
}
