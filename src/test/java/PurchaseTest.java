/*
 * Checks that pausing the MIDlet halts frames and music, and that a continue bought on the game
 * over screen ends unpaid while Connection.paid is false. gameOver brings the game to mode 3 with
 * music track 1. buyContinue presses FIRE there and returns the mode that follows the purchase.
 * RecordsTest also calls buyContinue after it allows payment.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PurchaseTest extends GameTest {

	private static void gameOver() throws Exception {
		synchronized (Harness.game) {
			Harness.gset("lives", 1);
			// With one life left, damagePlayer(-100) ends the game.
			Harness.gcall("damagePlayer", -100);
			assertEquals(3, Harness.gi("gameMode"));
			assertEquals(1, Harness.getInt(Harness.type("MusicPlayer"), "currentTrack"));
		}
	}

	/** FIRE on the game over screen buys a continue; answers the game mode that follows. */
	static int buyContinue() throws Exception {
		gameOver();
		Harness.key(Canvas.FIRE, true);
		Harness.key(Canvas.FIRE, false);
		// Mode 4 holds as soon as FIRE is released, while the purchase is under way. The wait
		// below lasts until the game leaves that mode.
		assertEquals(4, Harness.gi("gameMode"));
		assertTrue(Harness.until(() -> Harness.gi("gameMode") != 4));
		return Harness.gi("gameMode");
	}

	@Test
	public void pausingTheMidletStopsTheTicksAndTheMusic() throws Exception {
		// as the emulator's window does when it is minimised and restored
		MIDletBridge.getMIDletAccess().pauseApp();
		assertTrue((Boolean) Harness.g("paused"));
		assertFalse((Boolean) Harness.get(Harness.type("MusicPlayer"), "playing"));
		assertNull(Harness.get(Harness.type("MusicPlayer"), "player"));
		// The first sleep lets a frame already under way finish. Over the next 400 ms the counter
		// must not move.
		Thread.sleep(200);
		int frame = Harness.gi("frameCounter");
		Thread.sleep(400);
		assertEquals(frame, Harness.gi("frameCounter"));
		MIDletBridge.getMIDletAccess().startApp();
		Harness.ticks(3);
		// At least three frames after startApp, and music track 0 again.
		assertTrue(Harness.gi("frameCounter") >= frame + 3);
		assertEquals(0, Harness.getInt(Harness.type("MusicPlayer"), "currentTrack"));
	}

	@Test
	public void anUnpaidContinueLeavesTheGameOverAndCountsNothing() throws Exception {
		// An unpaid continue leads to mode 5. It leaves smsRecords[0][0] at 0, puts a positive
		// value in smsRecords[1][0] and leaves no lives.
		assertEquals(5, buyContinue());
		int[][] records = (int[][]) Harness.g("smsRecords");
		assertEquals(0, records[0][0]);
		assertTrue(records[1][0] > 0);
		assertEquals(0, Harness.gi("lives"));
		// FIRE now starts a new game at stage 1
		Harness.key(Canvas.FIRE, true);
		Harness.key(Canvas.FIRE, false);
		synchronized (Harness.game) {
			assertEquals(2, Harness.gi("gameMode"));
			assertEquals(1, Harness.gi("levelId"));
			assertEquals(3, Harness.gi("lives"));
			assertEquals(0, Harness.gi("score"));
		}
	}
}
