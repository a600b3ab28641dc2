/* Stand-in for the terminal-emulator bean library: an error of the presentation-space interface. */
package com.ibm.eNetwork.ECL;

@SuppressWarnings("serial")
public class ECLErr extends Exception {
	public ECLErr(String message) {
		super(message);
	}
}
