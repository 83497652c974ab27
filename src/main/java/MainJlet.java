import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainJlet extends MIDlet {
	Game gameCanvas = null;

	/**
	 * The canvas is built once here, so pauseApp and startApp can reach it before startApp first
	 * runs.
	 */
	public MainJlet() {
		gameCanvas = new Game(this);
	}

	public void pauseApp() {
		this.gameCanvas.hideNotify();
	}

	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	protected void startApp() {
		Display display = Display.getDisplay(this);
		// After pauseApp the canvas is still current: it is shown again here, as setting it current
		// once more would have the emulator hide it after showing it.
		if (display.getCurrent() == this.gameCanvas) {
			this.gameCanvas.showNotify();
		} else {
			display.setCurrent(this.gameCanvas);
		}
	}
}
