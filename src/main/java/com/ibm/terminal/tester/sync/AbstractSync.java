package com.ibm.terminal.tester.sync;

import com.ibm.eNetwork.ECL.ECLSession;
import com.ibm.eNetwork.ECL.event.ECLPSEvent;
import com.ibm.eNetwork.ECL.event.ECLPSListener;
import com.ibm.eNetwork.beans.HOD.event.OIAListener;
import com.ibm.eNetwork.beans.HOD.event.SendKeyEvent;
import com.ibm.eNetwork.beans.HOD.event.SendKeyListener;
import com.ibm.terminal.tester.common.properties.TerminalPreferences;

/**
 * Base of the sync drivers, which tell whether the host screen has settled after keys were sent.
 * It is registered as the terminal's OIA listener, as a PS listener of the session's presentation
 * space and as a send-key listener, and runs on its own thread until stopped.
 * <p>
 * isReady returns 0 while the caller should keep waiting, 1 when the screen is ready and 2 when
 * the OIA says it is not.
 */
public abstract class AbstractSync implements Runnable, ECLPSListener, OIAListener, SendKeyListener {

	/** The session whose OIA and presentation space are watched. */
	protected ECLSession session;
	/** Guards the timing fields while they are changed together. */
	protected Object lock = new Object();
	/** Set to end the run loop. */
	protected volatile boolean stop = false;
	/** Milliseconds between the polls of the run loop. */
	protected long pollingInterval;
	/** Milliseconds to wait after keys are sent. */
	protected long timeToWaitOriginal;
	/** Milliseconds after the start of a wait during which the OIA flags are checked. */
	protected long timeToWaitOIA;

	/** Time at which the current wait started. */
	private volatile long timeStartedWaiting = 0;
	/** Time at which the current wait ends. */
	private volatile long timeToWaitTo = 0;
	/** Time of the last PS event. */
	private volatile long timeLastPSEvent = 0;

	public static final String COPYRIGHT = "5724-J07 (C) Copyright Example Corp. 2004 All rights reserved."; 

	/**
	 * Reads the polling interval, the time to wait and the OIA timeout from the preferences.
	 */
	public AbstractSync(ECLSession session, TerminalPreferences prefs) {
		this.session = session;
		pollingInterval = Long.parseLong(prefs.getProperty(TerminalPreferences.POLLING_INTERVAL));
		timeToWaitOriginal = Long.parseLong(prefs.getProperty(TerminalPreferences.TIMEOUT));
		timeToWaitOIA = Long.parseLong(prefs.getProperty(TerminalPreferences.OIA_TIMEOUT));
		// The first wait begins now, not when the sync's thread gets to run.
		timeStartedWaiting = System.currentTimeMillis();
		timeToWaitTo = timeStartedWaiting + timeToWaitOriginal;
	}

	/**
	 * Returns 0 to keep waiting, 1 when ready, 2 when the OIA says the host is not ready.
	 */
	public abstract int isReady();

	/**
	 * Handles a PS event after its time has been recorded.
	 */
	public abstract void processPSEvent(ECLPSEvent theEvent);

	/**
	 * Starts a new wait: it begins now and ends after the time to wait.
	 */
	public void reset() {
		synchronized (lock) {
			setTimeStartedWaiting(System.currentTimeMillis());
			setTimeToWaitTo(getTimeStartedWaiting() + timeToWaitOriginal);
		}
	}

	/**
	 * Ends the run loop.
	 */
	public void stop() {
		stop = true;
	}

	/**
	 * The presentation space changed: records the time and hands the event on.
	 */
	public void psChanged(ECLPSEvent theEvent) {
		timeLastPSEvent = System.currentTimeMillis();
		processPSEvent(theEvent);
	}

	/**
	 * Keys were sent to the host, so a new wait starts.
	 */
	public void sendKeys(SendKeyEvent event) {
		reset();
	}

	/**
	 * Nothing to do: isReady reads the OIA status flags itself.
	 */
	public void oiaChanged(int statusFlags) {
	}

	public long getTimeToWaitTo() {
		return timeToWaitTo;
	}

	public void setTimeToWaitTo(long timeToWaitToIn) {
		timeToWaitTo = timeToWaitToIn;
	}

	public long getTimeStartedWaiting() {
		return timeStartedWaiting;
	}

	public void setTimeStartedWaiting(long timeStartedWaitingIn) {
		timeStartedWaiting = timeStartedWaitingIn;
	}

	public long getTimeLastPSEvent() {
		return timeLastPSEvent;
	}
}
