/*
 * Stand-in for the terminal-emulator bean library: maps keys pressed in a terminal to the text
 * sent to the host. Its settings are properties: "sessionType" and one "key.<key name>" entry per
 * mapped key (for example key.F1=[pf1]); a key name is the key's text with its modifiers in front
 * ("Ctrl+F1"). Keys that are not mapped send the character they type.
 */
package com.ibm.eNetwork.beans.HOD;

import com.ibm.eNetwork.beans.HOD.event.SendKeyEvent;
import com.ibm.eNetwork.beans.HOD.event.SendKeyListener;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

@SuppressWarnings("serial")
public class KeyRemap extends HODPanelBean implements KeyListener {
	private static final String PREFIX = "key.";

	private final List<SendKeyListener> listeners = new CopyOnWriteArrayList<SendKeyListener>();
	private final Map<String, String> map = new TreeMap<String, String>();
	private String sessionType = "1";
	private final DefaultTableModel model = new DefaultTableModel(new Object[] {"Key", "Sends"}, 0) {
		@Override
		public boolean isCellEditable(int row, int column) {
			return column == 1;
		}
	};
	private final JTable table = new JTable(model);
	private boolean typedKeyHandled;

	public KeyRemap() {
		super();
		setLayout(new BorderLayout());
		add(new JScrollPane(table), BorderLayout.CENTER);
		// a new mapping: press the key in the first field, type the text it sends in the second
		final JTextField keyField = new JTextField(12);
		keyField.setEditable(false);
		keyField.setFocusTraversalKeysEnabled(false);
		keyField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				keyField.setText(keyName(e));
				e.consume();
			}
		});
		final JTextField sendsField = new JTextField(12);
		JButton set = new JButton("Set");
		set.addActionListener(e -> {
			if (!keyField.getText().isEmpty()) {
				apply();
				map.put(keyField.getText(), sendsField.getText());
				refresh();
			}
		});
		JPanel row = new JPanel();
		row.add(new JLabel("Key"));
		row.add(keyField);
		row.add(new JLabel("Sends"));
		row.add(sendsField);
		row.add(set);
		add(row, BorderLayout.SOUTH);
		Properties d = defaults();
		for (String name : d.stringPropertyNames())
			if (name.startsWith(PREFIX))
				map.put(name.substring(PREFIX.length()), d.getProperty(name));
		refresh();
	}

	/** Session type "1" and the default mapping of Enter, Tab, Backspace, Escape, the arrows and F1 to F12. */
	public static Properties defaults() {
		Properties p = new Properties();
		p.setProperty("sessionType", "1");
		p.setProperty(PREFIX + "Enter", "[enter]");
		p.setProperty(PREFIX + "Tab", "[tab]");
		p.setProperty(PREFIX + "Backspace", "[backspace]");
		p.setProperty(PREFIX + "Escape", "[clear]");
		p.setProperty(PREFIX + "Up", "[up]");
		p.setProperty(PREFIX + "Down", "[down]");
		p.setProperty(PREFIX + "Left", "[left]");
		p.setProperty(PREFIX + "Right", "[right]");
		for (int i = 1; i <= 12; i++)
			p.setProperty(PREFIX + "F" + i, "[pf" + i + "]");
		return p;
	}

	/** The key's name as the mapping uses it: its modifiers, "+", and its text. */
	static String keyName(KeyEvent e) {
		String mods = KeyEvent.getModifiersExText(e.getModifiersEx());
		String key = KeyEvent.getKeyText(e.getKeyCode());
		return mods.isEmpty() || mods.equals(key) ? key : mods + "+" + key;
	}

	public void setSessionType(String type) throws PropertyVetoException {
		if (type == null || !type.matches("[0-3]"))
			throw new PropertyVetoException("sessionType is not valid",
					new PropertyChangeEvent(this, "sessionType", sessionType, type));
		sessionType = type;
	}

	/**
	 * Replaces the whole mapping with the given one. An unknown property or session type is
	 * vetoed, and then nothing changes.
	 */
	public void setProperties(Properties p) throws PropertyVetoException {
		for (String name : p.stringPropertyNames())
			if (!name.startsWith(PREFIX) && !name.equals("sessionType"))
				throw new PropertyVetoException(name + " is not a key remap property",
						new PropertyChangeEvent(this, name, null, p.getProperty(name)));
		if (p.getProperty("sessionType") != null)
			setSessionType(p.getProperty("sessionType"));
		map.clear();
		for (String name : p.stringPropertyNames())
			if (name.startsWith(PREFIX))
				map.put(name.substring(PREFIX.length()), p.getProperty(name));
		refresh();
	}

	/** The settings as last applied (see apply). */
	public Properties getProperties() {
		Properties p = new Properties();
		p.setProperty("sessionType", sessionType);
		for (Map.Entry<String, String> e : map.entrySet())
			p.setProperty(PREFIX + e.getKey(), e.getValue());
		return p;
	}

	/** Takes the edits made in the table. */
	public void apply() {
		if (table.isEditing())
			table.getCellEditor().stopCellEditing();
		map.clear();
		for (int r = 0; r < model.getRowCount(); r++)
			map.put((String) model.getValueAt(r, 0), String.valueOf(model.getValueAt(r, 1)));
	}

	private void refresh() {
		if (table.isEditing())
			table.getCellEditor().cancelCellEditing();
		model.setRowCount(0);
		for (Map.Entry<String, String> e : map.entrySet())
			model.addRow(new Object[] {e.getKey(), e.getValue()});
	}

	public void addSendKeyListener(SendKeyListener l) {
		listeners.add(l);
	}

	private void send(Object source, String keys) {
		SendKeyEvent event = new SendKeyEvent(source, keys);
		for (SendKeyListener l : listeners)
			l.sendKeys(event);
	}

	/** A mapped key sends its text; the character it would type is then dropped. */
	public void keyPressed(KeyEvent e) {
		typedKeyHandled = false;
		String keys = map.get(keyName(e));
		if (keys != null) {
			send(this, keys);
			e.consume();
			typedKeyHandled = e.getKeyChar() != KeyEvent.CHAR_UNDEFINED;
		}
	}

	/** A character typed by a key that is not mapped is sent as it is. */
	public void keyTyped(KeyEvent e) {
		if (typedKeyHandled) {
			typedKeyHandled = false;
			e.consume();
			return;
		}
		char c = e.getKeyChar();
		if (c >= ' ' && c != KeyEvent.VK_DELETE && c != KeyEvent.CHAR_UNDEFINED)
			send(this, String.valueOf(c));
	}

	public void keyReleased(KeyEvent e) {
	}
}
