/*
 * Runs the paid build through its modes on one game started once for the class, with the sound
 * question answered by row 1. Tests run in name order and share that game, so state carries over:
 * the saved game a_ makes is continued by b_, and the score tables filled by the name entries in
 * e_ and e2 are the ones f_ ranks into. The helpers make up the flows: saveGame stores progress
 * and rebuilds the menu, quitFromPause ends a level through its pause panel, and loseByTimeOut
 * runs the countdown out at a 2 ms tick. d2 and e2 win their levels with the players of other game
 * tests.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The paid build's modes, with the billing stand-in set paid by this test: continue, new game
 * over a saved game, the arcade and its retry list, survival and the high-score entry.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaidModesTest {
    @BeforeClass
    public static void startPaidGame() throws Exception {
        start(true);
        toMainMenu(1);
    }

    private static Object menu(String field) throws Exception {
        return get(GameScreen.class, screen(), field);
    }

    /** Saves a game stopped before the cup's game at the difficulty with the score; the menu then offers Continue. */
    private static void saveGame(int game, int difficulty, int score) throws Exception {
        context().setCupIndex(game, false);
        context().setLevel(difficulty, false);
        context().setScore(score, true);
        // the menu lists Continue once it is opened anew
        choose(4);
        waitForMode("sth");
        press(RIGHT_SOFT);
        waitForMode("mm");
    }

    /** Leaves the level in play through its pause panel's quit, which ends a survival run. */
    private static void quitFromPause() throws Exception {
        // Waits through the intro and count-in first, so that the right soft key reaches a level
        // in play.
        skipToPlay();
        // game 5's own intro takes the right soft key first
        for (int i = 0; !(Boolean) get(LevelScene.class, level(), "paused"); i++) {
            assertTrue("the pause opens", i < 5);
            press(RIGHT_SOFT);
        }
        // On the pause panel, the left soft key quits.
        press(LEFT_SOFT);
    }

    /** Plays the level's countdown out fast, up to its loss. */
    private static void loseByTimeOut() throws Exception {
        skipToPlay();
        setTickPeriod(2);
        waitForLevelState(11, 60000);
        setTickPeriod(50);
    }

    @Test
    public void a_newGameOverASavedGameAsksFirst() throws Exception {
        assertTrue(context().paidVersion);
        // Before anything is saved, the paid list has neither Continue (code 0) nor the trial
        // entry (code 14).
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, menuList());
        // a saved game: the cup stopped before game 1, at difficulty 1
        saveGame(1, 1, 700);
        // With a saved game, Continue comes first.
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8}, menuList());
        choose(1);
        waitForMode("ays");
        press(RIGHT_SOFT);
        waitForMode("mm");
        choose(1);
        waitForMode("ays");
        press(LEFT_SOFT);
        waitForMode("nl");
        assertEquals("asking spends nothing", 700, AppContext.totalScore);
        press(RIGHT_SOFT);
        waitForMode("mm");
    }

    @Test
    public void b_continuePicksUpTheCupAndItsRetryListLeavesToTheMenu() throws Exception {
        choose(0);
        waitForMode("spi");
        press(FIRE);
        waitForLevelState(4, 10000);
        // The level matches the saved cup index 1, and the stage matches difficulty 1; kind is 2
        // here, 0 in the arcade (c_) and 1 in survival (d_).
        assertEquals(1, level().levelIndex);
        assertEquals(1, level().stageIndex);
        assertEquals(2, level().kind);
        loseByTimeOut();
        waitForLevelState(16, 10000);
        // Row 1 of the retry list: after a cup game it leads to the main menu, after an arcade
        // game (c_) to the arcade list.
        press(DOWN, FIRE);
        waitForMode("mm");
        assertEquals("a loss keeps the saved game", 1, AppContext.cupIndex);
    }

    @Test
    public void c_arcadeOffersUnlockedGamesAndItsRetryListPlaysAgain() throws Exception {
        choose(2);
        waitForMode("ar");
        // Only game 0 is open, so choosing row 1 leaves the list shown.
        press(DOWN, FIRE);
        assertEquals("game 1 is locked", "ar", mode());
        press(UP, FIRE);
        waitForMode("arl");
        press(DOWN, FIRE);
        assertEquals("difficulty 1 is locked", "arl", mode());
        press(RIGHT_SOFT);
        waitForMode("ar");
        press(FIRE);
        waitForMode("arl");
        press(LEFT_SOFT);
        waitForMode("mm");

        choose(2);
        waitForMode("ar");
        press(FIRE);
        waitForMode("arl");
        press(FIRE);
        waitForMode("api");
        press(FIRE);
        waitForLevelState(4, 10000);
        final LevelScene first = level();
        assertEquals(0, first.kind);
        loseByTimeOut();
        waitForLevelState(16, 10000);
        // Row 0 plays again: a new level object for the same game 0.
        press(FIRE);
        waitUntil(() -> level() != null && level() != first, 10000);
        assertEquals(0, level().levelIndex);
        loseByTimeOut();
        waitForLevelState(16, 10000);
        press(DOWN, FIRE);
        waitForMode("ar");
        press(RIGHT_SOFT);
        waitForMode("mm");
    }

    @Test
    public void d_survivalEndsOnItsResultPageThenTheMenu() throws Exception {
        // Set beforehand, so the check below proves that a new run starts its total again from 0.
        AppContext.bestSrp = 1234;
        choose(3);
        waitForMode("svl");
        press(FIRE);
        waitUntil(() -> level() != null, 10000);
        assertEquals(1, level().kind);
        // Games 3 and 7 are the ones that openArcadeGame waits on at state 3 rather than 4;
        // survival never draws them.
        assertTrue("survival draws no drop-intro game", level().levelIndex != 3 && level().levelIndex != 7);
        assertEquals("a new run starts from 0", 0, AppContext.bestSrp);
        quitFromPause();
        waitForMode("srp");
        // a total of 0 is shown at once, so the first fire leaves
        press(FIRE);
        waitForMode("mm");
    }

    @Test
    public void d2_aSurvivalWinCarriesTheScoreIntoAnotherRandomGame() throws Exception {
        // the games are drawn at random: runs are left until one draws game 0 or 1
        for (int tries = 0;; tries++) {
            // At most 30 runs are tried before the test fails.
            assertTrue("game 0 or 1 is drawn", tries < 30);
            choose(3);
            waitForMode("svl");
            press(FIRE);
            waitUntil(() -> level() != null, 10000);
            if (level().levelIndex < 2) {
                break;
            }
            quitFromPause();
            waitForMode("srp");
            press(FIRE);
            waitForMode("mm");
        }
        final LevelScene won = level();
        skipToPlay();
        if (won.levelIndex == 0) {
            // Game 0 is won with Game0Test's pump and game 1 with Game1Test's drive, each given up
            // to 60 s.
            Game0Test.pump(true, 40, Game0Test.NEVER, 60000);
        } else {
            Game1Test.drive(Game0Test.NEVER, 60000);
        }
        waitForLevelState(10, 2000);
        waitUntil(() -> level() != null && level() != won, 10000);
        // The run began at 0, so after one win its total equals that level's bonus.
        assertEquals(won.bonus, AppContext.bestSrp);
        assertTrue(level().levelIndex != won.levelIndex);
        assertEquals(1, level().kind);
        quitFromPause();
        waitForMode("srp");
        // Two fires lead here back to the menu, not to the name entry that e_ reaches.
        press(FIRE, FIRE);
        waitForMode("mm");
    }

    @Test
    public void e_highScoreEntryRefusesBadNamesAndStoresAGoodOne() throws Exception {
        choose(3);
        waitForMode("svl");
        press(FIRE);
        quitFromPause();
        waitForMode("srp");
        // the run's total, as a run of wins would have left it
        AppContext.bestSrp = 9000;
        press(FIRE, FIRE);
        waitUntil(() -> display().getCurrent() instanceof Form, 5000);
        Object entry = get(AppContext.class, context(), "notifier");
        // Reads the name-entry screen's form, field and commands by reflection, so that the test
        // can type and send commands.
        final Form form = (Form) get(NameEntryScreen.class, entry, "form");
        TextField name = (TextField) get(NameEntryScreen.class, entry, "nameField");
        Command save = (Command) get(NameEntryScreen.class, entry, "saveCommand");
        Command back = (Command) get(NameEntryScreen.class, entry, "backCommand");
        assertEquals(context().getLocalizedText("NEM"), ((javax.microedition.lcdui.StringItem) form.get(1)).getText());

        // hidden and shown again, the program brings the form back
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        settle();
        settle();
        eventually(() -> display().getCurrent() == form);

        name.setString("Zoe");
        display().commandAction(back, form);
        // The back command clears the typed name.
        eventually(() -> "".equals(name.getString()));
        // Refused here: a blank name, a case variant of null, and a name with an inner space; each
        // leaves the form shown and the last row at 8000.
        for (String bad : new String[] {"  ", "NuLL", "Ann B"}) {
            name.setString(bad);
            display().commandAction(save, form);
            settle();
            assertSame(bad, form, display().getCurrent());
            assertEquals("8000", AppContext.hiScoreTable[4][1]);
        }
        name.setString("Ann");
        display().commandAction(save, form);
        waitForMode("slh");
        // 9000 beats the last row's 8000, so the new entry takes row 4 of the five and is also
        // written to record store 0 under the prefix plus 4.
        assertEquals("Ann", AppContext.hiScoreTable[4][0]);
        assertEquals("9000", AppContext.hiScoreTable[4][1]);
        assertEquals("Ann", RecordStore.open((byte) 0).readString(AppContext.hiScoreNameKeyPrefix + 4));
        press(RIGHT_SOFT);
        waitForMode("mm");
    }

    @Test
    public void e2_theCupsLastGameOpensTheNextDifficultyTheEndingAndTheScoreEntry() throws Exception {
        // a saved game at the cup's last game, difficulty 0
        saveGame(10, 0, 20000);
        choose(0);
        waitForMode("spi");
        press(FIRE);
        skipToPlay();
        assertEquals(10, level().levelIndex);
        Game10Test.play(false, -30, 120000);
        waitForLevelState(10, 2000);
        // Read while the won level is still shown, before the result page replaces it.
        final int total = 20000 + level().bonus;
        waitForMode("rp");
        assertTrue(AppContext.finished);
        assertEquals(total, AppContext.totalScore);
        // Holds 1, which makes game 0 of difficulty 1 open, as g_ shows.
        assertEquals("the next difficulty opens", 1, AppContext.levelUnlocked[1]);
        press(FIRE, FIRE);
        waitForMode("sl");
        assertEquals(context().getLocalizedText("GD14"), context().hintText);
        press(RIGHT_SOFT);
        waitUntil(() -> display().getCurrent() instanceof Form, 5000);
        Object entry = get(AppContext.class, context(), "notifier");
        ((TextField) get(NameEntryScreen.class, entry, "nameField")).setString("Cup");
        display().commandAction((Command) get(NameEntryScreen.class, entry, "saveCommand"), (Form) get(NameEntryScreen.class, entry, "form"));
        waitForMode("sth");
        assertEquals("Cup", AppContext.scoreTable[0][0]);
        assertEquals(String.valueOf(total), AppContext.scoreTable[0][1]);
        // Entering the score ends the saved game, so its total is cleared.
        assertEquals("the saved game is over", 0, AppContext.totalScore);
        press(RIGHT_SOFT);
        waitForMode("mm");
    }

    @Test
    public void f_scoresRankAboveTheRowsTheyBeatAndTiesGoBelow() throws Exception {
        // Assertions go through this reference, which insertScore changes in place.
        String[][] table = AppContext.scoreTable;
        String second = table[1][0];
        String fourth = table[3][0];
        // A score equal to row 1's goes below it, at row 2; the old row 3 moves down to row 4 and
        // the old row 4 drops out.
        context().insertScore("Tie", Integer.parseInt(table[1][1]), (byte) 2);
        assertEquals(second, table[1][0]);
        assertEquals("Tie", table[2][0]);
        assertEquals(fourth, table[4][0]);
        // A score of 1 ranks below every row, so the table keeps its rows.
        context().insertScore("Low", 1, (byte) 2);
        assertEquals(fourth, table[4][0]);
    }

    @Test
    public void g_unlocksOnlyRise() throws Exception {
        // The lower value does not lower the stored 5.
        context().updateLevel(5, 1);
        context().updateLevel(2, 1);
        assertEquals(5, AppContext.levelUnlocked[1]);
        // A stored 5 opens games 0 to 4 only: game 4 is open, game 5 is not.
        assertTrue(context().isLevelUnlocked(4, 1));
        assertFalse(context().isLevelUnlocked(5, 1));
    }
}
