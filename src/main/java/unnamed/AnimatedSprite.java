package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite drawn from a sheet: the image named sheet and its frame table "_sheet#", decoded as
 * [image set][animation][frame] = {x, y, w, h, ticks}. The image set is chosen by setVariant.
 * <p>
 * Play modes: 0 loops, and animDone turns true on each tick that wraps to the first frame; 1
 * plays once; 2 plays once and holds. A once-animation stays on its last frame, and animDone
 * stays true, until the next play.
 */
public final class AnimatedSprite {
	private static AppContext context = null;
	private static Hashtable sheets = new Hashtable();
	private String name;
	private Image image;
	private int[][][][] table;
	private int imageSet = 0;
	private byte mode;
	private boolean paused = false;
	public int posX = 0;
	public int posY = 0;
	/** The animation playing. */
	public byte sequence;
	/** The last play mode given to the constructor or play. */
	public byte variant;
	public boolean animDone = false;
	/** The frame within the animation, and the ticks spent on it. */
	public int frame = 0;
	public int frameTimer = 0;
	public boolean visible = true;
	public boolean mirrored = false;

	/**
	 * Must run before any sprite is built: sheets are read from the context's archive.
	 */
	public static void init(AppContext ctx) {
		context = ctx;
	}

	public AnimatedSprite(String sheet, byte anim, byte mode, boolean mirrorable) {
		this(sheet, anim, mode, mirrorable, false);
	}

	/**
	 * Mirrored frames are drawn with a transform, so a mirrorable sprite needs nothing more. A
	 * shared sheet is kept in the cache for the sprites that follow, until releaseAll.
	 */
	public AnimatedSprite(String sheet, byte anim, byte mode, boolean mirrorable, boolean shared) {
		this.name = sheet;
		Object[] loaded = (Object[]) sheets.get(sheet);
		if (loaded == null) {
			loaded = new Object[] {context.loadImage(sheet), AppContext.decodeStages(context.readResource(sheet))};
			if (shared) {
				sheets.put(sheet, loaded);
			}
		}
		this.image = (Image) loaded[0];
		this.table = (int[][][][]) loaded[1];
		play(anim, (byte) 0, mode);
	}

	/** Drops the sheet cache; sprites already built keep their sheets. */
	public static void releaseAll() {
		sheets.clear();
	}

	/**
	 * Starts anim from its first frame in the given mode, and resumes a paused sprite. The second
	 * argument is not used.
	 */
	public void play(byte anim, byte unused, byte mode) {
		this.sequence = anim;
		this.mode = mode;
		this.variant = mode;
		this.frame = 0;
		this.frameTimer = 0;
		this.animDone = false;
		this.paused = false;
	}

	/** Pauses: the sprite stays on its frame. */
	public void reset() {
		paused = true;
	}

	/** Resumes stepping. */
	public void play() {
		paused = false;
	}

	/** One tick. */
	public void update() {
		if (paused) {
			return;
		}
		int[][] frames = table[imageSet][sequence];
		if (mode == 0) {
			animDone = false;
		} else if (animDone) {
			return;
		}
		if (++frameTimer >= frames[frame][4]) {
			frameTimer = 0;
			if (frame + 1 < frames.length) {
				++frame;
			} else {
				animDone = true;
				if (mode == 0) {
					frame = 0;
				}
			}
		}
	}

	public void draw(Graphics g) {
		if (!visible) {
			return;
		}
		int[] f = table[imageSet][sequence][frame];
		g.drawRegion(image, f[0], f[1], f[2], f[3], mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
				posX, posY, Graphics.TOP | Graphics.LEFT);
	}

	public void setVariant(int imageSet) {
		this.imageSet = imageSet;
	}

	public int getWidth() {
		return table[imageSet][sequence][frame][2];
	}

	public int getHeight() {
		return table[imageSet][sequence][frame][3];
	}

	public int[] getPosition() {
		return new int[] {posX, posY};
	}

	/** Whether the sprite's frame overlaps the rectangle. */
	public boolean isInView(int x, int y, int w, int h) {
		return posX < x + w && posX + getWidth() > x && posY < y + h && posY + getHeight() > y;
	}

	public String getName() {
		return name;
	}

	/** Lets go of the sheet; the sprite is not drawn afterwards. */
	public void release() {
		image = null;
		table = null;
	}

	public void dispose() {
		release();
		name = null;
	}
}
