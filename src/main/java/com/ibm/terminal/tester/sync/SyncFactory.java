package com.ibm.terminal.tester.sync;

import com.ibm.eNetwork.ECL.ECLSession;
import com.ibm.terminal.tester.common.properties.ConnectionProperties;
import com.ibm.terminal.tester.common.properties.TerminalPreferences;

/**
 * Picks the sync driver that suits the session type of a connection.
 */
public class SyncFactory {

	/**
	 * Returns a new sync driver for the session: TN5250 gets the Fast5250TimingSync, TN3270E (a
	 * 3270 session with TN enhanced) the RFCEnhanced3270TimingSync, every other type the
	 * BasicTimingSync.
	 */
	public static AbstractSync getSync(ConnectionProperties connProps, ECLSession session,
			TerminalPreferences prefs) {
		int type = connProps.getSessionType();
		if (type == ConnectionProperties.FIFTY_TWO_FIFTY) {
			return new Fast5250TimingSync(session, prefs);
		} else if ((type == ConnectionProperties.THIRTY_TWO_SEVENTY
				|| type == ConnectionProperties.THIRTY_TWO_SEVENTY_ENHANCED)
				&& connProps.getTNEnhanced()) {
			return new RFCEnhanced3270TimingSync(session, prefs);
		}
		return new BasicTimingSync(session, prefs);
	}
}
