/*
 * Runs the game through the Phone helpers: it spends one trial play, stores a score, a cup index
 * and a level, then exits the MIDlet. It then restarts the MIDlet through the emulator host in the
 * same JVM and checks that sound, the score, the saved cup game and the plays left come back.
 * AppContext keeps these values in static fields, so they would outlive the exit unless the test
 * overwrote them first.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class RestartTest {
    @Test
    public void exitEndsTheMidletAndARestartKeepsSoundScoresPlaysLeftAndTheSavedGame() throws Exception {
        start();
        toMainMenu(0);
        // On the first start, sound is expected to be off.
        assertFalse(AppContext.soundEnabled);
        // a trial play: yes spends one, then the game is quit from its pause
        choose(14);
        waitForTrialScreen();
        press(LEFT_SOFT);
        waitForMode("sl");
        press(RIGHT_SOFT);
        waitForMode("spi");
        press(FIRE);
        skipToPlay();
        press(RIGHT_SOFT, LEFT_SOFT);
        waitForMode("mm");
        context().insertScore("Zed", 8000, (byte) 2);
        context().setCupIndex(3, false);
        context().setLevel(2, true);
        // The first context is kept so that the restart wait can tell a new context apart from it.
        final AppContext first = context();
        choose(8);
        // The exit counts as done once the current MIDlet is no longer an app.Launcher and the
        // running field declared in AppCanvas, read by reflection from the first context, is
        // false. The wait gives up after 5 seconds.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return MIDletBridge.getCurrentMIDlet() instanceof app.Launcher == false
                        && !(Boolean) get(AppCanvas.class, first, "running");
            }
        }, 5000);

        // what lives on in this JVM is set wrong, so that only the store can bring it back
        AppContext.soundEnabled = true;
        AppContext.scoreTable[1] = new String[] {"x", "1"};
        AppContext.cupIndex = AppContext.cupLevel = 0;
        // The emulator host is taken from its static instance field, and initMIDlet(true) starts a
        // fresh MIDlet.
        Common host = (Common) get(Common.class, null, "instance");
        host.initMIDlet(true);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return context() != null && context() != first && "snf".equals(mode());
            }
        }, 20000);
        // Each of these values was overwritten above, so only a reload can make these asserts
        // pass.
        assertFalse(AppContext.soundEnabled);
        assertEquals("Zed", AppContext.scoreTable[1][0]);
        assertEquals("8000", AppContext.scoreTable[1][1]);
        assertEquals("the saved cup game", 3, AppContext.cupIndex);
        assertEquals("and its difficulty", 2, AppContext.cupLevel);
        // 4 must be the count left after the single trial play spent above.
        assertEquals(4, context().getBonusPoints());
    }
}
