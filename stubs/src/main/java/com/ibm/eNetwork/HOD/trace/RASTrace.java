/* Stand-in for the terminal-emulator bean library: writes trace messages to standard error. */
package com.ibm.eNetwork.HOD.trace;

import com.ibm.eNetwork.beans.HOD.trace.TraceListener;

public class RASTrace implements TraceListener {
	public void trace(String message) {
		System.err.println("[trace] " + message);
	}
}
