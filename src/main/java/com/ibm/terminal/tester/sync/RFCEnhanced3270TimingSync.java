package com.ibm.terminal.tester.sync;

import com.ibm.eNetwork.ECL.ECLSession;
import com.ibm.eNetwork.ECL.event.ECLPSEvent;
import com.ibm.terminal.tester.common.properties.TerminalPreferences;

/**
 * Sync driver that decides readiness from the OIA status flags and the
 * elapsed wait time.
 */
public class RFCEnhanced3270TimingSync extends AbstractSync {
	
	/** Minimum time to wait before the OIA state may report 2. */
	protected long minTimeToWaitOriginal = 250;
	public static final String COPYRIGHT = "5724-J07 (C) Copyright Example Corp. 2004 All rights reserved."; 

	/**
	 * Constructor for the RFCEnhanced3270TimingSync.
	 */
	public RFCEnhanced3270TimingSync(ECLSession session, TerminalPreferences prefs) {
		super(session, prefs);
		// MIN_TIME_TO_WAIT replaces the default of 250. A missing or non-numeric value throws
		// NumberFormatException.
		minTimeToWaitOriginal = Integer.parseInt(prefs.getProperty(TerminalPreferences.MIN_TIME_TO_WAIT));
	}

	/**
	 * Implementation of abstract method.<p>
	 * 
	 * Returns 1 once the OIA wait time has passed. Before that, returns 2 if
	 * the OIA status flags call for it, else 0.
	 */
	@Override
	public int isReady() {
		int result = 0;
		int oiaStatus = session.GetOIA().GetStatusFlags();

		// The order matters. After the OIA window the result is always 1. Before it, any 0x180 bit
		// gives 2 at once, and the absence of any 0x60 bit gives 2 only after the minimum wait.
		// For example, with a minimum of 250, the same flags give 0 at 100 ms and 2 at 300 ms.
		if (System.currentTimeMillis() >= getTimeStartedWaiting() + timeToWaitOIA) {
			// Stop waiting after the maximum wait time.
			result = 1;
		} else if ((oiaStatus & 0x180) != 0) {
			result = 2;
		} else if ((oiaStatus & 0x60) == 0
				&& System.currentTimeMillis() >= (getTimeStartedWaiting() + minTimeToWaitOriginal)) {
			result = 2;
		}
		return result;
	}

	/**
	 * Does nothing; this sync driving class does not use PS events.<p>
	 * 
	 * @param theEvent	a PS Event
	 */
	@Override
	public void processPSEvent(ECLPSEvent theEvent) {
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

}
