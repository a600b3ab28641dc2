/*
 * Stand-in for the terminal-emulator bean library: shows the colour settings of a session type
 * ("background", "foreground", "cursor", as #RRGGBB) in a table; an edited value is handed to the
 * colour-remap listeners.
 */
package com.ibm.eNetwork.beans.HOD;

import com.ibm.eNetwork.beans.HOD.event.ColorRemapListener;
import com.ibm.eNetwork.beans.HOD.event.ScreenMouseListener;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

@SuppressWarnings("serial")
public class ColorRemap extends HODPanelBean implements ScreenMouseListener {
	private final List<ColorRemapListener> listeners = new CopyOnWriteArrayList<ColorRemapListener>();
	private final DefaultTableModel model = new DefaultTableModel(new Object[] {"Setting", "Colour"}, 0) {
		@Override
		public boolean isCellEditable(int row, int column) {
			return column == 1;
		}
	};

	public ColorRemap() {
		this("1");
	}

	public ColorRemap(Properties p) throws PropertyVetoException {
		this(check(p.getProperty("sessionType", "1")));
	}

	private static String check(String sessionType) throws PropertyVetoException {
		if (!sessionType.matches("[0-3]"))
			throw new PropertyVetoException("sessionType is not valid",
					new PropertyChangeEvent(ColorRemap.class, "sessionType", "1", sessionType));
		return sessionType;
	}

	private ColorRemap(String sessionType) {
		super();
		setLayout(new BorderLayout());
		boolean vt = sessionType.equals("3");
		model.addRow(new Object[] {"background", "#000000"});
		model.addRow(new Object[] {"foreground", vt ? "#C0C0C0" : "#00FF00"});
		model.addRow(new Object[] {"cursor", "#FFFFFF"});
		model.addTableModelListener(e -> {
			Properties colors = new Properties();
			for (int r = 0; r < model.getRowCount(); r++)
				colors.setProperty((String) model.getValueAt(r, 0), String.valueOf(model.getValueAt(r, 1)));
			for (ColorRemapListener l : listeners)
				l.colorsRemapped(colors);
		});
		add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
	}

	public void addColorRemapListener(ColorRemapListener l) {
		listeners.add(l);
	}

	/** The stand-in has no colours per screen field, so a position on the screen selects nothing. */
	public void screenMousePressed(int row, int column) {
	}
}
