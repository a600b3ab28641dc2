package com.ibm.terminal.tester.common.event;

import java.util.Vector;

/**
 * Keeps the warning listeners of one source and sends each of them a WarningEvent.
 */
public class WarningSupport
{
	private Object source;
	private Vector listeners = new Vector();

	public WarningSupport(Object source)
	{
		this.source = source;
	}

	public synchronized void addWarningListener(WarningListener wl)
	{
		if (wl != null && !listeners.contains(wl))
			listeners.addElement(wl);
	}

	public synchronized void removeWarningListener(WarningListener wl)
	{
		listeners.removeElement(wl);
	}

	/**
	 * Tells every listener; a null source stands for the source given at construction.
	 */
	public void fireWarning(Object source)
	{
		Vector targets;
		synchronized (this) {
			targets = (Vector) listeners.clone();
		}
		WarningEvent e = new WarningEvent(source != null ? source : this.source);
		for (int i = 0; i < targets.size(); i++)
			((WarningListener) targets.elementAt(i)).warningPosted(e);
	}
}
