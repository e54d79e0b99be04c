/*
 * Checks the MIDlet's start: the title canvas gives way to its command list without input, and a
 * pause straight after a start leaves one thread inside GameMIDlet.run. The MIDlet is started
 * lazily, once for the class, by whichever test runs first.
 */
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class StartTest
{
	private static GameMIDlet midlet;
	
	private static GameMIDlet midlet() throws Exception
	{
		if (midlet == null)
		{
			midlet = MidletDriver.start();
		}
		return midlet;
	}
	
	@Test
	public void titleScreenOpensItsCommandListAfterTheIdle() throws Exception
	{
		GameMIDlet midlet = midlet();
		MidletDriver.waitFor(midlet, "HighScoreCanvas");
		
		List list = (List) MidletDriver.waitFor(midlet, "FerrariExp2");
		// The list has no Continuar item, since no game is under way.
		assertArrayEquals(new String[] {"Nuevo juego", "Sonido: sí", "Récords", "Ayuda", "Acerca de", "Salir"},
				MidletDriver.items(list));
	}
	
	@Test
	public void aQuickPauseAndResumeLeavesOneGameLoop() throws Exception
	{
		// as the emulator's window does when it is iconified and restored at once
		MIDletAccess access = MIDletBridge.getMIDletAccess(midlet());
		access.pauseApp();
		access.startApp();
		Thread.sleep(1000);
		
		int loops = 0;
		// After a second to settle, every thread stack is scanned for a GameMIDlet.run frame; each
		// one counts as a running game loop.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
		{
			for (StackTraceElement frame : stack)
			{
				if (frame.getClassName().equals("GameMIDlet") && frame.getMethodName().equals("run"))
				{
					loops++;
				}
			}
		}
		assertEquals(1, loops);
	}
}
