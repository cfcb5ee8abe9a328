package app;

import unnamed.AppMidlet;

/**
 * The MIDlet that the host starts by class name.
 */
public final class Launcher extends AppMidlet {
	/**
	 * Ends the MIDlet (GameScreen's Exit entry).
	 */
	public final void exitApp() {
		destroyApp(true);
		notifyDestroyed();
	}
}
