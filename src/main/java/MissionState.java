/*
 * Scripted mission logic. Each mission number configures trigger
 * coordinates, objectives and timed events, and reacts to map cells
 * being entered, units being hit or killed, and elapsed time.
 */
public class MissionState {

	// back-reference to the battlefield
	public Battlefield game = null;
	public boolean complete = false;
	// objectiveDone tracks whether the primary mission goal has been met;
	// the win itself is only flagged once the trigger cell is reached.
	public boolean objectiveDone = false;
	public boolean failed = false;
	public boolean alarmTriggered = false;
	public boolean targetLocked = false;
	public boolean endTriggered = false;			// set by triggerEnd() so the end event only fires once
	public long timer = -1;							// countdown in ms for timed missions
	public int progress = 0;
	/**
	 * Shared counter. Mission 1 counts hits in onUnitHit, and missions 2 and 8 count kills in
	 * onUnitKill; each clamps it at its own target of 11 or 12.
	 */
	public short kills = 0;
	/**
	 * Incremented in onUnitHit for every eventType 2 hit in every mode, and above 4 it calls
	 * triggerEnd. Mission 3 decrements it first for soldiers 10 and 11, so those hits leave it
	 * unchanged.
	 */
	public short hitCount = 0;
	public short reserve = 0;
	public short spare = 0;
	/**
	 * Counted on eventType 4 hits in missions 5 and 6, where 22 and 15 respectively complete the
	 * objective.
	 */
	public short deliveries = 0;
	public short unusedFlagM = 0;
	/**
	 * Set to 3 by mission 3's configure and decremented on each eventType 1 hit in that mission.
	 */
	public short remainingAmmo = 0;
	public int tick = 0;
	public short targetRow = -1;
	public short targetCol = -1;
	public short spawnX = 22;
	public short reserveSlot = 7;
	public short exitX = 7;
	public short exitY = 12;
	public String message = "0";
	/**
	 * With triggerY, the cell that turns a met objective into a pending win in checkTrigger. Modes
	 * with no case in configure keep the int default of 0.
	 */
	public int triggerX;
	public int triggerY;
	public long timeLimit = 240000L;
	public long timeLimitAlt = 120000L;
	/**
	 * Counted down by updateTimer only while targetLocked is set. Once it reaches zero the mission
	 * is marked failed, so with the default 5000 a locked target fails the mission after 5000 ms
	 * of summed dt.
	 */
	public long graceTime = 5000L;
	public short phase = 0;
	public boolean[] stepFlags;					// one-shot flags per objective step
	public boolean active = false;
	public boolean bonusEnabled = false;
	/**
	 * Set when a win condition is met; consumeWin reports it once and clears it.
	 */
	public boolean pendingWin = false;
	public int hitLocation = 0;
	public boolean ready = false;
	// mode = mission number, selects the per-mission logic below
	public int mode = 0;
	/**
	 * Stages reached in mission 9's checkTrigger. Stages 1 to 3 move the target cell, and stage 4
	 * ends the sequence.
	 */
	public int stageIndex = 0;
	/**
	 * Mission 3 decrements this when soldiers[10] or soldiers[11] is hit. Starting at 2, any two
	 * such hits, even both on one soldier, end the event.
	 */
	public short waveLeft = 2;
	public int priority = 1;

	// per-mission setup, called from the constructor.. each case block
	// initializes mission-specific state (timers, trigger and target
	// coordinates) based on the mode passed in
	public void configure() {
		// Runs once from the constructor, so game must already be set. Cases 2, 4 and 8 read
		// game.hardMode to choose the timer, and unlisted modes, including 31, keep the field
		// defaults.
		switch (mode) {
		default:
			break;
		case 1:
			triggerX = 19;
			triggerY = 1;
			break;

		case 2:
			triggerX = 51;
			triggerY = 21;
			// Mission 2 exits at its trigger cell; the int coordinates are narrowed to the short
			// exit fields.
			exitX = (short)triggerX;
			exitY = (short)triggerY;
			if (!game.hardMode)
				timer = 240000L;
			else
				timer = 180000L;
			break;

		case 3:
			targetRow = 50;
			targetCol = 4;
			triggerX = 1;
			triggerY = 1;
			remainingAmmo = 3;
			stepFlags = (new boolean [] {
					false, false
				});
			break;

		case 4:
			triggerX = 1;
			exitX = 1;
			exitY = 1;
			triggerY = 1;
			targetRow = 45;
			targetCol = 38;
			stepFlags = new boolean[] { false };
			// Hard mode gives 90000 ms instead of 120000 ms before updateTimer releases the bullet
			// sprites.
			if (!game.hardMode) {
				timer = 120000L;
			} else {
				timer = 90000L;
			}
			break;
		case 5:
			triggerX = 67;
			triggerY = 12;
			targetRow = -1;
			targetCol = -1;
			break;
		case 6:
			triggerX = 32;
			triggerY = 38;
			targetRow = -1;
			targetCol = -1;
			break;
		case 7:
			triggerX = 38;
			triggerY = 10;
			targetRow = 31;
			targetCol = 64;
			break;
		case 8:
			triggerX = 36;
			triggerY = 14;
			exitX = 35;
			exitY = 1;
			if (!game.hardMode) {
				timer = 360000L;
			} else {
				timer = 240000L;
			}
			break;
		case 9:
			triggerX = 18;
			triggerY = 31;
			targetRow = 5;
			targetCol = 1;
			objectiveDone = false;
			// Index 0 is set by checkTrigger when units enter the mission's rectangle, so
			// applyBranch(1) fires there once.
			stepFlags = (new boolean [] {
					false, false, false, false
				});
			break;
		}
	}

	/*
	 * Deactivates a squad unit and clears the flags its tile
	 * carries in the terrain and occupancy maps.
	 */
	public void resetUnit(int index)
	{
		// Tile flags are cleared at the unit's current tileX and tileY, so moving the unit first
		// would leave the old tile's bits set.
		game.units[index].alive = false;
		game.units[index].highlighted = false;
		// Clears bits 0x80 and 0x100 of the terrain cell and keeps the rest.
		game.terrain[game.units[index].tileX][game.units[index].tileY] &= ~(0x80 | 0x100);
		// Together with the next line this clears the mask 0xE03F, so bits 6 through 12 of the
		// occupancy cell survive.
		game.objects[game.units[index].tileX][game.units[index].tileY] &= ~0xE000;
		game.objects[game.units[index].tileX][game.units[index].tileY] &= ~(0x01 | 0x02 | 0x04 | 0x08 | 0x10 | 0x20);
	}

	// puts the map into the mission's starting state: deactivates
	// units the mission doesn't use and sets the opening message
	public void updateStatus()
	{
		// The first four units are cleared for every mode, including modes with no case below.
		for (int i = 0; i < 4; ++i)
        	game.units[i].clearState();

		switch (mode)
		{
			case 1:
				// Mission 1 keeps only unit 0 active.
				for (int i = 1; i < game.unitCount; ++i)	// deactivate all else
					resetUnit(i);
				// The message ends with the target count 11, which onUnitHit rewrites as kills
				// rise.
				message = Texts.menuTexts[4][1] + "" + 11;
				break;

			case 2:
				for (int i = 0; i < 4; i++)
        			game.units[i].armed = false;
				for (int i = 2; i < game.unitCount; ++i)	// deactivate all else
					resetUnit(i);
				// Bullets 6 and 7 are removed only on normal difficulty and stay in hard mode.
				if (!game.hardMode)
				{
					game.bullets[6].reset();
					game.bullets[6].alive = false;
					game.bullets[7].reset();
					game.bullets[7].alive = false;
				}
				message = Texts.menuTexts[4][2] + "" + 12;
				break;

			case 3:
				message = Texts.menuTexts[4][3];
				if (!game.hardMode)
				{
					game.bullets[11].reset();
					game.bullets[11].alive = false;
				}
				// Units 0 to 2 remain. Soldiers 10 and 11 start inactive until applyBranch(1)
				// revives them.
				for (int i = 3; i < game.unitCount; ++i)	// deactivate all else
					resetUnit(i);
				game.soldiers[10].reset();
				game.soldiers[10].alive = false;
				game.soldiers[11].reset();
				game.soldiers[11].alive = false;
				for (int i = 0; i < 4; i++)
        			game.units[i].armed = false;
				break;

			case 4:
				for (int i = 0; i < 4; i++)
        			game.units[i].armed = false;
				// All 14 bullets start inactive. updateTimer re-enables 9 of them in hard mode, or
				// all 14 otherwise, when the timer crosses zero.
				for (int i = 0; i < 14; ++i)
				{
					game.bullets[i].reset();
					game.bullets[i].alive = false;
				}
				game.arrows[0].reset();
				game.arrows[0].alive = false;
				message = Texts.menuTexts[4][4];
				break;

			case 5:
				message = Texts.menuTexts[4][5];
				break;
			case 6:
				message = Texts.menuTexts[4][6];
				break;
			case 7:
				for (int i = 0; i < 4; i++)
        			game.units[i].armed = false;
				message = Texts.menuTexts[4][7];
				break;
			case 8:
				message = Texts.menuTexts[4][8];
				break;
			case 9:
				// Bullets 26 and 25 start inactive; applyBranch(1) and then applyBranch(2) bring
				// them back in turn.
				game.bullets[26].alive = false;
				game.bullets[26].reset();
				game.bullets[25].alive = false;
				game.bullets[25].reset();
				message = Texts.menuTexts[4][9];
				break;
			// Mode 31 has no configure case, so its trigger cell stays 0,0 and its target cell
			// stays -1,-1.
			case 31:
				for (int i = 3; i < game.unitCount; ++i)	// deactivate all else
					resetUnit(i);
				for (int i = 0; i < 4; i++)
        			game.units[i].armed = false;
				message = Texts.menuTexts[4][10];
				break;
		}
	}

	// checks the given map cell against the mission's trigger and
	// target positions and runs the per-mission logic for it
	public void checkTrigger(short curR, short curC)
	{
		// A cell match does nothing until objectiveDone is true. In mission 7, for example, cell
		// 31,64 must be reached first, and a later call at 38,10 then sets pendingWin.
		if (curR == triggerX && curC == triggerY && objectiveDone)
        	pendingWin = true;

		switch (mode)
		{
			case 3:
				// For rows 36 to 39 in column 49 or 50 with the selected unit visible, cells
				// [37][49] and [37][50] get low bits 0x24; otherwise they get 0x22. Bits above
				// 0x7f are kept.
				if (curR >= 36 && curR <= 39 && (curC == 49 || curC == 50) && game.selectedUnit.visible)
				{
					game.terrain[37][49] &= ~0x7f;
					game.terrain[37][49] |= 0x24;
					game.terrain[37][50] &= ~0x7f;
					game.terrain[37][50] |= 0x24;
				}
				else
				{
					game.terrain[37][49] &= ~0x7f;
					game.terrain[37][49] |= 0x22;
					game.terrain[37][50] &= ~0x7f;
					game.terrain[37][50] |= 0x22;
				}
				if (curR == targetRow && curC == targetCol)
				{
					message = Texts.menuTexts[4][11];
					objectiveDone = true;
					alarmTriggered = true;
				}
				break;

			case 7:
				if (curR == targetRow
						&& curC == targetCol)
				{
					message = Texts.menuTexts[4][11];
					objectiveDone = true;
				}
				break;

			case 9:
				if (curR == targetRow && curC == targetCol)
		        {
		            // Reaching 5,1 gives stage 1 with targetRow 31, and stage 2 gives 58. Stage 3
		            // overrides the target to 63,29, and reaching that gives stage 4 and the final
		            // message.
		            stageIndex++;
		            if (stageIndex < 4)
		            {
		                targetRow = (short)(4 + stageIndex * 27);
		                if (stageIndex == 3)
		                {
		                    targetRow = 63;
		                    targetCol = 29;
		                }
		                
		                for (int i = 0; i < 4; i++)
		                {
		                    if (game.units[i].alive)
		                    {
		                        game.units[i].reset();
		                        // Living units line up at column targetCol+9 on rows targetRow+2
		                        // down to targetRow-1; stage 1 gives rows 33 to 30 at column 10.
		                        game.units[i].tileY = (short)(targetCol + 9);
		                        game.units[i].tileX = (short)((targetRow + 2) - i);
		                        game.units[i].command((byte) 1);
		                    }
		                }
		            }
		            else
		            {
		                message = Texts.menuTexts[4][12];
		                
		                for (int i = 0; i < 4; i++)
		                {
		                	if (game.units[i].alive)
		                	{
		                		game.units[i].reset();
		                		// After the last stage, living units line up at column 23 on rows
		                		// 3 to 6.
		                		game.units[i].tileY = 23;
		                		game.units[i].tileX = (short)(3 + i);
		                		game.units[i].command((byte) 1);
		                	}
		                }
		            }

		            game.camera.setTarget(game.selectedUnit.tileX, game.selectedUnit.tileY);
		        }
				
				// The rectangle is rows 19 to 24 and columns 31 to 38, and stepFlags[0] keeps
				// applyBranch(1) from repeating.
				if (curR > 18 && curR < 25 && curC < 39 && curC > 30 && !stepFlags[0]) {
					applyBranch(1);
					stepFlags[0] = true;
				}
				break;
		}
	}

	// called when a unit is hit.. locks the camera onto the unit in
	// the cases below and updates the mission's counters
	public void onUnitHit(Sprite hitUnit)
    {
        // A hit on unit 0 locks the camera onto it in every mode, which starts the grace countdown
        // in updateTimer.
        if (hitUnit == game.units[0])
        {
            targetLocked = true;
            game.camera.scrollX = hitUnit.offsetX;
            game.camera.scrollY = hitUnit.offsetY;
            game.camera.targetX = hitUnit.tileX;
            game.camera.targetY = hitUnit.tileY;
            game.camera.pendingRedraw = false;
            message = Texts.menuTexts[4][13];
        }

        switch (mode)
        {
            case 1:
                // Counts only eventType 4 hits on sprites with index below 11; after 3 such hits
                // the message shows 8.
                if (hitUnit.eventType == 4 && hitUnit.index < 11)
                {
                    kills++;
                    message = Texts.menuTexts[4][1] + "" + (11 - kills);
                }
                // Checked on every hit, so later hits push kills to 12, and it is clamped back
                // while the completion message overwrites the count.
                if (kills >= 11)
                {
                    message = Texts.menuTexts[4][11];
                    kills = 11;
                    objectiveDone = true;
                }
                break;

            case 2:
                if (hitUnit.eventType == 2 && hitUnit.index < 12)
                {
                    targetLocked = true;
                    game.camera.scrollX = hitUnit.offsetX;
                    game.camera.scrollY = hitUnit.offsetY;
                    game.camera.targetX = hitUnit.tileX;
                    game.camera.targetY = hitUnit.tileY;
                    game.camera.pendingRedraw = false;
                    message = Texts.menuTexts[4][14];
                }
                break;

            case 3:
                if (hitUnit.eventType == 1)
                    remainingAmmo--;

                if (hitUnit.eventType == 2)
                {
                    // These hits decrement hitCount here and the shared check below increments it
                    // again, so they don't move toward triggerEnd.
                    if (hitUnit == game.soldiers[11] || hitUnit == game.soldiers[10])
                    {
                        hitCount--;
                        waveLeft--;
                        if (waveLeft == 0)
                        {
                            active = false;
                            game.camera.setTarget(game.selectedUnit.tileX, game.selectedUnit.tileY);
                            game.autoScroll = false;
                        }
                    }
                }
                break;

            case 4:
                if (hitUnit.eventType == 2 && hitUnit.index == 11)
                {
                    targetLocked = true;
                    game.camera.scrollX = hitUnit.offsetX;
                    game.camera.scrollY = hitUnit.offsetY;
                    game.camera.targetX = hitUnit.tileX;
                    game.camera.targetY = hitUnit.tileY;
                    game.camera.pendingRedraw = false;
                    message = Texts.menuTexts[4][15];
                }
                break;

            case 5:
                if (hitUnit.eventType == 4)
                {
                    deliveries++;
                    if (deliveries >= 22)
                    {
                        objectiveDone = true;
                        message = Texts.menuTexts[4][11];
                    }
                }
                break;

            case 6:
                if (hitUnit.eventType == 4)
                {
                    deliveries++;
                    if (deliveries >= 15)
                    {
                        message = Texts.menuTexts[4][11];
                        objectiveDone = true;
                    }
                }
                break;

            case 8:
                if (hitUnit.eventType == 2)
                {
                    targetLocked = true;
                    game.camera.scrollX = hitUnit.offsetX;
                    game.camera.scrollY = hitUnit.offsetY;
                    game.camera.targetX = hitUnit.tileX;
                    game.camera.targetY = hitUnit.tileY;
                    game.camera.pendingRedraw = false;
                    message = Texts.menuTexts[4][14];
                }
                break;

            case 9:
                if (hitUnit.eventType == 2)
                {
                    targetLocked = true;
                    game.camera.scrollX = hitUnit.offsetX;
                    game.camera.scrollY = hitUnit.offsetY;
                    game.camera.targetX = hitUnit.tileX;
                    game.camera.targetY = hitUnit.tileY;
                    game.camera.pendingRedraw = false;
                    message = Texts.menuTexts[4][15];
                }
                if (hitUnit.eventType == 4)
                {
                    // A hit on bullet 26 spawns bullet 25 at its tile, and a hit on bullet 25 then
                    // sets pendingWin through applyBranch(3).
                    if (game.bullets[26] == hitUnit)
                        applyBranch(2);
                    else if (hitUnit == game.bullets[25])
                        applyBranch(3);
                }
                break;
        }

        // In every mode eventType 2 hits accumulate, and the fifth one calls triggerEnd, which
        // fires only once.
        if (hitUnit.eventType == 2)
        {
            hitCount++;
            if (hitCount > 4)
                triggerEnd();
        }
    }

	/**
	 * Kill handler in which only missions 2, 4 and 8 react.
	 */
	public void onUnitKill(Sprite dyingUnit)
	{
		switch (mode)
		{
			default:
				break;

			case 2:
				if (dyingUnit.eventType == 2 && dyingUnit.index < 12)
				{
					kills++;
					message = Texts.menuTexts[4][2] + "" + (12 - kills);
				}
				if (kills >= 12)
				{
					message = Texts.menuTexts[4][11];
					kills = 12;
					objectiveDone = true;
					// With bonusEnabled, mission 2 wins at the twelfth kill without reaching the
					// trigger cell.
					if (bonusEnabled)
						pendingWin = true;
				}
				break;

			case 4:
				if (dyingUnit.eventType == 2 && dyingUnit.index == 11)
				{
					message = Texts.menuTexts[4][11];
					objectiveDone = true;
				}
				break;

			case 8:
				// Unlike mission 2, every eventType 2 kill counts, whatever its index.
				if (dyingUnit.eventType == 2)
				{
					kills++;
					message = Texts.menuTexts[4][2] + "" + (12 - kills);
				}
				if (kills >= 12)
				{
					message = Texts.menuTexts[4][11];
					kills = 12;
					objectiveDone = true;
				}
				break;
		}
	}

	// counts down the grace time and the mission timer by dt ms
	// and handles their expiry
	public void updateTimer(long dt)
    {
		// Nothing in this class clears targetLocked or restores graceTime, so after a lock the
		// countdown continues on every call.
		if (targetLocked)
            graceTime -= dt;

        // Applies to every mode, whatever its timer.
        if (graceTime <= 0)
            failed = true;

        switch (mode)
        {
            default:
                break;

            case 2:
                timer -= dt;
                if (game.hardMode)
                {
                    if (timer <= 0)
                        failed = true;
                }
                else
                {
                    if (timer <= 0)
                        failed = true;
                }
                break;

            case 4:
                timer -= dt;
                if (game.hardMode)
                {
                    // True only on the call that crosses zero, so the release happens once. Timer
                    // 30 with dt 50 gives -20 and 30, which is true; the next call gives -70 and
                    // -20, which is false.
                    if (timer <= 0 && timer + dt > 0)
                    {
                        // Each bullet targets unit i%4 if it is alive, or unit 0 otherwise, so
                        // bullets 0, 4 and 8 aim at unit 0.
                        for (int i = 0; i < 9; i++)
                        {
                            game.bullets[i].command((byte) 4);
                            game.bullets[i].alive = true;
                            if (game.units[i % 4].alive)
                                game.bullets[i].target = game.units[i % 4];
                            else
                                game.bullets[i].target = game.units[0];
                        }
                    }
                }
                else
                {
                    if (timer <= 0 && timer + dt > 0)
                    {
                        for (int i = 0; i < 14; i++)
                        {
                            game.bullets[i].command((byte) 4);
                            game.bullets[i].alive = true;
                            if (game.units[i % 4].alive)
                                game.bullets[i].target = game.units[i % 4];
                            else
                                game.bullets[i].target = game.units[0];
                        }
                    }
                }
                break;

            case 8:
                timer -= dt;
                if (game.hardMode)
                {
                    // Mission 8 fails when its countdown reaches zero, whatever the difficulty.
                    if (timer <= 0)
                    {
                        failed = true;
                        game.camera.pendingRedraw = false;
                    }
                }
                else
                {
                    if (timer <= 0)
                    {
                        failed = true;
                        game.camera.pendingRedraw = false;
                    }
                }
                break;
        }
    }

	/*
	 * Fires the end event on the battlefield, only the first time.
	 */
	public void triggerEnd()
    {
        // endTriggered is set even when it is already true, so the battlefield's checkTrigger(9,
        // 9) runs on the first call only.
        if (!endTriggered)
        {
            game.checkTrigger(9, 9);
        }
        endTriggered = true;
    }

	/**
	 * Returns true once for each time pendingWin is set, so a caller polling every frame sees a
	 * given win only once.
	 */
	public boolean consumeWin()
    {
        if (pendingWin)
        {
            pendingWin = false;
            return true;
        }
        return false;
    }

	// runs a mission-specific scripted event selected by id
	public void applyBranch(int id)
	{
		switch (mode)
		{
			case 3:
				if (id == 1)
				{
					// Revives soldiers 10 and 11, gives bullets 2 and 3 them as leaders and turns
					// autoScroll on until waveLeft reaches zero in onUnitHit.
					game.camera.setTarget((short)40, (short)10);
					game.soldiers[10].command((byte) 2);
					game.soldiers[10].alive = true;
					game.soldiers[11].command((byte) 2);
					game.soldiers[11].alive = true;
					game.bullets[2].leader = game.soldiers[10];
					game.bullets[3].leader = game.soldiers[11];
					game.autoScroll = true;
				}
				else
				{
					active = false;
					stepFlags[0] = true;
				}
				break;

			case 4:
				// Mission 4 ignores id. soldiers[11] gets a single waypoint at the exit cell and
				// the objective is marked done.
				game.soldiers[11].hidden = true;
				game.soldiers[11].waypointsX = new short[] { exitX };
				game.soldiers[11].waypointsY = new short[] { exitY };
				game.soldiers[11].variant = 0;
				message = "Evacuate";
				active = false;
				stepFlags[0] = true;
				objectiveDone = true;
				break;

			case 9:
				if (id == 1)
				{
					game.bullets[26].alive = true;
					game.bullets[26].command((byte) 4);
					message = Texts.menuTexts[4][16];
					active = false;
				}
				else if (id == 2)
				{
					// Bullet 25 appears on bullet 26's current tile.
					game.bullets[25].tileX = game.bullets[26].tileX;
					game.bullets[25].tileY = game.bullets[26].tileY;
					game.bullets[25].alive = true;
					game.bullets[25].command((byte) 4);
					message = Texts.menuTexts[4][17];
					active = false;
				}
				else
				{
					// The last branch of mission 9 wins directly through pendingWin.
					pendingWin = true;
					active = false;
					stepFlags[0] = true;
				}
				break;
		}
	}

	/**
	 * game and mode must be assigned before configure, which reads both.
	 */
	public MissionState(Battlefield g, int m) {
		game = g;
		mode = m;
		configure();
	}
}
