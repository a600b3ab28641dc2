/*
 * A terminal-type picker whose items are localized display strings, three telnet types followed by
 * eleven VT variants, which converts between those strings and ConnectionProperties values in both
 * directions. getType, getVTTermType, getVT_ID and getVTID read the current selection and map it
 * to a session kind, a VT terminal type and two forms of VT ID, by comparing it with
 * resource-bundle strings. setSelectedSession goes the other way: findCorrespondingItem turns a
 * saved session, type and ID back into a display string, which is then selected. All matching is
 * by string equality, so the strings loaded through the TT_* keys must equal those fetched with
 * the literal keys such as "VT100".
 */
package com.ibm.terminal.tester.gui.misc;

import com.ibm.terminal.tester.common.properties.ConnectionProperties;
import com.ibm.terminal.tester.common.service.FteUtils;

import java.awt.Dimension;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JComboBox;

public class TerminalTypeComboBox extends JComboBox {

    public static final String COPYRIGHT =
            "5724-J07 (C) Copyright IBM Corp. 2004, 2007 All rights reserved.";

    /**
     * Display strings in list order; filled once in the constructor and copied into the combo box
     * model by initComboBox.
     */
    Vector vTermTypes;

    /**
     * An instance field here, unlike the static bundle fields in the menu bar and toolbar.
     */
    ResourceBundle myResources = null;

    public TerminalTypeComboBox() {
        // With no argument, the box opens with the TN3270E item selected, through
        // findCorrespondingItem's THIRTY_TWO_SEVENTY_ENHANCED branch.
        this(ConnectionProperties.THIRTY_TWO_SEVENTY_ENHANCED);
    }

    public TerminalTypeComboBox(int selection) {

        myResources = FteUtils.getResourceBundle();

        vTermTypes = new Vector();
        
        vTermTypes.addElement(myResources.getString(ConnectionProperties.TT_TN3270E));

        vTermTypes.addElement(myResources.getString(ConnectionProperties.TT_TN3270));
        vTermTypes.addElement(myResources.getString(ConnectionProperties.TT_TN5250));
        vTermTypes.addElement(myResources.getString(ConnectionProperties.TT_VTDEFAULT));
        vTermTypes.addElement(myResources.getString(ConnectionProperties.TT_VT100));
        vTermTypes.addElement(myResources.getString(ConnectionProperties.TT_VT101));
        vTermTypes.addElement(myResources.getString(ConnectionProperties.TT_VT102));
        vTermTypes.addElement(myResources.getString(ConnectionProperties.TT_VT220_7));
        vTermTypes.addElement(myResources.getString(ConnectionProperties.TT_VT220_8));
        vTermTypes.addElement(myResources.getString(ConnectionProperties.TT_VT320));
        vTermTypes.addElement(myResources.getString(ConnectionProperties.TT_VT420_7));
        vTermTypes.addElement(myResources.getString(ConnectionProperties.TT_VT420_8));
        vTermTypes.addElement(myResources.getString(ConnectionProperties.TT_VT52));
        vTermTypes.addElement(myResources.getString(ConnectionProperties.TT_VTUTF8));

        // Items must be in the box before anything is selected, since a non-editable combo box
        // ignores setSelectedItem for a value that is not in its list.
        initComboBox(selection);
    }

    private void initComboBox(int session) {
        // Copies the items in vector order, which puts the three telnet types first and the VT
        // variants after them.
        Enumeration e = vTermTypes.elements();
        while (e.hasMoreElements())
            this.addItem(e.nextElement());

        // This selects by item string, not by position.
        setSelectedSession(session);

        Dimension d = this.getPreferredSize();
        // Widens the box by a quarter. The compound assignment multiplies the int width as a
        // double and truncates the result back to int, so 150 becomes 187.
        d.width *= 1.25;
        this.setPreferredSize(d);

    }

    /**
     * Any of the eleven VT items gives VT; TN3270, TN3270E and TN5250 each give their own
     * constant, and anything else gives -1. A selection must exist, because getSelectedItem() is
     * dereferenced with no null check.
     */
    public int getType() {
        if (this.getSelectedItem().equals(myResources.getString("VTDEFAULT"))
                || this.getSelectedItem().equals(myResources.getString("VT100"))
                || this.getSelectedItem().equals(myResources.getString("VT101"))
                || this.getSelectedItem().equals(myResources.getString("VT102"))
                || this.getSelectedItem().equals(
                        myResources.getString("VT220_7"))
                || this.getSelectedItem().equals(
                        myResources.getString("VT220_8"))
                || this.getSelectedItem().equals(myResources.getString("VT320"))
                || this.getSelectedItem().equals(
                        myResources.getString("VT420_7"))
                || this.getSelectedItem().equals(
                        myResources.getString("VT420_8"))
                || this.getSelectedItem().equals(myResources.getString("VT52"))
                || this.getSelectedItem().equals(myResources.getString("VTUTF8")))
            return ConnectionProperties.VT;
        else if (this.getSelectedItem()
                .equals(myResources.getString("TN3270")))
            return ConnectionProperties.THIRTY_TWO_SEVENTY;
        else if (this.getSelectedItem().equals(
                myResources.getString("TN3270E")))
            return ConnectionProperties.THIRTY_TWO_SEVENTY_ENHANCED;
        else if (this.getSelectedItem()
                .equals(myResources.getString("TN5250")))
            return ConnectionProperties.FIFTY_TWO_FIFTY;
        else
            return -1;
    }

    /**
     * VT100, VT101 and VT102 map to VT100; the two 8-bit VT220 and VT420 items map to VT420; VT52
     * and VTUTF8 map to themselves. VTDEFAULT, VT220_7, VT320, VT420_7 and any non-VT item fall
     * through to VTDEFAULT.
     */
    public String getVTTermType() {
        if (this.getSelectedItem().equals(myResources.getString("VT100"))
                || this.getSelectedItem().equals(myResources.getString("VT101"))
                || this.getSelectedItem().equals(myResources.getString("VT102")))
            return ConnectionProperties.VT100;
        else if (this.getSelectedItem().equals(
                myResources.getString("VT220_8"))
                || this.getSelectedItem().equals(
                        myResources.getString("VT420_8")))
            return ConnectionProperties.VT420;
        else if (this.getSelectedItem().equals(myResources.getString("VT52")))
            return ConnectionProperties.VT52;
        else if (this.getSelectedItem().equals(myResources.getString("VTUTF8")))
            return ConnectionProperties.VTUTF8;
        else
            return ConnectionProperties.VTDEFAULT;
    }

    /**
     * The 7-bit and 8-bit variants of VT220 and of VT420 share one ID each, VT52 reports VT_ID100,
     * and VTDEFAULT, VTUTF8 and unmatched items all give VT_ID420.
     */
    public String getVT_ID() {
        if (this.getSelectedItem().equals(myResources.getString("VTDEFAULT")))
            return ConnectionProperties.VT_ID420;
        else if (this.getSelectedItem().equals(myResources.getString("VT100")))
            return ConnectionProperties.VT_ID100;
        else if (this.getSelectedItem().equals(myResources.getString("VT101")))
            return ConnectionProperties.VT_ID101;
        else if (this.getSelectedItem().equals(myResources.getString("VT102")))
            return ConnectionProperties.VT_ID102;
        else if (this.getSelectedItem().equals(myResources.getString("VT220_7"))
                || this.getSelectedItem().equals(
                        myResources.getString("VT220_8")))
            return ConnectionProperties.VT_ID220;
        else if (this.getSelectedItem().equals(myResources.getString("VT320")))
            return ConnectionProperties.VT_ID320;
        else if (this.getSelectedItem().equals(myResources.getString("VT420_7"))
                || this.getSelectedItem().equals(
                        myResources.getString("VT420_8")))
            return ConnectionProperties.VT_ID420;
        else if (this.getSelectedItem().equals(myResources.getString("VT52")))
            return ConnectionProperties.VT_ID100;
        else if (this.getSelectedItem().equals(myResources.getString("VTUTF8")))
            return ConnectionProperties.VT_ID420;
        else
            return ConnectionProperties.VT_ID420;
    }

    /**
     * Follows the same pattern as getVT_ID but uses the VTID constants, which separate the 8-bit
     * variants (VTID220_8 and VTID420_8) and give VT52 its own VTID52; VTDEFAULT, VTUTF8 and
     * unmatched items give VTID420.
     */
    public String getVTID() {
        if (this.getSelectedItem().equals(myResources.getString("VTDEFAULT")))
            return ConnectionProperties.VTID420;
        else if (this.getSelectedItem().equals(myResources.getString("VT100")))
            return ConnectionProperties.VTID100;
        else if (this.getSelectedItem().equals(myResources.getString("VT101")))
            return ConnectionProperties.VTID101;
        else if (this.getSelectedItem().equals(myResources.getString("VT102")))
            return ConnectionProperties.VTID102;
        else if (this.getSelectedItem().equals(myResources.getString("VT220_7")))
            return ConnectionProperties.VTID220;
        else if (this.getSelectedItem().equals(myResources.getString("VT220_8")))
            return ConnectionProperties.VTID220_8;
        else if (this.getSelectedItem().equals(myResources.getString("VT320")))
            return ConnectionProperties.VTID320;
        else if (this.getSelectedItem().equals(myResources.getString("VT420_7")))
            return ConnectionProperties.VTID420;
        else if (this.getSelectedItem().equals(myResources.getString("VT420_8")))
            return ConnectionProperties.VTID420_8;
        else if (this.getSelectedItem().equals(myResources.getString("VT52")))
            return ConnectionProperties.VTID52;
        else if (this.getSelectedItem().equals(myResources.getString("VTUTF8")))
            return ConnectionProperties.VTID420;
        else
            return ConnectionProperties.VTID420;
    }

    /**
     * Reverse lookup for setSelectedSession: returns the display string for a saved session,
     * terminal type and ID. For a VT session, termType and termID must be non-null. Any
     * unrecognized session selects TN3270E.
     */
    private String findCorrespondingItem(int session, String termType, String termID) {

        // The VT branches run in order, so the VT_ID320 check applies only when termType is not
        // VT100, and it takes priority over every termType test after it.
        if (session == ConnectionProperties.VT) {
            if (termType.equals(ConnectionProperties.VT100)) {
                // For a VT100 type, termID itself is used as the bundle key, so it must name an
                // existing entry or getString throws MissingResourceException.
                return myResources.getString(termID);
            }
            else if (termID.equals(ConnectionProperties.VT_ID320)) {
                return myResources.getString(termID);
            }
            else if (termType.equals(ConnectionProperties.VTDEFAULT)) {
                // This undoes getVTTermType, which returns VTDEFAULT for both 7-bit items:
                // VT_ID220 selects VT220_7 and any other ID selects VT420_7.
                return (termID.equals(ConnectionProperties.VT_ID220)) ? 
                        myResources.getString("VT220_7") : 
                            myResources.getString("VT420_7");
            } 
            else if (termType.equals(ConnectionProperties.VT420)) {
                // getVTTermType returns VT420 for both 8-bit items, so the ID tells them apart:
                // VT_ID220 gives VT220_8 and any other ID gives VT420_8.
                return (termID.equals(ConnectionProperties.VT_ID220)) ?
                    myResources.getString("VT220_8") : 
                        myResources.getString("VT420_8");
            }
            else if (termType.equals(ConnectionProperties.VT52)) {
                return myResources.getString("VT52");
            }
            else if (termType.equals(ConnectionProperties.VTUTF8)) {
                return myResources.getString("VTUTF8");
            }
            else {
                // Any VT type not matched above selects the VTDEFAULT item.
                return myResources.getString("VTDEFAULT");
            }
        }
        else if (session == ConnectionProperties.FIFTY_TWO_FIFTY)
            return myResources.getString("TN5250");
        else if (session == ConnectionProperties.THIRTY_TWO_SEVENTY)
            return myResources.getString("TN3270");
        else if (session == ConnectionProperties.THIRTY_TWO_SEVENTY_ENHANCED)
            return myResources.getString("TN3270E");
        else
            return myResources.getString("TN3270E");
    }

    /**
     * Supplies VTDEFAULT and VT_ID420, which for a VT session reach the VTDEFAULT branch when
     * neither earlier check matches, and so select VT420_7; non-VT sessions ignore both values.
     */
    public void setSelectedSession(int session) {
        setSelectedSession(session, 
                ConnectionProperties.VTDEFAULT, 
                ConnectionProperties.VT_ID420);
    }

    public void setSelectedSession(int session, String termType, String vt_ID) {
        // If the string found is not one of the items, the non-editable box keeps its current
        // selection.
        this.setSelectedItem(findCorrespondingItem(session, termType, vt_ID));
    }

}
