package com.ibm.terminal.tester.common.help;

import com.ibm.terminal.tester.common.service.FteUtils;
import com.ibm.terminal.tester.gui.panel.MainTerminalPanel;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ResourceBundle;

import javax.help.DefaultHelpBroker;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/*
 * Startup and cleardown of Terminal Help for the Terminal class.
 */
public class TerminalHelp {

    static Class      helpClass        = null;                        // The help class.
    static Object     help             = null;                        // The help class instance.
    static Method     start            = null;                        // The start method of the help class.
    static Method     stop             = null;                        // The shutdown method of the help class.
    static Method     display          = null;                        // The display method of the help class.
    static Method     displayTopic     = null;                        // The display topic method of the help class.
    static Method     displayContext   = null;                        // The display context method of the help class.
    static Class      stringClass      = null;                        // The java.lang.String class.
    static Class      stringArrayClass = null;                        // The java.lang.String[] class.

    /**
     * Set true once the help has started: after the Eclipse help constructor and start both
     * succeed, or after the Java Help fallback has started.
     */
    static boolean    helpReady        = false;
        
    static File         currDir        = null;
    static File         pluginDir      = null;
    static String       helpPath       = null;
    static String       extnPath       = null;
    static String       helpwsPath     = null;
    static String       launcherPath   = null;
    static File         helpDir        = null;
    static String       eclipseHome    = null;
    static String       configDir      = null;
    static String       dataHome       = null;

    static Constructor  constructor    = null;
    
    static MainTerminalPanel currMTP   = null; 
    
    
    private static ResourceBundle myResources = FteUtils.getResourceBundle();
    
    
    // Product Information
    public static final String COPYRIGHT =
			"5724-J07 (C) Copyright IBM Corp. 2004, 2008 " +
			"All rights reserved.";
    
    /** Polling method to allow procesing to continue until the Eclipse Help System is available.
     * @return helpReady boolean 
     */
    public static boolean eclipseHelpReady() { return helpReady; }
  
    
    /**
     * Terminal Help can be run with Eclipse Help or Java Help.
     * Eclipse Help is the preferred help
     * @param mtp The main terminal panel
     */
    public static void start(MainTerminalPanel mtp)
    {
        boolean useArray = true;
        currMTP = mtp;
        
        currDir        = new File(System.getProperty("user.dir"));
        // If user.dir is a root directory, getParent is null and this File constructor throws
        // NullPointerException.
        pluginDir      = new File(currDir.getParent());
        
        // Check if an override has been provided in the dialog preferences to specify the path
        // to the Eclipse Help System data
        helpPath = mtp.getDialogPrefs().getProperty("help.location");
        
        // If not then use the default location
        if (helpPath == null) {
            // The default is the canonical plugin directory passed through fteConvertPath. The
            // literal "UNRESOLVED" is used when canonicalisation fails; the three blocks below
            // follow the same rule.
            try {
                helpPath = fteConvertPath(pluginDir.getCanonicalPath());
            }
            catch (IOException hpioe) {
                helpPath = "UNRESOLVED";
                hpioe.printStackTrace();
            }
        }
        
        
        // Check if an override has been provided in the dialog preferences to specify the path
        // to the JavaHelp data
        extnPath = mtp.getDialogPrefs().getProperty("extension.location");
        
        // If not then use the default location
        if (extnPath == null) {
            try {
                extnPath = fteConvertPath(pluginDir.getCanonicalPath());
            }
            catch (IOException epioe) {
                extnPath = "UNRESOLVED";
                epioe.printStackTrace();
            }
        }
        
        // Check if an override has been provided in the dialog preferences to specify the
        // directory location of the Eclipse HelpWorkspace data.
        helpwsPath = mtp.getDialogPrefs().getProperty("helpws.location");
        
        if (helpwsPath == null)
        {
            try {
                helpwsPath = fteConvertPath(pluginDir.getCanonicalPath());
            }
            catch (IOException hwspioe) {
                helpwsPath = "UNRESOLVED";
                hwspioe.printStackTrace();
            }
        }
        
        // Check if an override has been provided in the dialog preferences to specify the
        // directory location of the Eclipse Help executable.
        launcherPath = mtp.getDialogPrefs().getProperty("cache.location");
        
        if (launcherPath == null)
        {
            try {
                launcherPath = fteConvertPath(pluginDir.getCanonicalPath());
            }
            catch (IOException lpioe) {
                launcherPath = "UNRESOLVED";
                lpioe.printStackTrace();
            }
        }
        
        helpDir        = new File(helpPath);
        eclipseHome    = launcherPath;
        
        // Used only by the String[] constructor call below.
        configDir      = "C:\\Documents and Settings\\All Users\\Application Data\\IBM\\FTE\\configuration";
        
        // Example: helpwsPath "/x" gives "/x/FTE/workspace" where the separator is '/'.
        dataHome       = helpwsPath + File.separatorChar + "FTE" + File.separatorChar + "workspace";
 
        try {
            helpClass = Class.forName("org.eclipse.help.standalone.Help");
            
            stringClass = Class.forName("java.lang.String");
            // These two are set only when the Eclipse help class loads; the fallback path returns
            // before they are needed.
            stringArrayClass = new String[0].getClass();
        }catch (ClassNotFoundException e) {
            //  fall back to Java Help in case that eclipse is not around
            try {
              // Loading CSH only tests whether JavaHelp is present. Display calls then show their
              // topic through JavaTerminalHelp; stop() has nothing to shut down. Without a helpset
              // there is no broker and the help is not ready.
              helpClass = Class.forName("javax.help.CSH");
              
              JavaTerminalHelp.start(mtp, extnPath);
              displayTopic = JavaTerminalHelp.class.getMethod("display", String.class);
              helpReady = JavaTerminalHelp.FTEHelpBroker != null;
              return;
            }catch (ClassNotFoundException | NoSuchMethodException cnfe2) {
                JOptionPane.showMessageDialog(mtp, myResources.getString("help.error.class_not_found"),
                        myResources.getString("help.error.title"), JOptionPane.ERROR_MESSAGE);

                cnfe2.printStackTrace();
                helpReady = false;
                return;
            }
        }
        
        constructor = null;
        
        try 
        {
          // The String[] constructor is preferred. The String constructor gets only helpDir's
          // path, and useArray records which form to call.
          constructor = helpClass.getConstructor(stringArrayClass);
        } 
        catch (NoSuchMethodException e) 
        {
            try 
            {
            	// see if we get Eclipse Help String Constructor way 
                // here instead with String location of -configuration arg
            	constructor = helpClass.getConstructor(stringClass);
                useArray = false;
            } 
            catch (Exception e1) 
            {
                e1.printStackTrace();
                helpReady = false;
                return;
            }
        } 

        try 
        {
            // get methods.
        	start = helpClass.getMethod("start");
            stop  = helpClass.getMethod("shutdown");
            display  = helpClass.getMethod("displayHelp");            
            displayTopic = helpClass.getMethod("displayHelp", stringClass);          
            
        } 
        catch (Exception e) 
        {
            JOptionPane.showMessageDialog(mtp, myResources.getString("help.error.construct.failed")
                    + e.toString(), myResources.getString("help.error.title"), JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
            return;
        }

        //  invoke constructor and start method against help
        String instPath = FteUtils.getEclipseDir();
        // Falls back to a fixed install directory when FteUtils gives null or an empty string.
        if (instPath == null || instPath.length() == 0) {
            instPath = "C:\\Program Files\\IBM\\SDP";
        }
        
        try {
        	if (useArray) {
              help = constructor.newInstance(new Object[] { new String[] { "-eclipsehome",
                  	eclipseHome, "-configuration", configDir,
                  	"-data", dataHome, "-noexec",
                  	"-debug", "-consolelog", 
                  	"-vmArgs", "-Dosgi.install.area="+instPath } });
        	} 
        	else help = constructor.newInstance(helpDir.getPath());
            
            // The start call runs before helpReady is set. An exception from it skips
            // helpReady = true.
            start.invoke(help, (Object[]) null);
        } 
        catch (Exception e) 
        {
            JOptionPane.showMessageDialog(mtp, myResources.getString("help.error.invoke.failed"),
                    myResources.getString("help.error.title"), JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
            helpReady = false;
            return;
        }
        // eclipseHelpReady() polls this flag.
        helpReady = true;
    }
    
    /** 
     * Shutdown Eclipse Help or Java Help.
     * 
     */
    public static void stop() 
    {
        // stop is non-null only after getMethod found "shutdown"; otherwise this does nothing.
        if (stop != null) 
            try 
            {
                stop.invoke(help, (Object[]) null);
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
    }
    
    /** 
     * Show the user the Terminal Help Home page.
     * 
     * @param c Component on which errors are reported.
     */
    public static void display(Component c) 
    {
        // DisplayHelp is an inner class and needs an enclosing instance; the new TerminalHelp
        // carries no state. The separate thread means the caller does not wait on the help display
        // call.
        DisplayHelp thread = (new TerminalHelp()).new DisplayHelp(c);
        
        thread.start();
    }
    

    /** 
     * Shows the user a help topic in the Terminal Help System.
     * 
     * @param topic Help System topic to display.
     */
    public static void display(String topic, Component c) 
    {
        // Help starts on the first request, also when that is F1 in the main panel.
        Component mtp = SwingUtilities.getAncestorOfClass(MainTerminalPanel.class, c);
        if (!helpReady && mtp != null)
            start((MainTerminalPanel) mtp);
        // Help asked for in a modal dialog shows in a window that the dialog owns and does not block.
        if (JavaTerminalHelp.FTEHelpBroker instanceof DefaultHelpBroker)
            ((DefaultHelpBroker) JavaTerminalHelp.FTEHelpBroker).setActivationWindow(
                    c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c));
        DisplayHelp thread = (new TerminalHelp()).new DisplayHelp(c, topic);
        
        thread.start();
    }
    
    
    
    /** 
     * Shows a dialog with a message and a progress bar.
     * 
     * @param title      Title of the dialog to be displayed.
     * @param message    Message for the dialog to be displayed.
     */
    protected static JDialog displayDialog(Component c, String title, String message) 
    {
        JDialog dialog = new JDialog(getFrame(c));
        
        dialog.setTitle(title);
        
        JProgressBar progressBar = new JProgressBar();
        
        dialog.getContentPane().setLayout(new BoxLayout(dialog.getContentPane(), BoxLayout.Y_AXIS)); 
        dialog.getContentPane().add(new Label(message));
        dialog.getContentPane().add(progressBar);
        
        dialog.pack();
        // A JDialog built on a Frame is modeless by default, so this returns at once. The caller
        // must close it with closeDialog.
        dialog.setVisible(true);
        
        return dialog;
    }        
    
    
    
    /** 
     * Closes a dialog panel.
     * 
     * @param dialog    JDialog to be closed.
     */
    protected static void closeDialog(JDialog dialog) 
    {
        // Ignores null and already disposed dialogs, so a second call does nothing.
        if ((dialog != null)
         && (dialog.isDisplayable())) {
            dialog.setVisible(false);
            dialog.dispose();
        }
    }        

    
    
    /** 
     * Get the parent Frame of this Component.
     * 
     * @param c    Component.
     */
    protected static Frame getFrame(Component c) 
    {
        Component tmp = c;
        
        
        // Get to the top of the parents on this component
        do {
          // Starts from the parent, so c itself is never returned. c must have a Frame ancestor;
          // otherwise tmp becomes null and getParent throws NullPointerException.
          tmp = tmp.getParent();
        }
        while (!(tmp instanceof Frame));
        
        return (Frame)tmp;
    }        


    // A inner '(non-static)' class which takes the Component to display the Help on.
    private class DisplayHelp extends java.lang.Thread
    {
        private String    topic = null;
        private Component c = null;
        
        private DisplayHelp(Component c) {
            this.c = c;
        }
        
        private DisplayHelp(Component c, String topic) 
        {
            this.c = c;
            this.topic = topic;
        }
        
        public void run() 
        {
            try 
            {
                // Invoke the help display.        
                if (topic != null) 
                    displayTopic.invoke(help, new Object[] {topic}); 
                else 
                    display.invoke(help, (Object[]) null);
            } 
            catch (Exception e) 
            {
                JOptionPane.showMessageDialog(c, myResources.getString("help.error.invoke.failed"),
                        myResources.getString("help.error.title"), JOptionPane.ERROR_MESSAGE);
                e.printStackTrace();
            }
        }
    	
    	public String getTopic()          { return topic; }
    	public void   setTopic(String topic) { this.topic = topic; }
    }    
    

  // Copies the path, inserting a backslash before each ':' and turning each backslash into '/'.
  private static String fteConvertPath( String ipPath ) 
  {
  
    String opPath = new String("");

    // Reads input characters only, so an inserted backslash is never turned into '/'. Example:
    // "C:\a\b" becomes "C\:/a/b".
    for (int i = 0; i < ipPath.length(); i++) 
    {
      if ( ipPath.charAt(i) == ':')
        opPath += '\\';

      if ( ipPath.charAt(i) == '\\')
        opPath += '/';
      else
        opPath += ipPath.charAt(i);
    }
    return (opPath);
  }	

}
