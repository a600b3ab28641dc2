package com.ibm.terminal.tester.gui.misc;

/**
 * One screen-size entry: size is the display label, key the emulator's screenSize code.
 */
public class ScreenSizeComboData
{
	private String size;
	private String key;

	public ScreenSizeComboData(String size, String key)
	{
		this.size = size;
		this.key = key;
	}

	public String getSize()
	{
		return size;
	}

	public String getKey()
	{
		return key;
	}

	public String toString()
	{
		return size;
	}
}
