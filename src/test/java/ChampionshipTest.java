/*
 * Plays three-track championships through MidletDriver and checks the results screen, the saved
 * record and the hall of fame. Both tests share one MIDlet started once for the class, and b_
 * swaps it for a restarted one. runRace waits out a track's intro, drives the race, then reads the
 * canvas's private fields and record 1 of ChampionshipSave. Its checks only hold once a
 * championship has been begun from the game menu.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Name order matters: a_ ends on the title canvas, and b_ starts its new game from the list that
 * follows it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChampionshipTest
{
	/**
	 * Reassigned by the restart in b_, so later lookups such as the hallOfFame field read the new
	 * instance.
	 */
	private static GameMIDlet midlet;
	
	@BeforeClass
	public static void startMidlet() throws Exception
	{
		midlet = MidletDriver.start();
	}
	
	/**
	 * Reads the canvas's private text lines by reflection: index 0 holds the track header and
	 * index 4 the points on the results.
	 */
	private static String line(RaceCanvas race, int index) throws Exception
	{
		return ((String[]) MidletDriver.get(race, "lines"))[index];
	}
	
	private static int points(RaceCanvas race) throws Exception
	{
		return ((Integer) MidletDriver.get(race, "points")).intValue();
	}
	
	/** Runs the intro of the race-th track and its race; returns the points shown on the results. */
	private static int runRace(final RaceCanvas race, int number) throws Exception
	{
		// The header names the track out of three; for example, the second call expects "Carrera
		// 2/3".
		MidletDriver.waitUntil(() -> MidletDriver.state(race) == MidletDriver.INTRO && MidletDriver.get(race, "textDone") == Boolean.TRUE);
		assertEquals("Carrera " + number + "/3", line(race, 0));
		// KEY_NUM5 leaves the intro, and the wait that follows confirms the state moved to RACE.
		race.keyPressed(Canvas.KEY_NUM5);
		MidletDriver.waitUntil(() -> MidletDriver.state(race) == MidletDriver.RACE);
		MidletDriver.driveRace(race);
		// The results keep the same header and show the points on their fifth line.
		MidletDriver.waitUntil(() -> MidletDriver.state(race) == MidletDriver.RACE_FINISHED && MidletDriver.get(race, "textDone") == Boolean.TRUE);
		assertEquals("Carrera " + number + "/3", line(race, 0));
		assertEquals("Puntos: " + points(race), line(race, 4));
		
		// The record is read as a boolean and two ints. The boolean says whether the championship
		// goes on: true after tracks 1 and 2, false after 3. The first int is the next track,
		// number + 1, so 4 after the last. The second is the points so far, which must equal the
		// canvas's points.
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("ChampionshipSave", false).getRecord(1)));
		assertEquals(number < 3, saved.readBoolean());
		assertEquals(number + 1, saved.readInt());
		assertEquals(points(race), saved.readInt());
		// The canvas's points field is the running total, so the value returned for the third
		// track is the championship total.
		return points(race);
	}
	
	@Test
	public void a_championshipAddsThePointsOfThreeTracksAndEndsInTheHallOfFame() throws Exception
	{
		MidletDriver.newGame(midlet, "Campeonato");
		RaceCanvas race = (RaceCanvas) MidletDriver.waitFor(midlet, "RaceCanvas");
		int first = runRace(race, 1);
		assertTrue(first > 0);
		// KEY_NUM5 on the results leads into the next track's intro on the same canvas, so runRace
		// reuses this RaceCanvas.
		race.keyPressed(Canvas.KEY_NUM5);
		int second = runRace(race, 2);
		assertTrue(second > first);
		race.keyPressed(Canvas.KEY_NUM5);
		int total = runRace(race, 3);
		race.keyPressed(Canvas.KEY_NUM5);
		
		// The total beats the default zero scores, so KEY_NUM5 after the last results opens name
		// entry.
		Form nameEntry = (Form) MidletDriver.waitFor(midlet, "Nuevo récord");
		((TextField) nameEntry.get(0)).setString("Cam");
		MidletDriver.command(midlet, BaseCanvas.submitCommand);
		Form scores = (Form) MidletDriver.waitFor(midlet, "Récords");
		// The entered name takes rank 1 with the total, ahead of the default aaa entries with
		// zero.
		assertTrue(((StringItem) scores.get(0)).getText().startsWith("1. Cam - " + total + "\n2. aaa - 0\n"));
		MidletDriver.command(midlet, BaseCanvas.backCommand);
		MidletDriver.waitFor(midlet, "HighScoreCanvas");
	}
	
	@Test
	public void b_savedChampionshipContinuesAfterARestart() throws Exception
	{
		MidletDriver.newGame(midlet, "Campeonato");
		RaceCanvas race = (RaceCanvas) MidletDriver.waitFor(midlet, "RaceCanvas");
		int first = runRace(race, 1);
		// The restart keeps the in-memory record stores, so the save from track 1 survives and the
		// title list offers Continuar.
		midlet = MidletDriver.restart(midlet);
		
		MidletDriver.waitFor(midlet, "FerrariExp2");
		MidletDriver.choose(midlet, "Continuar");
		race = (RaceCanvas) MidletDriver.waitFor(midlet, "RaceCanvas");
		// Continuing reloads the points saved after the first track.
		assertEquals(first, points(race));
		
		// a championship whose points do not enter the hall of fame goes back to the title screen
		HallOfFame hallOfFame = (HallOfFame) MidletDriver.get(midlet, "hallOfFame");
		// Adding 1000000 once per rank pushes out all the defaults, so the championship total
		// cannot rank.
		for (int i = 0; i < hallOfFame.getEntryCount(); i++)
		{
			hallOfFame.addEntry(0, "top", 1000000);
		}
		runRace(race, 2);
		race.keyPressed(Canvas.KEY_NUM5);
		runRace(race, 3);
		race.keyPressed(Canvas.KEY_NUM5);
		MidletDriver.waitFor(midlet, "HighScoreCanvas");
		// With no record to enter, the run ends on the title list, whose first item is Nuevo juego
		// again.
		assertEquals("Nuevo juego", ((javax.microedition.lcdui.List) MidletDriver.waitFor(midlet, "FerrariExp2")).getString(0));
	}
}
