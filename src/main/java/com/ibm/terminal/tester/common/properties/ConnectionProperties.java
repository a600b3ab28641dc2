/*
 * Holds the settings for one host connection as string entries in a java.util.Properties table,
 * with typed getters and setters that convert ports, session types and flags to and from text.
 * Every write goes through the overridden setProperty, which fires a PropertyChangeEvent to
 * registered listeners, and undoPropertyChangeEvent replays such an event's old value. Many
 * getters repair a missing or invalid entry by writing a default back, so a read can fire events
 * too. Code page and VT terminal type depend on the session type: setCodePage and getCodePage
 * adjust one from the others, so the session type must be set before the code page.
 */
package com.ibm.terminal.tester.common.properties;

import com.ibm.eNetwork.HOD.common.CodePage;
import com.ibm.terminal.tester.gui.misc.CodePageComboBox;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Properties;

/**
 * Container class for properties required to make a connection to a host.
 * Extends java.util.Properties, adding conveniency accessors and mutators.
 */
public class ConnectionProperties extends Properties
{
  /**
   * Session type codes stored under "sessionType"; only VT (3) switches the code page logic to the
   * VT lists, and only THIRTY_TWO_SEVENTY_ENHANCED (0) turns TNEnhanced on in setSessionType.
   */
  public static int THIRTY_TWO_SEVENTY_ENHANCED = 0,
                    THIRTY_TWO_SEVENTY = 1,
                    FIFTY_TWO_FIFTY = 2,
                    VT = 3;
                    
  public static String TT_TN3270E = "TN3270E", 
                       TT_TN3270 =  "TN3270", 
                       TT_TN5250 =  "TN5250",
                       
                       TT_VTDEFAULT = "VTDEFAULT",
                       TT_VT100 = "VT100",
                       TT_VT101 = "VT101",
                       TT_VT102= "VT102",
                       TT_VT220_7= "VT220_7",
                       TT_VT220_8= "VT220_8",
                       TT_VT320= "VT320",
                       TT_VT420_7= "VT420_7",
                       TT_VT420_8= "VT420_8",
                       TT_VT52= "VT52",
                       TT_VTUTF8= "VTUTF8";   
  
  /**
   * Values stored under "VTTerminalType"; isVTTerminalType accepts "1" to "4", so VTUTF8 ("5") is
   * the value that setCodePage treats as outside the plain VT types.
   */
  public static String VTDEFAULT = "1",
  					   VT100 = "3",
  					   VT420 = "2",
  					   VT52 = "4",
  					   VTUTF8 = "5";

  public static String VT_IDDEFAULT = "VT420",
                       VT_ID100 = "VT100",
                       VT_ID101 = "VT101",
                       VT_ID102= "VT102",
                       VT_ID220 = "VT220",                
                       VT_ID320= "VT320",
                       VT_ID420 = "VT420";
                                      
  public static String VTIDDEFAULT = "vt420",
						                      VTID100 = "vt100",
						                      VTID101 = "vt101",
                                              VTID102= "vt102",
                                              VTID220= "vt220",
                                              VTID220_8= "vt220-8",
                                              VTID320= "vt320",
                                              VTID420= "vt420",
                                              VTID420_8= "vt420-8",
                                              VTID52= "vt52";

  public static String KEY_CONN_PROP_NAME = "CONN PROP NAME",
                       HOST = "ConnectionPropertiesHost",
                       PORT = "ConnectionPropertiesPort",
                       SESSION_TYPE = "ConnectionPropertiesSessionType",
                       TN_ENHANCED = "ConnectionPropertiesTNEnhanced",
                       LU_POOL =  "ConnectionPropertiesLUPool",
                       WORKSTATION_ID = "ConnectionPropertiesWorkstationID",
                       CODE_PAGE = "ConnectionPropertiesCodePage",
                       CODE_PAGE_KEY = "ConnectionPropertiesCodePageKey",
		       SCREEN_SIZE = "ConnectionPropertiesScreenSize",
		       ALTSCREEN_SIZE = "ConnectionPropertiesAltScreenSize";

  /**
   * The code page defaults are computed once at class load from the locale for session type "1",
   * so every instance shares them; like the other static fields here they are not final, and a
   * change is seen by all instances.
   */
  public static String DEFAULT_HOST = "",
                       DEFAULT_LU_POOL = "",
                       DEFAULT_WORKSTATION_ID = "",
                       DEFAULT_CODE_PAGE = CodePage.getLocaleBasedCodePage(String.valueOf(THIRTY_TWO_SEVENTY)),
                       DEFAULT_CODE_PAGE_KEY = CodePage.getLocaleBasedCodePageKey(String.valueOf(THIRTY_TWO_SEVENTY)),
                       DEFAULT_UTF_CODE_PAGE = "1208",
                       DEFAULT_UTF_CODE_PAGE_KEY = "KEY_FTP_UTF8";

  public static int DEFAULT_SCREEN_SIZE = 2;
  
  public static int DEFAULT_PORT = 23;

  public static int DEFAULT_SESSION_TYPE = THIRTY_TWO_SEVENTY;

  /**
   * CUSTOMIZED is static, so setCustomized on any instance changes what getCustomized returns on
   * every instance.
   */
  public static boolean DEFAULT_TN_ENHANCED = false,
                        CUSTOMIZED = false;                          

  /**
   * Initialized before the constructor body runs, so the setProperty calls made by
   * setAllDefaultValues can already fire through it.
   */
  private PropertyChangeSupport pcs = new PropertyChangeSupport(this);

  public static final String COPYRIGHT = "5724-J07 (C) Copyright IBM Corp. 2004, 2007 All rights reserved.";
  
  public ConnectionProperties()
  {
    super();
    
    // Fills every basic entry through the setters; no listener can be registered yet, so the
    // events fired here reach no one.
    setAllDefaultValues();
  }  
  
  public ConnectionProperties(Properties defaults)
  {
    // Leaves this table empty; lookups fall back to the given defaults, while any repair a getter
    // writes goes into this table, not into defaults.
    super(defaults);
  }

  public ConnectionProperties(String myName, Properties defaults)
  {
    super(defaults);

    setConnName(myName);
  }

  private void setAllDefaultValues()
  {
    // Order matters: setSessionType runs before setCodePage so that setCodePage sees the non-VT
    // default type (1) and skips its terminal-type adjustment; setSessionType(1) also sets
    // TNEnhanced false before setTNEnhanced writes it again.
    setHost(DEFAULT_HOST);
    setPort(DEFAULT_PORT);
    setVTTerminalType(VTDEFAULT);
    setVT_ID(VT_IDDEFAULT);
    setVTID(VTIDDEFAULT);
    setSessionType(DEFAULT_SESSION_TYPE);
    setTNEnhanced(DEFAULT_TN_ENHANCED);
    setLUPool(DEFAULT_LU_POOL);
    setWorkstationID(DEFAULT_WORKSTATION_ID);
    setCodePage(DEFAULT_CODE_PAGE);
    setCodePageKey(DEFAULT_CODE_PAGE_KEY);
  }
  
  public void setCustomized(boolean newVal)
  {
    if(newVal)
      CUSTOMIZED = true;
    else
      CUSTOMIZED = false;
  }
  
  public boolean getCustomized()
  {
    return CUSTOMIZED;
  }

  public String getConnName()
  {
    return getProperty(KEY_CONN_PROP_NAME);
  }
  
  public void setConnName(String newVal)
  {
    setProperty(KEY_CONN_PROP_NAME, newVal);
  }

  public String getSecurityProtocol() {
    // No default is written: returns null when neither this table nor its defaults has a
    // "SecurityProtocol" entry.
    return getProperty("SecurityProtocol");
  }
  
  public String getHost()
  {
    return getProperty("host");
  }

  public void setHost(String newVal)
  {
    setProperty("host", newVal);
  }

  public int getPort()
  {
    // Missing and non-numeric values both reach the catch, since Integer.parseInt throws
    // NumberFormatException on null too; e.g. "abc" stores "23" and returns 23. The range is not
    // checked, so "-1" is returned as is.
    String s = getProperty("port");
    int port;
    try
    {
      port = Integer.parseInt(s);
    }
    catch(java.lang.NumberFormatException e)
    {
      setProperty("port", Integer.toString(DEFAULT_PORT));
      return DEFAULT_PORT;
    }
    return port;
  }

  public void setPort(int newVal)
  {
    setProperty("port", String.valueOf(newVal));
  }

  public int getSessionType()
  {
    // Only a missing or empty entry is repaired, by storing "1"; any other non-numeric text makes
    // Integer.parseInt throw NumberFormatException to the caller.
    String s = getProperty("sessionType");
    if ((s == null) || (s.equals("")))
    {
      setProperty("sessionType", Integer.toString(THIRTY_TWO_SEVENTY));
      return THIRTY_TWO_SEVENTY;
    }
    return Integer.parseInt(s);
  }

  public void setSessionType(int newVal)
  {
   // TNEnhanced follows the session type: 0 sets it true and every other value false, overwriting
   // an earlier setTNEnhanced call; its change event fires before the sessionType one.
   if (newVal == THIRTY_TWO_SEVENTY_ENHANCED)
            setTNEnhanced(true);
   else
            setTNEnhanced(false);
    setProperty("sessionType", String.valueOf(newVal));
  }

  public String getVTTerminalType()
  {
  	  // A missing or empty entry is stored back as VTDEFAULT ("1"); the VT_ID and VTID pairs below
  	  // follow the same pattern with their own defaults.
  	  String s = getProperty("VTTerminalType");
	  if ((s == null) || (s.equals("")))
	  {
	    setProperty("VTTerminalType", VTDEFAULT);
	    return VTDEFAULT;
	  }
	    return s;
	    
  }

  public void setVTTerminalType(String newVal)
  {
  	  // Null or empty input is replaced by the default rather than stored, which also keeps null
  	  // away from the Hashtable base, which rejects null values.
  	  if ((newVal == null) || (newVal.equals("")))
	    setProperty("VTTerminalType", VTDEFAULT);
	  else setProperty("VTTerminalType", newVal);
	  
        
  }
  
  public String getVT_ID()
  {
  	  String s = getProperty("SESSION_VT_ID");
	  if ((s == null) || (s.equals("")))
	  {
	    setProperty("SESSION_VT_ID", VT_IDDEFAULT);
	    return VT_IDDEFAULT;
	  }
	    return s;
	    
  }

  public void setVT_ID(String newVal)
  {
  	  if ((newVal == null) || (newVal.equals("")))
	    setProperty("SESSION_VT_ID", VT_IDDEFAULT);
	  else setProperty("SESSION_VT_ID", newVal);
	  
        
  }
  
  public String getVTID()
  {

  	  String s = getProperty("VTID");
	  if ((s == null) || (s.equals("")))
	  {
	    setProperty("VTID", VTIDDEFAULT);
	    return VTIDDEFAULT;
	  }
	    return s;
	    
  }

  public void setVTID(String newVal)
  {
  	  if ((newVal == null) || (newVal.equals("")))
	    setProperty("VTID", VTIDDEFAULT);
	  else setProperty("VTID", newVal);
	  
        
  }
  

  public boolean getTNEnhanced()
  {
    // A missing or empty entry writes "false" back; otherwise Boolean.valueOf gives true only for
    // "true" in any letter case, so "yes" reads as false.
    String s = getProperty("TNEnhanced");
    if ((s == null) || (s.equals("")))
    {
      setProperty("TNEnhanced", new Boolean(false).toString());
      return false;
    }
    return Boolean.valueOf(s).booleanValue();
  }
  
  public void setTNEnhanced(boolean newVal)
  {
    setProperty("TNEnhanced", String.valueOf(newVal));
  }
  
  public String getLUPool()
  {
    return getProperty("LUName");
  }

  public void setLUPool(String newVal)
  {
    setProperty("LUName", newVal);
  }

  public String getWorkstationID()
  {
    return getProperty("workstationID");
  }

  public void setWorkstationID(String newVal)
  {
    setProperty("workstationID", newVal);
  }

  public String getCodePage() {
    String codePage = getProperty("codePage");
    // getSessionType may itself store a default session type before the branch is chosen.
    if (getSessionType() != VT) {
      // Non-VT sessions: a page not listed in CodePageComboBox.codePageInfo replaces both the code
      // page and its key with the locale defaults.
      if (!CodePageComboBox.codePageInfo.contains(codePage)) {
        setProperty("codePage", DEFAULT_CODE_PAGE);
        setProperty("codePageKey", DEFAULT_CODE_PAGE_KEY);
        return DEFAULT_CODE_PAGE;
      }
    } else {

			// VT sessions check against the VT list instead; a listed page under the UTF-8
			// terminal type ("5") is then overwritten with 1208 and KEY_FTP_UTF8, so any listed VT
			// page reads back as "1208" while the type is "5".
			if (!CodePageComboBox.vtCodePageInfo.contains(codePage)) {
				setProperty("codePage", DEFAULT_CODE_PAGE);
				setProperty("codePageKey", DEFAULT_CODE_PAGE_KEY);
				return DEFAULT_CODE_PAGE;
			}
			else if (getVTTerminalType().equals(VTUTF8)) {				
					setProperty("codePage", DEFAULT_UTF_CODE_PAGE);
					setProperty("codePageKey", DEFAULT_UTF_CODE_PAGE_KEY);					
			}
    }
    // Read again so the result reflects any overwrite made above.
    return getProperty("codePage");
  }

  public void setCodePage(String newVal) {
  	// Stored first, in every case; newVal must not be null, since Hashtable rejects null values
  	// and VT sessions also call newVal.equals.
  	setProperty("codePage", newVal);
    // Only VT sessions adjust the terminal type; other session types just store the page.
    if (getSessionType() == VT) {
    	// These code pages need the UTF-8 VT terminal type
    	if(newVal.equals("1208") || newVal.equals("916") || newVal.equals("939") ||
    	   newVal.equals("933") || newVal.equals("874") || newVal.equals("935")|| 
    	   newVal.equals("937")) {
    		setProperty("VTTerminalType", VTUTF8);
    		
    	}
    	else {
    		// A page outside the list leaves a plain VT type ("1" to "4") alone but moves any
    		// other type, such as VTUTF8 ("5"), back to VTDEFAULT ("1"); e.g. moving from page
    		// 1208 to an unlisted page turns type "5" into "1".
    		if(!isVTTerminalType(getProperty("VTTerminalType"))) {
    			setProperty("VTTerminalType", VTDEFAULT);
    		}
    	}
    }
  }

  public String getCodePageKey()
  {
    return getProperty("codePageKey");
  }

  public void setCodePageKey(String newVal)
  {
    setProperty("codePageKey", newVal);
  }
  
  public int getScreenSize()
  {
    String s = getProperty("screenSize");
    // A missing or empty entry stores and returns 2; other non-numeric text throws
    // NumberFormatException.
    if ((s == null) || (s.equals("")))
    {
      setProperty("screenSize", Integer.toString(DEFAULT_SCREEN_SIZE));
      return DEFAULT_SCREEN_SIZE;
    }
    return Integer.parseInt(s);
  }
  
  public boolean isVTTerminalType(String termType) {
  	// Accepts exactly "1", "2", "3" and "4"; "5" and any other text give false, and a null
  	// argument throws NullPointerException.
  	if (termType.equals("1") || termType.equals("3") ||termType.equals("1") ||
  	    termType.equals("2") || termType.equals("1") || termType.equals("2") ||
  	    termType.equals("4")) {
  		return true;
  	} else {
  		return false;
  	}
  }

  public void setScreenSize(int newVal)
  {
    setProperty("screenSize", String.valueOf(newVal));
  }
  
  /**
	 * Gets the current value of the "altScreenSize" property.
	 * @return The "altScreenSize" property in the connectionProperties objject
	 */
  public String getAltScreenSize()
  {
	  return getProperty("altScreenSize");
  }
  
	/**
	 * Sets the "altScreenSize" property contained int the connectionProperties
	 * object
	 * @param altScreenSize
	 *            The screen size to be set.
	 */
  public void setAltScreenSize( String altScreenSize )
  {
	  setProperty( "altScreenSize" ,  altScreenSize );
  }
	
	/**
	 * Checks connection properties to see if ssl is enabled on the current element
	 * @return a boolean indicating if the connection properties specify ssl
	 */
	public boolean getSSL() {
		String s = getProperty("SSL");
		// Only "true" in any letter case gives true; a missing entry returns false without storing
		// a default.
		if ((s == null) || (s.equals(""))) {
			return false;
		}
		Boolean value = Boolean.valueOf(s);
		if (value.equals(Boolean.TRUE))
			return true;
		return false;
	}

  public void setTraceLevel(String traceLevel)
  {
    setProperty("traceLevel", traceLevel);
  }
  
  public void addPropertyChangeListener(PropertyChangeListener pcl)
  {
    pcs.addPropertyChangeListener(pcl);
  }

  public void removePropertyChangeListener(PropertyChangeListener pcl)
  {
    pcs.removePropertyChangeListener(pcl);
  }

  public void undoPropertyChangeEvent(PropertyChangeEvent e)
  {
    String property = e.getPropertyName();
    String oldVal = (String) e.getOldValue();

    // Restores the old value through setProperty, so the restore itself fires a new change event;
    // an old value of null, from a key that was unset, cannot be stored because Hashtable rejects
    // null values.
    setProperty(property, oldVal);
  }
  
  public synchronized Object setProperty(String key, String value)
  {
    // The old value comes through getProperty, so it may be taken from the defaults table when
    // this table has no entry; PropertyChangeSupport does not fire when old and new values are
    // equal and non-null.
    String old = getProperty(key);
    Object rtn = super.setProperty(key, value);
    pcs.firePropertyChange(key, old, value);
    return rtn;
  }
}
