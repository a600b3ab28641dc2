package com.ibm.terminal.tester.gui.misc;

import com.ibm.terminal.tester.common.service.FteUtils;

import java.io.File;
import java.util.ResourceBundle;

import javax.swing.filechooser.FileFilter;

/**
 * Custom FileFilter
 */
public class ExtensionFileFilter extends FileFilter implements java.io.FileFilter {

	ResourceBundle myResources = null;
	String fileExtName;
	String fileExtension;
		
	/**
	 * The argument is a resource key; its value is the extension and "<key>.desc" is the
	 * description.
	 */
	public ExtensionFileFilter(String fileExt) {		
		//Get the default from Resource bundle
		myResources = FteUtils.getResourceBundle();
		fileExtName = fileExt;
		fileExtension = myResources.getString (fileExt);
	}

	/**
	 * Return true if this file should be shown in the directory pane,
	 * false if it shouldn't.
	 */
	public boolean accept(File f) {
		// Directories are always accepted, so the chooser can still navigate.
		if(f.isDirectory()) {
			return true;
		}
		
		//fileExtension
		if(hasExtension(f, fileExtension)) {
			return true;
		}
		return false;
	}

	/**
	 * Return the description of this filter.
	 */
	public String getDescription() {
		return myResources.getString(fileExtName + ".desc"); 
	}
	

	/** 
	 * Does this file end in .something.
	 * @Param file to check
	 * @Param filename extension 
	 * @return boolean as to whether file has extension
	 * 
	 */
	public boolean hasExtension(File f, String fileExt) {
		// Compares from the last dot, inclusive and case-sensitive: "a.b.ext" gives ".ext". A name
		// with no dot is compared whole.
		int indx = f.getName().lastIndexOf(".");		
		if (indx < 0)
			indx = 0;
		
		return f.getName().substring(indx, f.getName().length()).equals(fileExt);
	}
	
	public static final String COPYRIGHT = "5724-J07 (C) Copyright Example Corp. 2004, 2005 All rights reserved.";
}
