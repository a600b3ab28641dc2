/*
 * Shows a modal dialog for editing the sync timeouts, polling interval and default folder, backed
 * by two preference stores: a shared one in preferences.ini under the Eclipse directory and a
 * per-user one under the user's home directory. The constructor loads both stores before it builds
 * the form, because each text field is filled through getUserProperty, which reads the per-user
 * store. Every button press arrives at actionPerformed, which resets, validates and saves,
 * reverts, opens help or browses. Other code reads values through the getters and updates the
 * recent-file list through addFileToRecent, but nothing reaches disk until storePrefsToFile runs.
 */
package com.ibm.terminal.tester.gui.dialog;

import com.ibm.terminal.tester.common.help.TerminalHelp;
import com.ibm.terminal.tester.common.properties.TerminalPreferences;
import com.ibm.terminal.tester.common.service.FteUtils;
import com.ibm.terminal.tester.gui.misc.MnemonicParser;
import com.ibm.terminal.tester.gui.misc.Utility;
import com.ibm.terminal.tester.gui.panel.MainTerminalPanel;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**A dialog box which permits the user to change global
 * preference easily, but only handles a subset of the values
 * found in the preference file.
 */

public class PreferenceDialog
    extends JDialog
    implements ActionListener
{
    /**
     * Resource bundle that supplies every label, button text and message; it is fetched first in
     * the constructor because setTitle and every later step look strings up in it.
     */
    ResourceBundle myResources = null;
    /**
     * Path of the shared preferences file, set in the constructor before loadPrefsFromFile reads
     * it.
     */
    private String fileName;
    /**
     * Layout of the dialog's content pane; each component is registered with it through
     * addLayoutComponent before it is added.
     */
    GridBagLayout layout=new GridBagLayout();
    /**
     * Shared store, built over an empty defaults table, so a key missing from preferences.ini has
     * no fallback here.
     */
    private TerminalPreferences prefs = null;
    private static String userPrefsFileName = "userprefs.ini";
    /**
     * Static, so all instances share it: it starts true, the first constructor that finishes sets
     * it false, and from then on getUserProperty in every later dialog takes the plain lookup and
     * shows no message boxes.
     */
    private static boolean validateStoredValues = true;
    /**
     * Per-user store, built over the default table in loadPrefsFromFile; the form reads from it
     * and saves into it.
     */
    private TerminalPreferences userPrefs = null;
    String userHome = System.getProperty("user.home");
    String appName = "Extension for Terminal Applications";
    /**
     * Per-user directory under the home folder, shaped as home/Application Data/vendor/acronym/app
     * name; loadPrefsFromFile creates it when the user file is missing so that a later save can
     * write there.
     */
    String userPreferenceDirName = userHome + File.separator + "Application Data" + File.separator + FteUtils.FT_VENDOR + File.separator + FteUtils.FT_PROD_ACRONYM + File.separator + appName;
    String userPreferenceFileName = userPreferenceDirName + File.separator + userPrefsFileName;
    /**
     * Default values for the per-user store, kept as strings because they go straight into a
     * Properties table in loadPrefsFromFile.
     */
    String defaultTimeout = "1200";
    String defaultOIATimeout = "300000";
    String defaultPollingInterval = "100";
    String defaultMinTimeToWait = "250";
    String defaultFolder = System.getProperty("user.home");
    /**
     * Default dialog size; the constructor uses a stored size only when it is larger than the
     * packed size.
     */
    String dialogWidth = "500";
    String dialogHeight = "400";
    String defaultFrameWidth = "750";
    String defaultFrameHeight = "700";
    /**
     * Form fields, created in the constructor and read by actionPerformed; they hold the edited
     * values until Ok copies them into userPrefs.
     */
    private JTextField ttw = null;
    private JTextField oiaTimeout = null;
    private JTextField polling = null;
    private JTextField minttw = null;
    private JTextField folder = null;
    
    public static final String COPYRIGHT = "5724-J07 (C) Copyright IBM Corp. 2004,2005 All rights reserved.";
    
    /**Create a new preference dialog box with the specified parent
     *@param parent parent component of this component
     */
    public PreferenceDialog (JFrame parent)
    {
        super(parent, true);//Yes, we are creating it modal.
        
        myResources = FteUtils.getResourceBundle();
        //get the properties file.
        fileName = FteUtils.getEclipseDir() +
            File.separator + "FTE" +
            File.separator + "preferences.ini";
        
        //Make the dialog modal and resizable.
        setModal(true);
        // The dialog stays hidden while it is built; the caller shows it.
        setVisible(false);
        setResizable(true);
        setTitle(myResources.getString("pref.title"));
        try {
            // This must run before any field is built, since each setText below goes through
            // getUserProperty on the per-user store; a read failure is only printed, and the
            // dialog still opens with whatever was loaded.
            loadPrefsFromFile();
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
        
        // Closing the window only hides it, so the same instance and its fields can be shown
        // again; closing this way does not run the Cancel revert.
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        
        //The grid bag layout manager is used to make the dialog box
        //that crisp, elegant layout.
        getContentPane().setLayout(layout);
        
        //Create the first panel, for the sync names.  Give it a border
        //and appropriate title.
        JPanel syncPanel = new JPanel();
        Border border = new TitledBorder(myResources.getString("pref.sync.settings"));
        syncPanel.setBorder(border);
        GridBagLayout syncLayout = new GridBagLayout();
        // The sync panel gets its own GridBagLayout, kept in syncLayout, because addGBLabelField
        // casts the panel's layout and the nested 3270 panel is registered with it directly.
        syncPanel.setLayout(syncLayout);
        
        //Make the components for the sync panel.
        
        ttw = addGBLabelField(syncPanel,
            myResources.getString("pref.sync.timetowait"),
            myResources.getString("pref.sync.timetowait.desc"),
            false,
            true);
        // During the first construction this lookup may show an error box if the stored value is
        // not a non-negative integer.
        ttw.setText(getUserProperty(TerminalPreferences.TIMEOUT));
        
        oiaTimeout = addGBLabelField(syncPanel,
            myResources.getString("pref.sync.oiatimeout"),
            myResources.getString("pref.sync.oiatimeout.desc"),
            false,
            true);
        oiaTimeout.setText(getUserProperty(TerminalPreferences.OIA_TIMEOUT));
        
        polling = addGBLabelField(syncPanel,
            myResources.getString("pref.sync.polling"),
            myResources.getString("pref.sync.polling.desc"),
            false,
            true);
        polling.setText(getUserProperty(TerminalPreferences.POLLING_INTERVAL));
        
        //Create the panel that contains the 3270 specific sync
        //preferences, then put the fields into it as well.
        JPanel sync3270Panel = new JPanel();
        // Inner titled panel nested inside the sync panel and placed as its last full-width row
        // below.
        border = new TitledBorder(myResources.getString("pref.sync.settings.3270"));
        sync3270Panel.setBorder(border);
        sync3270Panel.setLayout(new GridBagLayout());
        
        minttw = addGBLabelField(sync3270Panel,
            myResources.getString("pref.sync.minttw"),
            myResources.getString("pref.sync.minttw.desc"),
            false,
            true);
        minttw.setText(getUserProperty(TerminalPreferences.MIN_TIME_TO_WAIT));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridwidth= GridBagConstraints.REMAINDER;
        gbc.weighty = 1;//FILL ENTIRE PANEL
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        // The constraints are registered with the layout before add, and add then lays this
        // component out with them.
        syncLayout.addLayoutComponent(sync3270Panel, gbc);
        syncPanel.add(sync3270Panel);
        
        //Add the panel to the dialog.
        getContentPane().add(syncPanel);
        // The sync panel spans a full row at the top of the content pane.
        gbc = new GridBagConstraints();
        gbc.gridwidth= GridBagConstraints.REMAINDER;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        layout.addLayoutComponent(syncPanel, gbc);
        
        //Now create the default folder for file operations.
        
        folder = addGBLabelField(getContentPane(),
            myResources.getString("pref.defaultfolder"),
            myResources.getString("pref.defaultfolder.desc"),
            true,
            false);
        // The folder field was added with newLine true and remainder false: its label fills a row
        // of its own, and the field is next-to-last in the following row so that the Browse button
        // can close that row.
        folder.setText(getUserProperty(TerminalPreferences.FOLDER));
        // A gridwidth of 0 equals GridBagConstraints.REMAINDER, and gridx and gridy of -1 equal
        // RELATIVE, so Browse sits right after the folder field and ends that row.
        JButton bBrowse = addGBButton(getContentPane(),
            myResources.getString("BUTTON_BROWSE"),
            myResources.getString("button.browse.desc"),
            "Browse",
            -1,-1,
            0,1,
            0,0,
            GridBagConstraints.EAST,
            GridBagConstraints.NONE);
        
        //Then add the buttons at the bottom of the of the dialog.
        JPanel buttons = new JPanel();
        buttons.setLayout(new GridBagLayout());
        
        // Defaults is the only button with horizontal weight and a WEST anchor, so it takes the
        // spare width on the left and the other three stay together at the right.
        JButton bDefaults = addGBButton(buttons,
            myResources.getString("BUTTON_DEFAULTS"),
            myResources.getString("button.defaults.desc"),
            "Defaults",
            -1,-1,
            1,1,
            1,0,
            GridBagConstraints.WEST,
            GridBagConstraints.NONE);
        
        JButton bOk = addGBButton(buttons,
            myResources.getString("BUTTON_OK"),
            myResources.getString("button.ok.desc"),
            "Ok",
            -1,-1,
            1,1,
            0,0,
            GridBagConstraints.EAST,
            GridBagConstraints.HORIZONTAL);
        
        JButton bCancel = addGBButton(buttons,
            myResources.getString("BUTTON_CANCEL"),
            myResources.getString("button.cancel.desc"),
            "Cancel",
            -1,-1,
            1,1,
            0,0,
            GridBagConstraints.EAST,
            GridBagConstraints.HORIZONTAL);
        
        JButton bHelp = addGBButton(buttons,
            myResources.getString("BUTTON_HELP"),
            myResources.getString("button.help.desc"),
            "Help",
            -1,-1,
            1,1,
            0,0,
            GridBagConstraints.EAST,
            GridBagConstraints.HORIZONTAL);
        
        gbc = new GridBagConstraints();
        gbc.weighty = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.SOUTH;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        // The SOUTH anchor and weighty keep the button row at the bottom when the dialog grows.
        layout.addLayoutComponent(buttons, gbc);
        //The buttons go at the bottom of the dialog.
        getContentPane().add(buttons);
        
        // Packing first gives the smallest size that fits the content, which becomes the lower
        // bound for the stored width and height below.
        this.pack();
        Utility.setPreferredSizesEqual(new JComponent[]{bDefaults, bOk, bCancel, bHelp, bBrowse});
        Dimension size = this.getSize();
        // These locals shadow the String fields of the same name; the fields only feed the
        // defaults table.
        int dialogWidth;
        int dialogHeight;
        
        try
        {
            // Example: a packed width of 430 with a stored "500" gives 500, a stored "300" gives
            // 430, and a non-number falls back to the packed width; the height is handled the same
            // way.
            dialogWidth = Integer.parseInt(getUserProperty(TerminalPreferences.DIALOG_WIDTH));
        }
        catch (NumberFormatException e)
        {
            dialogWidth = size.width;
        }
        
        size.width = Math.max(dialogWidth, size.width);
        
        try
        {
            dialogHeight = Integer.parseInt(getUserProperty(TerminalPreferences.DIALOG_HEIGHT));
        }
        catch (NumberFormatException e)
        {
            dialogHeight = size.height;
        }
        
        size.height = Math.max(dialogHeight, size.height);
        this.setSize(size);
        validateStoredValues = false;   //Later lookups skip validation and defaults
    }
    
    /**Helper function to reduce the clutter.
     */
    private JButton addGBButton(Container panel,
        String mnemonicString,
        String accessibleDesc,
        String actionCommand,
        int gridx,
        int gridy,
        int gridwidth,
        int gridheight,
        double weightx,
        double weighty,
        int anchor,
        int fill)
    {
        // Builds a button whose text and mnemonic both come from one resource string through
        // MnemonicParser; its action command is what actionPerformed dispatches on, and the panel
        // must already use a GridBagLayout, or the cast below throws ClassCastException.
        JButton button = new JButton();
        button.getAccessibleContext().setAccessibleDescription
            (accessibleDesc);
        button.setText(MnemonicParser.getComponentText(mnemonicString));
        button.setMnemonic(MnemonicParser.getComponentMnemonic(mnemonicString));
        button.setActionCommand(actionCommand);
        button.addActionListener(this);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = gridx;
        gbc.gridy = gridy;
        gbc.gridwidth = gridwidth;
        gbc.gridheight = gridheight;
        gbc.weightx = weightx;
        gbc.weighty  = weighty;
        gbc.anchor = anchor;
        gbc.fill = fill;
        GridBagLayout localLayout = (GridBagLayout)panel.getLayout();
        localLayout.addLayoutComponent(button, gbc);
        panel.add(button);
        return button;
    }
    
    /**Perform the desired action.
     *@param ae the source of the event
     */
    @Override
    public void actionPerformed(ActionEvent ae)
    {
        // Action commands are the fixed strings given to addGBButton, not the translated labels,
        // so they match in any locale.
        if (ae.getActionCommand().equals("Defaults"))
        {
            // Defaults only refills the fields; nothing is stored until Ok.
            ttw.setText(userPrefs.getDefault(TerminalPreferences.TIMEOUT));
            oiaTimeout.setText(userPrefs.getDefault(TerminalPreferences.OIA_TIMEOUT));
            polling.setText(userPrefs.getDefault(TerminalPreferences.POLLING_INTERVAL));
            minttw.setText(userPrefs.getDefault(TerminalPreferences.MIN_TIME_TO_WAIT));
            folder.setText(userPrefs.getDefault(TerminalPreferences.FOLDER));
            
        }
        else if (ae.getActionCommand().equals("Ok"))
        {
            
            //Some validation
            
            try
            {
                //cannot be less than 0.
                if ((Integer.parseInt(ttw.getText()) < 0) ||
                    (Integer.parseInt(oiaTimeout.getText()) < 0) ||
                    (Integer.parseInt(polling.getText()) < 0) ||
                    (Integer.parseInt(minttw.getText()) < 0))
                    throw new NumberFormatException();
            }
            
            catch (NumberFormatException nfe)
            {
                // Reached for text that is not an integer, for a negative number and for a value
                // above Integer.MAX_VALUE, which parseInt rejects; for example "-5", "abc" and
                // "3000000000" all end here, and the message shows the upper limit. The return
                // keeps the dialog open with the text as typed.
                JOptionPane.showMessageDialog(this,
                    MessageFormat.format(myResources.getString("pref.error.badnum"), new Object[]{Integer.toString(Integer.MAX_VALUE)}), //$NON-NLS-1$
                    myResources.getString("pref.error.title"),
                    JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            //Is the defaultFolder valid
            File test = new File(folder.getText());
            // Only existence is checked, so a path to an ordinary file also passes.
            if (!test.exists())
            {
                JOptionPane.showMessageDialog(this,
                    myResources.getString("pref.error.badfolder"),
                    myResources.getString("pref.error.title"),
                    JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Values are copied only after every check passes, so a rejected Ok leaves userPrefs
            // unchanged.
            userPrefs.setProperty(TerminalPreferences.TIMEOUT, ttw.getText());
            userPrefs.setProperty(TerminalPreferences.OIA_TIMEOUT, oiaTimeout.getText());
            userPrefs.setProperty(TerminalPreferences.POLLING_INTERVAL, polling.getText());
            userPrefs.setProperty(TerminalPreferences.MIN_TIME_TO_WAIT, minttw.getText());
            userPrefs.setProperty(TerminalPreferences.FOLDER, folder.getText());
            // Saves both stores, including any changes other code made through setUserProperty or
            // addFileToRecent.
            storePrefsToFile();
            setVisible(false);
        }
        else if (ae.getActionCommand().equals("Cancel"))
        {
            // Cancel restores the last values held in userPrefs, which discards both typed edits
            // and a pressed Defaults.
            ttw.setText(userPrefs.getProperty(TerminalPreferences.TIMEOUT));
            oiaTimeout.setText(userPrefs.getProperty(TerminalPreferences.OIA_TIMEOUT));
            polling.setText(userPrefs.getProperty(TerminalPreferences.POLLING_INTERVAL));
            minttw.setText(userPrefs.getProperty(TerminalPreferences.MIN_TIME_TO_WAIT));
            folder.setText(userPrefs.getProperty(TerminalPreferences.FOLDER));
            
            setVisible(false);
            
        } // end of cancel option
        else if (ae.getActionCommand().equals("Help"))
        {
            // Help starts on the first request, for the main panel that fills the owner frame.
            if (!TerminalHelp.eclipseHelpReady())
                TerminalHelp.start((MainTerminalPanel) ((JFrame) getOwner()).getContentPane().getComponent(0));
            // Opens a fixed help topic with this dialog as the parent window.
            TerminalHelp.display("/com.ibm.test.terminal.docs/topics/rxmlrft0014.html", this);   //$NON-NLS-1$
        } // end of help option
        else if (ae.getActionCommand().equals("Browse"))
        {
            // The chooser accepts directories only and starts from the typed folder; the field
            // changes only when the user approves a choice.
            JFileChooser chooser = new JFileChooser();
            chooser.setFileSelectionMode (JFileChooser.DIRECTORIES_ONLY);
            chooser.setCurrentDirectory(new File(folder.getText()));
            if (chooser.showDialog(this, myResources.getString("pref.defaultfolder.title")) == JFileChooser.APPROVE_OPTION) //$NON-NLS-1$
                folder.setText(chooser.getSelectedFile().toString());
        }
    }
    
    /**Write the properties to file.
     */
    public void storePrefsToFile()
    {
        // Writes the shared store first and then the per-user one, and try-with-resources closes
        // each stream. If either open throws FileNotFoundException, the catch makes one more
        // attempt to write the per-user file alone; for example, when the shared file cannot be
        // opened for writing, the per-user file is still saved. Other IO errors are printed, and
        // callers get no sign of failure.
        try
        {
            try (FileOutputStream out = new FileOutputStream(fileName))
            {
                prefs.store(out, myResources.getString("pref.file.header"));
            }
            try (FileOutputStream out = new FileOutputStream(userPreferenceFileName))
            {
                userPrefs.store(out, myResources.getString("pref.file.header"));
            }
        }
        catch (FileNotFoundException e)
        {
            try (FileOutputStream out = new FileOutputStream(userPreferenceFileName))
            {
                userPrefs.store(out, myResources.getString("pref.file.header"));
            }
            catch (FileNotFoundException e1)
            {
                e1.printStackTrace();
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
    }
    
    /**Read the properties from file.
     *@exception IOException exception reading file.
     */
    private void loadPrefsFromFile()
        throws IOException
    {
        // Empty table, so the shared store has no fallbacks.
        Properties defaults = new Properties();
        
        prefs = new TerminalPreferences(defaults);
        
        Properties userDefaults = new Properties();
        // These defaults cover each key the form shows plus the dialog and frame sizes, and this
        // table is handed to userPrefs as its defaults.
        userDefaults.setProperty(TerminalPreferences.TIMEOUT, defaultTimeout);
        userDefaults.setProperty(TerminalPreferences.OIA_TIMEOUT, defaultOIATimeout);
        userDefaults.setProperty(TerminalPreferences.POLLING_INTERVAL, defaultPollingInterval);
        userDefaults.setProperty(TerminalPreferences.MIN_TIME_TO_WAIT, defaultMinTimeToWait);
        userDefaults.setProperty(TerminalPreferences.FOLDER, defaultFolder);
        userDefaults.setProperty(TerminalPreferences.DIALOG_WIDTH, dialogWidth);
        userDefaults.setProperty(TerminalPreferences.DIALOG_HEIGHT, dialogHeight);
        userDefaults.setProperty(TerminalPreferences.FRAME_WIDTH, defaultFrameWidth);
        userDefaults.setProperty(TerminalPreferences.FRAME_HEIGHT, defaultFrameHeight);
        
        userPrefs = new TerminalPreferences(userDefaults);
        
        try
        {
            // The load order sets precedence: the shared file goes into both stores, then the user
            // file is loaded into userPrefs, so a key present in both files ends with the user
            // file's value. migrate runs only when both loads of the shared file succeed.
            prefs.load(new FileInputStream(fileName));
            userPrefs.load(new FileInputStream(fileName));
            migrate();  // Check if we have extraneous info from the previous format
        }
        catch (FileNotFoundException e)
        {
            // ok
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
        
        try
        {
            userPrefs.load(new FileInputStream(userPreferenceFileName));
        }
        catch (FileNotFoundException e)
        {
            // Create the directory;
            File dir = new File(userPreferenceDirName);
            // A missing user file is normal on first use; creating the directory lets
            // storePrefsToFile write the file later, and the result of mkdirs is not checked.
            dir.mkdirs();
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
    }
    
    /**
     * Deletes from the shared store the keys kept in the per-user file: the sync and folder values
     * and the recent-file entries FILE plus 0 to 9. It also drops the help and extension locations
     * from userPrefs, which picked them up from the shared file. userPrefs loaded the same shared
     * file before this runs, so the sync values removed from prefs survive in userPrefs and the
     * form loses nothing.
     */
    private void migrate()
    {
        if (prefs.getPropertyOnly(TerminalPreferences.TIMEOUT) != null)
            prefs.remove(TerminalPreferences.TIMEOUT);
        if (prefs.getPropertyOnly(TerminalPreferences.OIA_TIMEOUT) != null)
            prefs.remove(TerminalPreferences.OIA_TIMEOUT);
        if (prefs.getPropertyOnly(TerminalPreferences.POLLING_INTERVAL) != null)
            prefs.remove(TerminalPreferences.POLLING_INTERVAL);
        if (prefs.getPropertyOnly(TerminalPreferences.MIN_TIME_TO_WAIT) != null)
            prefs.remove(TerminalPreferences.MIN_TIME_TO_WAIT);
        if (prefs.getPropertyOnly(TerminalPreferences.FOLDER) != null)
            prefs.remove(TerminalPreferences.FOLDER);
        // Ten entries, the same range addFileToRecent keeps.
        for (int i=0;i<10;i++)
        {
            if (prefs.getProperty(TerminalPreferences.FILE + i) != null)
                prefs.remove(TerminalPreferences.FILE + i);
        }
        
        if (userPrefs.getProperty(TerminalPreferences.HELP_LOCATION) != null)
            userPrefs.remove(TerminalPreferences.HELP_LOCATION);
        if (userPrefs.getProperty(TerminalPreferences.EXTENSION_LOCATION) != null)
            userPrefs.remove(TerminalPreferences.EXTENSION_LOCATION);
    }
    
    /**Helper function to reduce the clutter.
     */
    private JTextField addGBLabelField(Container panel,
        String labelText,
        String accDesc,
        boolean newLine,
        boolean remainder)
    {
        // The label and field share one row: the label takes no spare width and the field
        // stretches. newLine true ends the row after the label and moves the field to the next
        // row; remainder true makes the field end its row, while false (RELATIVE) makes it
        // next-to-last so that one more component can follow. The panel must use a GridBagLayout.
        GridBagConstraints gbcLabel = new GridBagConstraints();
        gbcLabel.anchor = GridBagConstraints.WEST;
        gbcLabel.weightx = 0;//don't use extra space
        if (newLine)
            gbcLabel.gridwidth = GridBagConstraints.REMAINDER;
        
        GridBagConstraints gbcField = new GridBagConstraints();
        gbcField.weightx = 1;//fill panel
        if (remainder)
            gbcField.gridwidth = GridBagConstraints.REMAINDER;//last
        else
            gbcField.gridwidth = GridBagConstraints.RELATIVE;//not last
        gbcField.fill = GridBagConstraints.HORIZONTAL;
        
        JLabel label = new JLabel(labelText);
        JTextField field = new JTextField();
        
        GridBagLayout localLayout = (GridBagLayout)panel.getLayout();
        localLayout.addLayoutComponent(label, gbcLabel);
        localLayout.addLayoutComponent(field, gbcField);
        panel.add(label);
        panel.add(field);
        // Ties the label to the field, so accessibility tools announce the label along with the
        // field.
        label.setLabelFor(field);
        field.getAccessibleContext().setAccessibleDescription(accDesc);
        return field;
    }
    
    /**Query a value with the specified property name from the preferences.
     *@param key the key that you're looking for
     *@return the value of the key, or its default value, or
     *in an oversight, null
     */
    public String getProperty(String key)
    {
        // Reads the shared store only; per-user values are read through getUserProperty.
        return prefs.getProperty(key);
    }
    
    /**Query a value with the specified property name from the preferences.
     *@param key the key that you're looking for
     *@return the value of the key
     */
    public String getUserProperty(String key)
    {
        // True only until the first dialog finishes its constructor; the keys are compared as
        // literal strings.
        if (validateStoredValues)
        {
            //If the info in the properties file is not a valid  parameter put up a error message and use the default.
            if (key.equals("ttw") || key.equals("minttw") || key.equals("oiatimeout") || key.equals("polling"))
            {
                // A null from getPropertyOnly also ends in the catch, since parseInt rejects null.
                String tmp = userPrefs.getPropertyOnly(key);
                try
                {
                    int i = Integer.parseInt(tmp);
                    if (i < 0)
                        throw new NumberFormatException();
                } catch (NumberFormatException e) {
                    // The raw value is replaced with the field's label so that the message names
                    // the setting, for example the time-to-wait label for "ttw"; the value
                    // returned is the getProperty lookup, not the rejected text.
                    if (key.equals("ttw"))
                        tmp = myResources.getString("pref.sync.timetowait");
                    else if (key.equals("minttw"))
                        tmp = myResources.getString("pref.sync.minttw");
                    else if (key.equals("oiatimeout"))
                        tmp = myResources.getString("pref.sync.oiatimeout");
                    else if (key.equals("polling"))
                        tmp = myResources.getString("pref.sync.polling");
                    
                    JOptionPane.showMessageDialog(this,
                        MessageFormat.format(myResources.getString("pref.error.badprefs"), new Object[]{tmp}),
                        myResources.getString("pref.error.title"),
                        JOptionPane.ERROR_MESSAGE);
                    return userPrefs.getProperty(key);
                }
            }
            else if (key.equals("folder"))
            {
                String tmp = userPrefs.getPropertyOnly(key);
                // A missing or nonexistent folder only raises the message; the value returned
                // below is still the getProperty lookup.
                if ((tmp == null) || !new File(tmp).exists()) {
                    tmp = myResources.getString("pref.defaultfolder");
                    JOptionPane.showMessageDialog(this,
                        MessageFormat.format(myResources.getString("pref.error.badprefs"), new Object[]{tmp}),
                        myResources.getString("pref.error.title"),
                        JOptionPane.ERROR_MESSAGE);
                }
            }
            // Keys other than the five checked above, such as the dialog sizes the constructor
            // reads, come straight here.
            return userPrefs.getProperty(key);
        }
        else
            return userPrefs.getPropertyOnly(key);
    }
    
    /**Set a user property.
     *@param key the key that you're looking to change
     *@param value the value that you want the key to represent.
     */
    public void setUserProperty(String key, String value)
    {
        // Changes memory only; disk is written on the next storePrefsToFile, for example after Ok.
        userPrefs.setProperty(key, value);
    }
    
    /**Get the properties that back the preferences.
     */
    public TerminalPreferences getProperties()
    {
        //These structures should have been loaded when the object was
        //instantiated, so no null checks are necessary.
        return prefs;
    }
    
    /**
     * Returns the live per-user store, the same object the form saves into, so changes made
     * through it are written by the next storePrefsToFile.
     */
    public TerminalPreferences getUserProperties()
    {
        //These structures should have been loaded when the object was
        //instantiated, so no null checks are necessary.
        return userPrefs;
    }
    
    /**Gives the focus to the dialog, more specifically to the
     *timeout text box.
     */
    @Override
    public void requestFocus()
    {
        // Focus goes to the first field of the form.
        ttw.requestFocus();
    }
    
    public void addFileToRecent(String filename)
    {
        // Recent-file list of ten slots, file0 newest to file9 oldest. location starts at 9 so
        // that a new name pushes out the oldest slot; if the name is already listed, location
        // becomes its slot and only the entries above it shift.
        int location = 9;
        String file;
        
        for (int i=0;i<10;i++)
        {
            // Keys are spelled "file" plus one digit.
            if (userPrefs.getProperty("file" + i) != null)
            {
                if (userPrefs.getProperty("file" + i).equals(filename))
                {
                    location = i;
                    break;
                }
            }
        }
        // Example: with file0=A, file1=B and file2=C, adding C finds slot 2; shifting sets file2=B
        // and file1=A, then file0=C, so the list reads C, A, B with no duplicate. Adding a new D
        // instead shifts from slot 9 and gives D, A, B, C. Empty or missing predecessors are
        // skipped rather than copied.
        for (int i=location;i>0;i--)
        {
            file = userPrefs.getProperty("file" + (i - 1));
            if ((file != null) && !file.equals(""))
            {
                userPrefs.setProperty("file" + i, file);
            }
        }
        userPrefs.setProperty("file0", filename);
    }
}
