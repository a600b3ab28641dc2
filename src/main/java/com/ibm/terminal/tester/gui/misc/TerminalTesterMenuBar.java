/*
 * Builds the tester's menu bar with three menus: File (New, Open, Save, Save As, then Exit after a
 * separator), Session (Connect, Disconnect, security details, then Preferences after a separator)
 * and Help. Every item comes from makeMenuItem, which takes its label and mnemonic from one
 * localized resource string run through MnemonicParser and uses Ctrl plus that mnemonic as its
 * accelerator. Each item is wired to the single ActionListener given to the constructor, so that
 * listener tells items apart only by their action command strings. The Connect, Disconnect and
 * Help items are also kept in fields, so callers can reach them after construction.
 */
package com.ibm.terminal.tester.gui.misc;

import com.ibm.terminal.tester.common.service.FteUtils;
import com.ibm.terminal.tester.gui.panel.MainTerminalPanel;

import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class TerminalTesterMenuBar extends JMenuBar {

    public static final String COPYRIGHT =
            "5724-J07 (C) Copyright IBM Corp. 2004 All rights reserved.";

    /**
     * Static, so every construction reloads it from FteUtils and all instances share whichever
     * bundle was loaded last.
     */
    private static ResourceBundle myResources = null;

    private JMenuItem connectMenu;
    private JMenuItem disconnectMenu;
    private JMenuItem helpMenu;
    private JMenuItem securityMenu;
    /**
     * The one listener attached to every item; makeMenuItem reads this field, so it has to be set
     * before any item is built.
     */
    private ActionListener actionListener;

    private String lafClassName = null;

    public TerminalTesterMenuBar(ActionListener l) {

        myResources = FteUtils.getResourceBundle();
        // Must come before the first makeMenuItem call below; if it were assigned later, the items
        // would be wired to null instead of l.
        actionListener = l;

        /* InputMap to change our menu keyboard navigation keys */
        InputMap iMap =
                SwingUtilities.getUIInputMap(
                    this,
                    JComponent.WHEN_IN_FOCUSED_WINDOW);

        /* the menubar takes focus on Ctrl-F10 instead of plain F10 */
        iMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0, false));
        // Binds Ctrl-F10 to the "takeFocus" action in the UI action map, taking the place of the
        // plain F10 entry removed just above.
        iMap.put(
            KeyStroke.getKeyStroke(KeyEvent.VK_F10, InputEvent.CTRL_MASK),
            "takeFocus");

        // Registers the edited map again for WHEN_IN_FOCUSED_WINDOW, so the new key binding
        // applies while any component in the window has focus, not only the menu bar.
        SwingUtilities.replaceUIInputMap(this,
                JComponent.WHEN_IN_FOCUSED_WINDOW, iMap);


        JMenu menu;

        // File menu
        menu =
                new JMenu(
                    MnemonicParser.getComponentText(
                        myResources.getString("menu.file.name")));
        // The accessible description comes from a separate .desc key, while the label and the
        // mnemonic are both parsed from the one .name key.
        menu.getAccessibleContext().setAccessibleDescription(myResources
                .getString("menu.file.desc"));
        // The menu's mnemonic is the key MnemonicParser extracts from the same .name string that
        // gave the visible label, so the two stay in step when the resource text changes.
        menu.setMnemonic(MnemonicParser.getComponentMnemonic(myResources
                .getString("menu.file.name")));
        this.add(menu);
        // Each item's accelerator is Ctrl plus its own mnemonic key, so editing the mnemonic in
        // the resource string also changes the shortcut; for example a mnemonic parsed as
        // KeyEvent.VK_N gives Ctrl+N. The last argument names the icon looked up as
        // /icons/<name>.gif, and "New" is the action command the listener receives.
        menu
                .add(this.makeMenuItem(MnemonicParser
                        .getComponentText(myResources
                                .getString("menu.new.name")), "New", myResources
                        .getString("menu.new.desc"), MnemonicParser
                        .getComponentMnemonic(myResources
                                .getString("menu.new.name")), KeyStroke
                        .getKeyStroke(MnemonicParser
                                .getComponentMnemonic(myResources
                                        .getString("menu.new.name")),
                            InputEvent.CTRL_MASK), "connection"));
        // Open
        menu
                .add(this.makeMenuItem(MnemonicParser
                        .getComponentText(myResources
                                .getString("menu.open.name")), "Open",
                        myResources.getString("menu.open.desc"), MnemonicParser
                                .getComponentMnemonic(myResources
                                        .getString("menu.open.name")),
                        KeyStroke.getKeyStroke(MnemonicParser
                                .getComponentMnemonic(myResources
                                        .getString("menu.open.name")),
                            InputEvent.CTRL_MASK), "connectionsFolder"));
        // Save
        menu
                .add(this.makeMenuItem(MnemonicParser
                        .getComponentText(myResources
                                .getString("menu.save.name")), "Save",
                        myResources.getString("menu.save.desc"), MnemonicParser
                                .getComponentMnemonic(myResources
                                        .getString("menu.save.name")),
                        KeyStroke.getKeyStroke(MnemonicParser
                                .getComponentMnemonic(myResources
                                        .getString("menu.save.name")),
                            InputEvent.CTRL_MASK), "save_edit"));
        // Save As
        menu
                .add(this.makeMenuItem(MnemonicParser
                        .getComponentText(myResources
                                .getString("menu.saveas.name")), "Save As",
                    myResources.getString("menu.saveas.desc"), MnemonicParser
                            .getComponentMnemonic(myResources
                                    .getString("menu.saveas.name")),
                KeyStroke.getKeyStroke(MnemonicParser
                        .getComponentMnemonic(myResources
                                .getString("menu.saveas.name")),
                    InputEvent.CTRL_MASK), "saveas_edit"));
        // Puts Exit in its own group, apart from the four file actions above it.
        menu.addSeparator();

        // Exit
        menu
                .add(this.makeMenuItem(MnemonicParser
                        .getComponentText(myResources
                                .getString("menu.exit.name")), "Exit",
                        myResources.getString("menu.exit.desc"), MnemonicParser
                                .getComponentMnemonic(myResources
                                        .getString("menu.exit.name")),
                        KeyStroke.getKeyStroke(MnemonicParser
                                .getComponentMnemonic(myResources
                                        .getString("menu.exit.name")),
                            InputEvent.CTRL_MASK), "exit"));

        // Session menu
        menu =
                new JMenu(
                    MnemonicParser.getComponentText(
                        myResources.getString("menu.session.name")));
        menu.getAccessibleContext().setAccessibleDescription(myResources
                .getString("menu.session.desc"));
        menu.setMnemonic(MnemonicParser.getComponentMnemonic(myResources
                .getString("menu.session.name")));
        this.add(menu);
        // Connect
        connectMenu =
                this.makeMenuItem(MnemonicParser.getComponentText(myResources
                        .getString("menu.connect.name")), "Connect",
                    myResources.getString("menu.connect.desc"), MnemonicParser
                            .getComponentMnemonic(myResources
                                    .getString("menu.connect.name")),
                    KeyStroke.getKeyStroke(MnemonicParser
                            .getComponentMnemonic(myResources
                                    .getString("menu.connect.name")),
                        InputEvent.CTRL_MASK), "connect");
        menu.add(connectMenu);

        // Disconnect
        disconnectMenu =
                this.makeMenuItem(MnemonicParser.getComponentText(myResources
                        .getString("menu.disconnect.name")), "Disconnect",
                        myResources.getString("menu.disconnect.desc"),
                        MnemonicParser.getComponentMnemonic(myResources
                                .getString("menu.disconnect.name")),
                        KeyStroke.getKeyStroke(MnemonicParser
                                .getComponentMnemonic(myResources
                                        .getString("menu.disconnect.name")),
                            InputEvent.CTRL_MASK), "disconnect");
        menu.add(disconnectMenu);

        // Connection security details
        securityMenu =
            this.makeMenuItem(MnemonicParser.getComponentText(myResources.
                    getString("menu.securityinfo.name")), "security",
                myResources.getString("menu.security.desc"),
                MnemonicParser.getComponentMnemonic(myResources.
                    getString("menu.securityinfo.name")),
                KeyStroke.getKeyStroke(MnemonicParser.
                    getComponentMnemonic(myResources.
                        getString("menu.securityinfo.name")),
                    InputEvent.CTRL_MASK), "security");

        // Added to the Session menu with the action command "security"; it is kept in a field but
        // no getter or setter returns it.
        menu.add(securityMenu);

        // Sets Preferences apart from the three connection items above it.
        menu.addSeparator();
        // Preferences

        menu
                .add(this.makeMenuItem(MnemonicParser
                        .getComponentText(myResources
                                .getString("menu.prefs.name")), "Preferences",
                        myResources.getString("menu.prefs.desc"),
                        MnemonicParser.getComponentMnemonic(myResources
                                .getString("menu.prefs.name")), KeyStroke
                                .getKeyStroke(MnemonicParser
                                        .getComponentMnemonic(myResources
                                                .getString("menu.prefs.name")),
                                    InputEvent.CTRL_MASK), "prefs_misc"));

        // The Help menu
        menu =
                new JMenu(
                        MnemonicParser.getComponentText(myResources
                                .getString("menu.help")));
        menu.setMnemonic(MnemonicParser.getComponentMnemonic(myResources
                .getString("menu.help")));
        // The Help menu is added last, so it sits at the right end of the bar after File and
        // Session.
        this.add(menu);
        // Stored so getJavaHelpMenu can return it; it fires the action command "Help".
        helpMenu =
                this.makeMenuItem(MnemonicParser.getComponentText(myResources
                        .getString("menu.help.help.name")), "Help",
                    myResources.getString("menu.help.help.desc"),
                    MnemonicParser.getComponentMnemonic(myResources
                            .getString("menu.help.help.name")), KeyStroke
                            .getKeyStroke(MnemonicParser
                                    .getComponentMnemonic(myResources
                                            .getString("menu.help.help.name")),
                                InputEvent.CTRL_MASK), "help_contents");
        menu.add(helpMenu);

    }

    /**
     * Builds one item. It looks for an icon, falls back to a text-only item when the icon is
     * missing, then sets the mnemonic, action command, accelerator, listener and accessible
     * description. The caller still has to add the returned item to a menu.
     */
    protected JMenuItem makeMenuItem(
        String text,
        String actionCommand,
        String description,
        int mnemonic,
        KeyStroke accelerator,
        String imageName) {
        
        JMenuItem menuItem = null;       

        // For example, imageName "save_edit" becomes "/icons/save_edit.gif".
        String imgLocation = "/icons/" + imageName + ".gif";
        // Because the path starts with "/", Class.getResource resolves it from the classpath root,
        // not from MainTerminalPanel's package.
        URL imageURL = MainTerminalPanel.class.getResource(imgLocation);

        // A missing icon is not treated as an error: the item just shows its text, and nothing is
        // logged, unlike the toolbar, which prints to stderr.
        if (imageURL != null) {
            Icon icon = new ImageIcon(imageURL);
            menuItem = new JMenuItem(text, icon);
        } else {
            menuItem = new JMenuItem(text);
        }

        menuItem.setMnemonic(mnemonic);
        menuItem.setActionCommand(actionCommand);
        menuItem.setAccelerator(accelerator);
        // Uses the field, not a parameter, so the listener in effect when the item is built is the
        // one it keeps.
        menuItem.addActionListener(actionListener);
        menuItem.getAccessibleContext().setAccessibleDescription(description);
        return menuItem;
    }

    public JMenuItem getConnectMenu() {
        return connectMenu;
    }

    /**
     * Replaces only the reference that getConnectMenu returns; the item already in the Session
     * menu stays there, and the new item is not added to any menu.
     */
    public void setConnectMenu(JMenuItem connectMenu) {
        this.connectMenu = connectMenu;
    }

    public JMenuItem getDisconnectMenu() {
        return disconnectMenu;
    }

    /**
     * Like setConnectMenu, this changes only the field, not the Session menu's contents.
     */
    public void setDisconnectMenu(JMenuItem disconnectMenu) {
        this.disconnectMenu = disconnectMenu;
    }

    /**
     * Returns the Help item; the matching setter is named setHelpMenu.
     */
    public JMenuItem getJavaHelpMenu() {
        return helpMenu;
    }

    public void setHelpMenu(JMenuItem helpMenu) {
        this.helpMenu = helpMenu;
    }

}
