/* Stand-in for the terminal-emulator bean library: the panel the dialog beans are built on. */
package com.ibm.eNetwork.beans.HOD;

import javax.swing.JPanel;

@SuppressWarnings("serial")
public class HODPanelBean extends JPanel {
}
