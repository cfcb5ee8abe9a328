package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Game 9, hold and let go: fire takes hold, and after a while the frog jumps; letting go (fire
 * again) during the jump catches it at the top, holding on through the top misses it. Enough
 * catches win; a countdown that runs out first loses.
 */
public class Game9Test {
    @BeforeClass
    public static void startGame() throws Exception {
        start(true);
        toMainMenu(1);
    }

    private static int frogY() throws Exception {
        return ((int[][]) field("actorPositions"))[2][1];
    }

    /** Whether the frog plays its jump, anim 2 or, in its second set, 9. */
    private static boolean frogJumps() throws Exception {
        int anim = actor(2).sequence;
        return anim == 2 || anim == 9;
    }

    private static boolean holding() throws Exception {
        return (Boolean) field("holding");
    }

    private static void openToPlay(int difficulty) throws Exception {
        openArcadeGame(9, difficulty);
        skipToPlay();
        assertEquals(9, num("levelId"));
    }

    /**
     * Each time the frog waits, takes hold; lets go as soon as it jumps when letGo is set, else
     * holds on. Plays until the level leaves play.
     */
    private static int play(boolean letGo) throws Exception {
        long end = System.currentTimeMillis() + 180000;
        while (levelState() == 9 && System.currentTimeMillis() < end) {
            if (num("stage") == 1) {
                if (!holding() && !frogJumps()) {
                    tap(FIRE);
                } else if (holding() && frogJumps() && letGo) {
                    tap(FIRE);
                }
            }
            Thread.sleep(3);
        }
        waitUntil(() -> levelState() == 10 || levelState() == 11, 10000);
        return levelState();
    }

    @Test
    public void lettingGoDuringEveryJumpWins() throws Exception {
        openToPlay(0);
        setTickPeriod(25);
        try {
            assertEquals(10, play(true));
        } finally {
            setTickPeriod(50);
        }
        assertEquals(7, num("deliveredCount"));
        assertEquals("the player's win animation ran", 3, actor(0).sequence);
        backToMenuAfterLevel();
    }

    @Test
    public void holdingOnThroughEveryJumpLosesWhenTimeRunsOut() throws Exception {
        openToPlay(2);
        setTickPeriod(5);
        try {
            assertEquals(11, play(false));
        } finally {
            setTickPeriod(50);
        }
        assertEquals(0, num("deliveredCount"));
        assertEquals(0, level().countdown.getSeconds());
        assertEquals("the game's own loss animation ran", 3, num("stage"));
        assertEquals(4, actor(0).sequence);
        backToMenuAfterLevel();
    }

    @Test
    public void aLateLetGoMissesAndTheNextFrogUsesTheOtherSet() throws Exception {
        openToPlay(1);
        // slow ticks, so the let-go lands on the frame wanted
        setTickPeriod(100);
        try {
            int lane = num("laneIndex");
            waitUntil(() -> num("stage") == 1, 10000);
            tap(FIRE);
            waitUntil(() -> frogJumps() && actor(2).animDone, 10000);
            assertEquals(2 + 7 * lane, actor(2).sequence);
            // let go one frame before the frog's top: the player is still letting go there
            waitUntil(() -> frogY() - num("dropStep") <= 144, 3000);
            tap(FIRE);
            waitUntil(() -> num("stage") == 5, 3000);
            assertEquals(0, num("deliveredCount"));
            assertEquals("the frog lands back", 3 + 7 * lane, actor(2).sequence);
            assertEquals(1, actor(0).sequence);
            // the next frog comes with the other set; let go as it jumps
            waitUntil(() -> num("stage") == 1, 10000);
            assertEquals(1 - lane, num("laneIndex"));
            tap(FIRE);
            waitUntil(() -> frogJumps(), 10000);
            assertEquals(2 + 7 * (1 - lane), actor(2).sequence);
            tap(FIRE);
            waitUntil(() -> num("stage") == 5, 3000);
            assertEquals(1, num("deliveredCount"));
            assertEquals("the frog splashes", 4 + 7 * (1 - lane), actor(2).sequence);
        } finally {
            setTickPeriod(50);
        }
        setTickPeriod(5);
        try {
            assertEquals(11, play(false));
        } finally {
            setTickPeriod(50);
        }
        backToMenuAfterLevel();
    }
}
