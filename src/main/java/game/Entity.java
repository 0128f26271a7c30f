package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The pool of game objects: the player in slot 0, enemies, pickups and the player's missiles and
 * bombs. Positions are 12-bit fixed point, x across the level and y on the screen.
 */
public final class Entity
{
	/** Flag of an entity that hurts the player on contact and can be shot */
	private static final int HOSTILE = 0x20;
	/** Flag of an entity the player can aim at or grab */
	private static final int TARGET = 0x200;

	/**
	 * Kinds as they appear in column 0 of the spawn table; act handles these by kind.
	 */
	private static final int MISSILE = 38;
	private static final int BOMB = 40;
	private static final int SMART_BOMB = 41;
	private static final int FLASH = 42;
	/** Raises the alarm once it comes into view; an 8 within ALARM_MS answers it */
	private static final int ALARM = 35;
	private static final int ALARM_MS = 3000;

	/** Slot 0 is the player, slots 1..33 everything else */
	public static Entity[] entities;
	/** Event scripts: [0] opcode, [1] spawn table row or argument, [2..8] arguments */
	public static short[][] scripts;
	/**
	 * Spawn table rows: [0] kind, [1] frame slot, [2] palette, [3] facing, [4] hit points, [5..6]
	 * offsets in tiles, [7..10] collision box in pixels, [11] draw order, [12] flags, [13] frames
	 * between shots (0 never), [14] starting state, [15] starting vertical velocity (the player
	 * rises into view with it).
	 */
	public static int[][] entityTable;

	public int state;
	public int type;
	public int hp;
	public int flags;
	public boolean active;
	public boolean solid;
	public int posX;
	public int posY;
	/** Horizontal target velocity; accX is the velocity, eased to it by the signed step targetVelX */
	public int velX;
	public int accX;
	public int targetVelX;
	/** Vertical velocity, eased to the target accY by the signed step damping */
	public int velY;
	public int accY;
	public int damping;
	public int animFrame;
	public int animTimer;
	public int timer;
	public int boundLeft;
	public int boundTop;
	public int boundRight;
	public int boundBottom;
	public int clipLeft;
	public int clipTop;
	public int rotation;
	public int scaleX;
	public int scaleY;
	public int spriteId;
	public int prevSpriteId;
	public int paletteId;
	public int initState;
	public int facing;
	public int dropKind;
	/** Points for destroying it */
	public int value;

	private int order;
	private int action;
	private int fireDelay;
	private int animLast;
	private int animDelay;

	/**
	 * Reads the spawn table and the event scripts; the data holds two lists of short-counted rows,
	 * the first of ints and the second of shorts.
	 */
	public static void load(byte[] data)
	{
		// On a short read the catch keeps the tables as far as they got, and rows not yet read
		// stay null.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try
		{
			entityTable = new int[in.readShort()][];
			for (int i = 0; i < entityTable.length; i++)
			{
				entityTable[i] = new int[in.readShort()];
				for (int j = 0; j < entityTable[i].length; j++)
				{
					entityTable[i][j] = in.readInt();
				}
			}
			scripts = new short[in.readShort()][];
			for (int i = 0; i < scripts.length; i++)
			{
				scripts[i] = new short[in.readShort()];
				for (int j = 0; j < scripts[i].length; j++)
				{
					scripts[i][j] = in.readShort();
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Frees every slot and sets the player up again from its table row (kind 0).
	 */
	public static void resetAll()
	{
		// The 34 objects are made once; later resets reuse them, so an old reference stays a real
		// object but may be inactive.
		if (entities == null)
		{
			entities = new Entity[34];
			for (int i = 0; i < entities.length; i++)
			{
				entities[i] = new Entity();
			}
		}
		for (int i = 0; i < entities.length; i++)
		{
			entities[i].active = false;
		}
		// Kind 0's row gives the player its starting state and the vertical velocity it rises into
		// view with.
		entities[0].setUp(0, 0, 0);
	}

	public static Entity spawn(short kind, int x, int y)
	{
		// Slot 0 is never handed out. With all 33 other slots busy this returns null, so callers
		// must allow for that.
		for (int i = 1; i < entities.length; i++)
		{
			if (!entities[i].active)
			{
				Entity e = entities[i];
				e.setUp(kind, x, y);
				// Set after setUp because setUp leaves active untouched.
				e.active = true;
				if (kind == MISSILE)
				{
					GameScreen.secondaryShots++;
					// This replaces the row's velocity: the missile starts at 4 px a frame upwards
					// and speeds up by a quarter pixel a frame to 8 px. That takes (8 - 4) * 4096
					// / 1024 = 16 frames.
					e.velY = -4 << 12;
					e.accY = -8 << 12;
					e.damping = -1024;
				}
				return e;
			}
		}
		return null;
	}

	/**
	 * A spawn from the timed spawn queue; the queue slot needs no keeping once the entity exists.
	 */
	public static Entity spawn(short kind, int x, int y, byte queueSlot)
	{
		// The queue slot is not read.
		return spawn(kind, x, y);
	}

	private void setUp(int kind, int x, int y)
	{
		type = kind;
		posX = x;
		posY = y;
		velX = accX = targetVelX = 0;
		velY = accY = damping = 0;
		state = animFrame = animTimer = animLast = timer = 0;
		animDelay = 1;
		flags = action = fireDelay = dropKind = 0;
		solid = true;
		scaleX = scaleY = 1024;
		// Kinds inside upgradeLimits take their points from it; any other kind is worth 100.
		value = kind < GameScreen.upgradeLimits.length ? GameScreen.upgradeLimits[kind] : 100;
		int[] row = tableRow(kind);
		// Without a row, the sprite, palette, facing, hit points, box, order and flags keep the
		// slot's previous values.
		if (row != null)
		{
			spriteId = prevSpriteId = row[1];
			paletteId = row[2];
			facing = row[3];
			hp = row[4];
			// Offsets are in 24-pixel tiles, so an offset of 2 moves the entity 48 px.
			posX += row[5] * (24 << 12);
			posY += row[6] * (24 << 12);
			setBounds(row[7], row[8], row[9], row[10]);
			order = row[11];
			flags = row[12];
			fireDelay = row[13];
			state = row[14];
			velY = row[15];
		}
	}

	private static int[] tableRow(int kind)
	{
		for (int i = 0; entityTable != null && i < entityTable.length; i++)
		{
			// The first row with this kind wins, and later duplicates are never seen.
			if (entityTable[i][0] == kind)
			{
				return entityTable[i];
			}
		}
		return null;
	}

	public static int indexOf(Entity e)
	{
		for (int i = 0; i < entities.length; i++)
		{
			if (entities[i] == e)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Whether e is active, its flags masked by mask differ from value, and its box meets the
	 * rectangle.
	 */
	public static boolean overlaps(int mask, int value, int left, int top, int right, int bottom, Entity e)
	{
		// The test is "differs", so mask HOSTILE with value 0 picks only entities whose HOSTILE
		// bit is set. The edges are inclusive, so touching boxes count.
		return e.active && (e.flags & mask) != value && e.posX + e.boundRight >= left && e.posX + e.boundLeft <= right
				&& e.posY + e.boundBottom >= top && e.posY + e.boundTop <= bottom;
	}

	public static Entity findOverlap(int mask, int value, int left, int top, int right, int bottom)
	{
		// The player in slot 0 is never returned. When several entities overlap, the lowest slot
		// wins.
		for (int i = 1; i < entities.length; i++)
		{
			if (overlaps(mask, value, left, top, right, bottom, entities[i]))
			{
				return entities[i];
			}
		}
		return null;
	}

	/**
	 * One frame: every active entity moves and animates, then everything but the player scrolls
	 * with the map and acts.
	 */
	public static void updateAll()
	{
		for (int i = 0; i < entities.length; i++)
		{
			Entity e = entities[i];
			if (e.active)
			{
				// Velocity is eased before the position moves, so a change takes effect in the
				// same frame.
				e.accX = ease(e.accX, e.velX, e.targetVelX);
				e.posX += e.accX;
				e.velY = ease(e.velY, e.accY, e.damping);
				e.posY += e.velY;
				// Counting stops once animFrame equals animLast, and the frame then stays there.
				if (e.animFrame != e.animLast && ++e.animTimer >= e.animDelay)
				{
					e.animTimer = 0;
					e.animFrame += e.animFrame < e.animLast ? 1 : -1;
				}
				if (i != 0)
				{
					// The map scroll is applied after the entity's own move. The player is left
					// out, so it keeps its screen position.
					e.posY -= GameScreen.scrollVelocity;
					// act may spawn. A spawn into a later slot is moved in this same frame, and a
					// spawn into an earlier slot waits for the next one.
					e.act();
				}
			}
		}
	}

	/**
	 * Moves value by step towards target, without passing it; a step whose sign points away from
	 * the target leaves the value as it is.
	 */
	private static int ease(int value, int target, int step)
	{
		// Example: value 0, target 4096 and step 1024 give 1024, 2048, 3072 and then 4096, which
		// the value never passes.
		if (step > 0 && value < target)
		{
			return Math.min(target, value + step);
		}
		if (step < 0 && value > target)
		{
			return Math.max(target, value + step);
		}
		return value;
	}

	private void act()
	{
		Entity player = entities[0];
		// An entity is freed more than 260 px below the top, 160 px above it, or 48 px beyond
		// either end of the level.
		if (posY > 260 << 12 || posY < -160 << 12 || posX < -48 << 12 || posX > GameScreen.levelWidth + (48 << 12))
		{
			active = false;
			return;
		}
		switch (type)
		{
		case MISSILE:
			Entity target = GameScreen.grabbedSprite;
			if (GameScreen.targetLocked && target != null && target.active)
			{
				// Homing aims at 3 px a frame towards the grabbed target and reaches it in
				// quarter-pixel steps.
				velX = target.posX > posX ? 3 << 12 : -3 << 12;
				targetVelX = velX > accX ? 1024 : -1024;
			}
			// The hit box is 12 by 16 px around the missile, and only the first hostile entity in
			// slot order takes the hit.
			target = findOverlap(HOSTILE, 0, posX - (6 << 12), posY - (8 << 12), posX + (6 << 12), posY + (8 << 12));
			if (target != null)
			{
				active = false;
				GameScreen.secondaryHits++;
				GameScreen.recentMissileHits++;
				target.addHealth(-50);
			}
			return;
		case BOMB:
			GameScreen.blastX = posX;
			GameScreen.blastY = posY;
			if (velY >= accY)
			{
				// At the top of its throw the bomb goes off and the blast takes over.
				active = false;
				GameScreen.blastTimer = 2;
				GameScreen.keyHeld[5] = true;
			}
			return;
		case SMART_BOMB:
			for (int i = 1; i < entities.length; i++)
			{
				// Only hostile entities below the top edge take the 100 damage.
				if (entities[i].active && (entities[i].flags & HOSTILE) != 0 && entities[i].posY > 0)
				{
					entities[i].addHealth(-100);
				}
			}
			GameScreen.keyHeld[7] = true;
			active = false;
			return;
		case FLASH:
			// The flash is freed on its 61st act.
			if (++timer > 60)
			{
				active = false;
				GameScreen.bonusActive = false;
			}
			return;
		case ALARM:
			// Moving to state 1 makes the alarm trigger only once.
			if (state == 0 && posY > 0)
			{
				state = 1;
				GameScreen.triggerAlarm();
			}
			if (GameScreen.alerted)
			{
				GameScreen.checkDetection(this, ALARM_MS);
			}
			// break rather than return, so an alarm also takes bullets and fires like any hostile
			// entity.
			break;
		default:
			break;
		}
		if ((flags & HOSTILE) == 0)
		{
			return;
		}
		// At most one bullet hits per frame. Damage is 10 plus 2 per gun level, so gun level 3
		// does 16.
		int bullet = GameScreen.findBulletNear(this, (byte) 1);
		if (bullet != -1)
		{
			GameScreen.removeBullet(bullet);
			GameScreen.primaryHits++;
			addHealth(-10 - GameScreen.gunLevel * 2);
		}
		if (action == 3)
		{
			velX = player.posX > posX ? 1 << 12 : -1 << 12;
		}
		else if (action == 2 && (posX < 24 << 12 || posX > GameScreen.levelWidth - (24 << 12)))
		{
			velX = posX < 24 << 12 ? 1 << 12 : -1 << 12;
		}
		// 256 is 1/16 px a frame, so a full turn from +1 px to -1 px takes 8192 / 256 = 32 frames.
		targetVelX = velX > accX ? 256 : -256;
		// A fireDelay of 0 never fires. The count runs only while the entity is below the top
		// edge.
		if (fireDelay > 0 && posY > 0 && ++timer >= fireDelay)
		{
			timer = 0;
			// Angle 128 is straight down; the random -12..12 spreads the shot by about 17 degrees
			// to either side.
			GameScreen.fireBullet((byte) 4, posX, posY, 128 + Resources.random(-12, 12), 3 << 12, (short) 60);
		}
	}

	/**
	 * Picks the movement: 0 stays in place on the map, 1 drifts down, 2 sweeps across, 3 follows
	 * the player across.
	 */
	public void setAction(int id, int arg)
	{
		action = id;
		// Every action resets both easing steps to 1/16 px a frame.
		targetVelX = 256;
		damping = 256;
		if (id == 1)
		{
			// Drifting down reaches 1 px a frame after 16 frames.
			accY = 1 << 12;
		}
		else if (id == 2)
		{
			// A sweep starts towards the far half: an entity in the left half moves right.
			velX = posX < GameScreen.levelWidth >> 1 ? 1 << 12 : -1 << 12;
		}
	}

	/**
	 * Starts the frames from current towards last, one step every delay frames; the frame stays
	 * at last once reached.
	 */
	public void setAnim(int first, int current, int last, int mode, int delay, int n)
	{
		animFrame = current;
		animLast = last;
		// A delay of 0 or less steps the frame every frame.
		animDelay = Math.max(1, delay);
		animTimer = 0;
	}

	public void addHealth(int delta)
	{
		// Damage to an entity already at 0 or below is ignored, but healing still applies.
		if (hp <= 0 && delta < 0)
		{
			return;
		}
		hp += delta;
		if (this == entities[0])
		{
			if (delta < 0)
			{
				// Any damage to the player breaks the kill chain.
				GameScreen.bonusCount = 0;
			}
			// hp is clamped to 0 only on entering state 5. In states 5, 8 and 9 it may stay
			// negative.
			if (hp <= 0 && state != 5 && state != 8 && state != 9)
			{
				hp = 0;
				state = 5;
				timer = 64;
			}
		}
		else if (hp <= 0)
		{
			active = false;
			GameScreen.spawnEffectAt(6, posX, posY);
			// The chain is counted up first, so the first kill after being hit scores value *
			// getScale(1).
			GameScreen.currentScore += value * GameScreen.getScale(++GameScreen.bonusCount);
			if (dropKind > 0)
			{
				// The drop appears where the entity died; with the pool full it is not made.
				spawn((short) dropKind, posX, posY);
			}
		}
	}

	public void setLife(int life)
	{
		hp = life;
	}

	/**
	 * Collision box in pixels around the position.
	 */
	public void setBounds(int left, int top, int right, int bottom)
	{
		boundLeft = left << 12;
		boundTop = top << 12;
		boundRight = right << 12;
		boundBottom = bottom << 12;
	}

	/**
	 * 0 draws in the back pass, anything else in the front pass.
	 */
	public void setOrder(int order)
	{
		this.order = order;
	}

	/**
	 * Slot of the instance that carries this entity's script data: the entity itself.
	 */
	public int slotIndex()
	{
		return indexOf(this);
	}

	/**
	 * The first other active entity whose position lies in a box of w by h (in 1/1024 units of a
	 * 12-bit fixed-point pixel, so 160 is 40 pixels) centred on this one.
	 */
	public Entity findNear(int w, int h)
	{
		// w << 9 is half of w * 1024, so w = 160 gives 81920, which is 20 px to each side.
		int halfW = w << 9;
		int halfH = h << 9;
		for (int i = 1; i < entities.length; i++)
		{
			Entity e = entities[i];
			// The player, missiles and bombs are never found.
			if (e != this && e.active && e.type != MISSILE && e.type != BOMB && Math.abs(e.posX - posX) <= halfW
					&& Math.abs(e.posY - posY) <= halfH)
			{
				return e;
			}
		}
		return null;
	}

	/**
	 * The nearest target on the screen.
	 */
	public Entity grab()
	{
		Entity nearest = null;
		int best = Integer.MAX_VALUE;
		for (int i = 1; i < entities.length; i++)
		{
			Entity e = entities[i];
			// Distance is |dx| + |dy|. On a tie the lower slot is kept.
			int d = Math.abs(e.posX - posX) + Math.abs(e.posY - posY);
			if (onScreen(e) && d < best)
			{
				best = d;
				nearest = e;
			}
		}
		return nearest;
	}

	/**
	 * The next target on the screen after the one held now, in slot order.
	 */
	public Entity nextTarget()
	{
		// Slots are searched after the held one and wrap around. The held one is never returned,
		// so with no other target this gives null.
		int start = GameScreen.grabbedSprite == null ? 0 : indexOf(GameScreen.grabbedSprite);
		for (int k = 1; k < entities.length; k++)
		{
			Entity e = entities[(start + k) % entities.length];
			if (onScreen(e))
			{
				return e;
			}
		}
		return null;
	}

	private static boolean onScreen(Entity e)
	{
		// The subtraction binds before the shift, so the whole difference is turned into pixels.
		int x = e.posX - GameScreen.cameraX >> 12;
		int y = e.posY >> 12;
		return e != entities[0] && e.active && (e.flags & TARGET) != 0 && x >= 0 && x <= 176 && y >= 0 && y <= 220;
	}

	/**
	 * Moves by dx, dy and tells whether this entity still stands over the platform.
	 */
	public boolean moveOn(int dx, int dy, Entity platform)
	{
		posX += dx;
		posY += dy;
		// Only the x span decides. dy moves the entity but does not affect the answer.
		return platform != null && platform.active && posX >= platform.posX + platform.boundLeft
				&& posX <= platform.posX + platform.boundRight;
	}

	public void draw(Graphics g, boolean front)
	{
		if (active)
		{
			// Anchor 20 is Graphics.TOP | Graphics.LEFT.
			SpriteBank.drawFrame(g, SpriteBank.frameSlots[spriteId], posX - GameScreen.cameraX >> 12, posY >> 12, animFrame, -1, null, 20);
		}
	}

	public static void drawAll(Graphics g)
	{
		for (int i = 0; i < entities.length; i++)
		{
			// Inactive entities are visited too; draw skips them.
			if (entities[i].order == 0)
			{
				entities[i].draw(g, false);
			}
		}
	}

	public static void drawAllFront(Graphics g)
	{
		for (int i = 0; i < entities.length; i++)
		{
			if (entities[i].order != 0)
			{
				entities[i].draw(g, true);
			}
		}
	}
}
