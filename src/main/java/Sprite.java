/*
 *  One figure on the map: an agent (eventType 1), a civilian (2),
 *  a car (3) or an enemy (4). It walks a cell at a time, follows the
 *  orders MissionState gives it, shoots, takes damage and dies.
 */
public class Sprite
{
	public Battlefield level;
	public byte eventType;
	public short index;
	public short layer;					// object class bits of its cells (GameCanvas "OBJECT LAYER")
	public short tileX;
	public short tileY;
	public int offsetX;					// pixel offset inside the cell, 0..8 while stepping
	public int offsetY;
	public short direction = 101;		// 101..104, direction - 101 is the frame
	public byte animFrame = 0;
	public boolean moving = false;		// walks on to the next cell
	public boolean alive = false;
	public boolean highlighted = false;	// stands on the object layer
	public boolean visible = true;		// on foot in the street
	public boolean hidden = false;		// nobody takes it as a target
	public boolean armed = true;
	public boolean underAttack = false;
	public boolean hasFlag = false;		// carries the mission's objective
	public boolean hasFuel = false;
	public boolean hasBomb = false;		// a dose of battle drugs left
	public boolean aiming = false;		// kappalized
	public boolean ready = true;		// weapon reloaded
	public boolean firing = false;
	public boolean stopped = false;
	public boolean onFoot = true;
	public boolean inVehicle = false;
	public Sprite leader = null;		// the one it keeps with, or the last one that hit it
	public Sprite target = null;
	public Sprite vehicle = null;		// an agent's car, or a car's driver
	public int health = 0;
	public int kind = 1;
	public int weapon = 0;
	public int[] ammo = new int[4];
	public int[] experience = new int[4];
	public int fuel = 400;
	public short[] waypointsX = null;
	public short[] waypointsY = null;
	public int variant = 0;				// next waypoint
	public byte order = 1;				// 1 stand, 2 walk about, 4 attack
	public short reload = 0;
	public short hitTime = 0;

	public Sprite(Battlefield l, int type, int i, int row, int col, int objectClass)
	{
		level = l;
		eventType = (byte)type;
		index = (short)i;
		tileX = (short)row;
		tileY = (short)col;
		layer = (short)objectClass;
		kind = 1 + i % 3;
		alive = true;
	}

	public static int stepX(int dir)
	{
		return dir == 101 ? 1 : (dir == 103 ? -1 : 0);
	}

	public static int stepY(int dir)
	{
		return dir == 104 ? 1 : (dir == 102 ? -1 : 0);
	}

	// puts the sprite on the object layer at its cell, or at the nearest free one
	public void place()
	{
		if (highlighted)
			return;
		for (int r = 0; r < 3; r++)
			for (int i = -r; i <= r; i++)
				for (int j = -r; j <= r; j++)
					if (level.isFree(tileX + i, tileY + j, false))
					{
						tileX += i;
						tileY += j;
						level.objects[tileX][tileY] = (short)((level.objects[tileX][tileY] & 0x0FC0) | layer | index);
						highlighted = true;
						return;
					}
	}

	public void remove()
	{
		if (highlighted)
			level.objects[tileX][tileY] &= 0x0FC0;
		highlighted = false;
	}

	public void command(byte c)
	{
		if (c > 100)
		{
			if (inVehicle)
				vehicle.command(c);
			else if (alive && (eventType != 3 || fuel > 0))
			{
				direction = c;
				moving = true;
			}
			return;
		}
		order = c;
		if (health > 0)
			place();
	}

	public void clearState()
	{
		moving = false;
		firing = false;
		underAttack = false;
		target = null;
		offsetX = 0;
		offsetY = 0;
	}

	public void reset()
	{
		if (inVehicle)
			leaveVehicle();
		remove();
		clearState();
		order = 1;
	}

	public boolean isBusy()
	{
		return offsetX != 0 || offsetY != 0;
	}

	// the cell in front is a wall or off the map
	public boolean isBlocked()
	{
		return !level.isFree(tileX + stepX(direction), tileY + stepY(direction), true);
	}

	public boolean mayUse(int w)
	{
		return w == 0 || (armed && eventType == 1 && level.weaponState[index == 0 ? 0 : 1][w] != 1);
	}

	public void changeWeapon(boolean back)
	{
		for (int i = 1; i < 4; i++)
		{
			int w = (weapon + (back ? 4 - i : i)) % 4;
			if (mayUse(w))
			{
				weapon = w;
				return;
			}
		}
	}

	// the key 0 on foot: an item marker on or beside the agent is picked up,
	// a car beside it is got into, an agent beside it gets ammunition
	public void enterVehicle()
	{
		for (int d = 100; d <= 104; d++)	// 100: its own cell
		{
			int r = tileX + stepX(d);
			int c = tileY + stepY(d);
			Marker m = level.markerAt((short)r, (short)c);
			if (m != null)
			{
				level.objects[r][c] &= ~0x800;
				m.row = -1;
				ammo[m.number] = level.maxAmmo[m.number];
				GameCanvas.playClick();
				return;
			}
		}
		for (int d = 101; d <= 104; d++)
		{
			Sprite s = level.spriteAt(tileX + stepX(d), tileY + stepY(d));
			if (s != null && s.eventType == 3 && s.alive && s.vehicle == null)
			{
				remove();
				vehicle = s;
				s.vehicle = this;
				inVehicle = true;
				onFoot = false;
				visible = false;
				hasFuel = true;
				follow();
				return;
			}
			if (s != null && s.eventType == 1 && level.maxAmmo[weapon] > 0)
			{
				int n = Math.min(ammo[weapon] / 2, level.maxAmmo[weapon] - s.ammo[weapon]);
				ammo[weapon] -= n;
				s.ammo[weapon] += n;
				return;
			}
		}
	}

	public void leaveVehicle()
	{
		Sprite car = vehicle;
		for (int d = 101; d <= 104; d++)
			if (level.isFree(car.tileX + stepX(d), car.tileY + stepY(d), false))
			{
				tileX = (short)(car.tileX + stepX(d));
				tileY = (short)(car.tileY + stepY(d));
				offsetX = 0;
				offsetY = 0;
				car.vehicle = null;
				car.moving = false;
				vehicle = null;
				inVehicle = false;
				onFoot = true;
				visible = true;
				hasFuel = false;
				place();
				return;
			}
	}

	// an agent in a car is where the car is
	public void follow()
	{
		tileX = vehicle.tileX;
		tileY = vehicle.tileY;
		offsetX = vehicle.offsetX;
		offsetY = vehicle.offsetY;
		fuel = vehicle.fuel;
	}

	public void turnTo(Sprite s)
	{
		int dx = s.tileX - tileX;
		int dy = s.tileY - tileY;
		if (Math.abs(dx) >= Math.abs(dy))
			direction = (short)(dx > 0 ? 101 : 103);
		else
			direction = (short)(dy > 0 ? 104 : 102);
	}

	public int distance(Sprite s)
	{
		return Math.max(Math.abs(s.tileX - tileX), Math.abs(s.tileY - tileY));
	}

	// one game tick
	public void update()
	{
		if (hitTime > 0 && --hitTime == 0)
			underAttack = false;
		if (!ready && --reload <= 0)
			ready = true;
		if (inVehicle)
			follow();
		if (!alive || !highlighted)
			return;
		if (target != null && !level.isTarget(target))
			target = null;
		if (eventType == 1)
		{
			if (level.groupMode && this != level.selectedUnit && level.selectedUnit.alive && !isBusy())
			{
				moving = distance(level.selectedUnit) > 1;
				turnTo(level.selectedUnit);
			}
		}
		else if (eventType == 2)
			walkAbout();
		else if (eventType == 4)
			attack();
		if (firing && ready && (level.maxAmmo[weapon] == 0 || eventType != 1 || ammo[weapon] > 0))
			level.shoot(this);
		step();
	}

	public void walkAbout()
	{
		if (order != 2 || isBusy())
			return;
		if (waypointsX != null && variant < waypointsX.length)
		{
			if (tileX == waypointsX[variant] && tileY == waypointsY[variant])
				variant++;
			else
			{
				int dx = waypointsX[variant] - tileX;
				int dy = waypointsY[variant] - tileY;
				direction = (short)(dx != 0 ? (dx > 0 ? 101 : 103) : (dy > 0 ? 104 : 102));
				if (isBlocked() && dx != 0 && dy != 0)
					direction = (short)(dy > 0 ? 104 : 102);
				moving = true;
			}
		}
		else if (underAttack && leader != null)
		{
			turnTo(leader);
			direction = (short)(direction > 102 ? direction - 2 : direction + 2);
			moving = true;
		}
		else if (WCorporations.nextPosRndInt() % 4 == 0)
		{
			direction = (short)(101 + WCorporations.nextPosRndInt() % 4);
			moving = true;
		}
		else
			moving = false;
	}

	public void attack()
	{
		firing = false;
		if (isBusy())
			return;
		if (leader != null && leader.alive && leader.eventType != 1 && distance(leader) > 2)
		{
			turnTo(leader);
			moving = true;
			return;
		}
		if (target == null)
			target = level.nearestAgent(this);
		moving = false;
		if (target == null || (order != 4 && distance(target) > Battlefield.SIGHT))
			return;
		turnTo(target);
		if (distance(target) <= level.weaponRange[weapon])
			firing = true;
		else
			moving = true;
	}

	// walks through the cell it faces, a cell at a time
	public void step()
	{
		if (!isBusy())
		{
			if (!moving)
				return;
			if (isBlocked() || !level.isFree(tileX + stepX(direction), tileY + stepY(direction), false))
			{
				moving = false;
				return;
			}
		}
		int speed = eventType == 3 ? 4 : 2;
		animFrame = (byte)(1 - animFrame);
		offsetX += stepX(direction) * speed;
		offsetY += stepY(direction) * speed;
		if (Math.abs(offsetX) < 8 && Math.abs(offsetY) < 8)
			return;
		int r = tileX + stepX(direction);
		int c = tileY + stepY(direction);
		offsetX = 0;
		offsetY = 0;
		if (!level.isFree(r, c, false))
		{
			moving = false;
			return;
		}
		remove();
		tileX = (short)r;
		tileY = (short)c;
		place();
		if (eventType == 3)
		{
			fuel -= 4;
			if (fuel <= 0)
				moving = false;
			if (vehicle != null)
			{
				vehicle.follow();
				level.enterCell(vehicle);
			}
		}
		else if (eventType == 1)
			level.enterCell(this);
	}
}
