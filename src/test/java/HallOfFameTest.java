/*
 * Checks the hall of fame through its forms and directly. A name entered for a score is ranked
 * first, shown above the defaults, stored in the HallOfFame record store and read back by a new
 * instance. Entries added in any order sort by descending score, an equal score goes after the
 * earlier one, and whatever falls below the fifth rank is dropped.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HallOfFameTest
{
	private static GameMIDlet midlet;
	
	@BeforeClass
	public static void startMidlet() throws Exception
	{
		midlet = MidletDriver.start();
	}
	
	@Test
	public void submittedNameIsRankedSavedAndReadBack() throws Exception
	{
		HighScoreCanvas menuScreen = (HighScoreCanvas) MidletDriver.waitFor(midlet, "HighScoreCanvas");
		
		menuScreen.showNameEntry(0, 1200);
		Form nameEntry = (Form) MidletDriver.waitFor(midlet, "Nuevo récord");
		((TextField) nameEntry.get(0)).setString("Ana");
		MidletDriver.command(midlet, BaseCanvas.submitCommand);
		
		Form scores = (Form) MidletDriver.waitFor(midlet, "Récords");
		assertEquals("1. Ana - 1200\n2. aaa - 0\n3. aaa - 0\n4. aaa - 0\n5. aaa - 0\n",
				((StringItem) scores.get(0)).getText());
		
		// Built with the default name bbb, yet rank 4 reads back aaa, so the stored record is used
		// rather than the defaults.
		HallOfFame reread = new HallOfFame("HallOfFame", "bbb", 0, 1, 5, true);
		assertEquals("Ana", reread.getName(0, 0));
		assertEquals(1200, reread.getScore(0, 0));
		assertEquals("aaa", reread.getName(0, 4));
		// A score of 1 beats the zero defaults, while 0 only ties them and does not count.
		assertTrue(reread.isHighScore(0, 1));
		assertFalse(reread.isHighScore(0, 0));
	}
	
	@Test
	public void entryTakesItsRankAndDropsTheLast() throws Exception
	{
		HallOfFame hallOfFame = new HallOfFame("RankTest", "aaa", 0, 1, 5, true);
		int[] added = {300, 100, 200, 50, 400, 200, 10};
		for (int i = 0; i < added.length; i++)
		{
			hallOfFame.addEntry(0, "p" + i, added[i]);
		}
		String ranks = "";
		for (int i = 0; i < hallOfFame.getEntryCount(); i++)
		{
			ranks += hallOfFame.getName(0, i) + "=" + hallOfFame.getScore(0, i) + " ";
		}
		// The second 200 (p5) lands after p2's equal score, and 50 and 10 fall off the five ranks.
		assertEquals("p4=400 p0=300 p2=200 p5=200 p1=100 ", ranks);
		// 100 only ties the lowest rank, so it is not a high score.
		assertFalse(hallOfFame.isHighScore(0, 100));
	}
}
