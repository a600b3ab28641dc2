package com.ibm.terminal.tester.gui.misc;

import com.ibm.terminal.tester.common.service.FteUtils;

import java.util.ResourceBundle;

import javax.accessibility.Accessible;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Access - Utility methods for setting Accessibility description and names for 
 * GUI Components.
 * 
 * Uses the resource bundle to get descriptions.
 */
public class Access { 
	/**
	 * Loaded once when the class initialises and shared by every call below.
	 */
	private static ResourceBundle myResources = null;
	static {
		myResources = FteUtils.getResourceBundle();
	}

	/** Sets the Accessible Description for any object that implements Accessible interface.
	 * 
	 *  @param Accessible accessibleObj - accessible object to receive description.
	 *  @param String resourceKey - key for description to look up from properties file.
	 */
	public static void setAccessibleDescription(Accessible accessibleObj, String resourceKey ) {
		// Any failure, such as a missing key or a null bundle, is printed to stdout and swallowed,
		// so the component keeps whatever description it had before.
		try {
			String description = myResources.getString(resourceKey);			
			accessibleObj.getAccessibleContext().setAccessibleDescription(description);
		} catch(Exception e) {
			System.out.println("Missing resource: " + resourceKey);
			e.printStackTrace(System.out);
		}	
	}
	/**
	 * Same lookup as setAccessibleDescription, but sets the accessible name; failures are only
	 * logged.
	 */
	public static void setAccessibleName (Accessible accessibleObj, String resourceKey ) {
		try {
			String name = myResources.getString(resourceKey);			
			accessibleObj.getAccessibleContext().setAccessibleName(name);
		} catch(Exception e) {
			System.out.println("Missing resource: " + resourceKey);
			e.printStackTrace(System.out);
		}	
	}
	
	/**
	 * Establish a accessible relationship between a JLabel, a checkbox or radio
	 * button and a text field by setting the accessible context, label for and
	 * label enabled properties.
	 * 
	 * @param JTextField text field
	 * @param AbstractButton button to use for label text
	 * @param JLabel label to setup relationship for
	 */
	public static void setAccessibleRelationship(JTextField textField,
			AbstractButton button, JLabel label) {
		// The button's text is copied once, so later text changes on the button do not reach the
		// label's accessible name.
		label.getAccessibleContext().setAccessibleName(button.getText());
		label.setLabelFor(textField);
		label.setEnabled(false);
	}

	public static final String COPYRIGHT = "5724-J07 (C) Copyright Example Corp. 2004 All rights reserved.";
}
