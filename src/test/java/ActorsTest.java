/*
 * Builds levels with Phone.level and drives them by calling Battlefield.tick and hit directly,
 * then checks the sprites' cells, health, targets and mission counters. Sprites are moved with
 * ControlsTest.put so the object layer stays consistent. A sprite covers a fixed distance each
 * tick, so the number of frames, not elapsed time, decides how far it gets.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// enemies, civilians and cars acting in tick(); damage and death
public class ActorsTest
{
	static void ticks(Battlefield b, int n)
	{
		for (int i = 0; i < n; i++)
			b.tick();
	}

	@Test
	public void anOrderedEnemyComesAndShootsAndTheAgentSeesWhere()
	{
		Battlefield b = Phone.level(1, false);
		Sprite adam = b.units[0];
		// Ten rows is beyond SIGHT (6), so the enemy closes in only because order 4 lets attack
		// skip the sight check, and its target is set by hand because nearestAgent finds nobody
		// that far.
		Sprite enemy = ControlsTest.put(b.bullets[0], adam.tileX - 10, adam.tileY);
		enemy.command((byte)4);
		enemy.target = adam;
		// At four frames a cell it reaches 7 cells, the pistol's range, after about 12 frames, and
		// there it stops and fires.
		ticks(b, 20);
		assertTrue(enemy.distance(adam) < 10);
		ticks(b, 40);
		assertTrue(adam.health < 100);
		assertEquals(enemy, adam.leader);
		assertTrue(enemy.experience[1] > 0);
	}

	@Test
	public void anEnemyOutOfSightStaysAndDoesNotShoot()
	{
		Battlefield b = Phone.level(1, false);
		Sprite adam = b.units[0];
		Sprite enemy = ControlsTest.put(b.bullets[0], adam.tileX - 10, adam.tileY);
		// With order 1 and no target, nearestAgent finds no agent within six cells, so attack
		// returns with moving false and shoot never runs.
		ticks(b, 30);
		assertEquals(adam.tileX - 10, enemy.tileX);
		assertFalse(enemy.firing);
		assertEquals(0, b.rocketCount);
		assertEquals(100, adam.health);
	}

	@Test
	public void aLinkedEnemyKeepsWithItsCivilian()
	{
		Battlefield b = Phone.level(3, false);
		Sprite guard = b.bullets[2];
		guard.leader = b.soldiers[0];
		int far = guard.distance(b.soldiers[0]);
		ticks(b, 40);
		assertTrue(guard.distance(b.soldiers[0]) < far);
	}

	@Test
	public void civiliansWalkAboutAndTheDoctorWalksHisWay()
	{
		Battlefield b = Phone.level(4, false);
		int[] rows = new int[11];
		for (int i = 0; i < 11; i++)
			rows[i] = b.soldiers[i].tileX * 100 + b.soldiers[i].tileY;
		Sprite doctor = b.soldiers[11];
		// The kappalizer takes only one time in two at random, so it is fired until it does.
		while (!doctor.aiming)
			b.hit(doctor, b.units[0], 0);
		assertTrue(doctor.hidden);
		int far = doctor.tileX + doctor.tileY;
		ticks(b, 60);
		assertTrue(doctor.tileX + doctor.tileY < far - 5);
		int moved = 0;
		for (int i = 0; i < 11; i++)
			if (rows[i] != b.soldiers[i].tileX * 100 + b.soldiers[i].tileY)
				moved++;
		assertTrue(moved > 0);
	}

	@Test
	public void aCivilianUnderFireRunsAway()
	{
		Battlefield b = Phone.level(2, false);
		Sprite civilian = ControlsTest.put(b.soldiers[0], 30, 50);
		civilian.command((byte)2);
		Sprite enemy = ControlsTest.put(b.bullets[0], 30, 47);
		// The machine gun's 6 damage leaves 4 health and makes the enemy the leader. walkAbout
		// turns toward the leader and then adds or subtracts 2, which gives the opposite
		// direction, so the civilian walks away.
		b.hit(civilian, enemy, 2);
		int near = civilian.distance(enemy);
		ticks(b, 8);
		assertTrue(civilian.distance(enemy) > near);
	}

	@Test
	public void aCarMovesOnlyWithADriverSmokesAndIsWrecked()
	{
		Battlefield b = Phone.level(6, false);
		Sprite car = b.buildings[0];
		int row = car.tileX;
		ticks(b, 10);
		assertEquals(row, car.tileX);
		Sprite adam = ControlsTest.put(b.units[0], car.tileX, car.tileY - 1);
		adam.enterVehicle();
		// A rocket's 50 leaves 50 and the pistol's 10 leaves 40. A dead car is not taken off the
		// object layer; hit only sets its driver down beside it.
		b.hit(car, b.bullets[0], 3);
		assertEquals(50, car.health);
		b.hit(car, b.bullets[0], 1);
		assertTrue(car.health < 50 && car.alive);
		Phone.game().level = b;
		Phone.game().screenState = 3;
		Phone.paint();
		Phone.game().screenState = 1;
		b.hit(car, b.bullets[0], 3);
		assertFalse(car.alive);
		assertEquals(car, b.spriteAt(car.tileX, car.tileY));
		assertTrue(adam.onFoot && !adam.inVehicle && adam.highlighted);
	}

	@Test
	public void deathCallsTheRulesOnceAndLeavesTheMap()
	{
		Battlefield b = Phone.level(1, false);
		Sprite droid = b.bullets[3];
		int r = droid.tileX, c = droid.tileY;
		// Pistol 10 of 20 health. Of the next five hits the first kills and the rest return at
		// health <= 0, so onUnitHit runs once.
		b.hit(droid, b.units[0], 1);
		assertTrue(droid.underAttack && droid.alive);
		ticks(b, 8);
		assertFalse(droid.underAttack);
		for (int i = 0; i < 5; i++)
			b.hit(droid, b.units[0], 1);
		assertFalse(droid.alive);
		assertNull(b.spriteAt(r, c));
		assertEquals(1, b.mission.kills);
		assertEquals("Droids left: 10", b.mission.message);
	}

	@Test
	public void aDeadAgentIsPassedOverAndTheSelectionMovesOn()
	{
		Battlefield b = Phone.level(6, false);
		Sprite adam = b.units[0];
		// Two rockets of 50 end Adam's 100. From units[1], three calls visit units[2] and
		// units[3], then skip the dead units[0] back to units[1].
		while (adam.alive)
			b.hit(adam, b.bullets[0], 3);
		assertEquals(b.units[1], b.selectedUnit);
		assertTrue(b.mission.targetLocked);
		b.selectNextUnit();
		b.selectNextUnit();
		b.selectNextUnit();
		assertEquals(b.units[1], b.selectedUnit);
	}

	@Test
	public void missionFourOnHardWakesNineEnemiesOnceWhenTheTimeRunsOut()
	{
		Battlefield b = Phone.level(4, true);
		assertFalse(b.bullets[0].alive || b.bullets[0].highlighted);
		// Backdating lastUpdate makes one tick's dt exceed the mission timer by a second.
		b.lastUpdate = System.currentTimeMillis() - b.mission.timer - 1000;
		b.tick();
		for (int i = 0; i < 14; i++)
			assertEquals(i < 9, b.bullets[i].alive && b.bullets[i].highlighted);
		assertEquals(b.units[1], b.bullets[5].target);
		assertFalse(b.arrows[0].highlighted);
		while (b.bullets[0].alive)
			b.hit(b.bullets[0], b.units[0], 3);
		b.tick();
		assertFalse(b.bullets[0].alive);
	}
}
