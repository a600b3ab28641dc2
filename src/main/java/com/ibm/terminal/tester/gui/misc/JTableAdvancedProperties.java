package com.ibm.terminal.tester.gui.misc;

import com.ibm.eNetwork.beans.HOD.Screen;
import com.ibm.eNetwork.beans.HOD.Session;
import com.ibm.terminal.tester.common.properties.ConnectionProperties;
import com.ibm.terminal.tester.common.service.FteUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.Collator;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * This class displays the advanced connection properties in a table format.
 * This class allows focus to be transferred in and out of the table.
 * The only editable cell in the table is the Value column.
 */
public class JTableAdvancedProperties extends JTable implements FocusListener,TableModelListener
{
    //
    // Protected / Private Variables
    //
	private static final String[] paramsToHide = {       ConnectionProperties.KEY_CONN_PROP_NAME,
	"host",
	"port",
	"sessionType",
	"screenSize",
	"TNEnhanced",
	"codePage",
	"codePageKey",
	"LUName",
	"workstationID",
	"autoConnect",
	"autoReconnect",
	"History", 
	"HistorySize"};
	
	private static final String[] paramsToShow = {"blockCursor",
	"cursorVisible",
	"fontName",
	"fontSize",
	"fontStyle",
	"rule"};

	ResourceBundle myResources = null;
    private JComponent nextToFocus = null;
    private JComponent previousToFocus = null;
    private Vector vTableHeaders;
    private ConnectionProperties myConnProps = null;
    /**
     * False while rows are rebuilt, so model events raised by filling are not written back into
     * myConnProps; initDefaults sets it true at the end.
     */
    private boolean listenToTableChanges = false;
    
	public static final String COPYRIGHT = "5724-J07 (C) Copyright Example Vendor 2004,2005 All rights reserved.";
	
    //
    // Public Class Methods
    //
    /**
     * Constructor
     */
    public JTableAdvancedProperties()
    {
        myResources = FteUtils.getResourceBundle();
        // Must precede initDefaults, which casts getModel() to DefaultTableModel.
        setModel(new AdvPropTableModel());
        initDefaults();
    }
    
    /**
     * Initialize defaults.
     */
    private void initDefaults()
    {
    	getTableHeader().setReorderingAllowed(false);
    	getSelectionModel().setSelectionMode(DefaultListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    	setAutoResizeMode(AUTO_RESIZE_OFF);    		// allows horizontal scrolling
    	setShowHorizontalLines(true);
    	setShowVerticalLines(true);
    	getTableHeader().addFocusListener(this);
    	addFocusListener(this);
    	vTableHeaders = new Vector();
        vTableHeaders.addElement(myResources.getString("TABLE_PROPERTY_HEADER"));
        vTableHeaders.addElement(myResources.getString("TABLE_VALUE_HEADER"));
        
		//
		// Add column headings, e.g. ["property", "value"]
		//
		DefaultTableModel tm = (DefaultTableModel)getModel();
		// The localized header strings are also the column identifiers that getColumn looks up
		// later, so the two must differ.
		tm.addColumn(vTableHeaders.elementAt(0));
		tm.addColumn(vTableHeaders.elementAt(1));
		fillHODPropTable();			// fill in the properties column
        sizeColumnsToFit(0);
        listenToTableChanges = true;
    }
    
    /**
     * Accessor
     * @param cp Connection Properties to be set
     */
    public void setConnProp(ConnectionProperties cp)
    {
    	// Assumed non-null from here on; refreshTable and tableChanged dereference it.
    	myConnProps = cp;
		refreshTable();
		AdvPropTableCellRenderer renderer;
		renderer = new AdvPropTableCellRenderer();
		// Both columns report Object.class from DefaultTableModel, so the same renderer serves
		// every cell.
		setDefaultRenderer( this.getColumnClass(0), renderer );
		setDefaultRenderer( this.getColumnClass(1), renderer );
    }
    
    /**
     * This function will refresh the table. Details:
     * <ul>
     * 	<li>Remove all rows.
     * 	<li>Refill the property rows.
     * 	<li>Set the connection property values into the table.
     * 	<li>Set the column widths
     * </ul>
     */
    public void refreshTable()
    {
    	boolean origListen = listenToTableChanges;
    	listenToTableChanges = false;
    	// This clears child components, not rows; rows are removed by the loop below.
    	removeAll();
		DefaultTableModel tm = (DefaultTableModel)getModel();
		while (tm.getRowCount() > 0)
		{
			tm.removeRow(0);
		}
    	
    	fillHODPropTable();
		// This is the model's live backing store; setElementAt changes values without firing
		// events, so nothing is written back to myConnProps.
		Vector data = tm.getDataVector();
		for (int row = 0; row < data.size(); row++)
		{
			if (myConnProps.containsKey((String)((Vector)data.elementAt(row)).elementAt(0)))
			{
				((Vector)data.elementAt(row)).
					setElementAt(myConnProps.getProperty((String)((Vector)data.elementAt(row)).elementAt(0)),1);
			}
		}
		// The current widths are read and re-applied so that a refresh keeps the user's column
		// sizes.
		int column1Width = getColumn(vTableHeaders.elementAt(0)).getWidth();
		int column2Width = getColumn(vTableHeaders.elementAt(1)).getWidth();
		setColumnWidths(column1Width,column2Width);
    	listenToTableChanges = origListen;
    }
    
    /**
     * Set the column widths
     * @param col1Width column 1 width
     * @param col2Width column 2 width
     */
    public void setColumnWidths(int col1Width, int col2Width)
    {
		TableColumn tc1 = getColumn(vTableHeaders.elementAt(0));
		TableColumn tc2 = getColumn(vTableHeaders.elementAt(1));
		tc1.setPreferredWidth(col1Width);
		tc1.setWidth(col1Width);
		tc2.setPreferredWidth(col2Width);
		tc2.setWidth(col2Width);
    }
    
    /**
     * Set the initial table width.
     * @param width parent component width.
     */
    public void setInitialTableWidth(int width)
    {
		// Each column gets half, truncated, e.g. 301 gives 150 and 150.
		int col1Width = (int)(width * 0.5);
		int col2Width = (int)(width * 0.5);
		setColumnWidths(col1Width,col2Width);
    }
    
    /**
     * @see java.awt.event.FocusListener
     */
    public void focusGained(FocusEvent e)
    {
        // The header never keeps focus, and an empty table passes focus back to previousToFocus.
        if (e.getSource() instanceof JTableHeader)
        {
            if (previousToFocus != null)
            {
                (previousToFocus).requestFocus();
            }
        }
        else if (e.getSource() instanceof JTable)
        {
            if (getRowCount() == 0)
            {
                if (previousToFocus != null)
                {
                    (previousToFocus).requestFocus();
                }
            }
        }
    }

    /**
     * @see java.awt.event.FocusListener
     */
    public void focusLost(FocusEvent e)
    {
        //do nothing
    }
    
    /**
     * Get the next focus component.
     * @return the next focusable component.
     */
    public JComponent getNextFocusComponent(){return nextToFocus;}
    
    /**
     * Set the next focus component.
     * @param nextToFocus the component after this component.
     */
    public void setNextFocusComponent(JComponent nextToFocus){this.nextToFocus = nextToFocus;}
    
    /**
     * Set the previous focus component.
     * @param prevToFocus the component before this component.
     */
    public void setPreviousFocusComponent(JComponent prevToFocus){this.previousToFocus = prevToFocus;}

    /**
     * Method to scroll the row into view
     * @param row row to scroll
     */
    public void scrollToRow(int row)
    {
		Rectangle rect = getCellRect(row, 0, true);
		
		if (rect != null)
		{
			Dimension d = getSize();
			// The height is stretched only while scrolling; the old size is restored right after.
			setSize(getWidth(),Integer.MAX_VALUE);
			scrollRectToVisible(rect);
			setSize(d);
		}
	}
	
	//
    // Cell Renderer
    //
    public class AdvPropTableCellRenderer extends JLabel implements TableCellRenderer
    {
	    public AdvPropTableCellRenderer()
	    {
	        super();
	        setOpaque(true);
	    }

	    /**
	     * Method to set the text of the cell renderer.
	     */
    	public Component getTableCellRendererComponent(JTable table,
                    Object value,
                    boolean isSelected,
                    boolean hasFocus,
                    int row,
                    int column)
    	{
	    	// A non-String cell value shows the localized error text instead of its toString().
	    	if (value instanceof String)
	    	{
		    	setText((String)value);
	    	}
	    	else
	    	{
		    	setText(myResources.getString("adv.table.error"));
		    }
	
	        // Fixed colours are used, not the table's selection colours; setOpaque(true) makes the
	        // background paint.
	        if (isSelected)
	        {
		        setBackground(java.awt.Color.lightGray);
		        setForeground(Color.black);
	        }
	        else
	        {
	        	setBackground(Color.white);
	        	setForeground(Color.black);
	        }
	        
	        return this;
		}
    }
    
    /**
     * Table model for the properties view.
     */
    public class AdvPropTableModel extends DefaultTableModel
    {
	    public boolean isCellEditable(int row, int col)
	    {
	    	if (col == 0) // only the column 2 should be editable
	    	{
		    	return false;
	    	}
	    	return super.isCellEditable(row,col);    	
	    }
    }
    
    /**
     * @see javax.swing.event.TableModelListener
     */
	public void tableChanged(TableModelEvent e)
    {
        // Called first so the view updates even while write-back is suppressed.
        super.tableChanged(e);
        if (listenToTableChanges == false) // see the constructor initDefaults().
        {
	        return;
        }
        
        // Only updates are copied; inserted or removed rows never reach myConnProps. Both cells
        // are cast to String.
        if(e.getType() == TableModelEvent.UPDATE)
        {
	        int start = e.getFirstRow();
            int end = e.getLastRow();
            TableModel dataModel = (TableModel)e.getSource();
            for (int i=start;i<=end;i++)
            {
	        	//
	        	// First column is property, second column is value
	        	//
            	myConnProps.setProperty((String)dataModel.getValueAt(i,0),(String)dataModel.getValueAt(i,1));;
            }
        }
    }
    
    // Private Methods
    //
	/**
	 * Fill up the table with the HOD session and screen properties.
	 */
	private void fillHODPropTable()
	{
    	// Saved and restored rather than set true, so a call from refreshTable leaves the flag off
    	// for its caller.
    	boolean origListen = listenToTableChanges;
    	listenToTableChanges = false;
		Vector hideParams = new Vector();
			
		for (int index = 0; index < paramsToHide.length; index ++)
		{
			hideParams.add(paramsToHide[index]);
		}
			
		Properties hodParams = Session.defaults();
		Iterator hideIterator = hideParams.iterator();
			
		while (hideIterator.hasNext())
		{
			String key = (String)hideIterator.next();
			if (hodParams.containsKey(key))
			{
				hodParams.remove(key);
			}
		}
			
		removeAll();
		DefaultTableModel model = (DefaultTableModel)getModel();
			
		Properties hodScreenParams = Screen.defaults();
		Vector showScreenParams = new Vector();
			
		for (int index = 0; index < paramsToShow.length; index ++)
		{
			showScreenParams.add(paramsToShow[index]);
		}
			
		Iterator showIterator = showScreenParams.iterator();
			
		while (showIterator.hasNext())
		{
			String key = (String)showIterator.next();
			// A screen key with the same name as a session key replaces the session value.
			hodParams.put(key, hodScreenParams.getProperty(key));
		}
			
		String key = null;
		// Rows are in locale order, and keys the collator treats as equal become a single row.
		TreeSet set = new TreeSet(Collator.getInstance());
		set.addAll(hodParams.keySet());
		// Before setConnProp the 3270 type is assumed, so VT rows are left out at construction.
		int session = ConnectionProperties.THIRTY_TWO_SEVENTY;
		if (myConnProps != null)
		{
			session = myConnProps.getSessionType();
		}
		Iterator setIterator = set.iterator();
		while (setIterator.hasNext())
		{
	        Vector v = new Vector();
			key = (String)setIterator.next();
				
			// VT properties are only shown for VT sessions
			if ((key.indexOf("vT") != -1) || (key.indexOf("vt") != -1) || (key.indexOf("VT") != -1) || (key.indexOf("Vt") != -1))
			{
			    if (session == ConnectionProperties.VT)
			    {
					v.add(key);
					v.add(hodParams.getProperty(key));
					model.addRow(v);
			    }
			}
			else
			{
					v.add(key);
					v.add(hodParams.getProperty(key));
					model.addRow(v);
			}
		}
    	listenToTableChanges = origListen;
	}
}
