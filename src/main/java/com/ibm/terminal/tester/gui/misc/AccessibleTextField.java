package com.ibm.terminal.tester.gui.misc;

import java.awt.event.InputMethodEvent;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;
import javax.swing.text.Document;

/**
 * The <code>AccessibleTextField</code> class ignores Alt-Key Input Method Events.
 *
 * <p>
 * The <code>AccessibleTextField</code> overrides the 
 * <code>processComponentKeyEvent()</code> method to detect Alt-Key events, 
 * and overrides the <code>processInputMethodEvent()</code> method to consume 
 * the <code>InputMethodEvent</code> that follows an Alt-Key input.
 * <p>   
 */

public class AccessibleTextField extends JTextField {
	/**
	 * Transient, so it starts false again after deserialization. Holds whether the most recent key
	 * event had Alt down without Ctrl.
	 */
	private transient boolean ivLastKeyEventWasAlt = false;
	/**
	 * Constructs a new <code>AccessibleTextField</code>.  A default model is created,
	 * the initial string is <code>null</code>, and the number of columns is set to 0.
	 */
	public AccessibleTextField() {
		super();
	}
	/**
	 * Constructs a new <code>AccessibleTextField</code> initialized with 
	 * the specified text. A default model is created and the number of 
	 * columns is 0.
	 *
	 * @param text the text to be displayed, or null
	 */
	public AccessibleTextField(String text) {
		super(text);
	}
	/**
	 * Constructs a new empty <code>AccessibleTextField</code> with the specified 
	 * number of columns. A default model is created and the initial string is set to
	 * null. 
	 *
	 * @param columns the number of columns to use to calculate 
	 *   the preferred width; if columns is set to zero, the 
	 *   preferred width will be whatever naturally results from 
	 *   the component implementation
	 */
	public AccessibleTextField(int columns) {
		super(columns);
	}
	/**
	 * Constructs a new <code>AccessibleTextField</code> initialized with the 
	 * specified text and columns.  A default model is created.
	 *
	 * @param text the text to be displayed, or <code>null</code>
	 * @param columns the number of columns to use to calculate
	 *   the preferred width; if <code>columns</code> is set to zero, the 
	 *   preferred width will be whatever naturally results from 
	 *   the component implementation
	 */
	public AccessibleTextField(String text, int columns) {
		super(text, columns);
	}
	/**
	 * Constructs a new <code>AccessibleTextField</code> that uses the 
	 * given text storage model and the given number of columns. 
	 * If the <code>document</code> is <code>null</code>, 
	 * a default model is created.
	 *
	 * @param doc the text storage to use, if specified
	 * @param text the text to be displayed, or null
	 * @param columns the number of columns to use to calculate 
	 *   the preferred width >= 0; if columns is set to zero, the 
	 *   preferred width will be whatever naturally results from 
	 *   the component implementation
	 */
	public AccessibleTextField(Document doc, String text, int columns) {
		super(doc, text, columns);
	}
                                               
    /** 
     * Processes user Key events generated from the keyboard.
     * Prompted by keyboard event, this method invokes the java.awt.event.KeyEvent 
     * methods 'isAltDown()' and 'isControlDown()' to determine if this was an Alt-Key event.
     * The method sets the internal <code>ivLastKeyEventWasAlt</code> flag if the Alt-Key is 
     * detected. Alt-Key events that are also Ctrl-Key events are not considered Alt-Key 
     * events and will not set the flag.  
     */
    protected synchronized void processComponentKeyEvent(KeyEvent ke) { 
      // Normal key handling runs first. The flag is then recomputed on every key event, so the
      // next plain key or Ctrl+Alt key clears it.
      super.processComponentKeyEvent(ke);
      ivLastKeyEventWasAlt = ke.isAltDown() && !ke.isControlDown();
    }

     
    /** 
     * Process Input Method events generated when the user inputs composed characters by an 
     * input method. If the <code>ivLastKeyEventWasAlt</code> flag is set when this method 
     * is called, this method consumes the <code>java.awt.event.InputMethodEvent</code>. 
     * In every case the event is then passed on to 
     * <code>super.processInputMethodEvent(InputMethodEvent)</code>.  
     */
    protected synchronized void processInputMethodEvent(InputMethodEvent ime) {
      // JTextComponent skips input method events that are already consumed, so the composed text
      // after an Alt key is not inserted. The flag is not cleared here, so every input method
      // event is dropped until the next key event resets it. Both methods are synchronized on the
      // component, so the flag is not read while it is being updated.
      if (ivLastKeyEventWasAlt)
        ime.consume();
      super.processInputMethodEvent(ime);
    }
	
		public static final String COPYRIGHT =
			"5724-J07 (C) Copyright Example Corp. 2004,2005 All rights reserved."; 
}
