package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Game 4, run-up and timing gauge, played in the paid build's arcade: left raises the runner's
 * boost until it parks at the gauge, and fire while the marker lies inside the window is a hit;
 * four hits and the ending win, one miss loses.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Game4Test {

    @BeforeClass
    public static void startGame() throws Exception {
        start(true);
        toMainMenu(1);
    }

    @After
    public void shippedTickPeriod() throws Exception {
        setTickPeriod(50);
    }

    private static boolean charging() throws Exception {
        return (Boolean) field("charging");
    }

    private static int runnerX() throws Exception {
        return ((int[][]) field("actorPositions"))[1][0];
    }

    /** Waits until keys count in a round, then taps left until the runner parks at the gauge. */
    private static void runUpToTheGauge() throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return num("stage") == 4 && num("frameCount") >= 30;
            }
        }, 20000);
        long end = System.currentTimeMillis() + 20000;
        while (!charging()) {
            assertTrue("the runner parks at the gauge", System.currentTimeMillis() < end);
            // short strokes, so that several fit between two boost decays
            stroke(LEFT);
            Thread.sleep(40);
        }
        assertEquals(80, runnerX());
    }

    @Test
    public void a_fourHitsInsideTheWindowWinAfterTheEndingAndFrame550() throws Exception {
        openArcadeGame(4, 0);
        skipToPlay();
        // the game counts frames, not time; a faster tick shortens the ending's wait
        setTickPeriod(25);
        for (int hit = 1; hit <= 4; hit++) {
            runUpToTheGauge();
            // easy window: marker power 39..62 (pixels 31..49 of the 80-px bar); 3 per frame
            fireWhen("powerLevel", 45, 56, 20000);
            waitForNum("stage", 1, 2000);
            waitForNum("lives2", 4 - hit, 5000);
        }
        waitForNum("stage", 3, 10000);
        int secondsAtEnding = level().countdown.getSeconds();
        assertTrue("the last hit comes well before frame 550", num("frameCount") < 500);
        waitForLevelState(10, 30000);
        assertTrue("the win waits for frame 550", num("frameCount") >= 550);
        assertEquals("the clock stops in the ending", secondsAtEnding, level().countdown.getSeconds());
        backToMenuAfterLevel();
    }

    @Test
    public void b_fireWhileTheRunnerStillRunsMissesAndLoses() throws Exception {
        openArcadeGame(4, 2);
        skipToPlay();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return num("frameCount") >= 30;
            }
        }, 5000);
        assertFalse(charging());
        press(FIRE);
        assertEquals("a miss", 2, num("stage"));
        waitForLevelState(11, 20000);
        assertEquals("no hit was counted", 4, num("lives2"));
        backToMenuAfterLevel();
    }

    @Test
    public void c_theParkedRunnerKeepsItsBoostAndOnlyTheWindowCounts() throws Exception {
        openArcadeGame(4, 1);
        skipToPlay();
        runUpToTheGauge();
        int boost = num("scrollOffset");
        assertTrue("parking needs a boost of 4 or more", boost >= 4);
        Thread.sleep(1000);
        assertTrue("the boost does not decay while parked", charging());
        assertEquals(boost, num("scrollOffset"));
        assertEquals(80, runnerX());

        // right lowers the boost; below 3 the runner leaves the gauge
        while (charging()) {
            assertTrue("the runner leaves the gauge at boost 2", num("scrollOffset") >= 3);
            press(RIGHT);
        }
        assertTrue(num("scrollOffset") <= 2);
        Thread.sleep(300);
        assertTrue("the runner drifts back", runnerX() < 80);

        runUpToTheGauge();
        // normal window: marker power 39..62; outside it a press misses even while parked
        fireWhen("powerLevel", 0, 20, 20000);
        waitForNum("stage", 2, 2000);
        assertEquals(4, num("lives2"));
        // quit from the pause
        press(RIGHT_SOFT);
        press(LEFT_SOFT);
        backToMenuAfterLevel();
    }
}
