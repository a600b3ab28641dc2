/* Stand-in for the terminal-emulator bean library: the operator information area of a session. */
package com.ibm.eNetwork.ECL;

public class ECLOIA {
	/** Status bit: the host does not accept input yet. */
	public static final int INPUT_INHIBITED = 0x100;
	/** Status bits: the session is ready for input. */
	public static final int READY = 0x60;

	private volatile boolean inhibited;

	/** Input is inhibited from a key sent to the host until the host's next data. */
	void setInhibited(boolean inhibited) {
		this.inhibited = inhibited;
	}

	public int GetStatusFlags() {
		return inhibited ? INPUT_INHIBITED : READY;
	}
}
