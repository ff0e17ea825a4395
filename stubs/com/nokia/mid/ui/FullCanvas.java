/*
 * Stands in for the Nokia UI API class of the same name on MIDP 2.0: a canvas that uses the
 * whole screen. Only what the game calls is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{

	protected FullCanvas()
	{
		setFullScreenMode(true);
	}

	/**
	 * A Nokia phone names the keypad keys by their characters; the emulator's default device
	 * calls '#' and '*' "POUND" and "ASTERISK".
	 */
	public String getKeyName(int keyCode)
	{
		return keyCode == KEY_POUND ? "#" : keyCode == KEY_STAR ? "*" : super.getKeyName(keyCode);
	}
}
