package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;


import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Game 7, aim and power throw, played in the paid build's arcade: fire stops the sweeping aim,
 * fire again stops the cycling power and throws; every throw ends in a win, and only the time-out
 * loses.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Game7Test {

    @BeforeClass
    public static void startGame() throws Exception {
        start(true);
        toMainMenu(1);
    }

    @After
    public void shippedTickPeriod() throws Exception {
        setTickPeriod(50);
    }

    @Test
    public void a_aFlatThrowAtFullPowerWinsAndSkimsTheWholeChain() throws Exception {
        openArcadeGame(7, 0);
        skipToPlay();
        fireWhen("cornerIndex", 3, 3, 10000);
        waitForNum("stage", 3, 1000);
        assertEquals("the aim stops", 3, num("cornerIndex"));
        fireWhen("speedLevel", 6, 6, 10000);
        waitForNum("stage", 4, 2000);
        assertEquals("full power is released as 4", 4, num("speedLevel"));
        waitForLevelState(10, 20000);
        assertEquals(1, num("stage"));
        int tiles = num("score");
        // nine tiles make the chain; those that wrap to its far end score again, once a pass
        assertTrue("tiles hit: " + tiles, tiles > 9 && tiles < 30);
        backToMenuAfterLevel();
    }

    @Test
    public void b_withoutAThrowTheTimeOutLoses() throws Exception {
        openArcadeGame(7, 2);
        skipToPlay();
        // the clock counts frames: 20 s of 50-ms frames pass in 8 s
        setTickPeriod(20);
        waitForLevelState(11, 30000);
        assertEquals(0, level().countdown.getSeconds());
        assertEquals("still aiming", 0, num("stage"));
        backToMenuAfterLevel();
    }

    @Test
    public void c_aimAndPowerSweepTheirWholeRangesOneStepAtATime() throws Exception {
        openArcadeGame(7, 1);
        skipToPlay();
        sweep("cornerIndex", 0, 4, true);
        press(FIRE);
        assertEquals(3, num("stage"));
        sweep("speedLevel", 2, 6, false);
        // quit from the pause
        press(RIGHT_SOFT);
        press(LEFT_SOFT);
        backToMenuAfterLevel();
    }

    /**
     * Watches the field for 2.5 s: it stays within low..high, reaches both ends and moves one step
     * at a time; at the top it turns back (bounce) or starts again from low.
     */
    private static void sweep(String name, int low, int high, boolean bounce) throws Exception {
        boolean sawLow = false, sawHigh = false;
        int last = num(name);
        long end = System.currentTimeMillis() + 2500;
        while (System.currentTimeMillis() < end) {
            int now = num(name);
            assertTrue(name + " " + now, now >= low && now <= high);
            if (now != last) {
                boolean wrap = !bounce && last == high && now == low;
                assertTrue(name + " from " + last + " to " + now, Math.abs(now - last) == 1 || wrap);
                if (!bounce) {
                    assertTrue(name + " only rises", now > last || wrap);
                }
            }
            sawLow |= now == low;
            sawHigh |= now == high;
            last = now;
            Thread.sleep(2);
        }
        assertTrue(name + " reaches " + low + " and " + high, sawLow && sawHigh);
    }
}
