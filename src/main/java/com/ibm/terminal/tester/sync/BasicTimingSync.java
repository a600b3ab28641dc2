package com.ibm.terminal.tester.sync;

import com.ibm.eNetwork.ECL.ECLSession;
import com.ibm.eNetwork.ECL.event.ECLPSEvent;
import com.ibm.terminal.tester.common.properties.TerminalPreferences;

/**
 * Sync driver that waits a fixed time, extending the wait while PS updates
 * keep arriving late in the interval.
 */
public class BasicTimingSync extends AbstractSync {
	
	/** Prevent a half (or less) timeToWait interval from passing. */
	private long timeMidwayPoint = 0;
	/** True if another half (or less) timeToWait interval is needed. */
	private boolean isWaitAgain = false;
	public static final String COPYRIGHT = "5724-J07 (C) Copyright Example Corp. 2004 All rights reserved."; 

	/**
	 * Constructor for the BasicTimingSync.
	 */
	public BasicTimingSync(ECLSession eclSession, TerminalPreferences prefs) {
		super(eclSession, prefs);
	}

	/**
	 * This method checks if the last PS event is received at or after the
	 * midway point. If so, then set the isWaitAgain flag to true.
	 * 
	 * @param theEvent	a PS Event
	 */
	@Override
	public void processPSEvent(ECLPSEvent theEvent) {
		// The stored time of the last PS update is used, not the event. An update at or after the
		// midway point requests one more extension.
		if (getTimeLastPSEvent() >= getTimeMidwayPoint()) {
			this.setWaitAgain(true);
		}
	}

	/**
	 * Returns 1 if the current time has reached the timer endpoint, else 0.
	 * Within the OIA wait time, returns 2 instead of 1 depending on the OIA
	 * status flags.
	 */
	@Override
	public int isReady() {
		int result = 0;
		if (System.currentTimeMillis() >= getTimeToWaitTo())
			result = 1;

		// Within the OIA wait time, check the OIA status flags.
		if (result == 1) {
			// Inside the OIA window, a 1 becomes 2 if any 0x180 bit is set or if no 0x60 bit is
			// set. Once the window has passed, 1 is returned whatever the flags are.
			int oiaStatus = session.GetOIA().GetStatusFlags();

			if (System.currentTimeMillis() < (getTimeStartedWaiting() + timeToWaitOIA)) {
				if ((oiaStatus & 0x180) != 0) {
					result = 2;
				} else if ((oiaStatus & 0x60) == 0) {
					result = 2;
				}
			}
		}

		return result;
	}

	/**
	 * Resets the time to wait count.<p>
	 * 
	 */
	@Override
	public void reset() {
		synchronized (lock) {
			// Setting the timeToWaitTo starts the countdown timer.
			setTimeStartedWaiting(System.currentTimeMillis());
			setTimeToWaitTo(getTimeStartedWaiting() + timeToWaitOriginal);
			// For example, with timeToWaitOriginal 1000 and a start at 0, the end is 1000 and the
			// midway point is 500.
			setTimeMidwayPoint((getTimeToWaitTo() - (timeToWaitOriginal / 2)));
			setWaitAgain(false);
		}
	}

	/**
	 * Polls every pollingInterval milliseconds until stopped. Whenever another
	 * wait is requested, the end time is pushed back by half the original wait
	 * time and the thread sleeps until it is reached.
	 */
	@Override
	public void run() {
		// Initialize for the first timing session.
		reset();
		while (!stop) {
			try {
				while (isWaitAgain == true) {
					// Extend the wait and sleep until the new end time is reached.
					setWaitAgain(false);
					synchronized (lock) {
						// Each extension adds half the original wait and moves the midway point to
						// a quarter before the new end. For example, end 1000 becomes 1500 and
						// midway becomes 1250.
						setTimeToWaitTo(getTimeToWaitTo() + (timeToWaitOriginal / 2));
						setTimeMidwayPoint((getTimeToWaitTo() - (timeToWaitOriginal / 4)));
					}
					while (System.currentTimeMillis() < getTimeToWaitTo()) {
						// stop is checked on every poll, so stopping also ends run in the middle
						// of an extension.
						Thread.sleep(pollingInterval);
						if (stop)
							return;
					}
				}

				Thread.sleep(pollingInterval);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
				// An interrupt ends the loop just like stop.
				stop = true;
			}
		}
	}

	/**
	 * Getter method of the timeMidwayPoint property.
	 * 
	 * @return	the timeMidwayPoint value
	 */
	public long getTimeMidwayPoint() {
		return timeMidwayPoint;
	}

	/**
	 * Setter method of the timeMidwayPoint property.
	 * 
	 * @param midwayPointIn	the timeMidwayPoint value
	 */
	public void setTimeMidwayPoint(long midwayPointIn) {
		timeMidwayPoint = midwayPointIn;
	}

	/**
	 * Getter method of the isWaitAgain property.
	 * 
	 * @return true if another half (or less) timeToWait interval is needed.
	 */
	public boolean isWaitAgain() {
		return isWaitAgain;
	}

	/**
	 * Setter method of the isWaitAgain property.
	 * 
	 * @param isWaitAgainIn true if another half (or less) timeToWait interval is needed.
	 */
	public void setWaitAgain(boolean isWaitAgainIn) {
		isWaitAgain = isWaitAgainIn;
	}

}
