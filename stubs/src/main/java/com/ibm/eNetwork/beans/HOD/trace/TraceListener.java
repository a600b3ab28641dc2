/* Stand-in for the terminal-emulator bean library: receives trace messages of the beans. */
package com.ibm.eNetwork.beans.HOD.trace;

import java.util.EventListener;

public interface TraceListener extends EventListener {
	void trace(String message);
}
