package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: builds the AppContext canvas once, shows it and starts its game thread.
 */
public abstract class AppMidlet extends MIDlet {
	private AppContext context = null;

	protected void startApp() {
		if (context == null) {
			context = new AppContext(AppContext.frameRate, this);
			Display.getDisplay(this).setCurrent(context);
			context.start();
		} else {
			Display.getDisplay(this).setCurrent(context);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (context != null) {
			context.stop();
		}
	}
}
