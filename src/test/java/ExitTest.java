import static org.junit.Assert.*;

import org.junit.Test;

// exit ends the MIDlet: a class of its own, in a JVM of its own
public class ExitTest
{
	@Test
	public void exitSavesTheSettingsThatTheNextStartReads()
	{
		GameCanvas g = Phone.atMenu();
		g.savedLevel = 4;
		GameCanvas.soundEnabled = false;
		g.menu.selected = 5;
		Phone.key(-5);
		byte[] saved = Phone.midlet.readFromRMS("KorpW");
		// Byte 0 is the level, byte 1 the difficulty, and byte 2 is 0 with sound off.
		assertArrayEquals(new byte[] { 4, g.savedDifficulty, 0, 1, 1 }, saved);
		GameCanvas.soundEnabled = true;
		g.savedLevel = 1;
		g.loadSettings();
		assertEquals(4, g.savedLevel);
		assertFalse(GameCanvas.soundEnabled);
		g.menu.openMenu((byte)1, (short)0);
		assertEquals(Texts.menuTexts[3][8], g.menu.itemTexts[2]);
		GameCanvas.soundEnabled = true;
	}
}
