package com.ibm.terminal.tester.gui.misc;

/**
 * One combo entry: label is the display text, hodString is the code page number as text, and
 * hodKey is the resource key.
 */
public class CodePageComboData implements Comparable {
 	private String label = null;
	private String hodString = null;
	private String hodKey = null;

	public CodePageComboData () {
	}
	
	public CodePageComboData(String label, String hodString, String hodKey) {
		this.label = label;
		this.hodString = hodString;
		this.hodKey = hodKey;
	}

	public String getLabel(){
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getHodString(){
		return hodString;
	}
	public void setHodString(String hodString) {
		this.hodString = hodString;
	}

	public String getKey(){
		return hodKey;
	}
	public void setKey(String hodKey) {
		this.hodKey = hodKey;
	}
	
	//orders by numeric code page, then by label
	public int compareTo(Object obj){
	   // hodString must parse as an integer, or NumberFormatException is thrown. Example: "037"
	   // against "1025" gives 37 - 1025 = -988, so 037 sorts first. Equal numbers fall back to the
	   // label order.
	   if(Integer.parseInt(this.getHodString()) 
		   == Integer.parseInt(((CodePageComboData)obj).getHodString())) 
	      return this.getLabel().compareTo((((CodePageComboData)obj).getLabel()));
	   else
	     return Integer.parseInt(this.getHodString()) 
		   - Integer.parseInt(((CodePageComboData)obj).getHodString());
	}
	
	public static final String COPYRIGHT = "5724-J07 (C) Copyright Example Corp. 2004 All rights reserved.";
}
