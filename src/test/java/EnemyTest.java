/*
 * Drives the running game through Harness to check how enemies behave: spawn points releasing
 * waves, enemy scripts moving and firing, kills dropping items and releasing groups, bullets
 * draining energy and then lives, contact and platforms, and the boss clearing the stage. Each
 * test starts from the empty stage 1 that GameTest prepares. It sets things up under the Game
 * canvas lock so no tick runs halfway through, lets the game run with Harness.ticks or
 * Harness.until, and then reads the results under the lock again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTest extends GameTest {

	/** Adds the enemy of that row of the enemy table at the camera plus (x, y), and answers it. */
	private Object enemy(int index, int x, int y, int id) {
		// spawnEnemyByIndex appends to scriptedActors, so the last element is the new enemy; this
		// holds only because every caller holds the lock, so no tick can append another enemy in
		// between.
		Harness.gcall("spawnEnemyByIndex", x, y, index, id);
		return Harness.list("scriptedActors", Harness.size("scriptedActors") - 1);
	}

	/** A basic shot of the player's where the target stands. */
	private void shoot(Object target) {
		// Passes mode 0, variant 0, layer 1, phase 0, lane 27 and delay 0 to spawnShot.
		Harness.gcall("spawnShot", Harness.g("shotTemplate"), Harness.getInt(target, "posX"),
				Harness.getInt(target, "posY"), 0, 0, 1, 0, 27, 0);
	}

	private Object bullet(final int variant) {
		// Answers the first actor in the list with kind 1 and that variant, or null once none is
		// left.
		return Harness.find("actors", a -> Harness.getInt(a, "kind") == 1 && Harness.getInt(a, "variant") == variant);
	}

	@Test
	public void spawnPointsArmReleaseTheirWaveFromTheStageFileAndRetire() throws Exception {
		final int cameraY;
		synchronized (Harness.game) {
			// A snapshot: tick lowers cameraY by one each tick while it is above 0, so the later
			// position checks compare against this value.
			cameraY = Harness.gi("cameraY");
			// wave 2 of enemyway_out1.ini, in view; another below the view; one armed by the ship's box
			Harness.gcall("addSpawnPoint", 120, cameraY + 120, 0, 2, 0, 0, 0, 0);
			Harness.gcall("addSpawnPoint", 120, cameraY + 300, 0, 1, 0, 0, 0, 0);
			Harness.gcall("addSpawnPoint", Harness.getInt(player, "posX"), cameraY - 100, 1, 8, 1, 0, 1, 15);
		}
		// Harness.ticks gives up after 400 sleeps of 20 ms, so it returns even if frameCounter
		// stops rising.
		Harness.ticks(2);
		synchronized (Harness.game) {
			Object first = Harness.find("scriptedActors", a -> Harness.getInt(a, "kind") == 8);
			assertNotNull(first);
			assertEquals(80, Harness.getInt(first, "posX"));
			assertTrue(Harness.getInt(first, "posY") < cameraY);
			assertEquals(1, Harness.getInt(first, "spawnDelay"));
			assertEquals(3, ((boolean[]) Harness.get(first, "stepDone")).length);
			// The point placed 300 below the camera's top, 60 past the view's bottom, is already
			// gone after two ticks.
			assertNull(Harness.find("spawnPoints", p -> Harness.getInt(p, "type") == 1));
			assertTrue((Boolean) Harness.get(Harness.find("spawnPoints", p -> Harness.getInt(p, "type") == 8), "triggered"));
		}
		// the second of wave 2, with its id, 30 ticks later; then the one-pass point is done
		assertTrue(Harness.until(() -> Harness.find("scriptedActors", a -> Harness.getInt(a, "id") == 3) != null));
		assertTrue(Harness.until(() -> Harness.find("spawnPoints", p -> Harness.getInt(p, "type") == 2) == null));
		// The check uses the snapshot cameraY, so "below" means more than 200 under where the view
		// was at the start.
		assertNull(Harness.find("scriptedActors", a -> Harness.getInt(a, "kind") == 7 && Harness.getInt(a, "posY") > cameraY + 200));
	}

	@Test
	public void enemyScriptsMoveAimFireAndStartWaves() throws Exception {
		final Object aimer, turner;
		final int y0;
		synchronized (Harness.game) {
			aimer = enemy(0, 120, 20, 0);
			turner = enemy(1, 30, 20, 0);
			enemy(2, 200, 20, 0);
			enemy(3, 160, 20, 0);
			y0 = Harness.getInt(aimer, "posY");
		}
		// lane 40: a bullet that flies to where the ship was
		assertTrue(Harness.until(() -> bullet(0) != null));
		synchronized (Harness.game) {
			Object aimed = bullet(0);
			assertEquals(40, Harness.getInt(aimed, "lane"));
			assertEquals(Harness.getInt(player, "posX"), Harness.getInt(aimed, "destX"));
			// The aimer's script has carried it 60 pixels down by the time its bullet exists.
			assertEquals(y0 + 60, Harness.getInt(aimer, "posY"));
		}
		// lane 99: the enemy turns toward the ship and fires a mirrored pair that way
		assertTrue(Harness.until(() -> bullet(1) != null));
		synchronized (Harness.game) {
			// With w and h of 10, directionTo answers one of eight codes; for example, a ship at x
			// 120 and well below a turner still at x 30 gives dx 90 and a positive dy, which is
			// code 5.
			byte toward = (Byte) Harness.gcall("directionTo", turner, Harness.getInt(player, "posX"), Harness.getInt(player, "posY"), 10, 10);
			assertEquals(toward, Harness.get(turner, "layer"));
			assertEquals(Harness.call(Harness.type("Sprite2"), "lookupAngle", toward), Harness.get(bullet(1), "lane"));
		}
		// a bullet with a script bursts into a ring; op 11 adds the spawn point of wave 6
		assertTrue(Harness.until(() -> bullet(3) != null));
		assertTrue(Harness.until(() -> Harness.find("spawnPoints", p -> Harness.getInt(p, "type") == 6
				&& Harness.getInt(p, "originY") == 700) != null));
	}

	@Test
	public void aKillCountsShowsTheExplosionDropsItemsAndReleasesTheGroup() throws Exception {
		final Object dropper, leader;
		synchronized (Harness.game) {
			dropper = enemy(1, 60, 60, 3);
			leader = enemy(2, 180, 60, 0);
			// A basic shot takes 10, so a lifetime of 10 lets a single shot kill the leader.
			Harness.set(leader, "lifetime", 10);
			shoot(dropper);
			shoot(leader);
			assertEquals(30, Harness.getInt(dropper, "lifetime"));
		}
		Harness.ticks(2);
		synchronized (Harness.game) {
			// the dropper has 30 and a basic shot takes 10
			assertEquals(20, Harness.getInt(dropper, "lifetime"));
			// A lifetime of 1 lets the next shot finish the dropper.
			Harness.set(dropper, "lifetime", 1);
			shoot(dropper);
		}
		assertTrue(Harness.until(() -> Harness.gi("killCount") == 2));
		assertTrue(Harness.until(() -> Harness.find("scriptedActors", a -> a == dropper || a == leader) == null));
		synchronized (Harness.game) {
			// One of the two pickups carries id 3, the id the dropper was spawned with.
			assertEquals(2, Harness.size("pickups"));
			assertNotNull(Harness.find("pickups", p -> Harness.getInt(p, "id") == 3));
			assertNotNull(Harness.find("decorations", d -> Harness.getInt(d, "kind") == 5));
			assertNotNull(Harness.find("spawnPoints", p -> Harness.getInt(p, "type") == 5));
		}
		// group 5 is wave 5: three divers
		assertTrue(Harness.until(() -> Harness.size("scriptedActors") == 3));
	}

	@Test
	public void bulletsCostEnergyThenLivesThenTheGame() throws Exception {
		// Each row holds energy and lives before the hit, then the expected energy and lives after
		// it. One bullet costs 10: 100 becomes 90; 10 becomes 0, so damagePlayer takes a life and
		// refills energy to 100; with 1 life left, lives reach 0 and the game is over.
		int[][] steps = { { 100, 3, 90, 3 }, { 10, 3, 100, 2 }, { 10, 1, 100, 0 } };
		for (int[] step : steps) {
			synchronized (Harness.game) {
				Harness.gset("energy", step[0]);
				Harness.gset("lives", step[1]);
				// Arguments: anim 3, placed 12 above the ship, mode 1, lane 9, script 0 (none),
				// target (0, 0).
				Harness.gcall("spawnBullet", 3, Harness.getInt(player, "posX"), Harness.getInt(player, "posY") - 12, 1, 0, 0, 0, 9, 0, 0, 0, 0);
			}
			assertTrue(Harness.until(() -> bullet(0) == null));
			synchronized (Harness.game) {
				assertEquals(step[2], Harness.gi("energy"));
				assertEquals(step[3], Harness.gi("lives"));
			}
		}
		// damagePlayer sets mode 3 and plays track 1; tick then returns early, so frameCounter
		// stops rising until the next test's newGame.
		assertEquals(3, Harness.gi("gameMode"));
		assertEquals(1, Harness.getInt(Harness.type("MusicPlayer"), "currentTrack"));
	}

	@Test
	public void touchCostsScorePlatformsCarryTheShipAndEnemiesBelowTheViewAreDropped() throws Exception {
		final Object rammer, below, platform;
		final int dx;
		synchronized (Harness.game) {
			int cameraY = Harness.gi("cameraY");
			Harness.set(player, "posX", 40);
			rammer = enemy(6, 40, Harness.getInt(player, "posY") - cameraY - 12, 0);
			// At y 300 this enemy starts past the view's bottom edge at 240.
			below = enemy(6, 200, 300, 0);
			platform = enemy(4, 160, 200, 0);
			Harness.gset("score", 0);
		}
		Harness.ticks(2);
		synchronized (Harness.game) {
			// Touching the rammer costs 100 points and counts as a kill; the enemy dropped below
			// the view does not count.
			assertEquals(-100, Harness.gi("score"));
			assertEquals(1, Harness.gi("killCount"));
			assertNull(Harness.find("scriptedActors", a -> a == rammer || a == below));
			// the ship steps onto the platform
			Harness.set(player, "posX", Harness.getInt(platform, "posX"));
			Harness.set(player, "posY", Harness.getInt(platform, "posY") - 5);
		}
		Harness.ticks(2);
		synchronized (Harness.game) {
			assertTrue((Boolean) Harness.get(platform, "onTarget"));
			dx = Harness.getInt(player, "posX") - Harness.getInt(platform, "posX");
		}
		Harness.ticks(10);
		synchronized (Harness.game) {
			assertTrue(Harness.getInt(player, "posX") < 150);
			// The gap between the ship and the platform stays the same, so the platform carried
			// the ship with it.
			assertEquals(dx, Harness.getInt(player, "posX") - Harness.getInt(platform, "posX"));
		}
	}

	@Test
	public void theBossPlaysItsLongExplosionAndClearsTheStage() throws Exception {
		final Object boss, other;
		synchronized (Harness.game) {
			// With the camera at the top, tick clears the stage as soon as scriptedActors and
			// spawnPoints are both empty.
			Harness.gset("cameraY", 0);
			Harness.set(player, "posY", 230);
			boss = enemy(5, 120, 60, 0);
			other = enemy(6, 30, 100, 0);
			Harness.set(other, "script", null);
			Harness.set(boss, "lifetime", 1);
			shoot(boss);
		}
		assertTrue(Harness.until(() -> (Boolean) Harness.get(boss, "exploding")));
		synchronized (Harness.game) {
			// the boss stays while it explodes; an enemy of another kind is cleared at once
			assertNotNull(Harness.find("scriptedActors", a -> a == boss));
			// State 9 marks an enemy for removal by updateList on the next tick.
			assertEquals(9, Harness.getInt(other, "state"));
			assertEquals(1, Harness.gi("killCount"));
		}
		// its bursts of explosions, while the stage waits for it
		assertTrue(Harness.until(() -> Harness.size("decorations") >= 5));
		// The stage stays in mode 2 while the exploding boss is still in scriptedActors.
		assertEquals(2, Harness.gi("gameMode"));
		assertTrue(Harness.until(() -> Harness.gi("gameMode") == 6));
		assertEquals(0, Harness.size("scriptedActors"));
		assertEquals(2, Harness.getInt(Harness.type("MusicPlayer"), "currentTrack"));
		// no stage 2 ships: stage 1 again, from the map's bottom
		assertTrue(Harness.until(() -> Harness.gi("gameMode") == 2));
		assertEquals(1, Harness.gi("levelId"));
		// startStage puts the camera back at mapHeight minus 240, the map's bottom.
		assertTrue(Harness.gi("cameraY") > 1100);
	}
}
