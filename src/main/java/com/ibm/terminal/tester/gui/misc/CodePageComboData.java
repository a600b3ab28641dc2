package com.ibm.terminal.tester.gui.misc;

/**
 * One combo entry: country is the display label, hodString is the code page number as text, and
 * hodKey is the resource key.
 */
public class CodePageComboData implements Comparable {
 	private String country = null;
	private String hodString = null;
	private String hodKey = null;

	public CodePageComboData () {
	}
	
	public CodePageComboData(String country, String hodString, String hodKey) {
		this.country = country;
		this.hodString = hodString;
		this.hodKey = hodKey;
	}

	public String getCountry(){
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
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
	
	//orders by numeric code page, then by country label
	public int compareTo(Object obj){
	   // hodString must parse as an integer, or NumberFormatException is thrown. Example: "037"
	   // against "1025" gives 37 - 1025 = -988, so 037 sorts first. Equal numbers fall back to the
	   // label order.
	   if(Integer.parseInt(this.getHodString()) 
		   == Integer.parseInt(((CodePageComboData)obj).getHodString())) 
	      return this.getCountry().compareTo((((CodePageComboData)obj).getCountry()));
	   else
	     return Integer.parseInt(this.getHodString()) 
		   - Integer.parseInt(((CodePageComboData)obj).getHodString());
	}
	
	public static final String COPYRIGHT = "5724-J07 (C) Copyright Example Corp. 2004 All rights reserved.";
}
