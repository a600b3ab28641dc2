/* Stand-in for the terminal-emulator bean library: a row of host-key buttons that send their key. */
package com.ibm.eNetwork.beans.HOD;

import com.ibm.eNetwork.beans.HOD.event.SendKeyEvent;
import com.ibm.eNetwork.beans.HOD.event.SendKeyListener;

import java.awt.GridLayout;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class KeyPad extends JPanel {
	private static final String[] HOST_KEYS = {"[pf1]", "[pf2]", "[pf3]", "[pf4]", "[pf5]", "[pf6]",
		"[pf7]", "[pf8]", "[pf9]", "[pf10]", "[pf11]", "[pf12]", "[pa1]", "[pa2]", "[clear]", "[enter]"};
	private static final String[] VT_KEYS = {"[pf1]", "[pf2]", "[pf3]", "[pf4]", "[enter]"};

	private final List<SendKeyListener> listeners = new CopyOnWriteArrayList<SendKeyListener>();

	public KeyPad() {
		this(Session.defaults());
	}

	/** The keys shown depend on the session type ("3" is VT). */
	public KeyPad(Properties props) {
		super(new GridLayout(0, 8));
		String[] keys = "3".equals(props.getProperty("sessionType")) ? VT_KEYS : HOST_KEYS;
		for (final String key : keys) {
			JButton b = new JButton(key.substring(1, key.length() - 1).toUpperCase());
			b.setFocusable(false);
			b.addActionListener(e -> {
				SendKeyEvent event = new SendKeyEvent(KeyPad.this, key);
				for (SendKeyListener l : listeners)
					l.sendKeys(event);
			});
			add(b);
		}
	}

	public void addSendKeyListener(SendKeyListener l) {
		listeners.add(l);
	}

	public void removeSendKeyListener(SendKeyListener l) {
		listeners.remove(l);
	}
}
