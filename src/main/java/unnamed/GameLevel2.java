/*
 * Runs five different mini-game levels, chosen by levelId 4, 5, 7, 8 and 9, inside one LevelScene;
 * every method switches on levelId and does nothing for any other id. enter first builds the
 * scrolling tile backgrounds in loadBackgrounds, then the actors, sprites and start values in
 * createActors. Each frame, onUpdate advances the level's own state machine (stage, subState or
 * phase) by changing entries of actorPositions and starting actor animations. paintBackground then
 * copies each position into its AnimatedSprite and draws it, so actors and actorPositions must
 * stay index-aligned. The key handlers act only while the inherited timer runs, and computeResult
 * turns the finished and failed flags into 1 or -1.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Fields are grouped by level: each level id reads its own group and leaves the others at their
 * constructor values, and several fields mean different things for different ids.
 */
public final class GameLevel2 extends LevelScene {

    // 난수
    public Random random = new Random(System.currentTimeMillis());

    // 레벨 인덱스, 변형 인덱스, 맵 데이터
    private byte levelId;
    /**
     * Difficulty index into the three-entry tables speedTable, paceSteps, hitStages, rowCounts,
     * timeTable, deliverGoals and spawnRates, so it must be 0, 1 or 2.
     */
    private byte variant;
    /**
     * Main tile layer built in loadBackgrounds; level 4 draws it twice side by side so its wrapping
     * scroll never leaves a gap.
     */
    private ScrollingBackground background;
    /**
     * Second, lower layer used only by level 4; scrollBackgrounds scrolls it faster than the first.
     */
    private ScrollingBackground backgroundRight = null;
    /**
     * Only a staging slot while the ScrollingBackground objects are built; loadBackgrounds sets it back
     * to null before returning.
     */
    private int[][] tileMap;

    // 스프라이트 에셋 배열 및 위치
    private BitmapFont[] sprites;
    /**
     * Parallel to sprites: entry i holds the x and y where sprite i is drawn, or an empty array
     * when the paint code places that sprite itself.
     */
    private int[][] spritePositions;

    // 액터 애니메이션 오브젝트 배열 및 위치
    private AnimatedSprite[] actors;
    /**
     * Parallel to actors: onUpdate and the key handlers change only these coordinates, and
     * paintBackground copies entry i into actors[i].posX and posY just before drawing.
     */
    private int[][] actorPositions;

    // 스테이지 완료 및 레벨 진행 플래그
    private int resultState;
    /**
     * Set when the level is won; computeResult checks it before failed, so a win and a loss set in
     * the same frame count as a win.
     */
    private boolean finished = false;
    /**
     * Set when the level is lost; computeResult reports it only while finished is still false.
     */
    private boolean failed = false;
    /**
     * Frame counter for levels 4, 7 and 8; createActors starts it at -1 so the first increment
     * gives 0. Level 7 holds it at 0 during the flight so its result timeline counts from the
     * first result frame, and level 8 compares it for equality with spawnTick.
     */
    private long frameCount = 0L;
    /**
     * Main state number for levels 4, 7, 8 and 9; each level gives the same value its own meaning,
     * described at its branch of onUpdate.
     */
    private byte stage = 0;
    /**
     * Level 5 counts clear-screen frames with it; level 9 counts finished hold animations and
     * resets it every frame of stage 5.
     */
    private int counter = 0;
    private long startTime;
    private long timeLimit = 3000L;

    /**
     * Size in pixels of one layout cell; nearly every position array below is a multiple or
     * fraction of these two values, so changing them moves the whole layout.
     */
    private final byte[] tileSize;
    private final int[] playerStart;
    private final int[] playerLeftLimit;
    private final int[] playerRightLimit;
    private final int[] goalPos;
    private final int[] leftEdgePos;
    private final int[] rightEdgePos;
    private final int[] lowerEdgePos;
    private final int[] sideEdgePos;
    private final int[] barBounds;
    private final int[] bottomPos;
    private final int[] topPos;
    private final int[] exitPos;
    private final int[][] columnPositions;
    private final int[][] blockPositions;
    private final int[][] gatePositions;
    private final int[] coinPos;
    private final int[] gridBounds;
    private final int[] shipPos;
    private final int[] wallPos;
    private final int[] rightWallPos;
    private final int[] cannonPos;
    private final int[] turretPos;
    private final int[] bonusPos;
    private final int[] dropPos;
    private final int[] spawnPos;
    private final int[][] upperRowPos;
    private final int[][] lowerRowPos;
    private final int[][] sidePos;
    private final int[] titlePos;
    private final int[] leftStartPos;
    private final int[] rightStartPos;
    private final int[] batPos;
    private final int[] fishPos;
    private final int[] ballPos;
    private final int[] scorePos;
    /**
     * Height a level 9 jump must reach: once actor 2's y is at or above 144 the jump ends.
     */
    private final int jumpTopY;
    private final int[] startPos;
    private final int[] stopPos;
    private final int[] gatePos;
    private final int[] floorPos;
    private final int[] jumpPos;
    private final int[] scoreTextPos;
    private final int[] messagePos;
    private final int[] resultPos;
    private final int[] titleTextPos;
    private final int[] subTitlePos;
    private final int[] hudPos;
    /**
     * Lowest and highest value scrollOffset may take in level 4.
     */
    private final int[] scrollRange;
    /**
     * Level 4 boost raised and lowered by keys; it is added to the runner's step and to both
     * background scroll rates, and decayBoost lowers it by one every five frames.
     */
    private int scrollOffset;
    /**
     * Level 4 step of actor 4 per frame, negative to the left; moveBall raises it by one per
     * frame up to 4 and resets it to -10 when actor 4 reaches actor 1.
     */
    private int velocity;
    /**
     * Frames left before decayBoost may lower scrollOffset again; reloaded with 5 each time it
     * reaches 0.
     */
    private int frameTicks;
    /**
     * Current x offset of the upper level 4 layer, kept below the layer width by the modulo in
     * scrollBackgrounds; backgroundRightX does the same for the lower layer.
     */
    private int backgroundX;
    private int backgroundRightX;
    /**
     * Sub-state of level 4 stage 4: 5 while the runner moves freely, 6 while it rests at the right
     * limit with the gauge active.
     */
    private byte phase;
    /**
     * Level 4 counter drawn beside actor 5; starts at 4, drops by one per hit inside the window,
     * and at 0 the level moves to its ending stage 3.
     */
    private byte lives2;
    /**
     * Set in level 4 stage 3 when actor 3's animation reaches frame 1; only then does actor 4
     * slide left toward the edge.
     */
    private boolean crossed;

    /**
     * Sign of the next gauge step in sweepGauge: 1 while rising, -1 while falling.
     */
    private byte direction;
    /**
     * Frames spent in level 4 stage 2; actor 0 starts moving only once it reaches 50.
     */
    private int waitTicks;

    /**
     * Width of the target window on the level 4 bar per variant; handleKey judges the marker
     * against it and drawBar draws it.
     */
    private final int[] speedTable;
    /**
     * Level 4 marker position as a percent of the bar; sweepGauge sweeps it and may overshoot 0
     * or 100 by less than one step before turning.
     */
    private int powerLevel;
    /**
     * True while the level 4 runner rests at the right limit; only then can a press land in the
     * window, and drawBar draws the bar only then.
     */
    private boolean charging;
    /**
     * Gauge step per frame for each variant; larger steps make the marker faster.
     */
    private final int[] paceSteps;

    /**
     * Set by the first judged press in level 4; drawBar then draws sprites[4] above the marker
     * until stage 1 clears it.
     */
    private boolean hitFlag;

    /**
     * Actor indices of the eleven level 5 blocks; blockHits uses the same numbers, with slot 0 for
     * the top target actor 0.
     */
    private final byte[] enemyIds;
    /**
     * Actor indices of the four level 5 intro pieces that slide in from both sides.
     */
    private final byte[] sideIds;
    /**
     * Actor indices of the ten level 5 lanes, paired so that 16 + 2k is on the left and 17 + 2k on
     * the right of lane row k.
     */
    private final byte[] lanesIds;

    /**
     * In level 5, entry 0 is the width of actor 0's hit span, centred on that actor.
     */
    private final int[] ballSize;
    /**
     * In level 5, entry 0 is the hit span of an ordinary block and also the height of the band
     * below bottomPos that triggers the bat's reaction; entry 1 is the height of each block row
     * band.
     */
    private final int[] paddleSize;
    /**
     * In level 5, entry 0 is the span around the bat split into four launch zones and entry 1 the
     * height of the bat's catch band at exitPos.
     */
    private final int[] brickSize;
    /**
     * Width of one launch zone: 70 / 4 = 17 with integer division, so the four zones cover 68 of
     * the 70 pixels.
     */
    private final int brickStep;

    /**
     * Level 5 x limits for the ball centre: at or beyond either value the ball turns back.
     */
    private final int[] bounds;
    /**
     * Top y of each level 5 block row; a row is tested while the ball centre is less than 16
     * pixels below its top.
     */
    private final int[] rowOffsets;
    /**
     * Actor indices in each block row, in the same order as rowOffsets; row 0 holds only actor 0,
     * which uses the wider span.
     */
    private final int[][] rowGroups;

    /**
     * Centre of the level 5 ball, recomputed from actor 26 by updateBallPos; every wall, bat and
     * block test reads it.
     */
    private int[] touchPoint;

    /**
     * Per-zone x and y speed of the level 5 ball, chosen by stepIndex: the outer zones give a flat
     * 7-by-1 path, the inner zones a steep 5-by-7 path.
     */
    private int[][] throwSteps;
    /**
     * Launch zone, 0 to 3, that last sent the ball upward.
     */
    private byte stepIndex;
    /**
     * Extra speed added to both axes of every ball step; a wall hit while rising raises it, up to
     * 3.
     */
    private int bounceCount;
    /**
     * Sign of the ball's x step, set by walls and the bat; stepDirY is the y sign, set upward by
     * the bat and reversed by each block hit.
     */
    private byte stepDirX;
    private byte stepDirY;

    /**
     * Hits left per level 5 target, indexed like actors 0 to 11; at 0 the target scores, then
     * counts down to -10 while blinking and stays hidden below that.
     */
    private byte[] blockHits;
    /**
     * Starting hits of each block for each variant.
     */
    private final byte[] hitStages;
    /**
     * Starting hits of actor 0, the top target.
     */
    private byte maxHits;

    /**
     * Level 5 state: 0 intro, 2 ball lost, 3 cleared, 4 ball resting on the bat, 5 ball in play.
     */
    private byte subState;
    /**
     * Frame counter of the level 5 intro; values 0 to 10 and 12 to 21 mark its two waits.
     */
    private byte introTicks;

    /**
     * Cleared by a bat hit and set again when the bat's launch animation ends, so the player
     * cannot steer the bat while it reacts.
     */
    private boolean playerCanMove;
    /**
     * Set once the level 5 lanes have started their entry animation; the next intro frame hands
     * control to the player.
     */
    private boolean dropStarted;
    /**
     * Left and right x limits of the bat actor 28 in level 5, set in createActors from the canvas
     * width.
     */
    private int[] batLimits;

    /**
     * Number of spawn rows level 8 runs for each variant.
     */
    private final int[] rowCounts;
    /**
     * Added to a level 8 column x to give the ship's resting x.
     */
    private final int halfOffset;
    /**
     * Level 8 column, 0 to 3, the ship stands at or is heading for; shots and columnHealth use the
     * same index.
     */
    private byte column;

    /**
     * Per level 8 column: true while effect actor 30 + column slides off to the left after a shot.
     */
    private boolean[] rowActive;
    /**
     * Per level 8 column: true while that column's stack drops one row after a shot removed its
     * bottom piece.
     */
    private boolean[] rowFlags;
    /**
     * Direction, 1 or -1, of the next jitter of full columns; swayRow flips it every frame.
     */
    private int swayDir;
    /**
     * x at which a level 8 shot head stops and removes a piece: dropPos x 176 plus 48 gives 224.
     */
    private final int maxShift;
    /**
     * x range patrolled by level 8 actor 37; it turns around beyond either end.
     */
    private final int[] swayBounds;

    /**
     * Direction of actor 37 along its patrol, -1 left or 1 right.
     */
    private byte moveDir;
    /**
     * True while the level 8 ship is below its resting y; moveUp then runs instead of moveChar.
     */
    private boolean descending;
    /**
     * Highest and lowest y of the level 8 ship: 180 to 212.
     */
    private final int[] descendBounds;
    /**
     * y range in which actor 37 can catch the ship: 180 to 188, so a ship lowered more than 8
     * pixels is passed by.
     */
    private final int[] hitBounds;

    /**
     * Entry 1 is the 32-pixel width used by the level 8 test between actor 37 and the ship.
     */
    private final int[] hitRange;

    /**
     * True while the level 8 lowering key is held; moveUp keeps the ship low until it is cleared.
     */
    private boolean lifting;
    private int moveTicks;
    /**
     * True while a level 8 shot is travelling; it blocks moving and lowering the ship.
     */
    private boolean shooting;
    /**
     * Frames over which level 8 spreads its spawn rows for each variant.
     */
    private final int[] timeTable;
    /**
     * Average frames between two level 8 spawn rows, timeTable / rowCounts, e.g. 1300 / 10 = 130
     * for variant 0; the spawn schedule needs it above 50.
     */
    private int spawnInterval;
    /**
     * Pieces stacked in each level 8 column, starting at 1: a shot lowers it and a landing piece
     * raises it. At 5 the column is full, above 5 the level is lost, and all four at 0 after the
     * last spawn wins.
     */
    private int[] columnHealth;
    /**
     * One row per spawn with four slots: -1 for no piece, otherwise 0 or 1 choosing the falling
     * piece's animation.
     */
    private int[][] spawnPlan;
    private int[][] spawnTimes;
    /**
     * Frame number of each spawn row, strictly increasing.
     */
    private int[] spawnTick;
    /**
     * Pieces removed by shots; the corner counter shows totalTargets minus this.
     */
    private int killCount;
    /**
     * x of the shot head per column; dropPos x means no shot is in flight.
     */
    private int[] shotX;
    /**
     * Next spawn row to release; equals rowCounts[variant] once all have been released.
     */
    private int spawnIndex;
    /**
     * Per column: true while falling actor 0 + column is in flight.
     */
    private boolean[] rowHit;
    /**
     * Times actor 37 has caught the ship; the third catch fails the level.
     */
    private byte roundCount;
    /**
     * Pieces that can be shot in total: the 4 initial pieces plus every planned spawn.
     */
    private int totalTargets;
    /**
     * Set during the level 8 loss animation; from then on sprites[1] is drawn.
     */
    private boolean bossActive;

    /**
     * Which of the two frog frame sets, 0 or 1, level 9 uses for actor 2; it alternates each time
     * the frog leaves the screen.
     */
    private byte laneIndex;
    /**
     * Indices into sprites of the two pictures the level 9 drop can show.
     */
    private final byte[] frogSprites;
    /**
     * Each frog frame table holds one animation id per laneIndex.
     */
    private final byte[] frogJumpFrames;
    private final byte[] frogLandFrames;
    private final byte[] frogSplashFrames;
    private final byte[] frogStartFrames;
    private final byte[] frogIdleFrames;
    private final byte[] frogFallFrames;
    private final byte[] frogDeathFrames;

    /**
     * Level 9: true between a press that starts a hold and the next press; while set the player's
     * hold animations run.
     */
    private boolean holding;
    /**
     * Rise speeds in pixels per frame; each level 9 jump picks one at random.
     */
    private final byte[] dropSpeeds;
    /**
     * Successful level 9 deliveries; reaching deliverGoals[variant] stops the countdown and wins
     * once the frog walks out.
     */
    private int deliveredCount;
    /**
     * Deliveries needed per variant.
     */
    private final int[] deliverGoals;
    /**
     * Random 0 to 3 choosing which sprite and frame the level 9 drop shows.
     */
    private byte pickIndex;
    /**
     * True while the level 9 drop is drawn; set when the frog lands after a delivery and cleared
     * when it walks out.
     */
    private boolean dropping;
    /**
     * True from a successful delivery until the frog has walked out.
     */
    private boolean delivering;
    /**
     * Frames since the drop started; the paint code grows the drop over its first six frames.
     */
    private int dropTicks;
    /**
     * Number of finished hold animations after which the frog jumps, random 0 to 9.
     */
    private byte dropDelay;
    /**
     * Pixels per frame of the current jump and of the fall after it.
     */
    private byte dropStep;
    /**
     * True while the frog waits for a jump; the inherited prompt is drawn while it is set.
     */
    private boolean carrying;
    /**
     * True from the start of a jump until it ends; for variants above 0 the prompt keeps showing
     * during the jump.
     */
    private boolean jumping;
    /**
     * Fixed level 9 background offset, always (0, 0) here.
     */
    private int[] scrollOffsets;
    /**
     * Frames the frog still rises by one pixel after a jump before it starts to fall.
     */
    private int fallTicks;

    /**
     * Level 7 x step per frame of the scrolled world for each speedLevel.
     */
    private final int[] tileCosts;
    /**
     * Matching y step, half the x step, so the scroll runs along a 2:1 diagonal like the tiles.
     */
    private final int[] tileDrops;
    /**
     * Starting flight time for each speedLevel; the first four values are also the thresholds at
     * which the flight slows down.
     */
    private final int[] scoreSteps;
    /**
     * Ball rise per frame for each cornerIndex, larger for the steeper aims.
     */
    private final int[] dropAmounts;
    /**
     * Ball x step per frame for each cornerIndex; on the way back it is indexed by speedLevel
     * instead.
     */
    private final int[] moveAmounts;

    /**
     * Length of the level 7 aim line: 48 pixels.
     */
    private final int isoStep;
    /**
     * Origin of the aim line, stopPos plus half a cell: (56, 280).
     */
    private final int[] boardOrigin;
    /**
     * Five aim points from straight above the origin to level with it on the right: (56, 232),
     * (76, 236), (88, 246), (100, 260), (104, 280).
     */
    private final int[][] boardCorners;
    /**
     * Level 7 tiles 1 to 9 are spaced 16 up and 32 across along their diagonal by rowHeight and
     * colWidth.
     */
    private final int rowHeight;
    private final int colWidth;
    /**
     * Box around the ball tested against each tile in level 7.
     */
    private final int[] cellSize;
    /**
     * Frames per step of the level 7 aim and power cycles for each variant; smaller values cycle
     * faster.
     */
    private final int[] spawnRates;

    /**
     * Selected aim point, 0 to 4.
     */
    private byte cornerIndex;
    /**
     * Direction of the aim cycle; it flips at both ends, so the index runs 0, 1, 2, 3, 4, 3, 2 and
     * so on.
     */
    private byte cornerStep;
    /**
     * Power step: it cycles 2 to 6 while charging and drops by 2 to 0 to 4 at the throw, then
     * indexes tileCosts, tileDrops and scoreSteps.
     */
    private byte speedLevel;
    /**
     * Remaining flight time in level 7; it starts on a multiple of 5 and falls by 5, so the
     * equality tests against scoreSteps are met.
     */
    private int timer;
    /**
     * Set by the throw key; stops the power cycle.
     */
    private boolean launched;
    /**
     * Level 7 background x offset, wrapped within the layer width.
     */
    private int scrollX;
    /**
     * Level 7 background y offset, rising by one per flight frame; once it passes the canvas
     * height the layer is no longer drawn.
     */
    private int scrollY;
    /**
     * Set when a ball thrown at aim 4 passes gatePos; it then moves back left and down.
     */
    private boolean returning;

    /**
     * Tiles struck in level 7; the result screen shows it times 20 as the bonus.
     */
    private int score;
    /**
     * Localized prefix drawn before score during play.
     */
    private String scoreLabel;

    /**
     * Level 7 result screen steps, switched on at fixed frame counts in stage 1.
     */
    private boolean showingCount;
    private boolean showingBonusLabel;
    private boolean showingBonus;
    /**
     * Localized result texts loaded in createActors and cleared in dispose.
     */
    private String completeText;
    private String epText;
    private String thText;

    /**
     * Fixes the whole layout in pixels, mostly as multiples of tileSize; several positions read
     * this.canvas width and height, so the super constructor must already have stored the canvas.
     * Per-level fields get start values here and createActors sets the ones its level needs again.
     */
    public GameLevel2(String name, AppCanvas canvas, byte levelId, byte variant, int coins, int param) {
        super(name, null, null, canvas, coins, levelId, variant);
        this.tileSize = new byte[] { 16, 16 };
        // Positions are {x, y}; with 16-pixel cells playerStart is (112, 176).
        this.playerStart = new int[] { tileSize[0] * 7, tileSize[1] * 11 };
        this.playerLeftLimit = new int[] { -tileSize[0] * 4, tileSize[1] * 11 };
        this.playerRightLimit = new int[] { tileSize[0] * 5, tileSize[1] * 11 };
        this.goalPos = new int[] { tileSize[0] * 16, tileSize[1] * 8 };
        this.leftEdgePos = new int[] { tileSize[0] * 7, tileSize[1] * 8 };
        // y is 224 - 16 / 8 = 222, two pixels above the fourteenth row.
        this.rightEdgePos = new int[] { -tileSize[0] * 4, tileSize[1] * 14 - (tileSize[1] / 8 * 1) };
        this.lowerEdgePos = new int[] { -tileSize[0] * 3, tileSize[1] * 8 };
        this.sideEdgePos = new int[] { tileSize[0] * 11, 0 };
        // Bar at x 80, y 256, 80 pixels wide; drawBar and handleKey read entries 0 to 2.
        this.barBounds = new int[] { tileSize[0] * 5, tileSize[1] * 16, 80, 0 };
        this.bottomPos = new int[] { tileSize[0] * 8, this.canvas.getHeight() - (tileSize[1] * 6) };
        this.topPos = new int[] { tileSize[0] * 6 - (tileSize[0] / 8 * 2), tileSize[1] * 2 };
        this.exitPos = new int[] { tileSize[0] * 7, this.canvas.getHeight() - tileSize[1] * 3 };
        // Ten wall points alternating between the left edge and 32 pixels from the right edge,
        // every three rows from y 48 to y 240; bounds takes its x limits from the first two.
        this.columnPositions = new int[][] {
                { 0, tileSize[1] * 3 },
                { this.canvas.getWidth() - tileSize[0] * 2, tileSize[1] * 3 },
                { 0, tileSize[1] * 6 },
                { this.canvas.getWidth() - tileSize[0] * 2, tileSize[1] * 6 },
                { 0, tileSize[1] * 9 },
                { this.canvas.getWidth() - tileSize[0] * 2, tileSize[1] * 9 },
                { 0, tileSize[1] * 12 },
                { this.canvas.getWidth() - tileSize[0] * 2, tileSize[1] * 12 },
                { 0, tileSize[1] * 15 },
                { this.canvas.getWidth() - tileSize[0] * 2, tileSize[1] * 15 }
        };
        // Eleven block places; the first six lie 28 pixels apart at y 48, e.g. 32 - 4 = 28 and 64
        // - 8 = 56.
        this.blockPositions = new int[][] {
                { tileSize[0] * 2 - (tileSize[0] / 4 * 1), tileSize[1] * 3 },
                { tileSize[0] * 4 - (tileSize[0] / 4 * 2), tileSize[1] * 3 },
                { tileSize[0] * 6 - (tileSize[0] / 4 * 3), tileSize[1] * 3 },
                { tileSize[0] * 8 - (tileSize[0] / 4 * 4), tileSize[1] * 3 },
                { tileSize[0] * 10 - (tileSize[0] / 4 * 5), tileSize[1] * 3 },
                { tileSize[0] * 12 - (tileSize[0] / 4 * 6), tileSize[1] * 3 },
                { tileSize[0] * 4 - (tileSize[0] / 4 * 2), tileSize[1] * 4 },
                { tileSize[0] * 6, tileSize[1] * 4 },
                { tileSize[0] * 10 - (tileSize[0] / 4 * 5), tileSize[1] * 4 },
                { tileSize[0] * 6 - (tileSize[0] / 4 * 3), tileSize[1] * 5 },
                { tileSize[0] * 8 - (tileSize[0] / 4 * 4), tileSize[1] * 5 }
        };
        this.gatePositions = new int[][] {
                { tileSize[0] * -2, tileSize[1] * 3 },
                { 0, tileSize[1] * 3 },
                { tileSize[0] * 13, tileSize[1] * 3 },
                { tileSize[0] * 15, tileSize[1] * 3 }
        };
        this.coinPos = new int[] { tileSize[0], tileSize[1] - (tileSize[1] / 2) };
        // Level 8 grid: x 44, y 32, 160 wide and 160 high; columns lie at 44 + 160c / 4, i.e. 44,
        // 84, 124, 164, and rows at 32 + 160r / 5, i.e. 32, 64, 96, 128, 160.
        this.gridBounds = new int[] { tileSize[0] * 3 - (tileSize[0] / 4), tileSize[1] * 2, tileSize[0] * 10, tileSize[1] * 10 };
        // Ship rest position: (44, 180).
        this.shipPos = new int[] { gridBounds[0], tileSize[1] * 11 + (tileSize[1] / 4) };
        this.wallPos = new int[] { tileSize[0] * 20, tileSize[1] * 12 };
        this.rightWallPos = new int[] { tileSize[0] * 20, tileSize[1] * 11 + (tileSize[1] / 4) };
        this.cannonPos = new int[] { tileSize[0] * 3 - (tileSize[0] / 2), tileSize[1] * 12 };
        this.turretPos = new int[] { tileSize[0] * 11, tileSize[1] * 14 };
        this.bonusPos = new int[] { tileSize[0] * 11 + (tileSize[0] / 4), tileSize[1] * 15 - (tileSize[0] / 2) };
        this.dropPos = new int[] { tileSize[0] * 11, tileSize[1] * 14 };
        this.spawnPos = new int[] { tileSize[0] * 10, 0 };
        this.upperRowPos = new int[][] {
                { tileSize[0], tileSize[1] * 2 },
                { tileSize[0] * 13, tileSize[1] * 2 },
                { tileSize[0], tileSize[1] * 5 },
                { tileSize[0] * 13, tileSize[1] * 5 },
                { tileSize[0], tileSize[1] * 8 },
                { tileSize[0] * 13, tileSize[1] * 8 }
        };
        this.lowerRowPos = new int[][] {
                { 0, tileSize[1] * 13 },
                { tileSize[0] * 12, tileSize[1] * 13 }
        };
        this.sidePos = new int[][] {
                { tileSize[0] / 4, tileSize[1] * 14 },
                { this.canvas.getWidth() - tileSize[0], tileSize[1] * 14 }
        };
        this.titlePos = new int[] { tileSize[0] * 7, tileSize[1] * 1 + (tileSize[1] / 8) };
        this.leftStartPos = new int[] { tileSize[0] * -4, tileSize[1] * 13 };
        // Right canvas edge, where a level 9 frog walking out is sent back to leftStartPos.
        this.rightStartPos = new int[] { ((AppContext) this.canvas).getWidth(), tileSize[1] * 13 };
        this.batPos = new int[] { tileSize[0] * 11, tileSize[1] * 15 };
        this.fishPos = new int[] { tileSize[0] * 2 + (tileSize[0] / 4), tileSize[1] * 6 };

        this.ballPos = new int[] { tileSize[0] * 4, tileSize[1] * 8 };
        this.scorePos = new int[] { tileSize[0] * 10, 0 };
        this.jumpTopY = tileSize[1] * 9;

        this.startPos = new int[] { tileSize[0], tileSize[1] * 14 };
        this.stopPos = new int[] { tileSize[0] * 3, tileSize[1] * 17 };
        this.gatePos = new int[] { tileSize[0] * 7, tileSize[1] * 13 };
        this.floorPos = new int[] { tileSize[0] * 7, tileSize[1] * 9 };
        this.jumpPos = new int[] { 0, tileSize[1] * 11 };
        this.scoreTextPos = new int[] { tileSize[0] * 6, tileSize[1] * 13 + (tileSize[1] / 4) };
        this.messagePos = new int[] { tileSize[0] * 7, tileSize[0] * 4 };
        this.resultPos = new int[] { tileSize[0] * 4, tileSize[0] * 8 };
        this.titleTextPos = new int[] { tileSize[0] * 3, tileSize[0] * 10 };
        this.subTitlePos = new int[] { tileSize[0] * 2 + (tileSize[0] / 2), tileSize[0] * 8 };
        this.hudPos = new int[] { tileSize[0] * 2 + (tileSize[0] / 2), tileSize[0] * 10 };
        this.scrollRange = new int[] { 0, 5 };
        this.scrollOffset = 0;
        this.velocity = 2;
        this.frameTicks = 5;
        this.backgroundX = 0;
        this.backgroundRightX = 0;
        this.phase = 0;
        this.lives2 = 1;
        this.crossed = false;

        this.direction = (byte) 1;
        this.waitTicks = 0;

        this.speedTable = new int[] {
                20,
                20,
                16
        };
        this.powerLevel = 0;
        this.charging = false;
        this.paceSteps = new int[] {
                3,
                6,
                7
        };

        this.hitFlag = false;

        this.enemyIds = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
        this.sideIds = new byte[] { 12, 13, 14, 15 };
        this.lanesIds = new byte[] { 16, 17, 18, 19, 20, 21, 22, 23, 24, 25 };
        this.ballSize = new int[] { 70, 16 };
        this.paddleSize = new int[] { 30, 16 };
        this.brickSize = new int[] { 70, 16 };
        this.brickStep = brickSize[0] / 4;
        // Wall x limits: 0 + 32 = 32 on the left and the right wall point's x, 32 from the right
        // edge.
        this.bounds = new int[] { columnPositions[0][0] + tileSize[0] * 2, columnPositions[1][0] };
        this.rowOffsets = new int[] { tileSize[1] * 2, tileSize[1] * 3, tileSize[1] * 4, tileSize[1] * 5 };
        this.rowGroups = new int[][] { { 0 }, { 1, 2, 3, 4, 5, 6 }, { 7, 8, 9 }, { 10, 11 } };
        this.touchPoint = null;
        this.throwSteps = (int[][]) null;
        this.stepIndex = (byte) 0;
        this.bounceCount = 0;
        this.stepDirX = (byte) 1;
        this.stepDirY = (byte) -1;
        // Twelve slots: actor 0 plus the eleven blocks.
        this.blockHits = new byte[enemyIds.length + 1];
        this.hitStages = new byte[] { 1, 1, 2 };
        this.maxHits = (byte) 10;
        this.subState = (byte) 0;
        this.introTicks = (byte) 0;
        this.playerCanMove = true;
        this.dropStarted = false;
        this.batLimits = null;

        this.rowCounts = new int[] { 10, 11, 12 };
        // -16 / 2 = -8, so the ship rests 8 pixels left of its column x.
        this.halfOffset = -tileSize[0] / 2;
        this.column = (byte) 0;
        this.rowActive = null;
        this.rowFlags = null;
        this.swayDir = 1;
        this.maxShift = dropPos[0] + tileSize[0] * 3;
        this.swayBounds = new int[] { tileSize[0] * -20, tileSize[0] * 30 };
        this.moveDir = (byte) -1;
        this.descending = false;
        // The ship may drop from 180 to 212; hitBounds below covers only the top 8 pixels of that.
        this.descendBounds = new int[] { shipPos[1], shipPos[1] + tileSize[1] * 2 };
        this.hitBounds = new int[] { shipPos[1], shipPos[1] + tileSize[1] / 2 };
        this.hitRange = new int[] { 0, tileSize[0] * 2 };
        this.lifting = false;
        this.moveTicks = 0;
        this.shooting = false;
        this.timeTable = new int[] { 1300, 1200, 900 };
        this.spawnInterval = 0;
        this.columnHealth = null;
        this.spawnPlan = null;
        this.spawnTimes = (int[][]) null;
        this.spawnTick = null;
        this.killCount = 0;
        this.shotX = null;
        this.spawnIndex = 0;
        this.rowHit = null;
        this.roundCount = (byte) 0;
        this.totalTargets = 0;
        this.bossActive = false;

        this.laneIndex = (byte) 0;
        this.holding = false;
        this.dropSpeeds = new byte[] { 10, 16, 30 };
        this.deliveredCount = 0;
        this.deliverGoals = new int[] { 7, 9, 10 };
        this.pickIndex = (byte) 0;
        this.carrying = false;
        this.jumping = false;
        this.scrollOffsets = null;
        this.fallTicks = 0;
        this.frogSprites = new byte[] { 1, 2 };
        this.frogJumpFrames = new byte[] { 2, 9 };
        this.frogLandFrames = new byte[] { 3, 10 };
        this.frogSplashFrames = new byte[] { 4, 11 };
        this.frogStartFrames = new byte[] { 5, 12 };
        this.frogIdleFrames = new byte[] { 6, 13 };
        this.frogFallFrames = new byte[] { 7, 14 };
        this.frogDeathFrames = new byte[] { 8, 15 };

        this.tileCosts = new int[] {
                4,
                6,
                6,
                6,
                8
        };
        this.tileDrops = new int[] {
                2,
                3,
                3,
                3,
                4
        };
        this.scoreSteps = new int[] {
                50,
                100,
                150,
                200,
                500
        };
        this.dropAmounts = new int[] {
                25,
                20,
                4,
                6,
                0
        };
        this.moveAmounts = new int[] {
                0,
                6,
                8,
                10,
                12
        };

        // Worked aim geometry: isoStep 48 and origin (48 + 8, 272 + 8) = (56, 280), so the first
        // corner lies 48 pixels straight up and the last 48 pixels to the right.
        this.isoStep = tileSize[0] * 3;
        this.boardOrigin = new int[] { stopPos[0] + (tileSize[0] / 2), stopPos[1] + (tileSize[1] / 2) };
        this.boardCorners = new int[][] {
                { boardOrigin[0], boardOrigin[1] - isoStep },
                { boardOrigin[0] + tileSize[0] + (tileSize[0] / 4), boardOrigin[1] - isoStep + (tileSize[0] / 4) },
                { boardOrigin[0] + (isoStep / 2) + tileSize[0] - 8, boardOrigin[1] - (isoStep / 2) - 10 },
                { boardOrigin[0] + isoStep - (tileSize[0] / 4), (boardOrigin[1] - tileSize[0] - (tileSize[0] / 4)) },
                { boardOrigin[0] + isoStep, boardOrigin[1] }
        };

        this.rowHeight = tileSize[1];
        this.colWidth = tileSize[0] * 2;
        this.cellSize = new int[] { tileSize[0], tileSize[1] };
        this.spawnRates = new int[] {
                4,
                3,
                1
        };
        this.cornerIndex = (byte) 0;
        this.cornerStep = (byte) 1;
        this.speedLevel = (byte) 0;
        this.timer = 0;
        this.launched = false;
        this.scrollX = 0;
        this.scrollY = 0;
        this.returning = false;
        this.score = 0;
        this.scoreLabel = null;
        this.showingCount = false;
        this.showingBonusLabel = false;
        this.showingBonus = false;
        this.completeText = null;
        this.epText = null;
        this.thText = null;

        this.levelId = levelId;
        this.variant = variant;
        // Inherited life count; the levels keep their own counters such as lives2 and roundCount.
        this.lives = 1;
    }

    /**
     * Loads the background tiles first and then the level's actors, raising the inherited
     * loadProgress to 100 in steps along the way.
     */
    public final void enter() {
        super.enter();

        this.progress = 20;
        loadBackgrounds();
        this.progress = 40;
        this.progress = 60;
        createActors();
        this.progress = 80;
        this.progress = 100;
    }

    // loads the tile map of the level and builds its backgrounds
    private void loadBackgrounds() {

        // Reads the resource "GTA" plus the inherited levelIndex, decodes it and uses the first
        // stage; levels 4, 5 and 7 draw with the "0400" tiles, 8 with "0700" and 9 with "0800".
        switch (levelId) {

            case 4: {
                // Level 4 needs two layers, taken from the first two entries of the first decoded
                // stage.
                int[][][] blocks = AppContext.decodeStages(((AppContext) canvas).readResource("GTA" + levelIndex))[0];
                tileMap = blocks[0];
                background = new ScrollingBackground((AppContext) canvas, this, "0400", tileSize[0], tileSize[1], tileMap);
                tileMap = blocks[1];
                backgroundRight = new ScrollingBackground((AppContext) canvas, this, "0400", tileSize[0], tileSize[1], tileMap);
                // Drops every row reference of the decoded stage once both backgrounds are built.
                for (int idx = 0; idx < blocks.length; idx++) {
                    for (int jdx = 0; jdx < blocks[idx].length; jdx++) {
                        blocks[idx][jdx] = (int[]) null;
                    }
                    blocks[idx] = (int[][]) null;
                }
                break;
            }

            case 5: {
                tileMap = AppContext.decodeStages(((AppContext) canvas).readResource("GTA" + levelIndex))[0][0];
                background = new ScrollingBackground((AppContext) canvas, this, "0400", tileSize[0], tileSize[1], tileMap);
                break;
            }

            case 7: {
                tileMap = AppContext.decodeStages(((AppContext) canvas).readResource("GTA" + levelIndex))[0][0];
                background = new ScrollingBackground((AppContext) canvas, this, "0400", tileSize[0], tileSize[1], tileMap);
                break;
            }

            case 8: {
                tileMap = AppContext.decodeStages(((AppContext) canvas).readResource("GTA" + levelIndex))[0][0];
                background = new ScrollingBackground((AppContext) canvas, this, "0700", tileSize[0], tileSize[1], tileMap);
                break;
            }

            case 9: {
                tileMap = AppContext.decodeStages(((AppContext) canvas).readResource("GTA" + levelIndex))[0][0];
                background = new ScrollingBackground((AppContext) canvas, this, "0800", tileSize[0], tileSize[1], tileMap);
                break;
            }

            default:
                break;
        }
        tileMap = (int[][]) null;
    }

    // creates the actors, sprites and start state of the level
    private void createActors() {

        // Each branch puts the counters its level reads back to their start values and creates its
        // actor and sprite arrays with their positions.
        switch (levelId) {

            case 4: {
                // Level 4 actors: 0 at goalPos, 1 the runner, 2 and 3 two forms at playerStart of
                // which one is visible at a time, 4 the piece that moves between rightEdgePos and
                // the runner, 5 the icon beside the lives2 counter.
                frameCount = -1L;
                velocity = -10;
                stage = 4;
                phase = 5;
                setAnimation((byte) 31);
                hitFlag = false;
                powerLevel = 50;
                charging = false;
                lives2 = 4;
                crossed = false;
                waitTicks = 0;
                // Slots are filled out of order; all six must be non-null because onUpdate updates
                // every entry.
                actors = new AnimatedSprite[6];
                actors[2] = new AnimatedSprite("0401", (byte) 0, (byte) 0, true);
                actors[3] = new AnimatedSprite("0402", (byte) 1, (byte) 0, false);
                actors[3].visible = false;
                actors[1] = new AnimatedSprite("0403", (byte) 0, (byte) 0, false);
                actors[0] = new AnimatedSprite("0404", (byte) 0, (byte) 0, false);
                actors[4] = new AnimatedSprite("0001", (byte) 0, (byte) 0, false);
                actors[5] = new AnimatedSprite("0403", (byte) 9, (byte) 0, false);

                actorPositions = new int[][] {
                    {goalPos[0], goalPos[1]},
                    {playerRightLimit[0] - (tileSize[0] * 2), playerRightLimit[1]},
                    {playerStart[0], playerStart[1]}, {playerStart[0], playerStart[1]},
                    {playerRightLimit[0] - (tileSize[0] * 3), rightEdgePos[1]},
                    {sideEdgePos[0], sideEdgePos[1]}
                };

                sprites = new BitmapFont[5];
                sprites[0] = ((AppContext) canvas).loadSpriteSimple("0410");
                sprites[1] = ((AppContext) canvas).loadSpriteSimple("0411");
                sprites[2] = ((AppContext) canvas).loadSprite("0412", 6, 1);
                sprites[3] = ((AppContext) canvas).loadSprite("0413", 2, 1);
                sprites[4] = ((AppContext) canvas).loadSpriteSimple("0414");

                spritePositions = new int[][] {
                    { lowerEdgePos[0], lowerEdgePos[1] },
                    { 0, 0 }, { barBounds[0], barBounds[1] }, { barBounds[0], barBounds[1] }, { barBounds[0], barBounds[1] }
                };

                // Passes x (canvas width - 22) / 2 and y 96 to the inherited setPosition before
                // the inherited createOverlay.
                setPosition((canvas.getWidth() - 22) / 2, tileSize[1] * 6);
                createOverlay();
                break;
            }

            case 5: {
                playerCanMove = true;
                dropStarted = false;
                subState = 0;
                introTicks = 0;
                bounceCount = 0;
                touchPoint = new int[2];
                // 31 actor slots: 0 top target, 1 to 11 blocks, 12 to 15 intro pieces, 16 to 25
                // lanes, 26 ball, 27 intro bat, 28 bat, 29 a fixed piece at coinPos, 30 the piece
                // shown where the ball leaves the top.
                actors = new AnimatedSprite[31];
                actors[0] = new AnimatedSprite("0502", (byte) 9, (byte) 0, true);
                // Each block gets anim 3 or 5 by a coin flip; the intro later plays a reveal of 4
                // or 6.
                for (int idx = 0; idx < enemyIds.length; idx++) {
                    if (Math.abs(random.nextInt() % 2) == 0) {
                        actors[enemyIds[idx]] = new AnimatedSprite("0501", (byte) 3, (byte) 1, true);
                    } else {
                        actors[enemyIds[idx]] = new AnimatedSprite("0501", (byte) 5, (byte) 1, true);
                    }
                    actors[enemyIds[idx]].reset();
                    actors[enemyIds[idx]].visible = false;
                }
                for (int idx = 0; idx < sideIds.length; idx++) {
                    actors[sideIds[idx]] = new AnimatedSprite("0502", (byte) 5, (byte) 1, false);
                    actors[sideIds[idx]].visible = false;
                }
                if (lanesIds != null) {
                    for (int idx = 0; idx < lanesIds.length; idx++) {
                        actors[lanesIds[idx]] = new AnimatedSprite("0502", (byte) 1, (byte) 1, true);
                        actors[lanesIds[idx]].visible = false;
                    }
                }
                actors[28] = new AnimatedSprite("0501", (byte) 9, (byte) 1, true);
                actors[28].reset();
                actors[28].visible = false;
                actors[27] = new AnimatedSprite("0502", (byte) 0, (byte) 1, true);
                actors[27].reset();
                // ball
                actors[26] = new AnimatedSprite("0001", (byte) 0, (byte) 0, false);
                actors[26].reset();
                actors[29] = new AnimatedSprite("0511", (byte) 0, (byte) 1, true);
                actors[30] = new AnimatedSprite("0001", (byte) 2, (byte) 0, false);
                actors[30].visible = false;

                // One position per actor slot in the same order; 27 and 28 share bottomPos, 26 and
                // 30 share exitPos.
                actorPositions = new int[][] {
                    { topPos[0], topPos[1] }, { blockPositions[0][0], blockPositions[0][1] },
                    { blockPositions[1][0], blockPositions[1][1] }, { blockPositions[2][0], blockPositions[2][1] },
                    { blockPositions[3][0], blockPositions[3][1] }, { blockPositions[4][0], blockPositions[4][1] },
                    { blockPositions[5][0], blockPositions[5][1] }, { blockPositions[6][0], blockPositions[6][1] },
                    { blockPositions[7][0], blockPositions[7][1] }, { blockPositions[8][0], blockPositions[8][1] },
                    { blockPositions[9][0], blockPositions[9][1] }, { blockPositions[10][0], blockPositions[10][1] },
                    { gatePositions[0][0], gatePositions[0][1] }, { gatePositions[1][0], gatePositions[1][1] },
                    { gatePositions[2][0], gatePositions[2][1] }, { gatePositions[3][0], gatePositions[3][1] },
                    { columnPositions[0][0], columnPositions[0][1] }, { columnPositions[1][0], columnPositions[1][1] },
                    { columnPositions[2][0], columnPositions[2][1] }, { columnPositions[3][0], columnPositions[3][1] },
                    { columnPositions[4][0], columnPositions[4][1] }, { columnPositions[5][0], columnPositions[5][1] },
                    { columnPositions[6][0], columnPositions[6][1] }, { columnPositions[7][0], columnPositions[7][1] },
                    { columnPositions[8][0], columnPositions[8][1] }, { columnPositions[9][0], columnPositions[9][1] },
                    { exitPos[0], exitPos[1] }, { bottomPos[0], bottomPos[1] }, { bottomPos[0], bottomPos[1] }, { coinPos[0], coinPos[1] }, { exitPos[0], exitPos[1] }};
                // Actor 29 is placed once here because paintBackground draws it without copying
                // its position.
                actors[29].posX = actorPositions[29][0];
                actors[29].posY = actorPositions[29][1];
                // Example for variant 0: slot 0 gets 10, slots 1 to 6 get 1 and slots 7 to 11 get
                // -10, so those five blocks start as gone and updateBlocks hides them without
                // scoring; other variants give all eleven blocks hitStages[variant].
                for (int idx = 0; idx < blockHits.length; idx++) {
                    if (idx == 0)
                        blockHits[idx] = maxHits;
                    else if (variant == 0) {
                        if (idx < blockHits.length - 5)
                            blockHits[idx] = hitStages[variant];
                        else
                            blockHits[idx] = -10;
                    }
                    else {
                        blockHits[idx] = hitStages[variant];
                    }
                }
                // The ball's centre is taken now so the launch zone test in handleKey has a value
                // before the first frame.
                touchPoint[0] = actorPositions[26][0] + actors[26].getWidth() / 2;
                touchPoint[1] = actorPositions[26][1] + actors[26].getHeight() / 2;
                // Rows are launch zones 0 to 3; each gives the ball's x and y speed.
                throwSteps = new int[][] {
                    {7, 1},
                    {5, 7},
                    {5, 7},
                    {7, 1}
                };
                // Bat x limits: 32 from the left, and the canvas width less the bat width and 32
                // on the right.
                batLimits = new int[] {
                    tileSize[0] * 2,
                    canvas.getWidth() - actors[28].getWidth() - (tileSize[0] * 2)
                };
                // The inherited countdown waits until the intro ends in onUpdate or restartLevel.
                countdown.stop();
                break;
            }

            case 7: {
                frameCount = -1L;
                cornerIndex = 0;
                speedLevel = 2;
                cornerStep = 1;
                showingCount = false;
                showingBonusLabel = false;
                showingBonus = false;
                launched = false;
                returning = false;
                scrollY = 0;
                stage = 0;
                // Level 7 actors: 0 the thrower, 1 to 9 the scrolling tiles, 10 the ball, 11 a
                // piece that scrolls with the tiles until it reaches jumpPos.
                actors = new AnimatedSprite[12];
                actors[0] = new AnimatedSprite("0402", (byte) 10, (byte) 0, true);
                for (int idx = 1; idx < 10; idx++) {
                    actors[idx] = new AnimatedSprite("1101", (byte) 0, (byte) 0, false);
                }
                actors[10] = new AnimatedSprite("0001", (byte) 0, (byte) 0, false);
                actors[10].reset();
                actors[11] = new AnimatedSprite("1101", (byte) 4, (byte) 1, false);
                actorPositions = new int[12][2];

                actorPositions[0][0] = startPos[0];
                actorPositions[0][1] = startPos[1];

                // Tiles lie on a diagonal, each 32 pixels right of and 16 above the last; onUpdate
                // keeps this chain nine tiles long by wrapping.
                for (int idx = 1; idx < 10; idx++) {
                    actorPositions[idx][0] = scoreTextPos[0] + colWidth * (idx - 1);
                    actorPositions[idx][1] = scoreTextPos[1] - rowHeight * (idx - 1);
                }

                actorPositions[10][0] = stopPos[0];
                actorPositions[10][1] = stopPos[1];

                actorPositions[11][0] = floorPos[0];
                actorPositions[11][1] = floorPos[1];
                sprites = new BitmapFont[2];
                sprites[0] = ((AppContext) canvas).loadSpriteSimple("1111");
                sprites[1] = ((AppContext) canvas).loadSprite("1112", 5, 1);
                // sprites[1] has no stored position because paintBackground places it on the aim
                // line.
                spritePositions = new int[][] {
                    { boardCorners[0][0], boardCorners[0][1] }, new int[0]
                };
                scoreLabel = ((AppContext) canvas).getLocalizedText("COM");
                completeText = ((AppContext) canvas).getLocalizedText("COMPLETED");
                epText = ((AppContext) canvas).getLocalizedText("EP");
                thText = ((AppContext) canvas).getLocalizedText("TH");
                // Passes the negated inherited bonus to addScore as the level starts.
                addScore(-bonus);
                break;
            }

            case 8: {
                frameCount = -1L;
                // e.g. variant 2: 900 / 12 = 75 frames per row.
                spawnInterval = timeTable[variant] / rowCounts[variant];
                moveTicks = 0;
                spawnIndex = 0;
                swayDir = 1;
                roundCount = 0;
                descending = false;
                bossActive = false;
                totalTargets = 4;
                spawnPlan = new int[rowCounts[variant]][4];
                // Piece count per spawn row: idx marks where the count next grows and jdx is the
                // count. For 12 rows this gives 1,1,1, 2,2,2,2, 3,3,3, 4,4; it stays at most 4 for
                // every entry of rowCounts, as placeRandom needs with four slots.
                int idx = 3, jdx = 1;
                for (int kdx = 0; kdx < rowCounts[variant]; kdx++) {
                    if (kdx < idx) {
                        placeRandom(spawnPlan[kdx], jdx, (byte) 2);
                        continue;
                    }
                    jdx++;
                    idx += 6 - jdx;
                    placeRandom(spawnPlan[kdx], jdx, (byte) 2);
                }
                spawnTimes = new int[rowCounts[variant]][4];
                for (int kdx = 0; kdx < rowCounts[variant]; kdx++) {
                    for (int ldx = 0; ldx < 4; ldx++)
                        spawnTimes[kdx][ldx] = randomInt(4);
                }
                // All per-column arrays have four entries, one per grid column.
                columnHealth = new int[4];
                shotX = new int[4];
                rowActive = new boolean[4];
                rowFlags = new boolean[4];
                rowHit = new boolean[4];
                spawnTick = new int[rowCounts[variant]];
                for (int kdx = 0; kdx < columnHealth.length; kdx++) {
                    columnHealth[kdx] = 1;
                }
                for (int kdx = 0; kdx < shotX.length; kdx++) {
                    shotX[kdx] = dropPos[0];
                }
                for (int kdx = 0; kdx < rowActive.length; kdx++) {
                    rowActive[kdx] = false;
                }
                for (int kdx = 0; kdx < rowFlags.length; kdx++) {
                    rowFlags[kdx] = false;
                }
                for (int kdx = 0; kdx < rowHit.length; kdx++) {
                    rowHit[kdx] = false;
                }
                // The first row comes at a random frame below spawnInterval and each later one 50
                // to spawnInterval - 1 frames after the previous, e.g. gaps of 50 to 129 for 130;
                // spawnInterval must exceed 50 or randomInt gets a bound of zero or less.
                for (int kdx = 0; kdx < spawnTick.length; kdx++) {
                    if (kdx == 0)
                        spawnTick[kdx] = randomInt(spawnInterval);
                    else {
                        spawnTick[kdx] = spawnTick[kdx - 1] + 50 + randomInt(spawnInterval - 50);
                    }
                }
                // 45 slots: 0 to 3 falling pieces, 4 to 9 pieces at upperRowPos, 10 to 29 the
                // 5-by-4 stack grid, 30 to 33 per-column shot effects, 34 at cannonPos, 35 and 36
                // at lowerRowPos, 37 the patroller, 38 the ship, 39 its alternate form, 40 at
                // rightWallPos, 41 to 43 the shot, 44 the off-screen marker.
                actors = new AnimatedSprite[45];
                for (int kdx = 0; kdx < 10; kdx++) {
                    actors[kdx] = new AnimatedSprite("0701", (byte) 4, (byte) 0, false);
                }

                // Replaces slots 4 to 9 created by the loop before.
                for (int kdx = 4; kdx < 10; kdx++) {
                    actors[kdx] = new AnimatedSprite("0702", (byte) 3, (byte) 1, false);
                }

                // Grid slot 10 + 4 * row + column; rows 0 to 3 start hidden and row 4 (slots 26 to
                // 29) starts visible with anim 9, matching a columnHealth of 1.
                for (int kdx = 10; kdx < 30; kdx++) {
                    actors[kdx] = new AnimatedSprite("0701", (byte) 4, (byte) 0, false);
                    if (kdx < 26)
                        actors[kdx].visible = false;
                    else {
                        actors[kdx].play((byte) 9, (byte) 0, (byte) 0);
                    }
                }

                for (int kdx = 30; kdx < 34; kdx++) {
                    actors[kdx] = new AnimatedSprite("0701", (byte) 8, (byte) 0, false);
                    actors[kdx].visible = false;
                }

                actors[34] = new AnimatedSprite("0702", (byte) 8, (byte) 1, false);
                for (int kdx = 35; kdx < 37; kdx++) {
                    actors[kdx] = new AnimatedSprite("0702", (byte) 2, (byte) 1, false);
                }
                actors[37] = new AnimatedSprite("0701", (byte) 0, (byte) 0, true);
                actors[38] = new AnimatedSprite("0703", (byte) 5, (byte) 0, true);
                actors[39] = new AnimatedSprite("0702", (byte) 1, (byte) 1, true);
                actors[39].visible = false;
                actors[40] = new AnimatedSprite("0701", (byte) 11, (byte) 1, false);
                actors[41] = new AnimatedSprite("0702", (byte) 4, (byte) 1, false);
                actors[42] = new AnimatedSprite("0702", (byte) 6, (byte) 1, false);
                actors[43] = new AnimatedSprite("0702", (byte) 7, (byte) 1, false);
                actors[44] = new AnimatedSprite("0000", (byte) 26, (byte) 0, true, true);
                actors[44].visible = false;

                // Slots 4 to 9 get a grid x here but are moved to upperRowPos just after.
                actorPositions = new int[45][2];
                for (int kdx = 0; kdx < 10; kdx++) {
                    actorPositions[kdx][0] = gridBounds[0] + ((gridBounds[2] * kdx) / 4);
                    actorPositions[kdx][1] = tileSize[1] * -5;
                }
                for (int kdx = 4; kdx < 10; kdx++) {
                    actorPositions[kdx][0] = upperRowPos[kdx - 4][0];
                    actorPositions[kdx][1] = upperRowPos[kdx - 4][1];
                }
                // Grid cell (row r, column c) for slot 10 + 4r + c sits at x 44 + 40c, y 32 + 32r.
                for (int kdx = 10; kdx < 30; kdx++) {
                    actorPositions[kdx][0] = gridBounds[0] + ((gridBounds[2] * ((kdx - 10) % 4)) / 4);
                    actorPositions[kdx][1] = gridBounds[1] + ((gridBounds[3] * ((kdx - 10) / 4)) / 5);
                }
                for (int kdx = 30; kdx < 34; kdx++) {
                    actorPositions[kdx][0] = gridBounds[0] + ((gridBounds[2] * ((kdx - 30) % 4)) / 4);
                    actorPositions[kdx][1] = gridBounds[1] + ((gridBounds[3] * 4) / 5) + (tileSize[1] /
                            4);
                }
                actorPositions[34][0] = cannonPos[0];
                actorPositions[34][1] = cannonPos[1];
                for (int kdx = 35; kdx < 37; kdx++) {
                    actorPositions[kdx][0] = lowerRowPos[kdx - 35][0];
                    actorPositions[kdx][1] = lowerRowPos[kdx - 35][1];
                }
                actorPositions[37][0] = wallPos[0];
                actorPositions[37][1] = wallPos[1];
                actorPositions[38][0] = shipPos[0];
                actorPositions[38][1] = shipPos[1];
                actorPositions[39][0] = shipPos[0];
                actorPositions[39][1] = shipPos[1];
                actorPositions[40][0] = rightWallPos[0];
                actorPositions[40][1] = rightWallPos[1];
                actorPositions[41][0] = turretPos[0];
                actorPositions[41][1] = turretPos[1];
                actorPositions[42][0] = bonusPos[0];
                actorPositions[42][1] = bonusPos[1];
                actorPositions[43][0] = dropPos[0];
                actorPositions[43][1] = dropPos[1];
                actorPositions[44][0] = sidePos[1][0];
                actorPositions[44][1] = sidePos[1][1];
                sprites = new BitmapFont[2];
                sprites[0] = ((AppContext) canvas).loadSpriteSimple("0816");
                sprites[1] = ((AppContext) canvas).loadSprite("0711", 1, 2);
                spritePositions = new int[][] {
                    { spawnPos[0], spawnPos[1] },
                    { cannonPos[0], cannonPos[1] }
                };
                // Starts from the 4 initial pieces and adds one per planned spawn; e.g. 10 rows
                // plan 1+1+1+2+2+2+2+3+3+3 = 20, giving 24.
                for (int kdx = 0; kdx < spawnPlan.length; kdx++) {
                    for (int ldx = 0; ldx < spawnPlan[kdx].length; ldx++) {
                        if (spawnPlan[kdx][ldx] != -1)
                            totalTargets++;
                    }
                }
                break;
            }

            case 9: {
                stage = 0;
                holding = false;
                dropping = false;
                delivering = false;
                carrying = false;
                jumping = false;
                deliveredCount = 0;
                dropTicks = 0;
                scrollOffsets = new int[] { 0, 0 };
                // Random lane 0 or 1 picks actor 2's frame set.
                laneIndex = (byte) randomInt(2);
                setAnimation((byte) 37);
                setPosition((canvas.getWidth() - 22) / 2 - (tileSize[0] * 2),
                        canvas.getHeight() - tileSize[0] * 6);
                // Level 9 actors: 0 the player, 1 a piece at batPos, 2 the frog walking in from
                // the left.
                actors = new AnimatedSprite[3];
                actors[0] = new AnimatedSprite("0802", (byte) 10, (byte) 0, true);
                actors[1] = new AnimatedSprite("0801", (byte) 20, (byte) 0, false);
                actors[2] = new AnimatedSprite("0801", frogIdleFrames[laneIndex], (byte) 0, true);
                actorPositions = new int[][] {
                    { titlePos[0], titlePos[1] },
                    { batPos[0], batPos[1] },
                    { leftStartPos[0], leftStartPos[1] }
                };
                // sprites 1 and 2 are the two drop pictures named by frogSprites; sprite 3 is the
                // icon beside the deliveries counter.
                sprites = new BitmapFont[4];
                sprites[0] = ((AppContext) canvas).loadSprite("0811", 1, 1);
                sprites[1] = ((AppContext) canvas).loadSprite("0812", 1, 2);
                sprites[2] = ((AppContext) canvas).loadSprite("0813", 1, 2);
                sprites[3] = ((AppContext) canvas).loadSpriteSimple("0816");
                spritePositions = new int[][] {
                    { fishPos[0], fishPos[1] },
                    new int[0],
                    new int[0],
                    new int[0]
                };
                break;
            }

            default:
                break;
        }
    }

    /**
     * Releases sprites and actors together with their position arrays, then the per-level arrays
     * of the current levelId, and requests garbage collection. Any exception ends the method early
     * and is not rethrown, so steps after the failing one do not run.
     */
    public final void dispose() {
        try {
            super.dispose();
            this.random = null;
            this.background = null;
            this.backgroundRight = null;
            if (sprites != null) {
                for (int idx = 0; idx < sprites.length; idx++) {
                    if (sprites[idx] != null) {
                        sprites[idx].dispose();
                        sprites[idx] = null;
                        spritePositions[idx] = (int[]) null;
                    }
                }
                sprites = null;
                spritePositions = (int[][]) null;
            }

            if (actors != null) {
                for (int idx = 0; idx < actors.length; idx++) {
                    if (actors[idx] != null) {
                        actors[idx].release();
                        actors[idx] = null;
                        actorPositions[idx] = (int[]) null;
                    }
                }
                actors = null;
                actorPositions = (int[][]) null;
            }
            // Static release on AnimatedSprite, called after every actor's own release.
            AnimatedSprite.releaseAll();

            if (this.tileMap != null) {
                this.tileMap = (int[][]) null;
            }
            if (this.background != null) {
                this.background = null;
            }

            if (this.backgroundRight != null) {
                this.backgroundRight = null;
            }
            switch (levelId) {
                case 5: {
                    this.touchPoint = (int[]) null;
                    this.throwSteps = (int[][]) null;
                    this.blockHits = (byte[]) null;
                    this.batLimits = null;
                    break;
                }

                case 7: {
                    this.scoreLabel = null;
                    this.completeText = null;
                    this.epText = null;
                    this.thText = null;
                    break;
                }

                case 8: {
                    if (rowActive != null)
                        rowActive = null;
                    if (rowFlags != null)
                        rowFlags = null;
                    this.columnHealth = (int[]) null;
                    if (spawnPlan != null) {
                        for (int idx = 0; idx < spawnPlan.length; idx++) {
                            spawnPlan[idx] = (int[]) null;
                        }
                        spawnPlan = (int[][]) null;
                    }
                    this.spawnTimes = (int[][]) null;
                    this.spawnTick = (int[]) null;
                    this.shotX = (int[]) null;
                    this.rowHit = (boolean[]) null;
                    break;
                }

                case 9: {
                    this.scrollOffsets = (int[]) null;
                    break;
                }

                default:
                    break;
            }
            System.gc();
        } catch (Exception ex) {
            return;
        }
    }

    public final void finishTimer() {
        super.finishTimer();
    }

    public final void playMidi() {
        super.playMidi();
    }

    /**
     * Reacts to a key press, given as a key code in keys[0], only while the inherited
     * isTimerRunning is true; other entries of keys are not read.
     */
    public final void handleKey(int[] keys) {
        super.handleKey(keys);

        if (isTimerRunning()) {
            switch (levelId) {
                // Level 7: the first key -5 press ends aiming and starts the power cycle in stage
                // 3; the next starts the throw, and onUpdate waits for frame 1 of anim 11 to
                // release the ball.
                case 7: {
                    switch (stage) {
                        case 0: {
                            if (keys[0] == -5) {
                                stage = 3;
                            }
                            break;
                        }
                        case 3: {
                            if (keys[0] == -5) {
                                launched = true;
                                actors[0].play((byte) 11, (byte) 0, (byte) 1);
                            }
                            break;
                        }
                    }
                    break;
                }

                case 4: {
                    // Keys act only in play after 30 frames, when the countdown also starts; keys
                    // -1 and -2 are consumed without effect.
                    if (stage == 4 && frameCount >= 30L) {
                        if (keys[0] == -1) {
                            return;
                        }

                        if (keys[0] == -2) {
                            return;
                        }

                        // Key -3 raises the boost up to 5 with a sound; key -4 lowers it down to
                        // 0.
                        if (keys[0] == -3) {
                            if (scrollOffset < scrollRange[1]) {
                                scrollOffset++;
                                playSound("02.wav", false);
                            }
                            break;
                        }

                        if (keys[0] == -4) {
                            if (scrollOffset > scrollRange[0]) {
                                scrollOffset--;
                            }
                            break;
                        }

                        // Example with the 80-pixel bar and variant 0 window 20: the marker pixel
                        // 80 * powerLevel / 100 must lie strictly between 30 and 50; powerLevel 50
                        // gives 40 and stage 1, powerLevel 30 gives 24 and stage 2. A press while
                        // not charging always gives stage 2.
                        if (keys[0] == -5) {
                            if (charging) {
                                if (!hitFlag)
                                    hitFlag = true;
                                if (((barBounds[2] * powerLevel) / 100 > (barBounds[2] - speedTable[variant]) / 2)
                                        && (((barBounds[2] * powerLevel) / 100 < (barBounds[2] - speedTable[variant]) / 2 + speedTable[variant]))) {
                                    stage = 1;
                                    setAnimation((byte) 39);
                                } else {
                                    stage = 2;
                                    setAnimation((byte) 39);
                                }
                            } else {
                                stage = 2;
                                setAnimation((byte) 39);
                            }
                        }
                    }

                    break;
                }

                case 5: {
                    // Level 5 bat input: in subState 4 keys only turn the bat or launch the ball;
                    // in subState 5 they turn it while steering is allowed.
                    switch (subState) {
                        case 4: {
                            if (keys[0] == -3) {
                                actors[28].play((byte) 10, (byte) 0, (byte) 0);
                                actors[28].play();
                            }
                            else if (keys[0] == -4) {
                                actors[28].play((byte) 12, (byte) 0, (byte) 0);
                                actors[28].play();
                            }
                            else if (keys[0] == -5) {
                                // launch the ball from the part of the bat it lies on
                                for (int idx = 1; idx <= 4; idx++) {
                                    // Zone i covers (x - 20 + 17(i - 1), x - 20 + 17i] for bat x;
                                    // with x 100 the zones are (80, 97], (97, 114], (114, 131] and
                                    // (131, 148]. A ball centre of 120 lies in zone 3, so it
                                    // leaves to the right at zone speed {5, 7}.
                                    if (touchPoint[0] > (actorPositions[28][0] + 15 - (brickSize[0] / 2) + (brickStep * (idx - 1)))
                                            && touchPoint[0] <= (actorPositions[28][0] + 15 - (brickSize[0] / 2) + (brickStep * idx))) {
                                        if (idx == 1 || idx == 2) {
                                            actors[28].play((byte) 9, (byte) 0, (byte) 1);
                                            stepDirX = -1;
                                        }
                                        else if (idx == 3 || idx == 4) {
                                            actors[28].play((byte) 11, (byte) 0, (byte) 1);
                                            stepDirX = 1;
                                        }
                                        stepIndex = (byte) (idx - 1);
                                        stepDirY = -1;
                                        actors[26].play();
                                        subState = 5;
                                        return;
                                    }
                                }
                                // Ball outside every zone: the bat only turns toward it and the
                                // ball stays put.
                                if (actorPositions[28][0] + (actors[28].getWidth() / 2) > touchPoint[0])
                                    actors[28].play((byte) 9, (byte) 0, (byte) 2);
                                else
                                    actors[28].play((byte) 11, (byte) 0, (byte) 2);
                                actors[28].play();
                            }
                            break;
                        }
                        // Turning is suppressed while the bat plays its reaction animations 19 and
                        // 20.
                        case 5: {
                            if (playerCanMove) {
                                if (keys[0] == -3) {
                                    if (actors[28].sequence != 19 && actors[28].sequence != 20) {
                                        actors[28].play((byte) 10, (byte) 1, (byte) 0);
                                    }
                                }
                                else if (keys[0] == -4) {
                                    if (actors[28].sequence != 19 && actors[28].sequence != 20) {
                                        actors[28].play((byte) 12, (byte) 1, (byte) 0);
                                    }
                                }
                            }
                            break;
                        }
                    }
                    break;
                }

                case 9: {
                    // Level 9 stage 1: the key alternates between starting a hold and ending it
                    // back to waiting.
                    switch (stage) {
                        case 1: {
                            if (keys[0] == -5) {
                                if (!holding) {
                                    if (actors[0].sequence != 0 && actors[0].sequence != 6 && actors[0].sequence != 5) {
                                        actors[0].play((byte) 0, (byte) 0, (byte) 1);
                                    }

                                    holding = true;
                                    carrying = false;
                                } else {
                                    holding = false;
                                    carrying = true;
                                }
                            }
                            break;
                        }
                    }
                    break;
                }

                case 8: {
                    switch (stage) {
                        case 0: {
                            // Column changes are accepted only when the ship sits exactly at its
                            // current column's rest x with no shot in flight, so each move
                            // finishes before the next one starts.
                            if (keys[0] == -3) {
                                // move left
                                if ((actorPositions[38][0] == gridBounds[0] + ((gridBounds[2] * column) / 4) + halfOffset)
                                        && (column > 0) && !shooting) {
                                    column--;
                                }
                            }
                            else if (keys[0] == -4) {
                                // move right
                                if ((actorPositions[38][0] == gridBounds[0] + ((gridBounds[2] * column) / 4) + halfOffset)
                                        && (column < 3) && !shooting) {
                                    column++;
                                }
                            }
                            else if (keys[0] == -2) {
                                // Lowers the ship 7 pixels at once; moveUp brings it back up after
                                // the key is released.
                                if (!shooting) {
                                    descending = true;
                                    lifting = true;
                                    actorPositions[38][1] += 7;
                                    if (actors[38].sequence != 1) {
                                        actors[38].play((byte) 1, (byte) 0, (byte) 0);
                                    }
                                }
                            }
                            else if (keys[0] == -5) {
                                // A shot starts only from rest: at the column x, at resting y, and
                                // with at least one piece in the column.
                                if ((actorPositions[38][0] == gridBounds[0] + ((gridBounds[2] * column) / 4) + halfOffset)
                                        && (actorPositions[38][1] == shipPos[1])
                                        && (columnHealth[column] > 0)) {
                                    shooting = true;
                                    actors[38].play((byte) 2, (byte) 0, (byte) 0);
                                }
                            }
                            break;
                        }
                    }
                    break;
                }

                default:
                    break;

            }
        }

    }

    /**
     * Undoes the effect of held keys while the timer runs, for levels 5 and 8.
     */
    public final void handleRelease(int[] keys) {
        super.handleRelease(keys);

        if (isTimerRunning()) {
            super.handleRelease(keys);
            switch (levelId) {
                case 5: {
                    switch (subState) {
                        case 4: {
                            // Key -3 release settles the bat to anim 17 or 18 by which side of the
                            // ball its middle is; key -4 release compares its left edge instead.
                            if (keys[0] == -3) {
                                if (actorPositions[28][0] + (actors[28].getWidth() / 2) > touchPoint[0]) {
                                    actors[28].play((byte) 17, (byte) 0, (byte) 2);
                                } else {
                                    actors[28].play((byte) 18, (byte) 0, (byte) 2);
                                }
                                actors[28].reset();
                            } else if (keys[0] == -4) {
                                if (actorPositions[28][0] > touchPoint[0])
                                    actors[28].play((byte) 17, (byte) 0, (byte) 2);
                                else {
                                    actors[28].play((byte) 18, (byte) 0, (byte) 2);
                                }
                                actors[28].reset();
                            } else if (keys[0] == -5) {
                            }
                            break;
                        }
                        // Back to the idle facing once a steering key is released.
                        case 5: {
                            if (playerCanMove) {
                                if (keys[0] == -3) {
                                    actors[28].play((byte) 17, (byte) 0, (byte) 2);
                                } else if (keys[0] == -4) {
                                    actors[28].play((byte) 18, (byte) 0, (byte) 2);
                                }
                            }
                            break;
                        }
                    }
                    break;
                }

                case 8: {
                    switch (stage) {

                        case 0: {
                            // Releasing -5 at rest ends the shot: the head returns to dropPos x
                            // and the ship to anim 5. Releasing -2 clears lifting so moveUp can
                            // raise the ship.
                            if (keys[0] == -5) {
                                if ((actorPositions[38][0] == gridBounds[0] + ((gridBounds[2] * column) / 4) + halfOffset)
                                        && (actorPositions[38][1] == shipPos[1])
                                        && (columnHealth[column] > 0)) {
                                    shooting = false;
                                    shotX[column] = dropPos[0];
                                    actors[38].play((byte) 5, (byte) 0, (byte) 0);
                                }
                            }

                            else if (keys[0] == -2) {
                                // 착지
                                lifting = false;
                            }

                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Handles keys per call while the timer runs: level 5 moves the bat 7 pixels and level 8
     * lowers the ship 7 pixels.
     */
    public final void handlePress(int[] keys) {
        super.handlePress(keys);

        if (isTimerRunning()) {
            switch (levelId) {
                case 5: {
                    switch (subState) {
                        case 4: { // 바 움직임

                            // The bat steps 7 pixels while still inside batLimits,
                            // so it can stop up to 6 pixels beyond a limit.
                            if (keys[0] == -3) {
                                if (actorPositions[28][0] > batLimits[0]) {
                                    actorPositions[28][0] -= 7;
                                    actorPositions[27][0] -= 7;
                                    if (actors[28].sequence != 10) {
                                        actors[28].play((byte) 10, (byte) 1, (byte) 0);
                                        actors[28].play();
                                    }

                                }
                            } else if (keys[0] == -4) {
                                if (actorPositions[28][0] < batLimits[1]) {
                                    actorPositions[28][0] += 7;
                                    actorPositions[27][0] -= 7;
                                    if (actors[28].sequence != 12 && actors[28].sequence != 9) {
                                        actors[28].play((byte) 12, (byte) 1, (byte) 0);
                                        actors[28].play();
                                    }

                                }
                            } else if (keys[0] == -5) {

                            }
                            break;
                        }

                        // The same steering during play, blocked while playerCanMove is false
                        // after a bat hit.
                        case 5: {
                            if (playerCanMove) {
                                if (keys[0] == -3) {
                                    if (actorPositions[28][0] > batLimits[0]) {
                                        actorPositions[28][0] -= 7;
                                        actorPositions[27][0] -= 7;
                                        if (actors[28].sequence != 10 && actors[28].sequence != 19 && actors[28].sequence != 20) {
                                            actors[28].play((byte) 10, (byte) 0, (byte) 0);
                                            actors[28].play();
                                        }
                                    }
                                } else if (keys[0] == -4) {
                                    if (actorPositions[28][0] < batLimits[1]) {
                                        actorPositions[28][0] += 7;
                                        actorPositions[27][0] -= 7;
                                        if (actors[28].sequence != 12 && actors[28].sequence != 19 && actors[28].sequence != 20) {
                                            actors[28].play((byte) 12, (byte) 0, (byte) 0);
                                            actors[28].play();
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    }
                    break;
                }

                case 8: {
                    switch (stage) {
                        case 0: {

                            // The ship goes down 7 pixels per call until descendBounds[1]; the
                            // first call also sets lifting and descending.
                            if (keys[0] == -2) {
                                if (!shooting && actorPositions[38][1] < descendBounds[1]) {
                                    if (!shooting)
                                        actorPositions[38][1] += 7;
                                    if (!lifting) {
                                        lifting = true;
                                        descending = true;
                                    }
                                }
                            }

                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    public final void onMessage(Message msg) {

    }

    /**
     * Advances the current level by one frame while the inherited timer runs; each level ends by
     * updating its actors' animations, and positions take effect at paint time.
     */
    public final void onUpdate() {

        if (isTimerRunning()) {

            switch (levelId) {

                // Level 7 stages: 0 aiming, 3 power, 4 flight, 1 result screen.
                case 7: {
                    frameCount++;
                    switch (stage) {
                        // Every spawnRates[variant] frames the aim point steps, bouncing between 0
                        // and 4; variant 0 steps every 4 frames.
                        case 0: {
                            if (frameCount % spawnRates[variant] == 0L)
                                cornerIndex = (byte) (cornerIndex + 1 * cornerStep);
                            if (cornerIndex == 0) {
                                cornerStep = 1;
                            } else if (cornerIndex == boardCorners.length - 1) {
                                cornerStep = -1;
                            }
                            break;
                        }
                        // Result timeline from the first result frame: at 15 the count appears
                        // (inherited kind 0 finishes at once), at 30 the bonus label, at 45 the
                        // bonus, at 55 score * 20 is added and at 70 the level finishes.
                        case 1: {
                            if (frameCount == 15L) {
                                showingCount = true;
                                if (super.kind == 0) {
                                    finished = true;
                                }
                            } else if (frameCount == 30L) {
                                showingCount = false;
                                showingBonusLabel = true;
                            } else if (frameCount == 45L) {
                                showingBonus = true;
                            } else if (frameCount == 55L) {
                                addScore(score * 20);
                            } else if (frameCount == 70L) {
                                finished = true;
                            }
                            break;
                        }
                        // Power cycles 2, 3, 4, 5, 6, 2 every spawnRates frames until the throw
                        // starts.
                        case 3: {
                            if (frameCount % spawnRates[variant] == 0L && !launched) {
                                speedLevel++;
                            }

                            if (speedLevel == 7)
                                speedLevel = 2;

                            // Release moment: power drops by 2 to 0 to 4 and the flight time is
                            // its scoreSteps entry less 0 to 20 in steps of 5, e.g. power 6
                            // becomes 4 and gives 500 - 5k.
                            if (actors[0].sequence == 11 && actors[0].frame == 1) {
                                actors[10].play();
                                playSound("05B2.wav", false);
                                speedLevel -= 2;
                                timer = scoreSteps[speedLevel] - 5 * randomInt(5);
                                stage = 4;
                            }
                            break;
                        }
                        // frameCount stays 0 here, so stage 1 counts from 1.
                        case 4: {
                            frameCount = 0L;
                            // Until the ball reaches gatePos x it moves right by itself; after
                            // that its x stays and the tiles, slot 11, the thrower and the
                            // backdrop scroll toward it.
                            if (!returning && actorPositions[10][0] <= gatePos[0]) {
                                actorPositions[10][0] += moveAmounts[cornerIndex];
                                actorPositions[10][1] -= dropAmounts[cornerIndex];
                            } else if (!returning) {
                                // Each tile moves left and down by the power's step; at power 4
                                // that is 8 left and 4 down per frame.
                                for (int idx = 1; idx < 10; idx++) {

                                    actorPositions[idx][0] -= tileCosts[speedLevel];
                                    actorPositions[idx][1] += tileDrops[speedLevel];

                                    // A tile past -32 jumps nine tiles along the diagonal, 288
                                    // right and 144 up, to the far end of the chain, and gets anim
                                    // 0 back so it can score again.
                                    if (actorPositions[idx][0] < -colWidth) {
                                        actorPositions[idx][0] += colWidth * 9;
                                        actorPositions[idx][1] -= rowHeight * 9;
                                        actors[idx].play((byte) 0, (byte) 0, (byte) 0);
                                    }
                                }

                                // Slot 11 follows the scroll until it would pass jumpPos x, then
                                // stops at that x and only keeps moving down.
                                if (actorPositions[11][0] - tileCosts[speedLevel] > jumpPos[0]) {
                                    actorPositions[11][0] -= tileCosts[speedLevel];
                                    actorPositions[11][1] += tileDrops[speedLevel];
                                }
                                else if (actorPositions[11][0] > jumpPos[0]) {
                                    actorPositions[11][0] = jumpPos[0];
                                    actorPositions[11][1] += tileDrops[speedLevel];
                                }
                                if (actorPositions[0][0] > -tileSize[0] * 5) {
                                    actorPositions[0][0] -= tileCosts[speedLevel];
                                    actorPositions[0][1] += tileDrops[speedLevel];
                                }
                                if (scrollY < canvas.getHeight())
                                    scrollY++;
                                scrollBackgrounds();
                            }

                            // Vertical path: for aims other than 3 the ball rises by dropAmounts
                            // while timer is above 12 (aim 4 has 0); aim 3 moves 16 left and 12
                            // down per frame once timer reaches 0, and aims 0 to 2 fall 8 per
                            // frame once it does.
                            if (cornerIndex != 3 && timer > (scoreSteps[0] / 4)) {
                                if (actorPositions[10][1] > -tileSize[1])
                                    actorPositions[10][1] -= dropAmounts[cornerIndex];
                            }
                            else if (cornerIndex != 0 && cornerIndex != 1 && cornerIndex != 2) {
                                if (cornerIndex == 3 && timer <= 0) {
                                    actorPositions[10][0] -= tileSize[0];
                                    actorPositions[10][1] += tileSize[1] - (tileSize[1] / 4);
                                }
                            }
                            else if (timer <= 0) {
                                actorPositions[10][1] += tileSize[1] / 2;
                            }
                            // A ball thrown at aim 4 turns back once it passes gatePos and moves
                            // left and a full cell down per frame.
                            if (cornerIndex == 4) {
                                if (actorPositions[10][0] >= gatePos[0]) {
                                    returning = true;
                                }
                                if (returning) {
                                    actorPositions[10][0] -= moveAmounts[speedLevel];
                                    actorPositions[10][1] += tileSize[1];
                                }
                            }
                            // The flight ends when the ball leaves the left edge, leaves the top
                            // at aims 0 to 2, or falls below the canvas.
                            if (actorPositions[10][0] < -tileSize[0]) {
                                stage = 1;
                            }
                            if (actorPositions[10][1] < -tileSize[1]) {
                                if (cornerIndex == 0 || cornerIndex == 1 || cornerIndex == 2) {
                                    stage = 1;
                                }
                            }
                            // Tiles are tested after this frame's moves.
                            checkCollisions();
                            timer -= 5;
                            // timer meets each of 200, 150, 100 and 50 exactly once on its way
                            // down, lowering the power each time while it is above 0.
                            if ((timer == scoreSteps[0] || timer == scoreSteps[1] || timer == scoreSteps[2] || timer == scoreSteps[3])
                                    && (speedLevel > 0)) {
                                speedLevel--;
                            }

                            if (actorPositions[10][1] > canvas.getHeight()) {
                                stage = 1;
                            }

                            if (actors[0].sequence == 11 && actors[0].animDone) {
                                actors[0].play((byte) 10, (byte) 0, (byte) 0);
                            }
                            break;
                        }
                    }
                    // Only slots 0 to 10 are animated; slot 11 keeps its frame.
                    for (int idx = 0; idx < 11; idx++) {
                        actors[idx].update();
                    }
                    break;
                }

                // Level 4 stages: 4 play, 1 after a press inside the window, 2 after a miss, 3 the
                // ending after the last hit.
                case 4: {
                    switch (stage) {
                        case 1: {
                            charging = false;
                            hitFlag = false;
                            // With hits left, actor 4 moves left 10 per frame until rightEdgePos
                            // x, -64, and stays there; after the last hit it moves right 4 per
                            // frame up to playerRightLimit x.
                            if (lives2 > 0) {
                                actorPositions[4][0] = actorPositions[4][0] + velocity;
                                if (actorPositions[4][0] > rightEdgePos[0])
                                    velocity = -10;
                                else {
                                    actorPositions[4][0] = rightEdgePos[0];
                                    velocity = 0;
                                }
                            }
                            else {
                                actorPositions[4][0] = actorPositions[4][0] + velocity;
                                if (actorPositions[4][0] < playerRightLimit[0])
                                    velocity = 4;
                                else {
                                    velocity = 0;
                                }
                            }

                            // Hit sequence of actor 3: anim 0 starts when the runner stands
                            // exactly at the right limit; when it ends, anim 2 plays with
                            // vibration and sound and lives2 drops; then anim 1, after which actor
                            // 2 shows again. With lives2 at 0 and both animations done the level
                            // moves to stage 3.
                            if (actors[3].sequence != 0 && actorPositions[1][0] == playerRightLimit[0]) {
                                actors[2].visible = false;
                                actors[3].play((byte) 0, (byte) 0, (byte) 1);
                                actors[3].visible = true;
                            } else if (actors[3].sequence == 0 && actors[3].animDone) {
                                actors[1].play((byte) 2, (byte) 0, (byte) 1);
                                actors[3].play((byte) 2, (byte) 0, (byte) 1);
                                ((AppContext) canvas).vibrate2(200);
                                playSound("0406.wav", false);
                                lives2--;
                                actors[5].play((byte) 10, (byte) 0, (byte) 1);
                            } else if (actors[3].sequence == 2 && actors[3].animDone) {
                                actors[3].play((byte) 1, (byte) 0, (byte) 1);
                            } else if (actors[3].sequence == 1 && actors[3].visible && actors[3].animDone) {
                                actors[3].visible = false;
                                actors[2].visible = true;
                            } else if (lives2 == 0 && actors[1].sequence == 2 && actors[1].animDone && actors[3].animDone) {
                                stage = 3;
                                setAnimation((byte) 39);
                            }

                            // While in anim 2 the runner flees right at 4 + scrollOffset / 2 per
                            // frame.
                            if (actors[1].sequence == 2)
                                actorPositions[1][0] = actorPositions[1][0] + 4 + (scrollOffset / 2);


                            // Once it is 16 pixels past the right edge with hits left, the round
                            // restarts in stage 4, phase 5, with the runner at playerLeftLimit and
                            // actor 4 at rightEdgePos.
                            if (actorPositions[1][0] > canvas.getWidth() + tileSize[0] && lives2 != 0) {
                                actorPositions[4][0] = rightEdgePos[0];
                                actorPositions[1][0] = playerLeftLimit[0];
                                velocity = 2;
                                actors[1].play((byte) 0, (byte) 0, (byte) 0);
                                stage = 4;
                                phase = 5;
                                setAnimation((byte) 31);
                            }
                            if (actors[5].sequence == 10 && actors[5].animDone) {
                                actors[5].play((byte) 9, (byte) 0, (byte) 1);
                            }
                            scrollBackgrounds();
                            break;
                        }

                        // Miss: the runner backs off 4 per frame; after 50 frames actor 0 walks
                        // left to leftEdgePos and plays anim 2, while actor 3 plays anim 0 then 2
                        // and hands back to actor 2. The level fails once actors 0, 1 and 2 have
                        // all finished.
                        case 2: {
                            ++waitTicks;
                            actorPositions[1][0] -= 4;
                            if ((actorPositions[0][0] - 4 >= leftEdgePos[0]) && (waitTicks >= 50))
                                actorPositions[0][0] -= 4;
                            else if (actors[0].sequence != 2 && waitTicks >= 50) {
                                actorPositions[0][0] = leftEdgePos[0];
                                actors[0].play((byte) 2, (byte) 0, (byte) 1);
                            }
                            if (actors[3].sequence != 0 && actors[3].sequence != 2) {
                                actors[2].visible = false;
                                actors[3].play((byte) 0, (byte) 0, (byte) 1);
                                actors[3].visible = true;
                            } else if (actors[3].sequence == 0 && actors[3].animDone) {
                                actors[3].play((byte) 2, (byte) 0, (byte) 1);
                            } else if (actors[3].sequence == 2 && actors[3].animDone && actors[3].visible) {
                                actors[3].visible = false;
                                actors[2].play((byte) 2, (byte) 0, (byte) 1);
                                actors[2].visible = true;
                            }

                            moveBall();
                            if (actors[0].sequence == 2 && actors[0].animDone && actors[1].animDone && actors[2].animDone)
                                failed = true;
                            break;
                        }

                        // Ending: the backdrop sprite and actors 0 to 4 slide right 4 per frame
                        // until sprite 0 is past x 0 (from -48 that takes 13 frames), then actor 3
                        // plays anim 3 and after it actor 2 plays anim 1.
                        case 3: {
                            frameCount++;
                            if (spritePositions[0][0] <= 0) {
                                spritePositions[0][0] += 4;
                                for (int idx = 0; idx <= 4; idx++) {
                                    actorPositions[idx][0] += 4;
                                }
                                scrollBackgrounds();
                            } else if (actors[3].sequence != 3 && actors[2].visible) {
                                actors[2].visible = false;
                                actors[3].play((byte) 3, (byte) 0, (byte) 1);
                                actors[3].visible = true;
                            } else if (actors[3].sequence == 3 && actors[3].frame == 1) {
                                crossed = true;
                                playSound("05B2.wav", false);
                            } else if (actors[3].sequence == 3 && actors[3].animDone && actors[3].visible) {
                                actors[3].visible = false;
                                actors[2].play((byte) 1, (byte) 0, (byte) 0);
                                actors[2].visible = true;
                            } else if (actors[2].sequence == 1 && actors[2].animDone
                                    && actorPositions[4][0] < tileSize[0] && frameCount >= 550L) {
                                // The win needs actor 2's final animation done, actor 4 back under
                                // x 16 and at least 550 frames counted in stages 3 and 4.
                                finished = true;
                            }
                            // After the crossing moment actor 4 slides left 10 per frame until it
                            // is below 16.
                            if (crossed && actorPositions[4][0] >= tileSize[0]) {
                                actorPositions[4][0] -= 10;
                            } else {
                                actors[4].reset();
                            }
                            break;
                        }

                        // Play: each frame decays the boost, moves the runner, moves actor 4,
                        // sweeps the gauge and scrolls the backgrounds, in that order.
                        case 4: {
                            frameCount++;
                            decayBoost();
                            switch (phase) {
                                case 5: {
                                    // x - 3 + scrollOffset is the runner's next x, so it drifts
                                    // left 3 per frame without boost and moves right with a boost
                                    // above 3; reaching the right limit parks it there with the
                                    // gauge active.
                                    if ((actorPositions[1][0] + 4 - 7 + scrollOffset < playerRightLimit[0])
                                            && (actorPositions[1][0] + 4 - 7 + scrollOffset > playerLeftLimit[0]))
                                        actorPositions[1][0] += -3 + scrollOffset;
                                    else if (actorPositions[1][0] + 4 - 7 + scrollOffset >= playerRightLimit[0]) {
                                        // Parking switches the runner to anim 1 and the gauge on
                                        // only once, because phase 6 no longer runs this branch.
                                        actorPositions[1][0] = playerRightLimit[0];
                                        if (actors[1].sequence != 1) {
                                            actors[1].play((byte) 1, (byte) 0, (byte) 0);
                                            charging = true;
                                            phase = 6;
                                            setAnimation((byte) 37);
                                        }
                                    } else if (actorPositions[1][0] + 4 - 7 + scrollOffset <= playerLeftLimit[0])
                                        actorPositions[1][0] = playerLeftLimit[0];
                                    break;
                                }

                                // If the boost falls so the runner's next x is back inside the
                                // range, charging ends and phase 5 resumes.
                                case 6: {
                                    if ((actorPositions[1][0] + 4 - 7 + scrollOffset < playerRightLimit[0])
                                            && (actorPositions[1][0] + 4 - 7 + scrollOffset > playerLeftLimit[0])) {
                                        actorPositions[1][0] += -3 + scrollOffset;
                                        if (actors[1].sequence != 0) {
                                            charging = false;
                                            setAnimation((byte) 31);
                                            phase = 5;
                                            actors[1].play((byte) 0, (byte) 0, (byte) 0);
                                        }
                                    }
                                    break;
                                }
                            }

                            moveBall();
                            sweepGauge();
                            scrollBackgrounds();
                            break;
                        }
                    }

                    // The countdown runs only in the play stages after the first 30 frames and is
                    // stopped during the ending.
                    if (stage == 3) {
                        countdown.stop();
                    }
                    else if (frameCount >= 30L) {
                        countdown.start();
                    } else {
                        countdown.stop();
                    }
                    // All six level 4 actors are advanced every frame, so every slot must be
                    // filled.
                    for (int idx = 0; idx < actors.length; idx++) {
                        actors[idx].update();
                    }
                    break;
                }

                case 5: {
                    switch (subState) {
                        // READY
                        case 0: {
                            // The intro stops the countdown every frame and sends event "3"; the
                            // countdown starts again when control passes to the player.
                            if (countdown != null) {
                                countdown.stop();
                                transition(null, "3");
                            }
                            // Intro order: wait 10 frames, play actor 0 anim 8, show the side
                            // pieces and slide them in, reveal the blocks, count to 21, play the
                            // intro bat, show the lanes and hand over the bat.
                            if (introTicks < 10) {
                                introTicks++;
                            } else if (introTicks == 10) {
                                actors[0].play((byte) 8, (byte) 0, (byte) 1);
                                introTicks++;
                            } else if (actors[0].sequence == 8 && actors[0].animDone) {
                                actors[0].play((byte) 9, (byte) 0, (byte) 0);
                                for (int idx = 0; idx < sideIds.length; idx++) {
                                    actors[sideIds[idx]].visible = true;
                                }
                            } else if (actors[sideIds[0]].visible && actorPositions[sideIds[0]][0] <= blockPositions[0][0]) {
                                // Side pieces move 32 pixels per frame toward the middle; starting
                                // at x -32, actor 12 passes 28 after two frames.
                                actorPositions[sideIds[0]][0] += tileSize[0] * 2;
                                actorPositions[sideIds[1]][0] += tileSize[0] * 2;
                                actorPositions[sideIds[2]][0] -= tileSize[0] * 2;
                                actorPositions[sideIds[3]][0] -= tileSize[0] * 2;
                            } else if (actors[sideIds[0]].visible && actorPositions[sideIds[0]][0] > blockPositions[0][0]) {
                                // Blocks start their reveal with anim 4 or 6, face the way
                                // setFlipped picks, and updateBlocks makes the live ones visible.
                                for (int idx = 0; idx < sideIds.length; idx++) {
                                    actors[sideIds[idx]].visible = false;
                                }
                                for (int idx = 0; idx < enemyIds.length; idx++) {
                                    if (Math.abs(random.nextInt() % 2) == 0)
                                        actors[enemyIds[idx]].play((byte) 4, (byte) 0, (byte) 1);
                                    else {
                                        actors[enemyIds[idx]].play((byte) 6, (byte) 0, (byte) 1);
                                    }
                                    actors[enemyIds[idx]].reset();
                                    setFlipped(idx);
                                    actors[enemyIds[idx]].play();
                                }
                                updateBlocks();
                            } else if (actors[enemyIds[0]].sequence != 4 && (actors[enemyIds[0]].sequence != 6 || !actors[enemyIds[0]].animDone)) {
                                // Reached while the blocks run their idle anims; introTicks 12 to
                                // 20 count a second wait.
                                if (introTicks >= 12 && introTicks <= 20) {
                                    introTicks++;
                                } else if (introTicks == 21) {
                                    actors[27].play((byte) 0, (byte) 0, (byte) 1);
                                    actors[27].play();
                                    introTicks++;
                                } else if (actors[27].sequence == 0 && actors[27].animDone && !dropStarted) {
                                    // Lanes enter with anim 6, even ones facing one way and odd
                                    // ones mirrored.
                                    if (lanesIds != null) {
                                        for (int idx = 0; idx < lanesIds.length; idx++) {
                                            actors[lanesIds[idx]].play((byte) 6, (byte) 0, (byte) 2);
                                            if (idx % 2 == 0)
                                                actors[lanesIds[idx]].mirrored = false;
                                            else {
                                                actors[lanesIds[idx]].mirrored = true;
                                            }
                                            actors[lanesIds[idx]].visible = true;
                                        }
                                    }
                                    dropStarted = true;
                                } else if (dropStarted) {
                                    // Lanes 0, 3, 4, 7 and 8 idle with anim 1 and the rest with
                                    // anim 3; then the intro bat is hidden, the player's bat shown
                                    // and the countdown started.
                                    if (lanesIds != null) {
                                        for (int idx = 0; idx < lanesIds.length; idx++) {
                                            if (idx == 0 || idx == 3 || idx == 4 || idx == 7 || idx == 8)
                                                actors[lanesIds[idx]].play((byte) 1, (byte) 0, (byte) 0);
                                            else {
                                                actors[lanesIds[idx]].play((byte) 3, (byte) 0, (byte) 0);
                                            }
                                            if (idx % 2 == 0)
                                                actors[lanesIds[idx]].mirrored = false;
                                            else {
                                                actors[lanesIds[idx]].mirrored = true;
                                            }
                                        }
                                    }
                                    actors[27].visible = false;
                                    actors[28].play((byte) 17, (byte) 0, (byte) 2);
                                    actors[28].reset();
                                    actors[28].visible = true;
                                    subState = 4;
                                    transition(null, "40");
                                    countdown.start();
                                }
                            } else {
                                // Switches the blocks from their reveal to idle once block 1 shows
                                // anim 4, or anim 6 has ended; this also moves introTicks from 11
                                // to 12.
                                for (int idx = 0; idx < enemyIds.length; idx++) {
                                    if (actors[enemyIds[idx]].sequence == 4) {
                                        actors[enemyIds[idx]].play((byte) 3, (byte) 0, (byte) 0);
                                    } else {
                                        actors[enemyIds[idx]].play((byte) 5, (byte) 0, (byte) 0);
                                    }
                                    actors[enemyIds[idx]].mirrored = false;
                                }
                                introTicks++;
                            }
                            break;
                        }
                        // GAME OVER
                        case 2: {
                            // Lost: the level fails when the bat's loss animation ends.
                            if (actors[28].animDone) {
                                failed = true;
                            }
                            break;
                        }
                        // STAGE CLEAR
                        case 3: {
                            // Cleared: blinking goes on, and from the second frame actor 30 drops
                            // 8 pixels per frame until it reaches y 64.
                            counter++;
                            updateBlocks();
                            if (counter >= 2 && actorPositions[30][1] < tileSize[1] * 4) {
                                actorPositions[30][1] += tileSize[1] / 2;
                            } else {
                                actors[30].reset();
                            }
                            if (actors[28].animDone)
                                finished = true;
                            break;
                        }
                        case 4: {
                            // Ball on bat: the bat returns to idle after a turn animation.
                            if (actors[28].sequence == 9 && actors[28].animDone) {
                                actors[28].play((byte) 17, (byte) 0, (byte) 0);
                            } else if (actors[28].sequence == 11 && actors[28].animDone) {
                                actors[28].play((byte) 18, (byte) 0, (byte) 0);
                            }
                            break;
                        }

                        case 5: {
                            // Order matters: the centre comes from last frame's position,
                            // collisions then change direction, and only then does the ball move.
                            updateBallPos();
                            checkCollisions();
                            moveBall();
                            moveTopTarget();
                            updateBlocks();
                            // The end of the bat's launch animation restores steering locked by
                            // the bat hit.
                            if (actors[28].sequence == 9 && actors[28].animDone) {
                                actors[28].play((byte) 17, (byte) 0, (byte) 0);
                                if (!playerCanMove)
                                    playerCanMove = !playerCanMove;
                            } else if (actors[28].sequence == 11 && actors[28].animDone) {
                                actors[28].play((byte) 18, (byte) 0, (byte) 0);
                                if (!playerCanMove)
                                    playerCanMove = !playerCanMove;
                            }
                            // Lanes return to idle after a wall-hit animation.
                            if (lanesIds != null) {
                                for (int idx = 0; idx < lanesIds.length; idx++) {
                                    if (actors[lanesIds[idx]].sequence == 2 && actors[lanesIds[idx]].animDone) {
                                        actors[lanesIds[idx]].play((byte) 1, (byte) 0, (byte) 0);
                                    } else if (actors[lanesIds[idx]].sequence == 4 && actors[lanesIds[idx]].animDone) {
                                        actors[lanesIds[idx]].play((byte) 3, (byte) 0, (byte) 0);
                                    }
                                }
                            }
                            // With the ball falling through the band below bottomPos and within 50
                            // of the bat anchor x + 15, the bat plays reaction 19 if the ball is
                            // on its left, else 20.
                            if (touchPoint[1] > bottomPos[1] && touchPoint[1] <= (bottomPos[1] + paddleSize[0])) {
                                if (stepDirY == 1) {
                                    if (Math.abs(touchPoint[0] - (actorPositions[28][0] + 15)) < 50) {
                                        if (touchPoint[0] < actorPositions[28][0] + 15) {
                                            actors[28].play((byte) 19, (byte) 0, (byte) 1);
                                        } else {
                                            actors[28].play((byte) 20, (byte) 0, (byte) 1);
                                        }
                                    }
                                }

                            }

                            // Ball centre above y 32, past actor 0's row: cleared, and actor 30
                            // starts from the ball's place.
                            if (touchPoint[1] < tileSize[1] * 2) {
                                subState = 3;
                                countdown.stop();
                                ((AppContext) canvas).vibrate2(200);
                                actorPositions[30][0] = actorPositions[26][0];
                                actorPositions[30][1] = actorPositions[26][1];
                                actors[26].visible = false;
                                actors[30].visible = true;
                                actors[28].play((byte) 15, (byte) 0, (byte) 1);
                            }
                            // Ball centre below the canvas: lost.
                            if (touchPoint[1] > canvas.getHeight()) {
                                subState = 2;
                                actors[28].play((byte) 13, (byte) 0, (byte) 1);
                            }
                            break;
                        }
                    }
                    for (int idx = 0; idx < actors.length; idx++) {
                        actors[idx].update();
                    }
                    break;
                }

                // Level 8 stages: 0 play, 1 caught by actor 37, 2 overflowing column, 3 win.
                case 8: {
                    switch (stage) {
                        // 일반 슈팅
                        case 0: {
                            frameCount++;
                            // A lowered ship returns upward; otherwise it slides toward its
                            // column.
                            if (descending) {
                                moveUp();
                            } else {
                                moveChar();
                            }
                            // Play order: patrol and catch test, effect slide, stack drop, falling
                            // pieces, jitter of full columns, then the shot.
                            updateWave();
                            moveLowerRow();
                            moveUpperRow();
                            updateColumns();
                            swayRow();
                            // The firing sound stays silent while any column holds 5 pieces.
                            if (shooting) {
                                advanceShot();
                                // no firing sound while any column is full
                                int flag = 1;
                                for (int jdx = 0; jdx < columnHealth.length; jdx++) {
                                    if (columnHealth[jdx] >= 5) {
                                        flag = 0;
                                        break;
                                    }
                                }
                                if (flag != 0)
                                    playSound("07.wav", false);
                            }
                            // Spawns compare frameCount for equality, which works because it grows
                            // by 1 per frame in stages 0 and 1 and the ticks strictly increase.
                            // Slot value 0 plays anim 4, 1 plays anim 5.
                            if (spawnIndex < rowCounts[variant] && frameCount == spawnTick[spawnIndex]) {
                                for (int idx = 0; idx < spawnPlan[spawnIndex].length; idx++) {
                                    if (spawnPlan[spawnIndex][idx] != -1) {
                                        if (spawnPlan[spawnIndex][idx] == 0)
                                            actors[0 + idx].play((byte) 4, (byte) 0, (byte) 0);
                                        else {
                                            actors[0 + idx].play((byte) 5, (byte) 0, (byte) 0);
                                        }
                                    }
                                }
                                for (int idx = 0; idx < rowHit.length; idx++) {
                                    if (spawnPlan[spawnIndex][idx] != -1)
                                        rowHit[idx] = true;
                                }
                                spawnIndex++;
                            }
                            // Win: all rows released, every column empty and no piece still falling.
                            if (spawnIndex == rowCounts[variant]) {
                                int flag = 1;
                                for (int jdx = 0; jdx < 4; jdx++) {
                                    if (columnHealth[jdx] != 0 || rowHit[jdx])
                                        flag = 0;
                                }
                                if (flag != 0) {
                                    stage = 3;
                                    countdown.stop();
                                    actors[37].visible = false;
                                    actors[39].mirrored = false;
                                    shooting = false;
                                    if (actors[40].sequence != 7) {
                                        actors[40].play((byte) 7, (byte) 0, (byte) 0);
                                        actorPositions[39][0] = actorPositions[38][0];
                                        actorPositions[39][1] = actorPositions[38][1];
                                        actors[39].play((byte) 0, (byte) 0, (byte) 0);
                                    }
                                }
                            }
                            break;
                        }
                        // Caught: no shooting for 50 frames while spawns, falls and stack drops
                        // continue; actor 37 plays anim 1 then 2, then hides, and the ship swaps
                        // to its alternate form.
                        case 1: {
                            shooting = false;
                            frameCount++;
                            moveTicks++;
                            moveUpperRow();
                            updateColumns();
                            moveLowerRow();
                            swayRow();
                            if (spawnIndex < rowCounts[variant] && frameCount == spawnTick[spawnIndex]) {
                                for (int idx = 0; idx < spawnPlan[spawnIndex].length; idx++) {
                                    if (spawnPlan[spawnIndex][idx] != -1) {
                                        if (spawnPlan[spawnIndex][idx] == 0)
                                            actors[0 + idx].play((byte) 4, (byte) 0, (byte) 0);
                                        else {
                                            actors[0 + idx].play((byte) 5, (byte) 0, (byte) 0);
                                        }
                                    }
                                }
                                for (int idx = 0; idx < rowHit.length; idx++) {
                                    if (spawnPlan[spawnIndex][idx] != -1) {
                                        rowHit[idx] = true;
                                    }
                                }
                                spawnIndex++;
                            }
                            if (actors[37].sequence == 1 && actors[37].animDone) {
                                actors[37].play((byte) 2, (byte) 0, (byte) 1);
                            } else if (actors[37].sequence == 2 && actors[37].animDone && actors[37].visible) {
                                actors[37].visible = false;

                                actors[38].visible = false;
                                actors[39].visible = true;
                                playSound("0406.wav", false);
                            }
                            // After 50 frames the inherited takeDamage(35) applies; the third
                            // catch fails, otherwise actor 37 restarts from wallPos and the ship
                            // at rest.
                            if (moveTicks == 50) {
                                roundCount++;
                                takeDamage(35);
                                if (roundCount == 3) {
                                    failed = true;
                                    return;
                                }
                                actors[37].play((byte) 0, (byte) 0, (byte) 0);
                                actorPositions[37][0] = wallPos[0];
                                actors[38].play((byte) 5, (byte) 0, (byte) 0);
                                actorPositions[38][1] = shipPos[1];
                                actors[39].visible = false;
                                actors[37].visible = true;
                                actors[38].visible = true;
                                moveTicks = 0;
                                stage = 0;
                            }
                            break;
                        }
                        case 2: {
                            // Loss animation: at its frame 5 sprites[1] appears and actor 34
                            // hides; frame 6 switches the sprite's frame.
                            if (actors[38].sequence == 3 && actors[38].frame == 5) {
                                sprites[1].setFrame(0);
                                bossActive = true;
                                actors[34].visible = false;
                                ((AppContext) canvas).vibrate2(200);
                            } else if (actors[38].sequence == 3 && actors[38].frame == 6) {
                                sprites[1].setFrame(1);
                            }
                            if (actors[38].animDone) {
                                failed = true;
                            }
                            break;
                        }

                        // Win: the ship swaps to actor 39, actor 40 walks left 5 per frame to the
                        // ship's middle, plays anim 11 then 10, and the level finishes after actor
                        // 39's anim 9.
                        case 3: {
                            moveLowerRow();
                            if (actors[38].visible) {
                                actors[38].visible = false;
                                actors[39].play((byte) 0, (byte) 0, (byte) 1);
                                actors[39].visible = true;
                            } else if (actorPositions[40][0] > actorPositions[38][0] + (actors[38].getWidth() / 2)) {
                                actorPositions[40][0] -= 5;
                            } else if (actors[40].sequence == 7) {
                                actors[40].play((byte) 11, (byte) 0, (byte) 1);
                            } else if (actors[40].sequence == 11 && actors[40].animDone) {
                                actors[40].play((byte) 10, (byte) 0, (byte) 0);
                                actors[39].play((byte) 9, (byte) 0, (byte) 1);
                            } else if (actors[39].sequence == 9 && actors[39].animDone) {
                                finished = true;
                            }
                            break;
                        }
                    }

                    for (int idx = 0; idx < actors.length; idx++) {
                        actors[idx].update();
                    }
                    break;
                }

                // Level 9 stages: 0 frog walks in, 1 waiting and jumping, 5 falling back, 4
                // walking out, 2 won, 3 lost.
                case 9: {
                    switch (stage) {

                        case 0: {
                            // The frog walks 8 per frame to the player's x, then waits with a
                            // random delay and a random jump speed.
                            if (actorPositions[2][0] + 8 < actorPositions[0][0]) {
                                actorPositions[2][0] += 8;
                            }
                            else {
                                actorPositions[2][0] = actorPositions[0][0];
                                actors[2].play(frogStartFrames[laneIndex], (byte) 0, (byte) 0);
                                stage = 1;
                                carrying = true;
                                dropDelay = (byte) randomInt(10);
                                dropStep = dropSpeeds[randomInt(3)];
                            }
                            if (actors[1].animDone)
                                actors[1].play((byte) 20, (byte) 0, (byte) 2);
                            break;
                        }

                        case 1: {
                            // Without a hold the player cycle runs in moveChar; with one, the hold
                            // animations run and each finished anim 6 counts.
                            if (!holding)
                                moveChar();
                            else {
                                if (actors[0].sequence == 7) {
                                    actors[0].play((byte) 0, (byte) 0, (byte) 1);
                                }
                                if (actors[0].sequence == 5) {
                                    actors[0].play((byte) 6, (byte) 0, (byte) 1);
                                }
                                if (actors[0].sequence == 0 && actors[0].animDone) {
                                    actors[0].play((byte) 6, (byte) 0, (byte) 1);
                                }
                                if (actors[0].sequence == 6 && actors[0].animDone) {
                                    counter++;
                                }
                                // e.g. dropDelay 3: the jump starts once three hold animations
                                // have finished; with 0 it starts at once because stage 5 reset
                                // counter.
                                if (counter == dropDelay) {
                                    actors[2].play(frogJumpFrames[laneIndex], (byte) 0, (byte) 1);
                                    jumping = true;
                                }
                            }
                            // Jump: anims 2 and 9 are frogJumpFrames; the frog rises dropStep per
                            // frame once that animation is done, until y 144.
                            if (actors[2].sequence == 2 || actors[2].sequence == 9) {
                                if (actorPositions[2][1] > jumpTopY) {
                                    if (actors[2].animDone) {
                                        actorPositions[2][1] -= dropStep;
                                    }
                                }
                                else {
                                    jumping = false;
                                    carrying = false;
                                    fallTicks = 5;
                                    // At the top, a player not in hold anims 5 or 6 counts a
                                    // delivery: splash, random picture, count up, and the
                                    // countdown stops at the goal. Otherwise the frog lands back
                                    // with vibration and the player plays anim 1.
                                    if (actors[0].sequence != 6 && actors[0].sequence != 5) {
                                        actors[2].play(frogSplashFrames[laneIndex], (byte) 0, (byte) 1);
                                        pickIndex = (byte) randomInt(4);
                                        actors[1].play((byte) 0, (byte) 0, (byte) 2);
                                        holding = false;
                                        delivering = true;
                                        deliveredCount++;
                                        stage = 5;
                                        if (deliveredCount == deliverGoals[variant]) {
                                            countdown.stop();
                                        }
                                        playSound("08.wav", false);
                                    } else {
                                        ((AppContext) canvas).vibrate2(200);
                                        actors[2].play(frogLandFrames[laneIndex], (byte) 0, (byte) 1);
                                        actors[0].play((byte) 1, (byte) 0, (byte) 1);
                                        actors[1].play((byte) 1, (byte) 0, (byte) 2);
                                        actors[1].play();
                                        holding = false;
                                        stage = 5;
                                    }
                                    actors[2].reset();
                                }
                            }
                            if (actors[1].animDone)
                                actors[1].play((byte) 20, (byte) 0, (byte) 2);
                            break;
                        }
                        case 2: {
                            if (actors[0].sequence != 3) {
                                actors[0].play((byte) 3, (byte) 0, (byte) 1);
                            }
                            if (actors[0].animDone) {
                                finished = true;
                            }
                            actors[0].update();
                            break;
                        }

                        case 3: {
                            if (actors[0].sequence != 4) {
                                actors[0].play((byte) 4, (byte) 0, (byte) 1);
                            }
                            if (actors[0].animDone) {
                                failed = true;
                            }
                            actors[0].update();
                            break;
                        }

                        case 4: {
                            // The frog walks out 8 per frame to the right edge, then restarts at
                            // the left with the other frame set; a finished delivery that met the
                            // goal wins.
                            if (actorPositions[2][0] < rightStartPos[0]) {
                                actorPositions[2][0] += 8;
                            }
                            else {
                                actorPositions[2][0] = leftStartPos[0];
                                laneIndex = (laneIndex == 1) ? (byte) 0 : (byte) 1;
                                actors[2].play(frogIdleFrames[laneIndex], (byte) 0, (byte) 0);
                                stage = 0;
                                if (delivering) {
                                    dropping = false;
                                    delivering = false;
                                    if (deliveredCount == deliverGoals[variant]) {
                                        stage = 2;
                                    }
                                }
                            }
                            moveChar();
                            break;
                        }

                        case 5: {
                            // For the first 5 frames the frog rises one pixel, then falls dropStep
                            // per frame until leftStartPos y 208, where it plays death frames
                            // after a splash (anims 4 or 11) or fall frames otherwise.
                            if (fallTicks > 0) {
                                actorPositions[2][1]--;
                                fallTicks--;
                            }
                            if (actorPositions[2][1] + dropStep < leftStartPos[1]) {
                                if (fallTicks == 0) {
                                    actorPositions[2][1] += dropStep;
                                    actors[2].play();
                                }
                            }

                            else {
                                actorPositions[2][1] = leftStartPos[1];
                                if (actors[2].sequence == 4 || actors[2].sequence == 11)
                                    actors[2].play(frogDeathFrames[laneIndex], (byte) 0, (byte) 0);
                                else {
                                    actors[2].play(frogFallFrames[laneIndex], (byte) 0, (byte) 0);
                                }
                                stage = 4;
                                // After a delivery the drop appears on landing.
                                if (delivering) {
                                    dropping = true;
                                    dropTicks = 0;
                                }
                            }
                            moveChar();
                            // Resets the hold count for the next jump.
                            counter = 0;
                            break;
                        }
                    }
                    actors[0].update();
                    actors[2].update();
                    actors[1].update();

                    // Counted every frame in every stage; the drop grows with it.
                    dropTicks++;
                    // Countdown over with the goal unmet: lost.
                    if ((countdown.getSeconds() == 0) && deliveredCount < deliverGoals[variant]) {
                        stage = 3;
                    }
                    break;
                }

                default:
                    break;
            }
        }

    }

    /**
     * Draws the current level; each actor's position is copied from actorPositions just before it
     * is drawn.
     */
    public final void paintBackground(Graphics g) {

        switch (levelId) {


            case 4: {
                // Each layer is drawn at its offset and again one layer width to the left, so the
                // modulo scroll in scrollBackgrounds never shows a gap.
                background.setPosition2(backgroundX, 0);
                background.draw(g);
                background.setPosition2(backgroundX - background.getWidth2(), 0);
                background.draw(g);

                backgroundRight.setPosition2(backgroundRightX, tileSize[1] * 8);
                backgroundRight.draw(g);
                backgroundRight.setPosition2(backgroundRightX - background.getWidth2(), tileSize[1] * 8);
                backgroundRight.draw(g);

                // Shadow sprite 1 is drawn 56 pixels below each visible actor 0 to 3.
                for (int idx = 0; idx <= 4; idx++) {
                    if (idx != 4) {
                        if (actors[idx].visible) {
                            sprites[1].setPosition(actorPositions[idx][0], actorPositions[idx][1] + tileSize[1] * 4 - (tileSize[1] / 2));
                            sprites[1].draw(g);
                        }
                    }
                }

                for (int idx = 0; idx <= 4; idx++) {
                    actors[idx].posX = actorPositions[idx][0];
                    actors[idx].posY = actorPositions[idx][1];
                    if (actors[idx].isInView(0, 0, canvas.getWidth(), canvas.getHeight())) {
                        actors[idx].draw(g);
                    }
                }

                if (stage == 3) {
                    sprites[0].setPosition(spritePositions[0][0], spritePositions[0][1]);
                    sprites[0].draw(g);
                }

                // The bar is drawn only while charging, which is passed as inSweetZone.
                drawBar(g, barBounds, speedTable[variant], powerLevel, charging);
                actors[5].posX = actorPositions[5][0];
                actors[5].posY = actorPositions[5][1];
                actors[5].draw(g);
                // lives2 is drawn 20 pixels right of actor 5.
                drawLabel(g, lives2, actorPositions[5][0] + 20, actorPositions[5][1], 20);


                // The inherited paintSprite runs in play after 30 frames.
                if (frameCount >= 30L && stage != 3 && stage != 2) {
                    paintSprite(g);
                }
                break;
            }


            case 5: {
                background.setPosition2(0, 0);
                background.draw(g);
                // Actor 29 uses the position set once in createActors; actors 0 to 28 follow, so
                // the ball and bat are drawn over the blocks.
                actors[29].draw(g);
                actors[30].posX = actorPositions[30][0];
                actors[30].posY = actorPositions[30][1];
                actors[30].draw(g);
                for (int idx = 0; idx < 29; idx++) {
                    actors[idx].posX = actorPositions[idx][0];
                    actors[idx].posY = actorPositions[idx][1];
                    actors[idx].draw(g);
                }
                break;
            }


            case 7: {
                g.setColor(0x4FA8D6);
                g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
                // The backdrop is drawn until scrollY passes the canvas height.
                if (scrollY <= canvas.getHeight()) {
                    background.setPosition2(scrollX, scrollY);
                    background.draw(g);
                    background.setPosition2(scrollX - background.getWidth2(), scrollY);
                    background.draw(g);
                }

                for (int idx = 0; idx < actors.length; idx++) {
                    actors[idx].posX = actorPositions[idx][0];
                    actors[idx].posY = actorPositions[idx][1];
                    if (actors[idx].isInView(0, 0, canvas.getWidth(), canvas.getHeight())) {
                        actors[idx].draw(g);
                    }
                }

                if (stage == 0 || stage == 3) {

                    // Five dots from the origin toward the selected corner at 2/7 to 6/7 of the
                    // way; e.g. corner 4 (104, 280) puts dot 2 at x 56 + 96 / 7 = 69. In stage 3
                    // the dot at the power level is replaced by sprites[1] with frame power - 2.
                    for (int idx = 2; idx < 7; idx++) {
                        if (stage == 3 && idx == speedLevel) {
                            sprites[1].setFrame(speedLevel - 2);
                            sprites[1].setPosition(
                                    boardOrigin[0] + ((boardCorners[cornerIndex][0] - boardOrigin[0]) * idx / 7) - 1,
                                    boardOrigin[1] - ((boardOrigin[1] - boardCorners[cornerIndex][1]) * idx / 7) - 2);
                            sprites[1].draw(g);
                        }

                        else {
                            sprites[0].setPosition(boardOrigin[0] + ((boardCorners[cornerIndex][0] - boardOrigin[0]) * idx / 7),
                                    boardOrigin[1] - ((boardOrigin[1] - boardCorners[cornerIndex][1]) * idx / 7));
                            sprites[0].draw(g);
                        }
                    }
                }

                // Result screen: for kind 0 only the completed text; otherwise the completed text
                // for 14 frames, then the count alone, then the bonus label and bonus.
                if (stage == 1) {
                    if (super.kind != 0) {
                        if (frameCount < 15L)
                            font.drawText(g, completeText, canvas.getWidth() / 2 - font.textWidth(completeText) / 2,
                                    canvas.getHeight() / 2 - font.lineHeight() / 2);

                        // The break leaves the switch, so nothing else is drawn while the count
                        // shows.
                        if (showingCount) {
                            font.drawText(g, thText, canvas.getWidth() / 2 - font.textWidth(thText) / 2, subTitlePos[1]);
                            font.drawText(g, "" + score, canvas.getWidth() / 2 - font.textWidth("" + score) / 2, hudPos[1]);
                            break;
                        }
                        if (showingBonusLabel)
                            font.drawText(g, epText, canvas.getWidth() / 2 - font.textWidth(epText) / 2, resultPos[1]);
                        if (showingBonus)
                            font.drawText(g, "" + (score * 20), canvas.getWidth() / 2 - font.textWidth("" + (score * 20)) / 2, titleTextPos[1]);
                    } else
                        font.drawText(g, completeText, canvas.getWidth() / 2 - font.textWidth(completeText) / 2,
                                canvas.getHeight() / 2 - font.lineHeight() / 2);
                    break;
                }
                // During play the tile count shows once it is above 0.
                if (score > 0) {
                    font.drawText(g, scoreLabel + score, messagePos[0], messagePos[1]);
                }
                break;
            }

            case 8: {
                background.setPosition2(0, 0);
                background.draw(g);

                // Grid, falling pieces and effects first, then the loss sprite, then actors 34 to
                // 40 on top.
                for (int idx = 0; idx < 34; idx++) {
                    actors[idx].posX = actorPositions[idx][0];
                    actors[idx].posY = actorPositions[idx][1];
                    if (actors[idx].isInView(0, 0, canvas.getWidth(),
                            canvas.getHeight())) {
                        actors[idx].draw(g);
                    }
                }
                if (bossActive) {
                    sprites[1].setPosition(spritePositions[1][0], spritePositions[1][1]);
                    sprites[1].draw(g);
                }
                for (int idx = 34; idx < 41; idx++) {
                    actors[idx].posX = actorPositions[idx][0];
                    actors[idx].posY = actorPositions[idx][1];
                    if (actors[idx].isInView(0, 0, canvas.getWidth(),
                            canvas.getHeight())) {
                        actors[idx].draw(g);
                    }
                }
                // Health bar beside the ship during play only.
                if (stage == 0) {
                    drawVerticalHealthBar(g, actorPositions[38][0] + actors[38].getWidth(),
                            actorPositions[38][1] + (tileSize[1] / 2));
                }
                if (shooting) {
                    for (int idx = 41; idx < actors.length; idx++) {
                        actors[idx].posX = actorPositions[idx][0];
                        actors[idx].posY = actorPositions[idx][1];
                        if (actors[idx].isInView(0, 0, canvas.getWidth(), canvas.getHeight())) {
                            // The shot body is clipped to the span from its start to the head,
                            // then the clip is reset to the full canvas.
                            if (idx == 42) {
                                // clip the shot to the distance it has travelled
                                g.setClip(actorPositions[41][0], actorPositions[41][1], shotX[column] - actorPositions[41][0],
                                        actors[41].getHeight());
                                actors[42].draw(g);
                                g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
                            } else {
                                actors[idx].draw(g);
                            }
                        }
                    }
                }
                sprites[0].setPosition(spritePositions[0][0], spritePositions[0][1]);
                sprites[0].draw(g);
                actors[44].posX = actorPositions[44][0];
                actors[44].posY = actorPositions[44][1];
                actors[44].draw(g);
                // Remaining targets: totalTargets minus pieces shot.
                drawLabel(g, totalTargets - killCount, spritePositions[0][0] + sprites[0].width,
                        spritePositions[0][1], sprites[0].width);
                break;
            }


            case 9: {
                background.setPosition2(scrollOffsets[0], scrollOffsets[1]);
                background.draw(g);

                sprites[0].setPosition(spritePositions[0][0], spritePositions[0][1]);
                sprites[0].draw(g);
                for (int idx = 0; idx < actors.length; idx++) {
                    actors[idx].posX = actorPositions[idx][0];
                    actors[idx].posY = actorPositions[idx][1];
                    if (actors[idx].isInView(0, 0, canvas.getWidth(), canvas.getHeight())) {
                        actors[idx].draw(g);
                    }
                }

                sprites[3].setPosition(scorePos[0], scorePos[1]);
                sprites[3].draw(g);
                // Deliveries still needed.
                drawLabel(g, deliverGoals[variant] - deliveredCount, scorePos[0] + sprites[3].width, scorePos[1],
                        sprites[3].width);

                if (dropping) {
                    // The drop grows over six frames: a rectangle half the picture's size for
                    // ticks 0 and 1, 80 percent for 2 and 3, full size for 4 and 5, then a
                    // picture: pickIndex 0 and 1 use frogSprites[0] with frames 0 and 1, 2 and 3
                    // use frogSprites[1] with frames 0 and 1.
                    if (dropTicks <= 1) {
                        g.fillRect(ballPos[0] + sprites[frogSprites[0]].width / 4,
                                ballPos[1] + sprites[frogSprites[0]].height / 4,
                                sprites[frogSprites[0]].width - sprites[frogSprites[0]].width / 2,
                                sprites[frogSprites[0]].height - sprites[frogSprites[0]].height / 2);
                    }
                    else if (dropTicks <= 3) {
                        g.fillRect(ballPos[0] + sprites[frogSprites[0]].width / 10,
                                ballPos[1] + sprites[frogSprites[0]].height / 10,
                                sprites[frogSprites[0]].width - sprites[frogSprites[0]].width / 5,
                                sprites[frogSprites[0]].height - sprites[frogSprites[0]].height / 5);
                    }
                    else if (dropTicks <= 5) {
                        g.fillRect(ballPos[0], ballPos[1], sprites[frogSprites[0]].width,
                                sprites[frogSprites[0]].height);
                    } else {
                        if (pickIndex % 2 == 0) {
                            int idx = (pickIndex == 0) ? 0 : 1;
                            sprites[frogSprites[idx]].setPosition(ballPos[0], ballPos[1]);
                            sprites[frogSprites[idx]].setFrame(0);
                            sprites[frogSprites[idx]].draw(g);
                        } else {
                            int idx = (pickIndex == 1) ? 0 : 1;
                            sprites[frogSprites[idx]].setPosition(ballPos[0], ballPos[1]);
                            sprites[frogSprites[idx]].setFrame(1);
                            sprites[frogSprites[idx]].draw(g);
                        }
                    }
                }
                // The inherited prompt shows while the frog waits, and during a jump only for
                // variants above 0.
                if (carrying || jumping) {
                    if (carrying) {
                        paintSprite(g);
                    } else if (variant > 0) {
                        paintSprite(g);
                    }
                }

                // Frame 2 of actor 1's anim 0 fills the whole screen in the current colour.
                if (actors[1].sequence == 0 && actors[1].frame == 2) {
                    g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
                }
                break;
            }

            default:
                break;
        }

    }

    /**
     * Returns 1 for a win, -1 for a loss and 0 while the level goes on.
     */
    public final byte computeResult() {
        if (finished)
            return 1;
        else if (failed)
            return -1;

        if (resultState == 2) {
            if (System.currentTimeMillis() - startTime >= timeLimit)
                return -1;
        } else if (resultState == 1) {
            if (System.currentTimeMillis() - startTime >= timeLimit) {
                return 1;
            }
        }

        return 0;
    }

    public final void onMessage(int type, String msg) {

        // Messages go to the super handler unless the timer runs; level 5 consumes them during its
        // intro, where type -7 skips the intro.
        if (!isTimerRunning()) {
            super.onMessage(type, msg);
            return;
        }

        switch (levelId) {
            case 5: {
                if (subState == 0) {
                    if (type == -7) {

                        if (isTimerRunning()) {
                            restartLevel();
                        }
                    }
                } else {
                    super.onMessage(type, msg);
                    return;
                }
                break;
            }

            default: {
                super.onMessage(type, msg);
                break;
            }
        }
    }

    // scrolls the background layers
    private void scrollBackgrounds() {

        // Level 7 backdrop moves left 1 per call and restarts at the layer width below 0; level 4
        // layers move right at 1 + boost and 4 + boost, wrapped by modulo.
        switch (levelId) {
            case 7: {
                scrollX = (scrollX - 1) % background.getWidth2();
                if (scrollX < 0) {
                    scrollX = background.getWidth2();
                }
                break;
            }
            case 4: {
                // e.g. with boost 2 the upper layer moves 3 per frame and the lower 6.
                backgroundX = (backgroundX + 1 + scrollOffset) % background.getWidth2();
                backgroundRightX = (backgroundRightX + 4 + scrollOffset) % background.getWidth2();
                break;
            }
            default:
                break;
        }
    }

    private void moveBall() {
        switch (levelId) {

            case 4: {
                // Actor 4 speeds up by 1 per frame to at most 4 rightward; on reaching actor 1
                // while not moving left it bounces back at -10, and from -10 it takes 14 frames to
                // get back to 4.
                actorPositions[4][0] += velocity;
                if (velocity < 4) {
                    velocity++;
                }
                if (actorPositions[4][0] >= actorPositions[1][0]) {
                    if (velocity < 0) {
                        return;
                    }
                    velocity = -10;
                }
                break;
            }

            case 5: {
                // One ball step, e.g. zone 1 ({5, 7}) with bounceCount 2 moves 7 across and 9
                // vertically.
                actorPositions[26][0] += (throwSteps[stepIndex][0] + bounceCount) * stepDirX;
                actorPositions[26][1] += (throwSteps[stepIndex][1] + bounceCount) * stepDirY;
                // Anim 0 below y 128 and anim 2 above it.
                if ((actorPositions[26][1] > tileSize[1] * 8) && (actorPositions[26][1] < canvas.getHeight())) {
                    if (actors[26].sequence != 0)
                        actors[26].play((byte) 0, (byte) 0, (byte) 0);
                }
                else {
                    if ((actorPositions[26][1] > 0) && (actorPositions[26][1] <= tileSize[1] * 8)) {
                        if (actors[26].sequence != 2)
                            actors[26].play((byte) 2, (byte) 0, (byte) 0);
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    // swings the power gauge back and forth
    private void sweepGauge() {
        switch (levelId) {
            case 4: {
                // Example for variant 0 with step 3 from 50: 53, 56, ... 101; at 101 the direction
                // turns and the next value is 98.
                if (powerLevel > 0 && powerLevel < 100) {
                    powerLevel += paceSteps[variant] * direction;
                } else if (powerLevel >= 100) {
                    direction = -1;
                    powerLevel += paceSteps[variant] * direction;
                } else if (powerLevel <= 0) {
                    direction = 1;
                    powerLevel += paceSteps[variant] * direction;
                }
                break;
            }
            default:
                break;
        }
    }

    private void decayBoost() {
        switch (levelId) {
            case 4: {
                // Every 5 frames the boost drops by 1, unless the runner's next x would reach the
                // right limit.
                frameTicks--;
                if (frameTicks == 0) {
                    frameTicks = 5;
                    if (scrollOffset > 0 && actorPositions[1][0] + 4 - 7 + scrollOffset < playerRightLimit[0])
                        scrollOffset--;
                }
                break;
            }
            default:
                break;
        }
    }

    private void setFlipped(int idx) {
        switch (levelId) {
            case 5: {
                // Blocks at enemyIds indices 0 to 2, 6, 7 and 9 face one way and the rest are
                // mirrored.
                if ((idx >= 0 && idx <= 2) || (idx >= 6 && idx <= 7) || idx == 9) {
                    actors[enemyIds[idx]].mirrored = false;
                } else {
                    actors[enemyIds[idx]].mirrored = true;
                }
                break;
            }
            default:
                break;
        }
    }

    private void updateBlocks() {
        switch (levelId) {
            case 5: {
                for (int idx = 0; idx < enemyIds.length + 1; idx++) {
                    // Walks actors 0 to 11, the slots blockHits covers.
                    if (blockHits[idx] > 0 && actors[idx].visible == false) {
                        actors[idx].visible = true;
                    }
                    // a destroyed block blinks until its counter reaches -10
                    else if (blockHits[idx] <= 0 && blockHits[idx] >= -10) {
                        // Example: a block at 0 scores 10 once and hides, goes to -1 and shows, -2
                        // and hides, and so on; at -10 it hides and goes to -11, then stays
                        // hidden. Slots that start at -10 never pass 0, so they do not score.
                        if (blockHits[idx] == 0)
                            addScore(10);
                        if (blockHits[idx] % 2 == 0) {
                            actors[idx].visible = false;
                            blockHits[idx]--;
                        } else {
                            actors[idx].visible = true;
                            blockHits[idx]--;
                        }
                    }
                    else if (blockHits[idx] <= -10) {
                        actors[idx].visible = false;
                    }
                    // Hit animations end in idle: actor 0 from 7 to 9, blocks from 7 to 3 and from
                    // 8 to 5 while still alive.
                    if (idx == 0 && actors[0].sequence == 7 && actors[0].animDone) {
                        actors[idx].play((byte) 9, (byte) 0, (byte) 0);
                    } else if (actors[idx].sequence == 7 && actors[idx].animDone && blockHits[idx] > 0) {
                        actors[idx].play((byte) 3, (byte) 0, (byte) 0);
                    } else if (actors[idx].sequence == 8 && actors[idx].animDone && blockHits[idx] > 0) {
                        actors[idx].play((byte) 5, (byte) 0, (byte) 0);
                    }

                }
                break;
            }
            default:
                break;
        }
    }

    private void checkCollisions() {
        switch (levelId) {

            case 5: {
                // left wall
                if (touchPoint[0] <= bounds[0]) {
                    stepDirX = (byte) 1;
                    playSound("05B2.wav", false);
                    // Only a wall hit while rising adds speed, up to 3 extra per axis.
                    if (stepDirY == -1 && bounceCount < 3) {
                        bounceCount++;
                    }
                    if (lanesIds != null) {
                        // The canvas is split into lanesIds.length / 2 = 5 rows; the left lane of
                        // the row holding the ball plays 2 if idle, else 4.
                        int idx = canvas.getHeight() / (lanesIds.length / 2);
                        for (int jdx = 0; jdx < lanesIds.length / 2; jdx++) {
                            if (touchPoint[1] >= idx * jdx && touchPoint[1] < idx * (jdx + 1)) {
                                if (actors[lanesIds[jdx * 2]].sequence == 1) {
                                    actors[lanesIds[jdx * 2]].play((byte) 2, (byte) 0, (byte) 1);
                                } else
                                    actors[lanesIds[jdx * 2]].play((byte) 4, (byte) 0, (byte) 1);
                            }
                        }

                    }
                }
                // right wall
                if (touchPoint[0] >= bounds[1]) {
                    playSound("05B2.wav", false);
                    stepDirX = (byte) -1;
                    if (stepDirY == -1 && bounceCount < 3) {
                        bounceCount++;
                    }
                    if (lanesIds != null) {
                        int idx = canvas.getHeight() / (lanesIds.length / 2);
                        for (int jdx = 0; jdx < lanesIds.length / 2; jdx++) {
                            if (touchPoint[1] >= idx * jdx && touchPoint[1] < idx * (jdx + 1)) {
                                if (actors[lanesIds[jdx * 2 + 1]].sequence == 1) {
                                    actors[lanesIds[jdx * 2 + 1]].play((byte) 2, (byte) 0, (byte) 1);
                                } else
                                    actors[lanesIds[jdx * 2 + 1]].play((byte) 4, (byte) 0, (byte) 1);
                            }
                        }
                    }
                }
                // bat
                if (touchPoint[1] >= exitPos[1] && touchPoint[1] <= (exitPos[1] + brickSize[1])) {
                    // Bat band: ball centre from exitPos y to 16 below; the zone picks direction
                    // and speed as in handleKey, and steering stays locked until the bat's
                    // animation ends.
                    for (int idx = 1; idx <= 4; idx++) {
                        if (touchPoint[0] > (actorPositions[28][0] + 15 - (brickSize[0] / 2) + (brickStep * (idx - 1)))
                                && touchPoint[0] <= (actorPositions[28][0] + 15 - (brickSize[0] / 2) + (brickStep * idx))) {
                            if (idx == 1 || idx == 2) {
                                // lock bat movement
                                playerCanMove = false;
                                actors[28].play((byte) 9, (byte) 0, (byte) 1);
                                stepDirX = (byte) -1;
                            }
                            else if (idx == 3 || idx == 4) {
                                // lock bat movement
                                playerCanMove = false;
                                actors[28].play((byte) 11, (byte) 0, (byte) 1);
                                stepDirX = (byte) 1;
                            }
                            stepIndex = (byte) (idx - 1);
                            stepDirY = -1;
                            playSound("05B2.wav", false);
                        }
                    }
                }
                // block rows
                for (int idx = 0; idx < rowOffsets.length; idx++) {
                    // A ball in a row's 16-pixel band tests that row's blocks; the first live one
                    // under it reverses the y direction, loses a hit and ends the method, so at
                    // most one block is hit per frame.
                    if (touchPoint[1] >= rowOffsets[idx] && touchPoint[1] < (rowOffsets[idx] + paddleSize[1])) {
                        for (int jdx = 0; jdx < rowGroups[idx].length; jdx++) {
                            int left, right;
                            // Hit span centred on the actor: 70 wide for actor 0, 30 for the
                            // blocks.
                            if (idx == 0) {
                                left = actorPositions[rowGroups[idx][jdx]][0] + (actors[rowGroups[idx][jdx]].getWidth() / 2)
                                        - (ballSize[0] / 2);
                                right = actorPositions[rowGroups[idx][jdx]][0] + (actors[rowGroups[idx][jdx]].getWidth() / 2)
                                        + (ballSize[0] / 2);
                            } else {
                                left = actorPositions[rowGroups[idx][jdx]][0] + (actors[rowGroups[idx][jdx]].getWidth() / 2)
                                        - (paddleSize[0] / 2);
                                right = actorPositions[rowGroups[idx][jdx]][0] + (actors[rowGroups[idx][jdx]].getWidth() / 2)
                                        + (paddleSize[0] / 2);
                            }
                            if (touchPoint[0] >= left && touchPoint[0] <= right && blockHits[rowGroups[idx][jdx]] > 0) {
                                stepDirY *= -1;
                                if (rowGroups[idx][jdx] == 0) {
                                    actors[0].play((byte) 7, (byte) 0, (byte) 1);
                                    playSound("0406.wav", false);
                                }
                                else {
                                    if (actors[rowGroups[idx][jdx]].sequence == 3) {
                                        actors[rowGroups[idx][jdx]].play((byte) 7, (byte) 0, (byte) 1);
                                    } else
                                        actors[rowGroups[idx][jdx]].play((byte) 8, (byte) 0, (byte) 1);
                                }
                                blockHits[rowGroups[idx][jdx]]--;
                                return;
                            }
                        }
                    }
                }
                break;
            }

            case 7: {
                for (int idx = 1; idx < 10; idx++) {
                    // Ball (actor 10) inside tile i: x strictly within the tile's first 16 pixels
                    // and the ball's 16-pixel box below the tile's top and above its bottom.
                    if (actorPositions[10][0] > actorPositions[idx][0]
                            && actorPositions[10][0] < actorPositions[idx][0] + cellSize[0]
                            && actorPositions[10][1] > actorPositions[idx][1]
                            && (((actorPositions[10][1] + cellSize[1]) < (actorPositions[idx][1] + actors[idx].getHeight())))) {
                        // Only an untouched tile in anim 0 scores; the hit animation replaces it
                        // until the tile wraps.
                        if (actors[idx].sequence == 0) {
                            score++;
                            playSound("0406.wav", false);
                        }
                        // The hit animation follows the power: above 3 anim 3, exactly 3 anim 2,
                        // lower anim 1.
                        if (speedLevel > 3) {
                            actors[idx].play((byte) 3, (byte) 0, (byte) 1);
                        }
                        else if (speedLevel > 2) {
                            actors[idx].play((byte) 2, (byte) 0, (byte) 1);
                        }
                        else {
                            actors[idx].play((byte) 1, (byte) 0, (byte) 1);
                        }
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    private void updateBallPos() {
        switch (levelId) {
            case 5: {
                touchPoint[0] = actorPositions[26][0] + (actors[26].getWidth() / 2);
                touchPoint[1] = actorPositions[26][1] + (actors[26].getHeight() / 2);
                break;
            }
            default:
                break;
        }
    }

    private void moveTopTarget() {
        switch (levelId) {
            case 5: {
                // Actor 0 in anim 9 follows the ball's x at 5 per frame while the ball rises and
                // goes back to topPos x while it falls.
                if (stepDirY == -1) {
                    if (actors[0].sequence == 9) {
                        if (actorPositions[0][0] > actorPositions[26][0])
                            actorPositions[0][0] = actorPositions[0][0] - 5;
                        else if (actorPositions[0][0] < actorPositions[26][0])
                            actorPositions[0][0] = actorPositions[0][0] + 5;
                    }
                }
                else {
                    if (actors[0].sequence == 9) {
                        if (actorPositions[0][0] > topPos[0])
                            actorPositions[0][0] = actorPositions[0][0] - 5;
                        else if (actorPositions[0][0] < topPos[0])
                            actorPositions[0][0] = actorPositions[0][0] + 5;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    // fills count distinct random slots with values below mode, the rest with -1
    private void placeRandom(int[] slots, int count, byte mode) {
        // Needs count no larger than slots.length; slots not chosen stay -1.
        switch (levelId) {
            case 8: {
                for (int jdx = 0; jdx < slots.length; jdx++) {
                    slots[jdx] = -1;
                }
                int[] picks = new int[count];
                // Draws count distinct indices: draw jdx lies in 0 to length - jdx - 1 and is
                // pushed past each earlier pick not above it, with swaps keeping picks sorted.
                // With 4 slots: first 2; a second draw of 2 becomes 3, giving {2, 3}; a second
                // draw of 1 gives {1, 2}.
                for (int jdx = 0; jdx < count; jdx++) {
                    picks[jdx] = randomInt(slots.length - jdx);
                    for (int kdx = 0; kdx < jdx; kdx++) {
                        if (picks[jdx] >= picks[kdx])
                            picks[jdx]++;
                        else {
                            int tmp = picks[kdx];
                            picks[kdx] = picks[jdx];
                            picks[jdx] = tmp;
                        }
                    }
                }
                // Each chosen slot gets 0 to mode - 1.
                for (int jdx = 0; jdx < count; jdx++) {
                    slots[picks[jdx]] = randomInt(mode);
                }
                break;
            }
            default:
                break;
        }
    }

    private void advanceShot() {
        switch (levelId) {
            case 8: {
                // A fresh shot starts anim 4 on actor 41, which is then switched to anim 5 in the
                // same frame.
                if (shotX[column] == dropPos[0]) {
                    actors[41].play((byte) 4, (byte) 0, (byte) 1);
                }
                if (actors[41].sequence == 4) {
                    actors[41].play((byte) 5, (byte) 1, (byte) 1);
                }
                // The head moves 2 per frame from 176 to 224, 24 frames; its y jumps 0 to 4 down
                // when level with dropPos and drifts back 1 per frame.
                if (shotX[column] < maxShift) {
                    shotX[column] += 2;
                    actorPositions[43][0] = shotX[column];
                    if (actorPositions[43][1] == dropPos[1]) {
                        actorPositions[43][1] += randomInt(5);
                    } else if (actorPositions[43][1] < dropPos[1]) {
                        actorPositions[43][1]++;
                    } else if (actorPositions[43][1] > dropPos[1]) {
                        actorPositions[43][1]--;
                    }
                } else {
                    // Arrival removes the column's bottom piece: killCount rises, columnHealth
                    // falls, the effect slides out and the stack drops a row.
                    killCount++;
                    shooting = false;
                    columnHealth[column]--;
                    rowActive[column] = true;
                    rowFlags[column] = true;
                    shotX[column] = dropPos[0];
                    actorPositions[43][1] = dropPos[1];
                    actors[38].play((byte) 5, (byte) 0, (byte) 0);
                    // Effect anim 8 if the removed piece showed anim 9, else 6.
                    if (actors[26 + column].sequence == 9)
                        actors[30 + column].play((byte) 8, (byte) 0, (byte) 0);
                    else {
                        actors[30 + column].play((byte) 6, (byte) 0, (byte) 0);
                    }
                    actors[26 + column].visible = false;
                    actors[30 + column].visible = true;
                }
                break;
            }
            default:
                break;
        }
    }

    private void moveLowerRow() {
        switch (levelId) {
            case 8: {

                for (int idx = 0; idx < rowActive.length; idx++) {
                    if (rowActive[idx]) {
                        // Slides 8 per frame until past -32, then hides and returns to the column
                        // x.
                        if (actorPositions[30 + idx][0] > (-tileSize[0] * 2))
                            actorPositions[30 + idx][0] -= 8;
                        else {
                            actors[30 + idx].visible = false;
                            rowActive[idx] = false;
                            actorPositions[30 + idx][0] = gridBounds[0] + ((gridBounds[2] * idx) / 4);
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private void moveUpperRow() {
        switch (levelId) {
            case 8: {
                for (int idx = 0; idx < 4; idx++) {
                    if (rowFlags[idx]) {
                        // The column moves down 5 per frame while its top cell is at or above y
                        // 64, one row height, then every cell snaps to its row y.
                        if (actorPositions[10 + idx][1] <= gridBounds[1] + (gridBounds[3] / 5)) {
                            for (int jdx = 0; jdx < 5; jdx++) {
                                actorPositions[10 + (jdx * 4) + idx][1] += 5;
                            }
                        }
                        else {
                            // Rows go bottom up so each one copies the row above before that row
                            // changes; only the bottom columnHealth rows stay visible, e.g. health
                            // 2 shows rows 3 and 4.
                            for (int jdx = 4; jdx >= 0; jdx--) {
                                actorPositions[10 + (jdx * 4) + idx][1] = gridBounds[1] + ((gridBounds[3] * jdx) / 5);
                                if ((columnHealth[idx] <= (4 - jdx))) {
                                    actors[10 + (jdx * 4) + idx].visible = false;
                                } else {
                                    // Middle rows copy the animation above; the bottom row takes 9
                                    // if the row above shows 4, else 10, and the top row keeps its
                                    // own.
                                    if (!(jdx == 0) && !(jdx == 4)) {
                                        actors[10 + (jdx * 4) + idx].play(actors[10 + ((jdx - 1) * 4) + idx].sequence,
                                                (byte) 0, (byte) 0);
                                    } else if (jdx == 4) {
                                        if (actors[10 + ((jdx - 1) * 4) + idx].sequence == 4) {
                                            actors[10 + (jdx * 4) + idx].play((byte) 9, (byte) 0, (byte) 0);
                                        } else {
                                            actors[10 + (jdx * 4) + idx].play((byte) 10, (byte) 0, (byte) 0);
                                        }
                                    }
                                    actors[10 + (jdx * 4) + idx].visible = true;
                                }

                            }

                            rowFlags[idx] = false;
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private void updateColumns() {
        switch (levelId) {

            case 8: {
                for (int idx = 0; idx < rowHit.length; idx++) {
                    // Checks each column's faller against its slot in the most recent spawn row.
                    if (rowHit[idx] && spawnPlan[spawnIndex - 1][idx] != -1) {
                        // Landing y is one row above the stack: 32 + 160 * (4 - health) / 5, e.g.
                        // health 1 gives 128.
                        if (actorPositions[0 + idx][1] < gridBounds[1] + ((gridBounds[3] * (4 - columnHealth[idx])) / 5)) {
                            actorPositions[0 + idx][1] += 5;
                        } else {
                            rowHit[idx] = false;
                            columnHealth[idx]++;
                            // A sixth piece loses: stage 2 and the ship's loss animation.
                            if (columnHealth[idx] > 5) {
                                stage = 2;
                                shooting = false;
                                actors[37].visible = false;
                                actors[39].visible = false;
                                actors[38].visible = true;
                                actors[38].play((byte) 3, (byte) 0, (byte) 1);
                                return;
                            }
                            // The faller goes back above the screen and the stack is redrawn; the
                            // new top takes the faller's look: anim 4 gives 4 (9 on the bottom
                            // row), anything else 5 (10 on the bottom row).
                            actorPositions[0 + idx][1] = tileSize[1] * -5;
                            for (int jdx = 0; jdx < 5; jdx++) {
                                if ((columnHealth[idx] <= (4 - jdx))) {
                                    actors[10 + (jdx * 4) + idx].visible = false;
                                }
                                else {
                                    if (actors[0 + idx].sequence == 4 && jdx == (5 - columnHealth[idx])) {
                                        if (jdx == 4)
                                            actors[10 + (jdx * 4) + idx].play((byte) 9, (byte) 0, (byte) 0);
                                        else {
                                            actors[10 + (jdx * 4) + idx].play((byte) 4, (byte) 0, (byte) 0);
                                        }
                                    }
                                    else if (jdx == (5 - columnHealth[idx])) {
                                        if (jdx == 4)
                                            actors[10 + (jdx * 4) + idx].play((byte) 10, (byte) 0, (byte) 0);
                                        else {
                                            actors[10 + (jdx * 4) + idx].play((byte) 5, (byte) 0, (byte) 0);
                                        }
                                    }
                                    actors[10 + (jdx * 4) + idx].visible = true;
                                }
                            }
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private void swayRow() {
        switch (levelId) {
            case 8: {
                for (int idx = 0; idx < 4; idx++) {
                    // Full columns shift every cell 2 pixels up or down, alternating each frame so
                    // they stay in place on average; the sound plays once per cell.
                    if (columnHealth[idx] == 5) {
                        for (int jdx = 0; jdx < 5; jdx++) {
                            actorPositions[10 + (jdx * 4) + idx][1] += (2 * swayDir);
                            playSound("02.wav", false);
                        }
                    }
                }
                // Flipped once per call, after all columns, so every full column moves the same
                // way in a frame.
                swayDir *= -1;
                break;
            }
            default:
                break;
        }
    }

    private void moveChar() {
        switch (levelId) {
            case 8: {
                // The ship slides 5 per frame toward its column's rest x, snapping on the last
                // step and switching to anim 5; e.g. column 2 rests at 44 + 80 - 8 = 116.
                if (actorPositions[38][0] > gridBounds[0] + ((gridBounds[2] * column) / 4) + halfOffset) {
                    if (actorPositions[38][0] - 5 > gridBounds[0] + ((gridBounds[2] * column) / 4) + halfOffset) {
                        actorPositions[38][0] -= 5;
                        if (actors[38].sequence != 0) {
                            actors[38].play((byte) 0, (byte) 0, (byte) 0);
                        }
                    } else {
                        actorPositions[38][0] = gridBounds[0] + ((gridBounds[2] * column) / 4) + halfOffset;
                        if (actors[38].sequence != 5) {
                            actors[38].play((byte) 5, (byte) 1, (byte) 0);
                        }
                    }
                } else if (actorPositions[38][0] < gridBounds[0] + ((gridBounds[2] * column) / 4) + halfOffset) {
                    if (actorPositions[38][0] + 5 < gridBounds[0] + ((gridBounds[2] * column) / 4) + halfOffset) {
                        actorPositions[38][0] += 5;
                        if (actors[38].sequence != 0) {
                            actors[38].play((byte) 0, (byte) 0, (byte) 0);
                        }
                    } else {
                        actorPositions[38][0] = gridBounds[0] + ((gridBounds[2] * column) / 4) + halfOffset;
                        if (actors[38].sequence != 5) {
                            actors[38].play((byte) 5, (byte) 1, (byte) 0);
                        }
                    }
                }
                break;
            }

            case 9: {
                // Level 9 player cycle: anim 0 to 7, 6 to 5, 5 done to 7, 1 done to 2, 7 done to
                // 10.
                if (actors[0].sequence == 0) {
                    actors[0].play((byte) 7, (byte) 0, (byte) 1);
                } else if (actors[0].sequence == 6) {
                    actors[0].play((byte) 5, (byte) 0, (byte) 1);
                } else if (actors[0].sequence == 5 && actors[0].animDone) {
                    actors[0].play((byte) 7, (byte) 0, (byte) 1);
                }
                if (actors[0].sequence == 1 && actors[0].animDone) {
                    actors[0].play((byte) 2, (byte) 0, (byte) 1);
                }
                if (actors[0].sequence == 7 && actors[0].animDone) {
                    actors[0].play((byte) 10, (byte) 0, (byte) 0);
                }
                break;
            }

            default:
                break;
        }
    }

    private void moveUp() {
        switch (levelId) {
            case 8: {
                // Rises 7 per frame while not held; once within 7 of rest it snaps to 180 and
                // descending ends.
                if (actorPositions[38][1] - 7 < descendBounds[0]) {
                    actorPositions[38][1] = shipPos[1];
                    actors[38].play((byte) 5, (byte) 0, (byte) 0);
                    descending = false;
                } else {
                    if (!lifting)
                        actorPositions[38][1] -= 7;
                }

                break;
            }
            default:
                break;
        }
    }

    private void updateWave() {
        switch (levelId) {
            case 8: {
                // Actor 37 moves 5 per frame and turns beyond -320 or 480.
                actorPositions[37][0] += 5 * moveDir;
                if (actorPositions[37][0] < swayBounds[0]) {
                    actors[37].mirrored = true;
                    moveDir = 1;
                } else if (actorPositions[37][0] > swayBounds[1]) {
                    actors[37].mirrored = false;
                    moveDir = -1;
                }
                // Marker 44: within 96 pixels past the right edge it appears at the right side
                // when actor 37 heads left; between its own width and 128 past the left edge it
                // appears at the left side when actor 37 heads right; while actor 37 is on screen
                // it hides.
                if (actorPositions[37][0] > canvas.getWidth()) {
                    if (actorPositions[37][0] < (canvas.getWidth() + (tileSize[0] * 6))) {
                        if (moveDir == -1) {
                            actorPositions[44][0] = sidePos[1][0];
                            actors[44].visible = true;
                        } else {
                            actors[44].play((byte) 26, (byte) 0, (byte) 0);
                        }
                    }
                } else if (actorPositions[37][0] < -actors[37].getWidth()) {
                    if (actorPositions[37][0] > (-tileSize[0] * 8)) {
                        if (moveDir == 1) {
                            actorPositions[44][0] = sidePos[0][0];
                            actors[44].visible = true;
                        } else {
                            actors[44].play((byte) 28, (byte) 0, (byte) 0);
                        }
                    }
                } else {
                    actors[44].visible = false;
                }
                // Catch test: heading right, actor 37's x within 32 left of the ship's; heading
                // left, within 32 right of it; in both cases the ship's y must be within
                // hitBounds.
                if (moveDir == 1) {
                    if (actorPositions[37][0] + hitRange[1] > actorPositions[38][0]
                            && (actorPositions[37][0] + hitRange[1]) < (actorPositions[38][0] + hitRange[1])
                            && actorPositions[38][1] >= hitBounds[0] && actorPositions[38][1] <= hitBounds[1]) {
                        stage = 1;
                        showCatch();
                        actors[39].mirrored = true;
                    }
                } else if (moveDir == -1) {
                    if (actorPositions[37][0] < (actorPositions[38][0] + hitRange[1]) && (actorPositions[37][0] > actorPositions[38][0]
                            && actorPositions[38][1] >= hitBounds[0]) && actorPositions[38][1] <= hitBounds[1]) {
                        stage = 1;
                        showCatch();
                        actors[39].mirrored = false;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private void showCatch() {
        switch (levelId) {
            case 8: {
                // Shows the catch: actor 39 at the ship, vibration and a 10-point loss.
                actorPositions[39][0] = actorPositions[38][0];
                actorPositions[39][1] = actorPositions[38][1];
                actors[39].play((byte) 1, (byte) 0, (byte) 0);
                actors[37].play((byte) 1, (byte) 0, (byte) 1);
                ((AppContext) canvas).vibrate2(200);
                // score down
                addScore(-10);
                break;
            }
            default:
                break;
        }
    }

    private int randomInt(int bound) {
        int ret;
        // Returns 0 to bound - 1; bound must be positive.
        return ret = Math.abs(random.nextInt()) % bound;
    }

    private void drawBar(Graphics g, int[] bounds, int speed, int level, boolean inSweetZone) {
        switch (levelId) {

            case 4: {
                if (inSweetZone) {
                    // The bar is max + 1 tiles of sprites[2] and offset is the window width in
                    // tiles. Frames: 0 left end, 1 plain, 2 window start, 3 inside, 4 window end,
                    // 5 right end. If tiles were 8 wide with speed 20: max 10, offset 2, window
                    // from tile 4 to 6.
                    int max = (bounds[2] / sprites[2].width);
                    int offset = ((bounds[2] * speed / 100) / sprites[2].width);

                    int xPos = 0;
                    for (int ndx = 0; ndx <= max; ndx++) {
                        if (ndx == 0) {
                            sprites[2].setFrame(0);
                        } else if (ndx == (max - offset) / 2) {
                            sprites[2].setFrame(2);
                        } else if (ndx == ((max - offset) / 2) + offset) {
                            sprites[2].setFrame(4);
                        } else if (ndx > (max - offset) / 2 && ndx < ((max - offset) / 2) + offset) {
                            sprites[2].setFrame(3);
                        } else if (ndx == max) {
                            sprites[2].setFrame(5);
                        } else {
                            sprites[2].setFrame(1);
                        }

                        sprites[2].setPosition(bounds[0] + xPos, bounds[1]);
                        sprites[2].draw(g);

                        xPos += sprites[2].width;
                    }

                    // Marker at bounds x + width * level / 100, centred, with frame 0 above the
                    // bar and frame 1 on it.
                    sprites[3].setFrame(0);

                    sprites[3].setPosition(bounds[0] + (bounds[2] * level / 100) - sprites[3].width / 2,
                            bounds[1] - sprites[3].height);

                    sprites[3].draw(g);
                    sprites[3].setFrame(1);
                    sprites[3].setPosition(bounds[0] + (bounds[2] * level / 100) - sprites[3].width / 2, bounds[1]);

                    sprites[3].draw(g);
                }
                // After the first press sprites[4] marks the spot two marker heights above the
                // bar.
                if (hitFlag) {
                    sprites[4].setPosition(bounds[0] + (bounds[2] * level / 100) - sprites[4].width / 2,
                            bounds[1] - sprites[3].height * 2);
                    sprites[4].draw(g);
                }
                break;
            }
            default:
                break;
        }
    }

    // skips the intro and puts the ball on the bat
    private void restartLevel() {
        // Skips the rest of the intro: hides the side pieces, puts blocks and lanes on idle, shows
        // the bat and starts the countdown, ending as the natural intro does.
        switch (levelId) {
            case 5: {
                // Blocks get a random idle look here, or in the other branch the idle that matches
                // block 1's reveal.
                if ((actors[sideIds[0]].visible && actors[enemyIds[0]].sequence != 3)
                        || actors[enemyIds[0]].sequence != 5) {
                    for (int idx = 0; idx < sideIds.length; idx++) {
                        actors[sideIds[idx]].visible = false;
                    }
                    for (int idx = 0; idx < enemyIds.length; idx++) {
                        if (Math.abs(random.nextInt() % 2) == 0)
                            actors[enemyIds[idx]].play((byte) 3, (byte) 0, (byte) 0);
                        else {
                            actors[enemyIds[idx]].play((byte) 5, (byte) 0, (byte) 0);
                        }
                        actors[enemyIds[idx]].mirrored = false;
                        actors[enemyIds[idx]].play();
                    }
                    updateBlocks();
                } else {
                    for (int idx = 0; idx < enemyIds.length; idx++) {
                        if (actors[enemyIds[0]].sequence == 4)
                            actors[enemyIds[idx]].play((byte) 3, (byte) 0, (byte) 0);
                        else {
                            actors[enemyIds[idx]].play((byte) 5, (byte) 0, (byte) 0);
                        }
                        actors[enemyIds[idx]].mirrored = false;
                        actors[enemyIds[idx]].play();
                    }
                    updateBlocks();
                }
                if (lanesIds != null) {
                    for (int idx = 0; idx < lanesIds.length; idx++) {
                        if (idx == 0 || idx == 3 || idx == 4 || idx == 7 || idx == 8) {
                            actors[lanesIds[idx]].play((byte) 1, (byte) 0, (byte) 0);
                        } else {
                            actors[lanesIds[idx]].play((byte) 3, (byte) 0, (byte) 0);
                        }
                        if (idx % 2 == 0) {
                            actors[lanesIds[idx]].mirrored = false;
                        } else {
                            actors[lanesIds[idx]].mirrored = true;
                        }
                        if (!actors[lanesIds[idx]].visible)
                            actors[lanesIds[idx]].visible = true;
                    }
                }
                actors[0].play((byte) 9, (byte) 0, (byte) 0);
                actors[27].visible = false;
                actors[28].play((byte) 17, (byte) 0, (byte) 1);
                actors[28].reset();
                actors[28].visible = true;
                // Ends in subState 4 with the ball resting on the bat, and sends the same "40"
                // event as the natural intro.
                subState = 4;
                transition(null, "40");
                countdown.start();
                break;
            }
            default:
                break;
        }
    }
}
