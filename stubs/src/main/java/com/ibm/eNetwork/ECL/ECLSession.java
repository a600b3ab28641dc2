/* Stand-in for the terminal-emulator bean library: the programming view of one session. */
package com.ibm.eNetwork.ECL;

public class ECLSession {
	/** Value of the SESSION_TRACE property that traces the connection. */
	public static final String SESSION_TRACE_TRANSPORT = "transport";

	private final ECLPS ps = new ECLPS();
	private final ECLOIA oia = new ECLOIA();

	public ECLPS GetPS() {
		return ps;
	}

	public ECLOIA GetOIA() {
		return oia;
	}

	/** Text from the host: written into the presentation space; input is no longer inhibited. */
	public void hostData(char[] text, int length) {
		oia.setInhibited(false);
		ps.write(text, length);
	}

	/** A key was sent to the host: input is inhibited until it answers. */
	public void keySent() {
		oia.setInhibited(true);
	}
}
