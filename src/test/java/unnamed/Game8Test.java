package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Game 8, the column shooter: pieces fall into four columns; holding fire under a column shoots
 * its bottom piece; a patroller walks along the ship's rail and catches a ship that is not
 * ducking. Empty columns after the last piece win; a sixth piece in a column, or a third catch,
 * loses.
 */
public class Game8Test {
    @BeforeClass
    public static void startGame() throws Exception {
        start(true);
        toMainMenu(1);
    }

    private static int[][] positions() throws Exception {
        return (int[][]) field("actorPositions");
    }

    private static void openToPlay(int difficulty) throws Exception {
        openArcadeGame(8, difficulty);
        skipToPlay();
        assertEquals(8, num("levelId"));
    }

    /**
     * Frames until the patroller reaches the 32 px beside the ship from which it catches, or 1000
     * once it has passed the ship.
     */
    private static int framesToPatroller() throws Exception {
        int p = positions()[37][0], s = positions()[38][0];
        if (num("moveDir") < 0) {
            return p <= s ? 1000 : Math.max(0, (p - s - 32) / 5);
        }
        return p >= s ? 1000 : Math.max(0, (s - 32 - p) / 5);
    }

    /** The ship's rest x under a column. */
    private static int restX(int column) {
        return 44 + 40 * column - 8;
    }

    /** Holds down while the patroller passes, then lets the ship rise again. */
    private static void duckUnderPatroller() throws Exception {
        waitUntil(() -> framesToPatroller() < 6, 30000);
        holdOnly(DOWN);
        waitUntil(() -> framesToPatroller() == 1000, 5000);
        holdOnly(0);
        waitUntil(() -> positions()[38][1] == 180, 2000);
    }

    /**
     * Shoots the fullest column again and again, ducking under the patroller, until the level
     * leaves play.
     */
    private static int clearColumns() throws Exception {
        long end = System.currentTimeMillis() + 240000;
        while (levelState() == 9 && System.currentTimeMillis() < end) {
            if (num("stage") != 0) {
                holdOnly(0);
                Thread.sleep(5);
                continue;
            }
            int[] health = (int[]) field("columnHealth");
            int column = num("column");
            int[] ship = positions()[38];
            int danger = framesToPatroller();
            if ((Boolean) field("shooting")) {
                // let go of a shot that the patroller would cut short
                int left = (224 - ((int[]) field("shotX"))[column]) / 2 + 1;
                holdOnly(danger > left + 1 ? FIRE : 0);
            } else if (danger < 6 || (held == DOWN && danger < 1000)) {
                holdOnly(DOWN);
            } else if (held == DOWN) {
                holdOnly(0);
            } else if (ship[0] == restX(column) && ship[1] == 180) {
                int target = column;
                for (int c = 0; c < 4; c++) {
                    if (health[c] > health[target] || (health[c] == health[target] && Math.abs(c - column) < Math.abs(target - column))) {
                        target = c;
                    }
                }
                if (target != column) {
                    holdOnly(0);
                    if (danger > 15) {
                        tap(target < column ? LEFT : RIGHT);
                    }
                } else if (health[column] > 0 && danger > 28 && held != FIRE) {
                    holdOnly(FIRE);
                } else if (held == FIRE) {
                    holdOnly(0);
                }
            }
            Thread.sleep(3);
        }
        holdOnly(0);
        waitUntil(() -> levelState() == 10 || levelState() == 11, 10000);
        return levelState();
    }

    @Test
    public void shootingEveryPieceAndDuckingThePatrollerWins() throws Exception {
        openToPlay(1);
        setTickPeriod(25);
        try {
            assertEquals(10, clearColumns());
        } finally {
            setTickPeriod(50);
        }
        assertEquals(num("totalTargets"), num("killCount"));
        assertArrayEquals(new int[4], (int[]) field("columnHealth"));
        assertEquals("the win ends on the ship's other form", 9, actor(39).sequence);
        backToMenuAfterLevel();
    }

    @Test
    public void standingInThePatrollersWayLosesOnTheThirdCatch() throws Exception {
        openToPlay(0);
        // the last row let go at once over emptied columns wins nothing: its pieces land
        int pieces = 0, last;
        synchronized (get(AppCanvas.class, context(), "lock")) {
            Arrays.fill((int[]) field("columnHealth"), 0);
            last = ((int[]) field("rowCounts"))[num("variant")] - 1;
            ((int[]) field("spawnTick"))[last] = num("frameCount") + 2;
            set(GameLevel2.class, level(), "spawnIndex", last);
            for (int slot : ((int[][]) field("spawnPlan"))[last]) {
                pieces += slot >= 0 ? 1 : 0;
            }
        }
        waitForNum("spawnIndex", last + 1, 2000);
        waitUntil(() -> !Arrays.toString((boolean[]) field("rowHit")).contains("true"), 10000);
        assertNotEquals(3, num("stage"));
        assertEquals(pieces, Arrays.stream((int[]) field("columnHealth")).sum());
        waitForLevelState(11, 60000);
        assertEquals(3, num("roundCount"));
        assertEquals(0, level().health);
        backToMenuAfterLevel();
    }

    @Test
    public void aShotMustBeHeldAndOnlyAHeldDuckEscapes() throws Exception {
        openToPlay(2);
        setTickPeriod(25);
        try {
            duckUnderPatroller();
            assertEquals("held down, the ship was passed", 0, num("stage"));
            // the patroller is off to the left now; fire let go halfway takes nothing
            holdOnly(FIRE);
            waitUntil(() -> ((int[]) field("shotX"))[0] >= 200, 3000);
            holdOnly(0);
            Thread.sleep(100);
            assertFalse((Boolean) field("shooting"));
            assertEquals(176, ((int[]) field("shotX"))[0]);
            assertEquals(0, num("killCount"));
            // held to the end, 24 frames, it takes the column's bottom piece
            long from = (Long) field("frameCount");
            holdOnly(FIRE);
            waitUntil(() -> num("killCount") == 1, 3000);
            assertTrue((Long) field("frameCount") - from >= 24);
            holdOnly(0);
            // on its way back one tap of down lets the patroller catch the ship
            waitUntil(() -> framesToPatroller() < 3, 30000);
            tap(DOWN);
            waitUntil(() -> num("stage") == 1, 2000);
            waitUntil(() -> num("roundCount") == 1 && num("stage") == 0, 5000);
            assertEquals(65, level().health);
        } finally {
            setTickPeriod(50);
        }
        waitForLevelState(11, 60000);
        backToMenuAfterLevel();
    }

    @Test
    public void piecesComeAsPlannedAndASixthInAColumnLoses() throws Exception {
        openToPlay(2);
        // twelve rows of 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 4 and 4 pieces in distinct columns, 50 to 74
        // frames apart
        int[][] plan = (int[][]) field("spawnPlan");
        int[] ticks = (int[]) field("spawnTick");
        int[] sizes = {1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 4, 4};
        assertEquals(12, plan.length);
        for (int row = 0; row < 12; row++) {
            int pieces = 0;
            for (int slot : plan[row]) {
                assertTrue(slot >= -1 && slot <= 1);
                pieces += slot >= 0 ? 1 : 0;
            }
            assertEquals(sizes[row], pieces);
            int gap = row == 0 ? ticks[0] : ticks[row] - ticks[row - 1] - 50;
            assertTrue("gap " + gap, gap >= 0 && gap < 75 - (row == 0 ? 0 : 50));
        }
        assertEquals(4 + 28, num("totalTargets"));
        // ducked all along, the ship is never caught, and the columns fill up
        setTickPeriod(10);
        try {
            holdOnly(DOWN);
            waitUntil(() -> num("stage") == 2, 60000);
            int full = 0;
            for (int health : (int[]) field("columnHealth")) {
                full = Math.max(full, health);
            }
            assertEquals(6, full);
            assertEquals(3, actor(38).sequence);
            waitForLevelState(11, 10000);
            assertTrue("the loss picture came up", (Boolean) field("bossActive"));
        } finally {
            holdOnly(0);
            setTickPeriod(50);
        }
        assertEquals(0, num("roundCount"));
        backToMenuAfterLevel();
    }
}
