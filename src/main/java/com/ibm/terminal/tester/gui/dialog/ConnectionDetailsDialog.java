package com.ibm.terminal.tester.gui.dialog;

import com.ibm.terminal.tester.common.properties.ConnectionProperties;
import com.ibm.terminal.tester.common.service.FteUtils;
import com.ibm.terminal.tester.gui.misc.JTableAdvancedProperties;
import com.ibm.terminal.tester.gui.misc.MnemonicParser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A modal dialog that lists every session property of a connection that the basic connection
 * panel does not show, in an editable table. It edits a clone of the given properties: OK keeps
 * the edited clone (return value 0), Cancel or closing the window drops it.
 */
@SuppressWarnings("serial")
public class ConnectionDetailsDialog extends JDialog implements ActionListener {
	private ResourceBundle myResources = null;
	private JTableAdvancedProperties table = null;
	private ConnectionProperties clonedConnProps = null;
	/** OK_OPTION (0) after OK; CANCEL_OPTION after Cancel or closing the window. */
	private int returnValue = JOptionPane.CANCEL_OPTION;

	public static final String COPYRIGHT = "5724-J07 (C) Copyright Example Corp. 2004 All rights reserved."; 

	/**
	 * Creates the dialog, modal, with the given parent.
	 */
	public ConnectionDetailsDialog(JFrame parent) {
		super(parent, true);
		myResources = FteUtils.getResourceBundle();
		setTitle(myResources.getString("details.title"));
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

		table = new JTableAdvancedProperties();
		JScrollPane scroll = new JScrollPane(table);
		scroll.setPreferredSize(new Dimension(450, 300));
		getContentPane().add(scroll, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton bOk = addButton(buttons, "BUTTON_OK", "Ok");
		JButton bCancel = addButton(buttons, "BUTTON_CANCEL", "Cancel");
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Tab order runs table, OK, Cancel; focus that lands on the header or an empty table goes
		// back to Cancel.
		table.setPreviousFocusComponent(bCancel);
		table.setNextFocusComponent(bOk);

		pack();
		table.setInitialTableWidth(scroll.getViewport().getWidth());
	}

	private JButton addButton(JPanel panel, String key, String actionCommand) {
		JButton button = new JButton(MnemonicParser.getComponentText(myResources.getString(key)));
		button.setMnemonic(MnemonicParser.getComponentMnemonic(myResources.getString(key)));
		button.setActionCommand(actionCommand);
		button.addActionListener(this);
		panel.add(button);
		return button;
	}

	/**
	 * Takes a clone of the given properties and shows it in the table; the original is never
	 * changed.
	 */
	public void setClonedConnProps(ConnectionProperties cp) {
		clonedConnProps = (ConnectionProperties) cp.clone();
		table.setConnProp(clonedConnProps);
	}

	/**
	 * Returns the clone with the edits made in the table.
	 */
	public ConnectionProperties getClonedConnProps() {
		return clonedConnProps;
	}

	/**
	 * Returns 0 if the dialog was closed with OK.
	 */
	public int getReturnValue() {
		return returnValue;
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		if (ae.getActionCommand().equals("Ok")) {
			// A value still being typed is written into the clone before the dialog closes.
			if (table.isEditing())
				table.getCellEditor().stopCellEditing();
			returnValue = JOptionPane.OK_OPTION;
		} else {
			if (table.isEditing())
				table.getCellEditor().cancelCellEditing();
			returnValue = JOptionPane.CANCEL_OPTION;
		}
		setVisible(false);
	}
}
