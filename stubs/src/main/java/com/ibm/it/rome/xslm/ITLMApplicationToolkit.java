/*
 * Stand-in for the licence-tracking toolkit. It has no licence server to ask, so it refuses every
 * licence request, whatever it is given.
 */
package com.ibm.it.rome.xslm;

import java.security.PublicKey;

public class ITLMApplicationToolkit {
	/** Lowest trace level. */
	public static final int ITLM_TRACE_MIN = 0;

	private ITLMApplicationToolkit() {
	}

	/** The trace and message files and the trace level are not used by the stand-in. */
	public static ITLMApplicationToolkit getInstance(String traceFile, String messageFile, int traceLevel) {
		return new ITLMApplicationToolkit();
	}

	/** Always answers with a refused licence. */
	public ITLMApplicationLicense requestBasicLicense(byte[] publisher, byte[] product, byte[] version,
			byte[] feature, PublicKey key) {
		return new ITLMApplicationLicense();
	}
}
