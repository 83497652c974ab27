import javax.microedition.lcdui.Graphics;

/**
 * The map as TiledBackground sees it: its size in pixels, and its tiles drawn through
 * Game.tileMap.
 */
public class MapGrid {

	private int width;
	private int height;

	public MapGrid(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void drawTiles(Graphics g, int x, int y, int w, int h, int dx, int dy) {
		Game.tileMap.drawMapTiles(g, x, y, w, h, dx, dy);
	}
}
