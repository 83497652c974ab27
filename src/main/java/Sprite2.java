/*
 * Draws a figure from three shared parts (shadow, body and head) and, while running, spawns shots
 * whose layout and rate depend on its type. update moves the figure and recolours a shared part
 * only when its colour differs; a shadow change on a non-zero type also restarts the countdown in
 * Actor.weaponTime. draw poses the parts at the camera-relative position and then paints them.
 * handleEvent is called with a time counter, and on matching ticks it calls Game.spawnShot
 * directly or through spawnRepeated, using offsets for the start point and lookupAngle for the
 * direction. Firing in game mode 2 drains the shared countdown until type drops to 0.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite2 extends Sprite {

	/**
	 * Colours start at -1, so the first update recolours each part unless that part is passed -1
	 * itself.
	 */
	public int bodyColour = -1;

	public int headColour = -1;

	public int shadowColour = -1;

	public boolean ready;

	public int direction;

	public boolean running;

	/**
	 * Selects the firing pattern in handleEvent and the offsets row it reads; updateTimer sets it
	 * to 0 once the shared countdown expires, which falls back to the type 0 pattern.
	 */
	public int type = Game.defaultTypes[2];

	private boolean triggered;

	/**
	 * Type 18 steps through this table once per shot and passes the entry as the shot's last
	 * argument; frameIndex advances before the read, so shots get 1, 1, 0, 2, 3, 4, 4, 3, 2, 0 and
	 * then repeat.
	 */
	private byte[] frameTable = new byte[]{0, 1, 1, 0, 2, 3, 4, 4, 3, 2};

	private int tick;

	private int frameIndex;
	/**
	 * Each row holds eight x,y pairs, read at index layer << 1 and the next one; for layer 2 that
	 * is entries 4 and 5. Rows 0 to 2 serve types 0 to 2 directly, row 2 also types 3 and 4, row 3
	 * types 5, 21 and 22, row 4 types 6 to 8 with fixed layers, rows 5 and 6 types 10 to 16, row 7
	 * type 18 and row 8 type 19.
	 */
	public static byte[][] offsets = new byte[][]{
			{0, -5, 0, -20, -20, -5, 20, -5, -14,
					-14, 2, -13, -12, -21, 0, -20},
			{0, 0, 0, -25, -23, -13, 23, -13,
					-17, -2, 18, 0, -15, -34, 15, -33},
			{0, 13, 0, -33, -23, -11, 23, -11, -17,
					3, 18, 5, -17, -32, 17, -32},
			{0, 6, 0, -16, -16, -5, 16, -5, -5, -3, 7, -3,
					-10, -19, 10, -19},
			{0, -10, 0, -16, -16, -15, 16, -15, -10,
					6, 10, 0, -10, -19, 10, -19},
			{0, -5, 0, -20, -20, -7, 20, -7, -14, -7, 13,
					-10, -10, -28, 12, -30},
			{0, 0, 0, -25, -20, -14, 20, -14, -14, -2,
					13, -5, -10, -28, 12, -30},
			{0, -5, 0, -20, -10, -14, 10, -14, -4, -14,
					2, -13, -3, -18, 0, -20},
			{0, 0, 0, -28, -14, -11, 14, -11, -10, -8, 10,
					-5, -8, -23, 8, -28},
			{0, 0, 0, -48, -33, -33, 33, -33, -28,
					-20, 28, -20, -18, -43, 18, -43}};

	// Counts down the shared timer and clears the type once it runs out.
	private void updateTimer() {
		// Only a non-zero type in game mode 2 consumes time; in any other case the countdown stays
		// put.
		if (type != 0 && Game.gameMode == 2) {
			Actor.weaponTime--;
			if (Actor.weaponTime <= 0)
				type = 0;
		}
	}

	/**
	 * Records the new position, then recolours the body, head and shadow only when each colour
	 * changes, so repeated calls with the same values touch no global state.
	 */
	public void update(int x, int y, int bodyColour, int headColour, int shadowColour) {
		posX = x;
		posY = y;
		if (this.bodyColour != bodyColour) {
			Game.recolourBody(bodyColour);
			this.bodyColour = bodyColour;
			// A new body colour resets both frame and stage to 24.
			frame = 24;
			stage = 24;
		}

		if (this.headColour != headColour) {
			Game.recolourHead(headColour);
			this.headColour = headColour;
		}

		if (this.shadowColour != shadowColour) {
			Game.recolourShadow(shadowColour);
			// A new shadow colour restarts the shared countdown, with a length that depends on the
			// player's type: 300 for 18, 8, 9 and 4, 100 for 5, 12 and 22, and 200 otherwise.
			if (type != 0) {
				if ((Game.player.type == 18) || (Game.player.type == 8)
						|| (Game.player.type == 9)
						|| (Game.player.type == 4))
					Actor.weaponTime = 300;
				else if ((Game.player.type == 5)
						|| (Game.player.type == 12)
						|| (Game.player.type == 22))
					Actor.weaponTime = 100;
				else
					Actor.weaponTime = 200;
			}
			this.shadowColour = shadowColour;
		}

		// ready is refreshed on every update from canDraw, using the current direction.
		ready = canDraw(direction);
	}

	/**
	 * Returns true for any argument.
	 */
	public boolean canDraw(int time) {
		return true;
	}

	/**
	 * The three parts live on Game and are shared, so drawParts must re-pose them for this sprite
	 * before painting; painting shadow, then body, then head leaves the head on top.
	 */
	public void draw(Graphics g, int cameraX, int cameraY) {
		drawParts(cameraX, cameraY);
		Game.shadowPart.paint(g);
		Game.bodyPart.paint(g);
		Game.headPart.paint(g);
	}

	public void drawParts(int cameraX, int cameraY) {
		int sx = posX - cameraX;
		int sy = posY - cameraY;
		int sf = 0;
		int bx = posX - cameraX;
		int by = posY - cameraY;
		int bf = 0;
		int hx = posX - cameraX;
		int hy = posY - cameraY;
		int hf = 0;
		// All three parts get the same camera-relative position and frame; state 0 looks up
		// sequence 0 and states 1 and 4 look up sequence 8 for the current layer, while any other
		// state draws frame 0.
		switch (state) {
			case 0 :
				hf = bf = sf = Game.lookupFrame(0, layer);
				break;
			case 1 :
			case 4 :
				hf = bf = sf = Game.lookupFrame(8, layer);
				break;
		}

		Game.shadowPart.setPose(sx, sy, sf);
		Game.bodyPart.setPose(bx, by, bf);
		Game.headPart.setPose(hx, hy, hf);
	}

	/**
	 * time is a running counter; each type group fires only when time passes its modulus test, and
	 * every group except 19 charges the shared countdown once per firing, not once per shot.
	 */
	public void handleEvent(int time) {
		if (running == false) {
			return;
		}
		switch (type) {
			case 0 :
			case 1 :
			case 2 :
				byte ox = offsets[type][0 + (layer << 1)];
				byte oy = offsets[type][1 + (layer << 1)];
				// Fires when time % 6 is 2 or 4; for example, time 8 fires and time 6 does not.
				triggered = time % 6 >= 1 && time % 2 == 0;
				if (triggered) {
					updateTimer();
					int angle = lookupAngle(layer);
					int spread = 18;
					if (type == 1)
						spread = 21;
					// The second shot sits spread units back along the angle, so type 1 spaces its
					// pair 21 apart and types 0 and 2 space theirs 18 apart.
					int[] p = Actor.offsetAlong(posX + ox, posY + oy, -spread, angle);
					Game.spawnShot(Game.shotTemplate, posX + ox, posY + oy, 0, type, layer, spread, angle, 0);
					Game.spawnShot(Game.shotTemplate, p[0], p[1], 0, type, layer, spread, angle, 0);
				}
				break;
			case 3 :
			case 4 :
				ox = offsets[2][0 + (layer << 1)];
				oy = offsets[2][1 + (layer << 1)];
				// Fires only when time % 6 is 3, for example at times 3, 9 and 15.
				triggered = time % 6 >= 1 && time % 3 == 0;
				if (triggered) {
					updateTimer();
					int angle = lookupAngle(layer);
					int spread = 18;
					spawnRepeated(Game.shotTemplate, posX + ox, posY + oy, 0,
							type, layer, spread, angle, type, 0);
					// Adding 35 or 2 modulo 37 turns the angle two steps either way; for example,
					// angle 0 gives 35 and 2. Type 4 adds one step each way below, making a
					// five-way fan of three-shot lines.
					spawnRepeated(Game.shotTemplate, posX + ox, posY + oy, 0,
							type, layer, spread, (angle + 35) % 37, type, 0);
					spawnRepeated(Game.shotTemplate, posX + ox, posY + oy, 0,
							type, layer, spread, (angle + 2) % 37, type, 0);
					if (type == 4) {
						spawnRepeated(Game.shotTemplate, posX + ox, posY + oy,
								0, type, layer, spread, (angle + 36) % 37,
								type, 0);
						spawnRepeated(Game.shotTemplate, posX + ox, posY + oy,
								0, type, layer, spread, (angle + 1) % 37,
								type, 0);
					}
				}
				break;
			case 5 :
			case 21 :
			case 22 :
				ox = offsets[3][0 + (layer << 1)];
				oy = offsets[3][1 + (layer << 1)];
				// Fires when time % 12 is 4 or 8. Type 5 fires one shot and type 22 a three-way
				// fan; type 21 spawns nothing here but still charges the countdown.
				triggered = time % 6 >= 1 && time % 4 == 0;
				if (triggered) {
					updateTimer();
					int angle = lookupAngle(layer);
					int spread = 18;
					if (type == 5)
						Game.spawnShot(Game.shotTemplate, posX + ox,
								posY + oy, 0, type, layer, spread, angle, 0);
					if (type == 22) {
						Game.spawnShot(Game.shotTemplate, posX + ox,
								posY + oy, 0, type, layer, spread, angle, 0);
						Game.spawnShot(Game.shotTemplate, posX + ox,
								posY + oy, 0, type, layer, spread,
								(angle + 35) % 37, 0);
						Game.spawnShot(Game.shotTemplate, posX + ox,
								posY + oy, 0, type, layer, spread,
								(angle + 2) % 37, 0);
					}
				}
				break;
			case 6 :
			case 7 :
			case 8 :
				// Fires unless time is a multiple of 6. Each shot uses a fixed layer (1, then 0, 2
				// and 3) with its offset pair from row 4: type 6 fires one shot, type 7 two and
				// type 8 four.
				triggered = time % 6 >= 1;
				if (triggered) {
					updateTimer();
					int spread = 18;
					int angle = lookupAngle((byte) 1);
					ox = offsets[4][2];
					oy = offsets[4][3];
					Game.spawnShot(Game.shotTemplate, posX + ox, posY + oy,
							0, type, 1, spread, angle, 0);
					if (type == 7 || type == 8) {
						angle = lookupAngle((byte) 0);
						ox = offsets[4][0];
						oy = offsets[4][1];
						Game.spawnShot(Game.shotTemplate, posX + ox,
								posY + oy, 0, type, 0, spread,
								angle, 0);
					}
					if (type == 8) {
						angle = lookupAngle((byte) 2);
						ox = offsets[4][4];
						oy = offsets[4][5];
						Game.spawnShot(Game.shotTemplate, posX + ox,
								posY + oy, 0, type, 2, spread,
								angle, 0);
						angle = lookupAngle((byte) 3);
						ox = offsets[4][6];
						oy = offsets[4][7];
						Game.spawnShot(Game.shotTemplate, posX + ox,
								posY + oy, 0, type, 3, spread,
								angle, 0);
					}
				}
				break;
			case 9 :
				// Fires every 16th tick and spawns 14 shots in mirrored pairs: three pairs at x ±8
				// with y -12, -16 and -20, carrying last arguments 2 down to 0, then four pairs at
				// x ±16, carrying 6 to 3 on the left and 10 to 7 on the right.
				triggered = time % 16 == 0;
				if (triggered) {
					updateTimer();
					int spread = 24;
					int angle = lookupAngle((byte) 1);
					int columnX = -8;
					int columnY = -20;
					int step = 4;
					for (int k = 2; k >= 0; k--) {
						Game.spawnShot(Game.shotTemplate, posX + columnX,
								posY + columnY + k * step, 0, type, 1, spread,
								angle, k);
						Game.spawnShot(Game.shotTemplate, posX - columnX,
								posY + columnY + k * step, 0, type, 1, spread,
								angle, k);
					}
					int px = -16;
					int py = 0;
					step = 4;
					for (int k = 3; k >= 0; k--) {
						Game.spawnShot(Game.shotTemplate, posX + px, posY
								+ py, 0, type, 1, spread, angle, 3 + k);
						Game.spawnShot(Game.shotTemplate, posX - px, posY
								+ py, 0, type, 1, spread, angle, 7 + k);
					}
				}
				break;
			case 10 :
			case 11 :
			case 12 :
			case 14 :
			case 15 :
			case 16 :
				// Type 16 reads row 6 and the rest read row 5; these types fire every 12th tick
				// with spread 4, or 16 for type 14 and 10 for type 16.
				ox = offsets[type == 16 ? 6 : 5][0
						+ (layer << 1)];
				oy = offsets[type == 16 ? 6 : 5][1
						+ (layer << 1)];
				triggered = time % 12 == 0;
				if (triggered) {
					updateTimer();
					int angle = lookupAngle(layer);
					int spread = 4;
					if (type == 14)
						spread = 16;
					if (type == 16)
						spread = 10;
					Game.spawnShot(Game.shotTemplate, posX + ox, posY + oy,
							0, type, layer, spread, angle, 0);
				}
				break;
			case 18 :
				// time % 1 is always 0, so type 18 fires on every call, advancing frameIndex each
				// time and wrapping after ten entries.
				triggered = time % 1 == 0;
				if (triggered) {
					updateTimer();
					tick++;
					if (tick % 1 == 0)
						frameIndex = (frameIndex + 1) % frameTable.length;
					ox = offsets[7][0 + (layer << 1)];
					oy = offsets[7][1 + (layer << 1)];
					int spread = 12;
					int angle = lookupAngle(layer);
					Game.spawnShot(Game.shotTemplate, posX + ox, posY + oy,
							0, type, layer, spread, angle, frameTable[frameIndex]);
				}
				break;
			case 19 :
				ox = offsets[8][0 + (layer << 1)];
				oy = offsets[8][1 + (layer << 1)];
				// Fires every 12th tick and only for layers up to 3; unlike the other groups it
				// never calls updateTimer, so it does not drain the countdown. Its one shot starts
				// 28 back along the angle.
				triggered = time % 12 == 0 && layer <= 3;
				if (triggered) {
					int angle = lookupAngle(layer);
					int spread = 28;
					int[] p = Actor.offsetAlong(posX + ox, posY + oy, -spread, angle);
					Game.spawnShot(Game.shotTemplate, p[0], p[1], 0, type,
							layer, spread, angle, 0);
				}
				break;
		}
	}

	/**
	 * Spawns three shots along the angle at 0, half and full spread back; for example, a spread of
	 * 18 gives offsets 0, -9 and -18.
	 */
	public void spawnRepeated(Animation anim, int x, int y, int mode,
							 int kind, int index, int spread, int angle, int variant, int delay) {
		int[] p1 = Actor.offsetAlong(x, y, -(spread >> 1), angle);
		// Halving twice instead of negating spread matters for odd values: a spread of 21 gives
		// offsets -10 and -20.
		int[] p2 = Actor.offsetAlong(x, y, -(spread >> 1) - (spread >> 1), angle);
		Game.spawnShot(anim, x, y, mode, variant, layer, spread, angle, delay);
		Game.spawnShot(anim, p1[0], p1[1], mode, variant, layer, spread,
				angle, delay);
		Game.spawnShot(anim, p2[0], p2[1], mode, variant, layer, spread,
				angle, delay);
	}

	/**
	 * Maps a layer code from 0 to 7 to an angle step; for example, 1 gives 27. Any other code
	 * gives 0, the same as 3. handleEvent wraps these angles modulo 37.
	 */
	public static int lookupAngle(byte code) {
		int angle = 0;
		switch (code) {
			case 7 :
				angle = 32;
				break;
			case 6 :
				angle = 23;
				break;
			case 5 :
				angle = 5;
				break;
			case 4 :
				angle = 14;
				break;
			case 3 :
				angle = 0;
				break;
			case 2 :
				angle = 18;
				break;
			case 1 :
				angle = 27;
				break;
			case 0 :
				angle = 9;
				break;
		}
		return angle;
	}
}
