import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
			for (int i = 0; i < Harness.size("texts"); i++) {
				bossPoint |= (Integer) Harness.get(Harness.list("texts", i), "type") == 7;
			}
			assertTrue(bossPoint);
			Object player = Harness.g("player");
			assertEquals((byte) 1, Harness.get(player, "layer"));
			assertTrue((Integer) Harness.get(player, "posY") - Harness.gi("cameraY") > 200);
			frame0 = Harness.gi("frameCounter");
			camera0 = Harness.gi("cameraY");
		}
		Harness.ticks(10);
		synchronized (Harness.game) {
			int ticks = Harness.gi("frameCounter") - frame0;
			assertTrue(ticks >= 10);
			assertEquals(camera0 - ticks, Harness.gi("cameraY"));
		}
	}
}
