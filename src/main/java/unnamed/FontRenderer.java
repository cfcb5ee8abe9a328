package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in a device font: the text in the first colour over a one-pixel shadow in the
 * second.
 */
public final class FontRenderer {
	private Font font = Font.getDefaultFont();
	private int[] colors = new int[] {0xFFFFFF, 0x000000};
	private int spacing = 0;

	private FontRenderer() {
	}

	/**
	 * A renderer with the default font and colours; colorCount is not used.
	 */
	public static FontRenderer create(int colorCount) {
		return new FontRenderer();
	}

	public void setFont(Font font, int[] colors) {
		this.font = font;
		this.colors = colors;
	}

	/** Extra pixels between two lines. */
	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	public void drawText(Graphics g, String text, int x, int y) {
		int color = g.getColor();
		Font previous = g.getFont();
		g.setFont(font);
		g.setColor(colors[1]);
		g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(colors[0]);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
		g.setFont(previous);
		g.setColor(color);
	}

	public int textWidth(String text) {
		return font.stringWidth(text) + 1;
	}

	public int lineHeight() {
		return font.getHeight() + spacing;
	}
}
