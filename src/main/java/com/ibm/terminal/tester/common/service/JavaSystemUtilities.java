/*
 * Decides whether the tool's installation is usable and finds plugin jars, using install and
 * Eclipse directories read through FteUtils and a plugin-to-location table in
 * ivory.plugin.properties under the install directory. That table is loaded lazily, cached in a
 * static field and can be replaced through the setter. getPlugin and getPluginJar turn a plugin
 * name into the cached location; the SAP and Siebel lookups remember their result. An optional
 * Debugging callback receives the diagnostic messages.
 */
package com.ibm.terminal.tester.common.service;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 *<br>Helpers for locating the installation, the Eclipse directory and
 * plugin jars listed in the cached ivory.plugin.properties file.
 */
public class JavaSystemUtilities {
	private static boolean ftedebug = Boolean.parseBoolean("ftedebug");
	public static final String CORE_PLUGIN = "com.rational.test.ft.core";
	public static final String SIEBEL_PLUGIN = "com.rational.test.ft.siebel";
	public static final String SAP_PLUGIN = "com.rational.test.ft.sap";
	public static String PROP_FILE_NAME = "ivory.plugin.properties";
	
	public static interface Debugging {
		public void debug(String msg);
		public void warning(String msg);
		public void error(String msg);
	}
	/**
	 * Each missing or nonexistent directory is reported separately, but the result is false
	 * whenever either directory is undefined or absent.
	 */
	public static boolean validInstall(Debugging debug) {
		String installDirName = FteUtils.getInstallDir();
		File installDir = installDirName==null ? null : new File(installDirName);
		String eclipseDirName = FteUtils.getEclipseDir();
		File eclipseDir = eclipseDirName==null ? null : new File(eclipseDirName);
		if (debug!=null) {
			debug.debug("FT Install Dir: "+installDir);
			debug.debug("FT Eclipse Dir: "+eclipseDir);
			if (installDirName==null)
				debug.error("RFT Install Directory not defined");
			else if (installDir.exists()==false)
				debug.error("RFT Install Directory does not exist: "+installDirName);
			if (eclipseDirName==null)
				debug.error("RFT Eclipse Directory not defined");
			else if (eclipseDir.exists()==false)
				debug.error("RFT Eclipse Directory does not exist: "+eclipseDirName);
		}
		if (installDir==null
		|| eclipseDir==null
		|| installDir.exists()==false
		|| eclipseDir.exists()==false)
			return false;
		return true;
	}
	private static boolean isLocaleCheckDone = false;
	private static boolean isLocaleSupported = false;
	private static Properties ivoryPluginProperties = null;
	
	/**
	 * A missing file leaves the cache null, so the file is checked again on every call until it
	 * appears.
	 */
	public static Properties getIvoryPluginProperties() {
		if (ivoryPluginProperties==null) {
			File f = getIvoryPluginPropertiesFile();
			if (f.exists())
				ivoryPluginProperties = loadPropertiesFile(f);
		}
		return ivoryPluginProperties;
	}
	public static void setIvoryPluginProperties(Properties props) {
		ivoryPluginProperties = props;
	}
	
	/**
	 * Returns the plugin locations, the property values, not the plugin names.
	 */
	public static String[] getCachedIvoryPlugins() {
		Properties pp = getIvoryPluginProperties();
		if (pp==null)
			return null;
		Collection c = pp.values();
		return (String[])c.toArray(new String[] {});
	}
	
	/**
	 * If the install directory is undefined, the null parent makes this a file named
	 * ivory.plugin.properties relative to the working directory.
	 */
	public static File getIvoryPluginPropertiesFile() {
		String loc = FteUtils.getInstallDir();
		return new File(loc, PROP_FILE_NAME);
	}
	
	/**
	 * Returns null if the file cannot be opened; all exceptions are swallowed.
	 */
	private static Properties loadPropertiesFile(File propFile) {
		Properties props = null;
		try (FileInputStream propertyFile = new FileInputStream(propFile)) {
			if (propertyFile != null) {
				props = new Properties();
				props.load(propertyFile);
			}
		}
		catch (Throwable ex){}
		return props;
	}
	
	private static Hashtable localEnvironment = null;
	
	public static String getenv(String name) {
		return FteUtils.getenv(name);
	}
	
	public static String getCoreJar(Debugging debug) { return getPluginJar(CORE_PLUGIN, debug); }
	
	/**
	 * Takes up to three dot-separated fields after the first underscore of the jar's file name, so
	 * "com.rational.test.ft.core_8.1.0.v1.jar" yields "8.1.0". Returns an empty string when no
	 * core jar is found or the name has no underscore.
	 */
	public static String getCoreJarVersion(Debugging debug) {
		String core = getCoreJar(debug);
		String numbers = "";
		if (core != null) {
			String[] version = getVersion((new File(core)).getName());
			if (version != null) {
				int len = version.length>3 ? 3 : version.length;
				for (int i=0;i < len;i++) {
					if (i != 0)
						numbers += '.';
					numbers += version[i];
				}
				return numbers;
			}
		}
		return numbers;
	}
	
	private static String getPluginJar(String name, Debugging debug) {
		return getPluginJar(name, null, debug);
	}
	
	/**
	 * A location ending in ".jar" is returned as is; otherwise it is treated as a directory
	 * holding defaultName. The two-argument overload passes null, so a non-jar location throws an
	 * Error there.
	 */
	private static String getPluginJar(String name, String defaultName, Debugging debug) {
		String res = null;
		File plugin = getPlugin(name, debug);
		if (plugin != null) {
			if (getFileSuffix(plugin).equalsIgnoreCase("jar"))
				res = plugin.getPath();
			else {
				if (defaultName==null)
					throw new Error("Internal Error - plugin not a jar: "+name);
				File jar = new File(plugin, defaultName);
				if (jar.exists()==true)
					res = jar.getPath();
				else {
					if (debug!=null)
						debug.error("Found "+name+" plugin without a "+defaultName+" file");
				}
			}
		}
		else {
			if (debug!=null)
				debug.error("No "+name+" plugin located");
		}
		return res;
	}
	private static String getCachedPluginLocation(String name) {
		Properties pp = getIvoryPluginProperties();
		if (pp==null)
			return null;
		return pp.getProperty(name);
	}
	
	public static File getPlugin(String name, Debugging debug) {
		String loc = getCachedPluginLocation(name);
		if (loc==null)
			return null;
		return new File(loc);
	}
	
	/**
	 * The dot must be past index zero, so "/" or ".hidden" paths give an empty suffix.
	 */
	private static String getFileSuffix(File file) {
		String name = file.getPath();
		int dotIdx = name.lastIndexOf(".");
		return dotIdx > 0 ? name.substring(dotIdx+1) : "";
	}
	/**
	 * An underscore at index zero or none at all gives an empty array, not null.
	 */
	private static String [] getVersion(String name) {
		String [] result;
		int underscoreIdx = name.indexOf("_");
		if (underscoreIdx > 0) {
			StringTokenizer toke = new StringTokenizer(name.substring(underscoreIdx+1), ".", false);
			result = new String [toke.countTokens()];
			for(int i=0;i < result.length;i++)
				result[i] = toke.nextToken();
		}
		else
			result = new String[0];
		return result;
	}
	private static String storedSiebelJar = null;
	private static String storedSapJar = null;
	/**
	 * Only a non-null result is remembered, so a failed lookup is repeated and reported again on
	 * the next call.
	 */
	public static String getSapJar(Debugging debug) {
		if (storedSapJar!=null)
			return storedSapJar;
		storedSapJar = getPluginJar(SAP_PLUGIN, debug);
		return storedSapJar;
	}
	public static String getSiebelJar(Debugging debug) {
		if (storedSiebelJar!=null)
			return storedSiebelJar;
		storedSiebelJar = getPluginJar(SIEBEL_PLUGIN, debug);
		return storedSiebelJar;
	}
}
