/**
 * A rectangle: the bounds of an Animation's current frame, used as its hit box.
 */
public class Sprite3 {

	public int x, y, width, height;

	public Sprite3(int x, int y, int width, int height) {
		setBounds(x, y, width, height);
	}

	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public boolean intersects(Sprite3 other) {
		return x < other.x + other.width && other.x < x + width
				&& y < other.y + other.height && other.y < y + height;
	}
}
