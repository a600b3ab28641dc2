package com.ibm.terminal.tester.sync;

import com.ibm.eNetwork.ECL.ECLErr;
import com.ibm.eNetwork.ECL.ECLSession;
import com.ibm.eNetwork.ECL.event.ECLPSEvent;
import com.ibm.terminal.tester.common.properties.TerminalPreferences;

/**
 * Sync driver that is ready when the wait time has passed or a non-blank
 * screen has been loaded.
 */
public class Fast5250TimingSync extends AbstractSync {
	
	/** The size of the presentation space. */
	private int psSize = 0;
	/** The ending position of the presentation space. */
	private int psEnd = 0;
	/** The starting position of the presentation space. */
	private int psStart = 0;
	/** Indicates if the sync needs to check the screen for a shortcut. */
	private boolean checkForShortcut = false;
	/** Indicates if the screen was loaded before the timeToWaitTo time. */
	private boolean loadedNonBlankScreen = false;

	public static final String COPYRIGHT = "5724-J07 (C) Copyright Example Corp. 2004 All rights reserved."; 
	
	/**
	 * Constructor for the Fast5250TimingSync.
	 */
	public Fast5250TimingSync(ECLSession session, TerminalPreferences prefs) {
		super(session, prefs);
	}

	/**
	 * Check if the given range of the presentation space is blank.<p>
	 * 
	 * If the range is empty, or the text cannot be read, it counts as blank.<p>
	 * 
	 * @param startIn	first character position to be checked for blank spaces
	 * @param endIn		last character position to be checked for blank spaces
	 * @return			true if all possible spaces are blank
	 *					false if one or more spaces are non-blank
	 */
	protected boolean blankPS(int startIn, int endIn) {
		boolean ret = true;
		// If endIn is less than startIn the range is empty, and it counts as blank.
		if (endIn >= startIn) {
			int psLength = endIn - startIn + 1;
			// The buffer is one char longer than the range. Unfilled chars stay '\0', which trim()
			// removes, so they count as blank.
			char[] scrn = new char[psLength+1];
			String theScreenString = "";
			String theScreenSubString = "";
			try {
				session.GetPS().GetString(scrn, scrn.length, startIn, psLength);
				theScreenString = new String(scrn);
			} catch (ECLErr err) {
				// A read error is treated as a blank screen.
				theScreenString = "";
			}
			theScreenSubString = theScreenString.trim();
			if (!theScreenSubString.equals("")) ret = false;
		}
		return ret;
	}

	/**
	 * Returns 1 if the current time has reached the timer endpoint, or if
	 * a non-blank screen was loaded, else 0. Within the OIA wait time,
	 * returns 2 instead of 1 depending on the OIA status flags.<p>
	 * 
	 */
	@Override
	public int isReady() {
		int result = 0;
		// A non-blank screen makes the sync ready before the timer runs out.
		if ((System.currentTimeMillis() >= getTimeToWaitTo()) || (isLoadedNonBlankScreen())) {
			result = 1;
		}

		// Within the OIA wait time, check the OIA status flags.
		if (result == 1) {
			int oiaStatus = session.GetOIA().GetStatusFlags();

			if (System.currentTimeMillis() < (getTimeStartedWaiting() + timeToWaitOIA)) {
				// Same OIA check as the basic sync, except that only the 0x40 bit is tested here.
				if ((oiaStatus & 0x180) != 0) {
					result = 2;
				} else if ((oiaStatus & 0x40) == 0) {
					result = 2;
				}
			}
		}

		return result;
	}

	/**
	 * If the shortcut check is enabled and the screen is not blank, stores the
	 * updated range of the event and marks the screen as loaded when the range
	 * lies within the presentation space.<p>
	 * 
	 * @param	theEvent	a PS Event
	 */
	@Override
	public void processPSEvent(ECLPSEvent theEvent) {
		if (checkForShortcut) {
			// The whole space from 1 to psSize is checked. The range is stored, but the screen
			// counts as loaded only when start is below psSize and end is not before start.
			if (!blankPS(1, psSize)) {
				setPSStart(theEvent.GetStart());
				setPSEnd(theEvent.GetEnd());
				if (getPSStart() < psSize && getPSEnd() >= getPSStart()) {
					setLoadedNonBlankScreen(true);
				}
			}
		}
	}

	/**
	 * Resets the wait time.<p>
	 * 
	 * Also resets the variables associated with the shortcut algorithm <p>
	 * 
	 */
	@Override
	public void reset() {
		// Reset the time fields.
		super.reset();
		// If there is no PS, checkForShortcut and the stored range keep their old values. The
		// loaded flag is still cleared.
		if (session.GetPS() != null) {
			checkForShortcut = true;
			psSize = session.GetPS().GetSize();
			// Start is set to psSize and end to 0, so the stored range begins empty.
			setPSStart(psSize);
			setPSEnd(0);
		}
		setLoadedNonBlankScreen(false);
	}

	/**
	 * Sleeps in a loop until the sync is stopped.
	 */
	@Override
	public void run() {
		// Initialize for the first timing session.
		reset();
		while (!stop) {
			try {
				// Readiness is computed in isReady. This loop only keeps the thread alive until
				// stop is set.
				Thread.sleep(pollingInterval);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
				stop = true;
			}
		}
	}

	/**
	 * Getter method of the psEnd property.
	 * 
	 * @return	the psEnd value
	 */
	public int getPSEnd() {
		return psEnd;
	}

	/**
	 * Getter method of the psSize property.
	 * 
	 * @return	the psSize value
	 */
	public int getPSSize() {
		return psSize;
	}

	/**
	 * Getter method of the psStart property.
	 * 
	 * @return	the psStart value
	 */
	public int getPSStart() {
		return psStart;
	}

	/**
	 * Setter method of the psEnd property.
	 * 
	 * @param endIn	the psEnd value
	 */
	public void setPSEnd(int endIn) {
		psEnd = endIn;
	}

	/**
	 * Setter method of the psSize property.
	 * 
	 * @param sizeIn	the psSize value
	 */
	public void setPSSize(int sizeIn) {
		psSize = sizeIn;
	}

	/**
	 * Setter method of the psStart property.
	 * 
	 * @param startIn	the psStart value
	 */
	public void setPSStart(int startIn) {
		psStart = startIn;
	}

	/**
	 * Getter method of the loadedNonBlankScreen property.
	 * 
	 * @return	the loadedNonBlankScreen value
	 */
	public boolean isLoadedNonBlankScreen() {
		return loadedNonBlankScreen;
	}

	/**
	 * Setter method of the loadedNonBlankScreen property.
	 * 
	 * @param loadedNonBlankScreenIn	the loadedNonBlankScreen value
	 */
	public void setLoadedNonBlankScreen(boolean loadedNonBlankScreenIn) {
		loadedNonBlankScreen = loadedNonBlankScreenIn;
	}

}
