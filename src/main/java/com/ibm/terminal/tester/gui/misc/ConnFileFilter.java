package com.ibm.terminal.tester.gui.misc;

import com.ibm.terminal.tester.common.service.FteUtils;

import java.io.File;
import java.util.ResourceBundle;

import javax.swing.filechooser.FileFilter;

/**
 * Custom FileFilter
 */
public class ConnFileFilter extends FileFilter implements java.io.FileFilter {

	/**
	 * Loaded per instance. A missing key makes the constructor throw MissingResourceException.
	 */
	ResourceBundle myResources = null;
	String fileExtName;
	String fileExtension;
		
	/**
	 * Uses the resource key "extension", so its description comes from "extension.desc".
	 */
	public ConnFileFilter() {		
		//Get the default from Resource bundle
		myResources = FteUtils.getResourceBundle();
		fileExtName = "extension";
		fileExtension = myResources.getString ("extension");
	}

	/** Allows a caller to pass the resource key of a specific file extension
	*/
	public ConnFileFilter(String fileExt) {		
		//Get the default from Resource bundle
		myResources = FteUtils.getResourceBundle();
		// Keeps the key, not the looked-up extension, so getDescription can build "<key>.desc".
		fileExtName = fileExt;
		fileExtension = myResources.getString (fileExt);
	}
																						
	/**
	 * Return true if this file should be shown in the directory pane,
	 * false if it shouldn't.
	 */
	public boolean accept(File f) {
		// Directories are always accepted, so the user can still navigate in the chooser.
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
		// The suffix starts at the last dot, so the resource value must include the dot: "a.b.ext"
		// gives ".ext". A name with no dot is compared whole. The match is case-sensitive.
		int indx = f.getName().lastIndexOf(".");		
		if (indx < 0)
			indx = 0;
		
		return f.getName().substring(indx, f.getName().length()).equals(fileExt);
	}
	
	public static final String COPYRIGHT = "5724-J07 (C) Copyright Example Corp. 2004, 2005 All rights reserved.";
}
