import org.junit.Before;
import org.junit.BeforeClass;

/** Tests of a running game that start each from an empty stage 1. */
public abstract class GameTest {

	protected Object player;

	@BeforeClass
	public static void start() throws Exception {
		Harness.start();
	}

	@Before
	public void emptyStage() {
		Harness.emptyStage();
		player = Harness.g("player");
	}
}
