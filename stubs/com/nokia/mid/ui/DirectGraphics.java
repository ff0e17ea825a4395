/*
 * Stands in for the Nokia UI API interface of the same name on MIDP 2.0. Only the members that
 * the game calls are here; DirectUtils gives the implementation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{

	/** Mirrors the image left to right. */
	public static final int FLIP_HORIZONTAL = 0x2000;
	/** Mirrors the image top to bottom. */
	public static final int FLIP_VERTICAL = 0x4000;
	/** One short a pixel: 4 bits each of alpha, red, green and blue. */
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	/**
	 * Draws the image like Graphics.drawImage, mirrored in the same box when manipulation is
	 * FLIP_HORIZONTAL or FLIP_VERTICAL.
	 */
	public void drawImage(Image image, int x, int y, int anchor, int manipulation);

	/**
	 * Draws w x h pixels of format TYPE_USHORT_4444_ARGB at x, y. Row r starts at
	 * pixels[offset + r * scanlength]. With transparency an alpha of 0 is not drawn.
	 */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int w, int h, int manipulation, int format);
}
