package com.ibm.terminal.tester.common.itlm;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.PublicKey;

/**
 * This class provides the necessary functions to manage and use the ITLM 
 * license embeded in the product.
 *
 */
public class ITLMManager {

	// The release method of the ITLMLicense object retrieved from the
	// ITLMToolkit.requestBasicLicense method.
	private static Method ITLMLicenseRelease;

	// The raw ITLMLicense object retrieved from the ITLMToolkit.requestBasicLicense method.
	private static Object ITLMLicense;
	
	// The product, version, and feature IDs associated with the license requested
	// from Tivoli License Manager.
	private static final byte[] productID = {-11, -9, -14, -12, -47, -16, -9, 64};
	/**
	 * Passed as-is as the product, version and feature arguments of requestBasicLicense; each
	 * array holds eight bytes.
	 */
	private static final byte[] versionID = {-15, 75, -16, 64, 64, 64, 64, 64};
	private static final byte[] featureID = {-61, -61, -16, -16, -14, -8, -15, -16};

	public static final String COPYRIGHT = "5724-J07 (C) Copyright IBM Corp. 2004 All rights reserved.";
	
	/**
	 * Starts/initializes ITLM tracking.
	 */
	public static int start() {
		// Parameter types of the ITLM methods that are invoked using Java reflection.
		Class[] ITLMToolkitGetInstanceArgumentTypes = new Class[] {String.class, String.class, int.class};
		Class[] ITLMToolkitRequestBasicLicenseArgumentTypes = new Class[] {byte[].class, byte[].class, byte[].class, byte[].class, PublicKey.class};
		
		// Every toolkit class, field and method is looked up by name, so there is no compile-time
		// dependency on the toolkit; if it is missing, Class.forName throws and start returns
		// Integer.MIN_VALUE.
		try {
			// ITLM classes, looked up by name.
			Class ITLMToolkitConstants = Class.forName("com.ibm.it.rome.xslm.ITLMConstants");
			Class ITLMToolkitClass = Class.forName("com.ibm.it.rome.xslm.ITLMApplicationToolkit");
			Class ITLMLicenseClass = Class.forName("com.ibm.it.rome.xslm.ITLMApplicationLicense");

			// Fields and methods on the ITLM classes required for accessing and running the ITLM code.
			Field ITLMIBMPublisherID = ITLMToolkitConstants.getField("IBM_PUBLISHER_UUID");
			Field ITLMToolkitTraceLevel = ITLMToolkitClass.getField("ITLM_TRACE_MIN");
			// getInstance takes a trace file, a message file and an int trace level; the level is
			// read from the toolkit's static ITLM_TRACE_MIN field.
			Method ITLMToolkitGetInstance = ITLMToolkitClass.getMethod("getInstance", ITLMToolkitGetInstanceArgumentTypes);
			Method ITLMToolkitRequestBasicLicense = ITLMToolkitClass.getMethod("requestBasicLicense", ITLMToolkitRequestBasicLicenseArgumentTypes);
			Method ITLMLicenseGetStatus = ITLMLicenseClass.getMethod("getStatus", (Class[])null);
			// Kept in a static field for stop(). If start never got this far, it stays null, and
			// stop() ends in a NullPointerException that its last catch prints.
			ITLMLicenseRelease = ITLMLicenseClass.getMethod("release", (Class[])null);

			// Create the invocation parameter lists needed to request a new license
			// from Tivoli License Manager. No public key is passed.
			Object[] ITLMToolkitGetInstanceArguments = new Object[] {"./toolkit.trace", "./toolkit.msg", ITLMToolkitTraceLevel.get(null)};							
			// Static fields are read with get(null). The trailing null fills the PublicKey
			// parameter.
			Object[] ITLMToolkitRequestBasicLicenseArguments = new Object[] {ITLMIBMPublisherID.get(null), productID, versionID, featureID, null};
			
			// Create the ITLM Toolkit instance and attempt to request a license
			Object ITLMToolkit = ITLMToolkitGetInstance.invoke(null, ITLMToolkitGetInstanceArguments);
			ITLMLicense = ITLMToolkitRequestBasicLicense.invoke(ITLMToolkit, ITLMToolkitRequestBasicLicenseArguments);
	
			// Return the status of the license request
			return ((Integer) ITLMLicenseGetStatus.invoke(ITLMLicense, (Object[])null)).intValue();	
									
		} catch (java.lang.ClassNotFoundException e) {
			e.printStackTrace();
		} catch (java.lang.NoSuchFieldException e) {
			e.printStackTrace();
		} catch (java.lang.NoSuchMethodException e) {
			e.printStackTrace();
		} catch( java.lang.IllegalAccessException e) {
			e.printStackTrace();
		} catch( java.lang.reflect.InvocationTargetException e) {
			e.printStackTrace();
		} catch( Exception e ) {
			e.printStackTrace();
		}
		
		// Reached only after one of the catches above has printed its stack trace, so no license
		// status was read.
		return(Integer.MIN_VALUE);
	}
	
	/**
	 * Stops ITLM tracking
	 */
	public static void stop() {
		// Release the ITLMLicense object back to the server
		try {
			// A null argument array is treated by Method.invoke as no arguments, matching
			// release().
			ITLMLicenseRelease.invoke(ITLMLicense, (Class[])null);			
		} catch( java.lang.IllegalArgumentException e ) {
			e.printStackTrace();
		} catch( java.lang.IllegalAccessException e ) {
			e.printStackTrace();
		} catch( java.lang.reflect.InvocationTargetException e ) {
			e.printStackTrace();
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}		
	
}
