package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Game 2 in the paid build's arcade, on one running game: the player walks the maze, catches the
 * runner (enemy 2) from behind with fire, then holds fire to spray while the two guards look
 * away. The tests steer from what the level shows each tick: where the player, the runner and the
 * guards stand and which way they face.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Game2Test {
    /** The key of each direction code of the level: 0 right, 1 down, 2 left, 3 up. */
    private static final int[] KEYS = {RIGHT, DOWN, LEFT, UP};
    private static final int[] DX = {1, 0, -1, 0};
    private static final int[] DY = {0, 1, 0, -1};
    /** The player's pose after the catch for each direction code. */
    private static final int[] POSES = {4, 3, 4, 5};
    /** How many ticks the spraying is planned ahead, and how many more the guards' coming is weighed. */
    private static final int AHEAD = 120;
    private static final int LATER = 80;
    private static final double SEEN = -1e6;
    private static int[][] wall;
    private static int[][] turns;
    /** Player positions in the maze as footprint corner cells {column, row}, and their index. */
    private static List<int[]> cells;
    private static int[] index;
    /** The neighbouring position of each position by direction code, or -1. */
    private static int[][] links;

    @BeforeClass
    public static void startGame() throws Exception {
        start(true);
        toMainMenu(1);
    }

    /** What the level shows at one moment, read under the canvas lock so it is whole. */
    private static final class Snap {
        int[] player;
        int[][] enemies;
        int direction;
        int phase;
        boolean pending;
        boolean alerted;
        boolean caught;
        int pose;
        int spray;
    }

    private static Snap snap() throws Exception {
        synchronized (get(AppCanvas.class, context(), "lock")) {
            Snap s = new Snap();
            s.player = ((int[]) field("playerPos")).clone();
            int[][] enemies = (int[][]) field("enemies");
            s.enemies = new int[enemies.length][];
            for (int i = 0; i < enemies.length; i++) {
                s.enemies[i] = enemies[i].clone();
            }
            s.direction = (Integer) field("direction");
            s.phase = (Integer) field("phaseIndex");
            s.pending = (Boolean) field("pendingMove");
            s.alerted = (Boolean) field("alerted");
            s.caught = (Boolean) field("caught");
            s.pose = ((AnimatedSprite[]) field("actors"))[3].sequence;
            s.spray = ((int[]) field("sizeB"))[1];
            return s;
        }
    }

    /** Waits for the next tick: a guard or the player has moved, or the phase has changed. */
    private static Snap nextTick(Snap last) throws Exception {
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(2);
            Snap s = snap();
            if (!Arrays.equals(s.enemies[0], last.enemies[0]) || !Arrays.equals(s.player, last.player)
                    || s.phase != last.phase || s.alerted != last.alerted) {
                return s;
            }
        }
        return snap();
    }

    private static void fire() {
        holdOnly(0);
        display().keyPressed(FIRE);
        display().keyReleased(FIRE);
    }

    /** Holds the key of the direction until the player has moved, and gives what the level shows then. */
    private static Snap step(int direction) throws Exception {
        Snap s = snap();
        int[] from = s.player;
        holdOnly(KEYS[direction]);
        long end = System.currentTimeMillis() + 3000;
        while (Arrays.equals(s.player, from) && System.currentTimeMillis() < end) {
            s = nextTick(s);
        }
        holdOnly(0);
        return s;
    }

    private static void quitLevel() throws Exception {
        holdOnly(0);
        press(RIGHT_SOFT);
        press(LEFT_SOFT);
        backToMenuAfterLevel();
    }

    // ── the maze ────────────────────────────────────────────────────────────

    private static void readMaze() throws Exception {
        wall = (int[][]) field("wallMap");
        turns = (int[][]) field("turnPoints");
        sight.clear();
        cells = new ArrayList<int[]>();
        index = new int[60 * 76];
        Arrays.fill(index, -1);
        for (int row = 0; row + 8 <= 76; row++) {
            for (int col = 0; col + 12 <= 60; col++) {
                if (fits(col, row)) {
                    index[row * 60 + col] = cells.size();
                    cells.add(new int[] {col, row});
                }
            }
        }
        links = new int[cells.size()][4];
        for (int k = 0; k < cells.size(); k++) {
            for (int d = 0; d < 4; d++) {
                links[k][d] = at(cells.get(k)[0] + DX[d], cells.get(k)[1] + DY[d]);
            }
        }
    }

    /** Whether the player's 12 x 8 cell footprint fits at the cell. */
    private static boolean fits(int col, int row) {
        if (col < 0 || row < 0 || col + 12 > 60 || row + 8 > 76) {
            return false;
        }
        for (int r = row; r < row + 8; r++) {
            for (int c = col; c < col + 12; c++) {
                if (wall[r][c] != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    private static int at(int col, int row) {
        return col < 0 || row < 0 || col > 48 || row > 68 ? -1 : index[row * 60 + col];
    }

    private static int at(int[] px) {
        return at(px[0] / 4, px[1] / 4);
    }

    /** The direction of the first step on a shortest walk from the player to the point, or -1. */
    private static int stepToward(int[] player, int x, int y) {
        int from = at(player);
        int to = at(x / 4, y / 4);
        int[] dist = new int[cells.size()];
        Arrays.fill(dist, -1);
        dist[to] = 0;
        int[] queue = new int[cells.size()];
        int head = 0;
        int tail = 0;
        queue[tail++] = to;
        while (head < tail) {
            int k = queue[head++];
            for (int d = 0; d < 4; d++) {
                int n = links[k][d];
                if (n >= 0 && dist[n] < 0) {
                    dist[n] = dist[k] + 1;
                    queue[tail++] = n;
                }
            }
        }
        for (int d = 0; d < 4; d++) {
            int n = links[from][d];
            if (n >= 0 && dist[n] >= 0 && dist[n] < dist[from]) {
                return d;
            }
        }
        return -1;
    }

    /** Holds the key of the first step on a shortest walk to the enemy, or none. */
    private static void walkToward(Snap s, int[] enemy) {
        int d = stepToward(s.player, enemy[0], enemy[1]);
        holdOnly(d < 0 ? 0 : KEYS[d]);
    }

    /** How far the point lies straight ahead of the player in his facing and in line, or -1. */
    private static int ahead(Snap s, int x, int y) {
        int[] p = s.player;
        switch (s.direction) {
            case 0:
                return p[1] == y && x > p[0] ? x - p[0] : -1;
            case 1:
                return p[0] == x && y > p[1] ? y - p[1] : -1;
            case 2:
                return p[1] == y && x < p[0] ? p[0] - x : -1;
            default:
                return p[0] == x && y < p[1] ? p[1] - y : -1;
        }
    }

    /** Whether the enemy walks toward the player in line within the reach (the fire check uses 64). */
    private static boolean facesPlayer(int[] p, int[] e, int reach) {
        switch (e[5]) {
            case 0:
                return p[1] == e[1] && p[0] > e[0] && p[0] < e[0] + reach;
            case 1:
                return p[0] == e[0] && p[1] > e[1] && p[1] < e[1] + reach;
            case 2:
                return p[1] == e[1] && p[0] < e[0] && p[0] > e[0] - reach;
            default:
                return p[0] == e[0] && p[1] < e[1] && p[1] > e[1] - reach;
        }
    }

    /** Whether fire now catches the runner: he is close ahead, walks away, and no guard is near in line. */
    private static boolean catchable(Snap s) {
        int d = ahead(s, s.enemies[2][0], s.enemies[2][1]);
        if (d < 4 || d > 56 || s.enemies[2][5] == (s.direction + 2) % 4) {
            return false;
        }
        for (int i = 0; i < 2; i++) {
            int g = ahead(s, s.enemies[i][0], s.enemies[i][1]);
            if ((g >= 0 && g < 80) || facesPlayer(s.player, s.enemies[i], 80)) {
                return false;
            }
        }
        return true;
    }

    // ── the guards' sight ───────────────────────────────────────────────────

    /** Whether a guard at (x, y) walking in the direction sees the player's corner at (px, py). */
    private static boolean sees(int x, int y, int dir, int px, int py) {
        switch (dir) {
            case 0:
                return px > x && px < x + 115 && Math.abs(py - y) < 24;
            case 1:
                return py > y && py < y + 64 && Math.abs(px - x) < 24;
            case 2:
                return px < x && px > x - 96 && Math.abs(py - y) < 24;
            default:
                return py < y && py > y - 81 && Math.abs(px - x) < 24;
        }
    }

    private static int code(int x, int y, int dir) {
        return (x + 300) * 10000 + (y + 300) * 10 + dir;
    }

    /** The guard's state after one tick from the code: one state, or one per exit of a turn point but the way back. */
    private static int[] next(int c, int speed) {
        int x = c / 10000 - 300;
        int y = c / 10 % 1000 - 300;
        int dir = c % 10;
        for (int[] turn : turns) {
            if (turn[0] == x && turn[1] == y) {
                int[] out = new int[turn.length - 3];
                int n = 0;
                for (int k = 2; k < turn.length; k++) {
                    if (turn[k] != (dir + 2) % 4) {
                        out[n++] = step(x, y, turn[k], speed);
                    }
                }
                return out;
            }
        }
        return new int[] {step(x, y, dir, speed)};
    }

    /** One step of the guard: walking left or up, he snaps onto a turn point less than 3 px ahead. */
    private static int step(int x, int y, int dir, int speed) {
        x += DX[dir] * speed;
        y += DY[dir] * speed;
        if (dir >= 2 && x % 16 < 3 && y % 16 < 3 && isTurn(x / 16 * 16, y / 16 * 16)) {
            x = x / 16 * 16;
            y = y / 16 * 16;
        }
        return code(x, y, dir);
    }

    private static Map<Integer, boolean[]> sight = new HashMap<Integer, boolean[]>();

    /** The positions a guard in the state sees. */
    private static boolean[] seen(int c) {
        boolean[] seen = sight.get(c);
        if (seen == null) {
            seen = new boolean[cells.size()];
            for (int k = 0; k < cells.size(); k++) {
                seen[k] = sees(c / 10000 - 300, c / 10 % 1000 - 300, c % 10, cells.get(k)[0] * 4, cells.get(k)[1] * 4);
            }
            sight.put(c, seen);
        }
        return seen;
    }

    /**
     * A guard's ways ahead as a tree: code[t][i] is his state on tick t along way i, and kids[t][i]
     * the ways it splits into on tick t + 1 (more than one where he turns).
     */
    private static final class Tree {
        int[][] code = new int[AHEAD + 1][];
        int[][][] kids = new int[AHEAD][][];
        /** first[i][k]: how many ticks after the last tick a guard on way i may come to see position k. */
        int[][] first;

        Tree(int[] guard) {
            code[0] = new int[] {code(guard[0], guard[1], guard[5])};
            for (int t = 0; t < AHEAD; t++) {
                List<Integer> ways = new ArrayList<Integer>();
                kids[t] = new int[code[t].length][];
                for (int i = 0; i < code[t].length; i++) {
                    int[] split = next(code[t][i], guard[4]);
                    kids[t][i] = new int[split.length];
                    for (int j = 0; j < split.length; j++) {
                        kids[t][i][j] = ways.size();
                        ways.add(split[j]);
                    }
                }
                code[t + 1] = new int[ways.size()];
                for (int j = 0; j < ways.size(); j++) {
                    code[t + 1][j] = ways.get(j);
                }
            }
            first = new int[code[AHEAD].length][cells.size()];
            for (int i = 0; i < first.length; i++) {
                Arrays.fill(first[i], LATER);
                Set<Integer> now = new HashSet<Integer>();
                now.add(code[AHEAD][i]);
                for (int t = 0; t < LATER; t++) {
                    Set<Integer> then = new HashSet<Integer>();
                    for (int c : now) {
                        boolean[] seen = seen(c);
                        for (int k = 0; k < seen.length; k++) {
                            if (seen[k] && first[i][k] > t) {
                                first[i][k] = t;
                            }
                        }
                        for (int n : next(c, guard[4])) {
                            then.add(n);
                        }
                    }
                    now = then;
                }
            }
        }
    }

    /**
     * What the player's choices are worth now: [0] standing (spraying), [1 + d] a step in direction
     * d (NaN where there is none). He stands until tick still; the guards may see him from tick
     * watch + 1 on. Each tick of spraying is worth 10, a way a guard may see him -1e6, and where the
     * guards may part ways the worth is their mean; at the end of the look ahead a place is worth 5
     * for each tick before a guard may come to see it.
     */
    private static double[] plan(Snap s, int still, int watch) {
        int n = cells.size();
        Tree a = new Tree(s.enemies[0]);
        Tree b = new Tree(s.enemies[1]);
        int nb = b.code[AHEAD].length;
        double[][] worth = new double[a.code[AHEAD].length * nb][n];
        for (int i = 0; i < a.code[AHEAD].length; i++) {
            for (int j = 0; j < nb; j++) {
                for (int k = 0; k < n; k++) {
                    worth[i * nb + j][k] = seen(a.code[AHEAD][i])[k] || seen(b.code[AHEAD][j])[k] ? SEEN : Math.min(a.first[i][k], b.first[j][k]) * 5;
                }
            }
        }
        double[] mean = null;
        for (int t = AHEAD - 1; t >= 0; t--) {
            int ca = a.code[t].length;
            int cb = b.code[t].length;
            double[][] before = new double[ca * cb][n];
            for (int i = 0; i < ca; i++) {
                for (int j = 0; j < cb; j++) {
                    mean = new double[n];
                    for (int x : a.kids[t][i]) {
                        for (int y : b.kids[t][j]) {
                            for (int k = 0; k < n; k++) {
                                mean[k] += worth[x * nb + y][k] / (a.kids[t][i].length * b.kids[t][j].length);
                            }
                        }
                    }
                    for (int k = 0; k < n; k++) {
                        if (t > watch && (seen(a.code[t][i])[k] || seen(b.code[t][j])[k])) {
                            before[i * cb + j][k] = SEEN;
                            continue;
                        }
                        double best = mean[k] + 10;
                        for (int d = 0; d < 4 && t >= still; d++) {
                            if (links[k][d] >= 0) {
                                best = Math.max(best, mean[links[k][d]]);
                            }
                        }
                        before[i * cb + j][k] = best;
                    }
                }
            }
            worth = before;
            nb = cb;
        }
        int k = at(s.player);
        double[] out = {mean[k] + 10, Double.NaN, Double.NaN, Double.NaN, Double.NaN};
        for (int d = 0; d < 4; d++) {
            if (links[k][d] >= 0) {
                out[d + 1] = mean[links[k][d]];
            }
        }
        return out;
    }

    /** FIRE to stand and spray, or the key of the step that is worth more. */
    private static int sprayOrStep(Snap s) {
        double[] worth = plan(s, 0, 0);
        int best = 0;
        for (int i = 1; i < 5; i++) {
            if (worth[i] > worth[best]) {
                best = i;
            }
        }
        return best == 0 ? FIRE : KEYS[best - 1];
    }

    // ── playing ─────────────────────────────────────────────────────────────

    /**
     * Follows the runner and catches him from behind, facing up or down when vertical, at a moment
     * when the guards, who may see the player from the 16th tick on (when the catch is over), leave
     * him the ticks to stand still and then a way out whichever way they turn.
     */
    private static Snap catchRunner(boolean vertical, int still) throws Exception {
        Snap s = snap();
        long end = System.currentTimeMillis() + 150000;
        while (s.phase == 0 && !s.alerted && System.currentTimeMillis() < end) {
            if (s.caught || s.pending) {
                holdOnly(0);
            } else if (catchable(s) && (!vertical || s.direction % 2 == 1) && plan(s, still, 15)[0] >= 0) {
                fire();
            } else {
                walkToward(s, s.enemies[2]);
            }
            s = nextTick(s);
        }
        holdOnly(0);
        assertFalse("no guard is alerted by the catch", s.alerted);
        assertEquals("the runner is caught", 1, s.phase);
        return s;
    }

    @Test
    public void a_wallsKeepThePlayerInTheCorridorsAndAHalfBlockedStepSlidesIntoTheOpening() throws Exception {
        openArcadeGame(2, 0);
        skipToPlay();
        readMaze();
        // The maze fits the enemies' turn points: the player fits at each, along every corridor
        // between them, and nowhere else.
        boolean[] walked = new boolean[cells.size()];
        for (int[] turn : turns) {
            for (int k = 2; k < turn.length; k++) {
                int x = turn[0];
                int y = turn[1];
                do {
                    assertTrue("free at " + x + "," + y, at(x / 4, y / 4) >= 0);
                    walked[at(x / 4, y / 4)] = true;
                    x += DX[turn[k]] * 4;
                    y += DY[turn[k]] * 4;
                } while (!isTurn(x, y));
            }
        }
        for (int k = 0; k < cells.size(); k++) {
            assertTrue("walled off the corridors: " + Arrays.toString(cells.get(k)), walked[k]);
        }

        setTickPeriod(200);
        assertArrayEquals(new int[] {0, 256}, snap().player);
        hold(LEFT, 500);
        hold(DOWN, 500);
        assertArrayEquals("the corner holds him", new int[] {0, 256}, snap().player);
        assertArrayEquals(new int[] {0, 252}, step(3).player);
        Snap s = step(0);
        assertArrayEquals("a wall at his head turns a step right into one down", new int[] {0, 256}, s.player);
        assertEquals(1, s.direction);
        assertArrayEquals(new int[] {4, 256}, step(0).player);
        assertArrayEquals("a wall at his right turns a step up into one left", new int[] {0, 256}, step(3).player);
        setTickPeriod(50);
        quitLevel();
    }

    private static boolean isTurn(int x, int y) {
        for (int[] turn : turns) {
            if (turn[0] == x && turn[1] == y) {
                return true;
            }
        }
        return false;
    }

    /** Plays the level in play to its win: the catch, then the spraying unseen. */
    static void win() throws Exception {
        readMaze();
        setTickPeriod(80);
        Snap s = catchRunner(false, 16);
        while (s.phase == 1 && !s.alerted) {
            holdOnly(sprayOrStep(s));
            s = nextTick(s);
        }
        holdOnly(0);
        assertFalse("no guard has seen the spraying", s.alerted);
        assertEquals(2, s.phase);
        assertTrue(s.spray > 48);
        waitForLevelState(10, 10000);
        setTickPeriod(50);
    }

    @Test
    public void b_catchingTheRunnerThenSprayingUnseenWins() throws Exception {
        // the guards turn at random, so a seen spraying may be played again
        for (int tries = 1;; tries++) {
            openArcadeGame(2, 0);
            skipToPlay();
            try {
                win();
                break;
            } catch (AssertionError seen) {
                setTickPeriod(50);
                waitForLevelState(11, 20000);
                holdOnly(0);
                backToMenuAfterLevel();
                if (tries == 3) {
                    throw seen;
                }
            }
        }
        backToMenuAfterLevel();
    }

    @Test
    public void c_afterTheCatchThePlayerWalksInThePoseOfHisFacing() throws Exception {
        openArcadeGame(2, 1);
        skipToPlay();
        readMaze();
        setTickPeriod(80);
        Snap s = catchRunner(true, 30);
        int facing = s.direction;
        assertEquals("caught facing " + facing, POSES[facing], s.pose);
        setTickPeriod(200);
        s = step(facing);
        assertEquals("walking on", POSES[facing], s.pose);
        s = step((facing + 2) % 4);
        assertEquals("walking back", POSES[(facing + 2) % 4], s.pose);
        s = step(facing);
        assertEquals("and on again", POSES[facing], s.pose);
        assertFalse(s.alerted);
        setTickPeriod(50);
        quitLevel();
    }

    @Test
    public void d_firingWithAGuardAheadLoses() throws Exception {
        openArcadeGame(2, 2);
        skipToPlay();
        readMaze();
        setTickPeriod(80);
        Snap s = snap();
        long end = System.currentTimeMillis() + 60000;
        while (!s.alerted && System.currentTimeMillis() < end) {
            int d = ahead(s, s.enemies[0][0], s.enemies[0][1]);
            if (s.pending) {
                holdOnly(0);
            } else if (d >= 4 && d <= 56) {
                fire();
            } else {
                walkToward(s, s.enemies[0]);
            }
            s = nextTick(s);
        }
        holdOnly(0);
        assertTrue("the guard is alerted", s.alerted);
        assertEquals(0, s.phase);
        setTickPeriod(50);
        waitForLevelState(11, 20000);
        assertEquals("the guards close in", 3, field("phaseIndex"));
        backToMenuAfterLevel();
    }
}
