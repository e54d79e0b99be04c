// Stand-in for the phone's Nokia UI API class com.nokia.mid.ui.FullCanvas,
// which no registry serves: a Canvas that takes the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	/**
	 * Commands stay allowed here, unlike Nokia's FullCanvas, whose addCommand throws.
	 */
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
