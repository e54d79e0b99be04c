import javax.microedition.lcdui.List;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

public class StartTest
{
	@Test
	public void titleScreenOpensItsCommandListAfterTheIdle() throws Exception
	{
		GameMIDlet midlet = MidletDriver.start();
		MidletDriver.waitFor(midlet, "HighScoreCanvas");
		
		List list = (List) MidletDriver.waitFor(midlet, "FerrariExp2");
		assertArrayEquals(new String[] {"Nuevo juego", "Sonido: sí", "Récords", "Ayuda", "Acerca de", "Salir"},
				MidletDriver.items(list));
	}
}
