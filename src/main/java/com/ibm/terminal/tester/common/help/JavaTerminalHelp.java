package com.ibm.terminal.tester.common.help;

import com.ibm.terminal.tester.gui.panel.MainTerminalPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.Vector;

import javax.help.CSH;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/*
 * Java Help system implementation.
 * One of the 2 Help systems that will be used by the Terminal classes.
 */
public class JavaTerminalHelp 
{
    private int WIDTH = 800;
    private int HEIGHT = 800;
    
    private Font helpFont = new Font(null, Font.BOLD, 12);
    
    /**
     * Static and replaced on every start that finds the helpset, so it holds the broker from the
     * latest such call; null while none did.
     */
    public static HelpBroker FTEHelpBroker = null;
    
    public static void start(Component c, String path)
    {
        // c must be a MainTerminalPanel, or this throws ClassCastException.
        MainTerminalPanel mtp = (MainTerminalPanel) c;
        new JavaTerminalHelp(mtp, path);
    }
    

    /*
     * Constructor.
     */
    JavaTerminalHelp(MainTerminalPanel c, String path)
    {
        JMenuItem menu_help = null;
        HelpSet FTEHelpset = null;
        String javaHelpsetName = null;
        Dimension helpSize = new Dimension (WIDTH, HEIGHT);
        Locale locale;
        
        // Use the default locale of the display.
        locale = Locale.getDefault();
        
        // Japanese picks its own helpset; English and any other default language get FTE.hs.
        if (locale.getLanguage().equals ((new Locale ("en", "", "")).getLanguage()))
        {
            // In this path we have "$path/FTE.hs", where '$path' is the given help path.
            javaHelpsetName = path + File.separator+ "FTE.hs";
        }
        else if (locale.getLanguage().equals ((new Locale ("ja", "", "")).getLanguage()))
        {
            // In this path we have "$path/FTE_ja.hs", where '$path' is the given help path.
            javaHelpsetName = path + File.separator+ "FTE_ja.hs";
        }
        else
        {
            javaHelpsetName = path + File.separator+ "FTE.hs";
        }
        
        // Get the root "HelpSet"
        FTEHelpset = getHelpset(javaHelpsetName);
        // getHelpset has shown why there is none; the help stays without a broker.
        if (FTEHelpset == null)
            return;
        
        // Create a HelpBroker for displaying the help on the desired HelpSet
        FTEHelpBroker = FTEHelpset.createHelpBroker();
       
        // Set the size and font types of the Help-panel
        FTEHelpBroker.setSize(helpSize);
        FTEHelpBroker.setFont(helpFont);
    
       // Add help for the Help-menu
 
        menu_help = c.getMenuBar().getJavaHelpMenu(); 
        menu_help.addActionListener(new CSH.DisplayHelpFromSource(FTEHelpBroker));      
        // The ID strings must match map IDs in the helpset. A null HelpSet means the broker's own
        // helpset.
        FTEHelpBroker.enableHelpOnButton(menu_help, "Introduction to the __FT_PRODUCT_NAME__ Extension for Terminal Based Applications", null);
        
        //Add help to the Help button on the Configuration panel
        JButton helpButton = c.getJavaHelpButton(); 
        FTEHelpBroker.enableHelpOnButton(helpButton, "Basic connection properties", null);
    }
    
    /**
     * Shows the topic of the given map id in the help viewer, on the event thread.
     * 
     * @param id Map id of the topic.
     */
    public static void display(final String id) throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                FTEHelpBroker.setCurrentID(id);
                FTEHelpBroker.setDisplayed(true);
            }
        });
    }
    
    /**
     * This method returns the FTE-HelpSet from the file specified.
     * <br><br>
     * @param hsFileName File name, which contains the complete help-set.
     * @return HelpSet null if any problem occurred, otherwise the HelpSet.
     */
    private HelpSet getHelpset( String hsFileName)
    {
        String helpsetPath = null;
        String helpsetName = null;
        String path = null;
        HelpSet javaHelpset = null;
        URL url = null;
        ClassLoader loader = this.getClass().getClassLoader();
        
        File file = new File(hsFileName);
        helpsetName = file.getName();
        // getParent returns null for a bare file name, and the concat below then throws
        // NullPointerException.
        path = file.getParent();
        // The trailing '/' makes URLClassLoader treat the URL as a directory; without it the URL
        // is opened as a JAR. A URL separates with '/' on every platform, so a Windows '\' is
        // turned into '/'. Example: "/opt/help/FTE.hs" gives helpsetName "FTE.hs" and
        // helpsetPath "file:/opt/help/".
        path = path.replace(File.separatorChar, '/').concat("/");
        helpsetPath = new String ("file:" + path);
        URL[] urls = createURLFromString(helpsetPath);
        
        try
        {
            // The URL loader delegates to the class's own loader first, so resources there take
            // precedence over the help directory. If either error is caught, the class's own
            // loader is used unchanged.
            loader = URLClassLoader.newInstance ( urls, loader );
        }
        catch ( NoClassDefFoundError ncdfe ) {
          // Eat error - can't set class loader for help.
        }
        catch ( NoSuchMethodError nsme ) {
            // Eat error - can't set class loader for help.
        }
        
        // findHelpSet also tries locale-specific variants of helpsetName for the default locale.
        url = HelpSet.findHelpSet(loader, helpsetName,"",Locale.getDefault());
        if (url == null)
        {
            JOptionPane.showMessageDialog(null, "Java Help System not found", "Error", JOptionPane.ERROR_MESSAGE);
            // Returns null after the dialog; the caller then makes no broker.
            return javaHelpset;
        }
        
        try
        {
            javaHelpset = new HelpSet(loader,url);
        }
        catch (Exception e)
        {
            JOptionPane.showMessageDialog(null, "HelpSet not found", "Error", JOptionPane.ERROR_MESSAGE);
            return  javaHelpset;
        }
        return javaHelpset;
    }
    
    /**
     * Converts a String to an array of URL.
     * This is used to build a URLClassLoader from the given string.
     * <br><br>
     * @param urlName This is a String of the filepath for which we want to get the URL array.
     * @return back This is the array of URLs.
     */
    private static URL[] createURLFromString(String urlName)
    {
        // Holds at most one URL. Returns null after a dialog when the string is not a valid URL.
        Vector v = new Vector();
        
        try
        {
            URL url = new URL(urlName);
            v.addElement(url);
        }
        catch (Exception e)
        {
            JOptionPane.showMessageDialog(null, "Cannot create URL for Java Help", "Error", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        URL[] back = new URL[v.size()];
        v.copyInto(back);
        return back;
    } 
}
