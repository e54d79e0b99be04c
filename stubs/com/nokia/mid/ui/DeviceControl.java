// Stand-in for the phone's Nokia UI API class com.nokia.mid.ui.DeviceControl,
// which no registry serves: the emulator has no backlight to switch.
package com.nokia.mid.ui;

public class DeviceControl
{
	public static void setLights(int num, int level)
	{
	}
}
