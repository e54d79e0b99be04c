import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts GameMIDlet in MicroEmulator's headless mode inside the test JVM and
 * drives it as the player does: one emulator per JVM.
 */
public class MidletDriver
{
	public static GameMIDlet start() throws Exception
	{
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "GameMIDlet"});
		waitUntil(new BooleanSupplier()
		{
			public boolean getAsBoolean()
			{
				return MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet;
			}
		});
		return (GameMIDlet) MIDletBridge.getCurrentMIDlet();
	}
	
	/** Ends the MIDlet and starts a new one on the same record stores, with the statics of a new VM. */
	public static GameMIDlet restart(GameMIDlet midlet) throws Exception
	{
		midlet.requestStop();
		Thread.sleep(500);
		BaseCanvas.yesCommand = null;
		BaseCanvas.settings = new byte[] {1, 1, 1};
		GameMIDlet restarted = new GameMIDlet();
		MIDletBridge.getMIDletAccess(restarted).startApp();
		return restarted;
	}
	
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(50);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
	
	public static Displayable current(GameMIDlet midlet)
	{
		return Display.getDisplay(midlet).getCurrent();
	}
	
	/** Waits for the screen titled so, or for a canvas of that class when the title is a class name. */
	public static Displayable waitFor(final GameMIDlet midlet, final String titleOrClass) throws InterruptedException
	{
		waitUntil(new BooleanSupplier()
		{
			public boolean getAsBoolean()
			{
				Displayable d = current(midlet);
				return d instanceof Screen ? titleOrClass.equals(((Screen) d).getTitle())
						: d != null && d.getClass().getName().equals(titleOrClass);
			}
		});
		return current(midlet);
	}
	
	public static String[] items(List list)
	{
		String[] items = new String[list.size()];
		for (int i = 0; i < items.length; i++)
		{
			items[i] = list.getString(i);
		}
		return items;
	}
	
	/** Selects the item of the current list that starts with the label. */
	public static void choose(GameMIDlet midlet, String label)
	{
		List list = (List) current(midlet);
		for (int i = 0; i < list.size(); i++)
		{
			if (list.getString(i).trim().startsWith(label))
			{
				list.setSelectedIndex(i, true);
				command(midlet, List.SELECT_COMMAND);
				return;
			}
		}
		fail(label + " not in " + java.util.Arrays.asList(items(list)));
	}
	
	/** Fires the command on the current screen, as its soft key does. */
	public static void command(GameMIDlet midlet, Command command)
	{
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(command, current(midlet));
	}
	
	/** Reads a field of the object, or a static field when the target is a class. */
	public static Object get(Object target, String name) throws Exception
	{
		Class type = target instanceof Class ? (Class) target : target.getClass();
		while (true)
		{
			try
			{
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(target);
			}
			catch (NoSuchFieldException e)
			{
				type = type.getSuperclass();
			}
		}
	}
}
