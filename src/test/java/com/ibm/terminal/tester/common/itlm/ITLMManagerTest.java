/*
 * Checks that ITLMManager.start returns the same status as a direct basic-licence request to the
 * toolkit, and that start followed by stop prints nothing to standard error.
 */
package com.ibm.terminal.tester.common.itlm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** J13: start() asks the licence toolkit (its stand-in refuses) and returns its status; stop() releases. */
class ITLMManagerTest {
	@Test
	void startReturnsTheToolkitsRefusalAndStopReleases() throws Exception {
		// The expected status comes from the toolkit itself, called with empty and null arguments,
		// so the test does not depend on which code the refusal uses.
		int refusal = com.ibm.it.rome.xslm.ITLMApplicationToolkit.getInstance("", "", 0)
				.requestBasicLicense(null, null, null, null, null).getStatus();
		PrintStream err = System.err;
		ByteArrayOutputStream traces = new ByteArrayOutputStream();
		// Standard error goes into an autoflushing buffer, so any stack trace printed by start or
		// stop can be checked after the finally block restores the stream.
		System.setErr(new PrintStream(traces, true));
		try {
			int status = ITLMManager.start();
			assertNotEquals(Integer.MIN_VALUE, status);
			assertEquals(refusal, status);
			ITLMManager.stop();
		} finally {
			System.setErr(err);
		}
		assertEquals("", traces.toString(), "start and stop print no stack trace");
	}
}
