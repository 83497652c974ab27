/*
 * Drives the ship with MIDP key states and checks its movement and facing, firing with each weapon
 * type, shots splitting into parts, shots removed off the view or on blocked cells, and a weapon
 * running out of time. Keys are pressed with Harness.key outside the game lock. The test then
 * waits with ticks or until and reads state under the lock. releaseKeys runs after every test and
 * also inside the movement test, so a held key never carries into the next step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

public class PlayerTest extends GameTest {

	@After
	public void releaseKeys() {
		for (int action : new int[] { Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE }) {
			Harness.key(action, false);
		}
	}

	/** Whether a live shot of that variant is in the game. */
	private boolean shotOf(int variant) {
		for (int i = 0; i < Harness.size("actors"); i++) {
			Object actor = Harness.list("actors", i);
			// Kind 0 marks a shot, and variant tells which one.
			if ((Integer) Harness.get(actor, "kind") == 0 && (Integer) Harness.get(actor, "variant") == variant) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The type and 300 of weapon time are set together under the lock so the weapon does not run
	 * out before its shot appears. FIRE stays held until a later release.
	 */
	private void fire(int type) {
		synchronized (Harness.game) {
			Harness.set(player, "type", type);
			Harness.set(Harness.type("Actor"), "weaponTime", (short) 300);
		}
		Harness.key(Canvas.FIRE, true);
	}

	@Test
	public void heldKeysMoveTheShipInEightDirectionsInsideTheView() throws Exception {
		// dx, dy and the facing code of Sprite2.lookupAngle
		int[][] moves = { { 0, 1, 0 }, { 0, -1, 1 }, { -1, 0, 2 }, { 1, 0, 3 }, { -1, 1, 4 }, { 1, 1, 5 }, { -1, -1, 6 }, { 1, -1, 7 } };
		for (int[] move : moves) {
			// Starting 120 in from the left and from the view's top leaves room to move in every
			// direction.
			int x0 = 120, screenY0 = 120;
			synchronized (Harness.game) {
				Harness.set(player, "posX", x0);
				Harness.set(player, "posY", Harness.gi("cameraY") + screenY0);
			}
			int[] keys = { move[0] < 0 ? Canvas.LEFT : Canvas.RIGHT, move[1] < 0 ? Canvas.UP : Canvas.DOWN };
			for (int i = 0; i < 2; i++) {
				// A zero component presses no key, so straight moves hold one key and diagonals
				// hold two.
				if (move[i] != 0) {
					Harness.key(keys[i], true);
				}
			}
			Harness.ticks(3);
			synchronized (Harness.game) {
				// layer holds the facing code, and state 1 marks a moving ship.
				assertEquals(move[2], Harness.getInt(player, "layer"));
				assertEquals(1, Harness.getInt(player, "state"));
				assertEquals(move[0], Integer.signum(Harness.getInt(player, "posX") - x0));
				// Measured against cameraY, because the camera rises each tick and map y alone
				// would drift.
				assertEquals(move[1], Integer.signum(Harness.getInt(player, "posY") - Harness.gi("cameraY") - screenY0));
			}
			releaseKeys();
			// After the keys are released, two ticks bring the ship back to state 0.
			Harness.ticks(2);
			synchronized (Harness.game) {
				assertEquals(0, Harness.getInt(player, "state"));
				// the parts stand at the ship, in the still sequence of its facing
				for (String part : new String[] { "shadowPart", "bodyPart", "headPart" }) {
					assertEquals(Harness.getInt(player, "posX"), Harness.get(Harness.g(part), "x"));
					assertEquals(move[2], Harness.get(Harness.g(part), "seqIndex"));
				}
			}
		}
		Harness.key(Canvas.LEFT, true);
		Harness.key(Canvas.DOWN, true);
		// Holding LEFT and DOWN for 70 ticks drives the ship to the view's lower left, where it
		// stops at x 12 and screen y 236.
		Harness.ticks(70);
		synchronized (Harness.game) {
			assertEquals(12, Harness.getInt(player, "posX"));
			assertEquals(236, Harness.getInt(player, "posY") - Harness.gi("cameraY"));
		}
	}

	@Test
	public void fireHeldSpawnsTheShotsOfEveryWeaponType() throws Exception {
		int[] types = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 15, 16, 18, 19, 22 };
		for (final int type : types) {
			fire(type);
			assertTrue("weapon " + type, Harness.until(() -> shotOf(type)));
			// running stays true while FIRE is held and turns false one tick after release.
			assertTrue((Boolean) Harness.get(player, "running"));
		}
		Harness.key(Canvas.FIRE, false);
		Harness.ticks(1);
		assertFalse((Boolean) Harness.get(player, "running"));
	}

	@Test
	public void shotsSplitIntoTheirParts() throws Exception {
		// a target above the ship, for the seeking parts and the trail, that does not die; the
		// camera stands at the map's top so that the target stays in the view
		synchronized (Harness.game) {
			Harness.gset("cameraY", 0);
			Harness.set(player, "posY", 230);
			Harness.gcall("spawnEnemyByIndex", 120, 100, 6, 0);
			// The new enemy is the only entry of scriptedActors.
			Object target = Harness.list("scriptedActors", 0);
			Harness.set(target, "lifetime", 100000);
			Harness.set(target, "script", null);
		}
		// Each pair is a weapon type and the shot variant it must split into. For example, type 10
		// must yield variant 13.
		int[][] splits = { { 10, 13 }, { 11, 13 }, { 12, 13 }, { 14, 15 }, { 16, 17 }, { 5, 21 } };
		for (final int[] split : splits) {
			fire(split[0]);
			assertTrue("weapon " + split[0], Harness.until(() -> shotOf(split[1])));
		}
		fire(10);
		// Finds a variant 13 part with elapsed 1, which catches a part on its first tick after the
		// split.
		assertTrue(Harness.until(() -> {
			for (int i = 0; i < Harness.size("actors"); i++) {
				Object shot = Harness.list("actors", i);
				if ((Integer) Harness.get(shot, "variant") == 13 && (Integer) Harness.get(shot, "elapsed") == 1) {
					return true;
				}
			}
			return false;
		}));
	}

	@Test
	public void shotsVanishOffTheViewAndBurstOnBlockedCells() throws Exception {
		Object offView, blocked;
		synchronized (Harness.game) {
			// the blocked cell at row 44, column 2, brought into the view
			Harness.gset("cameraY", 44 * 24 - 100);
			Harness.set(player, "posY", 44 * 24 + 120);
			int cameraY = Harness.gi("cameraY");
			Object shotTemplate = Harness.g("shotTemplate");
			// The first shot starts 12 below the view's top, and the second at the centre of cell
			// (2, 44), that is (60, 1068).
			Harness.gcall("spawnShot", shotTemplate, 120, cameraY + 12, 0, 0, 1, 18, 27, 0);
			Harness.gcall("spawnShot", shotTemplate, 2 * 24 + 12, 44 * 24 + 12, 0, 0, 1, 18, 27, 0);
			offView = Harness.list("actors", 0);
			blocked = Harness.list("actors", 1);
		}
		Harness.ticks(2);
		synchronized (Harness.game) {
			// Both shots end in state 9 and leave actors. Only the blocked one leaves a
			// decoration, at its x of 60.
			assertEquals(9, Harness.get(offView, "state"));
			assertEquals(9, Harness.get(blocked, "state"));
			assertEquals(0, Harness.size("actors"));
			assertEquals(1, Harness.size("decorations"));
			assertEquals(2 * 24 + 12, Harness.get(Harness.list("decorations", 0), "posX"));
		}
	}

	@Test
	public void aWeaponRunsOutOfTimeAndFallsBackToTheBasicOne() throws Exception {
		fire(3);
		synchronized (Harness.game) {
			// With only 4 of time left, the weapon runs out within a few ticks and the type falls
			// back to 0.
			Harness.set(Harness.type("Actor"), "weaponTime", (short) 4);
		}
		assertTrue(Harness.until(() -> Harness.getInt(player, "type") == 0));
		// Read as Number, so the check holds whatever type the field has boxed.
		assertTrue(((Number) Harness.get(Harness.type("Actor"), "weaponTime")).intValue() <= 0);
		// the basic weapon has no time and goes on
		Harness.ticks(12);
		assertEquals(0, Harness.getInt(player, "type"));
		assertTrue(Harness.until(() -> shotOf(0)));
	}
}
