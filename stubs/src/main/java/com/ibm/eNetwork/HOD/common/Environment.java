/* Stand-in for the terminal-emulator bean library: the runtime environment of the beans. */
package com.ibm.eNetwork.HOD.common;

public class Environment {
	private static Environment environment;

	/** Returns the one environment, created on the first call. */
	public static synchronized Environment createEnvironment() {
		if (environment == null)
			environment = new Environment();
		return environment;
	}
}
