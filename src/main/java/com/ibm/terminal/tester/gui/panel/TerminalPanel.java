package com.ibm.terminal.tester.gui.panel;

import com.ibm.eNetwork.ECL.ECLErr;
import com.ibm.eNetwork.ECL.ECLSession;
import com.ibm.eNetwork.HOD.common.Environment;
import com.ibm.eNetwork.HOD.trace.RASTrace;
import com.ibm.eNetwork.beans.HOD.KeyPad;
import com.ibm.eNetwork.beans.HOD.Terminal;
import com.ibm.eNetwork.beans.HOD.event.SendKeyEvent;
import com.ibm.eNetwork.beans.HOD.event.SendKeyListener;
import com.ibm.eNetwork.beans.HOD.trace.BeanTrace;
import com.ibm.terminal.tester.common.properties.ConnectionProperties;
import com.ibm.terminal.tester.common.properties.TerminalPreferences;
import com.ibm.terminal.tester.common.service.FteUtils;
import com.ibm.terminal.tester.sync.AbstractSync;
import com.ibm.terminal.tester.sync.SyncFactory;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyVetoException;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * One panel per terminal tab: the terminal bean fills the space and grows both ways, and the key
 * pad sits below it and stretches only horizontally.
 */
@SuppressWarnings("serial")
public class TerminalPanel extends JPanel implements FocusListener, SendKeyListener {
	private Terminal terminal;
	private KeyPad keyPad = null;
	private boolean terminalFocusOwner = false;
	private Thread syncThread;
	private AbstractSync sync;
	private boolean connected = false;
	private ConnectionProperties connProps;
	private TerminalPreferences preferences;
	private GridBagLayout layout = null;
	private static ResourceBundle myResources = null;
	public static final String COPYRIGHT = "5724-J07 (C) Copyright Example Corp. 2004, 2007 All rights reserved."; 

	public TerminalPanel() {
		// A null argument makes the other constructor build a default Terminal.
		this(null);
	}

	/**
	 * Constructors for the TerminalPanel constructor. One of these
	 * constructors gets called every time when a new tab(terminal) is
	 * created.
	 * 
	 * @param cp the connection properties that control the parameters of the
	 *           3270 bean object
	 */
	public TerminalPanel(ConnectionProperties cp) {
		// Call the constructor in the super class.
		super();
		// Get the resource bundle for localization.
		myResources = FteUtils.getResourceBundle();
		layout = new GridBagLayout();
		setLayout(layout);
		GridBagConstraints gbc = new GridBagConstraints();
		// Make sure the terminal can grow and shrink.
		gbc.weighty = 1.0;
		gbc.weightx = 1.0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.BOTH;
		// After this block terminal is never null, because a vetoed property set also falls back
		// to a default Terminal.
		if (cp == null)
			terminal = new Terminal();
		else {
			// Create the terminal from the given connection properties.
			try {
				terminal = new Terminal(cp);
			} catch (PropertyVetoException e) {
				// Fall back to a default terminal if the properties are rejected.
				terminal = new Terminal();
			}
		}

		layout.setConstraints(terminal, gbc);
		this.add(terminal); // Add the terminal bean object to the panel.
		terminal.addFocusListener(this);
		// The remap and file transfer objects are static and shared by all panels, so each new
		// panel registers its terminal on the same instances.
		terminal.addKeyListener(MainTerminalPanel.myKeyRemap);
		MainTerminalPanel.myKeyRemap.addSendKeyListener(terminal);
		terminal.addCommListener(MainTerminalPanel.fileXfer);
		terminal.addScreenMouseListener(MainTerminalPanel.myColorRemap);
		MainTerminalPanel.myColorRemap.addColorRemapListener(terminal);
		Environment.createEnvironment();
		gbc = new GridBagConstraints();
		gbc.weightx = 1.0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		keyPad = new KeyPad();
		layout.setConstraints(keyPad, gbc);
		keyPad.addSendKeyListener(terminal);
		// The terminal receives the keys itself. The panel listens only to move focus back to the
		// terminal after a key pad press.
		keyPad.addSendKeyListener(this);
		this.add(keyPad); // Add the key pad bean object to the panel.
	}

	/**
	 * Returns the Terminal bean object for the panel.
	 */
	public Terminal getTerminal() {
		return terminal;
	}

	// Request focus on the terminal 3270 bean.
	@Override
	public void requestFocus() {
		terminal.requestFocus();
	}

	/**
	 * Connects the terminal session and, on success, creates and starts the
	 * sync thread.
	 * 
	 * The method is synchronized so that the synchronized isReady() method
	 * cannot be called while the connection is being made.
	 */
	public synchronized void connect() throws PropertyVetoException {
		// Tracing is turned on only when the system property ftedebug is true. It is set before
		// setProperties so that setProperties applies it. connProps must already have been set
		// through setConnProps.
		if (Boolean.getBoolean("ftedebug")) {
		    BeanTrace.addTraceListener(new RASTrace());
		    connProps.setProperty("SESSION_TRACE", ECLSession.SESSION_TRACE_TRANSPORT);
		}

		// Apply the connection properties to the terminal.
		getTerminal().setProperties(connProps);

		// Both listeners are detached before the old key pad is dropped, so it can no longer drive
		// the terminal or this panel.
		keyPad.removeSendKeyListener(this);
		keyPad.removeSendKeyListener(terminal);
		this.remove(keyPad);
		keyPad = new KeyPad(connProps);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weightx = 1.0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		layout.setConstraints(keyPad, gbc);
		keyPad.addSendKeyListener(terminal);
		keyPad.addSendKeyListener(this);
		this.add(keyPad); // Add the key pad bean object to the panel.

		// Start the session.
		if (!connProps.getSSL())
			getTerminal().startCommunication();

		// Start blocking when SSL is enabled
		else {
			long delay = 30;
			// Exceptions are only printed here. Whether the connection worked is decided by the
			// isCommStarted check below.
			try {
				getTerminal().startCommunicationWithBlocking(delay);
			} catch (ECLErr e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Bean got trouble making connections.
		if (!getTerminal().getSession().isCommStarted()) {
			JOptionPane.showMessageDialog(this, myResources
					.getString("connection.error.desc"), myResources
					.getString("connection.error.title"),
					JOptionPane.ERROR_MESSAGE);

			getTerminal().stopCommunication();
			connected = false;

			// Connection established.
		} else {
			connected = true;

			/*
			 * Instantiate a sync object according to the connection properties.
			 */
			sync = SyncFactory.getSync(connProps, getTerminal().getECLSession(), preferences);

			// Add listeners to the beans.
			getTerminal().addOIAListener(sync);
			// The sync gets OIA, PS and send-key events, and all of them are registered before its
			// thread starts.
			getTerminal().getECLSession().GetPS().RegisterPSEvent(sync);
			getTerminal().addSendKeyListener(sync);

			// Run the sync object on its own thread.
		    syncThread = new Thread(sync);
			syncThread.start();
		}
	}

	/**
	 * Disconnects a terminal session synchronously.
	 * 
	 * Also stops the stored sync object and removes it as a listener.
	 */
	public synchronized void disconnect() {
		// Communication is stopped before the sync. Clearing sync and syncThread makes isReady
		// return 2 again.
		getTerminal().stopCommunication();
		connected = false;
		if (sync != null)
			sync.stop();
		getTerminal().getECLSession().GetPS().UnregisterPSEvent(sync);
		getTerminal().removeOIAListener(sync);
		getTerminal().removeSendKeyListener(sync);
		sync = null;
		syncThread = null;
	}

	/**
	 * Getter method for the instance variable connProps.
	 */
	public ConnectionProperties getConnProps() {
		return connProps;
	}

	/**
	 * Setter method for the instance variable connProps.
	 * 
	 * @param connProps
	 *            the ConnectionProperties object to set
	 */
	public void setConnProps(ConnectionProperties connProps) {
		this.connProps = connProps;
	}

	/**
	 * Calls the isReady() method of the sync object, or returns 2 if there is
	 * no running sync.
	 */
	public synchronized int isReady() {
		// Returns 2 until connect has created and started a sync, and again after disconnect.
		if (sync == null || syncThread == null)
			return 2;
		else
			return sync.isReady();
	}

	/**
	 * Getter method for the instance variable connected.
	 */
	public boolean isConnected() {
		return connected;
	}

	/**
	 * Getter method for the instance variable preferences.
	 */
	public TerminalPreferences getPreferences() {
		return preferences;
	}

	/**
	 * Setter method for the instance variable preferences
	 * 
	 * @param preferences
	 *            the TerminalPreferences object to set
	 */
	public void setPreferences(TerminalPreferences preferences) {
		this.preferences = preferences;
	}

	/**
	 * A terminal 3270 bean gained focus.
	 * 
	 * @param event
	 *            the FocusEvent object generated when a terminal 3270 bean gained
	 *            focus
	 */
	@Override
	public void focusGained(FocusEvent event) {
		terminalFocusOwner = true;
	}

	/**
	 * A terminal 3270 bean lost focus.
	 * 
	 * @param event
	 *            the FocusEvent object generated when a terminal 3270 bean lost
	 *            focus
	 */
	@Override
	public void focusLost(FocusEvent event) {
		terminalFocusOwner = false;
	}

	/**
	 * Returns the flag terminalFocusOwner.
	 */
	public boolean isTerminalFocusOwner() {
		return terminalFocusOwner;
	}

	/**
	 * A key pad bean object sent the sendKeyEvent. The terminal bean is
	 * registered as a listener on the key pad too, so it receives the keys
	 * itself. Here we just have to move focus back to the terminal.
	 * 
	 * @param event
	 *            the object generated when a key pad bean object sent the event,
	 *            which contains a string of keys to be sent
	 */
	public void sendKeys(SendKeyEvent event) {
		// The "[dbcsinp]" key string leaves focus where it is. Every other key pad string returns
		// focus to the terminal.
		if (!event.getKeys().equals("[dbcsinp]"))
			this.requestFocus();
	}

	/**
	 * To print out the current screen to the local printer.
	 */
	public void printScreen() {
		terminal.printScreen();
	}

}
