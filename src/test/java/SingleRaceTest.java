/*
 * Runs a single race on Monza end to end, and pauses and resumes another through the title command
 * list. Both tests share one MIDlet and run in name order, each starting from the title canvas.
 * driveRace steps the race in fixed 20 ms updates. The canvas's private state, laps, lines,
 * minutes and seconds fields are read by reflection to check the lap messages, placing and time,
 * and that the clock stops while paused.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SingleRaceTest
{
	private static GameMIDlet midlet;
	
	@BeforeClass
	public static void startMidlet() throws Exception
	{
		midlet = MidletDriver.start();
	}
	
	/**
	 * Used by b_: picks Monza and returns the canvas while it is still in its intro.
	 */
	private static RaceCanvas openFirstTrack() throws Exception
	{
		MidletDriver.newGame(midlet, "Carrera individual");
		MidletDriver.waitFor(midlet, "Circuitos");
		MidletDriver.choose(midlet, "Monza");
		return (RaceCanvas) MidletDriver.waitFor(midlet, "RaceCanvas");
	}
	
	@Test
	public void a_singleRaceRunsFromTheGameMenuToTheTitleScreen() throws Exception
	{
		MidletDriver.newGame(midlet, "Carrera individual");
		List tracks = (List) MidletDriver.waitFor(midlet, "Circuitos");
		// Track names carry a leading space, which is why choose trims before matching.
		assertArrayEquals(new String[] {" Monza", " Mugello", " Fiorano"}, MidletDriver.items(tracks));
		assertNotNull(tracks.getImage(2));
		// selectCommand on the track list returns to the game menu instead of starting a track.
		MidletDriver.command(midlet, RaceCanvas.selectCommand);
		MidletDriver.waitFor(midlet, "Ferrari Experience 2");
		MidletDriver.choose(midlet, "Carrera individual");
		MidletDriver.waitFor(midlet, "Circuitos");
		MidletDriver.choose(midlet, "Monza");
		final RaceCanvas race = (RaceCanvas) MidletDriver.waitFor(midlet, "RaceCanvas");
		
		// the intro moves on to the race by itself once its text is shown
		MidletDriver.waitUntil(() -> MidletDriver.state(race) == MidletDriver.RACE);
		String messages = MidletDriver.driveRace(race);
		MidletDriver.waitUntil(() -> MidletDriver.state(race) == MidletDriver.RACE_FINISHED);
		assertEquals(3, ((int[]) MidletDriver.get(race, "laps"))[0]);
		// Three laps give three Vuelta lines, with the last-lap message after the second and the
		// finish message after the third. The first lap time must have 0 minutes.
		assertTrue(messages, messages.matches("(?s)Vuelta: 0:\\d\\d:\\d\\d\\nVuelta: .*\\n¡Última vuelta!\\nVuelta: .*\\n¡Meta!\\n"));
		
		MidletDriver.waitUntil(() -> MidletDriver.get(race, "textDone") == Boolean.TRUE);
		String[] results = (String[]) MidletDriver.get(race, "lines");
		// The first results line is the win text for place 1 and the numeric place otherwise; a
		// place of 20 or more fails with an "overtaken" message.
		int place = race.clampedPlace();
		assertTrue("overtaken: " + results[0], place < 20);
		assertEquals(place == 1 ? "¡Primer puesto!" : "Posición: " + place, results[0]);
		// The time line starts with the canvas's minutes field, followed by two two-digit groups.
		assertTrue(results[1], results[1].matches("Tiempo: " + MidletDriver.get(race, "minutes") + ":\\d\\d:\\d\\d"));
		
		race.keyPressed(Canvas.KEY_NUM5);
		MidletDriver.waitFor(midlet, "HighScoreCanvas");
	}
	
	@Test
	public void b_softKeyPausesTheRaceAndBackOrContinueResumesIt() throws Exception
	{
		final RaceCanvas race = openFirstTrack();
		race.keyPressed(Canvas.KEY_NUM5);
		MidletDriver.waitUntil(() -> MidletDriver.state(race) == MidletDriver.RACE);
		// 1000 steps of 20 ms add up to 20 s of race time, enough for the seconds field to reach
		// the 15 checked below.
		for (int i = 0; i < 1000; i++)
		{
			race.updateGame(20, 0);
		}
		
		// Key code -6 pauses the race and shows the title list with Continuar added first.
		race.keyPressed(-6);
		List commands = (List) MidletDriver.waitFor(midlet, "FerrariExp2");
		assertArrayEquals(new String[] {"Continuar", "Nuevo juego", "Sonido: sí", "Récords", "Ayuda", "Acerca de", "Salir"},
				MidletDriver.items(commands));
		assertTrue(race.isPaused());
		int paused = ((Integer) MidletDriver.get(race, "seconds")).intValue();
		assertTrue(paused >= 15);
		// The seconds value stays the same after 300 ms, so the clock does not run while paused.
		Thread.sleep(300);
		assertEquals(paused, ((Integer) MidletDriver.get(race, "seconds")).intValue());
		
		// The back command is held by the canvas itself; firing it returns to the race unpaused.
		MidletDriver.command(midlet, (javax.microedition.lcdui.Command) MidletDriver.get(race, "listBackCommand"));
		MidletDriver.waitUntil(() -> !race.isPaused() && MidletDriver.current(midlet) == race);
		
		// Key code -7 also opens the list; choosing Continuar resumes, and seconds must not drop
		// below the paused value.
		race.keyPressed(-7);
		MidletDriver.waitFor(midlet, "FerrariExp2");
		MidletDriver.choose(midlet, "Continuar");
		MidletDriver.waitUntil(() -> !race.isPaused() && MidletDriver.current(midlet) == race);
		assertEquals(MidletDriver.RACE, MidletDriver.state(race));
		assertFalse(((Integer) MidletDriver.get(race, "seconds")).intValue() < paused);
	}
}
