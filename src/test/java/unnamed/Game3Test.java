package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Game 3 in the paid build's arcade, on one running game: bubbles float past and the player counts
 * them, up or fire adding one and down taking one away. The round is won once every bubble has
 * passed and the four closing screens are shown, unless the time runs out first. The bubbles are
 * laid out at random when the level opens, so each test opens the game until the layout it needs
 * comes up: one that surely ends in time, or one that surely does not.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Game3Test {
    /** Ticks of the four closing screens (40 each) and the tick that reports the result. */
    private static final int CLOSING = 161;

    @BeforeClass
    public static void startGame() throws Exception {
        start(true);
        toMainMenu(1);
    }

    /** The tick on which a bubble {lane, x, y, speed, row, step} has passed x -32, counted from now. */
    private static int ticksToPass(int x, int speed, int step) {
        int ticks = 0;
        while (x >= -32) {
            ticks++;
            if (step < 16) {
                step++;
                x -= speed;
            } else {
                step = 0;
            }
        }
        return ticks;
    }

    /**
     * Opens the game at the difficulty until its bubbles and closing screens surely end within the
     * time (inTime), or surely not, even without a decoy; then plays it.
     */
    private static int[][] openUntil(int difficulty, boolean inTime) throws Exception {
        for (int tries = 0; tries < 40; tries++) {
            openArcadeGame(3, difficulty);
            assertEquals("the drop intro comes first", 3, levelState());
            int[][] bubbles = (int[][]) field("bubbles");
            int last = 0;
            for (int[] b : bubbles) {
                last = Math.max(last, ticksToPass(b[1], b[3], b[5]));
            }
            // a decoy let out on the tick before the last bubble passes holds the end back longest
            int decoy = ticksToPass(240, (Integer) field("bubbleSpeedMin"), 0);
            int ticks = ((int[]) get(LevelScene.class, level(), "durations"))[difficulty] / 1000 * AppContext.frameRate;
            // the time is out once fewer than half a second's ticks are left
            int limit = ticks - AppContext.frameRate / 2;
            skipToPlay();
            if (inTime ? last + decoy + CLOSING + 2 <= limit : last + CLOSING > limit + 2) {
                return bubbles;
            }
            press(RIGHT_SOFT);
            press(LEFT_SOFT);
            backToMenuAfterLevel();
        }
        fail("no fitting layout in 40 tries");
        return null;
    }

    private static void tap(int key) throws Exception {
        display().keyPressed(key);
        Thread.sleep(15);
        display().keyReleased(key);
        Thread.sleep(15);
    }

    private static int tally() throws Exception {
        return (Integer) field("tally");
    }

    /** Waits until the round's bubbles and decoy have all passed; keys count no more from then. */
    private static void waitForEnd() throws Exception {
        waitUntil(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Boolean) field("ended");
            }
        }, 60000);
    }

    @Test
    public void a_countingEveryBubbleAsItPassesWinsWithTheWholeBonus() throws Exception {
        int[][] bubbles = openUntil(0, true);
        setTickPeriod(25);
        int bonus = level().bonus;
        boolean[] counted = new boolean[bubbles.length];
        int left = bubbles.length;
        while (left > 0) {
            for (int i = 0; i < bubbles.length; i++) {
                if (!counted[i] && bubbles[i][1] < 120) {
                    tap(left % 2 == 0 ? UP : FIRE);
                    counted[i] = true;
                    left--;
                }
            }
            Thread.sleep(5);
        }
        waitForLevelState(10, 30000);
        assertEquals(bubbles.length, (int) (Integer) field("bubbleCount"));
        assertEquals(bubbles.length, tally());
        assertEquals("an exact count keeps the bonus", bonus, level().bonus);
        setTickPeriod(50);
        backToMenuAfterLevel();
    }

    @Test
    public void b_downTakesOneAwayAndEachBubbleMiscountedCostsBonus() throws Exception {
        int[][] bubbles = openUntil(1, true);
        setTickPeriod(25);
        int bonus = level().bonus;
        tap(DOWN);
        assertEquals("the tally stays at 0", 0, tally());
        tap(UP);
        tap(FIRE);
        tap(FIRE);
        assertEquals(3, tally());
        tap(DOWN);
        assertEquals(2, tally());
        // two bubbles short
        while (tally() < bubbles.length - 2) {
            tap(UP);
        }
        waitForEnd();
        tap(UP);
        assertEquals("keys count no more once the bubbles have passed", bubbles.length - 2, tally());
        waitForLevelState(10, 30000);
        assertEquals("two missed cost 2 x 20", bonus - 40, level().bonus);
        setTickPeriod(50);
        backToMenuAfterLevel();
    }

    @Test
    public void c_theTallyStopsAt99AndTheMiscountTakesNoMoreThanTheBonus() throws Exception {
        openUntil(2, true);
        setTickPeriod(25);
        for (int i = 0; i < 101; i++) {
            tap(i % 2 == 0 ? UP : FIRE);
        }
        assertEquals(99, tally());
        waitForLevelState(10, 60000);
        assertEquals(0, level().bonus);
        setTickPeriod(50);
        backToMenuAfterLevel();
    }

    @Test
    public void d_theTimeRunningOutBeforeTheRoundEndsLoses() throws Exception {
        openUntil(2, false);
        setTickPeriod(20);
        waitForLevelState(11, 60000);
        assertFalse("the round had not ended", (Boolean) field("done"));
        assertEquals(0, level().countdown.getSeconds());
        setTickPeriod(50);
        backToMenuAfterLevel();
    }
}
