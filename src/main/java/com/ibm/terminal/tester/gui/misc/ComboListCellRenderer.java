package com.ibm.terminal.tester.gui.misc;

/**
 * Renderer of the certificate dialog's combos: shows each item (a keystore type, a status text
 * or a HostCertificate) by its toString().
 */
public class ComboListCellRenderer extends javax.swing.DefaultListCellRenderer
{
}
