package com.ibm.terminal.tester.common.event;

import java.util.EventListener;

/**
 * Listener told when a field or document refuses input.
 */
public interface WarningListener extends EventListener
{
	public void warningPosted(WarningEvent e);
}
