package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Game 1, the red-light drive, played in the paid build's arcade: fire drives the car while the
 * watcher looks away; he catches a car that is driving when he looks.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Game1Test {
    @BeforeClass
    public static void startGame() throws Exception {
        start(true);
        toMainMenu(0);
    }

    private static int[] car() throws Exception {
        return ((int[][]) field("carPositions"))[0];
    }

    private static int[] watcherPos() throws Exception {
        return ((int[][]) field("carPositions"))[1];
    }

    /** The watcher looks away: anim 2 from frame 2 on, or anim 0 before its warning frames. */
    private static boolean green() throws Exception {
        AnimatedSprite watcher = actor(1);
        return watcher.sequence == 2 ? watcher.frame >= 2 : watcher.sequence == 0 && watcher.frame == 0;
    }

    /**
     * Holds fire while the watcher looks away and lets go when he is about to look, until done
     * answers true or the level leaves play; fire is let go at the end.
     */
    static void drive(Callable<Boolean> done, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        boolean fire = false;
        try {
            while (playing() && !done.call()) {
                assertTrue("the level goes on too long", System.currentTimeMillis() < end);
                boolean go = num("phase") == 1 && green();
                if (go != fire) {
                    if (go) {
                        display().keyPressed(FIRE);
                    } else {
                        display().keyReleased(FIRE);
                    }
                    fire = go;
                }
                Thread.sleep(10);
            }
        } finally {
            display().keyReleased(FIRE);
        }
    }

    private static void waitForPhase(final int phase, long ms) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return num("phase") == phase;
            }
        }, ms);
    }

    @Test
    public void a_drivingOnlyWhileTheWatcherLooksAwayReachesTheDoor() throws Exception {
        openArcadeGame(1, 0);
        skipToPlay();
        assertArrayEquals(new int[] {170, 210}, car());
        drive(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return num("phase") == 3;
            }
        }, 30000);
        // at the top of the ramp the doors open and the car drives itself in, fire or no fire
        assertTrue(car()[1] <= 160);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Boolean) field("revealed");
            }
        }, 1000);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !actor(0).visible;
            }
        }, 5000);
        assertArrayEquals(new int[] {50, 145}, car());
        assertEquals(1, num("stateStep"));
        waitForLevelState(10, 2000);
        assertTrue("time was left", level().countdown.getSeconds() > 0);
        assertEquals("the win animation plays", 10, ((AnimatedSprite) get(LevelScene.class, level(), "actor")).sequence);
        backToMenuAfterLevel();
    }

    @Test
    public void b_drivingOnWhenHeLooksGetsTheCarCaught() throws Exception {
        openArcadeGame(1, 1);
        skipToPlay();
        waitForPhase(1, 2000);
        display().keyPressed(FIRE);
        try {
            waitUntil(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return num("stateStep") == 2;
                }
            }, 10000);
        } finally {
            display().keyReleased(FIRE);
        }
        long caught = System.currentTimeMillis();
        assertEquals(1, actor(1).sequence);
        assertEquals(4, actor(0).sequence);
        // he comes down to the car while the loss is held back for 3 s
        assertEquals(car()[1] - 60, watcherPos()[1]);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return watcherPos()[0] > 100;
            }
        }, 2000);
        assertTrue(watcherPos()[0] < car()[0]);
        waitForLevelState(11, 6000);
        assertTrue("the loss waits", System.currentTimeMillis() - caught >= 2000);
        assertTrue("caught, not out of time", level().countdown.getSeconds() > 0);
        backToMenuAfterLevel();
    }

    @Test
    public void c_atHardTheCarMovesOnEveryFourthTick() throws Exception {
        openArcadeGame(1, 2);
        skipToPlay();
        // the watcher's frame-4 hold counts one a tick in frameCounter: that is the clock
        int[] start = null;
        int[] last = null;
        while (last == null) {
            drive(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    AnimatedSprite watcher = actor(1);
                    return watcher.sequence == 2 && watcher.frame == 4 && num("frameCounter") >= 3;
                }
            }, 30000);
            display().keyPressed(FIRE);
            try {
                start = new int[] {num("frameCounter"), car()[0]};
                int[] now = start;
                while (actor(1).sequence == 2 && now[0] >= start[0] && now[0] < start[0] + 12) {
                    Thread.sleep(10);
                    now = new int[] {num("frameCounter"), car()[0]};
                }
                if (now[0] >= start[0] + 12) {
                    last = now;
                }
            } finally {
                display().keyReleased(FIRE);
            }
        }
        int ticks = last[0] - start[0];
        assertEquals(ticks / 4.0, start[1] - last[1], 1.0);
        assertEquals(1, num("phase"));
        press(RIGHT_SOFT);
        press(LEFT_SOFT);
        backToMenuAfterLevel();
    }
}
