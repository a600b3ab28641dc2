package com.ibm.terminal.tester.gui.panel;

import com.ibm.eNetwork.HOD.common.CodePage;
import com.ibm.terminal.tester.common.help.TerminalHelp;
import com.ibm.terminal.tester.common.properties.ConnectionProperties;
import com.ibm.terminal.tester.common.service.FteUtils;
import com.ibm.terminal.tester.gui.misc.Access;
import com.ibm.terminal.tester.gui.misc.AccessibleTextField;
import com.ibm.terminal.tester.gui.misc.CodePageComboBox;
import com.ibm.terminal.tester.gui.misc.CodePageComboData;
import com.ibm.terminal.tester.gui.misc.JIntegerTextField;
import com.ibm.terminal.tester.gui.misc.ScreenSizeComboBox;
import com.ibm.terminal.tester.gui.misc.ScreenSizeComboData;
import com.ibm.terminal.tester.gui.misc.TerminalTypeComboBox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Combo box panel for host(server), port, termType, CodePage and Screen Size. <br>
 */
public class BasicConnectionPanel extends GridBagPanel implements ItemListener,
        DocumentListener {
    private ConnectionProperties connProp;

    protected JLabel lHostServer;

    protected AccessibleTextField tfHostServer;

    protected JLabel lPort;

    protected JIntegerTextField tfPort;

    protected JLabel lTermType;

    protected TerminalTypeComboBox cbTermType;

    protected JLabel lLUPool;

    protected AccessibleTextField tfLUPool;

    protected JLabel lWorkstationID;

    protected AccessibleTextField tfWorkstationID;

    protected JLabel lCodePage;

    protected CodePageComboBox cb3270CodePage;

    protected CodePageComboBox cb5250CodePage;

    protected CodePageComboBox cbVTCodePage;

    protected CodePageComboBox cbCurrCodePage;

    protected JLabel lScreenSize;

    protected ScreenSizeComboBox cbVTScreenSize;

    protected ScreenSizeComboBox cb3270ScreenSize;

    protected ScreenSizeComboBox cb5250ScreenSize;

    protected ScreenSizeComboBox cbCurrScreenSize;

    protected JLabel lAltScreenSize;

    protected AccessibleTextField tfAltScreenSize;

    private ResourceBundle myResources = null;

    private String lafClassName = null;

    public static final String COPYRIGHT = "5724-J07 (C) Copyright IBM Corp. 2004, 2007 All rights reserved.";

    public BasicConnectionPanel() {
        this(new ConnectionProperties());
    }

    public BasicConnectionPanel(ConnectionProperties myProps) {
        myResources = FteUtils.getResourceBundle();

        connProp = myProps;

        // Instantiate the components
        lHostServer = new JLabel(myResources.getString("HOST_SERVER"), SwingConstants.LEFT);
        tfHostServer = new AccessibleTextField(connProp.getHost(), 20);
        tfHostServer.setMinimumSize(new Dimension(100, 20));

        lPort = new JLabel(myResources.getString("PORT"), SwingConstants.LEFT);
        // A negative port, such as the -1 stored for unparsable input, is shown as 0.
        tfPort = new JIntegerTextField(String.valueOf(connProp.getPort() >= 0 ? connProp
                .getPort() : 0), 5);
        tfPort.setMinimumSize(new Dimension(100, 20));

        lTermType = new JLabel(myResources.getString("TERM_TYPE"),
                SwingConstants.LEFT);

        int sessionType = connProp.getSessionType();
        boolean tnEnhanced = connProp.getTNEnhanced();

        // check Enhanced 3270 session
        if (tnEnhanced && sessionType == ConnectionProperties.THIRTY_TWO_SEVENTY) {
            cbTermType = new TerminalTypeComboBox(
                    ConnectionProperties.THIRTY_TWO_SEVENTY_ENHANCED);
        } // end if
        else {
            cbTermType = new TerminalTypeComboBox(sessionType);
        }

        lLUPool = new JLabel(myResources.getString("LU_POOL"), SwingConstants.LEFT);
        tfLUPool = new AccessibleTextField(connProp.getLUPool(), 20);
        tfLUPool.setMinimumSize(new Dimension(100, 20));

        lWorkstationID = new JLabel(myResources.getString("WORKSTATION_ID"),
                SwingConstants.LEFT);
        tfWorkstationID = new AccessibleTextField(connProp.getWorkstationID(), 20);
        tfWorkstationID.setMinimumSize(new Dimension(100, 20));

        lCodePage = new JLabel(myResources.getString("CODE_PAGE"),
                SwingConstants.LEFT);
        cb3270CodePage = new CodePageComboBox(CodePageComboBox.THIRTY_TWO_SEVENTY);
        cb5250CodePage = new CodePageComboBox(CodePageComboBox.FIFTY_TWO_FIFTY);
        cbVTCodePage = new CodePageComboBox(CodePageComboBox.VT, connProp
                .getVTTerminalType());

        lScreenSize = new JLabel(myResources.getString("SCREEN_SIZE"),
                SwingConstants.LEFT);
        cbVTScreenSize = new ScreenSizeComboBox(ScreenSizeComboBox.SCREENSIZES_VT);
        cb3270ScreenSize = new ScreenSizeComboBox(ScreenSizeComboBox.SCREENSIZES_3270);
        cb5250ScreenSize = new ScreenSizeComboBox(ScreenSizeComboBox.SCREENSIZES_5250);

        lAltScreenSize = new JLabel(myResources.getString("CUST_SCREEN_SIZE"),
                SwingConstants.LEFT);

        tfAltScreenSize = new AccessibleTextField(connProp.getAltScreenSize(), 20);
        tfAltScreenSize.setMinimumSize(new Dimension(100, 20));

        // set the current code page dependent on session type
        if (sessionType == ConnectionProperties.FIFTY_TWO_FIFTY) {
            cbCurrCodePage = cb5250CodePage;
            cbCurrScreenSize = cb5250ScreenSize;
        } // end if
        else if (sessionType == ConnectionProperties.THIRTY_TWO_SEVENTY
                || sessionType == ConnectionProperties.THIRTY_TWO_SEVENTY_ENHANCED) {
            cbCurrCodePage = cb3270CodePage;
            cbCurrScreenSize = cb3270ScreenSize;
        } // end else if
        else if (sessionType == ConnectionProperties.VT) {
            cbCurrCodePage = cbVTCodePage;
            cbCurrScreenSize = cbVTScreenSize;
        } // end else if

        // Screen reader support
        this.getAccessibleContext().setAccessibleName(
                myResources.getString("ACCESS_NAME_BASIC_CONN_CONFIG_PANEL"));

        // wire up the KeyEventListeners
        SymKey aSymKey = new SymKey();
        tfHostServer.addKeyListener(aSymKey);
        tfPort.addKeyListener(aSymKey);
        tfLUPool.addKeyListener(aSymKey);
        tfWorkstationID.addKeyListener(aSymKey);
        cbTermType.addKeyListener(aSymKey);
        cb3270CodePage.addKeyListener(aSymKey);
        cb5250CodePage.addKeyListener(aSymKey);
        cbVTCodePage.addKeyListener(aSymKey);
        cbVTScreenSize.addKeyListener(aSymKey);
        cb3270ScreenSize.addKeyListener(aSymKey);
        cb5250ScreenSize.addKeyListener(aSymKey);
        tfAltScreenSize.addKeyListener(aSymKey);

        // set label's associated component
        lHostServer.setLabelFor(tfHostServer);
        lTermType.setLabelFor(cbTermType);
        lPort.setLabelFor(tfPort);
        lLUPool.setLabelFor(tfLUPool);
        lWorkstationID.setLabelFor(tfWorkstationID);
        setLabelsForComboBoxes();
        lAltScreenSize.setLabelFor(tfAltScreenSize);

        // Screen reader support
        // setting accessible descriptions
        Access.setAccessibleDescription(tfHostServer, "ACCESS_DESC_HOST_SERVER");
        Access.setAccessibleDescription(tfPort, "ACCESS_DESC_PORT");
        Access.setAccessibleDescription(cbTermType, "ACCESS_DESC_TERM_TYPE");
        Access.setAccessibleDescription(tfLUPool, "ACCESS_DESC_LU_POOL");
        Access.setAccessibleDescription(tfWorkstationID, "ACCESS_DESC_WORKSTATION_ID");
        Access.setAccessibleDescription(cb3270CodePage, "ACCESS_DESC_CODE_PAGE");
        Access.setAccessibleDescription(cb5250CodePage, "ACCESS_DESC_CODE_PAGE");
        Access.setAccessibleDescription(cbVTCodePage, "ACCESS_DESC_CODE_PAGE");
        Access.setAccessibleDescription(cbVTScreenSize, "ACCESS_DESC_SCREEN_SIZE");
        Access.setAccessibleDescription(cb3270ScreenSize, "ACCESS_DESC_SCREEN_SIZE");
        Access.setAccessibleDescription(cb5250ScreenSize, "ACCESS_DESC_SCREEN_SIZE");
        Access.setAccessibleDescription(tfAltScreenSize,
                "ACCESS_DESC_CUST_SCREEN_SIZE");

        // Must run last: layout and listener setup use cbCurrCodePage and cbCurrScreenSize, chosen
        // above.
        initGUI();

    }

    private void initGUI() {

        // host/server label and textfield
        setGBCinsets(5, 5, 5, 5);
        setGBC(GridBagConstraints.WEST, 0, 0, 0, 1, 1, 0, 0);
        addComponent(lHostServer);
        setGBC(GridBagConstraints.WEST, 2, 1, 0, 1, 0, 1, 0);
        addComponent(tfHostServer);

        // term type label and combo box
        setGBC(GridBagConstraints.WEST, 0, 0, 1, 1, 1, 0, 0);
        addComponent(lTermType);
        setGBC(GridBagConstraints.WEST, 0, 1, 1, 1, 0, 1, 0);
        addComponent(cbTermType);

        // pool label and textfield
        setGBC(GridBagConstraints.WEST, 0, 1, 2, 1, 1, 0, 0);
        addComponent(lLUPool);
        setGBC(GridBagConstraints.WEST, 2, 2, 2, 1, 0, 1, 0);
        addComponent(tfLUPool);

        // Workstation ID label and textfield
        setGBC(GridBagConstraints.WEST, 0, 1, 3, 1, 1, 0, 0);
        addComponent(lWorkstationID);
        setGBC(GridBagConstraints.WEST, 2, 2, 3, 1, 0, 1, 0);
        addComponent(tfWorkstationID);

        // port label and textfield
        setGBC(GridBagConstraints.WEST, 0, 0, 4, 1, 1, 0, 0);
        addComponent(lPort);
        setGBC(GridBagConstraints.WEST, 0, 1, 4, 1, 0, 1, 0);
        addComponent(tfPort);

        // Code page label and combo box
        setGBC(GridBagConstraints.WEST, 0, 0, 5, 1, 1, 0, 0);
        addComponent(lCodePage);
        setGBC(GridBagConstraints.WEST, 2, 1, 5, 1, 0, 1, 0);
        addComponent(cbCurrCodePage);

        // screen size label, combo box, alternate screen size label and
        // textfield
        setGBC(GridBagConstraints.WEST, 0, 0, 6, 1, 1, -1, 0);
        addComponent(lScreenSize);
        setGBC(GridBagConstraints.WEST, 0, 1, 6, 1, 2, 0, 0);
        addComponent(cbCurrScreenSize);
        setGBC(GridBagConstraints.WEST, 0, 2, 6, 1, 1, 0, 0);
        addComponent(lAltScreenSize);
        setGBC(GridBagConstraints.WEST, 0, 4, 6, 1, 1, 1, 0);
        addComponent(tfAltScreenSize);

        // Runs before the listeners are attached so the initial enable/disable state triggers no
        // connProp updates.
        resetTermTypeDependentFields();

        // add the listeners
        addDocumentListener(this);
        addItemListener(this);

    }

    /**
     * Request focus on first Keyboard focusable component. This is necessary in
     * order to display the tab ordering correctly when the dialog is first
     * made visible. Otherwise, the focus and tab order starts on the first
     * enabled component within the dialog.
     */
    public void requestFocus() {
        tfHostServer.requestFocus();
    }

    /*
     * reset other fields based on terminal type
     */
    private void resetTermTypeDependentFields() {
        // disable the custom screen size fields
        lAltScreenSize.setEnabled(false);
        tfAltScreenSize.setEnabled(false);

        // enable the LU pool only for Enhanced 3270 and the workstation ID
        // only for 5250 sessions
        if (cbTermType.getType() == ConnectionProperties.THIRTY_TWO_SEVENTY_ENHANCED) {
            // enhanced 3270 session
            lLUPool.setEnabled(true);
            tfLUPool.setEnabled(true);
            lWorkstationID.setEnabled(false);
            tfWorkstationID.setEnabled(false);
        } // end if
        else if (cbTermType.getType() == ConnectionProperties.FIFTY_TWO_FIFTY) {
            // 5250 session
            lLUPool.setEnabled(false);
            tfLUPool.setEnabled(false);
            lWorkstationID.setEnabled(true);
            tfWorkstationID.setEnabled(true);
        } // end else if
        else {
            // everything else (3270, VT)
            lLUPool.setEnabled(false);
            tfLUPool.setEnabled(false);
            lWorkstationID.setEnabled(false);
            tfWorkstationID.setEnabled(false);
        } // end else
    }

    /**
     * set the labels for the combo boxes in the BCP class and in current subclasses.<br>
     */
    protected void setLabelsForComboBoxes() {
        lCodePage.setLabelFor(cbCurrCodePage);
        lScreenSize.setLabelFor(cbCurrScreenSize);
    }

    /**
     * Adds specified <code>DocumentListener</code> to the components of this
     * <code>BasicConnectionPanel</code>.
     * 
     * @param listener
     *            the <code>DocumentListener</code> to be added.
     */
    public void addDocumentListener(DocumentListener listener) {
        // remove current listener first
        removeDocumentListener(listener);

        tfHostServer.getDocument().addDocumentListener(listener);
        tfLUPool.getDocument().addDocumentListener(listener);
        tfWorkstationID.getDocument().addDocumentListener(listener);
        tfPort.getDocument().addDocumentListener(listener);
        tfAltScreenSize.getDocument().addDocumentListener(listener);
    }

    /**
     * Removes specified <code>DocumentListener</code> from components of this
     * <code>BasicConnectionPanel</code>.
     * 
     * @param listener
     *            the <code>DocumentListener</code> to be removed.
     */
    public void removeDocumentListener(DocumentListener listener) {
        tfHostServer.getDocument().removeDocumentListener(listener);
        tfLUPool.getDocument().removeDocumentListener(listener);
        tfWorkstationID.getDocument().removeDocumentListener(listener);
        tfPort.getDocument().removeDocumentListener(listener);
        tfAltScreenSize.getDocument().removeDocumentListener(listener);
    }

    /**
     * Adds specified <code>ItemListener</code> to selected components of this
     * <code>BasicConnectionPanel</code>.
     * 
     * @param listener
     *            the <code>ItemListener</code> to be added.
     */
    public void addItemListener(ItemListener listener) {
        // remove current listener first
        removeItemListener(listener);

        // The remove at the top of this method means a second call, or a call after a combo swap
        // has already attached this panel, leaves the listener on each combo once rather than
        // twice.
        cbTermType.addItemListener(listener);
        cbCurrCodePage.addItemListener(listener);
        cbCurrScreenSize.addItemListener(listener);
    }

    /**
     * Removes specified <code>ItemListener</code> from selected components of
     * this <code>BasicConnectionPanel</code>.
     * 
     * @param listener
     *            the <code>ItemListener</code> to be removed.
     */
    public void removeItemListener(ItemListener listener) {
        cbTermType.removeItemListener(listener);
        cbCurrCodePage.removeItemListener(listener);
        cbCurrScreenSize.removeItemListener(listener);
    }

    /**
     * Replaces the panel's model and reloads every control from it; later edits are written into
     * this object.
     */
    public void setConnProp(ConnectionProperties cp) {
        connProp = cp;

        // note: remove the listener before setting the text so it won't be
        // incorrectly fired
        removeDocumentListener(this);
        removeItemListener(this);

        // Set the textfields with the value in ConnectionProperties
        tfHostServer.setText(connProp.getHost());
        tfPort.setText(String.valueOf(connProp.getPort() >= 0 ? connProp.getPort()
                : 0));

        // Set the session type combo box
        if (connProp.getTNEnhanced()
                && connProp.getSessionType() == ConnectionProperties.THIRTY_TWO_SEVENTY) {
            // connProp keeps enhanced 3270 as THIRTY_TWO_SEVENTY plus the TNEnhanced flag, while
            // the combo has a separate ENHANCED entry; itemStateChanged maps it back the same way.
            setSessionType    (ConnectionProperties.THIRTY_TWO_SEVENTY_ENHANCED);
        } // end if
        else if (connProp.getSessionType() == ConnectionProperties.VT) {
            setSessionType(connProp.getSessionType(), connProp.getVTTerminalType(),
                    connProp.getVT_ID());
        } // end else if
        else {
            setSessionType(connProp.getSessionType());
        } // end else
        // The item listener is detached here, so the combo change above does not reach
        // itemStateChanged; the LU pool and workstation fields must be reset explicitly.
        resetTermTypeDependentFields();

        // for non-VT sessions reset the VT settings to the VT defaults
        if (connProp.getSessionType() != ConnectionProperties.VT) {
            // For non-VT sessions this writes the VT defaults into the caller's
            // ConnectionProperties object, not only into the panel.
            connProp.setVTTerminalType(ConnectionProperties.VTDEFAULT);
            connProp.setVT_ID(ConnectionProperties.VT_IDDEFAULT);
            connProp.setVTID(ConnectionProperties.VTIDDEFAULT);
        }

        // Set the code page combo box
        setCodePage(connProp.getCodePage(), connProp.getCodePageKey());

        // Set the screen size combo box from the host and custom values
        String altScreenSize;
        // A null or empty custom size is shown as an empty field and turns customization off.
        if ((altScreenSize = connProp.getAltScreenSize()) != null
                && altScreenSize.equals("") != true)// check for null and empty string
        {
            connProp.setCustomized (true);
            tfAltScreenSize.setText(altScreenSize);
            lAltScreenSize.setEnabled(true);
            tfAltScreenSize.setEnabled(true);
        } // end if
        else {
            // can't set textfield to null so set it to empty string
            tfAltScreenSize.setText("");
            connProp.setCustomized (false);
        } // end else

        // set the screen size
        setScreenSize(connProp.getScreenSize(), connProp.getCustomized());

        // Set the appropriate textfields relating to E3270 and 5250 sessions
        String sTemp;

        if ((sTemp = connProp.getLUPool()) != null && sTemp != "")// check for
                                                                  // null
        {
            tfLUPool.setText(sTemp);
        } // end if
        else {
            tfLUPool.setText("");
        } // end else

        if ((sTemp = connProp.getWorkstationID()) != null && sTemp != "")// check
                                                                         // for
                                                                         // null
        {
            tfWorkstationID.setText(sTemp);
        } // end if
        else {
            tfWorkstationID.setText("");
        } // end else

        // Listeners are attached again only after every field matches connProp. handleDocEvent
        // copies all text fields at once, so an event fired partway through would write a mix of
        // old and new values back.
        addDocumentListener(this);
        addItemListener(this);
    }

    public ConnectionProperties getConnProp() {
        return connProp;
    }

    // listener management for DocumentEvents

    /**
     * Updates instance variable associated with text field when the document
     * changes.
     */
    public void changedUpdate(DocumentEvent e) {
        handleDocEvent(e);
    }

    /**
     * Updates instance variable associated with text field is insertion has
     * been made.
     */
    public void insertUpdate(DocumentEvent e) {
        handleDocEvent(e);
    }

    /**
     * Updates instance variable associated with text field when deletion has
     * occurred.
     */
    public void removeUpdate(DocumentEvent e) {
        handleDocEvent(e);
    }

    /**
     * Performs update to instance variable associated with the text field that
     * caused the DocumentEvent.
     * 
     * @param e
     *            The DocumentEvent fired.
     */
    private void handleDocEvent(DocumentEvent e) {
        // Since only one textfield can change at a time, get the text from each
        // of them and update the corresponding instance variable
        connProp.setHost(tfHostServer.getText().trim());

        // Empty, non-numeric or out-of-range text makes Integer.valueOf throw; the port is then
        // stored as -1, which the port field later shows as 0.
        String s = tfPort.getText().trim();
        try {
            
            connProp.setPort(Integer.valueOf(s));
        } // end try
        catch (NumberFormatException e1) {
            connProp.setPort(-1);
        } // end catch
        s = tfLUPool.getText().trim();
        connProp.setLUPool(tfLUPool.getText().trim());

        s = tfWorkstationID.getText().trim();
        connProp.setWorkstationID(tfWorkstationID.getText().trim());

        s = tfAltScreenSize.getText().trim();
        connProp.setAltScreenSize(s);
    }

    /**
     * Handles <code>ItemEvent</code>s that occurred within components in this
     * BasicConnectionPanel
     * 
     * @param e
     *            the <code>ItemEvent</code>
     */
    public void itemStateChanged(ItemEvent e) {
        // Term type changes update session type, TN enhanced flag, VT settings, code page and
        // screen size in connProp, and swap the visible combos to match.
        if (e.getSource().equals(cbTermType)) {
            int sessionType = cbTermType.getType();
            // Read before the branches below overwrite the session and VT type in connProp; the
            // UTF-8 check further down compares the new VT type against this old one. A previous
            // non-VT session counts as VTDEFAULT.
            int oldSessionType = connProp.getSessionType();
            String oldVTTerminalType;
            if(oldSessionType == ConnectionProperties.VT) {
                oldVTTerminalType = connProp.getVTTerminalType();
            } else {
                oldVTTerminalType = ConnectionProperties.VTDEFAULT;
            }

            if (sessionType == ConnectionProperties.FIFTY_TWO_FIFTY) {
                connProp.setSessionType(ConnectionProperties.FIFTY_TWO_FIFTY);
                connProp.setTNEnhanced(false);
            }// end if
            else if (sessionType == ConnectionProperties.THIRTY_TWO_SEVENTY_ENHANCED) {
                connProp.setSessionType(ConnectionProperties.THIRTY_TWO_SEVENTY);
                connProp.setTNEnhanced(true);
            }// end else if
            else if (sessionType == ConnectionProperties.THIRTY_TWO_SEVENTY) {
                connProp.setSessionType(ConnectionProperties.THIRTY_TWO_SEVENTY);
                connProp.setTNEnhanced(false);
            } // end else if
            else{ 
                // Any type other than 5250, 3270 or enhanced 3270 is handled as VT.
                connProp.setVTTerminalType(cbTermType.getVTTermType());
                connProp.setSessionType(ConnectionProperties.VT);
                connProp.setTNEnhanced(false);
                connProp.setVT_ID(cbTermType.getVT_ID());
                connProp.setVTID(cbTermType.getVTID());
            }// end else

            // Must come before getCodePage/getCodePageKey so both read the combo for the new
            // session type, not the one just removed.
            setCodePageCombo   (sessionType);

            // Take the code page of the newly shown combo box
            String cp = getCodePage();
            String key = getCodePageKey();
            
            // When a VT session switches to or from the UTF-8 terminal type,
            // select the UTF default or the locale based code page instead
            if (sessionType == ConnectionProperties.VT) {
            	if (cbTermType.getVTTermType().equals(ConnectionProperties.VTUTF8) 
            			&& !oldVTTerminalType.equals(ConnectionProperties.VTUTF8)) {
                        cp = ConnectionProperties.DEFAULT_UTF_CODE_PAGE;
                        key = ConnectionProperties.DEFAULT_UTF_CODE_PAGE_KEY;
                        cbCurrCodePage.setSelectedItem(cp,key);
            	} else if (!cbTermType.getVTTermType().equals(ConnectionProperties.VTUTF8) 
            			&& oldVTTerminalType.equals(ConnectionProperties.VTUTF8)) {
            		// When leaving UTF-8, fall back to the VT code page for the current locale
            		// rather than keeping the UTF-8 selection.
            		cp=CodePage.getLocaleBasedCodePage(String.valueOf(ConnectionProperties.VT));
            		key=CodePage.getLocaleBasedCodePageKey(String.valueOf(ConnectionProperties.VT));
            		cbCurrCodePage.setSelectedItem(cp,key);
            	}
            	
            } 

            // Written only after the UTF-8 switch above may have replaced cp and key, so connProp
            // gets the final choice.
            connProp.setCodePage(cp);
            connProp.setCodePageKey(key);

            setScreenSizeCombo(sessionType);
            // Taken from the newly shown screen size combo's current selection, which may differ
            // from what connProp held before.
            connProp.setScreenSize(getScreenSize());
            
            // This always disables the custom screen size fields, even if the newly shown combo
            // has the custom entry selected.
            resetTermTypeDependentFields();
        }// end if
        else if (e.getSource().equals(cbCurrCodePage)) {
            connProp.setCodePage(getCodePage());
            connProp.setCodePageKey(getCodePageKey());
            
            // For a VT UTF-8 terminal type, reselect it in the terminal type combo box
            if (connProp.getSessionType() == ConnectionProperties.VT) {
            	String termType = connProp.getVTTerminalType();
            	if ( termType.equals(ConnectionProperties.VTUTF8) ) {
            		// Reselected by its localized display text, so this matches only if the combo
            		// lists that same resource string.
            		cbTermType.setSelectedItem( myResources.getString("VTUTF8") );
            	}
            }
                
        }// end else if
        else if (e.getSource().equals(cbCurrScreenSize)) {
            // The user has selected a different screen size
            String s = ((ScreenSizeComboData) cbCurrScreenSize.getSelectedItem()).getSize();
            // Custom size is recognised by comparing the displayed size with the localized
            // SCREEN_SIZE_15 text, not by key.
            if (s.equals(myResources.getString("SCREEN_SIZE_15"))) {
                connProp.setCustomized (true);
                // Enable custom Screen Size controls
                lAltScreenSize.setEnabled(true);
                tfAltScreenSize.setEnabled(true);
            }// end if
            else {
                connProp.setCustomized (false);
                // Disable custom Screen Size controls
                lAltScreenSize.setEnabled(false);
                tfAltScreenSize.setEnabled(false);

                // must clear alt screen size
                String altScreenSize = "";
                tfAltScreenSize.setText(altScreenSize);
                connProp.setAltScreenSize(altScreenSize);
            }// end else

            connProp.setScreenSize(getScreenSize());
        }// end else if
    }

    // set the code page combo associated with the newly set session type
    private void setCodePageCombo(int sessionType) {
        if (sessionType == ConnectionProperties.THIRTY_TWO_SEVENTY
                || sessionType == ConnectionProperties.THIRTY_TWO_SEVENTY_ENHANCED) {
            setGBC(GridBagConstraints.WEST, 0, 1, 5, 1, 2, 0, 0);

            // Only the visible combo stays in the grid and carries this panel's item listener. The
            // old one is removed from the layout and unhooked before the field is reassigned.
            if (cbCurrCodePage != cb3270CodePage) {
                removeComponent(cbCurrCodePage);

                cbCurrCodePage.removeItemListener(this);
                cbCurrCodePage = cb3270CodePage;
                cbCurrCodePage.addItemListener(this);

                // Reset to the same constraints initGUI uses for the code page combo, so the new
                // combo takes the cell of the old one.
                setGBC(GridBagConstraints.WEST, 2, 1, 5, 1, 0, 1, 0);
                addComponent(cbCurrCodePage);
                setLabelsForComboBoxes();
            }// end if
        }// end if
        else if (sessionType == ConnectionProperties.FIFTY_TWO_FIFTY) {
            setGBC(GridBagConstraints.WEST, 0, 1, 5, 1, 2, 0, 0);

            if (cbCurrCodePage != cb5250CodePage) {
                removeComponent(cbCurrCodePage);

                cbCurrCodePage.removeItemListener(this);
                cbCurrCodePage = cb5250CodePage;
                cbCurrCodePage.addItemListener(this);

                setGBC(GridBagConstraints.WEST, 2, 1, 5, 1, 0, 1, 0);
                addComponent(cbCurrCodePage);
                setLabelsForComboBoxes();
            }// end if
        }// end else if
        else if (sessionType == ConnectionProperties.VT) {
            setGBC(GridBagConstraints.WEST, 0, 1, 5, 1, 2, 0, 0);

            if (cbCurrCodePage != cbVTCodePage) {
                removeComponent(cbCurrCodePage);

                cbCurrCodePage.removeItemListener(this);
                cbCurrCodePage = cbVTCodePage;
                cbCurrCodePage.addItemListener(this);

                setGBC(GridBagConstraints.WEST, 2, 1, 5, 1, 0, 1, 0);
                addComponent(cbCurrCodePage);
                setLabelsForComboBoxes();
            }// end if
        }// end else if

        // Re-lays out the panel at once so the swapped combo is shown without waiting for the next
        // layout pass.
        invalidate();
        validate();
    }

    // set the screen size combo associated with the newly set session type
    private void setScreenSizeCombo(int sessionType) {
        if (sessionType == ConnectionProperties.VT) {
            setGBC(GridBagConstraints.WEST, 0, 1, 6, 1, 2, 0, 0);

            if (cbCurrScreenSize != cbVTScreenSize) {
                removeComponent(cbCurrScreenSize);

                cbCurrScreenSize.removeItemListener(this);
                cbCurrScreenSize = cbVTScreenSize;
                cbCurrScreenSize.addItemListener(this);

                // Added with the constraints set just above, the same ones initGUI uses for the
                // screen size combo.
                addComponent(cbCurrScreenSize);
                setLabelsForComboBoxes();
            }// end if
        }// end if
        else if (sessionType == ConnectionProperties.THIRTY_TWO_SEVENTY
                || sessionType == ConnectionProperties.THIRTY_TWO_SEVENTY_ENHANCED) {
            setGBC(GridBagConstraints.WEST, 0, 1, 6, 1, 2, 0, 0);

            if (cbCurrScreenSize != cb3270ScreenSize) {
                removeComponent(cbCurrScreenSize);

                cbCurrScreenSize.removeItemListener(this);
                cbCurrScreenSize = cb3270ScreenSize;
                cbCurrScreenSize.addItemListener(this);

                addComponent(cbCurrScreenSize);
                setLabelsForComboBoxes();
            }// end if
        }// end else if
        else if (sessionType == ConnectionProperties.FIFTY_TWO_FIFTY) {
            setGBC(GridBagConstraints.WEST, 0, 1, 6, 1, 2, 0, 0);

            if (cbCurrScreenSize != cb5250ScreenSize) {
                removeComponent(cbCurrScreenSize);

                cbCurrScreenSize.removeItemListener(this);
                cbCurrScreenSize = cb5250ScreenSize;
                cbCurrScreenSize.addItemListener(this);

                addComponent(cbCurrScreenSize);
                setLabelsForComboBoxes();
            }// end if
        }// end else if

        invalidate();
        validate();
    }

    private int getSessionType() {
        return cbTermType.getType();
    }

    private void setSessionType(int session) {
        // Non-VT sessions pass the VT defaults, so the terminal type combo always gets a VT type
        // and ID.
        setSessionType(session, ConnectionProperties.VTDEFAULT,
                ConnectionProperties.VT_ID420);
    }

    private void setSessionType(int session, String termType, String termId) {
        cbTermType.setSelectedSession(session, termType, termId);
        setScreenSizeCombo(session);
        // Both swaps attach this panel as item listener to the new combos, even when setConnProp
        // has detached it.
        setCodePageCombo  (session);
    }

    private String getCodePage() {
        // Expects a CodePageComboData selection; any other item causes a ClassCastException, and
        // no selection a NullPointerException.
        return ((CodePageComboData) cbCurrCodePage.getSelectedItem()).getHodString();
    }

    private String getCodePageKey() {
        // Same expectation as getCodePage: the selected item must be a CodePageComboData.
        return ((CodePageComboData) cbCurrCodePage.getSelectedItem()).getKey();
    }

    private void setCodePage  (String s, String key) {
        cbCurrCodePage.setSelectedItem(s, key);
    }

    private int getScreenSize() {
        int i;
        // Expects a ScreenSizeComboData selection; getKey is parsed by the try below.
        String s = ((ScreenSizeComboData) cbCurrScreenSize.getSelectedItem()).getKey();

        try {
            // Keys that are not numbers, including null, fall into the catch below and yield 2.
            i = (new Integer(s)).intValue();
        } // end try
        catch (Exception e) {
            // The current value of selected screen size can be the hidden
            // custom value
            // so use the default
            i = 2;
        } // end catch

        return i;
    }

    /**
     * The customized flag and custom field state follow the item the combo ends up selecting, not
     * the cust argument. If the selection is not a ScreenSizeComboData, neither is changed.
     */
    private void setScreenSize(int key, boolean cust) {
        cbCurrScreenSize.setSelectedItem(Integer.toString(key), cust);
        // Also, if custom value then enable/disable fields
        Object selectedItem = cbCurrScreenSize.getSelectedItem();
        if (selectedItem instanceof ScreenSizeComboData) {
            String sel = ((ScreenSizeComboData) selectedItem).getSize();
            if (sel != null && sel.equals(myResources.getString("SCREEN_SIZE_15"))) {
                connProp.setCustomized(true);
                tfAltScreenSize.setEnabled(true);
                lAltScreenSize.setEnabled(true);
            }// end if
            else {
                connProp.setCustomized(false);
                tfAltScreenSize.setEnabled(false);
                lAltScreenSize.setEnabled(false);
            }// end else
        }// end if
    }

    // keylistener class code for this BasicConnectionPanel class.
    public class SymKey extends KeyAdapter {
        /**
         * Action performed when the user releases a key. Since this method
         * overrides <code>keyReleased</code> from the super class, the
         * event-dispatching thread calls this method automatically when an
         * <code>KeyEvent<code> occurs.
         * This method provides a help function on F1.
         *
         * @param event The key release event received by the event-dispatching thread
         */
        public void keyReleased(KeyEvent event) {
            // F1 opens the help topic relative to this panel's parent. Failures are printed and
            // not passed on to the key event.
            if (event.getKeyCode() == KeyEvent.VK_F1) {
                Component c = (Component) event.getSource();

                // navigate up the chain to find the JFrame
                while(!(c instanceof JFrame)) {
                    c = c.getParent();
                    if (c == null)
                        break;
                }

                try {
                    TerminalHelp.display("/com.ibm.test.terminal.docs/topics/txmlrft0013.html",
                            BasicConnectionPanel.this.getParent());
                } // end try
                catch (Exception eHelp) {
                    eHelp.printStackTrace();
                }

            } // end if

            if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                Object eventSource = event.getSource();
                Class classSource = eventSource.getClass();
                classSource.getName();
            } // end if
        } 
    } // end class SymKey

    /**
     * For testing <code>BasicConnectionPanel</code>.<br>
     */
    public static void main(String[] argv) {
        System.out.println("[BCP.main] session type VT = "
                + ConnectionProperties.VT);
        System.out.println("[BCP.main] session type 3270 = "
                + ConnectionProperties.THIRTY_TWO_SEVENTY);
        System.out.println("[BCP.main] session type 5250 = "
                + ConnectionProperties.FIFTY_TWO_FIFTY);

        JFrame jf1 = new JFrame("Testing the BasicConnectionPanel class");
        jf1.setSize(400, 500);

        BasicConnectionPanel bcp = new BasicConnectionPanel();
        jf1.getContentPane().add(bcp, BorderLayout.CENTER);
        jf1.pack();
        jf1.setVisible(true);
    }

    /**
     * Get the tfPort member of the BasicConnectionPanel class. This member holds
     * the textfield for the user to enter the port for the connection.
     * 
     * @return this <code>JIntegerTextField</code>
     */
    public JIntegerTextField getTfPort()
    {
        return tfPort;
    }
}// end class BasicConnectionPanel
