package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Game 10 (the bird on the buckets, dodging the throws until the countdown ends) played in the
 * paid build's arcade: the keys are driven by a player that reads the level's state only to time
 * them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Game10Test {
    /** The buckets' x, the bird's highest and lowest y. */
    private static final int[] BUCKETS = {64, 112, 160};
    private static final int TOP = 56, LOW = 146;

    @BeforeClass
    public static void startGame() throws Exception {
        start(true);
        toMainMenu(0);
    }

    /** The level as it stands between two ticks (read under the canvas lock). */
    private static final class State {
        int birdX, birdY, birdW, birdH, ballSize, column, hits, subState, seconds, bonus, dropSpeed;
        int[] ball;
        boolean thrown, busy, won, lost;

        State() throws Exception {
            synchronized (get(AppCanvas.class, context(), "lock")) {
                int[] bird = (int[]) field("birdPos");
                AnimatedSprite[] actors = (AnimatedSprite[]) field("actors");
                birdX = bird[0];
                birdY = bird[1];
                birdW = actors[3].getWidth();
                birdH = actors[3].getHeight();
                ballSize = actors[4].getWidth();
                ball = ((int[][]) field("projectile"))[0].clone();
                column = num("column");
                hits = num("hitsTaken");
                subState = num("subState");
                dropSpeed = num("dropSpeed");
                seconds = level().countdown.getSeconds();
                bonus = level().bonus;
                thrown = flag("projectileFired");
                busy = flag("cueing") || flag("shooting") || subState != 0;
                won = flag("won");
                lost = flag("lost");
            }
        }

        /**
         * Whether the thrown ball, flying on, meets the middle third of the bird, which stays at
         * x0 for the first ticks and is at x after them.
         */
        boolean meets(int x0, int ticks, int x) {
            int bx = ball[0], by = ball[1];
            for (int t = 0; t < 100 && by > -16; t++) {
                int left = (t < ticks ? x0 : x) + birdW / 3;
                for (int cx = bx; cx <= bx + ballSize; cx += ballSize) {
                    for (int cy = by; cy <= by + ballSize; cy += ballSize) {
                        if (cx > left && cx < left + birdW / 3 && cy > birdY && cy < birdY + birdH) {
                            return true;
                        }
                    }
                }
                bx += ball[3];
                by += ball[4];
            }
            return false;
        }
    }

    /**
     * Plays until the level leaves play: climbs to the top while no ball is in the air, and hops
     * to a neighbouring bucket when a thrown ball would hit. With takeHitsAtTop it lets the balls
     * hit while the bird is at the top, and checks every hit: 20 s more, the bird dropped by 9
     * ticks of its drop speed, the hit's cost taken from the bonus.
     */
    static void play(boolean takeHitsAtTop, int cost, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        boolean up = false;
        State last = new State();
        State beforeHit = null;
        int hopTo = -1;
        boolean hopping = false;
        try {
            while (level() != null && levelState() == 9) {
                assertTrue("the level ends in time", System.currentTimeMillis() < end);
                State s = new State();
                if (s.hits > last.hits && s.subState == 0) {
                    assertEquals("a hit adds 20 s", last.seconds + 20, s.seconds, 1);
                    assertEquals(last.bonus + cost, s.bonus);
                    beforeHit = last;
                }
                if (beforeHit != null && !s.busy) {
                    assertEquals("a hit drops the bird", beforeHit.birdY + 9 * s.dropSpeed, s.birdY);
                    beforeHit = null;
                }
                if (hopTo >= 0 && s.busy) {
                    hopping = true;
                } else if (hopping && !s.busy) {
                    assertEquals("a hop lands on the next bucket", hopTo, s.birdX);
                    hopTo = -1;
                    hopping = false;
                }
                last = s;
                boolean atTop = s.birdY <= TOP;
                if (s.thrown && !(takeHitsAtTop && atTop) && s.meets(s.birdX, 0, s.birdX)) {
                    if (up) {
                        display().keyReleased(UP);
                        up = false;
                    } else if (!s.busy) {
                        // a hop to the left puts the bird 24 px left of its bucket, to the right 19
                        int left = s.column > 0 ? BUCKETS[s.column - 1] - 24 : -1;
                        int right = s.column < 2 ? BUCKETS[s.column + 1] - 19 : -1;
                        if (left >= 0 && !s.meets(s.birdX, 2, left)) {
                            tap(LEFT);
                            hopTo = left;
                        } else if (right >= 0 && !s.meets(s.birdX, 2, right)) {
                            tap(RIGHT);
                            hopTo = right;
                        }
                    }
                } else if (!up && !s.thrown && !s.busy && !atTop) {
                    display().keyPressed(UP);
                    up = true;
                } else if (up && (atTop || s.thrown)) {
                    display().keyReleased(UP);
                    up = false;
                }
                Thread.sleep(5);
            }
        } finally {
            if (up) {
                display().keyReleased(UP);
            }
        }
    }

    @Test
    public void a_dodgingTheThrowsUntilTheCountdownEndsWins() throws Exception {
        openArcadeGame(10, 0);
        skipToPlay();
        play(false, -30, 120000);
        assertEquals(10, levelState());
        State s = new State();
        assertEquals(0, s.seconds);
        assertTrue(s.won);
        backToMenuAfterLevel();
    }

    @Test
    public void b_aHitWhileLowLoses() throws Exception {
        openArcadeGame(10, 1);
        skipToPlay();
        display().keyPressed(DOWN);
        try {
            waitUntil(new java.util.concurrent.Callable<Boolean>() {
                public Boolean call() throws Exception {
                    State s = new State();
                    return s.birdY >= LOW || s.subState != 0;
                }
            }, 10000);
            Thread.sleep(300);
        } finally {
            display().keyReleased(DOWN);
        }
        State low = new State();
        if (low.subState == 0) {
            assertEquals("the bird goes no lower", LOW, low.birdY);
        }
        waitForLevelState(11, 30000);
        State s = new State();
        assertEquals("one hit was enough", 1, s.hits);
        assertTrue(s.lost);
        backToMenuAfterLevel();
    }

    @Test
    public void c_eachHitAddsTwentySecondsAndTheFifthLoses() throws Exception {
        openArcadeGame(10, 0);
        skipToPlay();
        play(true, -30, 120000);
        assertEquals(11, levelState());
        State s = new State();
        assertEquals(5, s.hits);
        assertTrue(s.lost);
        backToMenuAfterLevel();
    }
}
