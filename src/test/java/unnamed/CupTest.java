/*
 * Plays the free build's cup end to end through the Phone helpers: the trial screen, the scenes,
 * the first game's pause, a timed-out loss, a quit, a win with its result page, and the return to
 * the menu after the third game. The methods run in name order and share one running game started
 * once, so each test begins where the previous one stopped: b plays the level a opened, c lets it
 * time out, and d starts again from the menu c reached.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The cup in the free build: from the trial screen's "yes" through the scenes into game 0's
 * frame, its pause, its loss and its quit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CupTest {
    @BeforeClass
    public static void startGame() throws Exception {
        start();
        toMainMenu(1);
    }

    /** From the main menu: Buy, then "yes" on the trial screen; the cup's first scene opens. */
    private static void trialYes() throws Exception {
        // Tests a, d and e call this from the main menu.
        choose(14);
        waitForTrialScreen();
        press(LEFT_SOFT);
        waitForMode("sl");
    }

    private static String hint() throws Exception {
        return context().hintText;
    }

    @Test
    public void a_scenesPageWithFireAndTheSoftKeySkipsToTheGame() throws Exception {
        trialYes();
        assertEquals(context().getLocalizedText("GD1"), hint());
        // the first row counts its sub-steps before fire turns the page
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return context().isStageDone();
            }
        }, 3000);
        // its sprites walk up to the row's limit and stand there
        int x = context().getCup(0).posX;
        // After 300 ms the first sprite is still at the same x, so it has stopped.
        Thread.sleep(300);
        assertEquals(x, context().getCup(0).posX);
        press(FIRE);
        assertEquals(context().getLocalizedText("GD401"), hint());
        // The right soft key skips the remaining scenes and goes straight to mode "spi".
        press(RIGHT_SOFT);
        waitForMode("spi");
        assertEquals(context().getLocalizedText("GD200"), hint());
        press(FIRE);
        // The level of game 0 reaches state 4 and is of kind 2.
        waitForLevelState(4, 10000);
        assertEquals(0, level().levelIndex);
        assertEquals(2, level().kind);
    }

    @Test
    public void b_pauseStopsTheCountdownAndMusicAndContinueResumesThem() throws Exception {
        skipToPlay();
        eventually(() -> AppContext.isAudioPlaying());
        // Gives the countdown time to run before pausing.
        Thread.sleep(1200);
        press(RIGHT_SOFT);
        assertTrue((Boolean) get(LevelScene.class, level(), "paused"));
        final int left = level().countdown.getSeconds();
        assertFalse(AppContext.isAudioPlaying());
        Thread.sleep(2200);
        // Over 2.2 s of pause the seconds stay the same.
        assertEquals(left, level().countdown.getSeconds());
        press(RIGHT_SOFT);
        assertFalse((Boolean) get(LevelScene.class, level(), "paused"));
        assertTrue(AppContext.isAudioPlaying());
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return level().countdown.getSeconds() < left;
            }
        }, 3000);
        // hidden and shown again by the phone, the level comes back paused
        context().hideNotify();
        context().showNotify();
        assertTrue((Boolean) get(LevelScene.class, level(), "paused"));
        press(RIGHT_SOFT);
        assertFalse((Boolean) get(LevelScene.class, level(), "paused"));
    }

    @Test
    public void c_bonusDrainsBelowTheThresholdAndTheTimeOutLosesToTheMenu() throws Exception {
        // ABC0 at difficulty 0: 90 s, start bonus 700, threshold 20 s: step (700 - 200) / 20 = 25
        setTickPeriod(5);
        // Kept in a final local for the anonymous callbacks below.
        final LevelScene level = level();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return level.countdown.getSeconds() == 21;
            }
        }, 30000);
        // At 21 s the threshold has not been reached, so the whole start bonus remains.
        assertEquals(700, level.bonus);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return level.countdown.getSeconds() == 10;
            }
        }, 10000);
        // Ten seconds below the threshold at 25 each: 700 - 250 = 450.
        assertEquals(700 - 10 * 25, level.bonus);
        waitForLevelState(11, 10000);
        // Normal tick speed comes back before the menu, for the tests after this one.
        setTickPeriod(50);
        waitForMode("mm");
        assertEquals("a loss stores no score", 0, AppContext.totalScore);
    }

    @Test
    public void d_pauseAndQuitLeavesForTheMenu() throws Exception {
        trialYes();
        press(RIGHT_SOFT);
        waitForMode("spi");
        press(FIRE);
        skipToPlay();
        press(RIGHT_SOFT);
        // The pause panel is open with "1" as its left label.
        assertEquals("1", level().leftLabel);
        press(LEFT_SOFT);
        waitForMode("mm");
        // Quitting leaves the cup at its first game.
        assertEquals(0, AppContext.cupIndex);
    }

    @Test
    public void e_aWinStoresTheScoreAndTheResultPageLeadsToTheNextGame() throws Exception {
        trialYes();
        press(RIGHT_SOFT);
        waitForMode("spi");
        press(FIRE);
        skipToPlay();
        Game0Test.pump(true, 40, Game0Test.NEVER, 60000);
        waitForLevelState(10, 2000);
        // Read while still in the level, before the result page counts the score up.
        final int bonus = level().bonus;
        waitForMode("rp");
        assertEquals(bonus, AppContext.totalScore);
        assertEquals(1, AppContext.cupIndex);
        assertTrue("the score counts up", (Integer) get(GameScreen.class, screen(), "score") < bonus);
        press(FIRE);
        // The first fire completes the count-up; the second fire leaves the page.
        assertEquals(bonus, get(GameScreen.class, screen(), "score"));
        press(FIRE);
        waitForMode("spi");
        assertEquals(context().getLocalizedText("GD210"), context().hintText);
        press(FIRE);
        waitForLevelState(4, 10000);
        // The cup has moved on to the game at index 1.
        assertEquals(1, level().levelIndex);
        assertEquals(2, level().kind);
    }

    @Test
    public void f_theFreeBuildReturnsToTheMenuAfterTheThirdGame() throws Exception {
        // Continues in the level of game 1 that test e opened.
        skipToPlay();
        Game1Test.drive(Game0Test.NEVER, 60000);
        waitForMode("rp");
        press(FIRE, FIRE);
        waitForMode("spi");
        assertEquals(context().getLocalizedText("GD220"), context().hintText);
        press(FIRE);
        skipToPlay();
        assertEquals(2, level().levelIndex);
        Game2Test.win();
        waitForMode("mm");
        // Three games won move cupIndex to 3, and the free build then goes back to the menu.
        assertEquals(3, AppContext.cupIndex);
    }
}
