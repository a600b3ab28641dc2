/*
 * Stand-in for the terminal-emulator bean library: the presentation space (the host screen as
 * text). Host text is written at the cursor: '\r' returns to the first column, '\n' starts the
 * next row (scrolling at the bottom), '\f' clears the screen; other characters fill the next
 * position. Positions are counted from 1, row by row.
 */
package com.ibm.eNetwork.ECL;

import com.ibm.eNetwork.ECL.event.ECLPSEvent;
import com.ibm.eNetwork.ECL.event.ECLPSListener;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ECLPS {
	private final List<ECLPSListener> listeners = new CopyOnWriteArrayList<ECLPSListener>();
	private int rows = 24;
	private int cols = 80;
	private char[] text = blank(rows * cols);
	private int cursor = 0;

	private static char[] blank(int size) {
		char[] c = new char[size];
		Arrays.fill(c, ' ');
		return c;
	}

	public void RegisterPSEvent(ECLPSListener listener) {
		listeners.add(listener);
	}

	public void UnregisterPSEvent(ECLPSListener listener) {
		listeners.remove(listener);
	}

	public synchronized int GetSize() {
		return text.length;
	}

	public synchronized int getRows() {
		return rows;
	}

	public synchronized int getColumns() {
		return cols;
	}

	/** Row of the cursor, counted from 0. */
	public synchronized int getCursorRow() {
		return Math.min(cursor, text.length - 1) / cols;
	}

	/** Column of the cursor, counted from 0. */
	public synchronized int getCursorColumn() {
		return Math.min(cursor, text.length - 1) % cols;
	}

	/** Sets the screen size and clears the screen. */
	public synchronized void setSize(int rows, int cols) {
		this.rows = rows;
		this.cols = cols;
		text = blank(rows * cols);
		cursor = 0;
	}

	/**
	 * Copies len characters from position start (1 = top left) into buf, at most bufLen and
	 * at most up to the end of the screen; returns the number copied.
	 */
	public synchronized int GetString(char[] buf, int bufLen, int start, int len) throws ECLErr {
		if (start < 1 || start > text.length)
			throw new ECLErr("Position " + start + " is outside the presentation space");
		int n = Math.min(Math.min(len, bufLen), text.length - start + 1);
		System.arraycopy(text, start - 1, buf, 0, n);
		return n;
	}

	void write(char[] data, int length) {
		int first, last;
		synchronized (this) {
			first = Integer.MAX_VALUE;
			last = -1;
			for (int i = 0; i < length; i++) {
				char c = data[i];
				if (c == '\f') {
					Arrays.fill(text, ' ');
					cursor = 0;
					first = 0;
					last = text.length - 1;
				} else if (c == '\r') {
					cursor -= cursor % cols;
				} else if (c == '\n' || c >= ' ') {
					while (cursor >= text.length) { // the cursor went below the screen: scroll up
						System.arraycopy(text, cols, text, 0, text.length - cols);
						Arrays.fill(text, text.length - cols, text.length, ' ');
						cursor -= cols;
						first = 0;
						last = text.length - 1;
					}
					if (c == '\n') {
						cursor += cols - cursor % cols;
					} else {
						first = Math.min(first, cursor);
						last = Math.max(last, cursor);
						text[cursor++] = c;
					}
				}
			}
			if (last < 0) // no character changed
				first = last = Math.min(cursor, text.length - 1);
		}
		ECLPSEvent event = new ECLPSEvent(this, first + 1, last + 1);
		for (ECLPSListener l : listeners)
			l.psChanged(event);
	}
}
