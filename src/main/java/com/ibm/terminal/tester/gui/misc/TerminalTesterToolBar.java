/*
 * Builds a toolbar that cannot be floated, with icon buttons split into groups by separators: New,
 * Open, Save and Save As; Connect and Disconnect; Preferences; then KeyRemap, ColorRemap,
 * PrintScreen and the shared MainTerminalPanel.fileXfer component. The buttons reuse the action
 * commands and resource keys of the matching menu-bar items, so one ActionListener can handle
 * both. The Connect and Disconnect buttons are also kept in fields for callers.
 */
package com.ibm.terminal.tester.gui.misc;

import com.ibm.terminal.tester.common.service.FteUtils;
import com.ibm.terminal.tester.gui.panel.MainTerminalPanel;

import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolBar;

public class TerminalTesterToolBar extends JToolBar {
    public static final String COPYRIGHT = "5724-J07 (C) Copyright IBM Corp. 2004,2005 All rights reserved.";

    /**
     * Static, so each construction reloads it and every instance shares the last bundle loaded.
     */
    private static ResourceBundle myResources = null;
    private JButton connectButton;
    private JButton disconnectButton;
    private ActionListener actionListener;

    public TerminalTesterToolBar(ActionListener l) {
        myResources = FteUtils.getResourceBundle();
        // Set before any button is made, because makeToolBarButton attaches this field to each
        // button.
        actionListener = l;
        setFloatable(false);
        this.addSeparator();
        //New button
        add(makeToolBarButton("connection", "New", myResources.getString("menu.new.desc"),
                        myResources.getString("menu.new.name")));
        add(makeToolBarButton("connectionsFolder", "Open",
                        myResources.getString("menu.open.desc"), myResources.getString("menu.open.name")));
        add(makeToolBarButton("save_edit", "Save",
                        myResources.getString("menu.save.desc"), myResources.getString("menu.save.name")));
        add(makeToolBarButton("saveas_edit", "Save As",
                        myResources.getString("menu.saveas.desc"), myResources.getString("menu.saveas.name")));

        this.addSeparator();
        connectButton = makeToolBarButton("connect", "Connect",
                        myResources.getString("menu.connect.desc"), myResources.getString("menu.connect.name"));
        add(connectButton);
        disconnectButton = makeToolBarButton("disconnect", "Disconnect",
                        myResources.getString("menu.disconnect.desc"), myResources.getString("menu.disconnect.name"));
        add(disconnectButton);

        this.addSeparator();

        //preferences button 
        this.add(makeToolBarButton("prefs_misc", "Preferences", myResources.getString("menu.prefs.desc"),
             myResources.getString("menu.prefs.name")));
        //keyremap button
        this.addSeparator();
        this.add(makeToolBarButton("keyrem32", "KeyRemap",myResources.getString("menu.keyremap.desc"),myResources.getString("menu.keyremap.name")));

        this.add(makeToolBarButton("colorremap", "ColorRemap",
              myResources.getString("menu.colorRemap.desc"),myResources.getString("menu.colorRemap.name")));

        this.add(makeToolBarButton("printscreen", "PrintScreen",
              myResources.getString("menu.printScreen.desc"),myResources.getString("menu.printScreen.name")));

        // Any exception from setButtonTextVisible is ignored, so the rest of the toolbar is still
        // built.
        try {
            MainTerminalPanel.fileXfer.setButtonTextVisible(false);
        }
        catch (Exception ex) {
        }

        // fileXfer is a static component of MainTerminalPanel; a Swing component can have only one
        // parent, so adding it here removes it from any container that held it before.
        this.add(MainTerminalPanel.fileXfer);

        this.addSeparator();
    }
    // end constructor

    protected JButton makeToolBarButton(String imageName, String actionCommand, String toolTipText, String altText) {
        // As in the menu bar, the leading "/" makes the lookup start at the classpath root;
        // altText becomes the accessible name, the icon description and the fallback label.
        String imgLocation = "/icons/" + imageName + ".gif";
        URL imageURL = MainTerminalPanel.class.getResource(imgLocation);

        //Create and initialize the button.
        JButton button = new JButton();
        button.setActionCommand(actionCommand);
        button.setToolTipText(toolTipText);
        button.addActionListener(actionListener);

        // Set whether or not the icon is found, so the button keeps a readable name even when it
        // shows only an image.
        button.getAccessibleContext().setAccessibleName(altText);

        if (imageURL != null) { //image found
            button.setIcon(new ImageIcon(imageURL, altText));
        } else { //no image found
            // Without an icon, the resource name string is shown as the label, and the missing
            // path is reported on stderr.
            button.setText(altText);
            System.err.println("Resource not found: " + imgLocation);
        }

        return button;
    }

    public JButton getConnectButton() {
        return connectButton;
    }

    /**
     * Replaces only the stored reference; the button already on the toolbar is not changed.
     */
    public void setConnectButton(JButton connectButton) {
        this.connectButton = connectButton;
    }

    public JButton getDisconnectButton() {
        return disconnectButton;
    }

    public void setDisconnectButton(JButton disconnectButton) {
        this.disconnectButton = disconnectButton;
    }

}
