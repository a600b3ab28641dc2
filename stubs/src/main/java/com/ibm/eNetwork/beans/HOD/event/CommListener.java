/* Stand-in for the terminal-emulator bean library: told when the host connection opens or closes. */
package com.ibm.eNetwork.beans.HOD.event;

import java.util.EventListener;

public interface CommListener extends EventListener {
	void commStatusChanged(boolean started);
}
