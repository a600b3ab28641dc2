/*
 * Wraps java.util.Properties with a defaults table and checks certain keys on read: the timeout
 * and polling keys must hold non-negative integers and the folder key an existing path, otherwise
 * the defaults value is returned. Static helpers build the per-user directory and certificate
 * store paths and give a fixed password for each store type.
 */
package com.ibm.terminal.tester.common.properties;

import java.io.File;
import java.util.Properties;

public class TerminalPreferences extends Properties
{	
	/**
	 * Built once, when the class loads, from user.home. Used for the certificate store paths and
	 * returned by getFTEUserPreferencesDirectory.
	 */
	private static String userprefdir = System.getProperty("user.home") + 
		java.io.File.separator + 
		"Application Data" + 
		java.io.File.separator + 
		"IBM" + 
		java.io.File.separator + 
		"RFT" + 
		java.io.File.separator +
		"Extension for Terminal Applications";

	public static String TIMEOUT = "ttw";
	public static String MIN_TIME_TO_WAIT = "minttw";
	public static String FOLDER = "folder";
	public static String OIA_TIMEOUT = "oiatimeout";
	public static String POLLING_INTERVAL = "polling";
	public static String FILE = "file";
	public static String HELP_LOCATION = "help.location";
	public static String EXTENSION_LOCATION = "extension.location";
	public static String HELPWS_LOCATION = "helpws.location";
	public static String FRAME_WIDTH = "frame.width";
	public static String FRAME_HEIGHT = "frame.height";
	public static String DIALOG_WIDTH = "dialog.width";
	public static String DIALOG_HEIGHT = "dialog.height";

  public static final String COPYRIGHT = "5724-J07 (C) Copyright IBM Corp. 2004,2005 All rights reserved.";

  public TerminalPreferences( Properties defaults )
  {
    super( defaults );
  }
    
	public String getDefault(String key)
	{
		// Properties keeps its inherited defaults field null when built with null, so this and
		// setDefault create an empty table first instead of failing.
		if (defaults == null)
			defaults = new Properties();
		return defaults.getProperty(key);
	}
	
	public void setDefault(String key, String value)
	{
		if (defaults == null)
			defaults = new Properties();
		defaults.setProperty(key, value);
	}

	public String getPropertyOnly(String key)
	{
		// Skips the checks in the override below but still falls back to the defaults table.
		return super.getProperty(key);
	}
	
	public String getProperty(String key) {
		String tmp;
		int i;
		// A null key throws NullPointerException here. Valid values are normalized through
		// Integer.toString, e.g. "007" returns "7"; "-5", non-numeric text or null give
		// getDefault(key), which is returned without checking.
		if (key.equals(TIMEOUT) || key.equals(MIN_TIME_TO_WAIT) ||
				key.equals(OIA_TIMEOUT) || key.equals(POLLING_INTERVAL))
		{
			tmp = super.getProperty(key);
			try
			{
				i = Integer.parseInt(tmp);
				if (i < 0)
					throw new NumberFormatException();
				return Integer.toString(i);
			}
			catch (NumberFormatException e)
			{
				return getDefault(key);				
			}
		}
		
		else if (key.equals(FOLDER))
		{
			tmp = super.getProperty(key);
			// A path that does not exist on disk at the time of the read is treated like a missing
			// entry.
			if ((tmp == null) || !(new File(tmp).exists()))
			{
				return getDefault(key);
			}
			return tmp;
		}
		else		
		{
			return super.getProperty(key);
		}
	}
	
  /**
   * Retrieves the path string for a file store
   * 
   * @param type
   *            File store type
   * @return File store path. Null on unknown store type
   */
	public static String getCertificateFilePath(String type) {
		// The match ignores case, so "PKCS12" and "pkcs12" give the same file; a null type throws
		// NullPointerException.
		if (type.equalsIgnoreCase("pkcs12")) {
			return userprefdir + java.io.File.separator + "CustomizedCAs.p12";
		} else if (type.equalsIgnoreCase("jks")) {
			return userprefdir + java.io.File.separator + "CustomizedCAs.jks";
		} else
			return null;
	}
		
  public static String getFTEUserPreferencesDirectory() {
		return userprefdir;
  }
  
  /**
   * Retrieves the password of the CA cert file
   */
  public static String getCertificatePassword(final String storeType) {
	// Returns null for a null, empty or unrecognized type, and otherwise a fixed string for each
	// type, matched without regard to case.
	if (storeType == null || storeType.isEmpty()) return null;
	  
	String pwd = null;
	  
	if ("pkcs12".equalsIgnoreCase(storeType)) {
		pwd = "PKCS12_PASSWORD_PLACEHOLDER";
	} else if ("jks".equalsIgnoreCase(storeType)) {
		pwd = "JKS_PASSWORD_PLACEHOLDER";
	}
	return pwd;
  }  
}
