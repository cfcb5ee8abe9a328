package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An image cut into equal frames (columns by rows, numbered row by row), drawn one frame at a
 * time at its position.
 */
public final class BitmapFont {
	private Image image;
	private int columns;
	private int count;
	private int current = 0;
	private int left = 0;
	/** The y of the image, set by setPosition. */
	public int top = 0;
	/** The size of one frame. */
	public int width;
	public int height;

	private BitmapFont(byte[] data, int columns, int rows) {
		this.image = Image.createImage(data, 0, data.length);
		this.columns = columns;
		this.count = columns * rows;
		this.width = image.getWidth() / columns;
		this.height = image.getHeight() / rows;
	}

	/**
	 * Frames are placed by their callers, so the screen size is not kept.
	 */
	public static void setScreenSize(int width, int height) {
	}

	public static BitmapFont load(byte[] data, int columns, int rows) {
		return new BitmapFont(data, columns, rows);
	}

	/** The whole image as one frame. */
	public static BitmapFont load(byte[] data) {
		return new BitmapFont(data, 1, 1);
	}

	public int frameCount() {
		return count;
	}

	public void setFrame(int frame) {
		this.current = frame;
	}

	public void setPosition(int x, int y) {
		this.left = x;
		this.top = y;
	}

	public void draw(Graphics g) {
		g.drawRegion(image, (current % columns) * width, (current / columns) * height, width, height,
				Sprite.TRANS_NONE, left, top, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the part of the image at (sx, sy) of size w x h at the position.
	 */
	public void drawRegion(Graphics g, int sx, int sy, int w, int h) {
		g.drawRegion(image, sx, sy, w, h, Sprite.TRANS_NONE, left, top, Graphics.TOP | Graphics.LEFT);
	}

	public void dispose() {
		image = null;
	}
}
