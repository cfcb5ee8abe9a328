/*
 * Runs a multi-mode front-end screen: a timed logo reveal, a sound on/off prompt, a blinking
 * splash, a scrollable main menu, a settings list, score tables, help pages, game and level
 * pickers, and stage intro and result panels. The current mode is a short string. A Message body
 * reaches setMode, which calls leaveMode on the old mode and then enterMode on the new one; enter
 * loads resources once, chosen by the starting mode, before entering it. updateState, handleKey,
 * onMessage and paintScene each branch on that string. Much state is in static AppContext fields
 * shared with other screens, and dispose releases both kinds.
 */
package unnamed;

import app.Launcher;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Экран с заставкой, анимированным логотипом и меню.
 */
public final class GameScreen extends BaseScreen {

    /**
     * Splash-mode images; enter loads splash, title and footer only on the logo path, while header
     * is also loaded on the menu path and drawn in mm and st.
     */
    private BitmapFont splash = null;
    private BitmapFont title = null;
    private BitmapFont header = null;
    private BitmapFont footer = null;

    /**
     * Background for sp, drawn as stacked horizontal bands from y 0 downward, one color per
     * height, so both arrays must have the same length.
     */
    private int[] bandColors = null;
    private int[] bandHeights = null;
    /**
     * Blink counter for sp; updateState wraps it at twice AppContext.frameRate.
     */
    private int timer = 0;

    /**
     * A mode name that has its own branch at the end of handleKey.
     */
    private String bankMode = "mb";

    /**
     * Image drawn over some menu rows; enter loads it only when paidVersion is false, and
     * paintScene uses it only in that case.
     */
    private BitmapFont mask;

    /**
     * Localized texts filled by enter's menu path; an exception there leaves any not yet read as
     * null.
     */
    private String versionText;
    private String[] helpLines;
    private String[] helpCodes;
    private String aysText;
    private String rayText;
    private String[] gameNames;
    private String[] levelNames;

    /**
     * Main-menu lists of entry codes. handleKey's switch acts on each code, and the same code is
     * the cursorSprite frame drawn for that row.
     */
    private byte[][] sequences = {
        {1, 2, 3, 4, 5, 6, 7, 8},
        {0, 1, 2, 3, 4, 5, 6, 7, 8}
    };

    /**
     * Index into stepCodes; enter sets it to 0 and nothing in this class changes it afterwards.
     */
    private byte step;

    /**
     * Settings lists. The outer reference is final, but toggleSoundIcon and toggleVibeIcon
     * overwrite entries in place (9/10 and 11/12), and activeCodes points at the same inner array,
     * so the drawn row changes with the setting.
     */
    private final byte[][] stepCodes = {
        {9, 11, 13},
        {11, 13},
        {9, 13},
        {13}
    };

    /**
     * List for the sound prompt; handleKey maps cursor 0 to sound off and cursor 1 to sound on.
     */
    private final byte[] sndCodes = {10, 9};

    /**
     * activeSeq is the list shown in mm and snf, and the list that showEntry reads for titles;
     * activeCodes is the settings list shown in st.
     */
    private byte[] activeSeq = null;
    private byte[] activeCodes = null;

    /**
     * Current mode; modeNames[0] is the default when the constructor gets null.
     */
    private String mode = null;
    private byte seqIndex;
    private final String[] modeNames = {"lo", "snf", "sp"};
    /**
     * Selected index in activeSeq for mm and snf; seekSequence also positions it for the ar, sth
     * and slh titles.
     */
    private int cursor;

    /**
     * Scroll window of the main menu: rows viewStart through viewStart + viewCount - 1 are drawn.
     */
    private int viewStart = 0;
    private int viewCount = 0;
    /**
     * Same cursor and window trio as above, but for the settings list in st.
     */
    private int stepCursor;
    private int stepViewStart = 0;
    private int stepViewCount = 0;

    /**
     * Text panel shared with the canvas (AppContext.screen). leaveMode resets it and keeps it;
     * subMenu is built anew for each intro or result mode.
     */
    private TextPanel mainMenu = null;
    private TextPanel subMenu = null;
    /**
     * Used to scatter cups 2 and up beyond the right edge in buildLayers and advanceClouds.
     */
    public Random random = new Random();
    /**
     * Two scrolling layers built by buildLayers; the top one moves at speed 1 and the bottom one
     * at speed 2.
     */
    private ScrollingBackground topLayer = null;
    private ScrollingBackground bottomLayer = null;
    /**
     * Horizontal step of cup 1 per tick in advanceClouds; it grows to at most 3 and is set to -7
     * once the cup passes x 96.
     */
    private int cloudDir = 0;
    /**
     * digitSprite draws the score digits on result screens; cursorSprite hops between cursorPoints
     * there.
     */
    private AnimatedSprite digitSprite = null;
    private AnimatedSprite cursorSprite = null;
    private int[][] cursorPoints = null;
    private int cursorIndex = 0;
    /**
     * Score shown on result screens. updateState raises it in steps of 5 toward the target, and a
     * confirm press jumps it to the target.
     */
    private int score = 0;

    /**
     * Logo image; paintScene cuts regions from it with fadeRects.
     */
    private BitmapFont logo;

    /**
     * Phase boundaries of the logo timeline, in units of AppContext.frameRate / 10 ticks: bars
     * open below 4, a strip is uncovered from 4 to 7, parts 1 to 6 step in from 7 to 13, the logo
     * holds until 40, it closes by 46, and at 50 the screen asks for snf.
     */
    private final int[] thresholds = {4, 7, 13, 40, 46, 50};
    /**
     * Three fadeRects indices drawn in this order each logo frame. It starts as three copies of
     * rect 0; paintScene sets slot 2 to 7 and moves slot 1 through 1 to 6, then back to 0.
     */
    private final int[] fadeOrder = {0, 0, 0};
    /**
     * Each row is {source x, source y, width, height, dx, dy}: a region of logo and its offset
     * from the logo origin. For example, row 3 copies a 20x56 region from (24, 56) and draws it 16
     * px right of the origin.
     */
    private final int[][] fadeRects = {
        {0, 0, 56, 56, 0, 0},
        {0, 56, 12, 56, 0, 0},
        {12, 56, 12, 56, 12, 0},
        {24, 56, 20, 56, 16, 0},
        {44, 56, 12, 56, 32, 0},
        {56, 56, 12, 56, 36, 0},
        {68, 56, 12, 56, 44, 0},
        {0, 112, 76, 10, -6, 62}
    };

    /**
     * Logo clock; updateState increments it and wraps at 1000.
     */
    private int fadeTick;

    /**
     * The canvas must be an AppContext, since every call casts it.
     */
    public GameScreen(AppCanvas canvas, String initialMode) {
        super("cup", null, null, canvas);
        if (initialMode == null) {
            initialMode = modeNames[0];
        }
        mode = initialMode;
        // Index 1 is the list that begins with entry 0 (continue); it is used when isNewGame() is false.
        seqIndex = (((AppContext) canvas).isNewGame() ? (byte) 0 : (byte) 1);
        // Shares the canvas's panel rather than making one, so changes to it are seen by the
        // canvas.
        mainMenu = ((AppContext) canvas).screen;
    }

    /**
     * Loads resources for the starting mode, reporting load steps through progress (70, 75, 80,
     * then 100), and then enters that mode through enterMode.
     */
    @Override
    public final void enter() {
        // The unpaid build swaps in lists with code 14 before the exit code 8. Both rows are
        // equal, so seqIndex makes no difference there.
        if (!((AppContext) super.canvas).paidVersion) {
            sequences = new byte[][]{
                {1, 2, 3, 4, 5, 6, 7, 14, 8},
                {1, 2, 3, 4, 5, 6, 7, 14, 8}
            };
            mask = ((AppContext) super.canvas).loadSpriteSimple("mask");
        }
        // Shared row and title sprite: drawMenu and showEntry set its frame to an entry code. It
        // is static, so dispose frees it and sets it to null.
        AppContext.cursorSprite = new AnimatedSprite("0050", (byte) 0, (byte) 1, false);
        if (mode.equals(modeNames[0])) {
            // Each load step adds 60 / menuCount; with menuCount 4 that gives 15 each, or 60 in
            // total, and the next line fixes it at 70 anyway. If menuCount is 0 the loop body
            // never runs, so the division is never reached.
            for (int i = 0; i < AppContext.menuCount; i++) {
                ((AppContext) super.canvas).onLoadStep(i);
                progress += 60 / AppContext.menuCount;
            }
            progress = 70;
            splash = ((AppContext) super.canvas).loadSpriteSimple("0003");
            // Sits the splash bottom 17 px above the canvas bottom; the 17-px strip below is the
            // bar that paintScene fills in sp.
            splash.setPosition(0, super.canvas.getHeight() - splash.height - 17);
            footer = ((AppContext) super.canvas).loadSpriteSimple("0006");
            // Centered horizontally; vertically, with canvas height 320 and footer height 10, y =
            // 320 - 17 + 5 = 308.
            footer.setPosition((super.canvas.getWidth() - footer.width) / 2, super.canvas.getHeight() - 17 + footer.height / 2);
            title = ((AppContext) super.canvas).loadSpriteSimple("0053");
            // The blinking title is placed 120 px below the splash top.
            title.setPosition((super.canvas.getWidth() - title.width) / 2, splash.top + 120);
            header = ((AppContext) super.canvas).loadSpriteSimple("0004");
            header.setPosition((super.canvas.getWidth() - header.width) / 2, 6);
            bandColors = new int[]{
                14449,
                14477,
                1857677,
                1864106,
                3769012,
                3303063
            };
            int splashTop = splash.top;
            // Heights as fractions of the splash top. With splash.top 150 they are 10, 20, 20, 30,
            // 20 and 150, so the bands start at y 0, 10, 30, 50, 80 and 100; the last band reaches
            // past 150, and splash, drawn after it, overlaps that part.
            bandHeights = new int[]{
                splashTop * 1 / 15,
                splashTop * 2 / 15,
                splashTop * 2 / 15,
                splashTop * 3 / 15,
                splashTop * 2 / 15,
                splashTop
            };
            progress = 75;
            logo = ((AppContext) super.canvas).loadSpriteSimple("logo");
        } else {
            // Only these five starting modes load the menu resources; any other starting mode goes
            // straight to enterMode.
            if (mode.equals("mm") || mode.equals("sth") || mode.equals("slh") || mode.equals("ar") || mode.equals("st")) {
                AppContext.scrollSprite.play((byte) 7, (byte) 0, (byte) 0);
                progress = 20;
                step = 0;
                // activeCodes is the stepCodes row itself, not a copy, which is why the in-place
                // toggles show in st.
                activeCodes = stepCodes[step];
                // Rows that fit in dialogRect's height; see visibleRows.
                stepViewCount = this.visibleRows(AppContext.dialogRect[3], activeCodes.length);
                // Builds the background layers and places the cups that mm and st draw.
                buildLayers();
                progress = 40;
                header = ((AppContext) super.canvas).loadSpriteSimple("0004");
                header.setPosition((super.canvas.getWidth() - header.width) / 2, 6);
                // Re-read here because the new-game state can differ from the one seen in the
                // constructor.
                seqIndex = (((AppContext) super.canvas).isNewGame() ? (byte) 0 : (byte) 1);
                activeSeq = sequences[seqIndex];
                // For example, a mainRect height of 100 with 9 entries gives 4 visible rows.
                viewCount = this.visibleRows(AppContext.mainRect[3], activeSeq.length);
                progress = 60;
                // Any exception drops the rest of these reads, so later texts stay null.
                try {
                    // The "AC" text, a space, and the MIDlet-Version property from the application
                    // descriptor.
                    versionText = ((AppContext) super.canvas).getLocalizedText("AC") + " " + super.canvas.midlet.getAppProperty("MIDlet-Version");
                    aysText = ((AppContext) super.canvas).getLocalizedText("AYS");
                    rayText = ((AppContext) super.canvas).getLocalizedText("RAYS");
                    // One game name is read for each entry in indexBytes, using keys GN1, GN2 and so
                    // on.
                    gameNames = new String[AppContext.indexBytes.length];
                    for (int i = 0; i < gameNames.length; i++) {
                        gameNames[i] = ((AppContext) super.canvas).getLocalizedText("GN" + String.valueOf(i + 1));
                    }
                    // Three level names, keys LV1 to LV3; they are shared by the nl, arl and svl
                    // pickers.
                    levelNames = new String[3];
                    for (int i = 0; i < levelNames.length; i++) {
                        levelNames[i] = ((AppContext) super.canvas).getLocalizedText("LV" + String.valueOf(i + 1));
                    }
                    // helpLines are the three entries of the hp list; helpCodes[i] is the body
                    // that gl, htp or fh shows for entry i, in the same order.
                    helpLines = new String[3];
                    helpCodes = new String[3];
                    helpLines[0] = ((AppContext) super.canvas).getLocalizedText("G");
                    helpLines[1] = ((AppContext) super.canvas).getLocalizedText("HTP");
                    helpLines[2] = ((AppContext) super.canvas).getLocalizedText("FH");
                    helpCodes[0] = ((AppContext) super.canvas).getLocalizedText("GC");
                    helpCodes[1] = ((AppContext) super.canvas).getLocalizedText("HTPC");
                    helpCodes[2] = ((AppContext) super.canvas).getLocalizedText("FHC");
                } catch (Exception ex) {}
                // Starts the menu music looping. The next line then applies the stored sound
                // setting, stopping audio if sound is off.
                AppContext.playMusic("a.mid", true);
                // Aligns the settings row codes with the stored sound and vibration states before
                // anything is drawn.
                this.toggleSoundIcon();
                this.toggleVibeIcon();
            }
        }
        progress = 80;
        this.enterMode(mode);
        progress = 100;
    }

    /**
     * Sets up the display of one mode. Most branches clear the slide state, fill mainMenu with
     * text, a list or a table, and make one of three send calls on the canvas. The intro and
     * result branches also load stage data and build a new subMenu.
     */
    private void enterMode(String target) {
        if (target.equals("snf")) {
            AppContext.resetSlide();
            // cursor is not reset here, so the sound prompt opens at whatever index cursor already
            // holds (0 on a fresh screen).
            activeSeq = sndCodes;
        } else if (target.equals("mm")) {
            AppContext.resetSlide();
            // Frames 4 and 5 become drawMenu's scroll markers: iconSprite is drawn above the rows
            // when earlier rows are hidden, and checkSprite below them when later rows are hidden.
            AppContext.iconSprite = new AnimatedSprite("0000", (byte) 4, (byte) 0, false, true);
            AppContext.checkSprite = new AnimatedSprite("0000", (byte) 5, (byte) 0, false, true);
            seqIndex = (((AppContext) super.canvas).isNewGame() ? (byte) 0 : (byte) 1);
            activeSeq = sequences[seqIndex];
            viewCount = this.visibleRows(AppContext.mainRect[3], activeSeq.length);
        } else if (target.equals("ays")) {
            AppContext.resetSlide();
            // The yes/no answer comes back through onMessage as a label and leads to nl or mm.
            mainMenu.showText(aysText, AppContext.mainRect, AppContext.tabRect, (byte) 1, (byte) 2, true);
            ((AppContext) super.canvas).sendPrimary(this);
        } else if (target.equals("ray")) {
            AppContext.resetSlide();
            mainMenu.showText(rayText, AppContext.mainRect, AppContext.tabRect, (byte) 1, (byte) 2, true);
            ((AppContext) super.canvas).sendPrimary(this);
        } else if (target.equals("ab")) {
            AppContext.resetSlide();
            mainMenu.showText(versionText, AppContext.mainRect, AppContext.tabRect, (byte) 1, (byte) 2, true);
            ((AppContext) super.canvas).sendTertiary(this);
        } else if (target.equals("hp")) {
            AppContext.resetSlide();
            mainMenu.showSimpleList(helpLines, AppContext.mainRect, AppContext.bannerRect, AppContext.tabRect, (byte) 1, (byte) 2);
            ((AppContext) super.canvas).sendTertiary(this);
        } else if (target.equals("gl")) {
            AppContext.resetSlide();
            mainMenu.showText(helpCodes[0], AppContext.mainRect, AppContext.tabRect, (byte) 2, (byte) 2, true);
            ((AppContext) super.canvas).sendSecondary(this);
        } else if (target.equals("htp")) {
            AppContext.resetSlide();
            mainMenu.showText(helpCodes[1], AppContext.mainRect, AppContext.tabRect, (byte) 2, (byte) 2, true);
            ((AppContext) super.canvas).sendSecondary(this);
        } else if (target.equals("fh")) {
            AppContext.resetSlide();
            mainMenu.showText(helpCodes[2], AppContext.mainRect, AppContext.tabRect, (byte) 2, (byte) 2, true);
            ((AppContext) super.canvas).sendSecondary(this);
        } else if (target.equals("st")) {
            // st fills no panel; paintScene draws the settings rows from activeCodes.
            AppContext.resetSlide();
            ((AppContext) super.canvas).sendTertiary(this);
        } else if (target.equals("nl")) {
            AppContext.resetSlide();
            stepCursor = 0;
            stepViewStart = 0;
            mainMenu.showSelectableList(levelNames, AppContext.innerRect, AppContext.mainRect, AppContext.bannerRect, AppContext.tabRect, (byte) 2, (byte) 2, 0, TextPanel.unsetRow);
            ((AppContext) super.canvas).sendTertiary(this);
        } else if (target.equals("ar")) {
            // Moves cursor onto entry code 2 of the main list, so the title drawn from
            // activeSeq[cursor] shows that entry; the window then matches when mm returns.
            this.seekSequence(activeSeq, (byte) 2);
            AppContext.resetSlide();
            mainMenu.showSelectableList(gameNames, AppContext.innerRect, AppContext.mainRect, AppContext.bannerRect, AppContext.tabRect, (byte) 2, (byte) 2, TextPanel.unsetColumn, 0);
            ((AppContext) super.canvas).sendTertiary(this);
        } else if (target.equals("arl")) {
            AppContext.resetSlide();
            mainMenu.showSelectableList(levelNames, AppContext.innerRect, AppContext.mainRect, AppContext.bannerRect, AppContext.tabRect, (byte) 2, (byte) 2, AppContext.indexBytes[AppContext.selectedGame], TextPanel.unsetRow);
            ((AppContext) super.canvas).sendSecondary(this);
        } else if (target.equals("svl")) {
            AppContext.resetSlide();
            mainMenu.showSelectableList(levelNames, AppContext.innerRect, AppContext.mainRect, AppContext.bannerRect, AppContext.tabRect, (byte) 2, (byte) 2, 0, TextPanel.unsetRow);
            ((AppContext) super.canvas).sendTertiary(this);
        } else if (target.equals("sth")) {
            // Selects entry 4 for the title, fills the panel with scoreTable, and then reuses
            // iconSprite (frame 26) just right of mainRect.
            this.seekSequence(activeSeq, (byte) 4);
            AppContext.resetSlide();
            mainMenu.showTable(AppContext.scoreTable, AppContext.mainRect, AppContext.tabRect, (byte) 2, (byte) 2, true);
            ((AppContext) super.canvas).sendTertiary(this);
            AppContext.iconSprite.play((byte) 26, (byte) 0, (byte) 0);
            AppContext.iconSprite.posX = AppContext.mainRect[0] + AppContext.mainRect[2] + 5;
            // Centers the icon vertically on mainRect; with y 40, height 200 and an icon 20 px
            // tall, posY = 40 + 90 = 130.
            AppContext.iconSprite.posY = AppContext.mainRect[1] + (AppContext.mainRect[3] - AppContext.iconSprite.getHeight()) / 2;
        } else if (target.equals("slh")) {
            this.seekSequence(activeSeq, (byte) 4);
            AppContext.resetSlide();
            mainMenu.showTable(AppContext.hiScoreTable, AppContext.mainRect, AppContext.tabRect, (byte) 2, (byte) 2, true);
            ((AppContext) super.canvas).sendTertiary(this);
            AppContext.iconSprite.play((byte) 28, (byte) 0, (byte) 0);
            // For slh the icon (frame 28) goes 5 px to the left of mainRect instead.
            AppContext.iconSprite.posX = AppContext.mainRect[0] - 5 - AppContext.iconSprite.getWidth();
            AppContext.iconSprite.posY = AppContext.mainRect[1] + (AppContext.mainRect[3] - AppContext.iconSprite.getHeight()) / 2;
        } else if (target.equals("sl") || target.equals("spi") || target.equals("api")) {
            AppContext.resetSlide();
            int panelHeight;
            if (target.equals("api")) {
                // The intro screens use a 100-pixel lower panel; the level screen uses 162 px. The
                // panel is anchored to the bottom of mainRect.
                panelHeight = 100;
                ((AppContext) super.canvas).loadStageA(AppContext.selectedGame);
                mainMenu.showText(((AppContext) super.canvas).getLocalizedText("GN" + (AppContext.selectedGame + 1)), AppContext.mainRect, AppContext.tabRect, (byte) 1, (byte) 0, true);
            } else if (target.equals("spi")) {
                panelHeight = 100;
                ((AppContext) super.canvas).loadStageA(AppContext.cupIndex);
                mainMenu.showText(((AppContext) super.canvas).getLocalizedText("GN" + (AppContext.cupIndex + 1)), AppContext.mainRect, AppContext.tabRect, (byte) 1, (byte) 0, true);
            } else {
                panelHeight = 162;
                // After the last game, the index past the end of indexBytes is selected.
                if (!AppContext.finished) {
                    ((AppContext) super.canvas).loadStageB(AppContext.cupIndex);
                } else {
                    ((AppContext) super.canvas).loadStageB(AppContext.indexBytes.length);
                }
                mainMenu.showText(((AppContext) super.canvas).getLocalizedText("GN" + (AppContext.cupIndex + 1)), AppContext.mainRect, AppContext.tabRect, (byte) 1, (byte) 0, true);
            }
            // Bottom-anchored rectangle; with mainRect {10, 40, 220, 240} and panelHeight 100 it
            // is {10, 180, 220, 100}.
            int[] rect = {AppContext.mainRect[0], AppContext.mainRect[1] + AppContext.mainRect[3] - panelHeight, AppContext.mainRect[2], panelHeight};
            // A new panel each time; leaveMode drops the previous one.
            subMenu = new TextPanel(((AppContext) super.canvas).getRenderer(), super.canvas.getWidth(), (AppContext) super.canvas);
            subMenu.showText(((AppContext) super.canvas).hintText, rect, AppContext.tabRect, (byte) 2, (byte) 0, true);
            subMenu.hide();
            this.transition(null, "3");
        } else if (target.equals("rp") || target.equals("srp")) {
            AppContext.resetSlide();
            if (target.equals("rp")) {
                if (!AppContext.finished) {
                    ((AppContext) super.canvas).loadStageB(AppContext.cupIndex);
                } else {
                    ((AppContext) super.canvas).loadStageB(AppContext.indexBytes.length);
                }
            } else {
                ((AppContext) super.canvas).loadStageD();
            }
            mainMenu.showText("", AppContext.mainRect, AppContext.tabRect, (byte) 1, (byte) 0, true);
            int[] rect = {AppContext.mainRect[0], AppContext.mainRect[1] + AppContext.mainRect[3] - 100, AppContext.mainRect[2], 100};
            subMenu = new TextPanel(((AppContext) super.canvas).getRenderer(), super.canvas.getWidth(), (AppContext) super.canvas);
            subMenu.showText(((AppContext) super.canvas).hintText, rect, AppContext.tabRect, (byte) 2, (byte) 0, true);
            subMenu.hide();
            // Frame 15 is what the digit '0' maps to in paintScene (48 - 33); posX is set per
            // digit there.
            digitSprite = new AnimatedSprite("0000", (byte) 15, (byte) 0, false, true);
            digitSprite.posY = AppContext.mainRect[1];
            // The points that cursorSprite visits in turn; onRepeat moves it to the next one each
            // time its animation ends.
            cursorPoints = new int[][]{
                {50, 50},
                {150, 75},
                {30, 150},
                {125, 170},
                {100, 100}
            };
            cursorSprite = new AnimatedSprite("0000", (byte) 41, (byte) 0, false, true);
            cursorSprite.posX = cursorPoints[0][0];
            cursorSprite.posY = cursorPoints[0][1];
            // The result tune plays once, without looping.
            AppContext.playMusic("d.mid", false);
            AppContext.playTone("d.mid", 1);
            this.transition(null, "3");
        }
    }

    /**
     * Moves cursor as if forward were pressed once per entry before the first entry equal to
     * value; when value is absent, it reaches the end. cursor is capped by the main list's length,
     * whatever list is passed, and viewStart is not reset. Example: list {1..8}, value 4,
     * viewStart 0, viewCount 3 gives cursor 3 and viewStart 1.
     */
    private void seekSequence(byte[] sequence, byte value) {
        cursor = 0;
        for (int index = 0; index < sequence.length && sequence[index] != value; index++) {
            if (cursor < sequences[seqIndex].length - 1) {
                cursor++;
            }
            if (cursor > viewStart + viewCount - 1) {
                viewStart++;
            }
        }
    }

    /**
     * Builds the two layers from the first stage decoded from the GTA4 resource. The bottom layer
     * starts 128 px below the top layer's Y2; cups 0 and 1 get fixed points, and the rest start
     * off-screen on the right.
     */
    private void buildLayers() {
        int[][][] layers = AppContext.decodeStages(((AppContext) super.canvas).readResource("GTA4"))[0];
        topLayer = new ScrollingBackground((AppContext) super.canvas, this, "0400", 16, 16, layers[0]);
        topLayer.speed = 1;
        bottomLayer = new ScrollingBackground((AppContext) super.canvas, this, "0400", 16, 16, layers[1]);
        bottomLayer.speed = 2;
        topLayer.setPosition2(0, 0);
        bottomLayer.setPosition2(0, topLayer.getY2() + 128);
        ((AppContext) super.canvas).loadStageC();
        ((AppContext) super.canvas).getCup(0).posX = 112;
        ((AppContext) super.canvas).getCup(0).posY = 112;
        ((AppContext) super.canvas).getCup(1).posX = 64;
        ((AppContext) super.canvas).getCup(1).posY = 160;
        // nextInt() % 50 is in -49..49, and its absolute value is 0..49; times 16 that places each
        // extra cup 0 to 784 px past the right edge, at y 128.
        for (int i = 2; i < ((AppContext) super.canvas).getCupCount(); i++) {
            ((AppContext) super.canvas).getCup(i).posX = super.canvas.getWidth() + Math.abs(random.nextInt() % 50) * 16;
            ((AppContext) super.canvas).getCup(i).posY = 128;
        }
    }

    /**
     * Counts 24-px rows in height, counting a partial row of at least 16 px, and caps the result
     * at limit. Height 100 gives 4 (remainder 4), height 112 gives 5 (remainder 16), and with
     * limit 3 either gives 3. The 24 px matches drawMenu's row step.
     */
    private int visibleRows(int height, int limit) {
        int index;
        if ((index = height / 24) >= limit) {
            index = limit;
        } else if (height % 24 >= 16) {
            index++;
        }
        return index;
    }

    /**
     * Advances the animation of the current mode by one tick; modes with no branch here do not
     * animate.
     */
    @Override
    public final void updateState() {
        if (mode.equals("lo")) {
            fadeTick = (fadeTick + 1) % 1000;
        } else if (mode.equals("sp")) {
            // timer runs over 2 * frameRate ticks. paint shows the title only while timer is at most
            // frameRate, so the title blinks with a period of twice frameRate.
            timer = (timer + 1) % (AppContext.frameRate * 2);
        } else if (mode.equals("snf")) {
            // Only the scroll sprite moves during the sound prompt.
            AppContext.scrollSprite.update();
        } else if (mode.equals("mm") || mode.equals("st")) {
            AppContext.scrollSprite.update();
            AppContext.iconSprite.update();
            AppContext.checkSprite.update();
            // mm and st also move the cups and background layers.
            advanceClouds();
        } else if (mode.equals("sl") || mode.equals("spi") || mode.equals("api")) {
            ((AppContext) super.canvas).updateCups(false);
        } else if (mode.equals("rp")) {
            // Counts up in steps of 5 and stops once the score reaches or passes the target; a
            // target of 12 shows 0, 5, 10, 15.
            if (score < AppContext.totalScore) {
                score += 5;
            }
            this.onRepeat();
        } else if (mode.equals("srp")) {
            if (score < AppContext.bestSrp) {
                score += 5;
            }
            this.onRepeat();
        } else if (mode.equals("sth") || mode.equals("slh")) {
            AppContext.iconSprite.update();
        }
    }

    /**
     * Moves cups and layers for the menu background. Cup 1 speeds up by 1 per tick, to at most 3,
     * while x is at most 96, then is pushed back with step -7, and the step climbs again from
     * there, so it sways around x 96. Cups 2 and up are sent back beyond the right edge once x is
     * below -100.
     */
    private void advanceClouds() {
        ((AppContext) super.canvas).updateCups(true);
        ((AppContext) super.canvas).getCup(1).posX = ((AppContext) super.canvas).getCup(1).getPosition()[0] + cloudDir;
        if (((AppContext) super.canvas).getCup(1).getPosition()[0] <= 96 && cloudDir <= 2) {
            cloudDir++;
        } else if (((AppContext) super.canvas).getCup(1).getPosition()[0] > 96) {
            cloudDir = -7;
        }
        for (int i = 2; i < ((AppContext) super.canvas).getCupCount(); i++) {
            if (((AppContext) super.canvas).getCup(i).getPosition()[0] < -100) {
                ((AppContext) super.canvas).getCup(i).posX = super.canvas.getWidth() + Math.abs(random.nextInt() % 50) * 16;
            }
        }
        topLayer.scroll();
        bottomLayer.scroll();
    }


    /**
     * Called from updateState in rp and srp. It moves the cups and cursorSprite, and wraps
     * cursorIndex back to 0 after the fifth point.
     */
    public final void onRepeat() {
        ((AppContext) super.canvas).updateCups(false);
        cursorSprite.update();
        if (cursorSprite.animDone) {
            ++cursorIndex;
            if (cursorIndex == cursorPoints.length) {
                cursorIndex = 0;
            }
            cursorSprite.posX = cursorPoints[cursorIndex][0];
            cursorSprite.posY = cursorPoints[cursorIndex][1];
        }
    }

    /**
     * Handles one key code (keys[0]) for the current mode; code -1 moves back, -2 moves forward,
     * and -5 selects. The block at the end then passes -1 and -2 on to the panels, whatever the
     * mode.
     */
    @Override
    public final void handleKey(int[] keys) {
        if (!AppContext.inputEnabled) {
            return;
        }
        if (mode.equals("snf")) {
            // The sound prompt list does not wrap; cursor stays within 0..length-1.
            if (keys[0] == -1) {
                if (cursor > 0) {
                    cursor--;
                }
            } else if (keys[0] == -2) {
                if (cursor < activeSeq.length - 1) {
                    cursor++;
                }
            } else if (keys[0] == -5) {
                if (cursor == 0) {
                    ((AppContext) super.canvas).setSoundEnabled(false);
                } else if (cursor == 1) {
                    ((AppContext) super.canvas).setSoundEnabled(true);
                }
                // Both choices lead to the splash mode. Choosing sound only sets the flag; music
                // starts later, when the menu's enter calls toggleSoundIcon.
                super.canvas.sendMessage(new Message(2, "cup", "sp".getBytes(), new String[]{screenName}));
            }
        } else if (mode.equals("sp")) {
            // Any key code leaves the splash: it queues mm and switches to this screen.
            super.canvas.sendMessage(Message.create("cup", new byte[][]{"mm".getBytes()}));
            super.canvas.switchTo(screenName);
        } else if (mode.equals("mm")) {
            // At the top, -1 wraps to the last entry by replaying -2 presses, so viewStart scrolls
            // through the same rule. With 9 entries and viewCount 4 that is 8 calls, ending with
            // cursor 8 and viewStart 5.
            if (keys[0] == -1) {
                if (cursor > 0) {
                    --cursor;
                } else {
                    while (cursor < sequences[seqIndex].length - 1) {
                        this.handleKey(new int[]{-2});
                    }
                }
                if (cursor < viewStart) {
                    --viewStart;
                }
            } else if (keys[0] == -2) {
                if (cursor < sequences[seqIndex].length - 1) {
                    ++cursor;
                } else {
                    // At the bottom, -2 wraps to 0 by replaying -1 presses, which also walks
                    // viewStart back to 0.
                    while (cursor > 0) {
                        this.handleKey(new int[]{-1});
                    }
                }
                if (cursor > viewStart + viewCount - 1) {
                    ++viewStart;
                }
            } else if (keys[0] == -5) {
                // The entry code under the cursor picks the action. In the unpaid build codes 0, 2
                // and 3 do nothing, and code 1 always opens the level list.
                switch (sequences[seqIndex][cursor]) {
                    case 0 :
                        if (!((AppContext) super.canvas).paidVersion) {
                            break;
                        }
                        // Continue: when hasPurchase is false, cups 3 and 7 start the game at once
                        // with type 2 and other cups show the spi intro; otherwise the sl intro is
                        // shown.
                        if (!this.hasPurchase()) {
                            if (AppContext.cupIndex == 3 || AppContext.cupIndex == 7) {
                                ((AppContext) super.canvas).sendGameMessage(this, AppContext.cupIndex, AppContext.cupLevel, (byte) 2);
                            } else {
                                super.canvas.sendMessage(new Message(2, "cup", "spi".getBytes(), null));
                                super.canvas.switchTo(screenName);
                            }
                        } else {
                            super.canvas.sendMessage(new Message(2, "cup", "sl".getBytes(), null));
                            super.canvas.switchTo(screenName);
                        }
                        break;
                    case 1 :
                        if (!((AppContext) super.canvas).paidVersion) {
                            super.canvas.sendMessage(new Message(2, "cup", "nl".getBytes(), new String[]{screenName}));
                        } else if (!((AppContext) super.canvas).isNewGame()) {
                            super.canvas.sendMessage(new Message(2, "cup", "ays".getBytes(), new String[]{screenName}));
                        } else {
                            super.canvas.sendMessage(new Message(2, "cup", "nl".getBytes(), new String[]{screenName}));
                        }
                        break;
                    case 2 :
                        if (!((AppContext) super.canvas).paidVersion) {
                            break;
                        }
                        super.canvas.sendMessage(new Message(2, "cup", "ar".getBytes(), new String[]{screenName}));
                        break;
                    case 3 :
                        if (!((AppContext) super.canvas).paidVersion) {
                            break;
                        }
                        super.canvas.sendMessage(new Message(2, "cup", "svl".getBytes(), new String[]{screenName}));
                        break;
                    case 4 :
                        super.canvas.sendMessage(new Message(2, "cup", "sth".getBytes(), new String[]{screenName}));
                        break;
                    case 5 :
                        super.canvas.sendMessage(new Message(2, "cup", "st".getBytes(), new String[]{screenName}));
                        break;
                    case 6 :
                        super.canvas.sendMessage(new Message(2, "cup", "hp".getBytes(), new String[]{screenName}));
                        break;
                    case 7 :
                        super.canvas.sendMessage(new Message(2, "cup", "ab".getBytes(), new String[]{screenName}));
                        break;
                    case 8 :
                        ((Launcher) super.canvas.midlet).exitApp();
                        break;
                    // Code 14 sends a bpi message and switches to this screen; it then falls into
                    // the empty default.
                    case 14 :
                        super.canvas.sendMessage(Message.create("bpi", (byte[][]) null));
                        super.canvas.switchTo(screenName);
                    default :
                }
            }
        } else if (mode.equals("st")) {
            if (keys[0] == -1) {
                if (stepCursor > 0) {
                    stepCursor--;
                } else {
                    // Same wrap and scroll rules as mm, applied to the settings cursor and window.
                    while (stepCursor < activeCodes.length - 1) {
                        this.handleKey(new int[]{-2});
                    }
                }
                if (stepCursor < stepViewStart) {
                    stepViewStart--;
                }
            } else if (keys[0] == -2) {
                if (stepCursor < activeCodes.length - 1) {
                    stepCursor++;
                } else {
                    while (stepCursor > 0) {
                        this.handleKey(new int[]{-1});
                    }
                }
                if (stepCursor > stepViewStart + stepViewCount - 1) {
                    stepViewStart++;
                }
            } else if (keys[0] == -5) {
                // Reads stepCodes[step], which is the same array as activeCodes: 13 asks to reset
                // (ray), 9 or 10 toggles sound, and 11 or 12 toggles vibration. The helper then
                // rewrites the code so the row shows the new state.
                if (stepCodes[step][stepCursor] == 13) {
                    super.canvas.sendMessage(new Message(2, "cup", "ray".getBytes(), new String[]{screenName}));
                } else if (stepCodes[step][stepCursor] == 10 || stepCodes[step][stepCursor] == 9) {
                    ((AppContext) super.canvas).setSoundEnabled(!AppContext.soundEnabled);
                    this.toggleSoundIcon();
                } else if (stepCodes[step][stepCursor] == 12 || stepCodes[step][stepCursor] == 11) {
                    ((AppContext) super.canvas).setVibeOn(!((AppContext) super.canvas).isVibeOn());
                    this.toggleVibeIcon();
                }
            }
        } else if (mode.equals("sth")) {
            // The two score tables switch between each other with codes -4 and -3.
            if (keys[0] == -4) {
                super.canvas.sendMessage(new Message(2, "cup", "slh".getBytes(), new String[]{screenName}));
            }
        } else if (mode.equals("slh")) {
            if (keys[0] == -3) {
                super.canvas.sendMessage(new Message(2, "cup", "sth".getBytes(), new String[]{screenName}));
            }
        } else if (mode.equals("hp")) {
            if (keys[0] == -5) {
                // The panel row picks the help body, in helpLines order.
                if (mainMenu.cursor == 0) {
                    super.canvas.sendMessage(new Message(2, "cup", "gl".getBytes(), new String[]{screenName}));
                } else if (mainMenu.cursor == 1) {
                    super.canvas.sendMessage(new Message(2, "cup", "htp".getBytes(), new String[]{screenName}));
                } else if (mainMenu.cursor == 2) {
                    super.canvas.sendMessage(new Message(2, "cup", "fh".getBytes(), new String[]{screenName}));
                }
            }
        } else if (mode.equals("ar")) {
            // mainMenu.cursor indexes indexBytes, so the game list must have the same length and
            // order as indexBytes.
            if (keys[0] == -5 && ((AppContext) super.canvas).isLevelUnlocked(AppContext.indexBytes[mainMenu.cursor], 0)) {
                AppContext.selectedGame = AppContext.indexBytes[mainMenu.cursor];
                super.canvas.sendMessage(new Message(2, "cup", "arl".getBytes(), new String[]{screenName}));
            }
        } else if (mode.equals("arl")) {
            // Picks a level only if it is unlocked. Games 3 and 7 start at once; others first show
            // the api intro, which starts the game when its rows are done.
            if (keys[0] == -5 && ((AppContext) super.canvas).isLevelUnlocked(AppContext.selectedGame, mainMenu.cursor)) {
                AppContext.selectedLevel = mainMenu.cursor;
                if (AppContext.selectedGame == 3 || AppContext.selectedGame == 7) {
                    ((AppContext) super.canvas).sendGameMessage(this, AppContext.selectedGame, AppContext.selectedLevel, (byte) 0);
                } else {
                    super.canvas.sendMessage(new Message(2, "cup", "api".getBytes(), null));
                    super.canvas.switchTo(screenName);
                }
            }
        } else if (mode.equals("svl")) {
            if (keys[0] == -5 && ((AppContext) super.canvas).isLevelUnlocked(0, mainMenu.cursor)) {
                // Clears the best score before a game started with game index -1 and type 1; srp
                // later reads bestSrp.
                AppContext.bestSrp = 0;
                ((AppContext) super.canvas).sendGameMessage(this, -1, mainMenu.cursor, (byte) 1);
            }
        } else if (mode.equals("nl")) {
            if (keys[0] == -5) {
                // Unpaid builds use only row 0, which sends bpi. Paid builds wipe progress, set
                // the chosen unlocked level, and open the sl intro.
                if (!((AppContext) super.canvas).paidVersion) {
                    if (mainMenu.cursor == 0) {
                        super.canvas.sendMessage(Message.create("bpi", (byte[][]) null));
                        super.canvas.switchTo(screenName);
                    }
                } else if (((AppContext) super.canvas).isLevelUnlocked(0, mainMenu.cursor)) {
                    ((AppContext) super.canvas).resetProgress();
                    ((AppContext) super.canvas).setLevel(mainMenu.cursor, true);
                    super.canvas.sendMessage(new Message(2, "cup", "sl".getBytes(), null));
                    super.canvas.switchTo(screenName);
                }
            }
        } else if (mode.equals("sl") || mode.equals("spi") || mode.equals("api")) {
            // A confirm is ignored until isStageDone allows it. While advanceStage moves on to
            // another row, the confirm only shows that row's hint text.
            if (keys[0] == -5 && ((AppContext) super.canvas).isStageDone()) {
                if (((AppContext) super.canvas).advanceStage()) {
                    subMenu.setText(((AppContext) super.canvas).hintText);
                } else {
                    // No more rows: api and spi start their game. sl goes on to spi unless the run
                    // is finished; a finished run ends in the name entry or the menu.
                    if (mode.equals("api")) {
                        ((AppContext) super.canvas).sendGameMessage(this, AppContext.selectedGame, AppContext.selectedLevel, (byte) 0);
                    } else {
                        if (mode.equals("spi")) {
                            ((AppContext) super.canvas).sendGameMessage(this, AppContext.cupIndex, AppContext.cupLevel, (byte) 2);
                        } else {
                            if (!AppContext.finished) {
                                super.canvas.sendMessage(new Message(2, "cup", "spi".getBytes(), null));
                                super.canvas.switchTo(screenName);
                            } else {
                                AppContext.finished = false;
                                // Compares with column 1 of the last scoreTable row. With "500"
                                // there and totalScore 650, it sends nn with type "2" and "650";
                                // progress is reset after either message.
                                if (AppContext.totalScore > Integer.parseInt(AppContext.scoreTable[AppContext.scoreTable.length - 1][1])) {
                                    byte[][] bs = new byte[2][0];
                                    bs[0] = (String.valueOf(2)).getBytes();
                                    bs[1] = (String.valueOf(AppContext.totalScore)).getBytes();
                                    super.canvas.sendMessage(new Message(2, "nn", Message.pack(bs), null));
                                } else {
                                    super.canvas.sendMessage(Message.create("cup", new byte[][]{"mm".getBytes()}));
                                }
                                ((AppContext) super.canvas).resetProgress();
                                super.canvas.switchTo(screenName);
                            }
                        }
                    }
                }
            }
        } else if (mode.equals("rp")) {
            if (keys[0] == -5) {
                // The first confirm skips the count-up; the next one moves on, with the same
                // purchase and cup 3/7 rules as Continue in mm. A finished run goes to sl.
                if (score < AppContext.totalScore) {
                    score = AppContext.totalScore;
                } else {
                    if (!AppContext.finished) {
                        if (!this.hasPurchase()) {
                            if (AppContext.cupIndex == 3 || AppContext.cupIndex == 7) {
                                ((AppContext) super.canvas).sendGameMessage(this, AppContext.cupIndex, AppContext.cupLevel, (byte) 2);
                            } else {
                                super.canvas.sendMessage(new Message(2, "cup", "spi".getBytes(), null));
                                super.canvas.switchTo(screenName);
                            }
                        } else if (AppContext.cupIndex == 3 || AppContext.cupIndex == 7) {
                            ((AppContext) super.canvas).sendGameMessage(this, AppContext.cupIndex, AppContext.cupLevel, (byte) 2);
                        } else {
                            super.canvas.sendMessage(new Message(2, "cup", "sl".getBytes(), null));
                            super.canvas.switchTo(screenName);
                        }
                    } else {
                        super.canvas.sendMessage(new Message(2, "cup", "sl".getBytes(), null));
                        super.canvas.switchTo(screenName);
                    }
                }
            }
        } else if (mode.equals("srp")) {
            if (keys[0] == -5) {
                if (score < AppContext.bestSrp) {
                    score = AppContext.bestSrp;
                } else {
                    // As for rp, but with hiScoreTable and type "1", and records are saved before
                    // switching.
                    if (AppContext.bestSrp > Integer.parseInt(AppContext.hiScoreTable[AppContext.hiScoreTable.length - 1][1])) {
                        byte[][] bs = new byte[2][0];
                        bs[0] = (String.valueOf(1)).getBytes();
                        bs[1] = (String.valueOf(AppContext.bestSrp)).getBytes();
                        super.canvas.sendMessage(new Message(2, "nn", Message.pack(bs), null));
                    } else {
                        super.canvas.sendMessage(Message.create("cup", new byte[][]{"mm".getBytes()}));
                    }
                    ((AppContext) super.canvas).saveRecords();
                    super.canvas.switchTo(screenName);
                }
            }
        } else if (mode.equals(bankMode)) {
            // Moves the panel cursor, then re-seeks cursor to AppContext.sequenceValue within
            // AppContext.sequenceBytes.
            mainMenu.moveCursor(keys);
            this.seekSequence(AppContext.sequenceBytes, AppContext.sequenceValue);
        }
        // -1 and -2 also reach both panels in every mode; a panel whose state is -1 is skipped,
        // and subMenu only when it exists.
        if (keys[0] == -1 || keys[0] == -2) {
            if (mainMenu.state != -1) {
                mainMenu.moveCursor(keys);
            }
            if (subMenu != null && subMenu.state != -1) {
                subMenu.moveCursor(keys);
            }
        }
    }

    /**
     * Finds the last entry of the current settings list holding 9 or 10 (index 0 if none). It then
     * starts looping music and writes 9 when sound is on, or stops audio and writes 10 when it is
     * off. With {9, 11, 13} it rewrites entry 0.
     */
    private void toggleSoundIcon() {
        int index = 0;
        for (int j = 0; j < stepCodes[step].length; j++) {
            if (stepCodes[step][j] == 9 || stepCodes[step][j] == 10) {
                index = j;
            }
        }
        if (AppContext.soundEnabled) {
            AppContext.playTone("a.mid", -1);
            stepCodes[step][index] = 9;
        } else {
            AppContext.resetAudio(true);
            stepCodes[step][index] = 10;
        }
    }

    /**
     * Same search for 11 or 12, writing 11 when vibration is on and 12 when it is off; with {9,
     * 11, 13} it rewrites entry 1.
     */
    private void toggleVibeIcon() {
        int index = 0;
        for (int j = 0; j < stepCodes[step].length; j++) {
            if (stepCodes[step][j] == 11 || stepCodes[step][j] == 12) {
                index = j;
            }
        }
        if (((AppContext) super.canvas).isVibeOn()) {
            stepCodes[step][index] = 11;
        } else {
            stepCodes[step][index] = 12;
        }
    }

    /**
     * Lets a held key repeat on both panels; subMenu may be null outside the intro and result
     * modes.
     */
    @Override
    public final void handlePress(int[] keys) {
        AppContext.repeatHeldKey(keys, mainMenu);
        AppContext.repeatHeldKey(keys, subMenu);
    }

    @Override
    public final void handleRelease(int[] keys) {
        AppContext.resetKeyRepeat(keys);
    }

    /**
     * Soft-key handling. -7 steps back one level (arl to ar, help bodies to hp, most others to mm)
     * and -6 goes to mm. The ays and ray answers arrive as labels compared with KEY_YES and
     * KEY_NO.
     */
    @Override
    public final void onMessage(int code, String label) {
        if (!mode.equals("ab") && !mode.equals("st") && !mode.equals("hp") && !mode.equals("gl") && !mode.equals("htp") && !mode.equals("fh") && !mode.equals("ar") && !mode.equals("nl") && !mode.equals("svl") && !mode.equals("sth") && !mode.equals("slh")) {
            if (mode.equals("arl")) {
                if (code == -6) {
                    super.canvas.sendMessage(new Message(2, "cup", "mm".getBytes(), new String[]{screenName}));
                } else if (code == -7) {
                    super.canvas.sendMessage(new Message(2, "cup", "ar".getBytes(), new String[]{screenName}));
                }
            } else if (mode.equals("ays")) {
                if (AppContext.KEY_YES.equals(label)) {
                    super.canvas.sendMessage(new Message(2, "cup", "nl".getBytes(), new String[]{screenName}));
                } else if (AppContext.KEY_NO.equals(label)) {
                    super.canvas.sendMessage(new Message(2, "cup", "mm".getBytes(), new String[]{screenName}));
                }
            } else if (mode.equals("ray")) {
                // Yes resets progress, turns sound off and vibration on, and refreshes both rows.
                // Either answer returns to st.
                if (AppContext.KEY_YES.equals(label)) {
                    ((AppContext) super.canvas).resetProgress();
                    ((AppContext) super.canvas).setSoundEnabled(false);
                    this.toggleSoundIcon();
                    ((AppContext) super.canvas).setVibeOn(true);
                    this.toggleVibeIcon();
                }
                super.canvas.sendMessage(new Message(2, "cup", "st".getBytes(), new String[]{screenName}));
            } else if (mode.equals("sl") || mode.equals("spi") || mode.equals("api") || mode.equals("rp") || mode.equals("srp")) {
                // Skips to the last stage row, then acts as a confirm press, so the isStageDone
                // check in handleKey still applies.
                if (code == -7) {
                    ((AppContext) super.canvas).setLastStage();
                    this.handleKey(new int[]{-5});
                }
            }
        } else if (!mode.equals("gl") && !mode.equals("htp") && !mode.equals("fh")) {
            if (code == -7) {
                super.canvas.sendMessage(new Message(2, "cup", "mm".getBytes(), new String[]{screenName}));
                if (mode.equals("st")) {
                    ((AppContext) super.canvas).saveRecords();
                }
            }
        } else if (code == -7) {
            super.canvas.sendMessage(new Message(2, "cup", "hp".getBytes(), new String[]{screenName}));
        } else if (code == -6) {
            super.canvas.sendMessage(new Message(2, "cup", "mm".getBytes(), new String[]{screenName}));
        }
    }

    /**
     * Draws the current mode, then the soft-key labels over every mode.
     */
    @Override
    public final void paintScene(Graphics graphics) {
        if (mode.equals("lo")) {
            if (fadeRects != null) {
                // Clears to black; between units 46 and 50 nothing else is drawn.
                graphics.setColor(0);
                graphics.fillRect(0, 0, super.canvas.getWidth(), super.canvas.getHeight());
                // Logo timeline units are AppContext.frameRate / 10 ticks, so frameRate must be at
                // least 10 or this divides by zero. fadeTick wraps at 1000, so the whole sequence
                // has to finish, at unit thresholds[5] (50), within 1000 ticks.
                if (fadeTick / (AppContext.frameRate / 10) >= thresholds[4]) {
                    if (fadeTick / (AppContext.frameRate / 10) >= thresholds[5]) {
                        super.canvas.sendMessage(new Message(2, "cup", "snf".getBytes(), new String[]{screenName}));
                    }
                } else {
                    // Centers the logo block: 56 px wide, and rect 7's dy plus height (62 + 10 =
                    // 72) tall. On a 240x320 canvas the origin is (92, 124).
                    int[] origin = new int[]{
                        (super.canvas.getWidth() - fadeRects[0][2]) / 2,
                        (super.canvas.getHeight() - fadeRects[7][5] - fadeRects[7][3]) / 2
                    };
                    // Draws the three regions in fadeOrder; later ones overlap earlier ones.
                    for (int k = 0; k < fadeOrder.length; k++) {
                        logo.setPosition(origin[0] + fadeRects[fadeOrder[k]][4], origin[1] + fadeRects[fadeOrder[k]][5]);
                        logo.drawRegion(graphics, fadeRects[fadeOrder[k]][0], fadeRects[fadeOrder[k]][1], fadeRects[fadeOrder[k]][2], fadeRects[fadeOrder[k]][3]);
                    }
                    int offset = 0;
                    if (fadeTick / (AppContext.frameRate / 10) < thresholds[0]) {
                        // Bars open over 4 units: offset runs from 28 (half of 56) down to 0. With
                        // frameRate 20 (unit 2 ticks), tick 4 gives 28 * 4 / 8 = 14.
                        offset = fadeRects[0][3] / 2 * (thresholds[0] * (AppContext.frameRate / 10) - fadeTick) / (thresholds[0] * (AppContext.frameRate / 10));
                    } else if (fadeTick / (AppContext.frameRate / 10) < thresholds[1]) {
                        // Adds the 76x10 strip (rect 7) and blacks out its lower part, uncovering
                        // it top to bottom over 3 units. With unit 2, tick 11 gives visible 10 * 3
                        // / 6 = 5.
                        fadeOrder[2] = 7;
                        int visible = fadeRects[7][3] * (fadeTick - thresholds[0] * (AppContext.frameRate / 10)) / ((thresholds[1] - thresholds[0]) * (AppContext.frameRate / 10));
                        graphics.setColor(0);
                        graphics.fillRect(0, origin[1] + fadeRects[7][5] + visible, super.canvas.getWidth(), fadeRects[7][3] - visible);
                    } else if (fadeTick / (AppContext.frameRate / 10) < thresholds[2]) {
                        // One part per unit: unit 7 draws rect 1, and so on up to unit 12, which
                        // draws rect 6.
                        fadeOrder[1] = 1 + fadeTick / (AppContext.frameRate / 10) - thresholds[1];
                    } else if (fadeTick / (AppContext.frameRate / 10) < thresholds[3]) {
                        fadeOrder[1] = 0;
                    } else if (fadeTick / (AppContext.frameRate / 10) < thresholds[4]) {
                        // Closes in reverse: the strip is covered from the bottom up, and offset
                        // grows from 0 back to 28 over units 40 to 46.
                        int visible = fadeRects[7][3] * (thresholds[4] * (AppContext.frameRate / 10) - fadeTick) / ((thresholds[4] - thresholds[3]) * (AppContext.frameRate / 10));
                        graphics.setColor(0);
                        graphics.fillRect(0, origin[1] + fadeRects[7][5] + visible, super.canvas.getWidth(), fadeRects[7][3] - visible);
                        offset = fadeRects[0][3] / 2 * (fadeTick - thresholds[3] * (AppContext.frameRate / 10)) / ((thresholds[4] - thresholds[3]) * (AppContext.frameRate / 10));
                    }
                    // Covers offset rows at the top and bottom of the 56-px logo area, so at 28
                    // the two bars meet and hide it.
                    if (offset > 0) {
                        graphics.setColor(0);
                        graphics.fillRect(0, origin[1], super.canvas.getWidth(), offset);
                        graphics.fillRect(0, origin[1] + fadeRects[0][3] - offset, super.canvas.getWidth(), offset);
                    }
                }
            }
        } else if (mode.equals("snf")) {
            AppContext.drawStripes(graphics, super.canvas.getWidth(), super.canvas.getHeight());
            // The list is drawn only once drawSlideFrame returns true, using the whole list and an
            // 18-px top offset.
            if (AppContext.drawSlideFrame(graphics, AppContext.buttonRect, 2, 14221185, 1065224)) {
                drawMenu(graphics, super.canvas.getWidth(), super.canvas.getHeight(), AppContext.buttonRect, 18, activeSeq, cursor, 0, activeSeq.length, true);
            }
        } else if (mode.equals("sp")) {
            int y = 0;
            // Stacks the bands down from y 0; see bandHeights.
            for (int index = 0; index < bandHeights.length; index++) {
                graphics.setColor(bandColors[index]);
                graphics.fillRect(0, y, super.canvas.getWidth(), bandHeights[index]);
                y += bandHeights[index];
            }
            splash.draw(graphics);
            header.draw(graphics);
            graphics.setColor(600065);
            // The 17-px bar that enter left under the splash; the footer is drawn over it.
            graphics.fillRect(0, super.canvas.getHeight() - 17, super.canvas.getWidth(), 17);
            footer.draw(graphics);
            // The title shows for the first frameRate + 1 ticks of each 2 * frameRate cycle.
            if (timer <= AppContext.frameRate) {
                title.draw(graphics);
            }
        } else if (mode.equals("mm")) {
            drawBackground(graphics);
            ((AppContext) super.canvas).drawCups(graphics);
            header.draw(graphics);
            if (AppContext.drawSlideFrame(graphics, AppContext.mainRect, 2, 14221185, 1065224)) {
                drawMenu(graphics, super.canvas.getWidth(), super.canvas.getHeight(), AppContext.mainRect, 0, activeSeq, cursor, viewStart, viewStart + viewCount, true);
                // Unpaid builds draw mask at the row slots of list indices 1 and 2 (codes 2 and 3,
                // which do nothing there), stepping by mask.height + 3. Which slots these are
                // depends on viewStart: with viewStart 1 they are rows 0 and 1, and with viewStart
                // 2 only row 0.
                if (!((AppContext) super.canvas).paidVersion) {
                    if (viewCount > 1) {
                        if (viewStart == 0) {
                            mask.setPosition((((AppContext) super.canvas).getWidth() - mask.width) / 2, AppContext.mainRect[1] + 3 + mask.height);
                            mask.draw(graphics);
                            if (viewCount > 2) {
                                mask.setPosition((((AppContext) super.canvas).getWidth() - mask.width) / 2, AppContext.mainRect[1] + 6 + mask.height * 2);
                                mask.draw(graphics);
                            }
                        } else if (viewStart == 1) {
                            mask.setPosition((((AppContext) super.canvas).getWidth() - mask.width) / 2, AppContext.mainRect[1]);
                            mask.draw(graphics);
                            mask.setPosition((((AppContext) super.canvas).getWidth() - mask.width) / 2, AppContext.mainRect[1] + 3 + mask.height);
                            mask.draw(graphics);
                        } else if (viewStart == 2) {
                            mask.setPosition((((AppContext) super.canvas).getWidth() - mask.width) / 2, AppContext.mainRect[1]);
                            mask.draw(graphics);
                        }
                    } else if (viewStart == 1 || viewStart == 2) {
                        mask.setPosition((((AppContext) super.canvas).getWidth() - mask.width) / 2, AppContext.mainRect[1]);
                        mask.draw(graphics);
                    }
                }
            }
        } else if (mode.equals("ab") || mode.equals("hp") || mode.equals("ar") || mode.equals("ays") || mode.equals("gl") || mode.equals("htp") || mode.equals("fh") || mode.equals("arl") || mode.equals("nl") || mode.equals("svl")) {
            drawBackground(graphics);
            if (mainMenu.paint(graphics, true)) {
                // Puts the frame of the selected menu entry into AppContext.cursorSprite so drawTitle shows it
                // as the title above the panel.
                this.showEntry(activeSeq[cursor]);
                this.drawTitle(graphics, super.canvas.getWidth());
            }
        } else if (mode.equals("ray")) {
            drawBackground(graphics);
            if (mainMenu.paint(graphics, true)) {
                // The title is the settings entry that led here (code 13).
                this.showEntry(activeCodes[stepCursor]);
                this.drawTitle(graphics, super.canvas.getWidth());
            }
        } else if (mode.equals("sth") || mode.equals("slh")) {
            drawBackground(graphics);
            if (mainMenu.paint(graphics, true)) {
                this.showEntry(activeSeq[cursor]);
                this.drawTitle(graphics, super.canvas.getWidth());
                AppContext.iconSprite.draw(graphics);
            }
        } else if (mode.equals("sl") || mode.equals("spi") || mode.equals("api")) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, super.canvas.getWidth(), super.canvas.getHeight());
            // The panel is painted without its frame; the cup scene and hint panel are drawn only
            // once it reports true.
            if (mainMenu.paint(graphics, false)) {
                this.drawScene(graphics);
                subMenu.paint(graphics, true);
            }
        } else if (mode.equals("rp") || mode.equals("srp")) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, super.canvas.getWidth(), super.canvas.getHeight());
            if (mainMenu.paint(graphics, false)) {
                // Zero-pads to five digits: score 345 gives "100345", then "00345".
                String text = String.valueOf(score + 100000).substring(1);
                // Centers the digits in mainRect, assuming all digits share the width of the last
                // frame played.
                int x = AppContext.mainRect[0] + (AppContext.mainRect[2] - digitSprite.getWidth() * text.length()) / 2;
                for (int k = 0; k < text.length(); k++) {
                    // Frame = character - 33, so '0' (48) gives 15 and '9' gives 24.
                    digitSprite.play((byte) (text.charAt(k) - 33), (byte) 0, (byte) 2);
                    digitSprite.posX = x;
                    digitSprite.draw(graphics);
                    x += digitSprite.getWidth();
                }
                this.drawScene(graphics);
                subMenu.paint(graphics, true);
                cursorSprite.draw(graphics);
            }
        } else if (mode.equals("st")) {
            drawBackground(graphics);
            ((AppContext) super.canvas).drawCups(graphics);
            header.draw(graphics);
            if (AppContext.drawSlideFrame(graphics, AppContext.dialogRect, 2, 14221185, 1065224)) {
                drawMenu(graphics, super.canvas.getWidth(), super.canvas.getHeight(), AppContext.dialogRect, 0, activeCodes, stepCursor, stepViewStart, stepViewStart + stepViewCount, true);
            }
        }
        ((AppContext) super.canvas).drawLabels(graphics, leftLabel, rightLabel);
    }

    /**
     * Draws the cup scene in a clipped band running from 40 px below mainRect's top to the top of
     * subMenu. The band is widened by spriteOffsets[0] + 2 on each side, and 2-px lines edge it
     * top and bottom. subMenu must exist, which enterMode ensures for every mode that calls this.
     */
    private void drawScene(Graphics graphics) {
        int[] rect = {AppContext.mainRect[0] - AppContext.spriteOffsets[0] - 2, AppContext.mainRect[1] + 40, AppContext.mainRect[2] + (AppContext.spriteOffsets[0] + 2) * 2, subMenu.area[1] - (AppContext.mainRect[1] + 40)};
        graphics.setClip(rect[0], rect[1], rect[2], rect[3]);
        graphics.setColor(337152);
        graphics.fillRect(0, 0, super.canvas.getWidth(), super.canvas.getHeight());
        ((AppContext) super.canvas).drawCups(graphics);
        // Restores the full-canvas clip before the edge lines and everything painted later.
        graphics.setClip(0, 0, super.canvas.getWidth(), super.canvas.getHeight());
        graphics.setColor(14221185);
        graphics.fillRect(rect[0], rect[1], rect[2], 2);
        graphics.fillRect(rect[0], rect[1] + rect[3] - 2, rect[2], 2);
    }

    /**
     * Draws both layers and fills the gap between the top layer's height and the bottom layer's Y2
     * with one color.
     */
    private void drawBackground(Graphics graphics) {
        topLayer.draw(graphics);
        bottomLayer.draw(graphics);
        graphics.setColor(7319301);
        graphics.fillRect(0, topLayer.getHeight2(), super.canvas.getWidth(), bottomLayer.getY2() - topLayer.getHeight2());
    }

    /**
     * Draws rows from..to-1 of seq, 24 px apart starting at rect[1] + offsetY, each as a
     * cursorSprite frame centered on width. It draws iconSprite above when from > 0 and
     * checkSprite below when to < seq.length, so those sprites must exist whenever rows are
     * hidden.
     */
    public static final void drawMenu(Graphics graphics, int width, int height, int[] rect, int offsetY, byte[] seq, int selected, int from, int to, boolean flag) {
        if (from > 0) {
            AppContext.iconSprite.posX = (width - AppContext.iconSprite.getWidth()) / 2;
            AppContext.iconSprite.posY = rect[1] - 8 - AppContext.iconSprite.getHeight();
            AppContext.iconSprite.draw(graphics);
        }
        int pad = 0;
        int y = rect[1] + offsetY;
        for (int index = from; index < to; index++) {
            AppContext.cursorSprite.play(seq[index], (byte) 0, (byte) 1);
            int x = (width - AppContext.cursorSprite.getWidth()) / 2;
            if (index == selected) {
                graphics.setColor(AppContext.dialColors[1]);
                // The selected row gets an 18-px bar in dialColors[1] with a 16-px bar in
                // dialColors[0] inside it, giving a 1-px edge top and bottom; both extend
                // spriteOffsets[0] + 3 past rect on each side.
                graphics.fillRect(rect[0] - AppContext.spriteOffsets[0] - 3, y - 1, rect[2] + (AppContext.spriteOffsets[0] + 3) * 2, 18);
                graphics.setColor(AppContext.dialColors[0]);
                graphics.fillRect(rect[0] - AppContext.spriteOffsets[0] - 3, y, rect[2] + (AppContext.spriteOffsets[0] + 3) * 2, 16);
                AppContext.drawPanel(graphics, x, y, rect);
            } else {
                AppContext.drawCursor(graphics, x, y);
            }
            y += 24;
        }
        if (to < seq.length) {
            AppContext.checkSprite.posX = (width - AppContext.checkSprite.getWidth()) / 2;
            AppContext.checkSprite.posY = y - 8 + AppContext.spriteOffsets[1];
            AppContext.checkSprite.draw(graphics);
        }
    }

    /**
     * Centers by the current cursorSprite width, so showEntry must set the frame first.
     */
    private static void drawTitle(Graphics graphics, int width) {
        AppContext.drawHeader(graphics, (width - AppContext.cursorSprite.getWidth()) / 2, AppContext.mainRect[1]);
    }

    private void showEntry(byte code) {
        AppContext.cursorSprite.play(code, (byte) 0, (byte) 1);
    }

    /**
     * True when cupIndex equals any entry of cupXs; an empty cupXs gives false.
     */
    private boolean hasPurchase() {
        for (int i = 0; i < AppContext.cupXs.length; i++) {
            if (AppContext.cupIndex == AppContext.cupXs[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reference equality: only the very same String instance is skipped, and an equal but distinct
     * string leaves and re-enters the mode.
     */
    public final void setMode(String newMode) {
        if (mode == newMode) {
            return;
        }
        leaveMode(mode);
        mode = newMode;
        enterMode(newMode);
    }

    @Override
    public final void onPause() {
        // Stops the music in addition to the base pause behavior.
        super.onPause();
        AppContext.stopMusic();
    }

    @Override
    public final void releaseShared() {
        AppContext.releaseAll();
    }

    @Override
    public final void onMessage(Message message) {
        // The message body is taken as the new mode name.
        setMode(message.getBody());
    }

    /**
     * Frees images, texts, panels, layers and sprites, including the static cursorSprite, unloads
     * stage data and releases shared caches. mode ends up null, so no mode method may be called
     * afterwards.
     */
    @Override
    public final void dispose() {
        if (logo != null) {
            logo.dispose();
            logo = null;
        }
        // Clears any running transition before the resources it could draw are freed.
        this.transition(null, null);
        AppContext.disposeObject(splash, (byte) 0);
        splash = null;
        AppContext.disposeObject(title, (byte) 0);
        title = null;
        AppContext.disposeObject(header, (byte) 0);
        header = null;
        AppContext.disposeObject(footer, (byte) 0);
        footer = null;
        bandColors = null;
        bandHeights = null;
        mode = null;
        versionText = null;
        aysText = null;
        rayText = null;
        AppContext.disposeObject(helpLines);
        helpLines = null;
        AppContext.disposeObject(helpCodes);
        helpCodes = null;
        AppContext.disposeObject(gameNames);
        gameNames = null;
        AppContext.disposeObject(levelNames);
        levelNames = null;
        activeSeq = null;
        activeCodes = null;
        if (mainMenu != null) {
            // Only this screen's reference is dropped; the panel object belongs to the canvas.
            mainMenu.reset();
            mainMenu = null;
        }
        if (subMenu != null) {
            subMenu.reset();
            subMenu = null;
        }
        random = null;
        AppContext.disposeObject(topLayer, (byte) 2);
        topLayer = null;
        AppContext.disposeObject(bottomLayer, (byte) 2);
        bottomLayer = null;
        AppContext.disposeObject(AppContext.cursorSprite, (byte) 1);
        AppContext.cursorSprite = null;
        AppContext.disposeObject(digitSprite, (byte) 1);
        digitSprite = null;
        AppContext.disposeObject(cursorSprite, (byte) 1);
        cursorSprite = null;
        AppContext.disposeObject(cursorPoints);
        cursorPoints = null;
        ((AppContext) super.canvas).unloadStage();
        AnimatedSprite.releaseAll();
        AppContext.freeResources();
        System.gc();
    }

    private void leaveMode(String target) {
        // Stops any transition of the mode being left before its panels are reset.
        this.transition(null, null);
        // mainMenu is disposed but kept, because the next mode's show calls reuse it. subMenu is
        // dropped so that the null checks in handleKey and repeatHeldKey skip it.
        mainMenu.reset();
        if (subMenu != null) {
            subMenu.reset();
            subMenu = null;
        }
    }
}
