/*
 * Walks the title command list: the help, about and scores forms with their back command, the game
 * menu and its way back, exit, and the sound setting. Tests run in name order on one MIDlet that
 * titleList starts lazily. c_ ends that MIDlet, so d_ restarts it first. Restarts keep the
 * in-memory record stores, which is how d_ sees the sound choice saved in AppData and read back.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleCommandsTest
{
	private static GameMIDlet midlet;
	
	/**
	 * Starts the MIDlet on first use, then waits for the title list, whose title is FerrariExp2.
	 */
	private static List titleList() throws Exception
	{
		if (midlet == null)
		{
			midlet = MidletDriver.start();
		}
		return (List) MidletDriver.waitFor(midlet, "FerrariExp2");
	}
	
	private static String formText(String title) throws Exception
	{
		Form form = (Form) MidletDriver.waitFor(midlet, title);
		return ((StringItem) form.get(0)).getText();
	}
	
	@Test
	public void a_helpAboutAndHighScoresShowTheirFormsAndGoBack() throws Exception
	{
		List list = titleList();
		MidletDriver.choose(midlet, "Ayuda");
		assertTrue(formText("Ayuda").startsWith("Gana la carrera: tres vueltas"));
		MidletDriver.command(midlet, BaseCanvas.backCommand);
		// Back must return to the very same List instance, not a rebuilt one.
		MidletDriver.waitUntil(() -> MidletDriver.current(midlet) == list);
		
		MidletDriver.choose(midlet, "Acerca de");
		assertTrue(formText("Acerca de").startsWith("FerrariExperience2 v1.1.2"));
		MidletDriver.command(midlet, BaseCanvas.backCommand);
		MidletDriver.waitUntil(() -> MidletDriver.current(midlet) == list);
		
		MidletDriver.choose(midlet, "Récords");
		// With no scores entered, all five ranks show the default aaa with zero.
		assertEquals("1. aaa - 0\n2. aaa - 0\n3. aaa - 0\n4. aaa - 0\n5. aaa - 0\n", formText("Récords"));
		MidletDriver.command(midlet, BaseCanvas.backCommand);
		MidletDriver.waitUntil(() -> MidletDriver.current(midlet) == list);
	}
	
	@Test
	public void b_newGameOpensTheGameMenuWhoseBackReturnsToTheTitleAndAgain() throws Exception
	{
		titleList();
		MidletDriver.choose(midlet, "Nuevo juego");
		List gameMenu = (List) MidletDriver.waitFor(midlet, "Ferrari Experience 2");
		assertArrayEquals(new String[] {"Carrera individual", "Campeonato"}, MidletDriver.items(gameMenu));
		// On the game menu, selectCommand acts as back to the title canvas, and the title list
		// still starts with Nuevo juego.
		MidletDriver.command(midlet, RaceCanvas.selectCommand);
		MidletDriver.waitFor(midlet, "HighScoreCanvas");
		assertEquals("Nuevo juego", titleList().getString(0));
		
		MidletDriver.choose(midlet, "Nuevo juego");
		MidletDriver.waitFor(midlet, "Ferrari Experience 2");
		MidletDriver.command(midlet, RaceCanvas.selectCommand);
		MidletDriver.waitFor(midlet, "HighScoreCanvas");
	}
	
	@Test
	public void c_exitEndsTheMidlet() throws Exception
	{
		titleList();
		MidletDriver.choose(midlet, "Salir");
		// Exit is seen as the emulator's current MIDlet changing away from this one.
		MidletDriver.waitUntil(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet);
	}
	
	private static boolean hasCommand(BaseCanvas canvas, Command command) throws Exception
	{
		return ((Vector) MidletDriver.get(canvas, "commands")).contains(command);
	}
	
	@Test
	public void d_soundTogglesBothCanvasesAndIsReadBackAtTheNextStart() throws Exception
	{
		// Restart first, since c_ has ended the MIDlet.
		midlet = MidletDriver.restart(midlet);
		titleList();
		MidletDriver.choose(midlet, "Sonido: sí");
		// Choosing the item flips its own label at index 1.
		assertEquals("Sonido: no", titleList().getString(1));
		// Sound off puts soundOffCommand on the game canvas and makes playMenu leave currentSound
		// null.
		assertTrue(hasCommand((BaseCanvas) MidletDriver.get(midlet, "gameView"), BaseCanvas.soundOffCommand));
		SoundManager.playMenu();
		assertNull(MidletDriver.get(SoundManager.class, "currentSound"));
		RecordStore appData = RecordStore.openRecordStore("AppData", false);
		// Byte 1 of AppData record 1 holds the sound flag, and it is 0 when sound is off.
		assertEquals(0, appData.getRecord(1)[1]);
		appData.closeRecordStore();
		
		// The restart resets BaseCanvas.settings, so the "no" label here must come from the saved
		// record.
		midlet = MidletDriver.restart(midlet);
		assertEquals("Sonido: no", titleList().getString(1));
		MidletDriver.choose(midlet, "Sonido: no");
		assertEquals("Sonido: sí", titleList().getString(1));
		// Turning sound back on gives the game canvas soundOnCommand, and playMenu then sets a
		// current sound.
		assertTrue(hasCommand((BaseCanvas) MidletDriver.get(midlet, "gameView"), BaseCanvas.soundOnCommand));
		SoundManager.playMenu();
		assertNotNull(MidletDriver.get(SoundManager.class, "currentSound"));
	}
}
