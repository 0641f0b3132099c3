/*
 * Replacement for the Nokia UI API's FullCanvas, which no registry serves:
 * a Canvas that takes the whole screen, so that the soft keys reach
 * keyPressed as -6 and -7. Written on MicroEmulator's MIDP 2.0 Canvas.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * addCommand is left as Canvas has it, unlike Nokia's FullCanvas, which throws.
 */
public abstract class FullCanvas extends Canvas {

	public static final int KEY_SOFTKEY1 = -6;
	public static final int KEY_SOFTKEY2 = -7;
	public static final int KEY_SOFTKEY3 = -5;
	public static final int KEY_SEND = -10;
	public static final int KEY_END = -11;

	protected FullCanvas() {
		this.setFullScreenMode(true);
	}
}
