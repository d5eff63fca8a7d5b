/*
 *  The level: a mission's map, the sprites on it and the shots in flight.
 *  loadStage reads a map from /data/maps.dat, tick plays a frame of it
 *  and hands what happens to the mission's rules (MissionState).
 */
public class Battlefield
{
	public static final int SIGHT = 6;			// cells an agent or an enemy sees

	public GameCanvas camera;
	public TextPager levelScreen;
	public MissionState mission = null;
	public long lastUpdate = 0;				// time of the last tick, 0 while no game time passes
	public int[][] terrain;					// tile index in bits 0-6, seen from bit 10 up
	public short[][] objects;				// object word, see GameCanvas "OBJECT LAYER"
	public int mapWidth = 0;
	public int mapHeight = 0;
	public short levelType;
	public boolean hardMode = false;
	public boolean groupMode = false;
	public boolean altIcons = false;
	public boolean autoScroll = false;
	public Sprite[] units = new Sprite[4];
	public int unitCount = 0;
	public Sprite selectedUnit = null;
	public int activeUnit = 0;
	public Sprite[] buildings = new Sprite[8];
	public int buildingCount = 0;
	public Sprite[] arrows = new Sprite[8];
	public int arrowCount = 0;
	public Sprite[] bullets = new Sprite[40];
	public int bulletCount = 0;
	public Sprite[] soldiers = new Sprite[16];
	public int soldierCount = 0;
	public Rocket[] rockets = new Rocket[32];
	public int rocketCount = 0;
	public Marker[] markers = new Marker[8];
	public int markerCount = 0;
	// Adam, the other agents
	public UnitStats[] stats = { new UnitStats(100, 60), new UnitStats(60, 40) };
	// kappalizer, pistol, machine gun, rocket launcher
	public int[] maxAmmo = { 0, 40, 60, 6 };
	public byte[][] weaponState = { { 0, 0, 0, 0 }, { 0, 0, 0, 1 } };
	public WeaponType[] weaponTypes = { new WeaponType(10), new WeaponType(20), new WeaponType(40), new WeaponType(10) };
	public int[] weaponDamage = { 0, 10, 6, 50 };
	public int[] weaponRange = { 5, 7, 6, 9 };
	public int[] reloadTime = { 8, 6, 2, 12 };

	public Battlefield(GameCanvas g, int type)
	{
		camera = g;
		levelType = (short)type;
		levelScreen = new TextPager(g);
	}

	// block n - 1 of maps.dat is mission n: a line of cells for each row ('#' wall,
	// 'D' closed door, '.' ground), then a line for each sprite, "letter row col [number]"
	public void loadStage(int n)
	{
		levelType = (short)n;
		byte[] d = GameCanvas.readDataBlock(camera.midlet, "/data/", "maps.dat", n - 1);
		int p = 0;
		while (d[p] != '\n')
			p++;
		mapHeight = p;
		while (d[p] != ' ')
			p++;
		mapWidth = (p - 1) / (mapHeight + 1);
		terrain = new int[mapWidth][mapHeight];
		objects = new short[mapWidth][mapHeight];
		for (int r = 0; r < mapWidth; r++)
			for (int c = 0; c < mapHeight; c++)
			{
				byte b = d[r * (mapHeight + 1) + c];
				terrain[r][c] = b == '#' ? 0x25 : (b == 'D' ? 0x22 : 0);
			}
		for (p = mapWidth * (mapHeight + 1); p < d.length; p++)
		{
			byte t = d[p];
			int[] v = new int[3];
			int k = 0;
			for (p += 2; d[p] != '\n'; p++)
			{
				if (d[p] == ' ')
					k++;
				else
					v[k] = v[k] * 10 + d[p] - '0';
			}
			add(t, v[0], v[1], v[2]);
		}
		mission = new MissionState(this, n);
		mission.updateStatus();
		for (int i = 0; i < unitCount; i++)
		{
			Sprite s = units[i];
			s.health = maxHealth(s);
			s.weapon = s.armed ? 1 : 0;
			s.hasBomb = true;
			for (int w = 0; w < 4; w++)
				s.ammo[w] = hardMode ? maxAmmo[w] / 2 : maxAmmo[w];
			markSeen(s);
		}
		selectedUnit = units[0];
		activeUnit = 0;
		camera.setTarget(selectedUnit.tileX, selectedUnit.tileY);
		camera.scrollX = 0;
		camera.scrollY = 0;
		levelScreen.loadMission(n - 1);
		camera.pendingRedraw = true;
		lastUpdate = 0;
	}

	// one sprite line of the map: A agent, C civilian, E and M enemies, V car, I item marker
	public void add(byte t, int r, int c, int number)
	{
		Sprite s = null;
		if (t == 'A')
			s = units[unitCount] = new Sprite(this, 1, unitCount++, r, c, 0xE000);
		else if (t == 'C')
			s = soldiers[soldierCount] = new Sprite(this, 2, soldierCount++, r, c, 0xA000);
		else if (t == 'E')
			s = bullets[bulletCount] = new Sprite(this, 4, bulletCount++, r, c, 0xC000);
		else if (t == 'M')
			s = arrows[arrowCount] = new Sprite(this, 4, arrowCount++, r, c, 0x8000);
		else if (t == 'V')
			s = buildings[buildingCount] = new Sprite(this, 3, buildingCount++, r, c, 0x6000);
		else
		{
			markers[markerCount++] = new Marker(r, c, number);
			objects[r][c] |= 0x800;
			return;
		}
		s.health = t == 'V' ? 100 : (t == 'C' ? 10 : 20);
		s.weapon = t == 'E' || t == 'M' ? 1 : 0;
		s.command((byte)(t == 'C' ? 2 : 1));
	}

	public int maxHealth(Sprite s)
	{
		return hardMode ? stats[s.index == 0 ? 0 : 1].maxHealthHard : stats[s.index == 0 ? 0 : 1].maxHealth;
	}

	// all sprites of the level, agents first
	public Sprite spriteNo(int i)
	{
		if (i < unitCount)
			return units[i];
		i -= unitCount;
		if (i < soldierCount)
			return soldiers[i];
		i -= soldierCount;
		if (i < bulletCount)
			return bullets[i];
		i -= bulletCount;
		if (i < arrowCount)
			return arrows[i];
		i -= arrowCount;
		return i < buildingCount ? buildings[i] : null;
	}

	public Sprite spriteAt(int r, int c)
	{
		if (r < 0 || c < 0 || r >= mapWidth || c >= mapHeight)
			return null;
		int v = objects[r][c];
		int i = v & 63;
		switch (v & 0xE000)
		{
			case 0xE000:
				return units[i];
			case 0xA000:
				return soldiers[i];
			case 0xC000:
				return bullets[i];
			case 0x8000:
				return arrows[i];
			case 0x6000:
				return buildings[i];
		}
		return null;
	}

	// ground and open doors let a sprite pass; walls, closed doors and (unless wallsOnly) sprites stop it
	public boolean isFree(int r, int c, boolean wallsOnly)
	{
		if (r < 0 || c < 0 || r >= mapWidth || c >= mapHeight)
			return false;
		int tile = terrain[r][c] & 127;
		if (tile > 1 && tile != 20 && tile != 0x24)
			return false;
		return wallsOnly || (objects[r][c] & 0xE000) == 0;
	}

	public boolean isTarget(Sprite s)
	{
		return s.alive && s.highlighted && !s.hidden && !s.aiming;
	}

	public Sprite nearestAgent(Sprite s)
	{
		Sprite best = null;
		for (int i = 0; i < unitCount; i++)
			if (isTarget(units[i]) && s.distance(units[i]) <= SIGHT && (best == null || s.distance(units[i]) < s.distance(best)))
				best = units[i];
		return best;
	}

	public Marker markerAt(short r, short c)
	{
		for (int i = 0; i < markerCount; i++)
			if (markers[i].row == r && markers[i].col == c)
				return markers[i];
		return null;
	}

	public void markSeen(Sprite s)
	{
		for (int r = s.tileX - 5; r <= s.tileX + 5; r++)
			for (int c = s.tileY - 5; c <= s.tileY + 5; c++)
				if (r >= 0 && c >= 0 && r < mapWidth && c < mapHeight)
					terrain[r][c] |= 0x400;
	}

	// an agent has entered a cell
	public void enterCell(Sprite s)
	{
		markSeen(s);
		boolean done = mission.objectiveDone;
		mission.checkTrigger(s.tileX, s.tileY);
		if (!done && mission.objectiveDone)
		{
			s.hasFlag = true;
			if (levelType == 3)
				mission.applyBranch(1);
		}
	}

	// the mission's end event (MissionState.triggerEnd): the mission is lost
	public void checkTrigger(int r, int c)
	{
		mission.failed = true;
	}

	public void releaseMove()
	{
		selectedUnit.moving = false;
		if (selectedUnit.inVehicle)
			selectedUnit.vehicle.moving = false;
	}

	public void selectNextUnit()
	{
		for (int i = 1; i <= unitCount; i++)
		{
			int next = (activeUnit + i) % unitCount;
			if (units[next].alive)
			{
				releaseMove();
				selectedUnit = units[next];
				activeUnit = next;
				return;
			}
		}
	}

	// steps the selected agent's target through the enemies and civilians in view
	public void onKeyThree()
	{
		Sprite first = null;
		boolean passed = selectedUnit.target == null;
		for (int i = unitCount; spriteNo(i) != null; i++)
		{
			Sprite s = spriteNo(i);
			if (s.eventType == 3 || !isTarget(s) || selectedUnit.distance(s) > SIGHT)
				continue;
			if (passed)
			{
				selectedUnit.target = s;
				return;
			}
			if (first == null)
				first = s;
			passed = s == selectedUnit.target;
		}
		selectedUnit.target = first;
	}

	// battle drugs: health back to the maximum, once for each agent
	public void onPoundKey()
	{
		if (selectedUnit.alive && selectedUnit.hasBomb)
		{
			selectedUnit.health = maxHealth(selectedUnit);
			selectedUnit.hasBomb = false;
		}
	}

	public void shoot(Sprite s)
	{
		int i = 0;
		while (i < rockets.length && rockets[i] != null && rockets[i].active)
			i++;
		if (i == rockets.length)
			return;
		if (rockets[i] == null)
			rockets[i] = new Rocket();
		if (i >= rocketCount)
			rocketCount = i + 1;
		Rocket r = rockets[i];
		if (s.target != null)
			s.turnTo(s.target);
		r.active = true;
		r.shooter = s;
		r.weapon = s.weapon;
		r.row = s.tileX;
		r.col = s.tileY;
		r.toRow = s.target != null ? s.target.tileX : (short)(s.tileX + Sprite.stepX(s.direction) * weaponRange[s.weapon]);
		r.toCol = s.target != null ? s.target.tileY : (short)(s.tileY + Sprite.stepY(s.direction) * weaponRange[s.weapon]);
		s.ready = false;
		s.reload = (short)reloadTime[s.weapon];
		if (s.eventType == 1 && maxAmmo[s.weapon] > 0)
			s.ammo[s.weapon]--;
		GameCanvas.playBeep();
	}

	// moves a shot two cells on
	public void fly(int i)
	{
		Rocket r = rockets[i];
		for (int k = 0; k < 2 && r.active; k++)
		{
			if ((objects[r.row][r.col] & 0xE000) == 0)
				objects[r.row][r.col] &= 0x0FC0;
			int dx = r.toRow - r.row;
			int dy = r.toCol - r.col;
			if (dx == 0 && dy == 0)
			{
				r.active = false;
				return;
			}
			if (Math.abs(dx) >= Math.abs(dy))
				r.row += dx > 0 ? 1 : -1;
			else
				r.col += dy > 0 ? 1 : -1;
			Sprite s = spriteAt(r.row, r.col);
			if (!isFree(r.row, r.col, true) || (s != null && s != r.shooter))
			{
				r.active = false;
				if (s != null)
					hit(s, r.shooter, r.weapon);
				return;
			}
			if (s == null)
				objects[r.row][r.col] = (short)((objects[r.row][r.col] & 0x0FC0) | 0x1000 | i);
		}
	}

	public void hit(Sprite s, Sprite shooter, int w)
	{
		if (s.health <= 0)
			return;
		if (shooter.experience[w] < weaponTypes[w].upgradeXp)
			shooter.experience[w]++;
		if (w == 0)
		{
			// the kappalizer harms nobody: a civilian is kappalized one time in two
			if (s.eventType == 2 && !s.aiming && WCorporations.nextPosRndInt() % 2 == 0)
			{
				s.aiming = true;
				GameCanvas.playClick();
				mission.onUnitKill(s);
				if (levelType == 4 && s.index == 11)
					mission.applyBranch(1);
			}
			return;
		}
		s.health -= weaponDamage[w];
		s.underAttack = true;
		s.hitTime = 8;
		s.leader = shooter;
		if (s.eventType == 1)
			GameCanvas.vibrate(50, 200);
		if (s.health > 0)
			return;
		s.health = 0;
		s.alive = false;
		s.moving = false;
		s.firing = false;
		if (s.eventType != 3)
			s.remove();
		else if (s.vehicle != null)
			s.vehicle.leaveVehicle();
		mission.onUnitHit(s);
		if (s == selectedUnit)
			selectNextUnit();
	}

	// one frame of play
	public void tick()
	{
		long now = System.currentTimeMillis();
		long dt = lastUpdate == 0 ? 0 : now - lastUpdate;
		mission.updateTimer(dt);
		if (levelType == 3 && autoScroll)
		{
			// the alarm scene is over after four seconds
			mission.tick += (int)dt;
			if (mission.tick > 4000)
			{
				mission.applyBranch(2);
				autoScroll = false;
			}
		}
		lastUpdate = now;
		Sprite s;
		for (int i = 0; (s = spriteNo(i)) != null; i++)
			s.update();
		for (int i = 0; i < rocketCount; i++)
			fly(i);
		// a key let go within the frame it was pressed in: the shot or the step it gave ends here
		if (camera.firePressed)
			for (int i = 0; i < unitCount; i++)
				units[i].firing = false;
		if (camera.movePressed)
			releaseMove();
		if (!mission.targetLocked && !autoScroll)
		{
			camera.setTarget(selectedUnit.tileX, selectedUnit.tileY);
			camera.scrollX = selectedUnit.offsetX;
			camera.scrollY = selectedUnit.offsetY;
		}
		if (mission.consumeWin())
			win();
		else if (mission.failed)
			end(units[0].alive ? 12 : 11);
	}

	// unlocks the next mission for the difficulty played and shows its briefing
	public void win()
	{
		if (hardMode && camera.savedDifficulty <= levelType)
			camera.savedDifficulty = (byte)(levelType + 1);
		else if (!hardMode && camera.savedLevel <= levelType)
			camera.savedLevel = (byte)(levelType + 1);
		if (levelType >= 9)
		{
			end(15);
			return;
		}
		Battlefield next = new Battlefield(camera, 1);
		next.hardMode = hardMode;
		next.loadStage(levelType + 1);
		camera.level = next;
		ActionThread t = new ActionThread(camera.midlet);
		t.mode = 1;
		t.start();
	}

	// shows a closing text, then the main menu with no game to continue
	public void end(int text)
	{
		camera.pendingRedraw = false;
		camera.menu.openMenu((byte)0, (short)1);
		levelScreen.loadMission(text);
		levelScreen.pendingReturn = true;
		camera.screenState = 2;
	}
}
