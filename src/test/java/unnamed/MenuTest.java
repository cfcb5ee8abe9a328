/*
 * Walks the free build from its logo through every main-menu entry, in the order a new user would,
 * on one game started once for the class. Tests run in name order and each leaves the main menu
 * ("mm") showing, so the state one leaves is the next one's start: the cursor at row 0, sound on
 * and five bonus points. The menu and panel helpers read the private fields that the assertions
 * check through reflection.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start and the main menu of the free build, tried in order as a new user would, on one
 * running game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * The entry codes of the free main menu, top to bottom: nine entries, so the cursor runs 0..8,
     * and code 14 opens the trial screen (see g_ and h_).
     */
    private static final byte[] FREE_MENU = {1, 2, 3, 4, 5, 6, 7, 14, 8};

    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    private static Object menu(String field) throws Exception {
        return get(GameScreen.class, screen(), field);
    }

    /**
     * Reads from the context's own screen field, not from the canvas's current screen that
     * screen() returns.
     */
    private static Object panel(String field) throws Exception {
        return get(TextPanel.class, context().screen, field);
    }

    private static void backToMenu() throws Exception {
        press(RIGHT_SOFT);
        waitForMode("mm");
    }

    @Test
    public void a_logoSoundQuestionSplashThenTheFreeMenu() throws Exception {
        assertEquals("lo", mode());
        waitForMode("snf");
        // The sound question lists two rows; DOWN then FIRE picks row 1, which turns the sound on,
        // as the next assertion checks.
        assertArrayEquals(new byte[] {10, 9}, (byte[]) menu("activeSeq"));
        press(DOWN);
        assertEquals(1, menu("cursor"));
        press(FIRE);
        waitForMode("sp");
        assertTrue(AppContext.soundEnabled);
        Thread.sleep(1000);
        assertEquals("the splash waits for a key", "sp", mode());
        press(LEFT);
        waitForMode("mm");
        assertFalse(context().paidVersion);
        // The list shown is the one that seqIndex selects from sequences; here the free list
        // without Continue.
        assertArrayEquals(FREE_MENU, ((byte[][]) menu("sequences"))[(Byte) menu("seqIndex")]);
        // the layers scroll and the scene's cars pass
        final int car = context().getCup(2).posX;
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return context().getCup(2).posX < car;
            }
        }, 3000);
        // entries 2 and 3 (rows 1 and 2) lie under the mask
        Thread.sleep(800);
        // Samples the centre column (x 120 of 240) at y 59 and y 83, and expects the colour
        // 0x404040 at both.
        assertEquals(0x404040, pixel(120, 30 + 3 + 21 + 5));
        assertEquals(0x404040, pixel(120, 30 + 6 + 42 + 5));
    }

    /**
     * getRGB gives ARGB, so the mask drops the alpha byte before the colour is compared.
     */
    private static int pixel(int x, int y) {
        int[] rgb = new int[1];
        shot().getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void b_upAndDownWrapAtBothEnds() throws Exception {
        // Up from row 0 lands on row 8, the last of the nine entries; the final UP puts the cursor
        // back on row 0 for the tests that follow.
        assertEquals(0, menu("cursor"));
        press(UP);
        assertEquals(8, menu("cursor"));
        press(DOWN);
        assertEquals(0, menu("cursor"));
        press(DOWN);
        assertEquals(1, menu("cursor"));
        press(UP);
    }

    @Test
    public void c_highScoresShowBothTables() throws Exception {
        choose(4);
        waitForMode("sth");
        String[][] rows = (String[][]) panel("rows");
        // The panel holds the very table array, not a copy, so the rows it shows change when the
        // table does.
        assertSame(AppContext.scoreTable, rows);
        assertEquals(5, rows.length);
        assertEquals("9000", rows[0][1]);
        press(RIGHT);
        waitForMode("slh");
        assertSame(AppContext.hiScoreTable, panel("rows"));
        assertEquals("50000", AppContext.hiScoreTable[0][1]);
        press(LEFT);
        waitForMode("sth");
        backToMenu();
    }

    @Test
    public void d_settingsToggleSoundAndVibrationAndReset() throws Exception {
        choose(5);
        waitForMode("st");
        // Taken once; the later checks read the same array, so each toggle writes its new code
        // into it in place.
        byte[] codes = ((byte[][]) menu("stepCodes"))[0];
        assertTrue("menu music plays", AppContext.isAudioPlaying());
        press(FIRE);
        assertFalse(AppContext.soundEnabled);
        assertEquals(10, codes[0]);
        assertFalse("menu music stops", AppContext.isAudioPlaying());
        press(FIRE);
        assertTrue(AppContext.soundEnabled);
        assertEquals(9, codes[0]);
        assertTrue("menu music starts again", AppContext.isAudioPlaying());

        press(DOWN, FIRE);
        assertFalse(context().isVibeOn());
        assertEquals(12, codes[1]);
        press(FIRE);
        assertTrue(context().isVibeOn());
        assertEquals(11, codes[1]);

        // Stores some progress, a cup index and a score of 700, so that the reset below has
        // something to clear.
        context().setCupIndex(2, false);
        context().setScore(700, true);
        press(DOWN, FIRE);
        waitForMode("ray");
        press(RIGHT_SOFT);
        waitForMode("st");
        assertEquals("no keeps the progress", 700, AppContext.totalScore);
        press(FIRE);
        waitForMode("ray");
        press(LEFT_SOFT);
        waitForMode("st");
        assertEquals(0, AppContext.totalScore);
        assertEquals(0, AppContext.cupIndex);
        // the reset also turns the sound off; it is turned back on for the tests that follow
        assertFalse(AppContext.soundEnabled);
        press(UP, UP, FIRE);
        assertTrue(AppContext.soundEnabled);
        backToMenu();
    }

    @Test
    public void e_helpOpensThreeScrollingPages() throws Exception {
        choose(6);
        waitForMode("hp");
        String[] pages = {"gl", "htp", "fh"};
        // The loop presses DOWN row times from row 0 each round, so back on "hp" the cursor must
        // start at 0 again; a kept cursor would reach row 0, not row 2, in the last round.
        for (int row = 0; row < 3; row++) {
            for (int i = 0; i < row; i++) {
                press(DOWN);
            }
            press(FIRE);
            waitForMode(pages[row]);
            // Scrolling is only possible when there are more lines than the panel shows; each DOWN
            // or UP then moves scrollTop by one.
            assertTrue("the page is longer than the panel", (Integer) panel("lineCount") > (Integer) panel("visibleLines"));
            press(DOWN, DOWN);
            assertEquals(2, panel("scrollTop"));
            press(UP);
            assertEquals(1, panel("scrollTop"));
            press(RIGHT_SOFT);
            waitForMode("hp");
        }
        press(FIRE);
        waitForMode("gl");
        // The left soft key leaves a help page straight to the main menu, while the right soft key
        // returned to "hp".
        press(LEFT_SOFT);
        waitForMode("mm");
    }

    @Test
    public void f_aboutShowsTheVersion() throws Exception {
        choose(7);
        waitForMode("ab");
        assertEquals(context().getLocalizedText("AC") + " 1.0.0", menu("versionText"));
        backToMenu();
    }

    @Test
    public void g_newGameListsDifficultiesAndOnlyRowZeroOpensTheTrial() throws Exception {
        choose(1);
        waitForMode("nl");
        // Row 1 is taken to do nothing: 300 ms later the list is still shown.
        press(DOWN, FIRE);
        Thread.sleep(300);
        assertEquals("nl", mode());
        press(UP, FIRE);
        waitForTrialScreen();
        // The trial screen's message names the player's bonus points, five at this point.
        assertTrue(((String) get(BpiBillScreen.class, screen(), "message")).contains("5"));
        assertEquals(5, context().getBonusPoints());
        press(RIGHT_SOFT);
        waitForMode("mm");
        assertEquals("no spends nothing", 5, context().getBonusPoints());
        choose(14);
        waitForTrialScreen();
        press(RIGHT_SOFT);
        waitForMode("mm");
    }

    @Test
    public void h_trialWithNoPlaysLeftOffersOnlyBackAndNo() throws Exception {
        context().setBonusPoints(0);
        choose(14);
        waitForTrialScreen();
        // With no points left, only these two labels are offered.
        assertEquals("8", screen().leftLabel);
        assertEquals("0", screen().rightLabel);
        press(LEFT_SOFT);
        waitForMode("mm");
        assertEquals(0, context().getBonusPoints());
        // Gives back the five points that the earlier tests started with.
        context().setBonusPoints(5);
    }
}
