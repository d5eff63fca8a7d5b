/*
 * Puts a level into play on the canvas, presses keys through Phone and waits real time, then
 * checks the agents, cars, markers and mission. Where only a method matters, the level is ticked
 * by hand instead. put is the shared way to move a sprite, because writing tileX and tileY alone
 * would leave the old cell marked on the object layer.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// each key of the controls screen, pressed in play while the game loop runs
public class ControlsTest
{
	// MicroEmulator's device gives the joystick's game actions to the arrows
	static final int UP = -1, DOWN = -2, LEFT = -3;

	static Battlefield play(Battlefield b)
	{
		GameCanvas g = Phone.atMenu();
		g.level = b;
		g.screenState = 3;
		return b;
	}

	// moves a sprite the way MissionState does
	static Sprite put(Sprite s, int r, int c)
	{
		// reset clears the old cell and leaves any car. command(1) then places the sprite at the
		// nearest free cell within two rings if its own cell is taken, so tileX and tileY can end
		// up differing from r and c.
		s.reset();
		s.tileX = (short)r;
		s.tileY = (short)c;
		s.command((byte)1);
		return s;
	}

	static void hold(int key, long ms)
	{
		Phone.game().keyPressed(key);
		Phone.sleep(ms);
		Phone.game().keyReleased(key);
		// The half second after release lets the loop finish the cell being crossed, since step
		// goes on while an offset is left.
		Phone.sleep(500);
	}

	@Test
	public void movingWalksCellsUntilReleasedAndTheCameraFollows()
	{
		Battlefield b = play(Phone.level(6, false));
		Sprite adam = b.units[0];
		int row = adam.tileX;
		hold(UP, 1000);
		assertTrue(adam.tileX < row);
		assertEquals(103, adam.direction);
		assertFalse(adam.moving || adam.isBusy());
		int stop = adam.tileX;
		Phone.sleep(400);
		assertEquals(stop, adam.tileX);
		assertEquals(adam.tileX, Phone.game().targetX);
		assertEquals(0xE000, b.objects[adam.tileX][adam.tileY] & 0xE000);
		assertEquals(0, b.objects[row][adam.tileY] & 0xE000);
		// markSeen sets bit 0x400 on the cells up to five rows and columns around the agent.
		assertTrue((b.terrain[adam.tileX - 5][adam.tileY] & 0x400) != 0);
		hold(LEFT, 600);
		assertEquals(104, adam.direction);
	}

	@Test
	public void wallsAndSpritesStopAWalk()
	{
		Battlefield b = Phone.level(6, false);
		Sprite adam = put(b.units[0], 1, 20);
		adam.command((byte)103);
		// Facing 103 from row 1, the cell ahead is a wall or off the map. Later the agent below is
		// not seen by isBlocked, which looks only at walls, but step's second isFree check counts
		// sprites and stops the walk.
		assertTrue(adam.isBlocked());
		for (int i = 0; i < 6; i++)
			b.tick();
		assertEquals(1, adam.tileX);
		put(b.units[1], 2, 20);
		adam.command((byte)101);
		assertFalse(adam.isBlocked());
		for (int i = 0; i < 6; i++)
			b.tick();
		assertEquals(1, adam.tileX);
		assertFalse(adam.moving);
	}

	@Test
	public void oneSelectsTheNextLivingAgent()
	{
		Battlefield b = play(Phone.level(6, false));
		b.units[1].alive = false;
		Phone.key('1');
		assertEquals(b.units[2], b.selectedUnit);
		assertEquals(2, b.activeUnit);
		assertEquals(b.units[2].tileY, Phone.game().targetY);
	}

	@Test
	public void starMakesTheOthersFollowAndStop()
	{
		Battlefield b = play(Phone.level(6, false));
		Phone.key('*');
		assertTrue(b.groupMode);
		int far = b.units[3].distance(put(b.units[0], 16, 10));
		Phone.sleep(1500);
		assertTrue(b.units[3].distance(b.units[0]) < far);
		Phone.key('*');
		assertFalse(b.groupMode);
		assertTrue(b.units[3].stopped);
		int row = b.units[3].tileX;
		put(b.units[0], 30, 10);
		Phone.sleep(800);
		assertEquals(row, b.units[3].tileX);
	}

	@Test
	public void threeStepsThroughTheEnemiesInView()
	{
		Battlefield b = Phone.level(6, false);
		put(b.bullets[0], 10, 14);
		put(b.bullets[1], 13, 10);
		play(b);
		// onKeyThree walks spriteNo order past the agents. The first press takes bullets[0], the
		// second passes it and takes bullets[1], and the third finds nothing after bullets[1] and
		// wraps back to bullets[0].
		Phone.key('3');
		assertEquals(b.bullets[0], b.units[0].target);
		Phone.key('3');
		assertEquals(b.bullets[1], b.units[0].target);
		Phone.key('3');
		assertEquals(b.bullets[0], b.units[0].target);
		Phone.paint();
	}

	@Test
	public void sevenStepsThroughTheWeaponsTheAgentMayUse()
	{
		Battlefield b = play(Phone.level(6, false));
		// Adam starts on the pistol, so forward presses give 2, 3, 0, 1. The other agents'
		// weaponState row holds 1 for the rocket launcher, so from 1 two presses go to 2 and then
		// to 0. Mission 2's Adam loads with weapon 0, meaning not armed, so mayUse allows only the
		// kappalizer.
		int[] adam = { 2, 3, 0, 1 };
		for (int i = 0; i < 4; i++)
		{
			Phone.key('7');
			assertEquals(adam[i], b.units[0].weapon);
		}
		Phone.key('1');
		Phone.key('7');
		Phone.key('7');
		assertEquals(0, b.units[1].weapon);
		Battlefield two = Phone.level(2, false);
		assertEquals(0, two.units[0].weapon);
		two.units[0].changeWeapon(false);
		assertEquals(0, two.units[0].weapon);
	}

	@Test
	public void fiveShootsTheTargetWithAmmunitionAndExperience()
	{
		Battlefield b = Phone.level(6, false);
		Sprite enemy = put(b.bullets[0], 6, 10);
		enemy.command((byte)2);
		b.units[0].target = enemy;
		play(b);
		hold('5', 1200);
		assertTrue(b.units[0].ammo[1] < 40);
		assertTrue(enemy.health < 20);
		assertTrue(b.units[0].experience[1] > 0);
		assertEquals(enemy.health < 20, enemy.underAttack || enemy.hitTime == 0);
	}

	@Test
	public void aTapWithinAFrameFiresOnceAndStops()
	{
		Battlefield b = play(Phone.level(6, false));
		// Press and release fall in one frame, so tick clears firing after one pistol round, and
		// the ammunition goes from 40 to 39.
		Phone.key('5');
		Phone.sleep(300);
		assertFalse(b.units[0].firing);
		assertEquals(39, b.units[0].ammo[1]);
	}

	@Test
	public void zeroDrivesACarAndGetsOut()
	{
		Battlefield b = Phone.level(6, false);
		Sprite car = b.buildings[0];
		Sprite adam = put(b.units[0], car.tileX, car.tileY - 1);
		play(b);
		Phone.key('0');
		assertTrue(adam.inVehicle && !adam.onFoot && adam.hasFuel);
		int row = car.tileX;
		hold(DOWN, 800);
		assertTrue(car.tileX > row);
		assertEquals(car.tileX, adam.tileX);
		assertTrue(car.fuel < 400);
		Phone.paint();
		Phone.key('0');
		assertTrue(adam.onFoot && !adam.inVehicle);
		assertEquals(1, adam.distance(car));
		assertEquals(adam, b.spriteAt(adam.tileX, adam.tileY));
	}

	@Test
	public void zeroPicksUpAnItemOrGivesAmmunition()
	{
		Battlefield b = Phone.level(6, false);
		Marker m = b.markers[0];
		int row = m.row, col = m.col;
		Sprite adam = put(b.units[0], row, col + 1);
		adam.ammo[m.number] = 0;
		put(b.units[1], row + 1, col + 1).ammo[1] = 0;
		play(b);
		// The marker check covers the agent's own cell and its four neighbours. Afterwards
		// markerAt misses the marker because its row becomes -1.
		Phone.key('0');
		assertEquals(b.maxAmmo[m.number], adam.ammo[m.number]);
		assertNull(b.markerAt((short)row, (short)col));
		assertEquals(0, b.objects[row][col] & 0x800);
		Phone.key('0');
		// With no marker left, units[1] directly below (direction 101, checked first) gets min(40
		// / 2, 40 - 0) = 20 pistol rounds.
		assertEquals(20, b.units[1].ammo[1]);
		assertEquals(20, adam.ammo[1]);
	}

	@Test
	public void poundGivesHealthBackOnce()
	{
		Battlefield b = play(Phone.level(6, true));
		b.units[0].health = 10;
		Phone.key('#');
		assertEquals(60, b.units[0].health);
		b.units[0].health = 10;
		Phone.key('#');
		assertEquals(10, b.units[0].health);
	}

	@Test
	public void nineShowsTheMapAndNoGameTimePasses()
	{
		Battlefield b = play(Phone.level(8, false));
		Phone.key('9');
		assertTrue(Phone.game().showMap);
		Phone.paint();
		long timer = b.mission.timer;
		Phone.sleep(700);
		assertEquals(timer, b.mission.timer);
		Phone.key('9');
		assertFalse(Phone.game().showMap);
		Phone.sleep(1300);
		assertTrue(b.mission.timer < timer - 500);
	}

	@Test
	public void noShotWithoutAmmunitionAndTheKappalizerCountsNone()
	{
		Battlefield b = Phone.level(6, false);
		Sprite adam = b.units[0];
		adam.ammo[1] = 0;
		adam.firing = true;
		// Without pistol rounds, update never calls shoot, so ready stays true. The kappalizer's
		// maxAmmo of 0 lets it fire without ammunition, and nothing is deducted.
		b.tick();
		assertTrue(adam.ready);
		adam.weapon = 0;
		adam.firing = true;
		b.tick();
		assertFalse(adam.ready);
		assertEquals(0, adam.ammo[0]);
		assertEquals(1, b.rocketCount);
	}

	@Test
	public void theKappalizerWinsOneCivilianInTwoAndHarmsNobody()
	{
		// A fixed seed makes the twelve coin flips repeat on each run. The kappalizer returns
		// before any damage, so even the enemy keeps 20 health.
		WCorporations.random.setSeed(7);
		Battlefield b = Phone.level(2, false);
		int won = 0, tries = 0;
		for (int i = 0; i < 12; i++)
		{
			Sprite civilian = b.soldiers[i];
			b.hit(civilian, b.units[0], 0);
			tries++;
			if (civilian.aiming)
				won++;
			assertEquals(10, civilian.health);
		}
		assertTrue(won > 0 && won < tries);
		assertEquals(Texts.menuTexts[4][2] + (12 - won), b.mission.message);
		b.hit(b.bullets[0], b.units[0], 0);
		assertEquals(20, b.bullets[0].health);
	}

	@Test
	public void threeAndFiveKappalizeACivilianInMissionTwo()
	{
		Battlefield b = Phone.level(2, false);
		Sprite civilian = put(b.soldiers[0], b.units[0].tileX, b.units[0].tileY - 3);
		play(b);
		Phone.key('3');
		assertEquals(civilian, b.units[0].target);
		Phone.game().keyPressed('5');
		final Sprite c = civilian;
		// Each shot is a coin flip, so the key stays held until one takes. A kappalized civilian
		// fails isTarget, and update then drops it as the target.
		Phone.waitFor("a kappalization", new Phone.Check() { public boolean ok() { return c.aiming; } });
		Phone.game().keyReleased('5');
		assertEquals(Texts.menuTexts[4][2] + 11, b.mission.message);
		Phone.sleep(300);
		assertNull(b.units[0].target);
	}

	@Test
	public void anEmptyCarStops()
	{
		Battlefield b = Phone.level(6, false);
		Sprite car = b.buildings[0];
		put(b.units[0], car.tileX, car.tileY - 1).enterVehicle();
		// Four fuel is one cell. Two frames at speed 4 cross it and bring fuel to 0, which stops
		// the car, and command refuses a car with no fuel even through its driver.
		car.fuel = 4;
		b.units[0].command((byte)101);
		for (int i = 0; i < 4; i++)
			b.tick();
		assertEquals(0, car.fuel);
		assertFalse(car.moving);
		b.units[0].command((byte)101);
		assertFalse(car.moving);
	}
}
