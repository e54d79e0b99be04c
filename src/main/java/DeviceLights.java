/*
 * Switches the display backlight fully on through the platform's device control call.
 */
import com.nokia.mid.ui.DeviceControl;

public class DeviceLights
{
	public static void turnOnLights()
	{
		DeviceControl.setLights(0, 100);
	}
}
