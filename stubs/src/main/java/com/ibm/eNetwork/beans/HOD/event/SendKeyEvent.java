/* Stand-in for the terminal-emulator bean library: keys to be sent to the host. */
package com.ibm.eNetwork.beans.HOD.event;

import java.util.EventObject;

@SuppressWarnings("serial")
public class SendKeyEvent extends EventObject {
	private final String keys;

	public SendKeyEvent(Object source, String keys) {
		super(source);
		this.keys = keys;
	}

	public String getKeys() {
		return keys;
	}
}
