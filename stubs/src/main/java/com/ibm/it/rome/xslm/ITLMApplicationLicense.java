/* Stand-in for the licence-tracking toolkit: the answer to a licence request, which is always a refusal. */
package com.ibm.it.rome.xslm;

public class ITLMApplicationLicense {
	/** Status of a refused request; the stand-in grants nothing. */
	private static final int REFUSED = -1;

	ITLMApplicationLicense() {
	}

	public Integer getStatus() {
		return Integer.valueOf(REFUSED);
	}

	/** Nothing is held, so nothing is given back. */
	public void release() {
	}
}
