/*
 * A combo box of screen-size choices for one session type. A static block fills three shared lists
 * of ScreenSizeComboData, each pairing a label from the resource bundle with a key string: one
 * each for 3270, 5250 and VT. The constructor adds the chosen list's entries as items in order and
 * installs ScreenSizeListCellRenderer. setSelectedItem(String, boolean) then picks the entry whose
 * key matches.
 */
package com.ibm.terminal.tester.gui.misc;

import com.ibm.terminal.tester.common.service.FteUtils;

import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JComboBox;

/**
 * ScreenSizeComboBox class
 */
public class ScreenSizeComboBox extends JComboBox 
{
  static private ResourceBundle myResources      = null;
  /**
   * Public shared vectors; each box keeps a reference, so anything added later shows up in key
   * lookups but not as a combo item.
   */
  public  static final Vector    SCREENSIZES_3270 = new Vector();
  public  static final Vector    SCREENSIZES_5250 = new Vector();
  public  static final Vector    SCREENSIZES_VT   = new Vector();

	public static final String COPYRIGHT = "5724-J07 (C) Copyright Example Vendor 2004,2005 All rights reserved.";
	
  static 
  {
    // The bundle is read once at class load; getString throws MissingResourceException for an
    // absent key, which fails class initialization.
    myResources = FteUtils.getResourceBundle();

    // Keys repeat across lists, e.g. "2" and "5" appear in both 3270 and 5250, so a key alone does
    // not tell the session type.
    SCREENSIZES_3270.addElement( new ScreenSizeComboData( myResources.getString("SCREEN_SIZE_1"), "2" ) );
    SCREENSIZES_3270.addElement( new ScreenSizeComboData( myResources.getString("SCREEN_SIZE_2"), "3" ) );
    SCREENSIZES_3270.addElement( new ScreenSizeComboData( myResources.getString("SCREEN_SIZE_3"), "4" ) );
    SCREENSIZES_3270.addElement( new ScreenSizeComboData( myResources.getString("SCREEN_SIZE_5"), "5" ) );
    SCREENSIZES_3270.addElement( new ScreenSizeComboData( myResources.getString("SCREEN_SIZE_15"), "17" ) );
  
    SCREENSIZES_5250.addElement( new ScreenSizeComboData( myResources.getString("SCREEN_SIZE_1"), "2" ) );
    SCREENSIZES_5250.addElement( new ScreenSizeComboData( myResources.getString("SCREEN_SIZE_5"), "5" ) );
  
    SCREENSIZES_VT.addElement( new ScreenSizeComboData( myResources.getString("SCREEN_SIZE_1"), "2" ) );
    SCREENSIZES_VT.addElement( new ScreenSizeComboData( myResources.getString("SCREEN_SIZE_4"), "6" ) );
    SCREENSIZES_VT.addElement( new ScreenSizeComboData( myResources.getString("SCREEN_SIZE_6"), "7" ) );
    SCREENSIZES_VT.addElement( new ScreenSizeComboData( myResources.getString("SCREEN_SIZE_7"), "8" ) );
    SCREENSIZES_VT.addElement( new ScreenSizeComboData( myResources.getString("SCREEN_SIZE_8"), "9" ) );
    SCREENSIZES_VT.addElement( new ScreenSizeComboData( myResources.getString("SCREEN_SIZE_9"), "10" ) );
    SCREENSIZES_VT.addElement( new ScreenSizeComboData( myResources.getString("SCREEN_SIZE_10"), "11" ) );
    SCREENSIZES_VT.addElement( new ScreenSizeComboData( myResources.getString("SCREEN_SIZE_11"), "12" ) );
    SCREENSIZES_VT.addElement( new ScreenSizeComboData( myResources.getString("SCREEN_SIZE_12"), "13" ) );
    SCREENSIZES_VT.addElement( new ScreenSizeComboData( myResources.getString("SCREEN_SIZE_13"), "14" ) );
  }


  //
  // Private Class Variables
  //
  private Vector vScreenSizes;


  /**
   * Creates a new ScreenSizeComboBox object with the 3270 screen sizes.
   */
  public ScreenSizeComboBox()
  {
    // With no list given, the box shows the 3270 sizes.
    this( SCREENSIZES_3270 );
  }

  /**
   * Creates a new ScreenSizeComboBox object.
   *
   * @param v the screen size entries to show
   */
  public ScreenSizeComboBox( Vector v )
  {
    super();

    setRenderer( new ScreenSizeListCellRenderer() );

    // Stored by reference, not copied; setSelectedItem walks this same vector.
    vScreenSizes = v;

    initComboBox();
  }


  /**
   * Initialize the ComboBox with data
   */
  private void initComboBox()
  {
    Enumeration        e = vScreenSizes.elements();

    while( e.hasMoreElements() )
    {
      // Items are added in vector order, so the combo index equals the vector index.
      addItem( e.nextElement() );
    }
  }


  /**
   * Selects the entry with the given key; if the first entry does not match,
   * it stays selected unless a later entry matches.
   *
   * @param key screen size key
   * @param cust custom flag
   */
  public void setSelectedItem( String key, boolean cust )
  {
    // Trace with the 3270 list and key "4": the first entry "2" does not match, so it is selected,
    // then the loop reaches "4", selects it and returns. A key with no match, including null,
    // leaves the first entry selected. An empty list changes nothing.
    Enumeration        e = vScreenSizes.elements();
    ScreenSizeComboData     data = null;

    if( e.hasMoreElements() )
    {
      data = (ScreenSizeComboData) e.nextElement();

      if( !data.getKey().equals( key ) )
      {
        super.setSelectedItem( data );
        while( e.hasMoreElements() )
        {
          data = (ScreenSizeComboData) e.nextElement();

          if( data.getKey().equals( key ) )
          {
            // Both branches select the same entry, so cust does not change which item ends up
            // selected.
            if( cust )
            {
              cust = false;
              super.setSelectedItem( data );
            }
            else
            {
              super.setSelectedItem( data );
            }

            // Returning at the first match means a duplicate key always selects the earliest
            // entry.
            return;
          }
        }
      }
      else
      {
        // Key matches the first entry.
        super.setSelectedItem( data );
      }
    }
  }
}
