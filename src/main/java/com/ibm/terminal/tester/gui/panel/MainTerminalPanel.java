package com.ibm.terminal.tester.gui.panel;

import com.ibm.eNetwork.beans.HOD.ColorRemap;
import com.ibm.eNetwork.beans.HOD.FileTransfer;
import com.ibm.eNetwork.beans.HOD.HODPanelBean;
import com.ibm.eNetwork.beans.HOD.KeyRemap;
import com.ibm.eNetwork.beans.HOD.Session;
import com.ibm.terminal.tester.common.help.TerminalHelp;
import com.ibm.terminal.tester.common.properties.ConnectionProperties;
import com.ibm.terminal.tester.common.properties.TerminalPreferences;
import com.ibm.terminal.tester.common.service.FteUtils;
import com.ibm.terminal.tester.gui.dialog.CertificateSaveDialog;
import com.ibm.terminal.tester.gui.dialog.ConnectionDetailsDialog;
import com.ibm.terminal.tester.gui.dialog.PreferenceDialog;
import com.ibm.terminal.tester.gui.misc.Access;
import com.ibm.terminal.tester.gui.misc.ExtensionFileFilter;
import com.ibm.terminal.tester.gui.misc.MnemonicParser;
import com.ibm.terminal.tester.gui.misc.TerminalTesterMenuBar;
import com.ibm.terminal.tester.gui.misc.TerminalTesterToolBar;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeSet;

import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A Panel that contains:
 * <ul>
 * <li> Connection Configuration combo Box
 * <li> ConnectionPanel
 * <li> TerminalPanel
 * </ul>
 * <P>
 * 
 * This is the main visual interface for editing the connection properties
 * (host, port, LU, WS, etc), controlling the connect/disconnect operations and
 * showing the resulting terminal session.
 * <p>
 * 
 */

public class MainTerminalPanel extends JPanel implements ActionListener,
		ItemListener, PropertyChangeListener, WindowListener {

	// instance data
	private JSplitPane splitPane;

	private GridBagPanel topPanel;

	private JLabel lConnConfig;

	private JComboBox comboConnConfig;

	private JButton bDetails;

	private BasicConnectionPanel basicPanel;

	private TerminalPanel bottomPanel;

	private PreferenceDialog dialogPrefs;

	private static TFrame frame;

	private TerminalTesterMenuBar menuBar;

	private TerminalTesterToolBar toolBar;

	private JFileChooser jFileChooser;

	private ConnectionProperties currentConnProp;

	private ConnectionDetailsDialog dialogConnDetails;

	/**
	 * Orders connection files for the combo: files directly in the preferred folder sort before
	 * all others, and each group sorts by path. Only the sign of 100 and -100 matters. If the
	 * folder preference cannot be read, it falls back to plain string order. The TreeSet treats a
	 * zero result as a duplicate, so equal paths collapse to one entry.
	 */
	private class ConnFileComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			String str1 = (String) o1;
			String str2 = (String) o2;
			File file1 = new File(str1);
			File file2 = new File(str2);
			File defDir = null;
			try {
				defDir = new File(dialogPrefs
						.getUserProperty(TerminalPreferences.FOLDER));
			} catch (Exception e) {
				return str1.compareTo(str2);
			}
			if (file1.getParentFile().equals(defDir)) {
				if (file2.getParentFile().equals(defDir)) {
					return file1.getPath().compareTo(file2.getPath());
				} else {
					return -100;
				}
			} else {
				if (file2.getParentFile().equals(defDir)) {
					return 100;
				} else {
					return file1.getPath().compareTo(file2.getPath());
				}
			}
		}
	};

	private boolean bHasChanged = false; // flag to indicate that the
											// current ConnectionProperties
											// 'file' has changed

	private File currentFile = null; // the current ConnectionProperties file

	private TreeSet connFiles = null;

	private JButton javaHelpButton = null;

	// HOD Beans - KeyRemap and FileTransfer
	public static KeyRemap myKeyRemap;

	public static Properties krProperties;

	private String dftFolder = System.getProperty("user.home");

	private File krFile;

	private String krFileName;

	private FileInputStream krInStr;

	private FileOutputStream krOutStr;

	private GridBagPanel krPanel;

	private JDialog krDialog;

	private ConnectionProperties oldcp = null;

	public static FileTransfer fileXfer;

	// HOD Beans ColorRemap
	public static ColorRemap myColorRemap;

	// global Locale and ResourceBundle
	private static ResourceBundle myResources = FteUtils.getResourceBundle();

	// set look and feel to the LAF for the platform
	private String lafClassName = UIManager.getSystemLookAndFeelClassName();

	public static final String COPYRIGHT = "5724-J07 (C) Copyright IBM Corp. 2004, 2008 All rights reserved.";

	/**
	 * Expects the static frame to be assigned already, as main does, because the menu bar and root
	 * pane key bindings are installed on it here. The look and feel is set before any component is
	 * built so that every component picks it up.
	 */
	public MainTerminalPanel() {
		super();

		try {
			// get the Look and Feel for the OS/platform
			lafClassName = UIManager.getSystemLookAndFeelClassName();

			// set the UI for the system so the look is standard for the OS
			UIManager.setLookAndFeel(lafClassName);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// setup HOD Beans
		fileXfer = new FileTransfer();
		myColorRemap = new ColorRemap();
		myKeyRemap = new KeyRemap();

		// this main panel..
		setLayout(new BorderLayout());

		// build the top menu
		menuBar = new TerminalTesterMenuBar(this);
		toolBar = new TerminalTesterToolBar(this);

		// add toolbar and menubar
		frame.setJMenuBar(menuBar);
		add(toolBar, BorderLayout.NORTH);

		// initial ConnectionProperties object
		currentConnProp = new ConnectionProperties();
		currentConnProp.addPropertyChangeListener(this);

		// pack the content..
		topPanel = new GridBagPanel();

		lConnConfig = new JLabel(myResources.getString("CONNECTION_CONFIG"),
				JLabel.LEFT);
		// Must come before initComboConnConfig, which reads the folder and recent-file preferences
		// from this dialog.
		dialogPrefs = new PreferenceDialog(frame);

		comboConnConfig = new JComboBox();
		initComboConnConfig();
		comboConnConfig.setEnabled(true);
		lConnConfig.setLabelFor(comboConnConfig);

		bDetails = new JButton(MnemonicParser.getComponentText(myResources
				.getString("BUTTON_ADVANCED")));
		bDetails.setMnemonic(MnemonicParser.getComponentMnemonic(myResources
				.getString("BUTTON_ADVANCED")));
		bDetails.addActionListener(this);
		bDetails.setEnabled(true);

		JButton helpButton = new JButton(MnemonicParser
				.getComponentText(myResources.getString("BUTTON_HELP")));

		helpButton.setMnemonic(MnemonicParser.getComponentMnemonic(myResources
				.getString("BUTTON_HELP")));

		helpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openHelp("/com.ibm.test.terminal.docs/topics/txmlrft0013.html", MainTerminalPanel.this);
			}
		});

		helpButton.setEnabled(true);
		javaHelpButton = helpButton;

		basicPanel = new BasicConnectionPanel(currentConnProp);

		// ConnectionPanel
		topPanel.setGBCinsets(5, 5, 5, 5); // top, left, bottom, right

		topPanel.setGBC(GridBagConstraints.WEST, 0, 0, 0, 1, 1, 0, 0);
		topPanel.addComponent(lConnConfig);
		topPanel.setGBC(GridBagConstraints.WEST, 2, 1, 0, 1, 0, 1, 0);
		topPanel.addComponent(comboConnConfig);

		// basic connection panel
		topPanel.setGBC(GridBagConstraints.WEST, 1, 0, 1, 1, 0, 1, 1);
		topPanel.addComponent(basicPanel);

		// buttons at bottom of top panel
		topPanel.setGBC(GridBagConstraints.EAST, 0, 1, 2, 1, -1, 1, 0);
		topPanel.addComponent(bDetails);
		topPanel.setGBC(GridBagConstraints.EAST, 0, 2, 2, 1, 0, 0, 0);
		topPanel.addComponent(helpButton);

		// pack the bottom panel
		bottomPanel = new TerminalPanel();
		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, topPanel,
				bottomPanel);
		splitPane.setOneTouchExpandable(true);
		// 275 matches the top panel's preferred height. With resize weight 0, all extra height
		// goes to the terminal.
		splitPane.setDividerLocation(275); // preferred vertical height for the
		splitPane.setDividerSize(10); // set to fixed
		splitPane.setResizeWeight(0); // top divider location

		topPanel.setMinimumSize(new Dimension(520, 275));
		bottomPanel.setMinimumSize(new Dimension(520, 400));
		topPanel.setPreferredSize(new Dimension(520, 275));
		bottomPanel.setPreferredSize(new Dimension(520, 400));

		// Condition 1 is WHEN_ANCESTOR_OF_FOCUSED_COMPONENT. Removing these default JSplitPane
		// bindings (F6 focus toggle, F8 divider resize, arrow keys moving the divider) lets the
		// keystrokes reach the terminal while it has focus.
		InputMap iMap = SwingUtilities.getUIInputMap(splitPane, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// Effectively disable F6, F8, the keypad arrow keys and the
		// arrow keys for splitPane...
		iMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0, false));
		iMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0, false));
		iMap
				.remove(KeyStroke
						.getKeyStroke(KeyEvent.VK_KP_DOWN, 0, false /* released */));
		iMap
				.remove(KeyStroke
						.getKeyStroke(KeyEvent.VK_KP_UP, 0, false));
		iMap.remove(KeyStroke
				.getKeyStroke(KeyEvent.VK_KP_LEFT, 0, false));
		iMap
				.remove(KeyStroke.getKeyStroke(KeyEvent.VK_KP_RIGHT, 0, false));
		iMap.remove(KeyStroke
				.getKeyStroke(KeyEvent.VK_DOWN, 0, false));
		iMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0, false));
		iMap.remove(KeyStroke
				.getKeyStroke(KeyEvent.VK_LEFT, 0, false));
		iMap.remove(KeyStroke
				.getKeyStroke(KeyEvent.VK_RIGHT, 0, false));
		SwingUtilities.replaceUIInputMap(splitPane, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, iMap);

		// Condition 2 is WHEN_IN_FOCUSED_WINDOW, so pressing Alt triggers the "repaint" action key
		// wherever focus is inside the frame.
		frame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ALT, InputEvent.ALT_MASK,
						false), "repaint");

		add(splitPane);

		Access.setAccessibleDescription(comboConnConfig, "ACCESS_CONN_CONFIG");
		Access.setAccessibleDescription(bDetails, "ACCESS_DETAILS");

		// set the accessible name for the Main Terminal Panel
		getAccessibleContext().setAccessibleName(
				myResources.getString("ACCESS_NAME_MAIN_TERM_PANEL"));

		bottomPanel.setPreferences(dialogPrefs.getUserProperties());

		fixButtonState(false);
	}

	/**
	 * @brief initialize combo to be a list of the most recent files
	 * 
	 */
	private void initComboConnConfig() {
		// Rebuilds the list from up to ten recent entries ("file0" to "file9"), skipping any that
		// no longer exist, and then adds every matching file in the preferred folder by canonical
		// path. Ending with index -1 leaves nothing selected, so no file is loaded at startup.
		if (connFiles == null) {
			connFiles = new TreeSet(new ConnFileComparator());
		} else {
			connFiles.clear();
		}
		for (int i = 0; i < 10; i++) {
			String file = dialogPrefs.getUserProperty("file" + i); //$NON-NLS-1$
			if ((file != null) && (new File(file).exists())) {
				connFiles.add(file);
			}
		}
		File dir = new File(dialogPrefs
				.getUserProperty(TerminalPreferences.FOLDER));
		if (dir.isDirectory()) {
			File[] children = dir.listFiles(new ExtensionFileFilter("extension")); //$NON-NLS-1$
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					if (children[i].isFile()) {
						try {
							String file = children[i].getCanonicalPath();
							if (!connFiles.contains(file)) {
								connFiles.add(file);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		populateCombo();
		comboConnConfig.setSelectedIndex(-1);
	}

	public void actionPerformed(ActionEvent event) {
		// managed via ActionListener
		if (event.getActionCommand().equals("Preferences")) //$NON-NLS-1$
		{
			// launch a PreferencesDialog
			Component c = this;
			// Walks up to the enclosing JFrame to use as the dialog owner. If there is none, null
			// is passed.
			while (!(c instanceof JFrame) && (c != null)) {
				c = c.getParent();
			}
			dialogPrefs = new PreferenceDialog((JFrame) c);
			dialogPrefs.setLocationRelativeTo(this);
			dialogPrefs.setResizable(true);
			dialogPrefs.setVisible(true);
			bottomPanel.setPreferences(dialogPrefs.getUserProperties());
			initComboConnConfig();
			dialogPrefs.dispose();
		} else if (event.getSource().equals(bDetails))
		// button click for ConnectionDetails
		{
			// launch a ConnectionDetailsDialog
			Component c = this;
			while (!(c instanceof JFrame) && (c != null)) {
				c = c.getParent();
			}
			dialogConnDetails = new ConnectionDetailsDialog((JFrame) c);

			// The listener is detached while the dialog edits the properties, so dialog changes do
			// not mark the file dirty on their own. A return value of 0 is taken as acceptance:
			// the returned properties become current and the file is marked changed. The call after the if then
			// attaches the listener to whichever object is current.
			currentConnProp.removePropertyChangeListener(this);
			dialogConnDetails.setClonedConnProps(currentConnProp);
			dialogConnDetails.setLocationRelativeTo(this);
			dialogConnDetails.setResizable(true);
			dialogConnDetails.setVisible(true);
			if (dialogConnDetails.getReturnValue() == 0) {
				bHasChanged = true;
				currentConnProp = dialogConnDetails.getClonedConnProps();
				basicPanel.setConnProp(currentConnProp);
			}
			currentConnProp.addPropertyChangeListener(this);
			dialogConnDetails.dispose();
		} else if (event.getActionCommand().equals("Connect")) //$NON-NLS-1$
		{

			// Checks run in this order: host or port unset (port -1 means unset), then port range
			// 1 to 65535, then LU pool, then workstation ID. The first failure shows a message and
			// aborts Connect.
			if ((currentConnProp.getHost() == null)
					|| (currentConnProp.getHost().equals(""))  || (currentConnProp.getPort() == -1)) {
				JOptionPane.showMessageDialog(this, myResources
						.getString("connection.error.nohostport"), //$NON-NLS-1$
						myResources.getString("connection.error.title"), //$NON-NLS-1$
						JOptionPane.ERROR_MESSAGE);
				if (currentConnProp.getPort() == -1) {
					basicPanel.getTfPort().requestFocus();
				} else {
					basicPanel.requestFocus();
				}
				return;
			} else if ((currentConnProp.getPort() <= 0)
					|| (currentConnProp.getPort() > 65535)) {
				JOptionPane.showMessageDialog(this, myResources
						.getString("connection.error.portrange"), //$NON-NLS-1$
						myResources.getString("connection.error.title"), //$NON-NLS-1$
						JOptionPane.ERROR_MESSAGE);
				basicPanel.getTfPort().requestFocus();
				return;
			} else if (!com.ibm.eNetwork.beans.HOD.Session
					.isValidLUName(currentConnProp.getLUPool())) {
				JOptionPane
						.showMessageDialog(
								this,
								myResources
										.getString("connection.error.desc"), //$NON-NLS-1$
								myResources
										.getString("connection.error.title"), //$NON-NLS-1$
								JOptionPane.ERROR_MESSAGE);
				basicPanel.getTfPort().requestFocus();
				return;
			} else if (!com.ibm.eNetwork.beans.HOD.Session
					.isValidWorkstationID(currentConnProp.getWorkstationID())) {
				JOptionPane
						.showMessageDialog(
								this,
								myResources
										.getString("connection.error.desc"), //$NON-NLS-1$
								myResources
										.getString("connection.error.title"), //$NON-NLS-1$
								JOptionPane.ERROR_MESSAGE);

				basicPanel.getTfPort().requestFocus();
				return;
			}

			if (currentConnProp.getCustomized()) {
				if ((currentConnProp.getAltScreenSize() == null)
						|| (currentConnProp.getAltScreenSize().equals(""))) {
					JOptionPane
							.showMessageDialog(
									this,
									myResources
											.getString("screen.error.missingnum"), //$NON-NLS-1$
									myResources
											.getString("screen.error.title"), //$NON-NLS-1$
									JOptionPane.ERROR_MESSAGE);
					return;
				}

				// check that the dimensions are valid - should look like 123x456
				// or 123X456 (spaces okay)
				String altScreenSize = currentConnProp.getAltScreenSize();
				// Whole-string match: one to three digits, optional spaces, x or X, then one to
				// three digits. For example "24x80" and "132 X 27" pass, while "1000x80" and "24x"
				// fail.
				String regex = "(\\d){1,3}(\\s)*[xX](\\s)*(\\d){1,3}"; //$NON-NLS-1$
				if (!(altScreenSize.matches(regex))) {
					JOptionPane.showMessageDialog(this, myResources
							.getString("screen.error.badnum"), //$NON-NLS-1$
							myResources.getString("screen.error.title"), //$NON-NLS-1$
							JOptionPane.ERROR_MESSAGE);
					return;
				} else {
					currentConnProp.setAltScreenSize(altScreenSize);
				}
			}

			// Buttons switch to connected before the attempt. The check after connect() switches
			// them back if no connection resulted, including after a veto.
			fixButtonState(true);
			// For SSH, the previous snapshot is replaced by a fresh placeholder with VT_ID
			// "vt4420". The terminal-type comparison below then runs against this placeholder
			// rather than against the last connection's settings.
			if ((currentConnProp.getSecurityProtocol() != null)
					&& (currentConnProp.getSecurityProtocol().equals("SESSION_PROTOCOL_SSH"))) {
				oldcp = new ConnectionProperties();
				oldcp.setVT_ID("vt4420");
				oldcp.setSessionType(ConnectionProperties.VT);
			}
			//for the VT 
			if ((oldcp != null)
					&& (oldcp.getSessionType() == ConnectionProperties.VT)
					&& (currentConnProp.getSessionType() == ConnectionProperties.VT)
					&& ((!(oldcp.getVT_ID()
							.equals(currentConnProp.getVT_ID())))
							|| (!(oldcp.getVTID()
									.equals(currentConnProp.getVTID())))))

			{

				// Preferences and sizes are copied off the old panel before it is replaced,
				// because the new panel starts without them. setBottomComponent swaps it into the
				// split pane.
				TerminalPreferences tp = new TerminalPreferences(bottomPanel
						.getPreferences());
				Dimension ms = new Dimension(bottomPanel.getMinimumSize());
				Dimension ps = new Dimension(bottomPanel.getPreferredSize());
				bottomPanel = new TerminalPanel(currentConnProp);
				bottomPanel.setPreferences(tp);
				bottomPanel.setMinimumSize(ms);
				bottomPanel.setPreferredSize(ps);
				splitPane.setBottomComponent(bottomPanel);
			}
			bottomPanel.setConnProps(currentConnProp);

			// Snapshot of the settings handed to the panel, taken before connecting, so the next
			// Connect can detect a terminal-type change. It is kept as a separate clone so that
			// later edits to currentConnProp do not alter it.
			if (bottomPanel.getConnProps() == null) {
				oldcp = null;
			} else {
				oldcp = (ConnectionProperties) bottomPanel.getConnProps()
						.clone();
			}

			// A veto only offers to undo the vetoed property and refresh the basic panel. The
			// connection is not retried.
			try {
				bottomPanel.connect();
			} catch (PropertyVetoException e) {
				// prompt user to agree to revert the vetoed property

				Object[] args = { e.getPropertyChangeEvent().getPropertyName() };
				int retVal = JOptionPane
						.showConfirmDialog(
								this,
								MessageFormat.format(myResources
										.getString("error.revert.error"), //$NON-NLS-1$
										args),
								myResources
										.getString("error.revert.title"), //$NON-NLS-1$
								JOptionPane.OK_CANCEL_OPTION,
								JOptionPane.ERROR_MESSAGE);
				if (retVal == JOptionPane.OK_OPTION) {
					currentConnProp.undoPropertyChangeEvent(e
							.getPropertyChangeEvent());
					basicPanel.setConnProp(currentConnProp);
				}
			}
			if (!bottomPanel.isConnected())
			{
				fixButtonState(false);
			} else {

				// setup HOD Beans: the new bean takes the old one's place in the toolbar and
				// follows the terminal's connection
				FileTransfer oldXfer = fileXfer;
				fileXfer = new FileTransfer();
				fileXfer.setButtonTextVisible(false);
				toolBar.add(fileXfer, toolBar.getComponentIndex(oldXfer));
				toolBar.remove(oldXfer);
				toolBar.revalidate();
				bottomPanel.getTerminal().addCommListener(fileXfer);
			}
		} else if (event.getActionCommand().equals("Disconnect")) //$NON-NLS-1$
		{
			bottomPanel.disconnect();
			fixButtonState(false); //make sure the UI's in synch, especially important
                        		       //when disconnect is called by "Disconnect" menu
			disposeHODBeans();
		} else if (event.getActionCommand().equals("Open")) //$NON-NLS-1$
		{
			loadFile(true, null);
		} else if (event.getActionCommand().equals("Save")) //$NON-NLS-1$
		{
			if (currentFile != null) {
				storeFile(false); // save directly to current file
			} else {
				storeFile(true); // new file, so get filename
			}
		} else if (event.getActionCommand().equals("Save As")) //$NON-NLS-1$
		{
			storeFile(true); // save to new file
		} else if (event.getActionCommand().equals("New")) //$NON-NLS-1$
		{
			newFile();
		} else if (event.getActionCommand().equals("Exit")) //$NON-NLS-1$
		{
			// System.exit does not fire windowClosing, so the window size is saved explicitly
			// here.
			bottomPanel.getTerminal().stopCommunication();

			saveWindowSize();

			System.exit(0);
		} else if (event.getActionCommand().equals("Help")) //$NON-NLS-1$
		{
            
			openHelp("/com.ibm.test.terminal.docs/topics/cxmlrft0001.html", this);
		} else if (event.getActionCommand().equals("KeyRemap")) //$NON-NLS-1$
		{
			try {
				// KeyRemap takes the session type as a decimal string.
				myKeyRemap.setSessionType(
						new Integer(basicPanel.getConnProp().getSessionType())
								.toString()
				);
			} catch (PropertyVetoException pve) {
				pve.printStackTrace();
			}

			showHODBeanDialog(myResources.getString("menu.keyremap.desc"), myKeyRemap); //$NON-NLS-1$
			bottomPanel.getTerminal().requestFocus();

		} else if (event.getActionCommand().equals("ColorRemap")) //$NON-NLS-1$
		{
			Properties p = new Properties();
			p.put("sessionType", //$NON-NLS-1$
					new Integer(basicPanel.getConnProp().getSessionType())
							.toString());

			try {
				// A new ColorRemap bean is built each time. It is hooked to the terminal in both
				// directions: the terminal sends mouse events to it, and it notifies the terminal
				// of remaps.
				myColorRemap = new ColorRemap(p);
				bottomPanel.getTerminal().addScreenMouseListener(myColorRemap); // for
				// mouse detection
				myColorRemap.addColorRemapListener(bottomPanel.getTerminal());
			} catch (PropertyVetoException pve) {
				pve.printStackTrace();
			}

			showHODBeanDialog(myResources.getString("menu.colorRemap.desc"), myColorRemap); //$NON-NLS-1$

		} else if (event.getActionCommand().equals("PrintScreen")) //$NON-NLS-1$
		{
			bottomPanel.printScreen();
		}
		//bring up the dialog that has a menu option to save the certs
		else if (event.getActionCommand().equals("security")){
			Component c = this;
			while (!(c instanceof JFrame) && (c != null)) {
				c = c.getParent();
			}
			JDialog securityDialog = new com.ibm.terminal.tester.gui.dialog.CertificateSaveDialog((JFrame) c, currentConnProp);
			securityDialog.dispose();
		}
	}

	/**
	 * 
	 * @param host
	 * @return boolean
	 * @todo deal with valid IP address or host name. Currently, just returns true.
	 */
	private boolean isValidHost(String host) {
		boolean isValid = true;
		return isValid;
	}

	/**
	 * Only SELECTED events load a file; deselection events are ignored. The item is a display
	 * string (a bare name for files in the preferred folder, otherwise the full path), which
	 * loadFile resolves.
	 */
	public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
			loadFile(false, (String) comboConnConfig.getSelectedItem());
		}
	}

	public void propertyChange(PropertyChangeEvent e) {
		bHasChanged = true;
	}

	/**
	 * The HOD Bean cleanup code calls fileXfer.dispose() to disconnect the file transfer bean.
	 */
	public void disposeHODBeans() {
		// cleanup HOD Beans
		fileXfer.dispose();
	}

	/**
	 * main method to run the application.
	 * 
	 * @param argv[] command line options
	 */
	public static void main(String argv[]) throws Exception {

		// setup table entries based on locale
		frame = new TFrame(myResources.getString("title"));

		// DISPOSE_ON_CLOSE leads to windowClosed, which exits. windowClosing runs first and saves
		// the window size.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		// add the panel and center it
		MainTerminalPanel mtp = new MainTerminalPanel();
		frame.getContentPane().add(mtp, BorderLayout.CENTER);

		// set the ICON for the application
		try {
			frame.setIconImage(new ImageIcon(MainTerminalPanel.class
					.getResource("/icons/terminal.gif"))
					.getImage());
		} catch (Exception e) {
			// ignore any exception, simply leave the icon blank
		}

		// size it based on contents
		frame.pack();

		// now check the Preferences for a saved size
		Dimension size = frame.getSize();
		// dftSize refers to the same Dimension as size, so a missing or unparseable preference
		// leaves the packed value in place. For example, a saved width of "1024" with no saved
		// height gives 1024 by the packed height.
		Dimension dftSize = size;

		try {
			size
					.setSize(
							Integer
									.parseInt(mtp.dialogPrefs
											.getUserProperty(TerminalPreferences.FRAME_WIDTH)),
							size.height);
		} catch (NumberFormatException e) {
			size.setSize(dftSize.width, size.height);
		}
		try {
			size
					.setSize(
							size.width,
							Integer
									.parseInt(mtp.dialogPrefs
											.getUserProperty(TerminalPreferences.FRAME_HEIGHT)));
		} catch (NumberFormatException e) {
			size.setSize(size.width, dftSize.height);
		}

		// use the size
		frame.setSize(size);

		// set visible
		frame.setVisible(true);

		// set focus to the basic connection panel when first launched
		mtp.basicPanel.requestFocus();

		// Window events reach this panel only from here on, after the frame is shown.
		frame.addWindowListener(mtp);
	}

	private static class InvalidInstallException extends RuntimeException {
		public InvalidInstallException(String message) {
			super(message);
		}
	}

	/**
	 * if the userChooser flag is true, then a fileChooser will be shown. Else
	 * the fileName will be used directly
	 */
	private void loadFile(boolean userChooser, String fileName) {
		File file = null;
		if ((fileName != null) && !(fileName.equals(""))) { //$NON-NLS-1$
			file = new File(fileName);
		}

		FileInputStream inFile = null;
		// prompt to save and return if chosen
		if (saveUnSavedWorkOption() == 2) {
			try {
				if (currentFile != null) {
					addFileToConnPropsCombo(currentFile.getCanonicalPath());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			return;
		}

		if (userChooser) {
			initJFileChooser(new File(dialogPrefs
					.getUserProperty(TerminalPreferences.FOLDER)),
					"extension");
			// -1 means ask again. A file that cannot be opened shows an error and reopens the
			// chooser, and Cancel returns without changing anything.
			int returnVal = -1; // will continue to showOpenDialog until a
			// file can be opened or the user cancels
			while (returnVal == -1) {
				returnVal = jFileChooser.showOpenDialog(this);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					file = jFileChooser.getSelectedFile();
				} else if (returnVal == JFileChooser.CANCEL_OPTION) {
					return;
				}
				try {
					inFile = new FileInputStream(file);
				} catch (FileNotFoundException e) {
					JOptionPane.showMessageDialog(this, myResources
							.getString("open.error.nofile"), //$NON-NLS-1$ 
							myResources.getString("open.error.title"), //$NON-NLS-1$
							JOptionPane.ERROR_MESSAGE);
					e.printStackTrace();
					returnVal = -1;
					inFile = null;
				}
			}
		} else {
			// Relative names, which are bare names from the combo, are resolved against the
			// preferred folder.
			if (!file.isAbsolute()) {
				file = new File(dialogPrefs
						.getUserProperty(TerminalPreferences.FOLDER), file
						.getName());
			}
		}

		try {
			// first reload from a new File
			if (inFile == null) {
				// A missing file fails here, before the current properties are replaced.
				inFile = new FileInputStream(file);
			}

			// disconnect any PropertyChangeListeners
			currentConnProp.removePropertyChangeListener(this);
			// create a brand new ConnectionProperties object
			currentConnProp = new ConnectionProperties();
			// load the information
			currentConnProp.load(inFile);
			inFile.close();
			// connect the ConnectionProperty listener
			currentConnProp.addPropertyChangeListener(this);
			basicPanel.setConnProp(currentConnProp);

			currentFile = file;
			bHasChanged = false;
			addFileToConnPropsCombo(file.getCanonicalPath());

			// set the title of the application
			frame.setTitle(myResources.getString("title") + " -- " + file.getName()); //$NON-NLS-1$

		} catch (FileNotFoundException e) {
			// On failure the combo is pointed back at the file still loaded.
			JOptionPane.showMessageDialog(this, myResources
					.getString("open.error.nofile"), //$NON-NLS-1$
					myResources.getString("open.error.title"), //$NON-NLS-1$
					JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			try {
				if (currentFile != null) {
					addFileToConnPropsCombo(currentFile.getCanonicalPath());
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, myResources
					.getString("open.error.invalid"), //$NON-NLS-1$
					myResources.getString("open.error.title"), //$NON-NLS-1$
					JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			try {
				if (currentFile != null) {
					addFileToConnPropsCombo(currentFile.getCanonicalPath());
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}

		}

	}

	private void newFile() {
		if (saveUnSavedWorkOption() == 2) // Cancel the creation of a new file
		{
			try {
				if (currentFile != null)
				{
					addFileToConnPropsCombo(currentFile.getCanonicalPath());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}

		currentFile = null;
		currentConnProp.removePropertyChangeListener(this);
		currentConnProp = new ConnectionProperties();
		basicPanel.setConnProp(currentConnProp);
		currentConnProp.addPropertyChangeListener(this);
		bHasChanged = false;
		// The item listener is detached so that clearing the selection sends no event into
		// loadFile.
		comboConnConfig.removeItemListener(this);
		comboConnConfig.setSelectedIndex(-1);
		comboConnConfig.addItemListener(this);
		// set the title of the application
		frame.setTitle(myResources.getString("title")); //$NON-NLS-1$
	}

	/**
	 * stores the property list to a filename using a JFileChooser.
	 * 
	 * @param userChooser--indicates
	 *            if a fileChooser dialog will be used
	 */
	private void storeFile(boolean userChooser) {
		// When userChooser is false, currentFile must be non-null. Save passes false only in that
		// case.
		File file = null;
		FileOutputStream outFile = null;

		if (userChooser) { // prompt for a filename
			// The chooser starts on the current file if there is one, otherwise in the preferred
			// folder.
			if (currentFile != null) {
				initJFileChooser(currentFile, "extension");
			} else {
				initJFileChooser(new File(dialogPrefs
						.getUserProperty(TerminalPreferences.FOLDER)),
						"extension");
			}
			int returnVal = -1;
			while (returnVal == -1) {
				returnVal = jFileChooser.showSaveDialog(this);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					file = jFileChooser.getSelectedFile();
					if (userChooser) { // append the extension if missing
						// Appends the extension resource when it is missing, for example "myconn"
						// becomes "myconn" followed by that extension.
						if (!(new ExtensionFileFilter("extension") //$NON-NLS-1$
								.hasExtension(file, myResources
										.getString("extension")))) //$NON-NLS-1$
						{
							file = new File(file.getPath()
									+ myResources.getString("extension")); //$NON-NLS-1$
						}
					}
					try {
						file = file.getCanonicalFile();
						if (file.exists()) {
							returnVal = JOptionPane
									.showConfirmDialog(
											this,
											myResources
													.getString("save.error.overwrite"), //$NON-NLS-1$
											myResources
													.getString("save.error.title"), //$NON-NLS-1$
											JOptionPane.YES_NO_OPTION,
											JOptionPane.WARNING_MESSAGE);
							// Declining the overwrite sets -1 and continues, so the chooser is
							// shown again.
							if (returnVal == JOptionPane.YES_OPTION) {
								returnVal = 0;
							} else {
								returnVal = -1;
								continue;
							}
						}
						outFile = new FileOutputStream(file);
					} catch (FileNotFoundException e) {
						JOptionPane
								.showMessageDialog(
										this,
										myResources
												.getString("save.error.nofile"), //$NON-NLS-1$
										myResources
												.getString("save.error.title"), //$NON-NLS-1$
										JOptionPane.ERROR_MESSAGE);
						returnVal = -1;
						outFile = null;
					} catch (IOException e) {
						JOptionPane
								.showMessageDialog(
										this,
										myResources
												.getString("save.error.invalid"), //$NON-NLS-1$
										myResources
												.getString("save.error.title"), //$NON-NLS-1$
										JOptionPane.ERROR_MESSAGE);
						returnVal = -1;
						outFile = null;
					}
				} else if (returnVal == JFileChooser.CANCEL_OPTION) {
					return;
				}
			}
		} else {
			file = currentFile;
		}
		try {
			if (outFile == null) {
				file = file.getCanonicalFile();
				outFile = new FileOutputStream(file);
			}
			currentConnProp.store(outFile, myResources.getString("file.header")); //$NON-NLS-1$
			// Only a successful store updates the current file, clears the dirty flag, updates the
			// combo and recent list, and sets the title.
			currentFile = file;
			bHasChanged = false;
			addFileToConnPropsCombo(file.getCanonicalPath());

			// set the title of the application
			frame.setTitle(myResources.getString("title") + " -- " + file.getName()); //$NON-NLS-1$

		} catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(this, myResources
					.getString("save.error.nofile"), //$NON-NLS-1$
					myResources.getString("save.error.title"), //$NON-NLS-1$
					JOptionPane.ERROR_MESSAGE);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, myResources
					.getString("save.error.invalid"), //$NON-NLS-1$
					myResources.getString("save.error.title"), //$NON-NLS-1$
					JOptionPane.ERROR_MESSAGE);
		}
	}

	private void populateCombo() {
		// The listener is detached during the rebuild because adding the first item to an empty
		// combo selects it, which would otherwise load that file.
		comboConnConfig.removeItemListener(this);
		comboConnConfig.removeAllItems();
		File defaultDir = new File(dialogPrefs
				.getUserProperty(TerminalPreferences.FOLDER));
		for (Iterator i = connFiles.iterator(); i.hasNext();) {
			File file = new File((String) i.next());
			// Display strings must match those selected in addFileToConnPropsCombo: a bare name
			// inside the preferred folder, otherwise the full path.
			if (file.getParentFile().equals(defaultDir)) {
				comboConnConfig.addItem(file.getName());
			} else {
				comboConnConfig.addItem(file.toString());
			}
		}

		comboConnConfig.addItemListener(this);
	}

	private void addFileToConnPropsCombo(String filename) {
		// An empty or null name just clears the selection.
		if ((filename == null) || filename.equals("")) {
			comboConnConfig.setSelectedIndex(-1);
			return;
		}
		if (connFiles == null) {
			connFiles = new TreeSet(new ConnFileComparator());
		}
		// The combo is rebuilt only when the file is new to the set. The recent list and the
		// preferences file are written on every call.
		if (!connFiles.contains(filename)) {
			connFiles.add(filename);
			populateCombo();
		}
		dialogPrefs.addFileToRecent(filename);
		dialogPrefs.storePrefsToFile();
		// The programmatic selection is made with the listener detached so it does not reload the
		// file.
		comboConnConfig.removeItemListener(this);
		File file = new File(filename);
		if (file.getParentFile().equals(
				new File(dialogPrefs
						.getUserProperty(TerminalPreferences.FOLDER)))) {
			comboConnConfig.setSelectedItem(file.getName());
		} else {
			comboConnConfig.setSelectedItem(file.toString());
		}
		comboConnConfig.addItemListener(this);
	}

	/**
	 * @return int indicating which option is selected for saving work. If not
	 *         the value from the showConfirmDialog().
	 */
	private int saveUnSavedWorkOption() {
		// Returns NO_OPTION when nothing has changed. Otherwise it returns the dialog's answer:
		// YES, NO or CANCEL (2); closing the prompt counts as CANCEL. On YES it saves, going
		// through the chooser when the file is still new; a save that is cancelled or fails
		// counts as CANCEL.
		int iReturn = JOptionPane.NO_OPTION;
		if (bHasChanged) // Ask user if they want to save changes made to this
		// file.
		{
			String arg;
			if (currentFile == null) {
				arg = myResources.getString("newfile"); //$NON-NLS-1$
			} else {
				try {
					arg = currentFile.getCanonicalPath();
				} catch (IOException e) {
					arg = myResources.getString("currentfile"); //$NON-NLS-1$
				}
			}
			Object[] args = { arg };
			String msg = MessageFormat.format(myResources
					.getString("SAVE_CHANGES_MSG"), args); //$NON-NLS-1$

			iReturn = JOptionPane.showConfirmDialog(this, msg, myResources
					.getString("SAVE_CHANGES_TITLE"), //$NON-NLS-1$
					JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE);
			if (iReturn == JOptionPane.YES_OPTION) {
				// if 'newfile' do a saveAs
				storeFile(arg.equals(myResources.getString("newfile")));
				if (bHasChanged) {
					iReturn = JOptionPane.CANCEL_OPTION;
				}
			} else if (iReturn == JOptionPane.CLOSED_OPTION) {
				iReturn = JOptionPane.CANCEL_OPTION;
			}
		}

		return iReturn;
	}

	private void fixButtonState(boolean connected) {
		if (connected) {
			toolBar.getConnectButton().setEnabled(false);
			menuBar.getConnectMenu().setEnabled(false);
			toolBar.getDisconnectButton().setEnabled(true);
			menuBar.getDisconnectMenu().setEnabled(true);

			// Connected: divider 0 collapses the top panel and gives the terminal the full height.
			// Disconnected: the divider returns to the preferred 275.
			splitPane.setDividerLocation(0);
			bottomPanel.requestFocus();
		} else {
			toolBar.getConnectButton().setEnabled(true);
			menuBar.getConnectMenu().setEnabled(true);
			toolBar.getDisconnectButton().setEnabled(false);
			menuBar.getDisconnectMenu().setEnabled(false);
			splitPane.resetToPreferredSizes(); // set to preset position
			basicPanel.requestFocus();
		}
	}

	/**
	 * Initializes the JFileChooser to begin at the given directory or file.
	 */
	private void initJFileChooser(File file, String fileExt) {
		// A fresh chooser each time keeps the filter and start location from carrying over. It
		// starts in the given directory, or preselects the file if it exists; otherwise it uses
		// the chooser's default location.
		jFileChooser = new JFileChooser();
		jFileChooser.setFileFilter(new ExtensionFileFilter(fileExt));
		if (file.isDirectory() && file.exists()) {
			jFileChooser.setCurrentDirectory(file);
		} else if (file.isFile() && file.exists()) {
			jFileChooser.setSelectedFile(file);
		}
	}

	/** Event method which terminates the program when frame is closed. */

	public void windowClosed(WindowEvent windowEvent) {
		System.exit(0);
	}

	public void windowActivated(WindowEvent event) {
	}

	/**
	 * Help shutdown and size saving each have their own try, so a failure in one does not skip the
	 * other.
	 */
	public void windowClosing(WindowEvent event) {
		// ok to stop the helpserver
		try {
			TerminalHelp.stop();
		} catch (Exception thse) {
			thse.printStackTrace();
		}

		// save the Height and Width to the user settings
		try {
			saveWindowSize();
		} catch (Exception swse) {
			swse.printStackTrace();
		}
	}

	public void windowDeactivated(WindowEvent event) {
	}

	public void windowDeiconified(WindowEvent event) {
	}

	public void windowIconified(WindowEvent event) {
	}

	public void windowOpened(WindowEvent event) {
	}

	public PreferenceDialog getDialogPrefs() {
		return dialogPrefs;
	}

	public TerminalTesterMenuBar getMenuBar() {
		return menuBar;
	}

	/**
	 * Writes the width and height that main reads back at the next start, and persists them
	 * immediately.
	 */
	public void saveWindowSize() {
		Dimension size = frame.getSize();

		dialogPrefs.setUserProperty(TerminalPreferences.FRAME_WIDTH, Integer
				.toString(size.width));
		dialogPrefs.setUserProperty(TerminalPreferences.FRAME_HEIGHT, Integer
				.toString(size.height));

		dialogPrefs.storePrefsToFile();

	}

	/**
	 * Display a modal dialog box and set the HOD bean to be in that dialog box.<br>
	 * 
	 * 1) create and configure all local variables<br>
	 * 2) add the HODPanelBean to the Content of the dialog box
	 */
	protected void showHODBeanDialog(String title, HODPanelBean hodBean) {
		JDialog hbDialog = new JDialog(frame, title);
		// The KeyRemap bean is recognised by its title string. krDialog must be assigned before
		// keyRemapSetup, because the Ok and Cancel buttons dispose it.
		if (title.equals(myResources.getString("menu.keyremap.desc"))) {
			KeyRemap krBean = (KeyRemap) hodBean;
			krDialog = hbDialog;
			keyRemapSetup(krBean);
		}

		hbDialog.getContentPane().add(hodBean);
		hbDialog.setResizable(true);
		hbDialog.setModal(true);
		hbDialog.pack();
		centerOnParent(hbDialog);
		// Modal, so this blocks until the dialog closes.
		hbDialog.show(); // show modal and will not reach next line
	}

	/**
	 * keyRemapSetup() configures specific buttons, layout, and function for the KeyRemap HODBean.
	 */
	protected void keyRemapSetup(KeyRemap krBean) {
		krPanel = new GridBagPanel();
		// ######## start to add buttons

		// add a button for loading KeyRemap values from property file
		// add a button for saving KeyRemap values to property file

		krProperties = KeyRemap.defaults();

		// Setup a Load button - loads from property file
		JButton krLoadButton = new JButton(MnemonicParser
				.getComponentText(myResources.getString("BUTTON_LOAD_DOTS"))); //$NON-NLS-1$
		krLoadButton.setActionCommand("Load"); //$NON-NLS-1$
		krLoadButton.setMnemonic(MnemonicParser.getComponentMnemonic(myResources
				.getString("BUTTON_LOAD_DOTS"))); //$NON-NLS-1$
		// Load keeps prompting until a file opens, and Cancel leaves the mapping unchanged. If the
		// bean vetoes the loaded properties, the defaults are applied instead.
		ActionListener krListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				krFile = null;
				krInStr = null;
				initJFileChooser(new File(dialogPrefs
						.getUserProperty(TerminalPreferences.FOLDER)),
						"krextension");
				int returnVal = -1;
				// will continue to showDialog until a file is specified.
				while (returnVal == -1) {
					returnVal = jFileChooser.showDialog(krPanel, "Load"); //$NON-NLS-1$
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						krFile = jFileChooser.getSelectedFile();
					} else if (returnVal == JFileChooser.CANCEL_OPTION) {
						return;
					}
					try {
						krInStr = new FileInputStream(krFile);
					} catch (FileNotFoundException fnfe) {
						JOptionPane.showMessageDialog(krPanel, myResources
								.getString("open.error.nofile"), //$NON-NLS-1$
								myResources.getString("open.error.title"), //$NON-NLS-1$
								JOptionPane.ERROR_MESSAGE);
						fnfe.printStackTrace();
						returnVal = -1;
						krFile = null;
					}
				}

				krProperties = new Properties();
				try {
					krProperties.load(krInStr);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
				try {
					myKeyRemap.setProperties(krProperties);
				} catch (PropertyVetoException e1) {
					try {
						// fall back to the default key mappings
						myKeyRemap.setProperties(KeyRemap.defaults());
					} catch (PropertyVetoException pve) {
						pve.printStackTrace();
					}
				}
			}
		};
		krLoadButton.addActionListener(krListener);
		krLoadButton.setEnabled(true);

		// Setup a Save button - saves to property file
		JButton krSaveButton = new JButton(MnemonicParser
				.getComponentText(myResources.getString("BUTTON_SAVE_DOTS"))); //$NON-NLS-1$
		krSaveButton.setActionCommand("Save"); //$NON-NLS-1$
		krSaveButton.setMnemonic(MnemonicParser.getComponentMnemonic(myResources
				.getString("BUTTON_SAVE_DOTS"))); //$NON-NLS-1$
		krListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				krFile = null;
				krOutStr = null;
				initJFileChooser(new File(dialogPrefs
						.getUserProperty(TerminalPreferences.FOLDER)),
						"krextension");

				// apply() pushes pending edits into the bean before its properties are read for
				// saving.
				myKeyRemap.apply();
				krProperties = myKeyRemap.getProperties();
				int returnVal = -1;
				while (returnVal == -1) {
					returnVal = jFileChooser.showSaveDialog(krPanel);
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						krFile = jFileChooser.getSelectedFile();
						// Appends the key-remap extension resource when it is missing.
						if (!(new ExtensionFileFilter("extension") //$NON-NLS-1$
								.hasExtension(krFile, myResources
										.getString("krextension")))) { //$NON-NLS-1$
							krFile = new File(krFile.getPath()
									+ myResources
											.getString("krextension")); //$NON-NLS-1$
						}
						try {
							krFile = krFile.getCanonicalFile();
							if (krFile.exists()) {
								returnVal = JOptionPane
										.showConfirmDialog(
												krPanel,
												myResources
														.getString("save.error.overwrite"), //$NON-NLS-1$
												myResources
														.getString("save.error.title"), //$NON-NLS-1$
												JOptionPane.YES_NO_OPTION,
												JOptionPane.WARNING_MESSAGE);
								if (returnVal == JOptionPane.YES_OPTION) {
									returnVal = 0;
								} else {
									returnVal = -1;
									continue;
								}
							}
							krOutStr = new FileOutputStream(krFile);
						} catch (FileNotFoundException fnfe) {
							JOptionPane
									.showMessageDialog(
											krPanel,
											myResources
													.getString("save.error.nofile"), //$NON-NLS-1$
											myResources
													.getString("save.error.title"), //$NON-NLS-1$
											JOptionPane.ERROR_MESSAGE);
							returnVal = -1;
							krOutStr = null;
						} catch (IOException ioe) {
							JOptionPane
									.showMessageDialog(
											krPanel,
											myResources
													.getString("save.error.invalid"), //$NON-NLS-1$
											myResources
													.getString("save.error.title"), //$NON-NLS-1$
											JOptionPane.ERROR_MESSAGE);
							returnVal = -1;
							krOutStr = null;
						}
					} else if (returnVal == JFileChooser.CANCEL_OPTION) {
						return;
					}
				}

				krProperties.save(krOutStr, "FTE Keyboard Remap file"); //$NON-NLS-1$
			}
		};
		krSaveButton.addActionListener(krListener);
		krSaveButton.setEnabled(true);

		// Setup an Ok button - close dialog
		JButton krOkButton = new JButton(MnemonicParser
				.getComponentText(myResources.getString("BUTTON_OK"))); //$NON-NLS-1$
		krOkButton.setActionCommand("Ok"); //$NON-NLS-1$
		krOkButton.setMnemonic(MnemonicParser.getComponentMnemonic(myResources
				.getString("BUTTON_OK"))); //$NON-NLS-1$
		krListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				krDialog.dispose();
			}
		};
		krOkButton.addActionListener(krListener);
		krOkButton.setEnabled(true);

		// Setup a Defaults button - restore defaults
		JButton krRestDefButton = new JButton(MnemonicParser
				.getComponentText(myResources.getString("BUTTON_DEFAULTS"))); //$NON-NLS-1$
		krRestDefButton.setActionCommand("Restore Defaults"); //$NON-NLS-1$
		krRestDefButton.setMnemonic(MnemonicParser
				.getComponentMnemonic(myResources
						.getString("BUTTON_DEFAULTS"))); //$NON-NLS-1$
		krListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					myKeyRemap.setProperties(KeyRemap.defaults());
				} catch (PropertyVetoException pve) {
					pve.printStackTrace();
				}
			}
		};
		krRestDefButton.addActionListener(krListener);
		krRestDefButton.setEnabled(true);

		// Setup a Cancel button - restore defaults and close dialog
		JButton krCancelButton = new JButton(MnemonicParser
				.getComponentText(myResources.getString("BUTTON_CANCEL"))); //$NON-NLS-1$
		krCancelButton.setActionCommand("Cancel"); //$NON-NLS-1$
		krCancelButton.setMnemonic(MnemonicParser
				.getComponentMnemonic(myResources.getString("BUTTON_CANCEL"))); //$NON-NLS-1$
		// Cancel restores the default mapping, not the mapping in effect before the dialog opened,
		// and then closes.
		krListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					myKeyRemap.setProperties(KeyRemap.defaults());
				} catch (PropertyVetoException pve) {
					pve.printStackTrace();
				}
				krDialog.dispose();
			}
		};
		krCancelButton.addActionListener(krListener);
		krCancelButton.setEnabled(true);

		// Setup a Help button - open help
		JButton krHelpButton = new JButton(MnemonicParser
				.getComponentText(myResources.getString("BUTTON_HELP"))); //$NON-NLS-1$
		krHelpButton.setActionCommand("Help"); //$NON-NLS-1$
		krHelpButton.setMnemonic(MnemonicParser.getComponentMnemonic(myResources
				.getString("BUTTON_HELP"))); //$NON-NLS-1$
		krListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Component c = (Component) e.getSource();
				// walk up to the enclosing frame
				while (!(c instanceof JFrame) && (c != null)) {
					c = c.getParent();
				}
				try {
					openHelp("/com.ibm.test.terminal.docs/topics/txmlrft9984.html", krDialog);
				} catch (Exception eHelp) {
					eHelp.printStackTrace();
				}
			}
		};
		krHelpButton.addActionListener(krListener);
		krHelpButton.setEnabled(true);

		// #### finished adding all buttons. put in a panel and add to dialog
		// box
		krPanel.addComponent(krLoadButton);
		krPanel.addComponent(krSaveButton);
		krPanel.addComponent(krOkButton);
		krPanel.addComponent(krRestDefButton);
		krPanel.addComponent(krCancelButton);
		krPanel.addComponent(krHelpButton);
		// Adding the same component again moves it, so the panel ends up at PAGE_END, below the
		// bean that is added to CENTER afterwards.
		krDialog.getContentPane().add(krPanel);
		krDialog.getContentPane().add(krPanel, BorderLayout.PAGE_END);
	} // END keyRemapSetup()

	/**
	 * method to aid in positioning a dialog relative to its parent
	 * 
	 * @param win
	 *            either a JDialog or JFrame
	 * @return void
	 */
	protected void centerOnParent(Window win) {
		// Centres on this panel's bounds, using at least the window's current width. For example,
		// a panel at (0,0) sized 520x675 with a 300x200 dialog gives a location of (110, 237).
		try {
			Rectangle parentPos = this.getBounds();
			Dimension dlgSize = win.getPreferredSize();
			if (win.getSize().width > dlgSize.width)
				dlgSize.width = win.getSize().width;
			Point loc = new Point(((parentPos.x + (parentPos.width / 2)) - (dlgSize.width / 2)),
					((parentPos.y + (parentPos.height / 2)) - (dlgSize.height / 2)));

			win.setBounds(loc.x, loc.y, dlgSize.width, dlgSize.height);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public JButton getJavaHelpButton() {
		return javaHelpButton;
	}

	private void openHelp(String helpURL, Component c){
		// A null or empty URL is ignored. The help server is started on demand, and display is
		// attempted even if starting it failed.
		if ((helpURL == null) || helpURL.isEmpty()){
			return;
		}else{
			if (TerminalHelp.eclipseHelpReady()){			
				TerminalHelp.display(helpURL, c);
			}else{
				try{
					TerminalHelp.start(this);
				} catch (Exception e){
					e.printStackTrace();
				}
				TerminalHelp.display(helpURL, c);
			}
		}
		
	}	

	
}
