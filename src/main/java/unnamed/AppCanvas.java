package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's engine: one game thread ticks the current screen every frame period, delivers the
 * queued messages, switches screens and hands the keys on.
 * <p>
 * Each tick: the queued messages are dispatched (one with targets to the current screen, one
 * without to handleMessage); when a screen has been pushed and a switch was asked for, the current
 * screen is disposed and the pushed one enters (drawProgress is painted meanwhile) and becomes
 * current; then the keys still held reach handlePress, the screen ticks and is repainted.
 * Key events and ticks are serialised on one lock, so a screen never sees them at once.
 */
public abstract class AppCanvas extends Canvas implements Runnable {
	public AppMidlet midlet;
	private int period;
	private final Object lock = new Object();
	private final Vector messages = new Vector();
	private final Vector heldKeys = new Vector();
	private BaseScreen current = null;
	private BaseScreen pending = null;
	private volatile BaseScreen loading = null;
	private boolean switchRequested = false;
	private volatile boolean running = false;

	public AppCanvas(int gameRate, AppMidlet midlet) {
		this.midlet = midlet;
		this.period = 1000 / gameRate;
		setFullScreenMode(true);
	}

	public abstract void sendMessage(Message message);

	/** A message without targets: build the screen it asks for. */
	public abstract void handleMessage(Message message);

	public abstract void drawProgress(Graphics g, int progress);

	/** Called once a tick. */
	public abstract void collectGarbage();

	public final void setPeriod(int msPerTick) {
		this.period = msPerTick;
	}

	/**
	 * The screen that takes over at the next switch.
	 */
	public final void pushScreen(BaseScreen screen, boolean flag) {
		synchronized (lock) {
			pending = screen;
		}
	}

	/**
	 * Asks for the switch to the pushed screen. The callers pass their own name right after
	 * posting the message that pushes the next screen; the switch happens once that screen is
	 * pushed.
	 */
	public final void switchTo(String name) {
		switchRequested = true;
	}

	public final void postMessage(Message message) {
		messages.addElement(message);
	}

	/** Replaces every occurrence of placeholder in text by value. */
	public final String format(String text, String placeholder, String value) {
		StringBuffer out = new StringBuffer();
		int from = 0;
		for (int at = text.indexOf(placeholder); at >= 0; at = text.indexOf(placeholder, from)) {
			out.append(text.substring(from, at)).append(value);
			from = at + placeholder.length();
		}
		return out.append(text.substring(from)).toString();
	}

	/** Texts are kept in one language, so they come back as they are. */
	public final String localize(String text) {
		return text;
	}

	/** The copyright lines are not shown on this device. */
	public final void setCopyright(String[] lines, int count) {
	}

	/** Starts the game thread; the first pushed screen takes over at its first tick. */
	public final void start() {
		switchRequested = true;
		running = true;
		new Thread(this).start();
	}

	/** Ends the game thread and lets the current screen release what the application shares. */
	public final void stop() {
		synchronized (lock) {
			running = false;
			if (current != null) {
				current.releaseShared();
			}
		}
	}

	public final void run() {
		while (running) {
			long started = System.currentTimeMillis();
			tick();
			long wait = period - (System.currentTimeMillis() - started);
			try {
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	private void tick() {
		BaseScreen next = null;
		synchronized (lock) {
			if (!running) {
				return;
			}
			dispatchMessages();
			if (pending != null && switchRequested) {
				switchRequested = false;
				next = pending;
				pending = null;
				if (current != null) {
					BaseScreen old = current;
					current = null;
					old.dispose();
				}
				heldKeys.removeAllElements();
				loading = next;
			}
		}
		if (next != null) {
			repaint();
			serviceRepaints();
			next.enter();
			synchronized (lock) {
				loading = null;
				current = next;
			}
		}
		synchronized (lock) {
			if (current != null && running) {
				for (int i = 0; i < heldKeys.size(); ++i) {
					current.handlePress(new int[] {((Integer) heldKeys.elementAt(i)).intValue()});
				}
				current.updateState();
			}
		}
		repaint();
		collectGarbage();
	}

	private void dispatchMessages() {
		while (!messages.isEmpty()) {
			Message message = (Message) messages.elementAt(0);
			messages.removeElementAt(0);
			if (message.targets == null) {
				handleMessage(message);
			} else if (current != null) {
				for (int i = 0; i < message.targets.length; ++i) {
					if (current.screenName.equals(message.targets[i])) {
						current.onMessage(message);
						break;
					}
				}
			}
		}
	}

	protected void paint(Graphics g) {
		BaseScreen entering = loading;
		if (entering != null) {
			drawProgress(g, entering.progress);
			return;
		}
		synchronized (lock) {
			if (current != null) {
				current.paintScene(g);
			}
		}
	}

	protected void keyPressed(int keyCode) {
		synchronized (lock) {
			if (current == null) {
				return;
			}
			if (keyCode == -6 || keyCode == -7) {
				String label = keyCode == -6 ? current.leftLabel : current.rightLabel;
				if (label != null) {
					current.onMessage(keyCode, label);
				}
				return;
			}
			Integer key = new Integer(keyCode);
			if (!heldKeys.contains(key)) {
				heldKeys.addElement(key);
			}
			current.handleKey(new int[] {keyCode});
		}
	}

	protected void keyReleased(int keyCode) {
		synchronized (lock) {
			if (current == null || keyCode == -6 || keyCode == -7) {
				return;
			}
			heldKeys.removeElement(new Integer(keyCode));
			current.handleRelease(new int[] {keyCode});
		}
	}

	protected void showNotify() {
		synchronized (lock) {
			switchRequested = true;
			if (current != null) {
				current.startPlaying();
			}
		}
	}

	protected void hideNotify() {
		synchronized (lock) {
			if (current != null) {
				current.onPause();
			}
		}
	}
}
