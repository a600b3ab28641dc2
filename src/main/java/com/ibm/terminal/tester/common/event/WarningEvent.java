package com.ibm.terminal.tester.common.event;

import java.util.EventObject;

/** 
 * <p>This class represents the warning event
 */

public class WarningEvent 
extends EventObject
{
	// Product Information
	public static final String COPYRIGHT =
			"5724-J07 (C) Copyright IBM Corp. 2004 " +
			"All rights reserved.";


/**
 * WarningEvent constructor comment.
 * @param source java.lang.Object
 */
public WarningEvent(Object source)
{
	// EventObject rejects a null source with IllegalArgumentException, so source is never null
	// here.
	super(source);
}
/**
 * WarningEvent toString method.
 * @return java.lang.String
 */
public String toString()
{
	// Reads the protected source field inherited from EventObject.
	return new String("WarningEvent source = " +
        	               source);
}
}
