/*
 * Exercises the game's items against a running game: the map's placed objects and their templates,
 * drawing items and decor, what touching an item does, weapon items and their messages, the
 * message buffer's limit, recolouring the ship and crates that only shots open. Each test changes
 * or reads state while holding the game's lock and waits outside it with Harness.until or
 * Harness.ticks, so the game's own ticks can run between the steps. itemAtShip is the usual way
 * in: it drops an item onto the ship so that a following tick finds them touching.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PickupTest extends GameTest {

	/** Adds an item of that kind and id where the ship is, so that it touches it. */
	private Object itemAtShip(int kind, int id) {
		Harness.gcall("addItem", Harness.g("goods"), Harness.getInt(player, "posX"), Harness.getInt(player, "posY") - 12, 0, kind, id);
		return Harness.list("pickups", Harness.size("pickups") - 1);
	}

	/**
	 * The whole char array becomes the String, so the exact comparisons in the tests pass only if
	 * the array holds the message and nothing more.
	 */
	private String message() {
		return new String((char[]) Harness.get(Harness.g("message"), "text"));
	}

	/**
	 * Copies the pixels of the part's first image with a scanline of its width, so a recoloured
	 * ship part shows up as an unequal array.
	 */
	private int[] pixels(String part) {
		Object image = ((Object[]) Harness.get(Harness.g(part), "images"))[0];
		int w = (Integer) Harness.call(image, "getWidth"), h = (Integer) Harness.call(image, "getHeight");
		int[] rgb = new int[w * h];
		Harness.call(image, "getRGB", rgb, 0, w, 0, 0, w, h);
		return rgb;
	}

	@Test
	public void theMapsObjectsArePlacedWithTheirTemplates() {
		synchronized (Harness.game) {
			Harness.gcall("newGame");
			// A new game places the map's 11 items, among them a relic of kind 25 at (180, 450)
			// and a cloud of kind 9.
			assertEquals(11, Harness.size("pickups"));
			Object relic = Harness.find("pickups", p -> Harness.getInt(p, "kind") == 25);
			assertEquals(180, Harness.getInt(relic, "posX"));
			assertEquals(450, Harness.getInt(relic, "posY"));
			// assertSame checks that the relic uses the goods template's images array itself, not
			// an equal copy.
			assertSame(Harness.get(Harness.g("goods"), "images"), Harness.get(Harness.get(relic, "animation"), "images"));
			Object cloud = Harness.find("pickups", p -> Harness.getInt(p, "kind") == 9);
			assertSame(Harness.get(Harness.g("clouds"), "images"), Harness.get(Harness.get(cloud, "animation"), "images"));
			// The enemies list holds the four decor objects in this order, and each shares the
			// images of its template.
			String[] decor = { "redDeasil", "redWiddershins", "shops", "factories" };
			assertEquals(decor.length, Harness.size("enemies"));
			for (int i = 0; i < decor.length; i++) {
				assertSame(Harness.get(Harness.g(decor[i]), "images"), Harness.get(Harness.get(Harness.list("enemies", i), "animation"), "images"));
			}
		}
	}

	/** Whether the screen shows that colour within 8 pixels of (x, y). */
	private static boolean shows(Image screen, int x, int y, int rgb) {
		// Reads a 17 by 17 block that reaches 8 pixels to each side of (x, y). The mask drops the
		// alpha byte, so an opaque 0xff40e0e0 matches 0x40e0e0.
		int[] pixels = new int[17 * 17];
		screen.getRGB(pixels, 0, 17, x - 8, y - 8, 17, 17);
		for (int pixel : pixels) {
			if ((pixel & 0xffffff) == rgb) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void itemsAndDecorInTheViewAreDrawn() throws Exception {
		synchronized (Harness.game) {
			// near the map's top, where the map's own coordinates fall inside the view's too
			Harness.gset("cameraY", 100);
			Harness.set(player, "posY", 330);
			Harness.gcall("addItem", Harness.g("goods"), 60, 200, 0, 0, 0);
			Harness.gcall("addRedObject", Harness.g("shops"), 180, 200, 0, 0, 0);
		}
		// Two ticks run outside the lock so that the game can take in the new item and shop before
		// the frame is painted.
		Harness.ticks(2);
		synchronized (Harness.game) {
			Image screen = Image.createImage(240, 320);
			Harness.call(Harness.game, "paint", screen.getGraphics());
			// The camera moves during the ticks, so it is read again here. With cameraY still at
			// 100, the objects would be checked at screen row 100.
			int y = 200 - Harness.gi("cameraY");
			assertTrue(shows(screen, 60, y, 0x40e0e0));
			assertTrue(shows(screen, 180, y, 0x9050c0));
		}
	}

	@Test
	public void touchingAnItemTriggersItOnce() throws Exception {
		final int score, lives, bonus;
		final short time;
		synchronized (Harness.game) {
			// Baselines are read under the lock, so each check below compares against them.
			score = Harness.gi("score");
			lives = Harness.gi("lives");
			bonus = Harness.gi("bonus");
			time = (Short) Harness.get(Harness.type("Actor"), "weaponTime");
			// All six kinds get id 4. Together they must add 300 to the score, one life, 500 of
			// weapon time and one bonus, open the door and set switchId to 4.
			for (int kind : new int[] { 0, 1, 3, 7, 9, 10 }) {
				itemAtShip(kind, 4);
			}
		}
		// Once pickups is empty, every touched item is gone. The three extra ticks would show any
		// item that fired twice as a total larger than expected.
		assertTrue(Harness.until(() -> Harness.size("pickups") == 0));
		Harness.ticks(3);
		synchronized (Harness.game) {
			assertEquals(score + 300, Harness.gi("score"));
			assertEquals(lives + 1, Harness.gi("lives"));
			// weaponTime is a static short on Actor, so it is read through the type and widened
			// for the comparison.
			assertEquals(time + 500, ((Short) Harness.get(Harness.type("Actor"), "weaponTime")).intValue());
			assertTrue((Boolean) Harness.g("doorOpen"));
			assertEquals(bonus + 1, Harness.gi("bonus"));
			assertEquals(4, Harness.gi("switchId"));
		}
	}

	@Test
	public void aWeaponItemChangesTheWeaponAndShowsItsMessage() throws Exception {
		synchronized (Harness.game) {
			itemAtShip(13, 0);
		}
		// Type 10 is the weapon that the message below names.
		assertTrue(Harness.until(() -> Harness.getInt(player, "type") == 10));
		assertEquals(200, ((Short) Harness.get(Harness.type("Actor"), "weaponTime")).intValue());
		assertTrue(((boolean[]) Harness.g("collected"))[1]);
		// the message of the file, over the view for about two seconds
		assertEquals("Weapon: split shot", message());
		// messageUntil is a deadline in System.currentTimeMillis terms. More than 1000 ms and no
		// more than 2000 ms left after the wait fits a message shown for two seconds.
		long left = (Long) Harness.g("messageUntil") - System.currentTimeMillis();
		assertTrue(left > 1000 && left <= 2000);
		// item 14 gives back the basic weapon, which has no time
		synchronized (Harness.game) {
			// 77 serves as a marker. The check below fails if the basic weapon item changes the
			// time.
			Harness.set(Harness.type("Actor"), "weaponTime", (short) 77);
			itemAtShip(14, 0);
		}
		assertTrue(Harness.until(() -> Harness.getInt(player, "type") == 0));
		assertEquals(77, ((Short) Harness.get(Harness.type("Actor"), "weaponTime")).intValue());
	}

	@Test
	public void aMessageLongerThanTheBufferKeepsItsFirst2048Characters() throws Exception {
		StringBuilder text = new StringBuilder();
		// 2100 characters cycle through a to z, so the cut can be checked against text.substring.
		for (int i = 0; i < 2100; i++) {
			text.append((char) ('a' + i % 26));
		}
		// a message file of the game's own layout, on the MIDlet's class path
		File file = new File("target/classes/long.txt");
		// The file is UTF-16 little-endian with a byte order mark, and the text sits between </D1>
		// markers. The text is 52 characters longer than the 2048 kept.
		Files.write(file.toPath(), ("\ufeff</D1>" + text + "</D1>").getBytes("UTF-16LE"));
		try {
			Object pager = Harness.type("TextPager").getConstructor(int.class).newInstance(2);
			// load reads "/long.txt" from the class path, which is why the file was written under
			// target/classes.
			Harness.call(pager, "load", "/long.txt", 5, "1", Font.getDefaultFont(), 0, 208, 32);
			assertEquals(text.substring(0, 2048), new String((char[]) Harness.get(pager, "text")));
		} finally {
			// Deleted in finally, so the file stays out of the class path even when the check
			// fails.
			file.delete();
		}
	}

	@Test
	public void stonesAndRelicsRecolourTheShip() throws Exception {
		// Snapshots of both parts taken before any pickup.
		int[] body = pixels("bodyPart"), head = pixels("headPart");
		synchronized (Harness.game) {
			itemAtShip(21, 0);
		}
		// Kind 21 marks stone slot 0 and sets the body colour to 0. Only the body image may change
		// after that, and the head must stay as it was.
		assertTrue(Harness.until(() -> ((boolean[]) Harness.g("stonesFound"))[0]));
		assertEquals(0, Harness.getInt(player, "bodyColour"));
		assertEquals("A stone: new colours", message());
		assertFalse(Arrays.equals(body, pixels("bodyPart")));
		assertArrayEquals(head, pixels("headPart"));
		synchronized (Harness.game) {
			itemAtShip(27, 0);
		}
		// Kind 27 marks relic slot 2 and sets the head colour to 2.
		assertTrue(Harness.until(() -> ((boolean[]) Harness.g("relicsFound"))[2]));
		assertEquals(2, Harness.getInt(player, "headColour"));
		assertEquals("A relic: new colours", message());
		assertFalse(Arrays.equals(head, pixels("headPart")));
	}

	@Test
	public void aCrateIsOpenedByShotsNotByTouchAndLeavesAnItem() throws Exception {
		// final so that the lambdas below can capture them.
		final Object touched, shot;
		synchronized (Harness.game) {
			touched = itemAtShip(6, 0);
			int cameraY = Harness.gi("cameraY");
			// A second crate, 100 below the view's top, is the one that gets shot. The touched
			// crate is pickups entry 0, so this one is entry 1.
			Harness.gcall("addItem", Harness.g("goods"), 60, cameraY + 100, 0, 6, 0);
			shot = Harness.list("pickups", 1);
			Harness.gcall("spawnShot", Harness.g("shotTemplate"), 60, cameraY + 100, 0, 0, 1, 0, 27, 0);
		}
		Harness.ticks(2);
		synchronized (Harness.game) {
			// 25 less a basic shot's 10
			assertEquals(15, Harness.getInt(shot, "lifetime"));
			// With lifetime 1, another basic shot of 10 leaves -9, and the wait below expects that
			// to remove the crate.
			Harness.set(shot, "lifetime", 1);
			// Aimed at the crate's own posY, because cameraY has moved during the ticks.
			Harness.gcall("spawnShot", Harness.g("shotTemplate"), 60, Harness.getInt(shot, "posY"), 0, 0, 1, 0, 27, 0);
		}
		// Compares by identity, so only this crate's removal ends the wait.
		assertTrue(Harness.until(() -> Harness.find("pickups", p -> p == shot) == null));
		synchronized (Harness.game) {
			// The opened crate leaves a kind 0 item at its x of 60 and a decoration of kind 5.
			Object item = Harness.find("pickups", p -> Harness.getInt(p, "kind") == 0);
			assertNotNull(item);
			assertEquals(60, Harness.getInt(item, "posX"));
			assertNotNull(Harness.find("decorations", d -> Harness.getInt(d, "kind") == 5));
			// The touched crate is still there, and no other crate is left.
			assertNotNull(Harness.find("pickups", p -> p == touched));
			assertNull(Harness.find("pickups", p -> Harness.getInt(p, "kind") == 6 && p != touched));
		}
	}
}
