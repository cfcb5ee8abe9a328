package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Game 0, the hunter and the wall, played in the paid build's arcade: the player stands just left
 * of the hunter and pumps the wall up while he watches the target, and lets go when he turns.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Game0Test {
    @BeforeClass
    public static void startGame() throws Exception {
        start(true);
        toMainMenu(0);
    }

    private static int[] pos(String name) throws Exception {
        return (int[]) field(name);
    }

    private static boolean warning() throws Exception {
        return (Boolean) get(LevelScene.class, level(), "showOverlay");
    }

    private static void key(int code, boolean down) {
        if (down) {
            display().keyPressed(code);
        } else {
            display().keyReleased(code);
        }
    }

    /**
     * Plays until done answers true or the level leaves play: keeps the player just left of the
     * hunter with the arrows (they set the drift speed) and taps fire while the hunter stands
     * watching the target, starting a tap only while his wait is below lastStart. Each tap is held
     * until the wall's pump animation has passed frame 2. A careful player lets go when the "!"
     * shows or the hunter turns; a greedy one holds fire through the turn. A tap under way is
     * finished before a careful player asks done. Gives the taps made.
     */
    static int pump(boolean careful, int lastStart, Callable<Boolean> done, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        int dir = 0;
        boolean fire = false;
        int taps = 0;
        try {
            while (playing() && (careful && fire || !done.call())) {
                assertTrue("the level goes on too long", System.currentTimeMillis() < end);
                int hunter = pos("hunterPos")[0];
                int player = pos("spawnPos")[0];
                int speed = num("speedIndex") - 3;
                boolean watching = flag("triggered");
                boolean turning = actor(1).sequence == 2 || warning();
                boolean inPlace = hunter - 15 < player && player < hunter;
                // steer to 8 px left of the hunter, running with him while he walks
                int target = pos("targetPos")[0];
                int walk = watching ? 0 : target > hunter ? 2 : target < hunter ? -2 : 0;
                int off = player - (hunter - 8);
                int want = Math.max(-3, Math.min(3, walk - off / 5));
                if (Math.abs(off) <= 3 && walk == 0) {
                    want = 0;
                }
                int newDir = fire ? 0 : speed < want ? 1 : speed > want ? -1 : 0;
                if (fire) {
                    AnimatedSprite wall = actor(3);
                    boolean pumped = wall.sequence == 9 && wall.frame >= 3;
                    if (careful ? pumped || turning || !inPlace : pumped && !turning) {
                        key(FIRE, false);
                        fire = false;
                    }
                } else if (inPlace && watching && speed == 0 && (careful ? !turning && num("waitCounter") < lastStart : true)) {
                    newDir = 0;
                    key(FIRE, true);
                    fire = true;
                    taps++;
                }
                if (newDir != dir) {
                    if (dir != 0) {
                        key(dir > 0 ? RIGHT : LEFT, false);
                    }
                    if (newDir != 0) {
                        key(newDir > 0 ? RIGHT : LEFT, true);
                    }
                    dir = newDir;
                }
                Thread.sleep(10);
            }
        } finally {
            key(FIRE, false);
            key(LEFT, false);
            key(RIGHT, false);
        }
        return taps;
    }

    static final Callable<Boolean> NEVER = new Callable<Boolean>() {
        public Boolean call() {
            return false;
        }
    };

    /** Leaves a level in play through the pause panel's quit. */
    private static void quit() throws Exception {
        press(RIGHT_SOFT);
        press(LEFT_SOFT);
        backToMenuAfterLevel();
    }

    @Test
    public void a_pumpingWhileTheHunterWatchesRaisesTheWallToAWin() throws Exception {
        openArcadeGame(0, 0);
        skipToPlay();
        assertEquals(160, pos("wallRightPos")[1]);
        pump(true, 46, NEVER, 60000);
        waitForLevelState(10, 2000);
        assertTrue((Boolean) field("won"));
        assertEquals(136, pos("wallRightPos")[1]);
        assertEquals("never caught", 2, num("stage"));
        assertTrue("time was left", level().countdown.getSeconds() > 0);
        backToMenuAfterLevel();
    }

    @Test
    public void b_pumpingAsTheHunterTurnsGetsYouCaught() throws Exception {
        openArcadeGame(0, 2);
        skipToPlay();
        pump(false, 0, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return num("stage") != 0;
            }
        }, 60000);
        assertEquals(1, num("stage"));
        assertTrue((Boolean) field("armed"));
        // he falls while his anim 6 plays, then the player's anim 3 ends the level
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return actor(1).sequence == 6;
            }
        }, 3000);
        waitForLevelState(11, 5000);
        assertTrue((Boolean) field("lost"));
        assertEquals(3, num("stage"));
        assertEquals(3, actor(0).sequence);
        assertTrue("he fell", pos("hunterPos")[1] > 144);
        assertTrue("caught, not out of time", level().countdown.getSeconds() > 0);
        backToMenuAfterLevel();
    }

    @Test
    public void c_atHardEveryFifthPumpRaisesTheWallAndTheTurnEndsTheWatch() throws Exception {
        openArcadeGame(0, 2);
        skipToPlay();
        // taps start early in his wait, so each one is held through the 3 ticks of the wall's
        // frame 2 before he turns: 3 pumps a tap, and every 5th pump raises the walls 1 px
        final int[] taps = {0};
        while (taps[0] < 5) {
            taps[0] += pump(true, 30, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return num("waitCounter") >= 30 && flag("wallsMoved");
                }
            }, 40000);
            assertTrue(playing());
            if (taps[0] < 5) {
                pump(true, 0, new Callable<Boolean>() {
                    public Boolean call() throws Exception {
                        return !flag("triggered");
                    }
                }, 10000);
            }
        }
        assertEquals(3 * taps[0], 5 * (160 - pos("wallRightPos")[1]) + num("pulseCounter"));
        // he turns round, looks back, and then the target moves on, the "!" goes and he follows
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return actor(1).sequence == 2;
            }
        }, 5000);
        assertTrue(warning());
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return actor(1).sequence == 4;
            }
        }, 3000);
        assertFalse(warning());
        assertFalse(flag("hopping"));
        final int target = pos("targetPos")[0];
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return pos("targetPos")[0] != target && actor(1).sequence == 5 && !flag("triggered");
            }
        }, 3000);
        assertEquals(0, num("stage"));
        quit();
    }

    @Test
    public void d_theArrowsSetTheDriftAndTheEdgeStopsIt() throws Exception {
        openArcadeGame(0, 1);
        skipToPlay();
        display().keyPressed(RIGHT);
        try {
            waitUntil(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return num("speedIndex") == 6;
                }
            }, 3000);
            waitUntil(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return pos("spawnPos")[0] >= 240 - 24;
                }
            }, 5000);
        } finally {
            display().keyReleased(RIGHT);
        }
        // the right edge is the screen less the player's width; it stops the drift
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return num("speedIndex") == 3 && pos("spawnPos")[0] == 240 - 24;
            }
        }, 2000);
        Thread.sleep(300);
        assertEquals(240 - 24, pos("spawnPos")[0]);
        // fire away from the hunter only makes the player start (anim 1); no wall comes
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return pos("hunterPos")[0] < 240 - 24;
            }
        }, 10000);
        display().keyPressed(FIRE);
        try {
            waitUntil(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return actor(0).sequence == 1;
                }
            }, 2000);
        } finally {
            display().keyReleased(FIRE);
        }
        assertFalse(flag("wallsMoved"));
        // held left, the speed falls one step at a time to -3, and let go it drifts back to 0
        display().keyPressed(LEFT);
        try {
            waitUntil(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return num("speedIndex") == 0;
                }
            }, 3000);
        } finally {
            display().keyReleased(LEFT);
        }
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return num("speedIndex") == 3;
            }
        }, 3000);
        quit();
    }
}
