/*
 * Plays each mission's win and loss rules directly on Battlefields from Phone.level, calling hit
 * and tick instead of pressing keys, and checks the mission state and the screens that follow.
 * Wins end at an exit cell: exitWins attaches the level to the shared game, resets the saved
 * progress and waits for the next mission's briefing. Losses move lastUpdate into the past so that
 * one tick sees the delay elapsed, and the defeat text is then paged back to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// missions won through their objectives and exits in play, and lost each way
public class MissionRulesTest
{
	/**
	 * A field initializer, so the new instance JUnit makes for each test reopens the main menu
	 * first.
	 */
	GameCanvas g = Phone.atMenu();

	// an agent walks into the cell from beside it
	static void stepInto(Battlefield b, Sprite agent, int r, int c)
	{
		// Directions 101 to 104 are tried in turn, and the first free neighbour, one step back
		// from the target, is where the agent is placed.
		for (int d = 101; d <= 104; d++)
			if (b.isFree(r - Sprite.stepX(d), c - Sprite.stepY(d), false))
			{
				int sr = r - Sprite.stepX(d), sc = c - Sprite.stepY(d);
				ControlsTest.put(agent, sr, sc);
				agent.command((byte)d);
				// Up to 8 ticks for the agent to leave its start cell; moving is then cleared so
				// it stops in the target.
				for (int i = 0; i < 8 && agent.tileX == sr && agent.tileY == sc; i++)
					b.tick();
				assertFalse(agent.tileX == sr && agent.tileY == sc);
				agent.moving = false;
				return;
			}
		fail("no way into " + r + "," + c);
	}

	static void kill(Battlefield b, Sprite[] sprites, int n)
	{
		// Each of the first n sprites is hit with 3 from the first agent until dead, and ones
		// already dead are skipped.
		for (int i = 0; i < n; i++)
			while (sprites[i].alive)
				b.hit(sprites[i], b.units[0], 3);
	}

	static void kappalize(Battlefield b, int n)
	{
		// Each of the first n soldiers is hit with 0 until aiming is set.
		for (int i = 0; i < n; i++)
			while (!b.soldiers[i].aiming)
				b.hit(b.soldiers[i], b.units[0], 0);
	}

	// the exit: the next mission unlocked, loaded and briefed
	void exitWins(Battlefield b, int r, int c)
	{
		final int n = b.levelType;
		g.level = b;
		// Progress is reset to 1 so the check below sees the exit raise it: savedDifficulty on
		// hard, savedLevel otherwise, so winning mission 5 on easy leaves savedLevel 6.
		g.savedLevel = 1;
		g.savedDifficulty = 1;
		stepInto(b, b.selectedUnit, r, c);
		Phone.waitFor("the next briefing", new Phone.Check() { public boolean ok() { return g.screenState == 2; } });
		assertEquals(n + 1, g.level.levelType);
		// The briefing index equals the mission just won, one below the new level type.
		assertEquals(n, g.level.levelScreen.missionIndex);
		assertEquals(n + 1, b.hardMode ? g.savedDifficulty : g.savedLevel);
	}

	@Test
	public void missionOneIsWonWhenTheDroidsAreDestroyed()
	{
		Battlefield b = Phone.level(1, false);
		// Ten of the eleven droids dead is not enough, and the eleventh completes the objective.
		kill(b, b.bullets, 10);
		b.tick();
		assertFalse(b.mission.objectiveDone);
		kill(b, b.bullets, 11);
		assertTrue(b.mission.objectiveDone);
		exitWins(b, 19, 1);
	}

	@Test
	public void missionTwoIsWonWhenTwelveCiviliansAreKappalized()
	{
		Battlefield b = Phone.level(2, false);
		kappalize(b, 12);
		exitWins(b, 51, 21);
	}

	@Test
	public void missionThreeIsWonWithTheModuleAfterTheAlarm()
	{
		Battlefield b = Phone.level(3, false);
		stepInto(b, b.units[1], 50, 4);
		// Unit 1 stepping onto 50,4 raises the alarm, starts autoScroll, takes the flag and
		// reveals soldiers[10].
		assertTrue(b.mission.alarmTriggered && b.autoScroll && b.units[1].hasFlag);
		assertTrue(b.soldiers[10].alive && b.soldiers[10].highlighted);
		assertEquals(40, g.targetX);
		// Moving lastUpdate back 5 s lets the next tick end the scroll and set the first step
		// flag.
		b.lastUpdate -= 5000;
		b.tick();
		assertFalse(b.autoScroll);
		assertTrue(b.mission.stepFlags[0]);
		// Unit 1 carries the flag, so it is the unit walked to the exit.
		b.selectedUnit = b.units[1];
		exitWins(b, 1, 1);
	}

	@Test
	public void missionFourIsWonWhenTheDoctorIsKappalizedAndBroughtOut()
	{
		Battlefield b = Phone.level(4, false);
		while (!b.soldiers[11].aiming)
			b.hit(b.soldiers[11], b.units[0], 0);
		assertEquals(1, b.soldiers[11].waypointsX[0]);
		assertTrue(b.mission.objectiveDone);
		exitWins(b, 1, 1);
	}

	@Test
	public void missionFiveIsWonWhenTwentyTwoEnemiesDie()
	{
		Battlefield b = Phone.level(5, false);
		kill(b, b.bullets, 22);
		exitWins(b, 67, 12);
	}

	@Test
	public void missionSixIsWonWhenFifteenEnemiesDie()
	{
		Battlefield b = Phone.level(6, false);
		kill(b, b.bullets, 15);
		exitWins(b, 32, 38);
	}

	@Test
	public void missionSevenIsWonWithTheAntenna()
	{
		Battlefield b = Phone.level(7, false);
		stepInto(b, b.units[0], 31, 64);
		assertTrue(b.mission.objectiveDone && b.units[0].hasFlag);
		exitWins(b, 38, 10);
	}

	@Test
	public void missionEightIsWonOnHardWhenTwelveCiviliansAreKappalized()
	{
		Battlefield b = Phone.level(8, true);
		kappalize(b, 12);
		exitWins(b, 36, 14);
		// A hard win raises savedDifficulty and leaves savedLevel at 1.
		assertEquals(1, g.savedLevel);
	}

	@Test
	public void missionNineIsWonThroughItsStagesDragoAndTheBody()
	{
		final Battlefield b = Phone.level(9, false);
		g.level = b;
		int[] stages = { 5, 1, 31, 1, 58, 1, 63, 29 };
		for (int i = 0; i < stages.length; i += 2)
		{
			stepInto(b, b.units[0], stages[i], stages[i + 1]);
			// Each stage cell raises stageIndex by one, from 1 to 4.
			assertEquals(i / 2 + 1, b.mission.stageIndex);
		}
		assertEquals(3, b.units[0].tileX);
		assertEquals(23, b.units[3].tileY);
		stepInto(b, b.units[0], 19, 32);
		Sprite drago = b.bullets[26], body = b.bullets[25];
		assertTrue(drago.alive && drago.highlighted);
		kill(b, b.bullets, 27);
		assertTrue(body.alive || b.mission.pendingWin);
		kill(b, b.bullets, 26);
		// This tick ends the game: text 15 with pendingReturn, no redraw pending, and savedLevel
		// 10.
		b.tick();
		assertEquals(2, g.screenState);
		assertEquals(15, b.levelScreen.missionIndex);
		assertTrue(b.levelScreen.pendingReturn);
		assertFalse(g.pendingRedraw);
		assertEquals(10, g.savedLevel);
	}

	void lost(Battlefield b, int text)
	{
		g.level = b;
		// Taking 6 s off lastUpdate lets one tick pass the end delay and show the defeat text.
		b.lastUpdate -= 6000;
		b.tick();
		assertTrue(b.mission.failed);
		assertEquals(2, g.screenState);
		assertEquals(text, b.levelScreen.missionIndex);
		// The defeat text is paged out to the main menu, whose first item is then disabled.
		while (g.screenState == 2)
			Phone.key('5');
		assertEquals(0, g.menu.menuType);
		assertFalse(g.menu.itemEnabled[0]);
	}

	@Test
	public void adamKilledLosesTheMission()
	{
		Battlefield b = Phone.level(1, false);
		// The first agent is hit until dead, which gives its message and defeat text 11.
		while (b.units[0].alive)
			b.hit(b.units[0], b.bullets[0], 3);
		assertEquals("Wisniewski is dead!", b.mission.message);
		lost(b, 11);
	}

	@Test
	public void aCivilianKilledInMissionTwoLosesIt()
	{
		Battlefield b = Phone.level(2, false);
		// A single hit with 1 on one civilian fails mission two with text 12.
		b.hit(b.soldiers[0], b.bullets[0], 1);
		assertEquals("Civilian killed!", b.mission.message);
		lost(b, 12);
	}

	@Test
	public void theTimerRunOutLosesMissionEight()
	{
		Battlefield b = Phone.level(8, false);
		// lastUpdate is moved back by the whole timer, and lost takes 6 s more, so the timer has
		// run out.
		b.lastUpdate = System.currentTimeMillis() - b.mission.timer;
		lost(b, 12);
	}

	@Test
	public void overFourCiviliansKilledLosesAtOnce()
	{
		Battlefield b = Phone.level(8, false);
		// Five civilians hit fail the mission and end it without any tick.
		for (int i = 0; i < 5; i++)
			b.hit(b.soldiers[i], b.bullets[0], 1);
		assertTrue(b.mission.failed && b.mission.endTriggered);
	}
}
