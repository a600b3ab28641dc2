/* Stand-in for the licence-tracking toolkit: its constants. The toolkit's licence server cannot be had. */
package com.ibm.it.rome.xslm;

public class ITLMConstants {
	/** Publisher identifier handed to a licence request. */
	public static final byte[] IBM_PUBLISHER_UUID = new byte[16];
}
