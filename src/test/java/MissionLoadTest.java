/*
 * Checks that missions load as their rules expect. Mission one is reached through the menus,
 * briefed, played, paused to the menu and resumed. Each of the nine missions is then built by
 * Phone.level on both difficulties and compared with the NEEDS table and fixed map cells.
 * Battlefields from Phone.level are built beside the running game, so a test sets g.level and
 * screenState itself before painting one and puts screenState back afterward. Key -5 is the code
 * MenuTest calls FIRE.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MissionLoadTest
{
	@Test
	public void missionOneFromTheMenuBriefsThenPlays()
	{
		final GameCanvas g = Phone.atMenu();
		// From item 1 of the main menu this opens difficulty, then missions, then mission 1, and
		// each menu change is awaited until actionPending clears.
		Phone.key(-5);
		Phone.waitFor("difficulty", new Phone.Check() { public boolean ok() { return g.menu.menuType == 2 && !g.menu.actionPending; } });
		Phone.key(-5);
		Phone.waitFor("missions", new Phone.Check() { public boolean ok() { return g.menu.menuType == 3 && !g.menu.actionPending; } });
		Phone.key(-5);
		// Picking a mission goes straight to the briefing, state 2, for level type 1.
		assertEquals(2, g.screenState);
		assertEquals(1, g.level.levelType);
		assertEquals("'General test'", Texts.screenTexts[g.level.levelScreen.missionIndex][0]);
		Phone.paint();
		// Each '5' pages the briefing, and after the last page play begins in state 3.
		while (g.screenState == 2)
			Phone.key('5');
		assertEquals(3, g.screenState);
		Phone.paint();
		assertEquals("Droids left: 11", g.level.mission.message);
		assertTrue(g.level.units[0].alive);
		assertFalse(g.level.units[1].alive || g.level.units[2].alive || g.level.units[3].alive);
		assertEquals(g.level.units[0].tileX, g.targetX);
		// Only the first agent is alive, the view target is on its tile, and the timer stays -1:
		// mission one has no timer to run out.
		assertEquals(-1L, g.level.mission.timer);

		// -6 from play returns to the main menu with item 0 now enabled, and -5 there resumes
		// play.
		Phone.key(-6);
		assertEquals(1, g.screenState);
		assertTrue(g.menu.itemEnabled[0]);
		Phone.key(-5);
		assertEquals(3, g.screenState);

		// the missions' back item leaves the game in progress as it was
		Battlefield playing = g.level;
		// DOWN reaches item 1 again for difficulty and missions, and UP from item 0 wraps to the
		// missions' last item.
		Phone.key(-6);
		Phone.key(-2);
		Phone.key(-5);
		Phone.waitFor("difficulty", new Phone.Check() { public boolean ok() { return g.menu.menuType == 2 && !g.menu.actionPending; } });
		Phone.key(-5);
		Phone.waitFor("missions", new Phone.Check() { public boolean ok() { return g.menu.menuType == 3 && !g.menu.actionPending; } });
		Phone.key(-1);
		Phone.key(-5);
		Phone.waitFor("difficulty", new Phone.Check() { public boolean ok() { return g.menu.menuType == 2 && !g.menu.actionPending; } });
		Phone.key(-7);
		Phone.waitFor("the main menu", new Phone.Check() { public boolean ok() { return g.menu.menuType == 0 && !g.menu.actionPending; } });
		// Backing out through both menus must not replace the Battlefield in play.
		assertSame(playing, g.level);
	}

	/**
	 * Row n - 1 belongs to mission n: the agent count must match exactly, and the other three are
	 * minimums for soldierCount, bulletCount and arrowCount.
	 */
	static final int[][] NEEDS = {	// agents, civilians, enemies, second class enemies the rules index
		{ 1, 0, 11, 0 }, { 2, 12, 8, 0 }, { 3, 12, 12, 0 }, { 4, 12, 14, 1 }, { 4, 0, 22, 0 },
		{ 4, 0, 15, 0 }, { 4, 0, 0, 0 }, { 4, 12, 0, 0 }, { 4, 1, 27, 0 } };

	static void walkable(Battlefield b, int r, int c)
	{
		// isFree is called with true, and a failure names the cell and the mission.
		assertTrue("cell " + r + "," + c + " of mission " + b.levelType, b.isFree(r, c, true));
	}

	@Test
	public void everyMissionHoldsWhatItsRulesName()
	{
		GameCanvas g = Phone.atMenu();
		for (int n = 1; n <= 9; n++)
		{
			// The easy build is kept only to compare timers, since a hard timer must be shorter.
			Battlefield easy = Phone.level(n, false);
			Battlefield b = Phone.level(n, true);
			MissionState m = b.mission;
			assertTrue(b.mapWidth >= 70 && b.mapHeight >= 70);
			assertEquals(n, b.levelType);
			assertEquals(n - 1, b.levelScreen.missionIndex);
			// Loading a stage leaves a redraw pending on the shared game.
			assertTrue(g.pendingRedraw);
			for (int i = 0; i < 4; i++)
				assertEquals(i < NEEDS[n - 1][0], b.units[i].alive);
			assertTrue(b.soldierCount >= NEEDS[n - 1][1]);
			assertTrue(b.bulletCount >= NEEDS[n - 1][2]);
			assertTrue(b.arrowCount >= NEEDS[n - 1][3]);
			assertTrue(b.buildingCount > 0 && b.markerCount > 0);
			assertTrue(b.buildings[0].distance(b.units[0]) < 6);
			// The first marker is wrapped in a throwaway Sprite so that distance can measure it
			// from the first agent.
			assertTrue(b.units[0].distance(new Sprite(b, 1, 0, b.markers[0].row, b.markers[0].col, 0)) < 6);
			walkable(b, m.triggerX, m.triggerY);
			// The target cell is checked only when targetRow is not negative.
			if (m.targetRow >= 0)
				walkable(b, m.targetRow, m.targetCol);
			assertEquals(n == 2 || n == 4 || n == 8, m.timer > 0);
			assertTrue(m.timer < 0 || m.timer < easy.mission.timer);
			// The message is the mission's menu text plus a count for missions 1 and 2: 11 and 12,
			// matching their NEEDS rows.
			assertEquals(m.message, Texts.menuTexts[4][n] + (n == 1 ? "11" : n == 2 ? "12" : ""));
			assertEquals(b.units[0], b.selectedUnit);
			// The level is shown by hand, then in map view, then state goes back to 1 so the next
			// pass starts the same way.
			g.level = b;
			g.screenState = 3;
			Phone.paint();
			g.showMap = true;
			Phone.paint();
			g.showMap = false;
			g.screenState = 1;
		}
	}

	@Test
	public void theCellsMissionsThreeAndNineUseAreOnTheirMaps()
	{
		Battlefield three = Phone.level(3, false);
		// Under the 0x7f mask, both neighbouring cells hold the value 0x22.
		assertEquals(0x22, three.terrain[37][49] & 0x7f);
		assertEquals(0x22, three.terrain[37][50] & 0x7f);
		// bullets[11] is highlighted on hard only, and soldiers[10] starts unhighlighted.
		assertFalse(three.soldiers[10].highlighted || three.bullets[11].highlighted);
		assertTrue(Phone.level(3, true).bullets[11].highlighted);

		Battlefield nine = Phone.level(9, false);
		// Row and column pairs of the four stage cells that MissionRulesTest walks mission nine
		// through.
		int[] stages = { 5, 1, 31, 1, 58, 1, 63, 29 };
		for (int i = 0; i < stages.length; i += 2)
			walkable(nine, stages[i], stages[i + 1]);
		for (int i = 0; i < 4; i++)
		{
			assertTrue(nine.isFree(33 - i, 10, false) && nine.isFree(60 - i, 10, false));
			assertTrue(nine.isFree(65 - i, 38, false) && nine.isFree(3 + i, 23, false));
		}
		// The whole block of rows 19 to 24 and columns 31 to 38 is walkable.
		for (int r = 19; r <= 24; r++)
			for (int c = 31; c <= 38; c++)
				walkable(nine, r, c);
		// The two sprites the last stage uses start unhighlighted.
		assertFalse(nine.bullets[25].highlighted || nine.bullets[26].highlighted);
	}
}
