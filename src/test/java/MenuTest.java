/*
 * Drives the one running game through its menus with key presses and checks the state each press
 * leaves. It covers the loading screen and first main menu, frame movement and wrap, the settings
 * toggles, the text screens, the difficulty and mission menus, and the pause a hidden canvas
 * causes. Each test starts from Phone.atMenu, which reopens the main menu on the MIDlet that every
 * test in the JVM shares, so a test that changes the static settings puts them back. Phone.key
 * returns only after the game loop has taken the key, and waitFor polls where a menu change is
 * animated.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest
{
	/**
	 * Raw codes handed to keyPressed; the tests also pass the character '5' and FIRE + 1, which is
	 * -4 and none of these.
	 */
	static final int UP = -1, DOWN = -2, FIRE = -5, RIGHT_SOFT = -7;

	@Test
	public void startShowsLoadingThenTheMainMenu()
	{
		GameCanvas g = Phone.game();
		assertTrue(g.levelReady);
		assertEquals(g.loadMax, 160);
		assertTrue(g.loadProgress > 22);
		assertEquals(1, g.screenState);
		assertEquals(" W Corporations", g.menu.title);
		// On a fresh start the first item is disabled and the frame sits on item 1, the same item
		// atMenu reopens the menu at.
		assertFalse(g.menu.itemEnabled[0]);
		assertEquals(1, g.menu.selected);
		// Painting is only checked to finish without throwing.
		Phone.paint();
	}

	@Test
	public void upAndDownMoveTheFrameAndWrap()
	{
		GameCanvas g = Phone.atMenu();
		Phone.key(UP);
		assertEquals(0, g.menu.selected);
		Phone.key(UP);
		// UP from item 0 wraps to 5 and DOWN from 5 back to 0, so the main menu's last index is 5.
		assertEquals(5, g.menu.selected);
		Phone.key(DOWN);
		assertEquals(0, g.menu.selected);
		// An offset set by hand is pulled back toward zero by the running game loop alone, seen
		// after 600 ms with no key pressed.
		g.menu.slideOffset = 30;
		Phone.sleep(600);
		assertTrue(g.menu.slideOffset < 30);
	}

	@Test
	public void settingsToggleAtOnceAndGoBack()
	{
		final GameCanvas g = Phone.atMenu();
		// DOWN moves to item 2, and FIRE there opens menu type 1; the change is animated, hence
		// the wait.
		Phone.key(DOWN);
		Phone.key(FIRE);
		Phone.waitFor("settings", new Phone.Check() { public boolean ok() { return g.menu.menuType == 1; } });
		// The three settings are static and shared by every test in the JVM, so they are saved
		// here and restored at the end.
		boolean vibration = GameCanvas.vibrationEnabled, light = GameCanvas.lightsEnabled, sound = GameCanvas.soundEnabled;
		Phone.key(FIRE);
		assertEquals(!vibration, GameCanvas.vibrationEnabled);
		// The toggle takes effect at once, but the label is checked only after actionPending
		// clears.
		Phone.waitFor("the label", new Phone.Check() { public boolean ok() { return !g.menu.actionPending; } });
		assertEquals(GameCanvas.vibrationEnabled ? "Vibration ON" : "Vibration OFF", g.menu.itemTexts[0]);
		Phone.key(DOWN);
		Phone.key(FIRE);
		assertEquals(!light, GameCanvas.lightsEnabled);
		Phone.waitFor("the label", new Phone.Check() { public boolean ok() { return !g.menu.actionPending; } });
		// A toggle leaves the frame in place, so each DOWN reaches the next setting.
		assertEquals(1, g.menu.selected);
		Phone.key(DOWN);
		Phone.key(FIRE);
		assertEquals(!sound, GameCanvas.soundEnabled);
		Phone.waitFor("the label", new Phone.Check() { public boolean ok() { return !g.menu.actionPending; } });
		assertTrue(g.menu.itemTexts[2].trim().startsWith("Sound O"));
		Phone.key(RIGHT_SOFT);
		Phone.waitFor("the main menu", new Phone.Check() { public boolean ok() { return g.menu.menuType == 0; } });
		// Going back puts the frame on item 2, the item that opened the settings.
		assertEquals(2, g.menu.selected);
		GameCanvas.vibrationEnabled = vibration;
		GameCanvas.lightsEnabled = light;
		GameCanvas.soundEnabled = sound;
	}

	// instructions and info: the text is revealed and paged with fire, then back to the menu
	@Test
	public void instructionsPageThroughTheControlsAndInfoGoesBackAtOnce()
	{
		final GameCanvas g = Phone.atMenu();
		// Item 3 opens text screen 13 in screenState 2; each '5' pages on until the text ends and
		// the main menu returns.
		g.menu.selected = 3;
		Phone.key(FIRE);
		assertEquals(2, g.screenState);
		assertEquals(13, g.level.levelScreen.missionIndex);
		Phone.paint();
		int pages = 0;
		// The cap of 20 presses stops the loop if paging never ends; the check after it needs more
		// presses than there are full pages.
		while (g.screenState == 2 && pages++ < 20)
			Phone.key('5');
		assertEquals(1, g.screenState);
		assertTrue(pages > Texts.screenTexts[13].length / g.menu.pageLines);
		assertEquals(0, g.menu.menuType);

		// Item 4 shows text 10, and RIGHT_SOFT leaves it at once with the frame still on item 4.
		g.menu.selected = 4;
		Phone.key(FIRE);
		assertEquals(10, g.level.levelScreen.missionIndex);
		Phone.paint();
		Phone.key(RIGHT_SOFT);
		assertEquals(1, g.screenState);
		assertEquals(4, g.menu.selected);
	}

	@Test
	public void newGameOpensDifficultyAndTheUnlockedMissions()
	{
		final GameCanvas g = Phone.atMenu();
		// With savedLevel 1, the first difficulty opens only mission 0 of the first nine items,
		// while item 9 is enabled as well.
		g.savedLevel = 1;
		g.savedDifficulty = 3;
		Phone.key(FIRE);
		Phone.waitFor("difficulty", new Phone.Check() { public boolean ok() { return g.menu.menuType == 2; } });
		Phone.key(FIRE);
		Phone.waitFor("missions", new Phone.Check() { public boolean ok() { return g.menu.menuType == 3; } });
		assertTrue(g.menu.itemEnabled[0]);
		assertFalse(g.menu.itemEnabled[1]);
		assertTrue(g.menu.itemEnabled[9]);
		Phone.key(RIGHT_SOFT);
		// Each wait also needs actionPending clear, so the next key is not taken while the menu is
		// still changing.
		Phone.waitFor("difficulty", new Phone.Check() { public boolean ok() { return g.menu.menuType == 2 && !g.menu.actionPending; } });
		Phone.key(DOWN);
		// The second difficulty follows savedDifficulty 3: items 0 to 2 open and item 3 stays
		// shut.
		Phone.key(FIRE);
		Phone.waitFor("missions", new Phone.Check() { public boolean ok() { return g.menu.menuType == 3; } });
		assertTrue(g.menu.itemEnabled[2]);
		assertFalse(g.menu.itemEnabled[3]);
		Phone.key(RIGHT_SOFT);
		Phone.waitFor("difficulty", new Phone.Check() { public boolean ok() { return g.menu.menuType == 2 && !g.menu.actionPending; } });
		Phone.key(RIGHT_SOFT);
		Phone.waitFor("the main menu", new Phone.Check() { public boolean ok() { return g.menu.menuType == 0; } });
	}

	@Test
	public void hiddenCanvasPausesUntilFive()
	{
		GameCanvas g = Phone.atMenu();
		// hideNotify is called directly, as MIDP calls it when the canvas is hidden, and it takes
		// the game out of the menu.
		g.hideNotify();
		assertFalse(g.inMenu);
		Phone.paint();
		// Another key does not resume the game; '5' does.
		Phone.key(FIRE + 1);
		assertFalse(g.inMenu);
		Phone.key('5');
		assertTrue(g.inMenu);
	}
}
