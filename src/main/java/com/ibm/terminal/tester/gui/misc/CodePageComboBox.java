/*
 * Builds sorted lists of code page entries for 3270/5250 and VT sessions once, when the class
 * loads, and shows one of those lists in a combo box with a locale-based default selected. The
 * static initializer fills two Properties maps of resource key to code page text. It turns each
 * pair into a CodePageComboData labelled with the code page and its resource text, and
 * insertion-sorts them into static Vectors. A constructor picks a Vector by session type,
 * initComboBox adds its entries to the combo, and setDefaultSelectedItem asks CodePage for the
 * default and selects it through the two-argument setSelectedItem.
 */
package com.ibm.terminal.tester.gui.misc;

import com.ibm.eNetwork.HOD.common.CodePage;
import com.ibm.terminal.tester.common.properties.ConnectionProperties;
import com.ibm.terminal.tester.common.service.FteUtils;

import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class CodePageComboBox extends JComboBox {

	/**
	 * Session type codes taken from ConnectionProperties; the constructors and
	 * setDefaultSelectedItem compare the session argument against these.
	 */
	public static final int THIRTY_TWO_SEVENTY = ConnectionProperties.THIRTY_TWO_SEVENTY;
	public static final int FIFTY_TWO_FIFTY = ConnectionProperties.FIFTY_TWO_FIFTY;
	public static final int VT = ConnectionProperties.VT;
	
	//Each combo entry holds <hodKey, hodString, hodStringLabel>
	//where hodStringLabel = hodString + " " + resource text of hodKey.  The Properties objects
	//are only the input for the Vectors used by the combo box.
	public static final Properties codePageInfo = new Properties();
	public static final Properties vtCodePageInfo = new Properties();
	/**
	 * Filled by the static initializer and kept ordered by CodePageComboData.compareTo: numeric
	 * code page first, then label.
	 */
	public static final Vector CODEPAGESVT = new Vector();
	public static final Vector CODEPAGES3270 = new Vector();
	/**
	 * Same Vector object as CODEPAGES3270, not a copy, so 5250 combos list exactly the 3270
	 * entries and a change to one shows in both.
	 */
	public static final Vector CODEPAGES5250 = CODEPAGES3270;//same as 3270 
	/**
	 * List this instance was built from; the two-argument setSelectedItem searches it, so it must
	 * be assigned before initComboBox runs.
	 */
	private Vector vCodePage;
	private static ResourceBundle hodResources = null; 

	static {
		// Loaded before the tables are filled because every label below is looked up in this
		// bundle.
		hodResources = FteUtils.getHodResourceBundle();

		codePageInfo.put("KEY_BELGIUM", "037");
		codePageInfo.put("KEY_BRAZIL", "037");
		codePageInfo.put("KEY_CANADA", "037");
		codePageInfo.put("KEY_NETHERLANDS", "037");
		codePageInfo.put("KEY_PORTUGAL", "037");
		codePageInfo.put("KEY_US", "037");
		codePageInfo.put("KEY_AUSTRIA", "273");
		
		codePageInfo.put("KEY_GERMANY", "273");
		codePageInfo.put("KEY_BELGIUM_OLD", "274");
		codePageInfo.put("KEY_BRAZIL_OLD", "275");
		codePageInfo.put("KEY_DENMARK", "277");
		codePageInfo.put("KEY_NORWAY", "277");
		codePageInfo.put("KEY_FINLAND", "278");
		codePageInfo.put("KEY_SWEDEN", "278");
		codePageInfo.put("KEY_ITALY", "280");
		codePageInfo.put("KEY_LATIN_AMERICA", "284");
		codePageInfo.put("KEY_SPAIN", "284");
		
		codePageInfo.put("KEY_UNITED_KINGDOM", "285");
		codePageInfo.put("KEY_FRANCE", "297");

		codePageInfo.put("KEY_ARABIC", "420");
		codePageInfo.put("KEY_HEBREW", "424");

		codePageInfo.put("KEY_MULTILINGUAL", "500");
		codePageInfo.put("KEY_HEBREW_OLD", "803");
		codePageInfo.put("KEY_THAI", "838");
		
		codePageInfo.put("KEY_BOSNIA_HERZEGOVINA", "870");
		codePageInfo.put("KEY_CROATIA", "870");
		codePageInfo.put("KEY_CZECH", "870");
		codePageInfo.put("KEY_HUNGARY", "870");
		codePageInfo.put("KEY_POLAND", "870");
		codePageInfo.put("KEY_ROMANIA", "870");
		codePageInfo.put("KEY_SLOVAKIA", "870");
		codePageInfo.put("KEY_SLOVENIA", "870");
		codePageInfo.put("KEY_ICELAND", "871");
		codePageInfo.put("KEY_GREECE", "875");
		codePageInfo.put("KEY_MULTILINGUAL_ISO_EURO", "924");
		codePageInfo.put("KEY_JAPAN_KATAKANA", "930");
		codePageInfo.put("KEY_JAPAN_KATAKANA_EX", "930");
		codePageInfo.put("KEY_KOREA_EX", "933");
		codePageInfo.put("KEY_ROC_EX", "937");
		codePageInfo.put("KEY_JAPAN_ENGLISH_EX", "939");
			
		codePageInfo.put("KEY_BELARUS", "1025");
		codePageInfo.put("KEY_BULGARIA", "1025");
		codePageInfo.put("KEY_MACEDONIA", "1025");
		codePageInfo.put("KEY_RUSSIA", "1025");
		codePageInfo.put("KEY_SERBIA_MONTEGRO", "1025");
		codePageInfo.put("KEY_TURKEY", "1026");
		codePageInfo.put("KEY_OPEN_EDITION", "1047");

		codePageInfo.put("KEY_LITHUANIA", "1112");
		codePageInfo.put("KEY_LATVIA", "1112");
		codePageInfo.put("KEY_ESTONIA", "1122");

		codePageInfo.put("KEY_UKRAINE", "1123");
		codePageInfo.put("KEY_HINDI", "1137");

		codePageInfo.put("KEY_BELGIUM_EURO", "1140");
		codePageInfo.put("KEY_BRAZIL_EURO", "1140");
		codePageInfo.put("KEY_CANADA_EURO", "1140");
		codePageInfo.put("KEY_NETHERLANDS_EURO", "1140");
		codePageInfo.put("KEY_PORTUGAL_EURO", "1140");
		codePageInfo.put("KEY_US_EURO", "1140");
		codePageInfo.put("KEY_AUSTRIA_EURO", "1141");
		codePageInfo.put("KEY_GERMANY_EURO", "1141");
		codePageInfo.put("KEY_DENMARK_EURO", "1142");
		codePageInfo.put("KEY_NORWAY_EURO", "1142");
		codePageInfo.put("KEY_FINLAND_EURO", "1143");
		codePageInfo.put("KEY_SWEDEN_EURO", "1143");
		codePageInfo.put("KEY_ITALY_EURO", "1144");
		codePageInfo.put("KEY_LATIN_AMERICA_EURO", "1145");
		codePageInfo.put("KEY_SPAIN_EURO", "1145");
		codePageInfo.put("KEY_UNITED_KINGDOM_EURO", "1146");
		codePageInfo.put("KEY_FRANCE_EURO", "1147");
		codePageInfo.put("KEY_MULTILINGUAL_EURO", "1148");
		codePageInfo.put("KEY_ICELAND_EURO", "1149");

		codePageInfo.put("KEY_BOSNIA_HERZEGOVINA_EURO", "1153");
		codePageInfo.put("KEY_CROATIA_EURO", "1153");
		codePageInfo.put("KEY_CZECH_EURO", "1153");
		codePageInfo.put("KEY_HUNGARY_EURO", "1153");
		codePageInfo.put("KEY_POLAND_EURO", "1153");
		codePageInfo.put("KEY_ROMANIA_EURO", "1153");
		codePageInfo.put("KEY_SLOVAKIA_EURO", "1153");
		codePageInfo.put("KEY_SLOVENIA_EURO", "1153");
		
		codePageInfo.put("KEY_BELARUS_EURO", "1154");
		codePageInfo.put("KEY_BULGARIA_EURO", "1154");
		codePageInfo.put("KEY_MACEDONIA_EURO", "1154");
		codePageInfo.put("KEY_RUSSIA_EURO", "1154");
		codePageInfo.put("KEY_SERBIA_MONTEGRO_EURO", "1154");

		codePageInfo.put("KEY_TURKEY_EURO", "1155");

		codePageInfo.put("KEY_LATVIA_EURO", "1156");
		codePageInfo.put("KEY_LITHUANIA_EURO", "1156");
		codePageInfo.put("KEY_ESTONIA_EURO", "1157");
		codePageInfo.put("KEY_UKRAINE_EURO", "1158");

		codePageInfo.put("KEY_THAI_EURO", "1160");

		codePageInfo.put("KEY_KOREA_EURO", "1364");
		codePageInfo.put("KEY_ROC_EURO", "1371");
		
		codePageInfo.put("KEY_PRC_EX_GBK", "1388");//GBK
		
		codePageInfo.put("KEY_JAPAN_KATAKANA_EX_EURO", "1390");
		codePageInfo.put("KEY_JAPAN_ENGLISH_EX_EURO", "1399");
		
		// Properties enumerates in hash order, not insertion order, so each entry is placed by an
		// insertion sort rather than simply appended.
		Enumeration eNumber = codePageInfo.keys();

		while (eNumber.hasMoreElements()) {
			String eachKey = (String) eNumber.nextElement();
			String eachHodString = codePageInfo.getProperty(eachKey);
			//Display the code page together with the language it is associated with
			//for the user's ease in reading.
			String eachHodStringValue = eachHodString + " " + hodResources.getString(eachKey);
			// A key with no resource makes getString throw MissingResourceException out of this
			// static block, so the class fails to initialize.
			CodePageComboData cpcd = new CodePageComboData(eachHodStringValue, eachHodString, eachKey);
			
			//insert sorted
			boolean added = false;
		    // Inserts before the first entry that compares greater. For "273" met by an existing
		    // "037" entry, 273 - 37 is positive, so the scan moves on and the entry lands before
		    // any "277" entry. The six "037" keys are ordered among themselves by label.
		    for(int x = 0; x < CODEPAGES3270.size(); x++){
		       if(cpcd.compareTo((CodePageComboData)CODEPAGES3270.elementAt(x)) < 0){
		          CODEPAGES3270.insertElementAt(cpcd, x);
		          added = true;
		          break;
		       }
		    }
		    // Nothing compared greater, so the entry goes at the end; this also covers the first
		    // entry put into the empty Vector.
		    if(!added)
		       CODEPAGES3270.addElement(cpcd);
		}

		//VT Codepages
		vtCodePageInfo.put("KEY_DEC_MULT", "1100");
		vtCodePageInfo.put("KEY_US", "1100");
		vtCodePageInfo.put("KEY_BRITISH", "1101");
		vtCodePageInfo.put("KEY_DUTCH", "1102");
		vtCodePageInfo.put("KEY_FINNISH", "1103");
		vtCodePageInfo.put("KEY_FRENCH", "1104");
		vtCodePageInfo.put("KEY_FRENCH/CANADIAN", "1020");
		vtCodePageInfo.put("KEY_GERMAN", "1011");
		vtCodePageInfo.put("KEY_ITALIAN", "1012");
		vtCodePageInfo.put("KEY_NORWEGIAN/DANISH", "1105");
		vtCodePageInfo.put("KEY_SPANISH", "1023");
		vtCodePageInfo.put("KEY_SWEDISH", "1106");
		vtCodePageInfo.put("KEY_SWISS", "1021");
		vtCodePageInfo.put("KEY_THAI", "874");
		vtCodePageInfo.put("KEY_FTP_UTF8", "1208");
		vtCodePageInfo.put("KEY_GBK", "1386");
		vtCodePageInfo.put("KEY_CHINESE_LANG", "935"); 
		vtCodePageInfo.put("KEY_TAIWAN_LANG", "937"); 
		vtCodePageInfo.put("KEY_ARABIC_ISO", "1089"); 
		
		eNumber = vtCodePageInfo.keys() ;
		
		// The KEY_DEC_MULT entry is built before the loop and kept out of the sort so it can be
		// pinned to the top later; its label lookup here is not caught, so a missing resource
		// stops class initialization.
		String hodKey1 = "KEY_DEC_MULT";
		String hodString1 = vtCodePageInfo.getProperty(hodKey1);
		String hodStringValue1 = hodString1 + " " + hodResources.getString(hodKey1);
		
		CodePageComboData cpcd1 = new CodePageComboData(hodStringValue1, hodString1, hodKey1);


		while (eNumber.hasMoreElements()) {
			String eachKey = (String) eNumber.nextElement();
			String eachHodString = vtCodePageInfo.getProperty(eachKey);
			//Display the code page together with the language it is associated with
			//for the user's ease in reading.
			String eachHodStringValue;
			// Unlike the 3270 loop, a failed lookup here does not stop class initialization; the
			// entry gets a fixed fallback label instead.
			try{
			   eachHodStringValue = hodResources.getString(eachKey);
			}catch(Exception e){
				//fallback label when the resource cannot be looked up
				eachHodStringValue = "PRC GBK";
			}
			eachHodStringValue = eachHodString + " " + eachHodStringValue;
			CodePageComboData cpcd = new CodePageComboData(eachHodStringValue, eachHodString, eachKey);

			boolean added = false;
			 // Same insertion sort as the 3270 list, except that the KEY_DEC_MULT entry is never
			 // inserted. KEY_US shares code page 1100 and is sorted normally, so 1100 appears
			 // twice: once at the top and once in order.
			 for(int x = 0; x < CODEPAGESVT.size(); x++){
			    if(cpcd.compareTo((CodePageComboData)CODEPAGESVT.elementAt(x)) < 0 &&
			       !eachKey.equals(hodKey1)){
			          	 CODEPAGESVT.insertElementAt(cpcd, x);
			          	 added = true;
				       break;
			    }
			 }
			// Appends when nothing compared greater, again skipping KEY_DEC_MULT; once the loop
			// ends, that entry is inserted at index 0, so the VT list starts with it.
			if(!added && !eachKey.equals(hodKey1))
			  	 	CODEPAGESVT.addElement(cpcd);
		}
		//after the loop
        CODEPAGESVT.insertElementAt(cpcd1, 0); //put at top
	}
	
	/**
	 * Constructor for CodePageComboBox for a 3270 session
	 */
	public CodePageComboBox() {
		// Defaults to a 3270 session.
		this(THIRTY_TWO_SEVENTY);
	}
	
	/**
	 * Any session value other than the three constants leaves vCodePage null, and initComboBox
	 * then throws NullPointerException. The terminal type passed on is
	 * ConnectionProperties.VTDEFAULT.
	 */
	public CodePageComboBox(int session) {
		super();
		this.setRenderer(new CodePageListCellRenderer());
		
		if (session == THIRTY_TWO_SEVENTY)
			vCodePage = CODEPAGES3270;
		else if (session == FIFTY_TWO_FIFTY){
			vCodePage = CODEPAGES3270;  //OK
		}
			else if (session == VT)
				vCodePage = CODEPAGESVT;

		initComboBox(session, ConnectionProperties.VTDEFAULT);	
		            
	}
	
	/**
	 * Constructor for CodePageComboBox with a given VT terminal type
	 *
	 * @param session the session type
	 * @param vtTerminalType the VT terminal type
	 */
	public CodePageComboBox(int session, String vtTerminalType) {
		// Works like the session-only constructor, but the caller's terminal type reaches
		// setDefaultSelectedItem, where VTUTF8 selects the UTF code page instead of the
		// locale-based one.
		super();
		this.setRenderer(new CodePageListCellRenderer());
		
		if (session == THIRTY_TWO_SEVENTY)
			vCodePage = CODEPAGES3270;
		else if (session == FIFTY_TWO_FIFTY)
				vCodePage = CODEPAGES3270;  
			else if (session == VT)
				vCodePage = CODEPAGESVT;
			
		initComboBox(session, vtTerminalType);	
	}	
	/**
	 * Constructor for CodePageComboBox from a given list of code pages
	 * 
	 * @param codePages
	 */
	public CodePageComboBox(Vector codePages) {
		// The given Vector supplies the combo's items directly, so neither initComboBox nor the
		// locale-based default is used.
		super(codePages);
				
		this.setRenderer(new CodePageListCellRenderer());
				
		vCodePage = codePages;
		
		// This is an identity check, so only the CODEPAGESVT object itself gets index 6 and any
		// other Vector gets index 4. JComboBox.setSelectedIndex throws IllegalArgumentException
		// when the list is too short, e.g. fewer than 5 entries for index 4.
		if(codePages == CODEPAGESVT)
			setSelectedIndex(6);
		else	
		    setSelectedIndex(4);
	
	}

	/**
	 * The parameter s is the session type and is used only to choose the default; the selection is
	 * set after every item has been added.
	 */
	public void initComboBox(int s, String terminalType) {
		//Vector codepage is an instance variable
  		Enumeration e = vCodePage.elements();
		while (e.hasMoreElements()) {
			this.addItem(e.nextElement());
		}
		setDefaultSelectedItem(s, terminalType);
	}
	
	/**
	 * Method to set selected item based on the terminal connection type and it's
	 * default code page
	 *
	 * @param Integer s - to indicate the client type i.e. 3270, 5250 and vt
	 */
	public void setDefaultSelectedItem(int s, String terminalType) {
		// Maps the session to the string passed to CodePage: 5250 to "2", 3270 to "1", and every
		// other value, not just VT, to "3".
		String sessionStr = null;
		if (s == FIFTY_TWO_FIFTY)
			sessionStr = "2";
		else if (s == THIRTY_TWO_SEVENTY)		
			sessionStr = "1";
		else	//VT
			sessionStr = "3"; 
				
		String cp = CodePage.getLocaleBasedCodePage(sessionStr);
		String key = CodePage.getLocaleBasedCodePageKey(sessionStr);	 
		// terminalType must not be null. A VTUTF8 terminal replaces the locale-based choice with
		// the UTF code page and key from ConnectionProperties, whatever the session type.
		if (terminalType.equals(ConnectionProperties.VTUTF8)) {
			cp = ConnectionProperties.DEFAULT_UTF_CODE_PAGE; 
			key = ConnectionProperties.DEFAULT_UTF_CODE_PAGE_KEY; 
		}
		// Both the code page text and the key are passed because several entries share one code
		// page, e.g. the six "037" keys, and only the key tells them apart.
		setSelectedItem(cp, key);
	}
	
	/**
	 * Overloads JComboBox.setSelectedItem with a two-argument form that searches vCodePage rather
	 * than the combo's model. The first entry is selected as a fallback and then replaced by the
	 * first later entry matching both hodString and key. If none match, the first entry stays
	 * selected; an empty list changes nothing.
	 */
	public void setSelectedItem(String hodString, String key) {
		//Select the first entry, then the entry matching both hodString and key, if any
		Enumeration e = vCodePage.elements();
		if(e.hasMoreElements()) {
			CodePageComboData cd = (CodePageComboData) e.nextElement();
			// When the first entry already matches both values, it is selected directly and no
			// scan runs.
			if(!cd.getHodString().equals(hodString)
								 || !cd.getKey().equals(key)) {
				super.setSelectedItem(cd);
				while(e.hasMoreElements()) {
					cd = (CodePageComboData) e.nextElement();
					if (cd.getHodString().equals(hodString)
										  && cd.getKey().equals(key)){
						super.setSelectedItem(cd);
						break;
					}	
				}
			}
			else
				super.setSelectedItem(cd);
		}
	}

	/**
	 * Opens a frame showing a 3270 combo and a 5250 combo side by side; both list the same entries
	 * because CODEPAGES5250 is CODEPAGES3270.
	 */
	public static void main(String[] argv) {
		JFrame jf1 = new JFrame("Testing the CodePageComboBox class");
		jf1.setSize(400, 500);

		JPanel panel = new JPanel();

		CodePageComboBox cpcb2 = new CodePageComboBox(THIRTY_TWO_SEVENTY);
			

		CodePageComboBox cpcb3 = new CodePageComboBox(FIFTY_TWO_FIFTY);

		panel.add(cpcb2);
		panel.add(cpcb3);

		jf1.getContentPane().add(panel, "Center");

		jf1.pack();
		jf1.setVisible(true);
	}

	public static final String COPYRIGHT = "5724-J07 (C) Copyright Example Corp. 2004, 2007 All rights reserved.";
}
