/* Stand-in for the terminal-emulator bean library: told where the mouse is pressed on the screen. */
package com.ibm.eNetwork.beans.HOD.event;

import java.util.EventListener;

public interface ScreenMouseListener extends EventListener {
	/** row and column are counted from 1. */
	void screenMousePressed(int row, int column);
}
