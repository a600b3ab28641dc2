package com.ibm.terminal.tester.common.service;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Resolves classes and resources from a list of directories and zip/jar files kept in search
 * order; classes are looked up in the system loader and the parent first, resources in this list
 * first.
 */
public class FteClassLoader extends ClassLoader {
	private Vector	dirsAndJars;
	private ClassLoader parentClassLoader = null;

public FteClassLoader(String[] path) {
	this(path, null);
}
public FteClassLoader(String[] path, ClassLoader parentCL) {
	// super() makes the system class loader the ClassLoader parent; delegation to the caller's
	// loader goes only through parentClassLoader.
	super();
	dirsAndJars = new Vector();
	// With no parent given, the loader of this class is used; it can still be null, and then the
	// parent steps are skipped.
	if (parentCL==null)
		parentCL = this.getClass().getClassLoader();
	if (parentCL!=null)
		parentClassLoader = parentCL;
	// Each entry is checked as it is added, so a missing path or an unsupported file makes this
	// constructor throw an Error.
	append(path);
}
/**
 * Loads the class with the specified name, searching in this order:
 *
 *<ol>
 *
 *<li>Call <code>findLoadedClass(String)</code> to check if the class has
 *    already been loaded.
 *
 *<li>Call <code>findSystemClass(String)</code>.
 *
 *<li>Ask the parent class loader, if there is one.
 *
 *<li>Read the class bytes from the configured directories and jars and
 *    define the class.
 *
 *</ol>
 *
 *<p> If the class was defined by this loader and the
 *<code>resolve</code> flag is true, this method will then call the
 *<code>resolveClass(Class)</code> method on the resulting
 *<code>Class</code> object.
 *
 * @param name The binary name of the class
 * @param resolve If <code>true</code> then resolve the class
 * @return The resulting <code>Class</code> object, or <code>null</code> if
 *         defining the class failed
 * @throws java.lang.ClassNotFoundException If the class could not be found
 **/
protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
	// Returning an already defined class first matters: calling defineClass twice for one name in
	// this loader throws LinkageError.
	Class clazz = findLoadedClass(name);
    if (clazz == null) {
		// Check system class loader
		try {
			// System classes take priority, so a configured jar cannot replace a class that is
			// already on the system classpath.
			clazz = findSystemClass(name);
		}
		catch (Throwable t) {
			// clazz is already null
		}
		// if clazz still null, check parent classloader
		if ((clazz==null)&&(parentClassLoader!=null)) {
			try {
				// A class from the parent is returned as is, without applying the resolve flag.
				clazz = parentClassLoader.loadClass(name);
			}
			catch (Throwable t) {
				// clazz is already null
			}
			if (clazz!=null) {
				return clazz;
			}
		}
		if (clazz==null) {
			byte[] b = findTheClass(name);
			if (b!=null) {
				try {
					// Classes defined here get this loader's own protection domain.
					clazz = defineClass(name, b, 0, b.length, this.getClass().getProtectionDomain());
					if (resolve)
						resolveClass(clazz);
					return clazz;
				}
				catch (Throwable t) {
					// Any failure while defining or resolving ends in a null return, not
					// ClassNotFoundException, so callers must check for null.
					System.out.println("error resolving "+name);
					return null;
				}
			}
		}
		if (clazz!=null)
			return clazz;
		if (clazz==null)
    		throw new ClassNotFoundException(name);
    }
    return clazz;
}
/**
*<br>Gets the contents of a file found in the configured directories
* and jars, or else through the parent class loader's <code>readFile</code>
* method, if it has one.
*@param  fileName  file to read
*@return            byte array of the file's contents, or <code>null</code>
*/
public byte[] readFile(String fileName) {
	byte[] ret;
	int n = dirsAndJars.size();
	for (int i=0; i<n; i++) {
		DirOrJar dj = (DirOrJar)dirsAndJars.elementAt(i);
		ret = dj.readFile(fileName);
		if (ret!=null)
			return ret;
	}
	if (parentClassLoader!=null) {
		try {
			// Reflection lets the lookup continue into any parent that has a public
			// readFile(String), such as another FteClassLoader. If the parent has none,
			// NoSuchMethodException is caught and null is returned.
			Method m = parentClassLoader.getClass().getMethod("readFile", new Class[] {String.class});
			if (m==null)
				return null;
			return (byte[])m.invoke(parentClassLoader, new Object[] { fileName });
		}
		catch (Exception e) {
				return null;
		}		
	}
	return null;
}
public InputStream getResourceAsStream(String resName) {
	InputStream is;
	int n = dirsAndJars.size();
	for (int i=0; i<n; i++) {
		DirOrJar dj = (DirOrJar)dirsAndJars.elementAt(i);
		is = dj.findResourceAsStream(resName);
		if (is!=null)
			return is;
	}
	if (parentClassLoader!=null) {
		try {
			// Exceptions raised by the parent's lookup are swallowed and give null.
			Method m = parentClassLoader.getClass().getMethod("getResourceAsStream", new Class[] {String.class});
			if (m==null)
				return null;
			return (InputStream)m.invoke(parentClassLoader, new Object[] { resName });
		}
		catch (Exception e) {
				return null;
		}		
	}
	return null;
}
/**
 *<br>Finds the resource with the given name.
 *<br>This is a public method from java.lang.ClassLoader.
 *@param name
 *@return    a <code> URL </code> object for reading the resource, or
 * <code> null </code> if the resource could not be found
 */
public URL getResource(String name) {
	URL ret;
	
	// Only directory entries can give a URL here, because jar entries return null; resources that
	// exist only in a jar come from the parent.
	ret = findResource(name);
	if ((ret==null)&&(parentClassLoader!=null)) 
		ret = parentClassLoader.getResource(name);
	
	return ret;
}
/**
 *<br>Finds the resource with the given name.
 *<br>This is a protected method from java.lang.ClassLoader.
 *@param  resourcename  resource name
 *@return               a <code> URL </code> object for reading the resource,
 *      or <code> null </code> if the resource could not be found
 */
protected URL findResource(String resourcename) {
	URL ret;
	int n = dirsAndJars.size();
	for (int i=0; i<n; i++) {
		DirOrJar dj = (DirOrJar)dirsAndJars.elementAt(i);
		ret = dj.findResource(resourcename);
		if (ret!=null)
			return ret;
	}
	return null;
}
/**
 * Finds a class and returns a byte array of data.
 * @param  className  name of class to read
 * @return            byte array of class file
 */
private byte [] findTheClass(String className) {
	int n = dirsAndJars.size();
	for (int i=0; i<n; i++) {
		DirOrJar dj = (DirOrJar)dirsAndJars.elementAt(i);
		byte[] cb = dj.readClass(className);
		if (cb!=null)
			return cb;
	}
	return null;
}
/**
 * Adds directories or jar/zip files to search.
 * @param str the new directories or jar/zip files to search
**/
public void append(String[] str) {
	// A null array adds nothing.
	int n = str!=null?str.length:0;
	for (int i=0; i<n; i++)
		dirsAndJars.add(new DirOrJar(str[i]));
}
/**
 * Adds directories or jar/zip files to search at the beginning (priority)
 * @param str the new directories or jar/zip files to search
**/
public void prepend(String[] str) {
	int n = str!=null?str.length:0;
	// Inserting at index 0 while walking backwards keeps the given order in front. Prepending
	// {A,B} to [C] gives [A,B,C].
	for (int i=n-1; i>=0; i--) {
		dirsAndJars.add(0, new DirOrJar(str[i]));
	}
}
/**
 * Inner class for handling directory or Jar file name.
**/
private static class DirOrJar {
	private File dir = null;
	private ZipFile zip = null;

	DirOrJar(String name) throws Error {
		this.dir = new File(name);
		// An Error, not an exception, is thrown, so an invalid path stops construction of the
		// whole loader.
		if (!this.dir.exists())
			throw new Error("RationalFtClassLoader cannot find "+name);
		if (this.dir.isDirectory())
			return;
		String myname = name.toLowerCase();
		// Only the suffix is compared, with no dot, so a name ending in "jar" or "zip" is opened
		// as an archive.
		if (myname.endsWith("jar")
			|| myname.endsWith("zip")) {
			try {
				zip = new ZipFile(this.dir);
			}
			catch (ZipException ex) {
				throw new Error("RationalFtClassLoader ZipFile ZipException: "+ex);
			}
			catch (IOException ex) {
				throw new Error("RationalFtClassLoader ZipFile IOException: "+ex);
			}
		}
		else
			throw new Error("RationalFtClassLoader file must be zip or jar ["+name+"]");
	}
	private byte[] getZipBytes(ZipFile zip, ZipEntry ze) {
		// The buffer is sized from the entry's recorded size, cast to int.
		byte[] b = new byte[(int)ze.getSize()];
		try {
			DataInputStream dis = new DataInputStream(zip.getInputStream(ze));
			dis.readFully(b, 0, b.length);
			dis.close();
			return b;
		}
		catch (IOException ex1) {
			return null;
		}
	}
	private byte[] getFileBytes(File f) {
		try {
			// A missing file ends in FileNotFoundException and null, which lets the search go on
			// to the next entry.
			byte[] bytes = new byte[(int)f.length()];
			FileInputStream fis = new FileInputStream(f);
			fis.read(bytes);
			fis.close();
			return bytes;
		}
		catch (FileNotFoundException ex) {
			return null;
		}
		catch (IOException ex1) {
			return null;
		}
	}
	private byte[] readClass(String className) {
		if (zip!=null) {
			// Zip entry names always use '/', whatever the platform separator is.
			String fullname = className.replace('.', '/')+".class";
			ZipEntry ze = zip.getEntry(fullname);
			if (ze==null)
				return null;
			return getZipBytes(zip, ze);
		}
		else {
			String fullname = className.replace('.', File.separatorChar)+".class";
			File f = new File(dir.getPath()+File.separatorChar+fullname);
			return getFileBytes(f);
		}
	}
	private byte[] readFile(String fileName) {
		if (zip!=null) {
			// Backslashes are mapped to '/' to match zip entry naming.
			String fullname = fileName.replace('\\', '/');
			ZipEntry ze = zip.getEntry(fullname);
			if (ze==null)
				return null;
			return getZipBytes(zip, ze);
		}
		else {
			String fullname;
			// For directories, both separator styles are mapped to the platform's own separator.
			if (File.separator.equals("\\"))
				fullname = fileName.replace('/', '\\');
			else
				fullname = fileName.replace('\\', '/');
			File f = new File(dir.getPath()+File.separatorChar+fullname);
			return getFileBytes(f);
		}
	}
	/**
	 *<br>Accessible as file, so returns URL directly.
	 *<br>If it is a jar, returns null.
	 *@param  name                   name of the URL 
	 *@return                        URL for the file, or null if inside jar
	 *                               or not readable
	 */
	private URL findResource(String name) {
		URL res = null;

		if (zip!=null)
			return null;
		try {
			// The URL is built by plain concatenation, with no escaping of the path.
			String url = "file:"+dir.getPath()+File.separatorChar+name;
			res = new URL(url);
		} catch (MalformedURLException mex) {
			res = null;
		}
		if (res != null) {
			try {
				// Opening and closing the stream confirms the file is readable; otherwise null is
				// returned and the next entry is tried.
				res.openStream().close();
			} catch (IOException ex) {
				res = null;
			}
		}
		return res;
	}
	/**
	 *<br>If this is a jar, returns an InputStream to the jar entry of
	 * the resource.
	 *<br>If not a jar, opens an InputStream to the file reference.
	 *
	 *@param name path to the resource
	 *@return    an <code> InputStream </code> for reading the resource, or
	 * <code> null </code> if the resource could not be found
	 */

	private InputStream findResourceAsStream(String name) {
		URL url = null;
		InputStream is = null;

		if (zip !=null) {
			try {
				// The name is used unchanged, with no separator conversion, unlike readFile. The
				// caller owns the returned stream.
				ZipEntry ze = zip.getEntry(name);
				if (ze!=null)
					is = zip.getInputStream(ze);
				return is;
			}
			catch (IOException ex) {
				return null;
			}
		} 
		else {
			try {
				String urlstring = "file:"+dir.getPath()+File.separatorChar+name;
				url = new URL(urlstring);
			} catch (MalformedURLException mex) {
				return null;
			}
			if (url != null) {
				try {
					is = url.openStream();
				} catch (IOException e1) {
						return null;
				}
			}
			return is;
		}
		
	}
}
}
