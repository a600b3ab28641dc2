/* Stand-in for the terminal-emulator bean library: a change of the presentation space. */
package com.ibm.eNetwork.ECL.event;

import java.util.EventObject;

@SuppressWarnings("serial")
public class ECLPSEvent extends EventObject {
	private final int start;
	private final int end;

	/** start and end are the first and last changed positions, counted from 1. */
	public ECLPSEvent(Object source, int start, int end) {
		super(source);
		this.start = start;
		this.end = end;
	}

	public int GetStart() {
		return start;
	}

	public int GetEnd() {
		return end;
	}
}
