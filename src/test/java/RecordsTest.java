import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.cldc.sms.Connection;

public class RecordsTest {

	@BeforeClass
	public static void start() throws Exception {
		Harness.start();
	}

	@Test
	public void aPaidContinueGoesOnAndItsCountIsReadBackByANewGame() throws Exception {
		Harness.emptyStage();
		Connection.paid = true;
		assertEquals(2, PurchaseTest.buyContinue());
		assertEquals(3, Harness.gi("lives"));
		// Exactly one message went through Connection, and one paid continue is counted.
		assertEquals(1, Connection.sent.size());
		int[][] records = (int[][]) Harness.g("smsRecords");
		assertEquals(1, records[0][0]);
		// the count was saved: a new Game of the same MIDlet reads it back
		records[0][0] = 0;
		Object midlet = MIDletBridge.getCurrentMIDlet();
		Harness.game.getClass().getConstructor(midlet.getClass()).newInstance(midlet);
		assertEquals(1, records[0][0]);
	}
}
