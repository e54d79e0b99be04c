import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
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
	/** RaceCanvas's states */
	public static final int INTRO = 1;
	/**
	 * These must equal RaceCanvas's state values, since state() reads its field as is.
	 */
	public static final int RACE = 2;
	public static final int RACE_FINISHED = 4;
	
	public static GameMIDlet start() throws Exception
	{
		// With in-memory record stores, each JVM starts with empty stores, and they survive
		// restart().
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "GameMIDlet"});
		waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
		return (GameMIDlet) MIDletBridge.getCurrentMIDlet();
	}
	
	/** Ends the MIDlet and starts a new one on the same record stores, with the statics of a new VM. */
	public static GameMIDlet restart(GameMIDlet midlet) throws Exception
	{
		// The pause gives the stopped MIDlet's thread time to end before a second one starts.
		midlet.requestStop();
		Thread.sleep(500);
		// Classes are not reloaded, so statics are reset by hand to what a fresh VM gives.
		BaseCanvas.yesCommand = null;
		BaseCanvas.settings = new byte[] {1, 1, 1};
		GameMIDlet restarted = new GameMIDlet();
		MIDletBridge.getMIDletAccess(restarted).startApp();
		return restarted;
	}
	
	public interface Condition
	{
		boolean holds() throws Exception;
	}
	
	public static void waitUntil(Condition condition) throws Exception
	{
		// At most 300 naps of 50 ms, about 15 s. The last check also passes a condition met during
		// the final nap.
		for (int i = 0; i < 300 && !condition.holds(); i++)
		{
			Thread.sleep(50);
		}
		assertTrue("timed out", condition.holds());
	}
	
	public static Displayable current(GameMIDlet midlet)
	{
		return Display.getDisplay(midlet).getCurrent();
	}
	
	/** Waits for the screen titled so, or for a canvas of that class when the title is a class name. */
	public static Displayable waitFor(GameMIDlet midlet, String titleOrClass) throws Exception
	{
		waitUntil(() ->
		{
			Displayable d = current(midlet);
			// Screens are matched by title and canvases by class name; no current screen never
			// matches.
			return d instanceof Screen ? titleOrClass.equals(((Screen) d).getTitle())
					: d != null && d.getClass().getName().equals(titleOrClass);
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
			// Items are trimmed because some carry a leading space, as " Monza" does.
			if (list.getString(i).trim().startsWith(label))
			{
				list.setSelectedIndex(i, true);
				command(midlet, List.SELECT_COMMAND);
				return;
			}
		}
		fail(label + " not in " + java.util.Arrays.asList(items(list)));
	}
	
	/** From the title screen's command list: new game, then the game menu's single race or championship. */
	public static void newGame(GameMIDlet midlet, String mode) throws Exception
	{
		waitFor(midlet, "FerrariExp2");
		choose(midlet, "Nuevo juego");
		waitFor(midlet, "Ferrari Experience 2");
		choose(midlet, mode);
	}
	
	/** Fires the command on the current screen, as its soft key does. */
	public static void command(GameMIDlet midlet, Command command)
	{
		// Going through the emulator's display access reaches the MIDlet's own command listener.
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
				// Walks up the superclasses. A name declared nowhere ends in a
				// NullPointerException once Object is passed.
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
	
	public static int state(RaceCanvas race) throws Exception
	{
		return ((Integer) get(race, "state")).intValue();
	}
	
	/**
	 * Drives the race with the game's own keys and fixed 20 ms steps, steering
	 * towards the middle of the road, until it leaves the race state; returns
	 * the lap messages shown, one a line.
	 */
	public static String driveRace(RaceCanvas race) throws Exception
	{
		String messages = "";
		// At most 20000 steps of 20 ms, 400 s of game time.
		for (int i = 0; i < 20000 && state(race) == RACE; i++)
		{
			// Shifting by 7 divides by 128; within -40..40 of that the car goes straight.
			int lateral = ((int[]) get(race, "carLateral"))[0] >> 7;
			// Both keys are released each step, so at most one steering key is held.
			race.keyReleased(Canvas.KEY_NUM4);
			race.keyReleased(Canvas.KEY_NUM6);
			if (lateral < -40)
			{
				race.keyPressed(Canvas.KEY_NUM6);
			}
			else if (lateral > 40)
			{
				race.keyPressed(Canvas.KEY_NUM4);
			}
			race.updateGame(20, 0);
			String info = (String) get(race, "infoText");
			// A message shown over consecutive steps is recorded once; the same text after another
			// one is recorded again.
			if (info != null && !messages.endsWith(info + "\n"))
			{
				messages += info + "\n";
			}
		}
		return messages;
	}
}
