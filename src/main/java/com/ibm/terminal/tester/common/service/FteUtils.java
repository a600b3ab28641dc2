package com.ibm.terminal.tester.common.service;

import java.io.InputStream;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

public class FteUtils {
	// Bundles
	private static final String COM_IBM_E_NETWORK_MSGS_HOD = "com.ibm.eNetwork.msgs.hod";
	private static final String FTE_COMMON_BUNDLE_RESOURCES = "com.ibm.terminal.tester.common.bundle.Resources"; //$NON-NLS-1$
	
	private static final String EMPTY = "";
	
	//loading the properties file; used for getting Vendor
	private static final String TOKEN_PROPERTIES = "token_fte.properties";
	/**
	 * This must stay above the constants below: static initializers run in order, and a later "=
	 * null" would discard the properties they loaded.
	 */
	private static Properties properties = null;
	
	//for environment variables:
    public static final String FT_INSTALL_ENV = getProperty("FT_INSTALL_ENV");
    public static final String FT_ECLIPSE_ENV = getProperty("FT_ECLIPSE_ENV");
	
    //Vendor/Product Ids
	public static final String FT_VENDOR = getProperty("FT_VENDOR");
	public static final String FT_PROD_ACRONYM = getProperty("FT_PROD_ACRONYM");
	
	/**
	 * This runs after the constants above, so it is still false during the first properties load.
	 */
	private static boolean ftedebug = Boolean.parseBoolean(System.getProperty("ftedebug"));
	
	private static void loadPropertiesFile() {
		InputStream is = null;
		try {
			is = FteUtils.class.getResourceAsStream(TOKEN_PROPERTIES);
				if (is!=null) {
					properties = new Properties();
					properties.load(is);
				}
				else {
		    		if (ftedebug) System.out.println();
		    	}
		} catch (Exception ex){
			if (ftedebug) System.out.println("Exception in fteUtils.loadPropertiesFile - " + ex.getMessage());
		} finally{
			try{
				// When the resource was not found, is is null; the resulting exception is
				// swallowed here.
				is.close();
			} catch (Exception ex){}
		}
	}
	
	private static String getProperty(String key){
		if (properties == null) loadPropertiesFile();
		// A missing properties file or key gives null, as getenv does for an undefined variable.
		String value = properties == null ? null : properties.getProperty(key);
		return value == null ? null : value.trim();
	}
	
	/**
	 *<br>Gets the contents of a system environment variable.
	 *<br>Values that are empty, or that contain wildcards or start with a
	 * delete command, are rejected.
	 *@param envvar  name of the environment variable
	 *@return         trimmed value of the environment variable, or
	 * <code> null </code> if the variable is not defined or not accepted.
	 *
	 */
	public static String getenv(String envvar) {
		String ret = null;

		// A null or blank name returns null without querying the environment.
		if (envvar==null || envvar.trim().equals(EMPTY)) {
			return ret;
		}

		try {
			// A SecurityException from the lookup is swallowed, giving null.
			ret = System.getenv(envvar);
		} catch (Exception ex){
			if (ftedebug) System.out.println("Exception in FteUtils.getenv - " + ex.getMessage());
		}
		if (ret!=null) {
			String mystr = ret.trim();
			if (!mystr.equals(EMPTY) && verifyEnvVar(mystr)) {
				return mystr;
			}
		}
		return null;
	}
				
	private static boolean verifyEnvVar(String value) {
		boolean accepted = true;
		value = value.toLowerCase();
		// Lowercasing first makes "DEL x" and "Rm x" rejected too; a command is matched only at
		// the start and only when followed by a space.
		if (value.contains("*") || value.contains("?") || value.startsWith("del ") || value.startsWith("rm ")) {
			accepted = false;
		}
		return accepted;
	}
	
	/**
	 * gets System Environment Variable for Eclipse Directory
	 * 
	 * @return the Eclipse Installation Directory 
	 */
	public static String getEclipseDir(){
		return getenv(FT_ECLIPSE_ENV);
	}
	
	/**
	 * gets System Environment Variable for the Installation Directory 
	 * 
	 * @return the Installation Directory
	 */
	public static String getInstallDir(){
		return getenv(FT_INSTALL_ENV);
	}
	
	private static ResourceBundle resourceBundle = null;
	private static ResourceBundle hodResourceBundle = null;
	
	/**
	 * Returns the inner resource bundle.
	 * @return The resource bundle.
	 */
	public static ResourceBundle getResourceBundle() {
		if (resourceBundle != null)
			return resourceBundle;
		try {
			resourceBundle = ResourceBundle.getBundle(FTE_COMMON_BUNDLE_RESOURCES, Locale.getDefault());
		} catch (MissingResourceException e) {
			// If the English bundle is also missing, MissingResourceException reaches the caller.
			resourceBundle = ResourceBundle.getBundle(FTE_COMMON_BUNDLE_RESOURCES, Locale.ENGLISH);
		}
		return resourceBundle;
	}

	public static ResourceBundle getHodResourceBundle() {
		if (hodResourceBundle != null)
			return hodResourceBundle;
		try {
			hodResourceBundle = ResourceBundle.getBundle(COM_IBM_E_NETWORK_MSGS_HOD, Locale.getDefault());
		} catch (MissingResourceException e) {
			hodResourceBundle = ResourceBundle.getBundle(COM_IBM_E_NETWORK_MSGS_HOD, Locale.ENGLISH);
		}
		return hodResourceBundle;
	}
}
