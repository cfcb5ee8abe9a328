package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Game 6 (stomp ten cars, then jump the boss) played in the paid build's arcade: the keys are
 * driven by a player that reads the level's state only to time them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Game6Test {
    /** The hit spans of a car and of the boss, and the player's y on the ground. */
    private static final int CAR = 58, BOSS = 75, GROUND = 176;

    @BeforeClass
    public static void startGame() throws Exception {
        start(true);
        toMainMenu(0);
    }

    /** The level as it stands between two ticks (read under the canvas lock). */
    private static final class State {
        int px, py, hits, bossX, comboTimer, comboCount, bonus, hitBy;
        boolean air, slamming, stunned, exiting, won;
        int[] speeds;
        int[][] cars;

        State() throws Exception {
            synchronized (get(AppCanvas.class, context(), "lock")) {
                int[][] pos = (int[][]) field("positions");
                int[][] slots = (int[][]) field("carSlots");
                px = pos[0][0];
                py = pos[0][1];
                bossX = pos[12][0];
                hits = num("hitCount");
                comboTimer = num("comboTimer");
                comboCount = num("comboCount");
                bonus = level().bonus;
                hitBy = ((int[]) field("hitSlot"))[0];
                air = flag("hitFlag");
                slamming = flag("slamming");
                stunned = flag("stunned");
                exiting = flag("exiting");
                won = flag("won");
                speeds = (int[]) field("speeds");
                // per car: x, side (0 drives right, 1 left), flattened
                cars = new int[slots.length][];
                for (int i = 0; i < slots.length; i++) {
                    cars[i] = new int[] {pos[slots[i][0]][0], slots[i][1], slots[i][2]};
                }
            }
        }
    }

    /**
     * Stomps cars until the given number is flattened: jumps when an unhit car is about to reach
     * the player's x, and slams down when one is below deep enough to be there at the landing.
     * Checks on the way that the boss stays out, and every combo payout; returns the payouts of
     * chains of two or more, as {count, paid} pairs.
     */
    private static int[][] stompCars(int hits, int comboBonus, int chainsWanted) throws Exception {
        int[][] chains = new int[chainsWanted][];
        int found = 0;
        State last = new State();
        long end = System.currentTimeMillis() + 120000;
        while (true) {
            State s = new State();
            assertFalse("stunned by a car", s.stunned);
            assertEquals("the boss waits for ten stomps", -100, s.bossX);
            if (last.comboTimer > 0 && s.comboTimer == 0) {
                int n = last.comboCount;
                assertEquals("a chain of " + n + " pays n * (5n + " + comboBonus + ")", n > 1 ? n * (5 * n + comboBonus) : 0,
                        s.bonus - last.bonus);
                if (n > 1 && found < chainsWanted) {
                    chains[found++] = new int[] {n, s.bonus - last.bonus};
                }
            }
            last = s;
            if (s.hits >= hits && found >= chainsWanted) {
                return chains;
            }
            assertTrue("stomping took too long", System.currentTimeMillis() < end);
            boolean near = false;
            boolean below = false;
            int v = s.speeds[1];
            int slamTicks = (GROUND - 15 - s.py) / 15 + 1;
            for (int[] car : s.cars) {
                // gap: how far the car is from reaching the player's x; depth: how far it is in
                int gap = car[1] == 0 ? s.px - (car[0] + CAR) : car[0] - s.px;
                int depth = car[1] == 0 ? s.px - car[0] : car[0] + CAR - s.px;
                if (car[2] == 1 || depth <= 0) {
                    continue;
                }
                near |= gap <= 4 * v;
                below |= gap < 0 && depth > slamTicks * v;
            }
            if (!s.air && near) {
                tap(FIRE);
            } else if (s.air && below && !s.slamming && s.py < GROUND) {
                tap(FIRE);
            }
            Thread.sleep(5);
        }
    }

    /** After ten stomps: waits for the boss's charge, jumps it and drifts left while it passes. */
    private static void jumpTheBoss() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        State s = new State();
        while (s.air || s.bossX + BOSS + 20 < s.px) {
            assertFalse("stunned", s.stunned);
            assertTrue("the boss came", System.currentTimeMillis() < end);
            Thread.sleep(5);
            s = new State();
        }
        tap(FIRE);
        display().keyPressed(LEFT);
        try {
            while (!s.exiting && !s.stunned && System.currentTimeMillis() < end) {
                Thread.sleep(5);
                s = new State();
            }
        } finally {
            display().keyReleased(LEFT);
        }
    }

    /** Waits until the player is stunned; the state of that tick. */
    private static State waitForStun(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        State s = new State();
        while (!s.stunned) {
            assertTrue("stunned in time", System.currentTimeMillis() < end);
            Thread.sleep(5);
            s = new State();
        }
        return s;
    }

    @Test
    public void a_stompingTenCarsThenJumpingTheBossWins() throws Exception {
        openArcadeGame(6, 0);
        skipToPlay();
        stompCars(10, 5, 0);
        jumpTheBoss();
        waitForLevelState(10, 15000);
        State s = new State();
        assertTrue(s.won);
        assertEquals(10, s.hits);
        assertTrue("the player got past the boss", s.px + 20 < s.bossX);
        backToMenuAfterLevel();
    }

    @Test
    public void b_touchingACarOnTheGroundLoses() throws Exception {
        openArcadeGame(6, 2);
        skipToPlay();
        State s = waitForStun(30000);
        assertEquals(0, s.hits);
        assertNotEquals("a car, not the boss", 12, s.hitBy);
        boolean touched = false;
        for (int[] car : s.cars) {
            touched |= car[0] < s.px && s.px < car[0] + CAR;
        }
        assertTrue("a car is at the player", touched);
        waitForLevelState(11, 10000);
        assertFalse(new State().won);
        backToMenuAfterLevel();
    }

    @Test
    public void c_aChainOfStompsPaysOnceItEnds() throws Exception {
        openArcadeGame(6, 2);
        skipToPlay();
        int[][] chains = stompCars(0, 15, 1);
        assertTrue(chains[0][0] >= 2);
        // standing still, the next car ends the level
        waitForLevelState(11, 60000);
        backToMenuAfterLevel();
    }

    @Test
    public void d_theBossComesAfterTenStompsAndStunsAPlayerWhoStaysPut() throws Exception {
        openArcadeGame(6, 1);
        skipToPlay();
        stompCars(10, 10, 0);
        State s = waitForStun(30000);
        assertEquals("stunned by the boss", 12, s.hitBy);
        assertTrue("the boss is at the player", s.bossX < s.px && s.px < s.bossX + BOSS);
        waitForLevelState(11, 10000);
        backToMenuAfterLevel();
    }
}
