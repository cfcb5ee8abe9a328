package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen that the canvas shows: its name, its soft-key labels, its load progress and the hooks
 * that AppCanvas calls at their moments.
 */
public abstract class BaseScreen {
	public AppCanvas canvas;
	public String screenName;
	public int progress = 0;
	/**
	 * The soft-key labels: numeric strings that AppContext.drawLabels draws and that come back
	 * through onMessage(int, String) when the key is pressed; null is no label.
	 */
	public String leftLabel;
	public String rightLabel;

	public BaseScreen(String screenName, String leftLabel, String rightLabel, AppCanvas canvas) {
		this.screenName = screenName;
		this.leftLabel = leftLabel;
		this.rightLabel = rightLabel;
		this.canvas = canvas;
	}

	public void transition(String left, String right) {
		this.leftLabel = left;
		this.rightLabel = right;
	}

	public int getProgress() {
		return progress;
	}

	/** The screen takes over: load what it shows, raising progress to 100. */
	public void enter() {
	}

	/** The screen is left, before the next one enters. */
	public void dispose() {
	}

	/** One game tick. */
	public void updateState() {
	}

	public void paintScene(Graphics g) {
	}

	/** A key is pressed: keys[0] is its code. */
	public void handleKey(int[] keys) {
	}

	/** A key is held: called every tick until it is released. */
	public void handlePress(int[] keys) {
	}

	public void handleRelease(int[] keys) {
	}

	/** A soft key (-6 left, -7 right) with the label set for it. */
	public void onMessage(int code, String label) {
	}

	/** A message addressed to this screen. */
	public void onMessage(Message message) {
	}

	/** The canvas is hidden. */
	public void onPause() {
	}

	/** The canvas is shown again. */
	public void startPlaying() {
	}

	/** The application ends. */
	public void releaseShared() {
	}
}
