/*
 * Shows a modal dialog that fetches certificates for a host and port through a CertificateWorker,
 * lists them with their issued-to, issued-by, validity and algorithm fields, and saves the chosen
 * one into a keystore of the selected type. The constructor builds the whole layout and then makes
 * the dialog visible, so because the dialog is modal the constructor returns only after the dialog
 * is closed. One DialogController handles the button actions and the certificate combo's action. A
 * finished fetch fills the certificate combo, and selecting an entry there refreshes the details
 * table. Host, port and keystore type are read again from the widgets on every fetch and save, and
 * the status label reports each outcome.
 */
package com.ibm.terminal.tester.gui.dialog;

import com.ibm.terminal.tester.common.properties.ConnectionProperties;
import com.ibm.terminal.tester.common.properties.TerminalPreferences;
import com.ibm.terminal.tester.gui.misc.ComboListCellRenderer;
import com.ibm.terminal.tester.gui.misc.JIntegerTextField;
import com.ibm.terminal.tester.gui.misc.MnemonicParser;
import com.ibm.terminal.tester.gui.panel.MainTerminalPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

public class CertificateSaveDialog extends JDialog {

	/**
	 * Action commands that DialogController compares without regard to case. They are assigned to
	 * the buttons in createButton and to the certificate combo in addCertificateInfoPanel.
	 */
	private static final String ACTION_GETCERTS = "Get Certificates";

	private static final String ACTION_CERT_SELECTION_CHANGED = "Certificate Selected";

	private static final String ACTION_CANCEL = "CancelDialog";

	private static final String ACTION_SAVECERT = "Save";

	/**
	 * Editable, so the user can type a host other than the one from the connection properties.
	 * initHostInfo reads whatever it currently shows.
	 */
	private JComboBox<String> cmbEditableHost;
	
	private JTextField tfPort;

	/**
	 * Holds either a single localized placeholder string ("click get", "please wait") or
	 * HostCertificate objects from a finished fetch. updateDetails and initKeystoreData depend on
	 * which kind is selected.
	 */
	private JComboBox cmbCertificates;

	private JButton btnGetCertificate;

	private ResourceBundle myResources;

	private ActionListener certDlgActionListener;

	private ConnectionProperties connProp;

	private JLabel lblStatus;

	private JTable tableDetails;

	private JButton btnSave;

	private JComboBox<String> cmbKeystoreType;

	/**
	 * True only when the default locale equals Locale.ENGLISH, which has no country, so a locale
	 * such as en_US fails the test and keeps the look-and-feel fonts.
	 */
	boolean isLocaleEnglish = false;

	/**
	 * The locale test and the resource bundle must be set before createDialog, because every
	 * label, border and button built there reads them. The listener must also exist first, since
	 * createButton and the certificate combo register it.
	 */
	public CertificateSaveDialog(JFrame parent, ConnectionProperties connProp) {
		super(parent, true);
		Locale currentLocale = Locale.getDefault();
		isLocaleEnglish = currentLocale.equals(Locale.ENGLISH);
		this.myResources = ResourceBundle.getBundle("com.ibm.terminal.tester.common.bundle.Resources", currentLocale);
		this.certDlgActionListener = new DialogController();
		this.connProp = connProp;
		this.createDialog(parent, connProp);
	}

	/**
	 * Lays out the main panel in the content pane's single row, then adds the status panel below
	 * it in the same content pane. The final setVisible call blocks here until the modal dialog
	 * closes.
	 */
	private void createDialog(JFrame parent, ConnectionProperties connProp) {
		this.setTitle(myResources.getString("fte.certdlg.title"));
		// Any failure while loading the icon is ignored, so the dialog simply keeps the default
		// window icon.
		try {
			this.setIconImage(new ImageIcon(MainTerminalPanel.class.getResource("/icons/terminal.gif")).getImage());
		} catch (Exception e) {

		}
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 0 };
		gridBagLayout.columnWeights = new double[] { 1.0 };
		gridBagLayout.rowWeights = new double[] { 1.0 };
		getContentPane().setLayout(gridBagLayout);

		JPanel mainPanel = new JPanel();
		GridBagLayout gbl_mainPanel = new GridBagLayout();
		gbl_mainPanel.columnWidths = new int[] { 0, 0, 0, 0 };
		gbl_mainPanel.rowHeights = new int[] { 0, 0, 0, 0, 0, 0, 0 };
		// Rows 1 and 2 carry the vertical weight in the row weights below, so the certificate
		// panel, which spans rows 1 to 3, takes the extra height when the dialog grows. The host
		// panel and the save panel keep their preferred height.
		gbl_mainPanel.columnWeights = new double[] { 1.0, Double.MIN_VALUE, 0.0, Double.MIN_VALUE };
		gbl_mainPanel.rowWeights = new double[] { 0.0, 1.0, 1.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };

		mainPanel.setLayout(gbl_mainPanel);

		GridBagConstraints gbc_mainPanel = new GridBagConstraints();
		gbc_mainPanel.fill = GridBagConstraints.BOTH;
		gbc_mainPanel.gridx = 0;
		gbc_mainPanel.gridy = 0;
		this.getContentPane().add(mainPanel, gbc_mainPanel);

		addHostInfoPanel(connProp, mainPanel);

		addCertificateInfoPanel(mainPanel);
		
		addSaveCertificatePanel(mainPanel);

		addStatusPanel();

		pack();
		// pack computes a preferred size first, then the fixed 575 by 450 size and the matching
		// minimum override it, so the dialog cannot be shrunk below that.
		setMinimumSize(new Dimension(575, 450));
		setSize(575, 450);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setLocationRelativeTo(parent);
		setVisible(true);
	}

	/**
	 * Builds the first row of the main panel. Row 0 holds the host combo and the port field, row 1
	 * the keystore-type combo, and row 2 the Get Certificates button.
	 */
	private void addHostInfoPanel(ConnectionProperties connProp, JPanel mainPanel) {
		JPanel panelHost = new JPanel();
		panelHost.setBorder(getTitledBorder("fte.certdlg.hostinfo"));
		GridBagConstraints gbc_panelHost = new GridBagConstraints();
		gbc_panelHost.gridwidth = 3;
		gbc_panelHost.insets = new Insets(5, 5, 5, 5);
		gbc_panelHost.fill = GridBagConstraints.HORIZONTAL;
		gbc_panelHost.anchor = GridBagConstraints.NORTH;
		gbc_panelHost.gridx = 0;
		gbc_panelHost.gridy = 0;
		mainPanel.add(panelHost, gbc_panelHost);
		GridBagLayout gbl_panelHost = new GridBagLayout();
		gbl_panelHost.columnWidths = new int[] { 0, 0, 0, 0, 0 };
		gbl_panelHost.rowHeights = new int[] { 0, 0, 0, 0, 0 };
		gbl_panelHost.columnWeights = new double[] { 0.0, 1.0, Double.MIN_VALUE };
		gbl_panelHost.rowWeights = new double[] { 0.0, 0.0, 1.0, 0.0, Double.MIN_VALUE };
		panelHost.setLayout(gbl_panelHost);

		final JLabel lblHost = new JLabel(myResources.getString("fte.certdlg.label.host"));
		applyFont(lblHost);
		GridBagConstraints gbc_lblHost = new GridBagConstraints();
		gbc_lblHost.anchor = GridBagConstraints.WEST;
		gbc_lblHost.insets = new Insets(5, 5, 5, 5);
		gbc_lblHost.gridx = 0;
		gbc_lblHost.gridy = 0;
		panelHost.add(lblHost, gbc_lblHost);

		cmbEditableHost = new JComboBox<String>();
		final GridBagConstraints gbc_cmbEditableHost = new GridBagConstraints();
		gbc_cmbEditableHost.insets = new Insets(5, 5, 5, 5);
		gbc_cmbEditableHost.fill = GridBagConstraints.HORIZONTAL;
		gbc_cmbEditableHost.gridx = 1;
		gbc_cmbEditableHost.gridy = 0;
		panelHost.add(cmbEditableHost, gbc_cmbEditableHost);
		cmbEditableHost.setEditable(true);
		// The host is selected first and then inserted at index 0, so the editable combo shows it
		// and its drop-down list also offers it.
		cmbEditableHost.setSelectedItem(connProp.getHost());
		cmbEditableHost.insertItemAt(connProp.getHost(), 0);		

		final JLabel lblPort = new JLabel(myResources.getString("fte.certdlg.label.port"));
		applyFont(lblPort);
		GridBagConstraints gbc_lblPort = new GridBagConstraints();
		gbc_lblPort.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblPort.insets = new Insets(5, 5, 5, 5);
		gbc_lblPort.gridx = 2;
		gbc_lblPort.gridy = 0;
		panelHost.add(lblPort, gbc_lblPort);

		// The text is set from the connection's port. initHostInfo later parses this text with
		// Integer.parseInt.
		tfPort = new JIntegerTextField(10);
		GridBagConstraints gbc_tfPort = new GridBagConstraints();
		gbc_tfPort.anchor = GridBagConstraints.NORTH;
		gbc_tfPort.fill = GridBagConstraints.HORIZONTAL;
		gbc_tfPort.insets = new Insets(5, 5, 5, 0);
		gbc_tfPort.gridx = 3;
		gbc_tfPort.gridy = 0;
		panelHost.add(tfPort, gbc_tfPort);
		tfPort.setText(String.valueOf(connProp.getPort()));
		tfPort.setColumns(10);

		JLabel lblKeystoretype = new JLabel(myResources.getString("fte.certdlg.keystoretype"));
		applyFont(lblKeystoretype);

		GridBagConstraints gbc_lblKeystoreType_1 = new GridBagConstraints();
		gbc_lblKeystoreType_1.anchor = GridBagConstraints.EAST;
		gbc_lblKeystoreType_1.insets = new Insets(0, 0, 5, 5);
		gbc_lblKeystoreType_1.gridx = 0;
		gbc_lblKeystoreType_1.gridy = 1;
		panelHost.add(lblKeystoretype, gbc_lblKeystoreType_1);

		cmbKeystoreType = new JComboBox<String>();
		cmbKeystoreType.setEditable(false);
		applyFont(cmbKeystoreType);
		cmbKeystoreType.setSize(new Dimension(100, 20));
		cmbKeystoreType.addItem(myResources.getString("fte.certdlg.keystoretypep_p12"));
		cmbKeystoreType.addItem(myResources.getString("fte.certdlg.keystoretypep_jks"));

		// Changing the keystore type discards any fetched list: the combo goes back to the single
		// "click get" placeholder and Save is disabled, so a new fetch must be made for the new
		// store type.
		cmbKeystoreType.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				cmbCertificates.removeAllItems();
				cmbCertificates.addItem(myResources.getString("fte.certdlg.status.message.clickgetcert"));
				updateStatus(myResources.getString("fte.certdlg.status.message.clickgetcert"));
				btnSave.setEnabled(false);

			}
		});
		ComboListCellRenderer cellRenderer = new ComboListCellRenderer();
		cmbKeystoreType.setRenderer(cellRenderer);
		GridBagConstraints gbc_cmbKeyStoreType_1 = new GridBagConstraints();
		gbc_cmbKeyStoreType_1.anchor = GridBagConstraints.WEST;
		gbc_cmbKeyStoreType_1.insets = new Insets(5, 5, 5, 5);
		gbc_cmbKeyStoreType_1.gridx = 1;
		gbc_cmbKeyStoreType_1.gridy = 1;
		panelHost.add(cmbKeystoreType, gbc_cmbKeyStoreType_1);

		// Enabled from the start; DialogController disables it while a fetch is running.
		btnGetCertificate = createButton("fte.certdlg.btn.getcertificates", ACTION_GETCERTS, certDlgActionListener,
				true);
		GridBagConstraints gbc_btnGetCertificate = new GridBagConstraints();
		gbc_btnGetCertificate.anchor = GridBagConstraints.WEST;
		gbc_btnGetCertificate.insets = new Insets(5, 5, 5, 5);
		gbc_btnGetCertificate.gridx = 1;
		gbc_btnGetCertificate.gridy = 2;
		panelHost.add(btnGetCertificate, gbc_btnGetCertificate);
		
		// Replaces the mnemonic that createButton parsed from the resource text with the fixed key
		// G.
		btnGetCertificate.setMnemonic('G');
		applyFont(btnGetCertificate);

	}
	
	/**
	 * Applies the 14-point Tahoma font only for the exact English locale; in any other locale the
	 * component keeps its look-and-feel font.
	 */
	private void applyFont(JComponent component)
	{
		if (isLocaleEnglish) {
			component.setFont(new Font("Tahoma", Font.PLAIN, 14));
		}
	}

	/**
	 * The status panel is added to the content pane at grid row 5, below the main panel, and spans
	 * the full width.
	 */
	private void addStatusPanel() {
		JPanel panelStatus = new JPanel();
		panelStatus.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		GridBagConstraints gbc_panelStatus = new GridBagConstraints();
		gbc_panelStatus.gridwidth = 3;
		gbc_panelStatus.insets = new Insets(2, 2, 2, 2);
		gbc_panelStatus.fill = GridBagConstraints.BOTH;
		gbc_panelStatus.gridx = 0;
		gbc_panelStatus.gridy = 5;
		getContentPane().add(panelStatus, gbc_panelStatus);
		panelStatus.setLayout(new BorderLayout(0, 0));

		// Starts as a single space rather than an empty string, which keeps the label's height in
		// the layout before the first message arrives.
		lblStatus = new JLabel(" ");
		lblStatus.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				JLabel label = (JLabel) e.getSource();
				// After a successful save, clicking the status opens the preferences directory
				if (label.getText().equals(myResources.getString("fte.certdlg.certsave_success"))) {
					try {
						Desktop.getDesktop().open(new File(TerminalPreferences.getFTEUserPreferencesDirectory()));
					} catch (IOException e1) {
						updateStatus(myResources.getString("fte.certdlg.status.err.openlocation"));
					}
				}
			}
		});
		panelStatus.add(lblStatus, BorderLayout.NORTH);
	}

	/**
	 * Uses the same exact-English test as applyFont, checked again against the current default
	 * locale. A null font in the other branch lets the border use its default title font.
	 */
	private TitledBorder getTitledBorder(String key) {
		if (Locale.getDefault().equals(Locale.ENGLISH)) {
		return new TitledBorder(
				UIManager.getBorder("TitledBorder.border"), myResources.getString(key), TitledBorder.LEFT, TitledBorder.TOP,
				new Font("Tahoma", Font.PLAIN, 14), new Color(0, 0, 0));
		} else {
			return new TitledBorder(
					UIManager.getBorder("TitledBorder.border"), myResources.getString(key), TitledBorder.LEFT, TitledBorder.TOP,
					null, new Color(0, 0, 0));
		}
	}

	/**
	 * Builds the certificate area: a combo to choose a certificate, and below it a two-column
	 * details table inside a scroll pane that takes the spare width and height.
	 */
	private void addCertificateInfoPanel(JPanel mainPanel) {
		JPanel panelCertificate = new JPanel();
		panelCertificate.setBorder(getTitledBorder("fte.certdlg.certinfo"));
		GridBagConstraints gbc_panelCertificate = new GridBagConstraints();
		gbc_panelCertificate.gridheight = 3;
		gbc_panelCertificate.gridwidth = 3;
		gbc_panelCertificate.insets = new Insets(5, 5, 5, 5);
		gbc_panelCertificate.fill = GridBagConstraints.BOTH;
		gbc_panelCertificate.gridx = 0;
		gbc_panelCertificate.gridy = 1;
		mainPanel.add(panelCertificate, gbc_panelCertificate);
		GridBagLayout gbl_panelCertificate = new GridBagLayout();
		gbl_panelCertificate.columnWidths = new int[] { 0, 0, 0 };
		gbl_panelCertificate.rowHeights = new int[] { 0, 0 };
		gbl_panelCertificate.columnWeights = new double[] { 0.0, 1.0, Double.MIN_VALUE };
		gbl_panelCertificate.rowWeights = new double[] { 0.0, 1.0 };
		panelCertificate.setLayout(gbl_panelCertificate);

		JLabel lblCertName = createLabel("fte.certdlg.certname");
		GridBagConstraints gbc_lblCertName = new GridBagConstraints();
		gbc_lblCertName.anchor = GridBagConstraints.WEST;
		gbc_lblCertName.insets = new Insets(5, 5, 5, 5);
		gbc_lblCertName.gridx = 0;
		gbc_lblCertName.gridy = 0;
		panelCertificate.add(lblCertName, gbc_lblCertName);

		cmbCertificates = new JComboBox<Object>();
		GridBagConstraints gbc_cmbCertificates = new GridBagConstraints();
		gbc_cmbCertificates.insets = new Insets(0, 0, 5, 0);
		gbc_cmbCertificates.fill = GridBagConstraints.HORIZONTAL;
		gbc_cmbCertificates.gridx = 1;
		gbc_cmbCertificates.gridy = 0;
		panelCertificate.add(cmbCertificates, gbc_cmbCertificates);
		
		// Each change of the selected item in this combo fires ACTION_CERT_SELECTION_CHANGED. This
		// includes the first item added to an empty combo, which becomes selected automatically,
		// so the details table follows the selection.
		cmbCertificates.addActionListener(certDlgActionListener);
		cmbCertificates.setActionCommand(ACTION_CERT_SELECTION_CHANGED);

		cmbCertificates.setEditable(false);
		cmbCertificates.setRenderer(new ComboListCellRenderer());

		JLabel lblDetails = createLabel("fte.certdlg.certdetails");
		GridBagConstraints gbc_lblDetails = new GridBagConstraints();
		gbc_lblDetails.insets = new Insets(5, 5, 5, 5);
		gbc_lblDetails.gridx = 0;
		gbc_lblDetails.gridy = 1;
		panelCertificate.add(lblDetails, gbc_lblDetails);

		JScrollPane scrollPane = new JScrollPane();
		GridBagConstraints gbc_scrollPane = new GridBagConstraints();
		gbc_scrollPane.insets = new Insets(5, 5, 5, 5);
		gbc_scrollPane.fill = GridBagConstraints.BOTH;
		gbc_scrollPane.gridx = 1;
		gbc_scrollPane.gridy = 1;
		panelCertificate.add(scrollPane, gbc_scrollPane);

		tableDetails = new JTable();
		// Five fixed rows, one for each field that updateDetails writes: issued to, issued by,
		// valid from, valid till and algorithm. Rows 0 to 4 there must stay in step with this
		// count.
		tableDetails.setModel(new DefaultTableModel(new Object[][] { { null, null }, { null, null }, { null, null },
				{ null, null }, { null, null }, }, new String[] { myResources.getString("fte.certdlg.cert.field"), myResources.getString("fte.certdlg.cert.value") }) {
			Class[] columnTypes = new Class[] { String.class, String.class };
			// The value column reports itself as editable while the field-name column does not.
			// updateDetails disables the whole table after filling it.
			boolean[] columnEditables = new boolean[] { false, true };

			public Class getColumnClass(int columnIndex) {
				return columnTypes[columnIndex];
			}

			public boolean isCellEditable(int row, int column) {
				return columnEditables[column];
			}
		});
		tableDetails.getColumnModel().getColumn(0).setResizable(false);
		tableDetails.getColumnModel().getColumn(1).setPreferredWidth(400);
		// One shared renderer draws both columns, so selection and focus are not highlighted and
		// every non-empty cell gets the locale-dependent font.
		TableCellRenderer renderer = new CustomTableCellRenderer();
		tableDetails.getColumnModel().getColumn(1).setCellRenderer(renderer);
		tableDetails.getColumnModel().getColumn(0).setCellRenderer(renderer);
		scrollPane.setViewportView(tableDetails);
	}

	/**
	 * Same font rule as applyFont, applied to a new label built from the resource key.
	 */
	private JLabel createLabel(String key) {
		JLabel label = new JLabel(myResources.getString(key));
		if (isLocaleEnglish) {
			label.setFont(new Font("Tahoma", Font.PLAIN, 14));
		}
		return label;
	}

	/**
	 * Places the button row at grid row 4 of the main panel. Save sits in the middle of three
	 * 94-pixel columns of an inner panel, and Close sits in column 4 of the outer panel.
	 */
	private void addSaveCertificatePanel(JPanel theMainPanel) {
		JPanel panelSaveCertificate = new JPanel();
		GridBagConstraints gbc_panelSaveCertificate = new GridBagConstraints();
		gbc_panelSaveCertificate.fill = GridBagConstraints.BOTH;
		gbc_panelSaveCertificate.gridwidth = 1;
		gbc_panelSaveCertificate.insets = new Insets(5, 5, 5, 5);
		gbc_panelSaveCertificate.gridx = 0;
		gbc_panelSaveCertificate.gridy = 4;
		panelSaveCertificate.setBorder(getTitledBorder("fte.certdlg.panel.title.savecertificate"));

		GridBagLayout gbl_panelSaveCertificate = new GridBagLayout();
		gbl_panelSaveCertificate.columnWidths = new int[] { 0, 0, 0, 0, 0, 0, 0 };
		gbl_panelSaveCertificate.rowHeights = new int[] { 0, 0 };
		gbl_panelSaveCertificate.columnWeights = new double[] { 0.0, 1.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE };
		gbl_panelSaveCertificate.rowWeights = new double[] { 1.0, Double.MIN_VALUE };
		panelSaveCertificate.setLayout(gbl_panelSaveCertificate);
		
		JPanel panelSaveButton = new JPanel();
		GridBagConstraints gbc_panelSaveButton = new GridBagConstraints();
		gbc_panelSaveButton.fill = GridBagConstraints.BOTH;
		gbc_panelSaveButton.insets = new Insets(0, 0, 0, 5);
		gbc_panelSaveButton.gridx = 0;
		gbc_panelSaveButton.gridy = 0;
		panelSaveCertificate.add(panelSaveButton, gbc_panelSaveButton);
		GridBagLayout gbl_panelSaveButton = new GridBagLayout();
		gbl_panelSaveButton.columnWidths = new int[] {94, 94, 94, 0};
		gbl_panelSaveButton.rowHeights = new int[] {25, 0};
		gbl_panelSaveButton.columnWeights = new double[]{0.0, 0.0, 0.0, Double.MIN_VALUE};
		gbl_panelSaveButton.rowWeights = new double[]{0.0, Double.MIN_VALUE};
		panelSaveButton.setLayout(gbl_panelSaveButton);
	
		// Save starts disabled. It is enabled only when a fetch returns at least one certificate,
		// and it is disabled again by a new fetch or a keystore-type change.
		btnSave = createButton("BUTTON_SAVE", ACTION_SAVECERT, certDlgActionListener, false);
		GridBagConstraints gbc_btnSave = new GridBagConstraints();
		gbc_btnSave.insets = new Insets(5, 5, 5, 5);
		gbc_btnSave.gridx = 1;
		gbc_btnSave.gridy = 0;
		
		panelSaveButton.add(btnSave, gbc_btnSave);
		
		JButton btnClose = createButton("fte.certdlg.btn.close", ACTION_CANCEL, certDlgActionListener, true);
		GridBagConstraints gbc_btnClose = new GridBagConstraints();
		gbc_btnClose.insets = new Insets(5, 5, 5, 5);
		gbc_btnClose.gridx = 4;
		gbc_btnClose.gridy = 0;
		panelSaveCertificate.add(btnClose, gbc_btnClose);


		theMainPanel.add(panelSaveCertificate, gbc_panelSaveCertificate);
	}

	/**
	 * The resource text is passed to MnemonicParser twice, once for the visible text and once for
	 * the mnemonic key. The command string set here is what DialogController matches on.
	 */
	private JButton createButton(String labelKey, String actionCommand, ActionListener listener, boolean isEnabled) {
		JButton btn = new JButton(MnemonicParser.getComponentText(myResources.getString(labelKey)));
		btn.setMnemonic(MnemonicParser.getComponentMnemonic(myResources.getString(labelKey)));
		btn.setActionCommand(actionCommand);
		btn.addActionListener(listener);
		btn.setEnabled(isEnabled);
		if (isLocaleEnglish) {
			btn.setFont(new Font("Tahoma", Font.PLAIN, 14));
		}
		return btn;
	}

	/**
	 * Dispatches on the action command alone, so the Get button, the Save button, the Close button
	 * and the certificate combo all share this one listener instance.
	 */
	class DialogController implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			String actionCommand = e.getActionCommand();
			if (actionCommand.equalsIgnoreCase(ACTION_GETCERTS)) {
				// The button is disabled so that only one fetch runs at a time. It is enabled
				// again in the worker's DONE handler, or at once when the host or port is missing.
				btnGetCertificate.setEnabled(false);
				getCertificates();
			} else if (actionCommand.equalsIgnoreCase(ACTION_SAVECERT)) {
				// Save works from the current host, port and keystore-type widgets, read again
				// here rather than taken from the fetch. CertificateHandler.getInstance takes this
				// host info, and saveCertificate reports success as a boolean.
				final HostInformation hostInfo = initHostInfo();
				final KeyStoreData keyStoreData = initKeystoreData();
				CertificateHandler certHandler = CertificateHandler.getInstance(hostInfo);
				boolean result = certHandler.saveCertificate(keyStoreData);
				if (result) {
					// This exact text is what the status label's click handler matches to open the
					// preferences directory.
					updateStatus(myResources.getString("fte.certdlg.certsave_success"));
				} else {
					updateStatus(myResources.getString("fte.certdlg.status.errinsavecert"));
				}
			} else if (actionCommand.equalsIgnoreCase(ACTION_CERT_SELECTION_CHANGED)) {
				updateDetails();
			} else if (actionCommand.equalsIgnoreCase(ACTION_CANCEL)) {
				dispose();
			}
		}

		/**
		 * The alias is the host text followed by "-FTE"; for example, host "example.org" gives the
		 * alias "example.org-FTE". The host info is built again through initHostInfo, so it
		 * reflects the widgets at save time.
		 */
		private KeyStoreData initKeystoreData() {
			final KeyStoreData keystoreData = new KeyStoreData();
			keystoreData.setHostCertificate((HostCertificate) cmbCertificates.getSelectedItem());
			keystoreData.setAlias(cmbEditableHost.getSelectedItem().toString()+"-FTE");
			keystoreData.setHostInfo(initHostInfo());
			return keystoreData;
		}

	}

	/**
	 * Runs on the event thread: it validates the input, shows the "please wait" placeholder, and
	 * starts the worker. All the widget updates happen later, in the listener that reacts when the
	 * worker reaches DONE.
	 */
	private void getCertificates() {
		HostInformation hostInfo = initHostInfo();
		// A null result means the host or port is empty. Re-enabling here matters because no
		// worker will run to do it.
		if (hostInfo == null) {
			updateStatus(myResources.getString("fte.certdlg.status.err.checkhost"));
			btnGetCertificate.setEnabled(true);
			return;
		}
		cmbCertificates.requestFocus();
		cmbCertificates.removeAllItems();
		// Nothing to save until this fetch brings certificates.
		btnSave.setEnabled(false);
		cmbCertificates.addItem(myResources.getString("fte.certdlg.pleasewait"));
		updateStatus(myResources.getString("fte.certdlg.pleasewait"));
		final CertificateWorker certificateWorker = new CertificateWorker(hostInfo);
		certificateWorker.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				String propertyName = evt.getPropertyName();
				// Only the worker's transition to the DONE state is handled. Other property
				// changes, such as progress, are ignored.
				if (propertyName.equalsIgnoreCase("state") && "DONE".equalsIgnoreCase(evt.getNewValue().toString())) {
					try {
						List<HostCertificate> certs = certificateWorker.get();
						// An empty list still clears the combo below, which removes the "please
						// wait" entry, so updateDetails then blanks the table.
						if (certs.size() == 0) {
							updateStatus(myResources.getString("fte.certdlg.status.erringetcert.nocerts"));
						}
						cmbCertificates.removeAllItems();
						// The first addItem into the cleared combo selects that certificate and
						// fires the combo's action. The details call, the Save enabling and the
						// status message then repeat for each further certificate with the same
						// effect.
						for (int i = 0; i < certs.size(); i++) {
							cmbCertificates.addItem(certs.get(i));
							updateSelectedCertDetails();
							btnSave.setEnabled(true);
							updateStatus(myResources.getString("fte.certdlg.status.certfetchedsuccessfully"));
						}
					} catch (InterruptedException e1) {
						updateStatus(myResources.getString("fte.certdlg.status.erringetcert") + e1.getMessage());
					} catch (ExecutionException e1) {
						updateStatus(myResources.getString("fte.certdlg.status.erringetcert") + e1.getMessage());
					} catch (Throwable t) {
						updateStatus(myResources.getString("fte.certdlg.status.erringetcert") + t.getMessage());
					} finally {
						// Runs on every outcome, so the Get button is always usable again once the
						// worker finishes.
						btnGetCertificate.setEnabled(true);
					}
				}
			}

			private void updateSelectedCertDetails() {
				updateDetails();
			}
		});

		certificateWorker.execute();

	}

	/**
	 * Returns null when the host combo has no selection or when the host or port text is empty.
	 * Otherwise the port text is parsed as an int, and the keystore type's display text becomes
	 * the store type.
	 */
	private HostInformation initHostInfo() {
		HostInformation hostInfo = null;
		if (cmbEditableHost != null && cmbEditableHost.getSelectedItem() != null) {
			String host = cmbEditableHost.getSelectedItem().toString();
			String port = tfPort.getText();
			if (!host.isEmpty() && !port.isEmpty()) {
				hostInfo = new HostInformation(host, Integer.parseInt(port));
				hostInfo.setStoreType(cmbKeystoreType.getSelectedItem().toString());
			}
		}
		return hostInfo;
	}

	private void updateStatus(String msg) {
		lblStatus.setText(msg);
	}

	/**
	 * Fills the table only when a real HostCertificate is selected, and blanks every cell when the
	 * combo is empty. When a placeholder string is selected, the table keeps its previous
	 * contents.
	 */
	private void updateDetails() {
		if ((cmbCertificates.getItemCount() > 0) && (cmbCertificates.getSelectedItem() instanceof HostCertificate)) {
			HostCertificate cert = (HostCertificate) this.cmbCertificates.getSelectedItem();
			this.tableDetails.setValueAt(myResources.getString("fte.certdlg.cert.issuedto"), 0, 0);
			this.tableDetails.setValueAt(myResources.getString("fte.certdlg.cert.issuedby"), 1, 0);
			this.tableDetails.setValueAt(myResources.getString("fte.certdlg.cert.validfrom"), 2, 0);
			this.tableDetails.setValueAt(myResources.getString("fte.certdlg.cert.validtill"), 3, 0);
			this.tableDetails.setValueAt(myResources.getString("fte.certdlg.cert.algorithm"), 4, 0);
			this.tableDetails.setValueAt(cert.getIssuedTo(), 0, 1);
			this.tableDetails.setValueAt(cert.getIssuedBy(), 1, 1);
			this.tableDetails.setValueAt(cert.getValidFrom(), 2, 1);
			this.tableDetails.setValueAt(cert.getValidTill(), 3, 1);
			this.tableDetails.setValueAt(cert.getAlgorithmName(), 4, 1);
			// The table is disabled after filling it, so the details cannot be edited even though
			// the model allows edits in the value column.
			this.tableDetails.setEnabled(false);
		} else if (cmbCertificates != null && cmbCertificates.getItemCount() == 0) {
			int rows = tableDetails.getRowCount();
			int cols = tableDetails.getColumnCount();
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {
					this.tableDetails.setValueAt("", i, j);
				}
			}
			this.tableDetails.setEnabled(false);
		}

	}


	/**
	 * Builds a new label on every call. Null or empty values give a blank label with no font
	 * change, and all other values get the locale-dependent font through applyFont.
	 */
	class CustomTableCellRenderer implements TableCellRenderer {

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			if ((value != null) && (!value.toString().isEmpty())) {
				JLabel label = new JLabel(value.toString());
				applyFont(label);
				return label;
			}
			return new JLabel();
		}
	}

}
