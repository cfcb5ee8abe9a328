package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Game 5, bat and ball: the bat sends the ball up from the part of the bat it meets, the walls
 * turn it, the keeper and the blocks send it back down; past the keeper wins, below the screen
 * loses.
 */
public class Game5Test {
    private static final int[][] THROW_STEPS = {{7, 1}, {5, 7}, {5, 7}, {7, 1}};

    @BeforeClass
    public static void startGame() throws Exception {
        start(true);
        toMainMenu(1);
    }

    private static int[][] positions() throws Exception {
        return (int[][]) field("actorPositions");
    }

    /** Holds the key that brings the bat's x within 3 of the target, or none once it is there. */
    private static void batTo(int target) throws Exception {
        int x = positions()[28][0];
        holdOnly(x < target - 3 ? RIGHT : x > target + 3 ? LEFT : 0);
    }

    /** Moves the bat while the ball rests on it, until its x is within 3 of the target. */
    private static void moveBat(final int target) throws Exception {
        waitUntil(() -> {
            batTo(target);
            return held == 0;
        }, 5000);
        Thread.sleep(100);
    }

    /**
     * Where the falling ball's centre will be when it reaches the bat's band at y 272, following it
     * between the walls at 32 and 208.
     */
    private static int landing() throws Exception {
        int[] ball = positions()[26];
        int[] step = THROW_STEPS[num("stepIndex")];
        int bounces = num("bounceCount");
        int dir = num("stepDirX");
        int x = ball[0] + 8, y = ball[1] + 8;
        while (y < 272) {
            if (x <= 32) {
                dir = 1;
            } else if (x >= 208) {
                dir = -1;
            }
            x += (step[0] + bounces) * dir;
            y += step[1] + bounces;
        }
        return x;
    }

    /** Opens game 5 and lets its intro run until the ball rests on the bat. */
    private static void openToServe(int difficulty) throws Exception {
        openArcadeGame(5, difficulty);
        skipToPlay();
        assertEquals(5, num("levelId"));
        waitUntil(() -> num("subState") == 4, 10000);
    }

    /**
     * Plays the ball until the level leaves play: the bat meets it under zone 2 or 3 when catch is
     * set, and keeps away from it otherwise.
     */
    private static int rally(boolean katch) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (levelState() == 9 && System.currentTimeMillis() < end) {
            if (num("subState") != 5) {
                holdOnly(0);
            } else if (num("stepDirY") == 1 && positions()[26][1] > 100) {
                int land = landing();
                if (katch) {
                    // zone 3 sends it right, zone 2 left: towards the middle
                    batTo(land < 120 ? land - 22 : land - 6);
                } else {
                    batTo(land > 120 ? 20 : 200);
                }
            } else if (katch) {
                batTo(positions()[26][0] - 6);
            }
            Thread.sleep(5);
        }
        holdOnly(0);
        waitUntil(() -> levelState() == 10 || levelState() == 11, 10000);
        return levelState();
    }

    @Test
    public void keepingTheBallInPlayGetsItPastTheKeeper() throws Exception {
        openToServe(2);
        moveBat(121);
        press(FIRE);
        assertEquals(10, rally(true));
        assertTrue("the ball left over the keeper's row", ((int[]) field("touchPoint"))[1] < 32);
        assertEquals(15, actor(28).sequence);
        // every block and the keeper start with hits; each one broken scored 10 once
        byte[] hits = (byte[]) field("blockHits");
        int broken = 0;
        for (byte hit : hits) {
            broken += hit <= 0 ? 1 : 0;
        }
        assertEquals(1000 + 10 * broken, level().bonus);
        backToMenuAfterLevel();
    }

    @Test
    public void missingTheBallLoses() throws Exception {
        openToServe(0);
        // the ball's centre (120) lies in the bat's outer left zone: flat, to the left
        press(FIRE);
        assertEquals(5, num("subState"));
        assertEquals(0, num("stepIndex"));
        assertEquals(-1, num("stepDirX"));
        assertEquals(11, rally(false));
        assertTrue(positions()[26][1] + 8 > 320);
        assertEquals("the bat's loss animation ran", 13, actor(28).sequence);
        backToMenuAfterLevel();
    }

    @Test
    public void skippedIntroThenTheBatServesOnlyFromItsZones() throws Exception {
        openArcadeGame(5, 0);
        skipToPlay();
        waitUntil(() -> "3".equals(level().rightLabel), 3000);
        assertEquals(0, num("subState"));
        press(RIGHT_SOFT);
        waitUntil(() -> num("subState") == 4, 2000);
        assertTrue("the right soft key cut the intro short", num("introTicks") < 21);
        assertEquals("40", level().rightLabel);
        // the easy game has only the top row of blocks, one hit each, below a keeper of 10 hits
        Thread.sleep(200);
        byte[] hits = (byte[]) field("blockHits");
        assertEquals(10, hits[0]);
        for (int block = 1; block <= 11; block++) {
            assertEquals(block <= 6, hits[block] == 1);
            assertEquals(block <= 6, actor(block).visible);
        }
        // bat at 142: the ball's centre (120) is left of all four zones; the bat only turns to it
        moveBat(142);
        press(FIRE);
        assertEquals(4, num("subState"));
        assertArrayEquals(new int[] {112, 272}, positions()[26]);
        int facing = actor(28).sequence;
        assertTrue("turned left, anim " + facing, facing == 9 || facing == 17);
        // bat at 100: the centre lies in zone 3, which sends the ball up steeply to the right
        moveBat(98);
        press(FIRE);
        assertEquals(5, num("subState"));
        assertEquals(2, num("stepIndex"));
        assertEquals(1, num("stepDirX"));
        assertEquals(-1, num("stepDirY"));
        assertEquals(11, rally(false));
        backToMenuAfterLevel();
    }
}
