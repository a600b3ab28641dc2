/*
 * Stand-in for the terminal-emulator bean library: the file-transfer button. The stand-in has no
 * transfer protocol; the button is enabled only while its terminal is connected.
 */
package com.ibm.eNetwork.beans.HOD;

import com.ibm.eNetwork.beans.HOD.event.CommListener;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class FileTransfer extends JPanel implements CommListener {
	private static final String TEXT = "File transfer";
	private final JButton button = new JButton(TEXT);
	private boolean disposed;

	public FileTransfer() {
		super(new BorderLayout());
		button.setToolTipText(TEXT);
		button.setEnabled(false);
		add(button, BorderLayout.CENTER);
	}

	public void setButtonTextVisible(boolean visible) {
		button.setText(visible ? TEXT : "FT");
	}

	public void commStatusChanged(final boolean started) {
		SwingUtilities.invokeLater(() -> button.setEnabled(started && !disposed));
	}

	/** Releases the bean: it no longer follows a connection. */
	public void dispose() {
		disposed = true;
		button.setEnabled(false);
	}
}
