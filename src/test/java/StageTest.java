/*
 * Checks stage one: the loaded map's size, decor and boss spawn point, the ship's start and a
 * camera that rises by one for each tick. It also checks that TileMap reads the same layers and
 * flags from a stream that gives one byte per read, and that drawing the background hands the
 * caller its clip back. Each test takes the game's lock to read state and waits outside it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class StageTest {

	@BeforeClass
	public static void start() throws Exception {
		Harness.start();
	}

	@Test
	public void stageOneLoadsFromItsMapAndTheCameraRises() throws Exception {
		int frame0, camera0;
		synchronized (Harness.game) {
			assertEquals(1, Harness.gi("levelId"));
			assertEquals(2, Harness.gi("gameMode"));
			assertEquals(1440, Harness.get(Harness.g("tileMap"), "mapHeight"));
			// the map's four decor objects and its boss spawn point at the top
			assertEquals(4, Harness.size("enemies"));
			boolean bossPoint = false;
			for (int i = 0; i < Harness.size("spawnPoints"); i++) {
				bossPoint |= (Integer) Harness.get(Harness.list("spawnPoints", i), "type") == 7;
			}
			assertTrue(bossPoint);
			Object player = Harness.g("player");
			assertEquals((byte) 1, Harness.get(player, "layer"));
			// The ship starts more than 200 below the view's top.
			assertTrue((Integer) Harness.get(player, "posY") - Harness.gi("cameraY") > 200);
			frame0 = Harness.gi("frameCounter");
			camera0 = Harness.gi("cameraY");
		}
		Harness.ticks(10);
		synchronized (Harness.game) {
			// Ticks are counted from frameCounter, since ticks(10) may let more than ten pass. The
			// camera must fall by exactly that many. For example, 12 ticks lower cameraY by 12.
			int ticks = Harness.gi("frameCounter") - frame0;
			assertTrue(ticks >= 10);
			assertEquals(camera0 - ticks, Harness.gi("cameraY"));
		}
	}

	@Test
	public void theMapReadsWholeRowsFromAStreamThatGivesOneByteAtATime() throws Exception {
		Object map = Harness.type("TileMap").getConstructor().newInstance();
		// read gives at most one byte per call, so the map must loop until each row is full rather
		// than trust a single read.
		DataInputStream in = new DataInputStream(new FilterInputStream(new FileInputStream("target/classes/stage1.map")) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 1));
			}
		});
		assertTrue((Boolean) Harness.call(map, "readHeader", in));
		Harness.call(map, "readTiles", in);
		Harness.call(map, "readLayerData", in);
		in.close();
		for (String name : new String[] { "tileLayers", "flags" }) {
			// deepEquals compares the nested arrays with the map that the game loaded itself.
			assertTrue(name, Arrays.deepEquals((Object[]) Harness.get(Harness.g("tileMap"), name), (Object[]) Harness.get(map, name)));
		}
	}

	@Test
	public void theBackgroundGivesTheCallerItsClipBack() {
		Graphics g = Image.createImage(240, 320).getGraphics();
		synchronized (Harness.game) {
			// several views as the camera rises, some across the background buffer's wrap seam
			for (int cameraY = 1200; cameraY >= 1100; cameraY -= 20) {
				g.setClip(0, 0, 240, 320);
				Harness.call(Harness.g("tileMap"), "drawViewer", g, 0, 0, 0, cameraY);
				assertArrayEquals(new int[] { 0, 0, 240, 320 }, new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() });
			}
		}
	}
}
