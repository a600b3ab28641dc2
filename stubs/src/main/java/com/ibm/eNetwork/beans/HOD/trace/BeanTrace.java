/* Stand-in for the terminal-emulator bean library: hands the beans' trace messages to its listeners. */
package com.ibm.eNetwork.beans.HOD.trace;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BeanTrace {
	private static final List<TraceListener> listeners = new CopyOnWriteArrayList<TraceListener>();

	public static void addTraceListener(TraceListener listener) {
		listeners.add(listener);
	}

	public static void trace(String message) {
		for (TraceListener l : listeners)
			l.trace(message);
	}
}
