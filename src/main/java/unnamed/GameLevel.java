/*
 * Runs one of six small timed mini-games inside a single LevelScene, chosen by levelType (0, 1, 2,
 * 3, 6 or 10), with difficulty 0 to 2 tuning each one. enter calls setupLevel, which decodes the
 * level's tile resource and builds the actors array and the coordinate arrays for that type only.
 * The key callbacks turn key codes (-1 up, -2 down, -3 left, -4 right, -5 fire) into flag and
 * position changes. onUpdate advances animations and the type's state machine each frame while the
 * timer runs, and paintBackground draws that type back to front. computeResult turns won, lost and
 * done (or, for type 1, stateStep plus a timeout) into 1, -1 or 0, and dispose releases the active
 * type's arrays.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * All mini-game state lives in flat fields grouped by type. Only the group for the current
 * levelType is filled in; the other groups keep their declared defaults, which are mostly null. A
 * helper written for one type must therefore be reached only through that type's case of each
 * switch.
 */
public final class GameLevel extends LevelScene {

    /**
     * Set when the level has finished. For every type except 1, computeResult reports a win or a
     * loss only once this is true. Type 0 also sets it when fire is pressed after a win.
     */
    private boolean done = false;
    /**
     * Selects the mini-game and is the same value passed to the superclass. A value other than 0,
     * 1, 2, 3, 6 or 10 falls through every switch, so no setup, input, update or painting happens
     * for it.
     */
    private byte levelType = 0;
    /**
     * Tuning tier 0, 1 or 2. Each setup switch picks counts, speeds and timings from it. Any other
     * value skips those assignments, so the fields keep their declared defaults.
     */
    private byte difficulty = 0;

    /**
     * One generator shared by every type. Ranges are formed as Math.abs(nextInt()) % n, so each
     * draw gives 0 to n-1. Every draw advances the sequence for all later draws, whichever type
     * makes them.
     */
    private final Random random = new Random();
    /**
     * Win and loss flags, read by computeResult together with done. Type 0 also checks them to
     * stop speed input and the blinking marker once the outcome is known.
     */
    private boolean won = false;
    private boolean lost = false;

    /**
     * Sprites for the active type. The meaning of each index differs per type and is fixed in
     * setupLevel. Paint helpers and update steps use hard-coded indices, so reordering the array
     * changes what they draw and test.
     */
    private AnimatedSprite[] actors;
    /**
     * Bitmap fonts, created only by types 3 and 6. dispose skips its loop when this is still null.
     */
    private BitmapFont[] fonts;
    /**
     * Position table for type 6, indexed by actor index: row 0 the player, row 1 the rope end,
     * rows 2 to 11 the cars, row 12 the closing obstacle. It stays null for the other types.
     */
    private int[][] positions;

    /**
     * Main tile background, built from the decoded level resource by every type's setup. Type 6
     * repositions it twice per paint to make a wrapping strip.
     */
    private ScrollingBackground tiles;

    // ── Type 0 state ─────────────────────────────────────────────────────────
    private int stage = 0;
    /**
     * Type 0 tile map: the first layer of the first decoded stage.
     */
    private int[][] scrollMap = null;
    /**
     * Screen position of actors[0], the player. Each frame its x moves by speedSteps[speedIndex],
     * and it is clamped to the screen width.
     */
    private int[] spawnPos = null;
    /**
     * World position of actors[1], the hunter. Its x walks toward targetPos by hunterStep until
     * the hunter is triggered. Its y drops 3 px per frame while sequence 6 plays in stage 1.
     */
    private int[] hunterPos = null;
    /**
     * Position of actors[2]. actors[6] and actors[7] are drawn beside it using labelOffset and
     * shadowOffset. Its x patrols between 0 and the right screen edge.
     */
    private int[] targetPos = null;
    /**
     * Offsets used when painting: hunterOffset places the overlay relative to the hunter, and the
     * other two place the target's companion sprites.
     */
    private int[] hunterOffset = null;
    private int[] labelOffset = null;
    private int[] shadowOffset = null;
    /**
     * Wall sprites actors[3], [4] and [5]. Each starts at x -64 and y 160 (hunterPos y + 16). The
     * left and right pieces rise together by scrollStep; the middle piece only moves sideways.
     */
    private int[] wallLeftPos = null;
    private int[] wallMidPos = null;
    private int[] wallRightPos = null;
    /**
     * Offset from the wall pieces to the filled rectangle drawn between them in paintBackground.
     */
    private int[] wallOffset = null;
    private int[] hitBox = null;

    // ── Type 0 control state ─────────────────────────────────────────────────
    private boolean armed = false;
    /**
     * While true, speedIndex eases one step toward the neutral index 3 about every four frames.
     * Left and right presses clear it.
     */
    private boolean drifting = false;
    /**
     * Set by an aligned fire press. It selects which branch of the hunter's wait logic runs, and
     * it stops updateHopper from parking the walls off-screen each frame.
     */
    private boolean wallsMoved = false;
    /**
     * Pixels the side walls rise per raise. Worked value: wallRightPos y starts at 160, so (160 -
     * 136) * 5 / 100 = 120 / 100 = 1 px in integer arithmetic. Twenty-four raises bring it to 136,
     * which onUpdate treats as the win.
     */
    private int scrollStep = 0;
    /**
     * Frame counters: blinkCounter times the paused marker, and driftCounter spaces the drift
     * steps back to neutral speed.
     */
    private int blinkCounter = 0;
    private int driftCounter = 0;
    /**
     * Index into speedSteps, from 0 to 6. Index 3 gives 0 px per frame, and the two ends give -3
     * and +3.
     */
    private int speedIndex = 0;
    /**
     * Left and right presses since the last speed change. The index only moves once this exceeds
     * 3, and releasing either key resets it.
     */
    private int pressCounter = 0;
    private int[] speedSteps = null;
    /**
     * Frames after triggering before the overlay appears, scaled by frameRate as 45 * frameRate /
     * 20. That is 45 frames at 20 fps and 67 at 30 fps in integer arithmetic.
     */
    private int waitTicks = 45 * AppContext.frameRate / 20;
    /**
     * Pixels per frame the hunter walks toward the target.
     */
    private int hunterStep = 2;
    private boolean triggered = false;
    private int waitCounter = 0;
    /**
     * Frames the hunter waits once triggered: 50 * frameRate / 20, which is 50 frames at 20 fps.
     */
    private int waitLimit = 50 * AppContext.frameRate / 20;
    /**
     * Target patrol speed in px per frame, and its direction (+1 or -1). The direction flips at
     * either screen edge, and actors 2, 6 and 7 are mirrored while it is -1.
     */
    private int moveSpeed = 3;
    private int moveDirection = 1;
    /**
     * True while the target is stopped. Only then can the hunter be triggered, by coming within 10
     * px of it.
     */
    private boolean hopping = false;
    /**
     * Frames of patrol since the last timed stop. It is reset only by the timed stop, not by a
     * random one.
     */
    private int hopTimer = 0;
    /**
     * Patrol frames before a forced stop: 80 * frameRate / 20. A 1-in-100 roll each frame can stop
     * the target sooner.
     */
    private final int hopInterval = 80 * AppContext.frameRate / 20;
    /**
     * stepCounter makes stepSize be computed once per wall slide. stepCount caps a slide at 5
     * steps toward the left or 4 toward the right. A fire release resets both.
     */
    private int stepCounter = 0;
    private int stepSize = 20;
    private int stepCount = 0;
    /**
     * Counts qualifying presses between raises at difficulty 1 and 2, so the walls rise on every
     * third or fifth such press.
     */
    private int pulseCounter = 0;
    /**
     * Flips every third painted frame to blink the paused marker.
     */
    private boolean blinkOn = false;

    // ── Type 1 state ─────────────────────────────────────────────────────────
    private int[] velocity;
    /**
     * True while fire is held in phase 1; the car only advances while it is set.
     */
    private boolean driving;
    /**
     * Once car 0's x reaches stopPos x, velocity gains a vertical component. Once its y reaches
     * stopPos y, the escape phase begins.
     */
    private int[] stopPos;
    /**
     * Target of phase 3: the car rises until its y reaches endPos y, then slides left until its x
     * reaches endPos x.
     */
    private int[] endPos;
    /**
     * Traffic phase: 0 starts the animations, 1 is play, 3 is the escape, 4 is the catch, and 5
     * lets the catcher finish closing in.
     */
    private int phase;
    /**
     * Offset from carPositions[1] at which the overlay is drawn.
     */
    private int[] hudOffset;
    /**
     * Vertical distance above car 0 at which the catcher is placed when it reacts.
     */
    private int dropDistance;
    /**
     * Never assigned in this class, so it stays false and setupLevel always plays the intro
     * animations.
     */
    private boolean skipIntro;
    /**
     * Catcher's horizontal step during phases 4 and 5, computed when the catch begins.
     */
    private int[] stepVelocity;
    /**
     * Turns on drawing of the two door sprites; it is set when the escape phase begins.
     */
    private boolean revealed;
    private int[][] groundMap = null;
    /**
     * Row 0 is the player's car, actors[0]; row 1 is the catcher, actors[1].
     */
    private int[][] carPositions;
    /**
     * Fixed decoration coordinates. Rail 3, platform 0, the gate and the lock are drawn before the
     * cars; the other rails and platform 1 are drawn after them, so they overlap the cars.
     */
    private int[] doorPos = null;
    private int[] exitPos = null;
    private int[][] platforms = null;
    private int[][] rails = null;
    private int[] gatePos = null;
    private int[] lockPos = null;

    // ── Result timer (Type 1) ────────────────────────────────────────────────
    private long startTime;
    /**
     * Outcome marker for computeResult: 0 while undecided, 1 once the car reaches endPos, 2 after
     * the catch.
     */
    private int stateStep;
    /**
     * Milliseconds after startTime before computeResult reports the stateStep outcome.
     */
    private long timeoutMs = 3000L;

    /**
     * Counts frames the catcher holds on frame 4 of sequence 0 or 2. It switches sequence once
     * this reaches fireDelay.
     */
    private int frameCounter = 0;
    /**
     * Hold length in frames: 20 * frameRate / 20, which equals frameRate.
     */
    private final int fireDelay = 20 * AppContext.frameRate / 20;
    /**
     * Flips on every driving frame at difficulty 1, so the car moves only on every other frame.
     */
    private boolean toggle = false;
    /**
     * Decided once per hold on frame 4 of sequence 2. A 1-in-5 roll sends the catcher straight
     * back to sequence 0 instead of waiting fireDelay frames.
     */
    private boolean randomShot = false;
    /**
     * Counts driving frames at difficulty 2, so the car moves on every fourth one.
     */
    private int dropCounter = 0;

    // ── Type 2 state ─────────────────────────────────────────────────────────
    private byte[][] frameTable = null;
    /**
     * Type 2 drawn tile layer (the first decoded layer). wallMap is the collision layer.
     */
    private int[][] pipeTiles = null;
    /**
     * The player's four corner cells in wallMap as {column, row}: [0] top-left, [1] bottom-left,
     * [2] top-right, [3] bottom-right. Cells are 4 px, so the start corners {0,64} to {11,71} make
     * a 48 by 32 px box with playerPos at (0, 256).
     */
    private int[][] gridCells = null;
    /**
     * Player facing: 0 right, 1 down, 2 left, 3 up. This is the same direction code stored in
     * enemies[i][5].
     */
    private int direction = 3;
    /**
     * Per enemy: x, y, the x and y of the last turn point used, speed in px per frame, and
     * direction (0 right, 1 down, 2 left, 3 up).
     */
    private int[][] enemies = null;
    /**
     * Each row is x and y followed by the directions an enemy may leave in; moveEnemy draws only
     * from index 2 onward.
     */
    private int[][] turnPoints = null;
    private int[] playerPos = null;
    /**
     * Sprite offsets from logical points: enemies draw 16 px right and 48 px up, the player 8 px
     * right and 46 px up.
     */
    private int[] spriteOffset = null;
    private int[] playerOffset = null;
    /**
     * Fixed player location used by the caught sequence in phase 3.
     */
    private int[] startPos = null;
    /**
     * How far in px the three spray sprites have grown. Each fire press adds 2, up to 30. B starts
     * once A reaches 15, C once B reaches 15, and all three reset when C passes 30.
     */
    private int shotA = 0;
    private int shotB = 0;
    private int shotC = 0;
    /**
     * Offsets for actors 10 and 11, drawn beside the player in phase 1. sizeB y starts at 16;
     * spray presses grow it, and passing 48 wins.
     */
    private int[] sizeA = null;
    private int[] sizeB = null;
    /**
     * Set by moveEnemy when the enemy's 16 px cell is a turn point other than the one it last
     * turned at.
     */
    private boolean atNewTurnPoint = false;
    /**
     * Snap tolerance: an enemy less than 3 px from such a turn point on both axes is placed
     * exactly on it.
     */
    private int moveStep = 3;
    /**
     * Enemy position rounded down to its 16 px cell, recomputed by each moveEnemy call.
     */
    private int gridX;
    private int gridY;

    /**
     * Rebuilt on each paint as {sprite id, y} pairs for enemies 0 to 2 and the player (id 3),
     * sorted by y so that lower sprites draw later.
     */
    private int[][] drawOrder;
    /**
     * Last movement key passed to shiftGrid. A release clears it to 0 when the walk animation
     * stops.
     */
    private int lastDir = 0;
    /**
     * True while a fire action animation runs. Movement input is ignored until updateChase or a
     * release clears it.
     */
    private boolean pendingMove = false;
    /**
     * Chase phase: 0 sneaking, 1 spraying, 2 won, 3 caught and losing.
     */
    private int phaseIndex = 0;
    /**
     * Set when fire hits enemy 2 from behind. Enemy 2 then stops moving, and the action leads into
     * phase 1.
     */
    private boolean caught = false;
    /**
     * Set when an enemy sees the player, or when fire is used toward an enemy that faces the
     * player. It freezes input, and once alertTimer passes 50 the game moves to phase 3.
     */
    private boolean alerted = false;
    private int shots = 0;
    private int drawTicks = 0;
    /**
     * Counts phase-3 frames on which the player's sequence 6 shows frame 2. The level ends on the
     * first other frame after 20 have been counted.
     */
    private int arrivals = 0;
    private int alertTimer = 0;
    private int introTicks = 0;
    private boolean facingLeft = false;
    /**
     * Frame counter for the difficulty 2 shrink, which takes 1 px off sizeB y every 31 frames.
     */
    private int tick = 0;
    /**
     * Collision layer, rows by columns, where 1 blocks movement. handlePress keeps columns below
     * 60 and rows below 76.
     */
    private int[][] wallMap = null;

    // ── Type 6 state ─────────────────────────────────────────────────────────
    private int[][] cloudMap = null;
    /**
     * Foreground strip offset, kept in [0, tile width) by a modulo in updateRunner.
     */
    private int scrollX = 0;
    private ScrollingBackground backTiles = null;
    /**
     * Background strip offset, which advances twice as fast as scrollX.
     */
    private int scrollXB = 0;
    private int scrollTicks = 0;
    /**
     * Player ground position. Its y of 176 is the ground line: a jump needs y to equal it, and
     * landing restores it.
     */
    private int[] playerStart = null;
    private int[] groundPos = null;
    /**
     * Jump profile. Entries 0 to 8 are subtracted while rising (10+10+10+10+5+3+1+0+0 = 49 px).
     * Entry 9 only changes the animation. Entries 10 to 15 are added while falling
     * (3+5+10+10+10+10 = 48 px), and landing then snaps y back to playerStart.
     */
    private int[] bounceOffsets = null;
    /**
     * Pool of car actor indices 2 to 11. shuffleCars removes each pick, so the pool is empty after
     * setup.
     */
    private int[] carIds = null;
    private int[] sideIds = null;
    /**
     * stateFlags[0] marks a live car and stateFlags[1] a flattened one; carSlots[i][2] holds one
     * of these values.
     */
    private int[] stateFlags = null;
    private int[] reverseFlags = null;
    private int[][] spawnPoints = null;
    /**
     * Speeds: [0] while a car shows sequence 0, [1] for its other running sequences, [2] for
     * flattened cars and for the closing obstacle.
     */
    private int[] speeds = null;
    /**
     * Per car: actor index, side (0 enters from the left, 1 from the right), state flag, and
     * reverse flag.
     */
    private int[][] carSlots = null;
    /**
     * Starting point of the closing obstacle, copied into positions row 12.
     */
    private int[] spawnPoint = null;
    /**
     * Offset from the obstacle to the cover font drawn over it. Its x of -60 also bounds the
     * obstacle's entry, and it shrinks while the obstacle slides.
     */
    private int[] coverOffset = null;
    /**
     * Score label position; the counter and the combo message sit beside it.
     */
    private int[] hudPos = null;
    /**
     * Actor index and side of whatever stunned the player, used to pin the rope end beside it.
     */
    private int[] hitSlot = null;
    private int[] messagePos = null;
    /**
     * Position of the HUD counter, to the right of the score label sprite at hudPos.
     */
    private int hudX;
    private int hudY;
    /**
     * Pixels per frame the obstacle and the cover offset move while sequence 8 plays: 5, 4 or 3 by
     * difficulty.
     */
    private int spawnInterval = 0;
    private int playerSpeed = 4;
    /**
     * Horizontal velocity of the rope end, adjusted on each ground frame by updateHook.
     */
    private int ropeVelocity = -3;
    /**
     * True while the player is airborne or in an action. updateJump then runs instead of the rope
     * and collision checks.
     */
    private boolean hitFlag = false;
    /**
     * True while left is held. A catching rope snaps back at -9 instead of -3 while it is set.
     */
    private boolean movingLeft = false;
    /**
     * Current step of the jump profile in bounceOffsets, from 0 to 16.
     */
    private int riseIndex = 0;
    /**
     * Set by fire in the air. The player then falls 15 px per frame instead of following the jump
     * profile.
     */
    private boolean slamming = false;
    /**
     * Cars flattened so far. At 10, which is every car, the obstacle's approach starts; the HUD
     * shows 10 - hitCount.
     */
    private int hitCount = 0;
    /**
     * Running gaps for placing cars off-screen, each new gap 200 to 699 px, so cars on one side
     * arrive one after another.
     */
    private int nextSpawnLeft = Math.abs(random.nextInt()) % 500 + 200;
    private int nextSpawnRight = Math.abs(random.nextInt()) % 500 + 200;
    /**
     * Set when the player stands inside a live car's span or the obstacle's span. The level is
     * lost once the player's animation ends.
     */
    private boolean stunned = false;
    /**
     * Recomputed after all hits are made: true only when no car is within 60 px of the screen.
     */
    private boolean clear = true;
    /**
     * Set once the player is left of the obstacle. Input stops and the exit sequence plays through
     * to the win.
     */
    private boolean exiting = false;
    /**
     * Set on frame 2 of the exit pull; from then on the rope end is dragged left 6 px per frame.
     */
    private boolean pullingRope = false;
    /**
     * comboCount counts hits in the current window, comboTimer counts frames since the last hit (0
     * means no window is open), and comboBonus is the per-hit extra set by difficulty.
     */
    private int comboCount = 0;
    private int comboTimer = 0;
    private int comboBonus = 0;
    private String comboLabel = null;
    /**
     * Runs the 20-frame combo label animation on actors[13].
     */
    private boolean showCombo = false;
    private int comboFrames = 0;

    // ── Type 10 state ────────────────────────────────────────────────────────
    private int[][] skyMap = null;
    /**
     * Bird's top-left corner. Under player control its y stays between rowYs[0] and rowYs[3].
     */
    private int[] birdPos = null;
    /**
     * The three columns the bird can stand at; column selects one of them.
     */
    private int[][] bucketPos = null;
    /**
     * Tube ends, used as the starting points of the two slot catchers.
     */
    private int[][] tubeEnds = null;
    private int[][] ropeSlots = null;
    /**
     * Off-screen bottom corners from which the projectile starts its patrol.
     */
    private int[][] edgePoints = null;
    /**
     * Single projectile: x, y, patrol direction (+1 or -1), x and y velocity after a throw, and
     * the actor index of the slot that owns it (0 for none).
     */
    private int[][] projectile = null;
    /**
     * Horizontal range for each slot's idle patrol: slot 0 uses the left half of the screen, slot
     * 1 the right half.
     */
    private int[][] zones = null;
    /**
     * Bird height limits and aim bands. A bird above rowYs[1] uses aimDivisors[0], one between
     * rowYs[1] and rowYs[2] uses [1], and one lower uses [2].
     */
    private int[] rowYs = null;
    /**
     * Scratch values refreshed by moveProjectile and checkSlots: half the bird's size, the
     * projectile's centre (centerA) and the bird's centre (centerB).
     */
    private int[] halfSize = null;
    private int[] centerA = null;
    private int[] centerB = null;
    /**
     * x positions of five floor tiles; the last element, 208, is used as their common y.
     */
    private int[] floorXs = null;
    private int[] signPos = null;
    /**
     * Frames a throw takes: the velocity is the distance to the aim point divided by this value,
     * so a larger divisor means a slower shot.
     */
    private int[] aimDivisors = null;
    /**
     * 0 while playing. 1 after the countdown reaches zero: the bird leaves and the level is won. 2
     * after the fifth hit or reaching the bottom row: the bird falls and the level is lost.
     */
    private int subState = 0;
    /**
     * Bucket index, 0 to 2; left and right presses move it one step.
     */
    private int column = 1;
    /**
     * True while the animation of moving between buckets plays; it blocks other input.
     */
    private boolean cueing = false;
    /**
     * Counts frames of that animation; the bird's x is moved on the second one.
     */
    private int cueTicks = 0;
    /**
     * Pixels the bird moves per climb press: 2 at difficulty 0 and 1, 1 at difficulty 2.
     */
    private int stepAmount = 0;
    /**
     * True while a climb pose is held; releasing the key clears it.
     */
    private boolean climbing = false;
    /**
     * Slot patrol speed in px per frame.
     */
    private int lateralSpeed = 5;
    /**
     * Projectile patrol speed along the bottom edge.
     */
    private int edgeSpeed = 12;
    /**
     * True from a throw until the projectile rises above y -16.
     */
    private boolean projectileFired = false;
    /**
     * Set by checkSlots while a slot holds the projectile; it stops the patrol on the next frame.
     */
    private boolean touchedFlag = false;
    /**
     * True from the first contact with the bird until the hit animation ends. Scoring and damage
     * apply only when it changes from false to true.
     */
    private boolean shooting = false;
    /**
     * Frames into the current hit, which drive the drop and the sprite variant changes.
     */
    private int shotTicks = 0;
    private int dropSpeed = 0;
    /**
     * Slot 0's repeated sequence-2 plays during the fall; the third ends the level.
     */
    private int hitsLanded = 0;
    /**
     * Score added on each hit, always negative: -30, -40 or -50 by difficulty.
     */
    private int shotPower = 0;
    /**
     * Hits taken; the fifth sends the bird into the fall.
     */
    private int hitsTaken = 0;

    // ── Type 3 state ─────────────────────────────────────────────────────────
    private int[][] waveMap = null;
    /**
     * Per bubble: actor index (its lane), x, y, speed, row in bubbleOffsets, step within that row,
     * and a flag set once it leaves the left edge.
     */
    private int[][] bubbles = null;
    /**
     * Lane ids, which are also the indices of the four bubble actors.
     */
    private int[] laneIds = null;
    /**
     * Number of bubbles in the round; the player's tally is compared with it at the end.
     */
    private int bubbleCount = 0;
    /**
     * The player's count, 0 to 99, changed by up, fire and down.
     */
    private int tally = 0;
    /**
     * Bob profiles: steps 0 to 7 are subtracted from y and steps 8 to 15 added. Each row sums to
     * the same amount both ways (row 0: 196 up and 196 down), so a full cycle brings a bubble back
     * to its starting height.
     */
    private int[][] bubbleOffsets = null;
    /**
     * Font positions, centred at the bottom of the screen, with the score directly above the
     * timer.
     */
    private int[] timerPos = null;
    private int[] scorePos = null;
    /**
     * Recounted each frame: the bubbles that have passed x -32.
     */
    private int landedCount = 0;
    /**
     * Set when every bubble has left and no decoy is moving. It stops the bubble updates and the
     * counting input.
     */
    private boolean ended = false;
    /**
     * True while the decoy bubble in extraBubble is moving; it also holds back the end of the
     * round.
     */
    private boolean spawning = false;
    private int[] extraBubble = null;
    /**
     * Set by a count change; the score font then drops 8 px for one frame.
     */
    private boolean moved = false;
    private boolean showResult = false;
    private int[] barPos = null;
    private int[] bonusPos = null;
    /**
     * Largest random gap between consecutive bubbles. Speed is the minimum plus a random part
     * below the range.
     */
    private int bubbleSpacing;
    private int bubbleSpeedMin;
    private int bubbleSpeedRange;
    /**
     * Points per miscounted bubble, subtracted at the end of the round.
     */
    private int accelStep = 0;
    /**
     * Frame counter shared by the four 40-frame result screens.
     */
    private int waitCount = 0;
    /**
     * Result screen flags, shown one after another in the order allLanded, showResult,
     * accuracyShown, completeShown.
     */
    private boolean allLanded = false;
    private boolean completeShown = false;
    private boolean accuracyShown = false;

    // ── Constructor ───────

    public GameLevel(String name, AppCanvas canvas, byte levelType, byte difficulty,
                     int kind, int unused) {
        // The superclass receives the name, canvas, kind, type and difficulty, with null for two
        // arguments; lives is then fixed at 1 for every type.
        super(name, null, null, canvas, kind, levelType, difficulty);
        this.levelType = levelType;
        this.difficulty = difficulty;
        super.lives = 1;
    }

    /**
     * Builds the state for levelType. Each branch decodes the resource named "GTA" plus
     * levelIndex, wraps its first layer (and for types 2 and 6 a second layer) in a
     * ScrollingBackground of 16 px tiles, fills the type's coordinate arrays and sprites, and then
     * applies difficulty. It is called from enter, so none of this state exists before the scene
     * is entered.
     */
    private void setupLevel() {
        switch (levelType) {
            case 0: {
                // decodeStages yields stages of layers of tile rows; [0][0] is the first layer of
                // the first stage.
                scrollMap = AppContext.decodeStages(((AppContext) canvas).readResource("GTA" + levelIndex))[0][0];
                tiles = new ScrollingBackground((AppContext) canvas, this, "0100", 16, 16, scrollMap);
                stage = 0;
                spawnPos = new int[]{112, 200};
                hunterPos = new int[]{112, 144};
                targetPos = new int[]{112, 80};
                hunterOffset = new int[]{0, 16};
                labelOffset = new int[]{16, 16};
                shadowOffset = new int[]{16, 16};
                hitBox = new int[]{48, 32, 144, 8};

                speedSteps = new int[]{-3, -2, -1, 0, 1, 2, 3};
                speedIndex = 3;

                // Inherited scene position, centred for a 22 px width and placed 57 px above the
                // bottom edge; types 1 and 2 make the same call.
                setPosition((canvas.getWidth() - 22) / 2, canvas.getHeight() - 57);
                wallOffset = new int[]{8, 21};
                // All three walls start just off the left edge, 16 px below the hunter.
                wallLeftPos = new int[]{-64, hunterPos[1] + 16};
                wallMidPos = new int[]{-64, hunterPos[1] + 16};
                wallRightPos = new int[]{-64, hunterPos[1] + 16};

                // All three tiers compute the same 1 px step from the starting y of 160.
                // Difficulty instead changes how often a raise happens, in handlePress.
                switch (difficulty) {
                    case 0:
                        scrollStep = (wallRightPos[1] - 136) * 5 / 100;
                        break;
                    case 1:
                        scrollStep = (wallRightPos[1] - 136) * 5 / 100;
                        break;
                    case 2:
                        scrollStep = (wallRightPos[1] - 136) * 5 / 100;
                        break;
                    default:
                        break;
                }

                // Layout: 0 player, 1 hunter, 2 target, 3 to 5 wall pieces, 6 and 7 sprites drawn
                // beside the target.
                actors = new AnimatedSprite[8];
                actors[0] = new AnimatedSprite("0101", (byte) 7, (byte) 0, false);
                actors[1] = new AnimatedSprite("0102", (byte) 5, (byte) 0, true);
                actors[2] = new AnimatedSprite("0103", (byte) 0, (byte) 0, true);
                actors[3] = new AnimatedSprite("0101", (byte) 10, (byte) 1, false);
                actors[4] = new AnimatedSprite("0101", (byte) 11, (byte) 1, false);
                actors[5] = new AnimatedSprite("0101", (byte) 12, (byte) 1, false);
                actors[3].setVariant(2);
                actors[3].reset();
                actors[6] = new AnimatedSprite("0103", (byte) 0, (byte) 0, true);
                actors[7] = new AnimatedSprite("0103", (byte) 0, (byte) 0, true);
                createOverlay();
                break;
            }
            case 1: {
                // Type 1 uses one tile layer; carPositions and the velocity arrays below drive
                // updateTraffic.
                groundMap = AppContext.decodeStages(((AppContext) canvas).readResource("GTA" + levelIndex))[0][0];
                tiles = new ScrollingBackground((AppContext) canvas, this, "0200", 16, 16, groundMap);
                doorPos = new int[]{48, 124};
                exitPos = new int[]{85, 124};
                platforms = new int[][]{{128, 144}, {0, 224}};
                rails = new int[][]{
                        {48, 256}, {44, 227}, {11, 264},
                        {136, 184}, {220, 256}, {224, 227}
                };
                gatePos = new int[]{184, 136};
                lockPos = new int[]{224, 176};
                actors = new AnimatedSprite[8];
                // Layout: 0 player car, 1 catcher, 2 and 3 doors, 4 to 7 rail, platform, gate and
                // lock pieces, some redrawn at several positions.
                actors[0] = new AnimatedSprite("0202", (byte) 3, (byte) 0, false);
                actors[1] = new AnimatedSprite("0203", (byte) 0, (byte) 1, true);
                actors[2] = new AnimatedSprite("0201", (byte) 0, (byte) 1, false);
                actors[3] = new AnimatedSprite("0201", (byte) 5, (byte) 1, false);
                actors[4] = new AnimatedSprite("0201", (byte) 1, (byte) 1, false);
                actors[5] = new AnimatedSprite("0201", (byte) 2, (byte) 1, false);
                actors[6] = new AnimatedSprite("0201", (byte) 3, (byte) 1, false);
                actors[7] = new AnimatedSprite("0201", (byte) 4, (byte) 1, false);
                actors[0].reset();
                actors[1].reset();

                // Car 0 starts at (170, 210) and moves left 1 px per step until its x reaches
                // stopPos x; after that it moves diagonally.
                carPositions = new int[][]{{170, 210}, {10, 150}};
                velocity = new int[]{1, 0};
                stopPos = new int[]{150, 160};
                endPos = new int[]{50, 145};
                hudOffset = new int[]{15, -20};
                dropDistance = 60;
                stepVelocity = new int[]{1, 1};

                if (!skipIntro) {
                    actors[0].play((byte) 3, (byte) 0, (byte) 0);
                    actors[1].play((byte) 0, (byte) 0, (byte) 1);
                    actors[0].reset();
                    actors[1].reset();
                    actors[0].visible = true;
                }

                // The overlay starts hidden and phase starts at 0, so the first onUpdate starts
                // both animations.
                showOverlay = false;
                driving = false;
                phase = 0;
                revealed = false;

                setAnimation((byte) 37);
                setPosition((canvas.getWidth() - 22) / 2, canvas.getHeight() - 57);
                createOverlay();
                break;
            }
            case 2: {
                // Type 2 reads two layers: the drawn tiles and the collision map that handlePress
                // tests.
                int[][][] parts = AppContext.decodeStages(((AppContext) canvas).readResource("GTA" + levelIndex))[0];
                pipeTiles = parts[0];
                wallMap = parts[1];
                tiles = new ScrollingBackground((AppContext) canvas, this, "0300", 16, 16, pipeTiles);

                // Per enemy, the sequence ids for horizontal, downward and upward walking. The
                // extra entries in the last row are not read by moveEnemy.
                frameTable = new byte[][]{
                        {3, 6, 9, 0},
                        {4, 7, 10, 1},
                        {2, 5, 8, 11, 12, 13}
                };
                gridCells = new int[][]{{0, 64}, {0, 71}, {11, 64}, {11, 71}};
                // Enemy 0 starts at (0, 32) heading down, enemy 1 at (192, 256) heading up, enemy
                // 2 at (112, 144) heading down, each at 2 px per frame. Each records its start as
                // its last turn point so that it does not turn there at once.
                enemies = new int[][]{
                        {0, 32, 0, 32, 2, 1},
                        {192, 256, 192, 256, 2, 3},
                        {112, 144, 112, 144, 2, 1}
                };
                turnPoints = new int[][]{
                        {0, 32, 0, 1}, {112, 32, 0, 1, 2}, {192, 32, 1, 2},
                        {0, 144, 0, 1, 3}, {80, 144, 0, 1, 2}, {112, 144, 0, 2, 3}, {192, 144, 1, 2, 3},
                        {0, 256, 0, 3}, {80, 256, 0, 2, 3}, {192, 256, 2, 3}
                };
                // Player pixel position is the top-left corner cell times 4: (0 * 4, 64 * 4) = (0,
                // 256), which is also a turn point.
                playerPos = new int[]{gridCells[0][0] * 4, gridCells[0][1] * 4};
                spriteOffset = new int[]{16, 48};
                playerOffset = new int[]{8, 46};
                startPos = new int[]{96, 170};
                sizeA = new int[]{16, 16};
                sizeB = new int[]{16, 16};

                setPosition((canvas.getWidth() - 22) / 2, canvas.getHeight() - 57);
                // Layout: 0 to 2 enemies, 3 player, 4 to 6 spray pieces (hidden until fire), 7 to
                // 9 vision sprites drawn by paintDirectional, 10 and 11 drawn beside the player in
                // phase 1.
                actors = new AnimatedSprite[12];
                actors[0] = new AnimatedSprite("0302", (byte) 6, (byte) 0, true);
                actors[1] = new AnimatedSprite("0302", (byte) 10, (byte) 0, true);
                actors[2] = new AnimatedSprite("0302", (byte) 5, (byte) 0, true);
                actors[3] = new AnimatedSprite("0301", (byte) 2, (byte) 0, true);
                actors[4] = new AnimatedSprite("0303", (byte) 2, (byte) 1, false);
                actors[5] = new AnimatedSprite("0303", (byte) 4, (byte) 1, false);
                actors[6] = new AnimatedSprite("0303", (byte) 5, (byte) 1, false);
                actors[7] = new AnimatedSprite("0303", (byte) 7, (byte) 1, false);
                actors[8] = new AnimatedSprite("0303", (byte) 8, (byte) 1, true);
                actors[9] = new AnimatedSprite("0303", (byte) 9, (byte) 1, false);
                actors[10] = new AnimatedSprite("0303", (byte) 10, (byte) 1, false);
                actors[11] = new AnimatedSprite("0303", (byte) 11, (byte) 1, false);

                actors[3].reset();
                actors[4].reset();
                actors[4].visible = false;
                actors[5].reset();
                actors[5].visible = false;
                actors[6].reset();
                actors[6].visible = false;

                phaseIndex = 0;
                createOverlay();
                break;
            }
            case 3: {
                waveMap = AppContext.decodeStages(((AppContext) canvas).readResource("GTA" + levelIndex))[0][0];
                tiles = new ScrollingBackground((AppContext) canvas, this, "0400", 16, 16, waveMap);
                // Lane ids cycle 0 to 3 across the bubbles and select the actor of each bubble.
                laneIds = new int[]{0, 1, 2, 3};
                bubbleOffsets = new int[][]{
                        {40, 40, 40, 40, 20, 12, 4, 0, 0, 4, 12, 20, 40, 40, 40, 40},
                        {30, 30, 30, 30, 15, 9, 3, 0, 0, 3, 9, 15, 30, 30, 30, 30},
                        {20, 20, 20, 20, 10, 6, 2, 0, 0, 2, 6, 10, 20, 20, 20, 20},
                        {10, 10, 10, 10, 5, 3, 1, 0, 0, 1, 3, 5, 10, 10, 10, 10}
                };
                bonusPos = new int[]{70, 130};
                barPos = new int[]{60, 180};

                // Layout: 0 to 3 bubble variants, 4 the decoy bubble.
                actors = new AnimatedSprite[5];
                actors[0] = new AnimatedSprite("0001", (byte) 1, (byte) 0, false);
                actors[0].setVariant(0);
                actors[1] = new AnimatedSprite("0001", (byte) 1, (byte) 0, false);
                actors[1].setVariant(1);
                actors[2] = new AnimatedSprite("0001", (byte) 1, (byte) 0, false);
                actors[2].setVariant(2);
                actors[3] = new AnimatedSprite("0001", (byte) 1, (byte) 0, false);
                actors[3].setVariant(3);
                actors[4] = new AnimatedSprite("1000", (byte) 0, (byte) 0, false);

                // Font 2 is loaded with 10 frames, one per digit; paintBackground picks a frame
                // for each character.
                fonts = new BitmapFont[3];
                fonts[0] = ((AppContext) canvas).loadSpriteSimple("1001");
                fonts[1] = ((AppContext) canvas).loadSpriteSimple("1002");
                fonts[2] = ((AppContext) canvas).loadSprite("1003", 10, 1);

                // Both fonts are centred horizontally, with the score directly above the timer.
                timerPos = new int[]{canvas.getWidth() / 2 - fonts[0].width / 2, canvas.getHeight() - fonts[0].height};
                scorePos = new int[]{canvas.getWidth() / 2 - fonts[1].width / 2, canvas.getHeight() - fonts[0].height - fonts[1].height};

                // Round size is 15 to 29, 25 to 39 or 35 to 49 bubbles. Harder tiers also use
                // closer spacing, higher speeds and a larger penalty per miss.
                switch (difficulty) {
                    case 0:
                        bubbleCount = Math.abs(random.nextInt()) % 15 + 15;
                        bubbleSpacing = 150;
                        bubbleSpeedMin = 4;
                        bubbleSpeedRange = 4;
                        accelStep = 15;
                        break;
                    case 1:
                        bubbleCount = Math.abs(random.nextInt()) % 15 + 25;
                        bubbleSpacing = 140;
                        bubbleSpeedMin = 5;
                        bubbleSpeedRange = 5;
                        accelStep = 20;
                        break;
                    case 2:
                        bubbleCount = Math.abs(random.nextInt()) % 15 + 35;
                        bubbleSpacing = 130;
                        bubbleSpeedMin = 6;
                        bubbleSpeedRange = 6;
                        accelStep = 25;
                        break;
                    default:
                        break;
                }
                // Needs bubbleCount, spacing and speed from the switch above, so it must come
                // last.
                initBubbles();
                break;
            }
            case 6: {
                // Foreground and background strips come from the same level data.
                int[][][] parts = AppContext.decodeStages(((AppContext) canvas).readResource("GTA" + levelIndex))[0];
                cloudMap = parts[0];
                tiles = new ScrollingBackground((AppContext) canvas, this, "0400", 16, 16, cloudMap);
                // cloudMap is reassigned here, so after setup it refers to the second layer, the
                // one behind backTiles.
                cloudMap = parts[1];
                backTiles = new ScrollingBackground((AppContext) canvas, this, "0400", 16, 16, cloudMap);
                playerStart = new int[]{112, 176};
                groundPos = new int[]{96, 222};
                // Cars enter from x -100 on the left or x 300 on the right, at the ground y of
                // 176.
                spawnPoints = new int[][]{{-100, 176}, {300, 176}};
                spawnPoint = new int[]{-100, 176};
                hudPos = new int[]{176, 0};
                messagePos = new int[]{80, 80};
                bounceOffsets = new int[]{10, 10, 10, 10, 5, 3, 1, 0, 0, 1, 3, 5, 10, 10, 10, 10};
                // Car actor indices; shuffleCars consumes this pool.
                carIds = new int[]{2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
                sideIds = new int[]{0, 1};
                stateFlags = new int[]{0, 1};
                reverseFlags = new int[]{0, 1};
                coverOffset = new int[]{-60, -40};
                hitSlot = new int[]{0, 0};
                comboLabel = ((AppContext) canvas).getLocalizedText("COM");

                // Layout: 0 player, 1 rope end, 2 to 11 cars, 12 closing obstacle, 13 score label,
                // 14 the action sprite shown instead of actors[0] during jumps and pulls.
                actors = new AnimatedSprite[15];
                actors[0] = new AnimatedSprite("0401", (byte) 0, (byte) 0, true);
                actors[1] = new AnimatedSprite("0001", (byte) 1, (byte) 0, false);
                actors[2] = new AnimatedSprite("0403", (byte) 0, (byte) 0, true);
                actors[3] = new AnimatedSprite("0403", (byte) 0, (byte) 0, true);
                actors[4] = new AnimatedSprite("0403", (byte) 0, (byte) 0, true);
                actors[5] = new AnimatedSprite("0403", (byte) 0, (byte) 0, true);
                actors[6] = new AnimatedSprite("0403", (byte) 0, (byte) 0, true);
                actors[7] = new AnimatedSprite("0403", (byte) 0, (byte) 0, true);
                actors[8] = new AnimatedSprite("0403", (byte) 0, (byte) 0, true);
                actors[9] = new AnimatedSprite("0403", (byte) 0, (byte) 0, true);
                actors[10] = new AnimatedSprite("0403", (byte) 0, (byte) 0, true);
                actors[11] = new AnimatedSprite("0403", (byte) 0, (byte) 0, true);
                actors[12] = new AnimatedSprite("0403", (byte) 7, (byte) 0, true);
                actors[13] = new AnimatedSprite("0403", (byte) 9, (byte) 0, false);
                actors[14] = new AnimatedSprite("0402", (byte) 6, (byte) 0, true);

                actors[14].reset();
                actors[14].visible = false;

                fonts = new BitmapFont[2];
                fonts[0] = ((AppContext) canvas).loadSpriteSimple("0411");
                fonts[1] = ((AppContext) canvas).loadSpriteSimple("0410");

                // Rows line up with actor indices. The car rows start at (0, 0) and shuffleCars
                // fills them.
                positions = new int[][]{
                        {playerStart[0], playerStart[1]}, {groundPos[0], groundPos[1]},
                        {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0},
                        {0, 0}, {0, 0}, {0, 0}, {spawnPoint[0], spawnPoint[1]}
                };

                // The HUD counter sits to the right of the label sprite, offset by the sprite's
                // height.
                hudX = hudPos[0] + actors[13].getWidth();
                hudY = actors[13].getHeight();

                switch (difficulty) {
                    case 0:
                        speeds = new int[]{5, 5, 4};
                        spawnInterval = 5;
                        comboBonus = 5;
                        break;
                    case 1:
                        speeds = new int[]{9, 8, 4};
                        spawnInterval = 4;
                        comboBonus = 10;
                        break;
                    case 2:
                        speeds = new int[]{12, 11, 4};
                        spawnInterval = 3;
                        comboBonus = 15;
                        break;
                    default:
                        break;
                }
                // Needs actors, positions, spawnPoints and carIds, so it runs after all of them
                // exist.
                shuffleCars();
                // Nulls every row and layer reference in parts once both backgrounds have been
                // built.
                for (int i = 0; i < parts.length; i++) {
                    for (int j = 0; j < parts[i].length; j++) {
                        parts[i][j] = null;
                    }
                    parts[i] = null;
                }
                break;
            }
            case 10: {
                // Type 10 uses one tile layer. The bird, buckets, slots and projectile are placed
                // at fixed screen coordinates.
                skyMap = AppContext.decodeStages(((AppContext) canvas).readResource("GTA" + levelIndex))[0][0];
                tiles = new ScrollingBackground((AppContext) canvas, this, "0900", 16, 16, skyMap);
                birdPos = new int[]{88, 96};
                bucketPos = new int[][]{{64, 184}, {112, 184}, {160, 184}};
                tubeEnds = new int[][]{{0, 224}, {208, 224}};
                // Slot 0 sits at the left tube end facing right, slot 1 at the right tube end
                // facing left. Their y of 224 equals the projectile's bottom-edge y of 272 minus
                // 48, which checkSlots tests.
                ropeSlots = new int[][]{
                        {5, tubeEnds[0][0], tubeEnds[0][1], 1}, // [0] actor index, [1] X, [2] Y, [3] direction
                        {6, tubeEnds[1][0], tubeEnds[1][1], -1}
                };
                edgePoints = new int[][]{{-16, 272}, {256, 272}};
                rowYs = new int[]{56, 88, 118, 146};
                // The projectile starts at the left edge moving right; pickRandomTarget may move
                // it to the right edge instead.
                projectile = new int[][]{
                        {edgePoints[0][0], edgePoints[0][1], 1, 0, 0, 0}
                };
                zones = new int[][]{
                        {0, canvas.getWidth() / 2},
                        {canvas.getWidth() / 2, canvas.getWidth()}
                };

                halfSize = new int[]{0, 0};
                centerA = new int[]{0, 0};
                centerB = new int[]{0, 0};

                // Layout: 0 to 2 bucket sprites, 3 bird, 4 projectile, 5 and 6 slot catchers (5
                // mirrored), 7 floor tile, 8 sign.
                actors = new AnimatedSprite[9];
                actors[0] = new AnimatedSprite("0902", (byte) 3, (byte) 0, false);
                actors[0].setVariant(0);
                actors[1] = new AnimatedSprite("0902", (byte) 3, (byte) 0, false);
                actors[1].setVariant(2);
                actors[2] = new AnimatedSprite("0902", (byte) 3, (byte) 0, false);
                actors[2].setVariant(1);
                actors[3] = new AnimatedSprite("0901", (byte) 0, (byte) 1, true);
                actors[4] = new AnimatedSprite("0001", (byte) 1, (byte) 0, false);
                actors[5] = new AnimatedSprite("0902", (byte) 0, (byte) 0, true);
                actors[5].mirrored = true;
                actors[6] = new AnimatedSprite("0902", (byte) 0, (byte) 0, true);
                actors[7] = new AnimatedSprite("0903", (byte) 0, (byte) 0, false);
                actors[8] = new AnimatedSprite("0903", (byte) 1, (byte) 0, false);

                // Must come after projectile and edgePoints, which it writes and reads.
                pickRandomTarget();
                // Floor tiles sit at multiples of the tile width; the final 208 is their shared y,
                // not an x.
                floorXs = new int[]{0, actors[7].getWidth(), actors[7].getWidth() * 2, actors[7].getWidth() * 3, actors[7].getWidth() * 4, 208};
                signPos = new int[]{16, 192};

                // Harder tiers slow the climb, speed up the fall, shorten throws and cost more
                // score per hit.
                switch (difficulty) {
                    case 0:
                        stepAmount = 2;
                        dropSpeed = 4;
                        aimDivisors = new int[]{14, 12, 10};
                        shotPower = -30;
                        break;
                    case 1:
                        stepAmount = 2;
                        dropSpeed = 5;
                        aimDivisors = new int[]{12, 10, 8};
                        shotPower = -40;
                        break;
                    case 2:
                        stepAmount = 1;
                        dropSpeed = 6;
                        aimDivisors = new int[]{10, 8, 6};
                        shotPower = -50;
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Calls setupLevel between progress updates. The values 20, 60 and 80 are each overwritten
     * right away, with no work in between.
     */
    @Override
    public void enter() {
        super.enter();
        progress = 20;

        progress = 40;
        setupLevel();
        progress = 60;

        progress = 80;
        progress = 100;
    }

    @Override
    public void dispose() {
        super.dispose();
        tiles = null;
        if (fonts != null) {
            for (int i = 0; i < fonts.length; i++) {
                if (fonts != null) fonts[i].dispose();
            }
            fonts = null;
        }
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null) actors[i].dispose();
            }
            actors = null;
        }
        AppContext.disposeObject(positions);
        positions = null;
        // Called after every actor has already been disposed one by one.
        AnimatedSprite.releaseAll();

        switch (levelType) {
            case 0:
                AppContext.disposeObject(scrollMap);
                scrollMap = null;
                AppContext.disposeObject(spawnPos);
                spawnPos = null;
                AppContext.disposeObject(hunterPos);
                hunterPos = null;
                AppContext.disposeObject(targetPos);
                targetPos = null;
                AppContext.disposeObject(hunterOffset);
                hunterOffset = null;
                AppContext.disposeObject(labelOffset);
                labelOffset = null;
                AppContext.disposeObject(shadowOffset);
                shadowOffset = null;
                AppContext.disposeObject(hitBox);
                hitBox = null;
                AppContext.disposeObject(speedSteps);
                speedSteps = null;
                AppContext.disposeObject(wallLeftPos);
                wallLeftPos = null;
                AppContext.disposeObject(wallMidPos);
                wallMidPos = null;
                AppContext.disposeObject(wallRightPos);
                wallRightPos = null;
                AppContext.disposeObject(wallOffset);
                wallOffset = null;
                break;
            case 1:
                AppContext.disposeObject(groundMap);
                groundMap = null;
                AppContext.disposeObject(doorPos);
                doorPos = null;
                AppContext.disposeObject(exitPos);
                exitPos = null;
                AppContext.disposeObject(platforms);
                platforms = null;
                AppContext.disposeObject(rails);
                rails = null;
                AppContext.disposeObject(gatePos);
                gatePos = null;
                AppContext.disposeObject(lockPos);
                lockPos = null;
                AppContext.disposeObject(carPositions);
                carPositions = null;
                AppContext.disposeObject(velocity);
                velocity = null;
                AppContext.disposeObject(stopPos);
                stopPos = null;
                AppContext.disposeObject(endPos);
                endPos = null;
                AppContext.disposeObject(hudOffset);
                hudOffset = null;
                AppContext.disposeObject(stepVelocity);
                stepVelocity = null;
                break;
            case 2:
                AppContext.disposeObject(pipeTiles);
                pipeTiles = null;
                AppContext.disposeObject(frameTable);
                frameTable = null;
                AppContext.disposeObject(gridCells);
                gridCells = null;
                AppContext.disposeObject(enemies);
                enemies = null;
                AppContext.disposeObject(turnPoints);
                turnPoints = null;
                AppContext.disposeObject(playerPos);
                playerPos = null;
                AppContext.disposeObject(spriteOffset);
                spriteOffset = null;
                AppContext.disposeObject(playerOffset);
                playerOffset = null;
                AppContext.disposeObject(startPos);
                startPos = null;
                AppContext.disposeObject(sizeA);
                sizeA = null;
                AppContext.disposeObject(sizeB);
                sizeB = null;
                AppContext.disposeObject(drawOrder);
                drawOrder = null;
                AppContext.disposeObject(wallMap);
                wallMap = null;
                break;
            case 3:
                AppContext.disposeObject(waveMap);
                waveMap = null;
                AppContext.disposeObject(bubbles);
                bubbles = null;
                AppContext.disposeObject(laneIds);
                laneIds = null;
                AppContext.disposeObject(bubbleOffsets);
                bubbleOffsets = null;
                AppContext.disposeObject(timerPos);
                timerPos = null;
                AppContext.disposeObject(scorePos);
                scorePos = null;
                AppContext.disposeObject(extraBubble);
                extraBubble = null;
                AppContext.disposeObject(bonusPos);
                bonusPos = null;
                AppContext.disposeObject(barPos);
                barPos = null;
                break;
            case 6:
                AppContext.disposeObject(cloudMap);
                cloudMap = null;
                AppContext.disposeObject(speeds);
                speeds = null;
                AppContext.disposeObject(carSlots);
                carSlots = null;
                AppContext.disposeObject(playerStart);
                playerStart = null;
                AppContext.disposeObject(groundPos);
                groundPos = null;
                AppContext.disposeObject(bounceOffsets);
                bounceOffsets = null;
                AppContext.disposeObject(carIds);
                carIds = null;
                AppContext.disposeObject(sideIds);
                sideIds = null;
                AppContext.disposeObject(stateFlags);
                stateFlags = null;
                AppContext.disposeObject(reverseFlags);
                reverseFlags = null;
                AppContext.disposeObject(spawnPoints);
                spawnPoints = null;
                AppContext.disposeObject(spawnPoint);
                spawnPoint = null;
                AppContext.disposeObject(coverOffset);
                coverOffset = null;
                AppContext.disposeObject(hitSlot);
                hitSlot = null;
                AppContext.disposeObject(hudPos);
                hudPos = null;
                AppContext.disposeObject(messagePos);
                messagePos = null;
                backTiles = null;
                comboLabel = null;
                break;
            case 10:
                AppContext.disposeObject(skyMap);
                skyMap = null;
                AppContext.disposeObject(birdPos);
                birdPos = null;
                AppContext.disposeObject(bucketPos);
                bucketPos = null;
                AppContext.disposeObject(tubeEnds);
                tubeEnds = null;
                AppContext.disposeObject(ropeSlots);
                ropeSlots = null;
                AppContext.disposeObject(edgePoints);
                edgePoints = null;
                AppContext.disposeObject(projectile);
                projectile = null;
                AppContext.disposeObject(zones);
                zones = null;
                AppContext.disposeObject(rowYs);
                rowYs = null;
                AppContext.disposeObject(halfSize);
                halfSize = null;
                AppContext.disposeObject(centerA);
                centerA = null;
                AppContext.disposeObject(centerB);
                centerB = null;
                AppContext.disposeObject(floorXs);
                floorXs = null;
                AppContext.disposeObject(signPos);
                signPos = null;
                AppContext.disposeObject(aimDivisors);
                aimDivisors = null;
                break;
            default:
                break;
        }
        // Requests a collection now that the level's arrays are unreachable.
        System.gc();
    }

    @Override
    public void playMidi() {
        super.playMidi();
    }

    @Override
    public void finishTimer() {
        super.finishTimer();
    }

    // ── Sprite paint helpers ─────────────────────────────────────────────────

    private void paintTiles(Graphics g) {
        tiles.draw(g);
    }

    private void paintPlayer(Graphics g) {
        // Adds the background's scroll offset getX2 to turn world x into screen x; y is not
        // scrolled.
        actors[0].posX = spawnPos[0] + tiles.getX2();
        actors[0].posY = spawnPos[1];
        if (actors[0].isInView(0, 0, canvas.getWidth(), canvas.getHeight())) {
            actors[0].draw(g);
        }
    }

    private void paintHunter(Graphics g) {
        actors[1].posX = hunterPos[0] + tiles.getX2();
        actors[1].posY = hunterPos[1];
        if (actors[1].isInView(0, 0, canvas.getWidth(), canvas.getHeight())) {
            actors[1].draw(g);
        }
    }

    /**
     * Generic placement for the target and its companions; sprites outside the canvas are skipped.
     */
    private void paintActorWhenVisible(Graphics g, int idx, int x, int y) {
        actors[idx].posX = x;
        actors[idx].posY = y;
        if (actors[idx].isInView(0, 0, canvas.getWidth(), canvas.getHeight())) {
            actors[idx].draw(g);
        }
    }

    /**
     * Wall pieces use plain screen coordinates, unlike the player and the hunter, which add the
     * scroll offset.
     */
    private void paintWallLeft(Graphics g) {
        actors[3].posX = wallLeftPos[0];
        actors[3].posY = wallLeftPos[1];
        if (actors[3].isInView(0, 0, canvas.getWidth(), canvas.getHeight())) {
            actors[3].draw(g);
        }
    }

    private void paintWallMid(Graphics g) {
        actors[4].posX = wallMidPos[0];
        actors[4].posY = wallMidPos[1];
        if (actors[4].isInView(0, 0, canvas.getWidth(), canvas.getHeight())) {
            actors[4].draw(g);
        }
    }

    private void paintWallRight(Graphics g) {
        actors[5].posX = wallRightPos[0];
        actors[5].posY = wallRightPos[1];
        if (actors[5].isInView(0, 0, canvas.getWidth(), canvas.getHeight())) {
            actors[5].draw(g);
        }
    }

    /**
     * Skips drawing when the map is missing or empty.
     */
    private void paintGroundMap(Graphics g) {
        if (groundMap != null && groundMap.length > 0) {
            tiles.draw(g);
        }
    }

    /**
     * One sprite is drawn at several places by moving it between draws: actors[5] at rail 3 and
     * actors[4] at platform 0 here, with their other copies in paintRailSegments. The paint order
     * puts these copies behind the cars.
     */
    private void paintRails(Graphics g) {
        actors[5].posX = rails[3][0];
        actors[5].posY = rails[3][1];
        actors[5].draw(g);
        actors[4].posX = platforms[0][0];
        actors[4].posY = platforms[0][1];
        actors[4].draw(g);
        actors[6].posX = gatePos[0];
        actors[6].posY = gatePos[1];
        actors[6].draw(g);
        actors[7].posX = lockPos[0];
        actors[7].posY = lockPos[1];
        actors[7].draw(g);
    }

    /**
     * Rail 3 is skipped because paintRails already drew it behind the cars.
     */
    private void paintRailSegments(Graphics g) {
        for (int i = 0; i < rails.length; i++) {
            if (i != 3) {
                actors[5].posX = rails[i][0];
                actors[5].posY = rails[i][1];
                actors[5].draw(g);
            }
        }
        actors[4].posX = platforms[1][0];
        actors[4].posY = platforms[1][1];
        actors[4].draw(g);
    }

    /**
     * The loop draws only index 0; the catcher is drawn later by paintCarTwo, after the entry
     * door, so it overlaps the door.
     */
    private void paintCars(Graphics g) {
        if (actors != null && actors.length > 0) {
            for (int i = 0; i < 2; i++) {
                if (i != 1) {
                    actors[i].posX = carPositions[i][0];
                    actors[i].posY = carPositions[i][1];
                    actors[i].draw(g);
                }
            }
        }
    }

    private void paintCarTwo(Graphics g) {
        actors[1].posX = carPositions[1][0];
        actors[1].posY = carPositions[1][1];
        actors[1].draw(g);
    }

    /**
     * Doors appear only after the escape phase has set revealed.
     */
    private void paintExitDoor(Graphics g) {
        if (revealed) {
            actors[2].posX = exitPos[0];
            actors[2].posY = exitPos[1];
            actors[2].draw(g);
        }
    }

    private void paintEntryDoor(Graphics g) {
        if (revealed) {
            actors[3].posX = doorPos[0];
            actors[3].posY = doorPos[1];
            actors[3].draw(g);
        }
    }

    private void paintGroundTiles(Graphics g) {
        tiles.draw(g);
    }

    /**
     * Each enemy sprite is drawn 16 px right of and 48 px above its logical point.
     */
    private void paintEnemyA(Graphics g) {
        actors[0].posX = enemies[0][0] + spriteOffset[0];
        actors[0].posY = enemies[0][1] - spriteOffset[1];
        if (actors[0].isInView(0, 0, canvas.getWidth(), canvas.getHeight())) {
            actors[0].draw(g);
        }
    }

    private void paintEnemyB(Graphics g) {
        actors[1].posX = enemies[1][0] + spriteOffset[0];
        actors[1].posY = enemies[1][1] - spriteOffset[1];
        if (actors[1].isInView(0, 0, canvas.getWidth(), canvas.getHeight())) {
            actors[1].draw(g);
        }
    }

    private void paintEnemyC(Graphics g) {
        actors[2].posX = enemies[2][0] + spriteOffset[0];
        actors[2].posY = enemies[2][1] - spriteOffset[1];
        if (actors[2].isInView(0, 0, canvas.getWidth(), canvas.getHeight())) {
            actors[2].draw(g);
        }
    }

    /**
     * The player sprite is drawn 8 px right of and 46 px above playerPos.
     */
    private void paintMazePlayer(Graphics g) {
        actors[3].posX = playerPos[0] + playerOffset[0];
        actors[3].posY = playerPos[1] - playerOffset[1];
        if (actors[3].isInView(0, 0, canvas.getWidth(), canvas.getHeight())) {
            actors[3].draw(g);
        }
    }

    /** Draw only if within the viewport. */
    private void paintActorInView(Graphics g, int idx, int x, int y) {
        actors[idx].posX = x;
        actors[idx].posY = y;
        if (actors[idx].isInView(0, 0, canvas.getWidth(), canvas.getHeight())) {
            actors[idx].draw(g);
        }
    }

    /** Draw only if within the viewport. */
    private void drawActorInView(Graphics g, int idx, int x, int y) {
        actors[idx].posX = x;
        actors[idx].posY = y;
        if (actors[idx].isInView(0, 0, canvas.getWidth(), canvas.getHeight())) {
            actors[idx].draw(g);
        }
    }

    /** Draw without a view check. */
    private void paintActorAt(Graphics g, int idx, int x, int y) {
        // Always draws, even off-screen, unlike the view-checked helpers.
        actors[idx].posX = x;
        actors[idx].posY = y;
        actors[idx].draw(g);
    }

    /** Scrolling background: draws two tile-map strips at offset positions. */
    private void paintScrollingTiles(Graphics g) {
        // Each strip is drawn twice, one width apart, so the gap opened by the growing offset is
        // filled. With a width of 256 and scrollX 100, the copies sit at 100 and -156. The
        // background strips are drawn 128 px lower.
        tiles.setPosition2(scrollX, 0);
        tiles.draw(g);
        tiles.setPosition2(scrollX - tiles.getWidth2(), 0);
        tiles.draw(g);
        backTiles.setPosition2(scrollXB, 128);
        backTiles.draw(g);
        backTiles.setPosition2(scrollXB - tiles.getWidth2(), 128);
        backTiles.draw(g);
    }

    private void paintPlayerSprite(Graphics g) {
        // Reads positions row 0, which actors[14] shares, so the two player sprites stay in the
        // same place when they are swapped.
        actors[0].posX = positions[0][0];
        actors[0].posY = positions[0][1];
        actors[0].draw(g);
    }

    private void paintPlayerAction(Graphics g) {
        actors[14].posX = positions[0][0];
        actors[14].posY = positions[0][1];
        actors[14].draw(g);
    }

    /** Set font at position and draw it. */
    private void paintFont(Graphics g, int fontIdx, int x, int y) {
        // A font is positioned and then drawn, so drawing one font several times in a frame needs
        // a new position each time.
        fonts[fontIdx].setPosition(x, y);
        fonts[fontIdx].draw(g);
    }

    private void paintRopeEnd(Graphics g) {
        // Rope end, positions row 1. While the player is airborne it is kept 17 px left of and 35
        // px below the player.
        actors[1].posX = positions[1][0];
        actors[1].posY = positions[1][1];
        actors[1].draw(g);
    }

    /** Draw only if within the viewport. */
    private void paintVehicle(Graphics g, int idx, int x, int y) {
        actors[idx].posX = x;
        actors[idx].posY = y;
        if (actors[idx].isInView(0, 0, canvas.getWidth(), canvas.getHeight())) {
            actors[idx].draw(g);
        }
    }

    /**
     * Score label sprite; drawLabel draws the remaining-cars number beside it.
     */
    private void paintScoreLabel(Graphics g, int x, int y) {
        actors[13].posX = x;
        actors[13].posY = y;
        actors[13].draw(g);
    }

    private void paintStageTiles(Graphics g) {
        tiles.draw(g);
    }

    private void paintBird(Graphics g) {
        actors[3].posX = birdPos[0];
        actors[3].posY = birdPos[1];
        actors[3].draw(g);
    }

    /** Draw actor at arbitrary position. */
    private void paintBox(Graphics g, int idx, int x, int y) {
        actors[idx].posX = x;
        actors[idx].posY = y;
        actors[idx].draw(g);
    }

    /** Static sprite at scene position. */
    private void paintBlock(Graphics g, int idx, int x, int y) {
        actors[idx].posX = x;
        actors[idx].posY = y;
        actors[idx].draw(g);
    }

    /** Projectile at its position, only if within the viewport. */
    private void paintProjectile(Graphics g) {
        // Drawn at the raw projectile position, so off-screen patrol starts at y 272 are skipped.
        actors[4].posX = projectile[0][0];
        actors[4].posY = projectile[0][1];
        if (actors[4].isInView(0, 0, canvas.getWidth(), canvas.getHeight())) {
            actors[4].draw(g);
        }
    }

    /** Sprite at explicit position. */
    private void paintTile(Graphics g, int idx, int x, int y) {
        actors[idx].posX = x;
        actors[idx].posY = y;
        actors[idx].draw(g);
    }

    private void paintWaveTiles(Graphics g) {
        tiles.draw(g);
    }

    /** Sprite at position, only if within viewport. */
    private void paintVisibleTile(Graphics g, int idx, int x, int y) {
        actors[idx].posX = x;
        actors[idx].posY = y;
        if (actors[idx].isInView(0, 0, canvas.getWidth(), canvas.getHeight())) {
            actors[idx].draw(g);
        }
    }

    /** Bitmap font at position. */
    private void paintDigits(Graphics g, int fontIdx, int x, int y) {
        fonts[fontIdx].setPosition(x, y);
        fonts[fontIdx].draw(g);
    }

    // ── handleKey ────────────────────────────────────────────────────────────

    @Override
    public void handleKey(int[] args) {
        // Superclass handling runs first. While the level timer is not running, no type reacts.
        super.handleKey(args);
        if (!isTimerRunning()) return;

        switch (levelType) {
            case 0:
                // Fire after a win marks the level done; onUpdate also sets done on the frame the
                // win happens.
                if (args[0] == -5 && won) done = true;
                break;

            case 1:
                // Pressing fire in phase 1 starts the car's drive animation and sets driving,
                // which updateTraffic needs before it advances the car.
                if (args[0] == -5 && phase == 1 && isTimerRunning()) {
                    driving = true;
                    actors[0].play((byte) 0, (byte) 0, (byte) 0);
                    actors[0].play();
                }
                break;

            case 2:
                // Fire while sneaking tests each enemy against the facing direction. An enemy
                // caught from behind sets caught; being seen, or firing toward an enemy that faces
                // the player, sets alerted. pendingMove then runs the action animation in
                // updateChase.
                if (args[0] == -5) {
                    // Outside phase 0, or once alerted, fire does nothing; phase 2 also returns
                    // early.
                    if (phaseIndex != 0 || alerted) {
                        if (phaseIndex == 2) return;
                        break;
                    }
                    // Check contact with each enemy in the facing direction
                    switch (direction) {
                        case 0:
                            for (int i = 0; i < enemies.length; i++) {
                                // Facing right: enemy i lies 1 to 63 px to the right on the same
                                // row. Enemies 0 and 1 always alert. Enemy 2 alerts only if it
                                // faces left toward the player; otherwise it is caught from
                                // behind.
                                if (playerPos[0] < enemies[i][0] && playerPos[0] + 64 > enemies[i][0] && playerPos[1] == enemies[i][1]) {
                                    if (i != 2 || enemies[i][5] == 2) {
                                        alerted = true;
                                        playSound("0406.wav", false);
                                        actors[3].play((byte) 7, (byte) 0, (byte) 1);
                                        actors[3].mirrored = true;
                                        actors[3].play();
                                    } else {
                                        caught = true;
                                        ((AppContext) canvas).vibrate2(500);
                                        playSound("03.wav", false);
                                        actors[2].play((byte) 11, (byte) 0, (byte) 1);
                                        actors[2].mirrored = false;
                                    }
                                } else if ((enemies[i][5] == 0 && playerPos[0] < enemies[i][0] + 64 && playerPos[0] > enemies[i][0] && playerPos[1] == enemies[i][1])
                                        || (enemies[i][5] == 1 && playerPos[1] < enemies[i][1] + 64 && playerPos[1] > enemies[i][1] && playerPos[0] == enemies[i][0])
                                        || (enemies[i][5] == 2 && playerPos[0] > enemies[i][0] - 64 && playerPos[0] < enemies[i][0] && playerPos[1] == enemies[i][1])
                                        || (enemies[i][5] == 3 && playerPos[1] > enemies[i][1] - 64 && playerPos[1] < enemies[i][1] && playerPos[0] == enemies[i][0])) {
                                    // Reached when the enemy's own line of sight covers the
                                    // player: within 64 px ahead of it in its direction, on the
                                    // same row or column.
                                    alerted = true;
                                    playSound("0406.wav", false);
                                    actors[3].play((byte) 7, (byte) 0, (byte) 1);
                                    actors[3].mirrored = true;
                                    actors[3].play();
                                }
                            }
                            break;
                        case 1:
                            for (int i = 0; i < enemies.length; i++) {
                                // Facing down: the same test along the column. Enemy 2 alerts only
                                // when it faces up (3).
                                if (playerPos[1] < enemies[i][1] && playerPos[1] + 64 > enemies[i][1] && playerPos[0] == enemies[i][0]) {
                                    if (i != 2 || enemies[i][5] == 3) {
                                        alerted = true;
                                        playSound("0406.wav", false);
                                        actors[3].play((byte) 6, (byte) 0, (byte) 1);
                                        actors[3].mirrored = false;
                                        actors[3].play();
                                    } else {
                                        caught = true;
                                        ((AppContext) canvas).vibrate2(500);
                                        playSound("03.wav", false);
                                        actors[2].play((byte) 12, (byte) 0, (byte) 1);
                                        actors[2].mirrored = false;
                                    }
                                } else if ((enemies[i][5] == 0 && playerPos[0] < enemies[i][0] + 64 && playerPos[0] > enemies[i][0] && playerPos[1] == enemies[i][1])
                                        || (enemies[i][5] == 1 && playerPos[1] < enemies[i][1] + 64 && playerPos[1] > enemies[i][1] && playerPos[0] == enemies[i][0])
                                        || (enemies[i][5] == 2 && playerPos[0] > enemies[i][0] - 64 && playerPos[0] < enemies[i][0] && playerPos[1] == enemies[i][1])
                                        || (enemies[i][5] == 3 && playerPos[1] > enemies[i][1] - 64 && playerPos[1] < enemies[i][1] && playerPos[0] == enemies[i][0])) {
                                    alerted = true;
                                    playSound("0406.wav", false);
                                    actors[3].play((byte) 6, (byte) 0, (byte) 1);
                                    actors[3].mirrored = false;
                                    actors[3].play();
                                }
                            }
                            break;
                        case 2:
                            for (int i = 0; i < enemies.length; i++) {
                                // Facing left: enemy 2 alerts only when it faces right (0).
                                if (playerPos[0] > enemies[i][0] && playerPos[0] - 64 < enemies[i][0] && playerPos[1] == enemies[i][1]) {
                                    if (i != 2 || enemies[i][5] == 0) {
                                        alerted = true;
                                        playSound("0406.wav", false);
                                        actors[3].play((byte) 7, (byte) 0, (byte) 1);
                                        actors[3].mirrored = false;
                                        actors[3].play();
                                    } else {
                                        caught = true;
                                        ((AppContext) canvas).vibrate2(500);
                                        playSound("03.wav", false);
                                        actors[2].play((byte) 11, (byte) 0, (byte) 1);
                                        actors[2].mirrored = true;
                                    }
                                } else if ((enemies[i][5] == 0 && playerPos[0] < enemies[i][0] + 64 && playerPos[0] > enemies[i][0] && playerPos[1] == enemies[i][1])
                                        || (enemies[i][5] == 1 && playerPos[1] < enemies[i][1] + 64 && playerPos[1] > enemies[i][1] && playerPos[0] == enemies[i][0])
                                        || (enemies[i][5] == 2 && playerPos[0] > enemies[i][0] - 64 && playerPos[0] < enemies[i][0] && playerPos[1] == enemies[i][1])
                                        || (enemies[i][5] == 3 && playerPos[1] > enemies[i][1] - 64 && playerPos[1] < enemies[i][1] && playerPos[0] == enemies[i][0])) {
                                    alerted = true;
                                    playSound("0406.wav", false);
                                    actors[3].play((byte) 7, (byte) 0, (byte) 1);
                                    actors[3].mirrored = false;
                                    actors[3].play();
                                }
                            }
                            break;
                        case 3:
                            for (int i = 0; i < enemies.length; i++) {
                                // Facing up: enemy 2 alerts only when it faces down (1).
                                if (playerPos[1] > enemies[i][1] && playerPos[1] - 64 < enemies[i][1] && playerPos[0] == enemies[i][0]) {
                                    if (i != 2 || enemies[i][5] == 1) {
                                        alerted = true;
                                        playSound("0406.wav", false);
                                        actors[3].play((byte) 8, (byte) 0, (byte) 1);
                                        actors[3].mirrored = false;
                                        actors[3].play();
                                    } else {
                                        caught = true;
                                        ((AppContext) canvas).vibrate2(500);
                                        playSound("03.wav", false);
                                        actors[2].play((byte) 13, (byte) 0, (byte) 1);
                                        actors[2].mirrored = false;
                                    }
                                } else if ((enemies[i][5] == 0 && playerPos[0] < enemies[i][0] + 64 && playerPos[0] > enemies[i][0] && playerPos[1] == enemies[i][1])
                                        || (enemies[i][5] == 1 && playerPos[1] < enemies[i][1] + 64 && playerPos[1] > enemies[i][1] && playerPos[0] == enemies[i][0])
                                        || (enemies[i][5] == 2 && playerPos[0] > enemies[i][0] - 64 && playerPos[0] < enemies[i][0] && playerPos[1] == enemies[i][1])
                                        || (enemies[i][5] == 3 && playerPos[1] > enemies[i][1] - 64 && playerPos[1] < enemies[i][1] && playerPos[0] == enemies[i][0])) {
                                    alerted = true;
                                    playSound("0406.wav", false);
                                    actors[3].play((byte) 8, (byte) 0, (byte) 1);
                                    actors[3].mirrored = false;
                                    actors[3].play();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Set even when no enemy was in range, so every such fire press plays the
                    // action animation and blocks movement until it ends.
                    pendingMove = true;
                }
                break;

            case 3:
                // Up adds one to the tally, capped at 99; down removes one, stopping at 0; fire
                // also adds one. No change is accepted once the round has ended.
                if (args[0] == -1 && tally < 99 && !ended) {
                    tally++;
                    moved = true;
                    playSound("B1.wav", false);
                }
                if (args[0] == -2 && tally > 0 && !ended) {
                    tally--;
                    moved = true;
                    playSound("B1.wav", false);
                }
                if (args[0] == -5 && tally < 99 && !ended) {
                    tally++;
                    moved = true;
                    playSound("B1.wav", false);
                }
                break;

            case 6:
                // Input is ignored while stunned or exiting. Up or fire on the ground swaps in
                // actors[14] with sequence 6 and sets hitFlag, so updateJump takes over. Fire in
                // the air plays sequence 7 and sets slamming.
                if (!stunned && !exiting) {
                    // Jump from the ground, otherwise slam down
                    if ((args[0] == -5 || args[0] == -1) && positions[0][1] == playerStart[1]) {
                        actors[0].visible = false;
                        actors[14].visible = true;
                        actors[14].play((byte) 6, (byte) 0, (byte) 0);
                        actors[0].reset();
                        actors[14].play();
                        hitFlag = true;
                    } else if (args[0] == -5) {
                        actors[0].visible = false;
                        actors[14].visible = true;
                        actors[14].play((byte) 7, (byte) 0, (byte) 0);
                        actors[0].reset();
                        actors[14].play();
                        slamming = true;
                    }
                }
                break;

            case 10:
                // Move bird to the neighbouring bucket
                if (args[0] == -3 && !cueing && !climbing && !shooting && subState != 1 && subState != 2) {
                    // Moves one bucket left unless already at 0; updateCue then repositions the
                    // bird's x. Blocked while moving, climbing, being hit, or in either end state.
                    if (column > 0) {
                        column--;
                        actors[3].play();
                        actors[3].play((byte) 1, (byte) 0, (byte) 2);
                        actors[3].mirrored = false;
                        cueing = true;
                    }
                }
                if (args[0] == -4 && !cueing && !climbing && !shooting && subState != 1 && subState != 2) {
                    // Same as the left move, up to bucket 2. The mirrored flag set here later
                    // selects the x offset in updateCue.
                    if (column < 2) {
                        column++;
                        actors[3].play();
                        actors[3].play((byte) 1, (byte) 0, (byte) 2);
                        actors[3].mirrored = true;
                        cueing = true;
                    }
                }
                break;

            default:
                break;
        }
    }

    // ── handleRelease ───────────────────────────────────────────────────────

    @Override
    public void handleRelease(int[] args) {
        // Release handling undoes or finishes what the matching press started; nothing happens
        // while the timer is stopped.
        super.handleRelease(args);
        if (!isTimerRunning()) return;

        super.handleRelease(args);
        switch (levelType) {
            case 0:
                if (stage == 0) {
                    // Releasing fire ends the current wall slide. The step counters reset, and all
                    // three walls jump off-screen on the side away from the hunter (x 256 when the
                    // hunter is left of centre, -64 otherwise), so the next aligned press slides
                    // them in again.
                    if (args[0] == -5) {
                        actors[0].play((byte) 7, (byte) 0, (byte) 0);
                        if (actors[3].sequence == 9) actors[3].play((byte) 10, (byte) 0, (byte) 1);
                        stepCounter = 0;
                        stepCount = 0;
                        if (hunterPos[0] < canvas.getWidth() / 2) {
                            wallLeftPos[0] = 256;
                            wallMidPos[0] = 256;
                            wallRightPos[0] = 256;
                        } else if (hunterPos[0] >= canvas.getWidth() / 2) {
                            wallLeftPos[0] = -64;
                            wallMidPos[0] = -64;
                            wallRightPos[0] = -64;
                        }
                    } else if (args[0] == -3) {
                        // Releasing left or right restarts the press cooldown for speed changes.
                        actors[0].play((byte) 7, (byte) 1, (byte) 0);
                        pressCounter = 0;
                    } else if (args[0] == -4) {
                        actors[0].play((byte) 7, (byte) 1, (byte) 0);
                        pressCounter = 0;
                    }
                }
                break;

            case 1:
                // Releasing fire stops the car and plays sequence 1; updateTraffic switches to
                // sequence 3 once that finishes.
                if (phase == 1 && args[0] == -5 && isTimerRunning() && driving) {
                    driving = false;
                    actors[0].play((byte) 1, (byte) 0, (byte) 1);
                    actors[0].play();
                }
                break;

            case 2:
                if (phaseIndex == 0) {
                    // In phase 0, releasing a direction key stops the walk unless the fire action
                    // is still running.
                    if (args[0] != -5 && !pendingMove) {
                        actors[3].reset();
                        lastDir = 0;
                    }
                } else if (phaseIndex == 1) {
                    // In phase 1, a fire release ends the spray action and replaces the player
                    // sprite with a new one on sequence 3.
                    if (args[0] == -5) {
                        pendingMove = false;
                        actors[3] = new AnimatedSprite("0301", (byte) 3, (byte) 0, true);
                        actors[3].reset();
                    } else if (!pendingMove) {
                        actors[3].reset();
                        lastDir = 0;
                    }
                    // Reset the spray sprites (actors[4..6]) on fire release
                    if (args[0] == -5) {
                        actors[4].play((byte) 2, (byte) 0, (byte) 1);
                        actors[4].reset();
                        actors[4].visible = false;
                        actors[5].play((byte) 4, (byte) 0, (byte) 1);
                        actors[5].reset();
                        actors[5].visible = false;
                        actors[6].play((byte) 5, (byte) 0, (byte) 1);
                        actors[6].reset();
                        actors[6].visible = false;
                        shotA = 0;
                        shotB = 0;
                        shotC = 0;
                    }
                }
                break;

            case 6:
                // Left release: stop horizontal movement
                if (args[0] == -3) {
                    // Releasing left lets a catching rope snap back at the normal -3 in
                    // updateHook.
                    movingLeft = false;
                } else if (args[0] == -4) {
                    // Right release: no action needed
                }
                break;

            case 10:
                // Releasing up, down or fire ends the climb pose, unless a hit or an end state is
                // in progress.
                if ((args[0] == -1 || args[0] == -2 || args[0] == -5)
                        && climbing && !shooting && subState != 1 && subState != 2) {
                    actors[3].reset();
                    climbing = false;
                }
                break;

            default:
                break;
        }
    }

    // ── handlePress ─────────────────────────────────────────────────────────

    @Override
    public void handlePress(int[] args) {
        // Runs after the superclass handling and only while the timer runs.
        super.handlePress(args);
        if (!isTimerRunning()) return;

        switch (levelType) {
            case 0: {
                // Only the hunting stage accepts input.
                if (stage != 0) break;

                // An aligned fire press needs the player's x to lie 1 to 14 px left of the
                // hunter's (a hunter at 120 accepts 106 to 119) and the hunter to have been
                // triggered. A misaligned fire press plays sequence 1 in the next branch.
                if (args[0] == -5 && hunterPos[0] - 15 < spawnPos[0]
                        && hunterPos[0] > spawnPos[0] && stage != 1 && triggered) {
                    // Sequence 4 is the speed-change pose; fire is ignored while it plays.
                    if (actors[0].sequence == 4) break;
                    if (actors[0].sequence != 0) {
                        actors[0].play((byte) 0, (byte) 0, (byte) 1);
                    }
                    // Step the player sprite variant with the animation frame
                    if (actors[0].frame == 0) actors[0].setVariant(1);
                    else if (actors[0].frame == 1) actors[0].setVariant(2);
                    else if (actors[0].frame == 2) actors[0].setVariant(3);
                    else if (actors[0].frame == 3) actors[0].setVariant(2);

                    // A press while the hunter shows frame 2 of sequence 2 switches to stage 1,
                    // the losing sequence run by updateHopper.
                    if (actors[1].sequence == 2 && actors[1].frame == 2 && stage == 0) {
                        stage = 1;
                        armed = true;
                    }

                    actors[3].play();
                    if (actors[3].sequence == 10) {
                        actors[3].play((byte) 9, (byte) 0, (byte) 1);
                    }

                    // Raise the walls, more slowly on higher difficulty
                    if (actors[3].sequence == 9 && actors[3].frame == 2 && actors[1].sequence != 2) {
                        // Difficulty 0 raises on every qualifying press, 1 on every third
                        // (pulseCounter counts 0, 1, 2), and 2 on every fifth. With a 1 px step,
                        // the win needs 24, 72 or 120 qualifying presses.
                        switch (difficulty) {
                            case 0:
                                wallLeftPos[1] -= scrollStep;
                                wallRightPos[1] -= scrollStep;
                                break;
                            case 1:
                                if (pulseCounter == 2) {
                                    wallLeftPos[1] -= scrollStep;
                                    wallRightPos[1] -= scrollStep;
                                    pulseCounter = 0;
                                } else {
                                    pulseCounter++;
                                }
                                break;
                            case 2:
                                if (pulseCounter == 4) {
                                    wallLeftPos[1] -= scrollStep;
                                    wallRightPos[1] -= scrollStep;
                                    pulseCounter = 0;
                                } else {
                                    pulseCounter++;
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    // Slide the walls in beside the hunter
                    if (hunterPos[0] + tiles.getX2() <= canvas.getWidth() / 2) {
                        // Hunter left of centre: the walls come in from the right. The step is
                        // fixed on the first press of a slide as a fifth of the distance to hunter
                        // x + 32. For example, walls at 256 and a hunter at 60 give (256 - 92) / 5
                        // = 32, so the walls reach 96 after five steps.
                        if (stepCounter == 0) {
                            stepSize = (wallMidPos[0] - (hunterPos[0] + tiles.getX2() + 32)) / 5;
                            stepCounter++;
                        }
                        if (wallMidPos[0] > hunterPos[0] + tiles.getX2() + 32 && stepCount < 5) {
                            wallLeftPos[0] -= stepSize;
                            wallMidPos[0] -= stepSize;
                            wallRightPos[0] -= stepSize;
                            stepCount++;
                        }
                    } else if (hunterPos[0] + tiles.getX2() > canvas.getWidth() / 2) {
                        // Hunter right of centre: the walls come in from -64 in at most four
                        // steps, each a quarter of the gap plus the middle piece's width.
                        if (stepCounter == 0) {
                            stepSize = (hunterPos[0] + tiles.getX2() - wallMidPos[0] + actors[4].getWidth()) / 4;
                            stepCounter++;
                        }
                        if (wallMidPos[0] + actors[4].getWidth() + 32 < hunterPos[0] + tiles.getX2() && stepCount < 4) {
                            wallLeftPos[0] += stepSize;
                            wallMidPos[0] += stepSize;
                            wallRightPos[0] += stepSize;
                            stepCount++;
                        }
                    }
                    // Records that the walls were used. updateHopper then shows the overlay after
                    // waitTicks instead of resetting the hunt.
                    wallsMoved = true;
                } else if (args[0] == -5 && (hunterPos[0] - 15 > spawnPos[0]
                        || hunterPos[0] < spawnPos[0]) && stage != 1) {
                    actors[0].play((byte) 1, (byte) 0, (byte) 1);
                } else if (actors[0].sequence != 0 && !won && !lost && stage == 0) {
                    // Speed adjustment with cooldown
                    if (args[0] == -3) {
                        // Left slows the player. The first press switches sequence 7 to 4; after
                        // that, each press made when more than 3 have passed since the last change
                        // lowers speedIndex by one. Drift is cancelled while steering.
                        drifting = false;
                        if (actors[0].sequence == 7 && actors[0].sequence != 4) {
                            actors[0].play((byte) 4, (byte) 1, (byte) 0);
                        }
                        if (actors[0].sequence == 4 && speedIndex > 0 && pressCounter > 3) {
                            speedIndex--;
                            pressCounter = 0;
                        }
                        playSound("07.wav", false);
                    } else if (args[0] == -4) {
                        // Right raises speedIndex, up to 6, under the same cooldown.
                        drifting = false;
                        if (actors[0].sequence == 7 && actors[0].sequence != 4) {
                            actors[0].play((byte) 4, (byte) 1, (byte) 0);
                        }
                        if (actors[0].sequence == 4 && speedIndex < 6 && pressCounter > 3) {
                            speedIndex++;
                            pressCounter = 0;
                        }
                        playSound("07.wav", false);
                    }
                    // Counted on every press that reaches the speed branch, including presses that
                    // change nothing.
                    pressCounter++;
                }
                break;
            }

            // Each fire press in phase 1 plays the spray. sizeB[1] grows by 1 every 3, 6 or 9
            // presses by difficulty, and reaching above 48 wins (see onUpdate).
            case 2: {
                // Spray presses are ignored once alerted. Fire also swaps the player to a sequence
                // 1 sprite if it is not already on it.
                if (phaseIndex == 1 && !alerted && args[0] == -5) {
                    // Spray: the three spray sprites grow one after another
                    playSound("07.wav", false);
                    if (actors[3].sequence != 1) {
                        actors[3] = new AnimatedSprite("0303", (byte) 1, (byte) 0, true);
                    }
                    pendingMove = true;
                    shots++;
                    switch (difficulty) {
                        case 0:
                            if (shots > 2) { sizeB[1]++; shots = 0; }
                            break;
                        case 1:
                            if (shots > 5) { sizeB[1]++; shots = 0; }
                            break;
                        case 2:
                            if (shots > 8) { sizeB[1]++; shots = 0; }
                            break;
                        default:
                            break;
                    }
                    // Worked sequence: presses 1 to 8 grow A to 16, so B starts growing on press
                    // 8. B reaches 16 on press 15, so C starts there. C passes 30 on press 30, and
                    // all three then reset and hide.
                    if (shotA <= 30) { actors[4].play(); actors[4].visible = true; shotA += 2; }
                    if ((shotA >= 15 || shotB > 0) && shotB <= 30) { actors[5].play(); actors[5].visible = true; shotB += 2; }
                    if ((shotB >= 15 || shotC > 0) && shotC <= 30) { actors[6].play(); actors[6].visible = true; shotC += 2; }
                    if (shotC > 30) {
                        actors[4].play((byte) 2, (byte) 0, (byte) 1);
                        actors[4].reset();
                        actors[4].visible = false;
                        shotA = 0;
                        actors[5].play((byte) 4, (byte) 0, (byte) 1);
                        actors[5].reset();
                        actors[5].visible = false;
                        shotB = 0;
                        actors[6].play((byte) 5, (byte) 0, (byte) 1);
                        actors[6].reset();
                        actors[6].visible = false;
                        shotC = 0;
                    }
                }

                // Directional movement on tile grid with collision check; a half-blocked
                // move is redirected sideways
                if (!pendingMove && !alerted) {
                    // Left tests the two cells just beyond the left edge, at the top and bottom
                    // corners. If both are free the player moves one 4 px cell. If only the top is
                    // free, the press is redirected as up; if only the bottom, as down, sliding
                    // the player round a corner. If both are blocked, nothing moves.
                    if (args[0] == -3) {
                        if (gridCells[0][0] - 1 >= 0) {
                            if (wallMap[gridCells[0][1]][gridCells[0][0] - 1] == 1 && wallMap[gridCells[1][1]][gridCells[1][0] - 1] == 1) {
                                // blocked both ways
                            } else if (wallMap[gridCells[0][1]][gridCells[0][0] - 1] == 0 && wallMap[gridCells[1][1]][gridCells[1][0] - 1] == 0) {
                                if (phaseIndex == 0) {
                                    if (actors[3].sequence != 1) actors[3].play((byte) 1, (byte) 0, (byte) 0);
                                    actors[3].mirrored = false;
                                } else if (phaseIndex == 1) {
                                    if (actors[3].sequence != 4) actors[3].play((byte) 4, (byte) 0, (byte) 0);
                                    actors[3].mirrored = true;
                                }
                                actors[3].play();
                                lastDir = -3;
                                direction = 2;
                                shiftGrid(lastDir);
                            } else if (wallMap[gridCells[0][1]][gridCells[0][0] - 1] == 0 && wallMap[gridCells[1][1]][gridCells[1][0] - 1] == 1) {
                                handlePress(new int[]{-1});
                            } else if (wallMap[gridCells[0][1]][gridCells[0][0] - 1] == 1 && wallMap[gridCells[1][1]][gridCells[1][0] - 1] == 0) {
                                handlePress(new int[]{-2});
                            }
                        }
                    } else if (args[0] == -4) {
                        // Right works the same way using the right-hand corners; columns stay
                        // below 60.
                        if (gridCells[2][0] + 1 < 60) {
                            if (wallMap[gridCells[2][1]][gridCells[2][0] + 1] == 1 && wallMap[gridCells[3][1]][gridCells[3][0] + 1] == 1) {
                                // blocked both ways
                            } else if (wallMap[gridCells[2][1]][gridCells[2][0] + 1] == 0 && wallMap[gridCells[3][1]][gridCells[3][0] + 1] == 0) {
                                if (phaseIndex == 0) {
                                    if (actors[3].sequence != 1) actors[3].play((byte) 1, (byte) 0, (byte) 0);
                                    actors[3].mirrored = true;
                                } else if (phaseIndex == 1) {
                                    if (actors[3].sequence != 4) actors[3].play((byte) 4, (byte) 0, (byte) 0);
                                    actors[3].mirrored = false;
                                }
                                actors[3].play();
                                lastDir = -4;
                                direction = 0;
                                shiftGrid(lastDir);
                            } else if (wallMap[gridCells[2][1]][gridCells[2][0] + 1] == 0 && wallMap[gridCells[3][1]][gridCells[3][0] + 1] == 1) {
                                handlePress(new int[]{-1});
                            } else if (wallMap[gridCells[2][1]][gridCells[2][0] + 1] == 1 && wallMap[gridCells[3][1]][gridCells[3][0] + 1] == 0) {
                                handlePress(new int[]{-2});
                            }
                        }
                    } else if (args[0] == -1) {
                        // Up tests the cells above both top corners and also the middle column. A
                        // blocked middle cell cancels the move even when both corners are free. A
                        // half-blocked edge redirects the press as left or right.
                        if (gridCells[0][1] - 1 >= 0) {
                            if (wallMap[gridCells[0][1] - 1][gridCells[0][0]] == 1 && wallMap[gridCells[2][1] - 1][gridCells[2][0]] == 1) {
                                // blocked both ways
                            } else if (wallMap[gridCells[0][1] - 1][gridCells[0][0]] == 0 && wallMap[gridCells[2][1] - 1][gridCells[2][0]] == 0) {
                                int midCol = (gridCells[0][0] + gridCells[2][0]) / 2;
                                if (wallMap[gridCells[0][1] - 1][midCol] == 1) return;
                                if (phaseIndex == 0) {
                                    if (actors[3].sequence != 2) actors[3].play((byte) 2, (byte) 0, (byte) 0);
                                } else if (phaseIndex == 1 && actors[3].sequence != 5) {
                                    actors[3].play((byte) 5, (byte) 0, (byte) 0);
                                }
                                actors[3].mirrored = false;
                                actors[3].play();
                                lastDir = -1;
                                direction = 3;
                                shiftGrid(lastDir);
                            } else if (wallMap[gridCells[0][1] - 1][gridCells[0][0]] == 0 && wallMap[gridCells[2][1] - 1][gridCells[2][0]] == 1) {
                                handlePress(new int[]{-3});
                            } else if (wallMap[gridCells[0][1] - 1][gridCells[0][0]] == 1 && wallMap[gridCells[2][1] - 1][gridCells[2][0]] == 0) {
                                handlePress(new int[]{-4});
                            }
                        }
                    } else if (args[0] == -2) {
                        // Down works like up, using the bottom corners; rows stay below 76.
                        if (gridCells[1][1] + 1 < 76) {
                            if (wallMap[gridCells[1][1] + 1][gridCells[1][0]] == 1 && wallMap[gridCells[3][1] + 1][gridCells[3][0]] == 1) {
                                // blocked both ways
                            } else if (wallMap[gridCells[1][1] + 1][gridCells[1][0]] == 0 && wallMap[gridCells[3][1] + 1][gridCells[3][0]] == 0) {
                                int midCol = (gridCells[1][0] + gridCells[3][0]) / 2;
                                if (wallMap[gridCells[1][1] + 1][midCol] == 1) return;
                                if (phaseIndex == 0) {
                                    if (actors[3].sequence != 0) actors[3].play((byte) 0, (byte) 0, (byte) 0);
                                } else if (phaseIndex == 1 && actors[3].sequence != 3) {
                                    actors[3].play((byte) 3, (byte) 0, (byte) 0);
                                }
                                actors[3].mirrored = false;
                                actors[3].play();
                                lastDir = -2;
                                direction = 1;
                                shiftGrid(lastDir);
                            } else if (wallMap[gridCells[1][1] + 1][gridCells[1][0]] == 0 && wallMap[gridCells[3][1] + 1][gridCells[3][0]] == 1) {
                                handlePress(new int[]{-3});
                            } else if (wallMap[gridCells[1][1] + 1][gridCells[1][0]] == 1 && wallMap[gridCells[3][1] + 1][gridCells[3][0]] == 0) {
                                handlePress(new int[]{-4});
                            }
                        }
                    }
                }
                break;
            }

            case 6:
                // Left and right move the player by playerSpeed. A step that would reach x 0, or
                // come within 40 px of the right edge, is refused. Left also sets movingLeft for
                // the rope.
                if (!stunned && !exiting) {
                    // Left: move player left, bound at edge
                    if (args[0] == -3) {
                        movingLeft = true;
                        if (positions[0][0] - playerSpeed > 0) {
                            positions[0][0] -= playerSpeed;
                        }
                    // Right: move player right, bound at edge
                    } else if (args[0] == -4) {
                        if (positions[0][0] + playerSpeed < canvas.getWidth() - 40) {
                            positions[0][0] += playerSpeed;
                        }
                    }
                }
                break;

            case 10:
                // Up / Confirm: raise bird
                if ((args[0] == -1 || args[0] == -5) && !shooting && subState != 1 && subState != 2) {
                    // Climbs stepAmount px per press while below the top row and not moving
                    // between buckets; at the limit only the climb pose is reset.
                    if (birdPos[1] > rowYs[0] && !cueing) {
                        birdPos[1] -= stepAmount;
                        actors[3].play();
                        actors[3].play((byte) 0, (byte) 1, (byte) 0);
                        climbing = true;
                    } else if (climbing) {
                        actors[3].reset();
                    }
                }
                // Down: lower bird
                if (args[0] == -2 && !shooting && subState != 1 && subState != 2) {
                    // Descends the same way until rowYs[3].
                    if (birdPos[1] < rowYs[3] && !cueing) {
                        birdPos[1] += stepAmount;
                        actors[3].play();
                        actors[3].play((byte) 0, (byte) 1, (byte) 0);
                        climbing = true;
                    } else if (climbing) {
                        actors[3].reset();
                    }
                }
                break;

            default:
                break;
        }
    }

    // ── onMessage ────────────────────────────────────────────────────────────

    @Override
    public void onMessage(Message msg) {
    }

    // ── Type 0: hopper ───────────────────────────────────────────────────────

    private void updateHopper() {
        // Stage 0 runs the hunt and stage 1 the losing sequence. The overlay sound plays on every
        // frame the overlay is shown.
        if (stage == 0) {
            // Until the player has used the walls, they are parked off-screen each frame, on the
            // side opposite the hunter.
            if (!wallsMoved) {
                if (hunterPos[0] <= canvas.getWidth() / 2) {
                    wallLeftPos[0] = 256;
                    wallMidPos[0] = 256;
                    wallRightPos[0] = 256;
                } else if (hunterPos[0] > canvas.getWidth() / 2) {
                    wallLeftPos[0] = -64;
                    wallMidPos[0] = -64;
                    wallRightPos[0] = -64;
                }
            }

            // Target patrols back and forth until it stops at random or after a timeout
            if (!hopping) {
                // Patrol: the target moves moveSpeed px per frame and turns at either edge,
                // mirroring itself and its two companions.
                targetPos[0] += moveSpeed * moveDirection;
                if (targetPos[0] <= 0 && moveDirection == -1
                        || targetPos[0] >= canvas.getWidth() - actors[2].getWidth() && moveDirection == 1) {
                    moveDirection *= -1;
                    if (moveDirection == -1) {
                        actors[2].mirrored = true;
                        actors[6].mirrored = true;
                        actors[7].mirrored = true;
                    } else {
                        actors[2].mirrored = false;
                        actors[6].mirrored = false;
                        actors[7].mirrored = false;
                    }
                }
                // The target stops on a 1-in-100 roll each frame, or after hopInterval frames
                // without a stop; all three sprites then switch to sequence 1.
                if (Math.abs(random.nextInt()) % 100 == 1) {
                    hopping = true;
                    actors[2].play((byte) 1, (byte) 0, (byte) 0);
                    actors[6].play((byte) 1, (byte) 0, (byte) 0);
                    actors[7].play((byte) 1, (byte) 0, (byte) 0);
                } else if (hopTimer < hopInterval) {
                    hopTimer++;
                } else if (hopTimer >= hopInterval) {
                    hopTimer = 0;
                    hopping = true;
                    actors[2].play((byte) 1, (byte) 0, (byte) 0);
                    actors[6].play((byte) 1, (byte) 0, (byte) 0);
                    actors[7].play((byte) 1, (byte) 0, (byte) 0);
                }
            }
            // The hunter closes in 2 px per frame until it is within 10 px of a stopped target,
            // which triggers the wait. It then selects animation 37 when the player is aligned for
            // fire, 39 otherwise.
            if (hopping && hunterPos[0] < targetPos[0] + 10 && hunterPos[0] > targetPos[0] - 10) {
                triggered = true;
                if (hunterPos[0] - 15 < spawnPos[0] && hunterPos[0] > spawnPos[0]) {
                    setAnimation((byte) 37);
                } else {
                    setAnimation((byte) 39);
                }
            } else if (hunterPos[0] > targetPos[0] && !triggered) {
                hunterPos[0] -= hunterStep;
            } else if (hunterPos[0] < targetPos[0] && !triggered) {
                hunterPos[0] += hunterStep;
            }

            // While waitCounter is below waitLimit, the hunter holds sequence 0, and if the walls
            // were used the overlay appears after waitTicks. At the limit without wall use,
            // everything resets to patrol. Otherwise the hunter plays sequences 2, 4 and 5 before
            // returning to patrol.
            if (triggered && waitCounter < waitLimit) {
                if (actors[1].sequence != 0 || actors[1].animDone) {
                    actors[1].play((byte) 0, (byte) 0, (byte) 1);
                }
                waitCounter++;
                if (waitCounter > waitTicks && wallsMoved) {
                    showOverlay = true;
                }
            } else if (!wallsMoved && waitCounter >= waitLimit) {
                hopping = false;
                actors[2].play((byte) 0, (byte) 0, (byte) 0);
                actors[6].play((byte) 0, (byte) 0, (byte) 0);
                actors[7].play((byte) 0, (byte) 0, (byte) 0);
                actors[1].play((byte) 5, (byte) 1, (byte) 0);
                triggered = false;
                setAnimation((byte) 39);
                waitCounter = 0;
                wallsMoved = false;
            } else if (actors[1].sequence == 0 && waitCounter >= waitLimit) {
                actors[1].play((byte) 2, (byte) 1, (byte) 1);
                showOverlay = true;
            } else if (actors[1].sequence == 2 && actors[1].animDone) {
                if (actors[1].sequence == 2 && actors[1].frame == 2) {
                    actors[2].play((byte) 0, (byte) 0, (byte) 0);
                    actors[6].play((byte) 0, (byte) 0, (byte) 0);
                    actors[7].play((byte) 0, (byte) 0, (byte) 0);
                    hopping = false;
                    showOverlay = false;
                }
                actors[1].play((byte) 4, (byte) 1, (byte) 1);
            } else if (actors[1].sequence == 4 && actors[1].animDone) {
                actors[1].play((byte) 5, (byte) 1, (byte) 0);
                triggered = false;
                setAnimation((byte) 39);
                waitCounter = 0;
                wallsMoved = false;
            }

            // Any pose other than the steering sequence 4 lets the speed drift back to neutral.
            if (actors[0].sequence != 4) {
                drifting = true;
            }
            // Hitting a screen edge clamps x and resets the speed to neutral.
            if (spawnPos[0] < 0) {
                speedIndex = 3;
                spawnPos[0] = 0;
            } else if (spawnPos[0] > canvas.getWidth() - actors[0].getWidth()) {
                speedIndex = 3;
                spawnPos[0] = canvas.getWidth() - actors[0].getWidth();
            }
            // Drift the speed back toward neutral
            if (drifting) {
                // Because driftCounter must climb back past 3 between steps, index 6 returns to 3
                // in about 12 frames.
                if (speedIndex > 3) {
                    if (driftCounter > 3) {
                        speedIndex--;
                        driftCounter = 0;
                    }
                } else if (speedIndex < 3) {
                    if (driftCounter > 3) {
                        speedIndex++;
                        driftCounter = 0;
                    }
                } else if (speedIndex == 3) {
                    drifting = false;
                }
                driftCounter++;
            }
            // The player's x advances by the current speed step, from -3 to +3 px per frame.
            if (stage == 0) {
                spawnPos[0] += speedSteps[speedIndex];
            }
        } else if (stage == 1) {
            if (actors[0].sequence != 0 && actors[0].sequence != 3 && actors[0].sequence != 2) {
                actors[0].play((byte) 0, (byte) 0, (byte) 1);
            }
            // Stage 1 result: the player finishes sequence 0, the hunter falls 3 px per frame
            // during its sequence 6, and then the phone vibrates 1 s. onUpdate sets stage 3 once the
            // player's sequence 3 ends.
            if (armed) {
                if (actors[0].sequence == 0 && actors[0].animDone && actors[1].sequence != 6) {
                    actors[1].play((byte) 6, (byte) 0, (byte) 1);
                }
                if (actors[1].sequence == 6 && !actors[1].animDone) {
                    hunterPos[1] += 3;
                }
                if (actors[1].sequence == 6 && actors[1].animDone) {
                    actors[1].play((byte) 3, (byte) 0, (byte) 1);
                    actors[1].setVariant(3);
                    actors[0].play((byte) 2, (byte) 0, (byte) 1);
                    actors[2].play((byte) 1, (byte) 0, (byte) 1);
                    actors[6].play((byte) 1, (byte) 0, (byte) 1);
                    actors[7].play((byte) 1, (byte) 0, (byte) 1);
                    actors[0].play((byte) 3, (byte) 1, (byte) 1);
                    ((AppContext) canvas).vibrate2(1000);
                    playSound("01.wav", false);
                }
            }
        }
        if (showOverlay) {
            playSound("02.wav", false);
        }
    }

    // ── Type 1: traffic ──────────────────────────────────────────────────────

    private void updateTraffic() {
        // Phase 0 only starts both animations and moves straight on to play.
        if (phase == 0) {
            actors[0].play();
            actors[1].play();
            phase = 1;
        } else if (phase == 1) {
            // When the stop animation finishes, the car returns to its idle sequence 3.
            if (actors[0].sequence == 1 && actors[0].animDone) {
                actors[0].play((byte) 3, (byte) 0, (byte) 0);
                actors[0].play();
            }
            // Caught rule: while the catcher is past frame 2 of sequence 0, or before frame 2 of
            // sequence 2, a car in its moving sequence 0 is caught. The catcher is placed
            // dropDistance px above car 0, and stepVelocity is set to an eighth of the gap. With x
            // 170 and 10 and a width of 20, that is (170 - 10 - 20) / 8 = 17.
            if ((actors[1].sequence == 0 && actors[1].frame > 2) || (actors[1].sequence == 2 && actors[1].frame < 2)) {
                if (actors[0].sequence == 0) {
                    actors[1].play((byte) 1, (byte) 0, (byte) 1);
                    actors[1].play();
                    carPositions[1][1] = carPositions[0][1] - dropDistance;
                    stepVelocity[0] = (carPositions[0][0] - carPositions[1][0] - actors[1].getWidth()) / 8;
                    phase = 4;
                }
                showOverlay = false;
            } else if (actors[1].sequence == 0 && actors[1].frame > 0 && (actors[0].sequence == 1 || actors[0].sequence == 0)) {
                // The warning overlay shows while the catcher is early in sequence 0 and the car
                // is idle or stopping.
                showOverlay = true;
            }
            // Trace at difficulty 0 from (170, 210): 20 frames left to x 150, then diagonal until
            // y reaches 160 at x 100; the next driving frame enters phase 3. Difficulty 1 and 2
            // take 2 and 4 frames per step.
            if (driving) {
                if (carPositions[0][0] <= stopPos[0]) velocity[1] = 1;
                if (carPositions[0][1] <= stopPos[1]) {
                    phase = 3;
                    actors[1].reset();
                } else {
                    switch (difficulty) {
                        case 0:
                            carPositions[0][0] -= velocity[0];
                            carPositions[0][1] -= velocity[1];
                            break;
                        case 1:
                            if (toggle) {
                                carPositions[0][0] -= velocity[0];
                                carPositions[0][1] -= velocity[1];
                            }
                            toggle = !toggle;
                            break;
                        case 2:
                            if (dropCounter == 3) {
                                carPositions[0][0] -= velocity[0];
                                carPositions[0][1] -= velocity[1];
                                dropCounter = 0;
                            } else {
                                dropCounter++;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // Catcher rhythm: it holds frame 4 of sequence 0 for fireDelay frames, then plays
            // sequence 2. On frame 4 of sequence 2, a roll made once per hold may send it back to
            // sequence 0 at once with a difficulty variant; otherwise it waits fireDelay frames.
            if (actors[1].sequence == 0 && actors[1].frame == 4) {
                if (frameCounter >= fireDelay) {
                    actors[1].play((byte) 2, (byte) 0, (byte) 1);
                    frameCounter = 0;
                }
                frameCounter++;
            } else if (actors[1].sequence == 2 && actors[1].frame == 4) {
                if (frameCounter == 1) {
                    if (Math.abs(random.nextInt()) % 5 == 0) randomShot = true;
                    else randomShot = false;
                }
                if (randomShot) {
                    actors[1].play((byte) 0, (byte) 0, (byte) 1);
                    switch (difficulty) {
                        case 0: actors[1].setVariant(0); break;
                        case 1: actors[1].setVariant(1); break;
                        case 2: actors[1].setVariant(2); break;
                        default: break;
                    }
                } else {
                    if (frameCounter >= fireDelay) {
                        actors[1].play((byte) 0, (byte) 0, (byte) 1);
                        frameCounter = 0;
                    }
                    frameCounter++;
                }
            }
            if (showOverlay) {
                playSound("02.wav", false);
            }
        } else if (phase == 3) {
            // Drive out to the end position, the doors are revealed
            countdown.start();
            revealed = true;
            // Phase 3 drives up to endPos y, then left to endPos x. At the end stateStep 1 marks
            // the win for computeResult.
            if (carPositions[0][1] > endPos[1]) {
                // Continuing the trace, without any difficulty throttle: from (100, 160)
                // diagonally to (85, 145), then left to x 50, where the car is hidden.
                carPositions[0][0] -= velocity[0];
                carPositions[0][1] -= velocity[1];
            } else if (carPositions[0][0] > endPos[0]) {
                carPositions[0][0] -= velocity[0];
            } else {
                actors[0].visible = false;
                stateStep = 1;
            }
        } else if (phase == 4) {
            // The catcher closes in by stepVelocity while it is still more than its own width left
            // of car 0.
            if (actors[1].frame > 0 && carPositions[1][0] < carPositions[0][0] - actors[1].getWidth()) {
                carPositions[1][0] += stepVelocity[0];
            }
            // Phase 4: once the catch animation passes frame 1 the car plays sequence 4, and
            // stateStep 2 marks the loss for computeResult.
            if (actors[1].frame > 1) {
                actors[0].play((byte) 4, (byte) 0, (byte) 1);
                actors[0].play();
                phase = 5;
                stateStep = 2;
                // startTime begins the timeoutMs delay that computeResult waits out before
                // reporting the loss.
                startTime = System.currentTimeMillis();
                ((AppContext) canvas).vibrate2(1000);
            }
        } else if (phase == 5 && actors[1].frame > 0 && carPositions[1][0] < carPositions[0][0] - actors[1].getWidth()) {
            carPositions[1][0] += stepVelocity[0];
        }
        // The sound plays on every frame the catch animation shows frame 3.
        if (actors[1].sequence == 1 && actors[1].frame == 3) {
            playSound("03.wav", false);
        }
    }

    // ── Type 2: enemy AI ─────────────────────────────────────────────────────

    private void moveEnemy(int enemyIdx) {
        // At a turn point (an exact match on x and y), a listed exit is drawn at random, retrying
        // until it is not the reverse of the current direction. The point is stored in [2] and [3]
        // as the last turn point.
        for (int i = 0; i < turnPoints.length; i++) {
            if (turnPoints[i][0] == enemies[enemyIdx][0] && turnPoints[i][1] == enemies[enemyIdx][1]) {
                int newDir = 0;
                int chosen = 0;
                int reverseDir = 0;
                // Reverse pairs: right and left (0 and 2), down and up (1 and 3).
                if (enemies[enemyIdx][5] == 0) reverseDir = 2;
                else if (enemies[enemyIdx][5] == 1) reverseDir = 3;
                else if (enemies[enemyIdx][5] == 2) reverseDir = 0;
                else if (enemies[enemyIdx][5] == 3) reverseDir = 1;

                // Pick a random exit of this turn point that does not reverse direction
                while (chosen < 2 || chosen == turnPoints[i].length || newDir == reverseDir) {
                    chosen = Math.abs(random.nextInt()) % turnPoints[i].length;
                    newDir = turnPoints[i][chosen];
                }
                enemies[enemyIdx][5] = newDir;
                enemies[enemyIdx][2] = enemies[enemyIdx][0];
                enemies[enemyIdx][3] = enemies[enemyIdx][1];
            }
        }
        // The enemy then moves its speed in px in the current direction and gets the walking
        // sequence from frameTable, mirrored only when facing right.
        atNewTurnPoint = false;
        if (enemies[enemyIdx][5] == 0) {
            if (actors[enemyIdx].sequence != frameTable[enemyIdx][0]) {
                actors[enemyIdx].play(frameTable[enemyIdx][0], (byte) 0, (byte) 0);
                actors[enemyIdx].mirrored = true;
            }
            enemies[enemyIdx][0] += enemies[enemyIdx][4];
        } else if (enemies[enemyIdx][5] == 1) {
            if (actors[enemyIdx].sequence != frameTable[enemyIdx][1]) {
                actors[enemyIdx].play(frameTable[enemyIdx][1], (byte) 0, (byte) 0);
                actors[enemyIdx].mirrored = false;
            }
            enemies[enemyIdx][1] += enemies[enemyIdx][4];
        } else if (enemies[enemyIdx][5] == 2) {
            if (actors[enemyIdx].sequence != frameTable[enemyIdx][0]) {
                actors[enemyIdx].play(frameTable[enemyIdx][0], (byte) 0, (byte) 0);
                actors[enemyIdx].mirrored = false;
            }
            enemies[enemyIdx][0] -= enemies[enemyIdx][4];
        } else if (enemies[enemyIdx][5] == 3) {
            if (actors[enemyIdx].sequence != frameTable[enemyIdx][2]) {
                actors[enemyIdx].play(frameTable[enemyIdx][2], (byte) 0, (byte) 0);
                actors[enemyIdx].mirrored = false;
            }
            enemies[enemyIdx][1] -= enemies[enemyIdx][4];
        }
        // Rounds the position down to its 16 px cell, so x 113 gives 112. Moving left from 115 at
        // 2 px, x 113 is within 3 px of 112 and snaps to it if that cell is a new turn point.
        gridX = enemies[enemyIdx][0] / 16;
        gridY = enemies[enemyIdx][1] / 16;
        gridX *= 16;
        gridY *= 16;
        // atNewTurnPoint is set only when the enemy has reached a turn point other than the one it last
        // turned at.
        for (int i = 0; i < turnPoints.length; i++) {
            if (turnPoints[i][0] == gridX && turnPoints[i][1] == gridY) {
                if (gridX != enemies[enemyIdx][2] || gridY != enemies[enemyIdx][3]) {
                    atNewTurnPoint = true;
                }
            }
        }
        // Snap onto a new turn point when close enough
        if (enemies[enemyIdx][0] - gridX < moveStep && enemies[enemyIdx][0] - gridX > -moveStep
                && enemies[enemyIdx][1] - gridY < moveStep && enemies[enemyIdx][1] - gridY > -moveStep
                && atNewTurnPoint) {
            enemies[enemyIdx][0] = gridX;
            enemies[enemyIdx][1] = gridY;
        }
    }

    /**
     * Vision boxes in the enemy's direction. Right reaches up to 115 px ahead (35 + 16 + 64), down
     * 64, left 96 (64 + 32), up 81 (65 + 64 - 48); sideways each allows less than 24 px. A hit
     * alerts and vibrates for a second, on every frame the player stays inside.
     */
    private void checkEnemyHit(int enemyIdx) {
        if (enemies[enemyIdx][5] == 0) {
            if (playerPos[0] < enemies[enemyIdx][0] + 35 + 16 + 64
                    && playerPos[0] > enemies[enemyIdx][0]
                    && playerPos[1] < enemies[enemyIdx][1] + 24
                    && playerPos[1] > enemies[enemyIdx][1] - 24) {
                alerted = true;
                playSound("0406.wav", false);
                ((AppContext) canvas).vibrate2(1000);
            }
        } else if (enemies[enemyIdx][5] == 1) {
            if (playerPos[1] < enemies[enemyIdx][1] + 64
                    && playerPos[1] > enemies[enemyIdx][1]
                    && playerPos[0] < enemies[enemyIdx][0] + 24
                    && playerPos[0] > enemies[enemyIdx][0] - 24) {
                alerted = true;
                playSound("0406.wav", false);
                ((AppContext) canvas).vibrate2(1000);
            }
        } else if (enemies[enemyIdx][5] == 2) {
            if (playerPos[0] > enemies[enemyIdx][0] - 64 - 32
                    && playerPos[0] < enemies[enemyIdx][0]
                    && playerPos[1] < enemies[enemyIdx][1] + 24
                    && playerPos[1] > enemies[enemyIdx][1] - 24) {
                alerted = true;
                playSound("0406.wav", false);
                ((AppContext) canvas).vibrate2(1000);
            }
        } else if (enemies[enemyIdx][5] == 3) {
            if (playerPos[1] > enemies[enemyIdx][1] - 65 - 64 + 48
                    && playerPos[1] < enemies[enemyIdx][1]
                    && playerPos[0] < enemies[enemyIdx][0] + 24
                    && playerPos[0] > enemies[enemyIdx][0] - 24) {
                alerted = true;
                playSound("0406.wav", false);
                ((AppContext) canvas).vibrate2(1000);
            }
        }
    }

    /**
     * Draws the vision sprite for an enemy's direction: actors[8] for left and right (mirrored for
     * right), 7 for down, 9 for up, each offset from the enemy's point.
     */
    private void paintDirectional(Graphics g, int dir, int posX, int posY) {
        if (dir == 0) {
            actors[8].mirrored = true;
            drawActorInView(g, 8, posX + 32, posY);
        } else if (dir == 1) {
            drawActorInView(g, 7, posX + 16, posY);
        } else if (dir == 2) {
            actors[8].mirrored = false;
            drawActorInView(g, 8, posX - 48, posY);
        } else if (dir == 3) {
            drawActorInView(g, 9, posX + 16, posY - 64);
        }
    }

    /**
     * Sorts by y, restarting the scan after every swap by setting i to -1. For example, ys 256,
     * 32, 144, 256 end as ids 1, 2, 0, 3. Equal ys are never swapped, so the earlier id stays
     * first.
     */
    private void sortDrawOrder() {
        drawOrder = new int[4][2];
        drawOrder[0][0] = 0;
        drawOrder[0][1] = enemies[0][1];
        drawOrder[1][0] = 1;
        drawOrder[1][1] = enemies[1][1];
        drawOrder[2][0] = 2;
        drawOrder[2][1] = enemies[2][1];
        drawOrder[3][0] = 3;
        drawOrder[3][1] = playerPos[1];
        for (int i = 0; i < drawOrder.length - 1; i++) {
            if (drawOrder[i + 1][1] < drawOrder[i][1]) {
                int temp = drawOrder[i + 1][1];
                drawOrder[i + 1][1] = drawOrder[i][1];
                drawOrder[i][1] = temp;
                temp = drawOrder[i + 1][0];
                drawOrder[i + 1][0] = drawOrder[i][0];
                drawOrder[i][0] = temp;
                i = -1;
            }
        }
    }

    /**
     * Moves all four corners one cell and takes playerPos from the top-left corner, so the
     * player's pixel position is always a multiple of 4.
     */
    private void shiftGrid(int dir) {
        for (int i = 0; i < gridCells.length; i++) {
            if (dir == -3) gridCells[i][0]--;
            else if (dir == -4) gridCells[i][0]++;
            else if (dir == -1) gridCells[i][1]--;
            else if (dir == -2) gridCells[i][1]++;
        }
        playerPos[0] = gridCells[0][0] * 4;
        playerPos[1] = gridCells[0][1] * 4;
    }

    // ── Type 2: chase ────────────────────────────────────────────────────────

    private void updateChase() {
        // Phase 0: enemies patrol (enemy 2 stops once caught), the fire action animates, and
        // animation 37 is selected only when the player is right behind enemy 2.
        if (phaseIndex == 0) {
            moveEnemy(0);
            moveEnemy(1);
            if (!caught) moveEnemy(2);

            // For each facing, the first frame starts the action sequence. When it finishes, a
            // miss returns to the walking pose and clears pendingMove; a catch plays a second
            // sequence and then enters phase 1 in the spray pose.
            if (pendingMove) {
                if (direction == 0) {
                    if (actors[3].sequence == 1) {
                        actors[3].mirrored = true;
                        actors[3].play((byte) 7, (byte) 0, (byte) 1);
                        actors[3].play();
                    } else if (actors[3].sequence == 7 && actors[3].animDone && !caught) {
                        actors[3].play((byte) 1, (byte) 1, (byte) 1);
                        actors[3].mirrored = true;
                        actors[3].reset();
                        pendingMove = false;
                    } else if (actors[3].sequence == 7 && actors[3].animDone) {
                        actors[3].play((byte) 10, (byte) 1, (byte) 1);
                        actors[3].mirrored = true;
                    } else if (actors[3].sequence == 10 && actors[3].animDone) {
                        if (caught) {
                            phaseIndex = 1;
                            actors[3].play((byte) 4, (byte) 0, (byte) 0);
                            actors[3].reset();
                        }
                        pendingMove = false;
                    }
                } else if (direction == 1) {
                    if (actors[3].sequence == 0) {
                        actors[3].mirrored = false;
                        actors[3].play((byte) 6, (byte) 0, (byte) 1);
                        actors[3].play();
                    } else if (actors[3].sequence == 6 && actors[3].animDone && !caught) {
                        actors[3].play((byte) 0, (byte) 1, (byte) 1);
                        actors[3].mirrored = false;
                        actors[3].reset();
                        pendingMove = false;
                    } else if (actors[3].sequence == 6 && actors[3].animDone) {
                        actors[3].play((byte) 9, (byte) 1, (byte) 1);
                        actors[3].mirrored = false;
                    } else if (actors[3].sequence == 9 && actors[3].animDone) {
                        if (caught) {
                            phaseIndex = 1;
                            actors[3].play((byte) 3, (byte) 0, (byte) 0);
                            actors[3].reset();
                        }
                        pendingMove = false;
                    }
                } else if (direction == 2) {
                    if (actors[3].sequence == 1) {
                        actors[3].mirrored = false;
                        actors[3].play((byte) 7, (byte) 0, (byte) 1);
                        actors[3].play();
                    } else if (actors[3].sequence == 7 && actors[3].animDone && !caught) {
                        actors[3].play((byte) 1, (byte) 1, (byte) 1);
                        actors[3].mirrored = false;
                        actors[3].reset();
                        pendingMove = false;
                    } else if (actors[3].sequence == 7 && actors[3].animDone) {
                        actors[3].play((byte) 10, (byte) 1, (byte) 1);
                        actors[3].mirrored = false;
                    } else if (actors[3].sequence == 10 && actors[3].animDone) {
                        if (caught) {
                            phaseIndex = 1;
                            actors[3].play((byte) 4, (byte) 0, (byte) 0);
                            actors[3].reset();
                        }
                        pendingMove = false;
                    }
                } else if (direction == 3) {
                    if (actors[3].sequence == 2) {
                        actors[3].mirrored = false;
                        actors[3].play((byte) 8, (byte) 0, (byte) 1);
                        actors[3].play();
                    } else if (actors[3].sequence == 8 && actors[3].animDone && !caught) {
                        actors[3].play((byte) 2, (byte) 1, (byte) 1);
                        actors[3].mirrored = false;
                        actors[3].reset();
                        pendingMove = false;
                    } else if (actors[3].sequence == 8 && actors[3].animDone) {
                        actors[3].play((byte) 11, (byte) 1, (byte) 1);
                        actors[3].mirrored = false;
                    } else if (actors[3].sequence == 11 && actors[3].animDone) {
                        if (caught) {
                            phaseIndex = 1;
                            actors[3].play((byte) 5, (byte) 0, (byte) 0);
                            actors[3].reset();
                        }
                        pendingMove = false;
                    }
                }
            }
            // Tests for being within 64 px directly behind enemy 2 while facing the same way it
            // does.
            if (direction == 0 && playerPos[0] < enemies[2][0]
                    && playerPos[0] + 64 > enemies[2][0]
                    && playerPos[1] == enemies[2][1]
                    && enemies[2][5] == 0) {
                setAnimation((byte) 37);
            } else if (direction == 1 && playerPos[1] < enemies[2][1]
                    && playerPos[1] + 64 > enemies[2][1]
                    && playerPos[0] == enemies[2][0]
                    && enemies[2][5] == 1) {
                setAnimation((byte) 37);
            } else if (direction == 2 && playerPos[0] > enemies[2][0]
                    && playerPos[0] - 64 < enemies[2][0]
                    && playerPos[1] == enemies[2][1]
                    && enemies[2][5] == 2) {
                setAnimation((byte) 37);
            } else if (direction == 3 && playerPos[1] > enemies[2][1]
                    && playerPos[1] - 64 < enemies[2][1]
                    && playerPos[0] == enemies[2][0]
                    && enemies[2][5] == 3) {
                setAnimation((byte) 37);
            } else {
                setAnimation((byte) 39);
            }
        } else if (phaseIndex == 1) {
            // Phase 1: enemy 2 is hidden, and the other two patrol with vision checks, so being
            // seen now alerts.
            actors[2].reset();
            actors[2].visible = false;
            moveEnemy(0);
            moveEnemy(1);
            checkEnemyHit(0);
            checkEnemyHit(1);

            // Difficulty 2 only: sizeB y shrinks by 1 px every 31 frames, never below 16, working
            // against the spray presses.
            switch (difficulty) {
                case 2:
                    if (tick > 30) {
                        if (sizeB[1] > 16) sizeB[1]--;
                        tick = 0;
                    } else {
                        tick++;
                    }
                    break;
                default:
                    break;
            }
            setAnimation((byte) 37);
        }
    }

    // ── Type 6: runner ───────────────────────────────────────────────────────

    private void updateRunner() {
        // Both strips advance every frame and wrap by a modulo at the tile width. scrollTicks
        // stays 0 in this class, so the steps are 2 and 4 px.
        switch (levelType) {
            case 6:
                // Advance horizontal scroll offsets for foreground and background tile maps.
                scrollX = (scrollX + 2 + scrollTicks / 2) % tiles.getWidth2();
                scrollXB = (scrollXB + 4 + scrollTicks / 2) % tiles.getWidth2();
                break;
            default:
                break;
        }
    }

    // ── Type 6: helpers ──────────────────────────────────────────────────────

    private void shuffleCars() {
        // Fills carSlots with the 10 car indices in random order without repeats, each on a random
        // side. Left-side cars are mirrored and placed further left by a growing gap, right-side
        // cars further right. A first gap of 350 puts the first left car at -450, and the next one
        // 200 to 699 px beyond it.
        carSlots = new int[carIds.length][4];
        for (int i = 0; i < carSlots.length; i++) {
            int pick = Math.abs(random.nextInt()) % carIds.length;
            carSlots[i][0] = carIds[pick];
            // Remove the picked element from the pool
            int[] remaining = new int[carIds.length - 1];
            int idx = 0;
            for (int j = 0; j < carIds.length; j++) {
                if (j != pick) {
                    remaining[idx++] = carIds[j];
                }
            }
            carIds = remaining;
            carSlots[i][1] = Math.abs(random.nextInt()) % sideIds.length;

            if (carSlots[i][1] == 0) {
                actors[carSlots[i][0]].mirrored = true;
                positions[carSlots[i][0]][0] = spawnPoints[0][0] - nextSpawnLeft;
                positions[carSlots[i][0]][1] = spawnPoints[0][1];
                nextSpawnLeft += Math.abs(random.nextInt()) % 500 + 200;
            } else if (carSlots[i][1] == 1) {
                positions[carSlots[i][0]][0] = spawnPoints[1][0] + nextSpawnRight;
                positions[carSlots[i][0]][1] = spawnPoints[1][1];
                nextSpawnRight += Math.abs(random.nextInt()) % 500 + 200;
            }

            // Every car starts live and not reversed.
            carSlots[i][2] = stateFlags[0];
            carSlots[i][3] = reverseFlags[0];
        }
    }

    /**
     * The obstacle enters from x -100 at speeds[2] (4 px) per frame until its x plus the -60 cover
     * offset reaches 0, which is x 60 after 40 frames. When it comes within 130 px of the player
     * during sequence 7, it plays sequence 8.
     */
    private void updateBoss() {
        if (positions[12][0] + coverOffset[0] < 0) {
            positions[12][0] += speeds[2];
        }
        if (actors[12].sequence != 8 && positions[12][0] + 130 > positions[0][0]
                && actors[12].sequence == 7) {
            actors[12].play((byte) 8, (byte) 0, (byte) 1);
        }
    }

    // ── Type 6: move obstacle ────────────────────────────────────────────────

    private void moveCar(int slotIdx, int spawnSide, int state, int slotIndex) {
        // Moves one car by its side. Running cars use speeds[0] or [1] depending on their
        // sequence; flattened cars (sequence 5 or 6) drift by speeds[2]. A car 70 to 80 px short
        // of the player starts sequence 3; one closer or past the player, or already in sequence
        // 3, plays sequence 4.
        switch (spawnSide) {
            case 0:
                if (positions[slotIdx][0] <= 300) {
                    if (actors[slotIdx].sequence == 0) {
                        positions[slotIdx][0] += speeds[0];
                    } else if (actors[slotIdx].sequence != 5 && actors[slotIdx].sequence != 6) {
                        positions[slotIdx][0] += speeds[1];
                    } else {
                        positions[slotIdx][0] += speeds[2];
                    }
                }
                if (actors[slotIdx].sequence != 5 && actors[slotIdx].sequence != 6) {
                    if (positions[slotIdx][0] + 70 <= positions[0][0] && actors[slotIdx].sequence != 3) {
                        if (positions[slotIdx][0] + 80 > positions[0][0] && actors[slotIdx].sequence == 0) {
                            actors[slotIdx].play((byte) 3, (byte) 0, (byte) 1);
                        }
                    } else {
                        actors[slotIdx].play((byte) 4, (byte) 0, (byte) 1);
                    }
                }
                // Past x 300, a live car re-enters from the right spawn, switching its side to 1
                // and dropping its mirroring; flattened cars keep going.
                if (positions[slotIdx][0] > 300 && state != 1) {
                    positions[slotIdx][0] = spawnPoints[1][0];
                    carSlots[slotIndex][1] = sideIds[1];
                    actors[slotIdx].mirrored = false;
                    actors[slotIdx].play((byte) 0, (byte) 0, (byte) 1);
                }
                break;
            case 1:
                if (positions[slotIdx][0] >= -100) {
                    if (actors[slotIdx].sequence == 0) {
                        positions[slotIdx][0] -= speeds[0];
                    } else if (actors[slotIdx].sequence != 5 && actors[slotIdx].sequence != 6) {
                        positions[slotIdx][0] -= speeds[1];
                    } else {
                        positions[slotIdx][0] += speeds[2];
                    }
                }
                if (actors[slotIdx].sequence != 5 && actors[slotIdx].sequence != 6) {
                    if (positions[slotIdx][0] - 70 >= positions[0][0] && actors[slotIdx].sequence != 3) {
                        if (positions[slotIdx][0] - 80 < positions[0][0] && actors[slotIdx].sequence == 0) {
                            actors[slotIdx].play((byte) 3, (byte) 0, (byte) 1);
                        }
                    } else {
                        actors[slotIdx].play((byte) 4, (byte) 0, (byte) 1);
                    }
                }
                // Below x -100, a live car re-enters from the left spawn at -100, switching its
                // side to 0.
                if (positions[slotIdx][0] < -100 && state != 1) {
                    positions[slotIdx][0] = spawnPoints[0][0];
                    carSlots[slotIndex][1] = sideIds[0];
                    actors[slotIdx].mirrored = true;
                    actors[slotIdx].play((byte) 0, (byte) 0, (byte) 1);
                }
                break;
            default:
                break;
        }
    }

    // ── Type 6: jump and landing ─────────────────────────────────────────────

    private void updateJump() {
        // The rope end follows the airborne player at an offset of (-17, +35).
        positions[1][0] = positions[0][0] - 17;
        positions[1][1] = positions[0][1] + 35;
        if (!slamming) {
            if (riseIndex < bounceOffsets.length) {
                // Rising steps lower y; step 9 switches the player to sequence 5; later steps
                // raise y again. See bounceOffsets for the 49 and 48 px totals.
                if (riseIndex < 9) {
                    positions[0][1] -= bounceOffsets[riseIndex];
                } else if (riseIndex == 9) {
                    actors[0].play((byte) 5, (byte) 0, (byte) 0);
                } else if (riseIndex > 9) {
                    positions[0][1] += bounceOffsets[riseIndex];
                }
                riseIndex++;
            } else {
                // After 16 steps the player lands: y returns to the ground line and the jump flags
                // clear.
                riseIndex = 0;
                positions[0][1] = playerStart[1];
                positions[1][1] = groundPos[1];
                slamming = false;
                hitFlag = false;
                // On landing, any unhit car whose 58 px span contains the player's x is flattened
                // (with a 500 ms vibration). Each such car also extends the combo.
                for (int i = 0; i < carSlots.length; i++) {
                    if (positions[0][0] > positions[carSlots[i][0]][0]
                            && positions[0][0] < positions[carSlots[i][0]][0] + 58
                            && carSlots[i][2] != stateFlags[1]) {
                        actors[0].visible = false;
                        actors[14].visible = true;
                        actors[14].play((byte) 8, (byte) 0, (byte) 0);
                        actors[0].reset();
                        actors[14].play();
                        actors[carSlots[i][0]].play((byte) 5, (byte) 0, (byte) 1);
                        hitFlag = true;
                        carSlots[i][2] = stateFlags[1];
                        hitCount++;
                        comboTimer = 1;
                        comboCount++;
                        ((AppContext) canvas).vibrate2(500);
                        playSound("0406.wav", false);
                        showCombo = true;
                        comboFrames = 0;
                    }
                }
                // Landing more than 40 px left of the obstacle starts the exit.
                if (positions[0][0] + 40 < positions[12][0]) {
                    actors[0].visible = false;
                    actors[14].visible = true;
                    actors[14].play((byte) 8, (byte) 0, (byte) 0);
                    actors[0].reset();
                    actors[14].play();
                    countdown.start();
                    exiting = true;
                    hitFlag = true;
                }
                // With no hit on landing, the running sprite returns.
                if (!hitFlag) {
                    actors[14].visible = false;
                    actors[0].visible = true;
                    actors[0].play((byte) 0, (byte) 0, (byte) 0);
                    actors[14].reset();
                    actors[0].play();
                }
            }
        } else {
            // Slam: the player falls 15 px per frame and lands once the next step would pass the
            // ground line. Landing then checks hits as in a normal landing, but with a 20 px
            // margin for the obstacle.
            positions[0][1] += 15;
            if (positions[0][1] + 15 > playerStart[1]) {
                riseIndex = 0;
                positions[0][1] = playerStart[1];
                positions[1][1] = groundPos[1];
                slamming = false;
                hitFlag = false;
                for (int i = 0; i < carSlots.length; i++) {
                    if (positions[0][0] > positions[carSlots[i][0]][0]
                            && positions[0][0] < positions[carSlots[i][0]][0] + 58
                            && carSlots[i][2] != stateFlags[1]) {
                        actors[0].visible = false;
                        actors[14].visible = true;
                        actors[14].play((byte) 8, (byte) 0, (byte) 0);
                        actors[0].reset();
                        actors[14].play();
                        actors[carSlots[i][0]].play((byte) 5, (byte) 0, (byte) 1);
                        hitFlag = true;
                        carSlots[i][2] = stateFlags[1];
                        hitCount++;
                        comboTimer = 1;
                        comboCount++;
                        ((AppContext) canvas).vibrate2(500);
                        playSound("0406.wav", false);
                        showCombo = true;
                        comboFrames = 0;
                    }
                }
                if (positions[0][0] + 20 < positions[12][0]) {
                    actors[0].visible = false;
                    actors[14].visible = true;
                    actors[14].play((byte) 8, (byte) 0, (byte) 0);
                    actors[0].reset();
                    actors[14].play();
                    countdown.start();
                    exiting = true;
                    hitFlag = true;
                }
                if (!hitFlag) {
                    actors[14].visible = false;
                    actors[0].visible = true;
                    actors[0].play((byte) 0, (byte) 0, (byte) 0);
                    actors[14].reset();
                    actors[0].play();
                }
            }
        }
    }

    // ── Type 6: hook ─────────────────────────────────────────────────────────

    private void updateHook() {
        // The rope end swings: it moves by ropeVelocity, which gains 3 per frame while the rope is
        // more than 25 px behind the player and 1 otherwise, until it is at least 4. When it
        // catches the player while moving right, it snaps back at -9 if left is held, else -3. Far
        // behind, the velocity runs -3, 0, 3, 6.
        positions[1][0] += ropeVelocity;
        if (ropeVelocity < 4) {
            if (positions[0][0] - positions[1][0] > 25) {
                ropeVelocity += 3;
            } else {
                ropeVelocity++;
            }
        }
        if (positions[1][0] + 17 >= positions[0][0]
                && ropeVelocity >= 0) {
            if (movingLeft) {
                ropeVelocity = -9;
            } else if (!movingLeft) {
                ropeVelocity = -3;
            }
        }
    }

    // ── Type 10: bird on rope ────────────────────────────────────────────────

    private void pickRandomTarget() {
        // Coin flip: the projectile restarts at the left corner moving right, or at the right
        // corner moving left. The velocity and owner fields are not changed here.
        if (Math.abs(random.nextInt()) % 2 == 0) {
            projectile[0][0] = edgePoints[0][0];
            projectile[0][1] = edgePoints[0][1];
            projectile[0][2] = 1;
        } else {
            projectile[0][0] = edgePoints[1][0];
            projectile[0][1] = edgePoints[1][1];
            projectile[0][2] = -1;
        }
    }

    /**
     * On the second update that finds cue sequence 1 at frame 0, the bird's x is set beside the
     * chosen bucket: 24 px left of it when unmirrored, 19 px when mirrored. The cue ends when the
     * animation finishes.
     */
    private void updateCue() {
        if (cueing && actors[3].sequence == 1 && actors[3].frame == 0) {
            cueTicks++;
            if (cueTicks == 2) {
                if (!actors[3].mirrored) {
                    birdPos[0] = bucketPos[column][0] - 16 - 8;
                } else if (actors[3].mirrored) {
                    birdPos[0] = bucketPos[column][0] - 16 - 3;
                }
            }
        }
        if (cueing && actors[3].sequence == 1 && actors[3].animDone) {
            cueing = false;
            cueTicks = 0;
        }
    }

    /**
     * Slides edgeSpeed px along the bottom. When the next step would pass x 0 or width - 17, the
     * projectile restarts from a random corner.
     */
    private void patrolProjectile() {
        if (projectile[0][2] == -1) {
            if (projectile[0][0] - edgeSpeed > 0) {
                projectile[0][0] -= edgeSpeed;
            } else {
                pickRandomTarget();
            }
        } else if (projectile[0][2] == 1) {
            if (projectile[0][0] + edgeSpeed < canvas.getWidth() - 17) {
                projectile[0][0] += edgeSpeed;
            } else {
                pickRandomTarget();
            }
        }
    }

    /**
     * The first frame of a hit mirrors the bird, vibrates 500 ms and adds 20 s to the timer. The bird
     * then drops dropSpeed px per frame for 9 frames. A fifth hit, or reaching the lowest row,
     * switches to the fall (subState 2).
     */
    private void updateBirdHit() {
        // The hit sound is started on every frame the hit lasts.
        playSound("08.wav", false);
        // Sequence 2 stays on until the hit ends, so this block runs once per hit.
        if (actors[3].sequence != 2) {
            actors[3].mirrored = !actors[3].mirrored;
            actors[3].play((byte) 2, (byte) 0, (byte) 1);
            ((AppContext) canvas).vibrate2(500);
            hitsTaken++;
            addTime(20);
        }
        // Example: dropSpeed 5 sinks the bird 45 px per hit, so a bird starting at 56 passes 101
        // and reaches the bottom limit near 146 during its second hit, which starts the fall.
        if (birdPos[1] + dropSpeed < rowYs[3] && hitsTaken < 5) {
            shotTicks++;
            if (actors[3].sequence == 2 && actors[3].frame == 2 && shotTicks < 11) {
                actors[3].setVariant(0);
            }
            if (shotTicks < 10) birdPos[1] += dropSpeed;
            else if (shotTicks == 11) actors[3].setVariant(2);
            if (actors[3].sequence == 2 && actors[3].animDone) {
                actors[3].mirrored = !actors[3].mirrored;
                actors[3].play((byte) 0, (byte) 0, (byte) 1);
                actors[3].reset();
                shotTicks = 0;
                shooting = false;
            }
        } else {
            subState = 2;
        }
    }

    /**
     * For each slot: if the patrolling projectile is in its catch range (26 to 49 px right of slot
     * 0, or 1 to 29 px left of slot 1), still on the bottom edge, and unowned or owned by this
     * slot, the slot plays its throw and claims it. Otherwise an idle slot patrols its zone.
     */
    private void checkSlots() {
        for (int i = 0; i < 2; i++) {
            // Contact condition: projectile within lane and slot has matching target
            if ((i == 0 && projectile[0][0] < ropeSlots[0][1] + 50 && projectile[0][0] > ropeSlots[i][1] + 25
                    || i == 1 && projectile[0][0] < ropeSlots[1][1] && projectile[0][0] > ropeSlots[1][1] - 30)
                    && projectile[0][1] - 48 == ropeSlots[i][2]
                    && (projectile[0][5] == 0 || projectile[0][5] == ropeSlots[i][0])) {
                if (actors[ropeSlots[i][0]].sequence != 1) {
                    if (i == 1) actors[ropeSlots[i][0]].mirrored = false;
                    else actors[ropeSlots[i][0]].mirrored = true;
                    actors[ropeSlots[i][0]].play((byte) 1, (byte) 0, (byte) 1);
                }
                projectile[0][5] = ropeSlots[i][0];
                touchedFlag = true;

                // At the throw frame, aim the projectile at the bird
                if (actors[ropeSlots[i][0]].sequence == 1 && actors[ropeSlots[i][0]].frame == 2) {
                    // On throw frame 2, the velocity is the distance from the projectile's centre
                    // to the aim point, divided by the band's divisor. With the bird's centre at
                    // (112, 112), the projectile's centre at (50, 280) and divisor 12: vx = 62 /
                    // 12 = 5 and vy = -168 / 12 = -14.
                    playSound("05B2.wav", false);
                    halfSize[0] = actors[3].getWidth() / 2;
                    halfSize[1] = actors[3].getHeight() / 2;

                    // A roll of 7 to 9 out of 0 to 9, which is 30%, aims 32 px to one side of the
                    // bird.
                    if (Math.abs(random.nextInt()) % 10 >= 7) {
                        // Aim beside the bird
                        int offset;
                        if (Math.abs(random.nextInt()) % 2 == 1) offset = -32;
                        else offset = 32;
                        if (birdPos[1] < rowYs[1]) {
                            projectile[0][3] = (birdPos[0] + halfSize[0] + offset - centerA[0]) / aimDivisors[0];
                            projectile[0][4] = (birdPos[1] + halfSize[1] - centerA[1]) / aimDivisors[0];
                        } else if (birdPos[1] >= rowYs[1] && birdPos[1] < rowYs[2]) {
                            projectile[0][3] = (birdPos[0] + halfSize[0] + offset - centerA[0]) / aimDivisors[1];
                            projectile[0][4] = (birdPos[1] + halfSize[1] - centerA[1]) / aimDivisors[1];
                        } else if (birdPos[1] >= rowYs[2]) {
                            projectile[0][3] = (birdPos[0] + halfSize[0] + offset - centerA[0]) / aimDivisors[2];
                            projectile[0][4] = (birdPos[1] + halfSize[1] - centerA[1]) / aimDivisors[2];
                        }
                    } else {
                        // Aim at the center of the bird
                        if (birdPos[1] < rowYs[1]) {
                            projectile[0][3] = (birdPos[0] + halfSize[0] - centerA[0]) / aimDivisors[0];
                            projectile[0][4] = (birdPos[1] + halfSize[1] - centerA[1]) / aimDivisors[0];
                        } else if (birdPos[1] >= rowYs[1] && birdPos[1] < rowYs[2]) {
                            projectile[0][3] = (birdPos[0] + halfSize[0] - centerA[0]) / aimDivisors[1];
                            projectile[0][4] = (birdPos[1] + halfSize[1] - centerA[1]) / aimDivisors[1];
                        } else if (birdPos[1] >= rowYs[2]) {
                            projectile[0][3] = (birdPos[0] + halfSize[0] - centerA[0]) / aimDivisors[2];
                            projectile[0][4] = (birdPos[1] + halfSize[1] - centerA[1]) / aimDivisors[2];
                        }
                    }
                    projectileFired = true;
                }
            } else if ((actors[ropeSlots[i][0]].sequence == 1 && actors[ropeSlots[i][0]].animDone)
                    || actors[ropeSlots[i][0]].sequence == 0) {
                // Reset slot to idle and oscillate between zone boundaries
                if (ropeSlots[i][3] == 1) actors[ropeSlots[i][0]].mirrored = true;
                else actors[ropeSlots[i][0]].mirrored = false;
                // Idle patrol: the slot moves lateralSpeed px toward the far end of its zone
                // (stopping 40 px short of the right bound) and reverses at either end.
                actors[ropeSlots[i][0]].play((byte) 0, (byte) 1, (byte) 0);
                if (ropeSlots[i][3] == 1) {
                    if (ropeSlots[i][1] + lateralSpeed < zones[i][1] - 40) {
                        ropeSlots[i][1] += lateralSpeed;
                    } else {
                        ropeSlots[i][3] = ropeSlots[i][3] * -1;
                        actors[ropeSlots[i][0]].mirrored = false;
                    }
                } else if (ropeSlots[i][3] == -1) {
                    if (ropeSlots[i][1] - lateralSpeed > zones[i][0]) {
                        ropeSlots[i][1] -= lateralSpeed;
                    } else {
                        ropeSlots[i][3] = ropeSlots[i][3] * -1;
                        actors[ropeSlots[i][0]].mirrored = true;
                    }
                }
            }
        }
    }

    /**
     * Each frame: refresh the centres, test for a hit, run the hit and cue animations, move the
     * projectile, then let the slots react. Because checkSlots runs last, the touchedFlag it sets
     * decides whether the next frame patrols.
     */
    private void moveProjectile() {
        centerB[0] = birdPos[0] + actors[3].getWidth() / 2;
        centerB[1] = birdPos[1] + actors[3].getHeight() / 2;
        centerA[0] = projectile[0][0] + actors[4].getWidth() / 2;
        centerA[1] = projectile[0][1] + actors[4].getHeight() / 2;

        // One test per projectile corner against the middle third of the bird
        if (projectile[0][0] > birdPos[0] + actors[3].getWidth() / 3
                && projectile[0][0] < birdPos[0] + actors[3].getWidth() / 3 * 2
                && projectile[0][1] > birdPos[1]
                && projectile[0][1] < birdPos[1] + actors[3].getHeight()) {
            // Score is charged only when shooting turns true, so once per hit; it stays true until
            // the hit animation ends.
            if (!shooting) {
                shooting = true;
                addScore(shotPower);
            }
        } else if (projectile[0][0] > birdPos[0] + actors[3].getWidth() / 3
                && projectile[0][0] < birdPos[0] + actors[3].getWidth() / 3 * 2
                && projectile[0][1] + actors[4].getHeight() > birdPos[1]
                && projectile[0][1] + actors[4].getHeight() < birdPos[1] + actors[3].getHeight()) {
            if (!shooting) {
                shooting = true;
                addScore(shotPower);
            }
        } else if (projectile[0][0] + actors[4].getWidth() > birdPos[0] + actors[3].getWidth() / 3
                && projectile[0][0] + actors[4].getWidth() < birdPos[0] + actors[3].getWidth() / 3 * 2
                && projectile[0][1] > birdPos[1]
                && projectile[0][1] < birdPos[1] + actors[3].getHeight()) {
            if (!shooting) {
                shooting = true;
                addScore(shotPower);
            }
        } else if (projectile[0][0] + actors[4].getWidth() > birdPos[0] + actors[3].getWidth() / 3
                && projectile[0][0] + actors[4].getWidth() < birdPos[0] + actors[3].getWidth() / 3 * 2
                && projectile[0][1] + actors[4].getHeight() > birdPos[1]
                && projectile[0][1] + actors[4].getHeight() < birdPos[1] + actors[3].getHeight()
                && !shooting) {
            shooting = true;
            addScore(shotPower);
        }
        // While the bird is moving between buckets, the hit waits.
        if (shooting && !cueing) {
            updateBirdHit();
        }
        updateCue();

        if (!projectileFired) {
            if (!touchedFlag) {
                patrolProjectile();
            }
        } else {
            // A thrown projectile moves by its velocity until it rises above y -16, then restarts
            // its patrol with no owner.
            projectile[0][0] += projectile[0][3];
            projectile[0][1] += projectile[0][4];
            if (projectile[0][1] < -16) {
                pickRandomTarget();
                projectileFired = false;
                projectile[0][5] = 0;
            }
            touchedFlag = false;
        }
        checkSlots();
    }

    // ── Type 3: bubbles ──────────────────────────────────────────────────────

    private void initBubbles() {
        // Builds the round. Lanes cycle 0 to 3. Each bubble starts a random 0 to spacing-1 px
        // behind the previous one, the first just past the right edge, at y 200 to 229 with a
        // random speed, profile and step from 0 to 14. y is pre-advanced through that many profile
        // steps: profile 3 at step 5 starts 10+10+10+10+5 = 45 px higher.
        bubbles = new int[bubbleCount][7];
        int lane = 0;
        for (int i = 0; i < bubbles.length; i++) {
            if (lane > 3) lane = 0;
            bubbles[i][0] = laneIds[lane];
            if (i != 0) {
                bubbles[i][1] = bubbles[i - 1][1] + Math.abs(random.nextInt()) % bubbleSpacing;
            } else {
                bubbles[i][1] = canvas.getWidth() + Math.abs(random.nextInt()) % bubbleSpacing;
            }
            bubbles[i][2] = 200 + Math.abs(random.nextInt()) % 30;
            bubbles[i][3] = bubbleSpeedMin + Math.abs(random.nextInt()) % bubbleSpeedRange;
            bubbles[i][4] = Math.abs(random.nextInt()) % 4;
            bubbles[i][5] = Math.abs(random.nextInt()) % 15;

            for (int j = 0; j < bubbles[i][5]; j++) {
                if (j <= 7) {
                    bubbles[i][2] -= bubbleOffsets[bubbles[i][4]][j];
                } else {
                    bubbles[i][2] += bubbleOffsets[bubbles[i][4]][j];
                }
            }
            bubbles[i][6] = 0;
            lane++;
        }
    }

    /**
     * Each frame every bubble takes one bob step and moves left by its speed; after step 15 the
     * step resets to 0 on a frame with no movement. A bubble left of x -32 counts as gone.
     */
    private void updateBubbles() {
        if (!ended) {
            landedCount = 0;
            for (int i = 0; i < bubbles.length; i++) {
                if (bubbles[i][5] < bubbleOffsets[bubbles[i][4]].length) {
                    if (bubbles[i][5] <= 7) {
                        bubbles[i][2] -= bubbleOffsets[bubbles[i][4]][bubbles[i][5]];
                    } else if (bubbles[i][5] > 7) {
                        bubbles[i][2] += bubbleOffsets[bubbles[i][4]][bubbles[i][5]];
                    }
                    bubbles[i][5]++;
                    bubbles[i][1] -= bubbles[i][3];
                } else {
                    bubbles[i][5] = 0;
                }
                if (bubbles[i][1] < -32) {
                    bubbles[i][6] = 1;
                    landedCount++;
                }
            }
            // The round ends only when every bubble has gone and no decoy is moving.
            if (landedCount == bubbleCount && !spawning) {
                ended = true;
                allLanded = true;
            }
            // A decoy using actor 4 appears on a 1-in-70 roll per frame while none is active, and
            // moves like a bubble until it leaves.
            if (!spawning) {
                if (Math.abs(random.nextInt()) % 70 == 0) {
                    spawning = true;
                    extraBubble = new int[6];
                    extraBubble[0] = 4;
                    extraBubble[1] = canvas.getWidth();
                    extraBubble[2] = 200 + Math.abs(random.nextInt()) % 30;
                    extraBubble[3] = bubbleSpeedMin + Math.abs(random.nextInt()) % bubbleSpeedRange;
                    extraBubble[4] = Math.abs(random.nextInt()) % 4;
                    extraBubble[5] = 0;
                }
            } else {
                if (extraBubble[5] < bubbleOffsets[extraBubble[4]].length) {
                    if (extraBubble[5] <= 7) {
                        extraBubble[2] -= bubbleOffsets[extraBubble[4]][extraBubble[5]];
                    } else if (extraBubble[5] > 7) {
                        extraBubble[2] += bubbleOffsets[extraBubble[4]][extraBubble[5]];
                    }
                    extraBubble[5]++;
                    extraBubble[1] -= extraBubble[3];
                } else {
                    extraBubble[5] = 0;
                }
                if (extraBubble[1] < -32) {
                    spawning = false;
                }
            }
        }
        // After a count change the score font drops 8 px for one frame, then snaps back.
        if (moved) {
            scorePos[1] += 8;
            moved = false;
        } else {
            scorePos[1] = canvas.getHeight() - fonts[0].height - fonts[1].height;
        }
    }

    // ── Per-frame update ─────────────────────────────────────────────────────

    @Override
    public void onUpdate() {
        // Advances the active type by one frame; nothing runs while the timer is stopped.
        if (!isTimerRunning()) return;

        switch (levelType) {
            case 0:
                // Animations advance before any state checks, so animDone and frame reflect this
                // frame.
                for (int i = 0; i < actors.length; i++) {
                    actors[i].update();
                }
                // Outcomes take effect on the frame after the stage changes.
                if (stage == 2) {
                    done = true;
                    won = true;
                    return;
                }
                if (stage == 3) {
                    done = true;
                    lost = true;
                    return;
                }
                updateHopper();
                // Lost once the player's sequence 3 ends in the armed stage.
                if (actors[0].sequence == 3 && actors[0].animDone && armed) {
                    stage = 3;
                }
                // Won when the right wall reaches y 136, which takes 24 one-pixel raises from 160.
                if (wallRightPos[1] <= 136) {
                    countdown.start();
                    stage = 2;
                }
                break;
            case 1:
                if (isTimerRunning()) {
                    if (actors != null && actors.length > 0) {
                        for (int i = 0; i < actors.length; i++) {
                            actors[i].update();
                        }
                    }
                    updateTraffic();
                }
                break;
            case 2:
                for (int i = 0; i < actors.length; i++) {
                    actors[i].update();
                }
                // Phase 2 (won): done once the player's sequence 3 finishes.
                if (phaseIndex == 2) {
                    setAnimation((byte) 39);
                    if (actors[3].sequence == 3 && actors[3].animDone) {
                        done = true;
                    }
                    won = true;
                } else if (phaseIndex == 3) {
                    // Phase 3 (lost): the player is reset to startPos every frame, 32 px lower on
                    // the first frame only, and enemies 0 and 1 are placed at fixed offsets around
                    // it. The sound restarts each frame.
                    setAnimation((byte) 39);
                    playerPos[0] = startPos[0];
                    playerPos[1] = startPos[1];
                    actors[2].visible = false;
                    actors[0].mirrored = false;
                    actors[1].mirrored = false;
                    if (introTicks == 0) {
                        playerPos[1] += 32;
                        introTicks++;
                    }
                    enemies[0][0] = playerPos[0] - 48;
                    enemies[0][1] = playerPos[1] - 32;
                    enemies[1][0] = playerPos[0] + 35;
                    enemies[1][1] = playerPos[1] - 32;
                    if (actors[0].sequence != 0) {
                        actors[0].play((byte) 0, (byte) 0, (byte) 0);
                        actors[1].play((byte) 1, (byte) 0, (byte) 0);
                        actors[3] = new AnimatedSprite("0303", (byte) 6, (byte) 0, false);
                    }
                    playSound("03.wav", false);
                    if (actors[3].sequence != 6 || actors[3].frame != 2) {
                        if (arrivals >= 20) {
                            done = true;
                        }
                    } else {
                        arrivals++;
                    }
                    lost = true;
                } else if (!alerted) {
                    updateChase();
                    // Win when sizeB y exceeds 48. It starts at 16, so 33 growths are needed: 99
                    // spray presses at difficulty 0, 198 at 1 and 297 at 2, plus more at 2 to make
                    // up for the shrink.
                    if (sizeB[1] > 48) {
                        countdown.start();
                        actors[0].reset();
                        actors[1].reset();
                        playerPos[1] -= 8;
                        actors[3] = new AnimatedSprite("0303", (byte) 3, (byte) 1, true);
                        phaseIndex = 2;
                        playSound("02.wav", false);
                    }
                } else if (alerted) {
                    // Enemies turn toward the player when alerted
                    for (int i = 0; i < enemies.length; i++) {
                        // Each enemy turns toward the player along the longer axis, with its own
                        // sequence ids; equal distances choose horizontal. After 51 alerted
                        // frames, phase 3 begins.
                        actors[i].reset();
                        int dx = playerPos[0] - enemies[i][0];
                        if (dx < 0) dx *= -1;
                        int dy = playerPos[1] - enemies[i][1];
                        if (dy < 0) dy *= -1;
                        if (dx < dy) {
                            if (enemies[i][1] > playerPos[1]) {
                                if (i == 0) {
                                    actors[i].mirrored = false;
                                    actors[i].play((byte) 9, (byte) 0, (byte) 1);
                                    enemies[i][5] = 3;
                                } else if (i == 1) {
                                    actors[i].mirrored = false;
                                    actors[i].play((byte) 10, (byte) 0, (byte) 1);
                                    enemies[i][5] = 3;
                                } else if (i == 2) {
                                    actors[i].mirrored = false;
                                    actors[i].play((byte) 8, (byte) 0, (byte) 1);
                                    enemies[i][5] = 3;
                                }
                            } else if (enemies[i][1] < playerPos[1]) {
                                if (i == 0) {
                                    actors[i].mirrored = false;
                                    actors[i].play((byte) 6, (byte) 0, (byte) 1);
                                    enemies[i][5] = 1;
                                } else if (i == 1) {
                                    actors[i].mirrored = false;
                                    actors[i].play((byte) 7, (byte) 0, (byte) 1);
                                    enemies[i][5] = 1;
                                } else if (i == 2) {
                                    actors[i].mirrored = false;
                                    actors[i].play((byte) 5, (byte) 0, (byte) 1);
                                    enemies[i][5] = 1;
                                }
                            }
                        } else {
                            if (enemies[i][0] < playerPos[0]) {
                                if (i == 0) {
                                    actors[i].mirrored = true;
                                    actors[i].play((byte) 3, (byte) 0, (byte) 1);
                                    enemies[i][5] = 0;
                                } else if (i == 1) {
                                    actors[i].mirrored = true;
                                    actors[i].play((byte) 4, (byte) 0, (byte) 1);
                                    enemies[i][5] = 0;
                                } else if (i == 2) {
                                    actors[i].mirrored = true;
                                    actors[i].play((byte) 2, (byte) 0, (byte) 1);
                                    enemies[i][5] = 0;
                                }
                            } else if (enemies[i][0] > playerPos[0]) {
                                if (i == 0) {
                                    actors[i].mirrored = false;
                                    actors[i].play((byte) 3, (byte) 0, (byte) 1);
                                    enemies[i][5] = 2;
                                } else if (i == 1) {
                                    actors[i].mirrored = false;
                                    actors[i].play((byte) 4, (byte) 0, (byte) 1);
                                    enemies[i][5] = 2;
                                } else if (i == 2) {
                                    actors[i].mirrored = false;
                                    actors[i].play((byte) 2, (byte) 0, (byte) 1);
                                    enemies[i][5] = 2;
                                }
                            }
                        }
                    }
                    if (alertTimer > 50) {
                        phaseIndex = 3;
                    } else {
                        alertTimer++;
                    }
                }
                break;
            case 3:
                for (int i = 0; i < actors.length; i++) {
                    actors[i].update();
                }
                updateBubbles();
                // End screens: each flag shows for 40 frames in turn (completed, bubble count,
                // accuracy, bonus), and the last one sets done and won.
                if (allLanded) {
                    waitCount++;
                    if (waitCount == 40) {
                        allLanded = false;
                        showResult = true;
                        // The penalty is |bubbleCount - tally| * accelStep, limited so that it
                        // never takes more than bonus. With 20 bubbles, a tally of 17 and a step
                        // of 15, it is -45, or -30 if bonus is 30.
                        if (bubbleCount - tally > 0) {
                            if ((bubbleCount - tally) * -accelStep + bonus < 0) addScore(-bonus);
                            else addScore((bubbleCount - tally) * -accelStep);
                        } else {
                            if ((bubbleCount - tally) * accelStep + bonus < 0) addScore(-bonus);
                            else addScore((bubbleCount - tally) * accelStep);
                        }
                        waitCount = 0;
                    }
                    break;
                }
                if (showResult) {
                    waitCount++;
                    if (waitCount == 40) {
                        showResult = false;
                        accuracyShown = true;
                        waitCount = 0;
                    }
                    break;
                }
                if (accuracyShown) {
                    waitCount++;
                    if (waitCount == 40) {
                        accuracyShown = false;
                        completeShown = true;
                        waitCount = 0;
                    }
                    break;
                }
                if (completeShown) {
                    waitCount++;
                    if (waitCount == 40) {
                        done = true;
                        won = true;
                    }
                }
                break;
            case 6:
                for (int i = 0; i < actors.length; i++) {
                    actors[i].update();
                }
                // The background scrolls only while the obstacle plus coverOffset is left of 0 and
                // the player is neither stunned nor exiting.
                if (!stunned && !exiting && positions[12][0] + coverOffset[0] < 0) {
                    updateRunner();
                }
                for (int i = 0; i < carSlots.length; i++) {
                    // While stunned, only live cars within 60 px of the screen keep moving;
                    // otherwise every car moves.
                    if (!stunned || positions[carSlots[i][0]][0] > -60
                            && positions[carSlots[i][0]][0] < canvas.getWidth() + 60
                            && carSlots[i][2] != stateFlags[1]) {
                        moveCar(carSlots[i][0], carSlots[i][1], carSlots[i][2], i);
                    }
                    // A flattened car's sequence 5 chains into sequence 6.
                    if (actors[carSlots[i][0]].sequence == 5 && actors[carSlots[i][0]].animDone) {
                        actors[carSlots[i][0]].play((byte) 6, (byte) 0, (byte) 1);
                    }
                }
                // Once all 10 cars are flattened and none is within 60 px of the screen, the
                // obstacle advances. During its sequence 8, it and the cover offset slide right by
                // spawnInterval px per frame.
                if (hitCount == 10 && !stunned && !exiting) {
                    clear = true;
                    for (int i = 0; i < carSlots.length; i++) {
                        if (positions[carSlots[i][0]][0] > -60
                                && positions[carSlots[i][0]][0] < canvas.getWidth() + 60) {
                            clear = false;
                        }
                    }
                    if (clear) {
                        updateBoss();
                        if (actors[12].sequence == 8 && !actors[12].animDone) {
                            positions[12][0] += spawnInterval;
                            coverOffset[0] -= spawnInterval;
                        }
                    }
                }
                // Being more than 20 px left of the obstacle starts the exit, whatever else is
                // going on.
                if (positions[0][0] + 20 < positions[12][0]) {
                    countdown.start();
                    exiting = true;
                }
                if (!stunned && !exiting) {
                    if (hitFlag) {
                        updateJump();
                    } else if (!hitFlag) {
                        updateHook();
                        // On the ground, standing inside a live car's 58 px span stuns the player,
                        // with a sequence chosen by the car's side. The obstacle's span is 75 px.
                        for (int i = 0; i < carSlots.length; i++) {
                            if (positions[0][0] > positions[carSlots[i][0]][0]
                                    && positions[0][0] < positions[carSlots[i][0]][0] + 58
                                    && carSlots[i][2] != stateFlags[1]) {
                                stunned = true;
                                if (carSlots[i][1] == 0) {
                                    if (actors[0].sequence != 2 && actors[0].sequence != 3) {
                                        actors[14].visible = false;
                                        actors[0].visible = true;
                                        actors[0].play((byte) 3, (byte) 0, (byte) 1);
                                        actors[14].reset();
                                        actors[0].play();
                                    }
                                } else if (carSlots[i][1] == 1 && actors[0].sequence != 2 && actors[0].sequence != 3) {
                                    actors[14].visible = false;
                                    actors[0].visible = true;
                                    actors[0].play((byte) 2, (byte) 0, (byte) 1);
                                    actors[14].reset();
                                    actors[0].play();
                                }
                                hitSlot[0] = carSlots[i][0];
                                hitSlot[1] = carSlots[i][1];
                            }
                        }
                        if (positions[0][0] > positions[12][0]
                                && positions[0][0] < positions[12][0] + 75) {
                            stunned = true;
                            actors[14].visible = false;
                            actors[0].visible = true;
                            actors[0].play((byte) 3, (byte) 0, (byte) 1);
                            actors[14].reset();
                            actors[0].play();
                            hitSlot[0] = 12;
                            hitSlot[1] = 0;
                        }
                    }
                } else if (stunned) {
                    ((AppContext) canvas).vibrate2(1000);
                    // While stunned, the rope end is pinned to the right end (58 or 75 px in) of a
                    // left-side hitter, or to the left end of a right-side one. The vibration
                    // repeats every frame, and done is set when the player's animation ends.
                    if (hitSlot[1] == 0) {
                        if (hitSlot[0] == 12) {
                            positions[1][0] = positions[hitSlot[0]][0] + 75;
                        } else {
                            positions[1][0] = positions[hitSlot[0]][0] + 58;
                        }
                    } else if (hitSlot[1] == 1) {
                        positions[1][0] = positions[hitSlot[0]][0];
                    }
                    if (actors[0].animDone) {
                        done = true;
                        lost = true;
                    }
                } else if (exiting) {
                    // Exit: the player drops 10 px per frame to the ground, then plays the pull
                    // (actors[14] sequence 3) and finishes with actors[0] sequence 1, which wins.
                    if (positions[0][1] < playerStart[1]) {
                        positions[0][1] += bounceOffsets[0];
                        positions[1][0] = positions[0][0] - 17;
                        positions[1][1] = positions[0][1] + 35;
                    } else {
                        if (actors[14].sequence != 3 && actors[14].sequence != 1) {
                            actors[0].visible = false;
                            actors[14].visible = true;
                            actors[14].play((byte) 3, (byte) 0, (byte) 1);
                            actors[0].reset();
                            actors[14].play();
                        } else if (actors[14].sequence == 3 && actors[14].animDone && actors[0].sequence != 1) {
                            actors[14].visible = false;
                            actors[0].visible = true;
                            actors[0].play((byte) 1, (byte) 0, (byte) 1);
                            actors[14].reset();
                            actors[0].play();
                        } else if (actors[0].sequence == 1 && actors[0].animDone) {
                            done = true;
                            won = true;
                        }
                        if (actors[14].sequence == 3 && actors[14].frame == 2) {
                            playSound("05B2.wav", false);
                            pullingRope = true;
                        }
                        // The rope end is dragged left 6 px per frame while it is right of the
                        // obstacle's cover edge and more than 6 px right of the cover offset.
                        if (pullingRope && positions[1][0] >= positions[12][0] + coverOffset[0]
                                && positions[1][0] - 6 > coverOffset[0]) {
                            positions[1][0] -= 6;
                        }
                    }
                }
                // Combo label: sequence 10 on the first frame, back to sequence 9 after 20 frames.
                if (showCombo) {
                    if (comboFrames == 0) {
                        actors[13].play((byte) 10, (byte) 0, (byte) 1);
                    }
                    comboFrames++;
                    if (comboFrames == 20) {
                        actors[13].play((byte) 9, (byte) 0, (byte) 1);
                        showCombo = false;
                        comboFrames = 0;
                    }
                }
                // Pays out after 30 frames without a new hit: comboCount * (comboCount * 5 +
                // comboBonus), only for two or more hits. Three hits at difficulty 0 give 3 * (15
                // + 5) = 60.
                if (comboTimer > 0) {
                    comboTimer++;
                    if (comboTimer > 30) {
                        if (comboCount > 1) {
                            addScore(comboCount * (comboCount * 5 + comboBonus));
                        }
                        comboTimer = 0;
                        comboCount = 0;
                    }
                }
                break;
            case 10:
                for (int i = 0; i < actors.length; i++) {
                    actors[i].update();
                }
                // Escape (win): the slots face the bird, and the bird plays sequence 4, then
                // climbs diagonally up-left 1 px per frame. It is done once x goes negative or y
                // rises more than a third of its height above the top.
                if (subState == 1) {
                    countdown.start();
                    if (projectile[0][1] > -16) {
                        projectile[0][0] += projectile[0][3];
                        projectile[0][1] += projectile[0][4];
                    }
                    for (int i = 0; i < ropeSlots.length; i++) {
                        actors[ropeSlots[i][0]].reset();
                        if (ropeSlots[i][1] < birdPos[0]) {
                            actors[ropeSlots[i][0]].mirrored = true;
                        } else if (ropeSlots[i][1] > birdPos[0] + actors[3].getWidth() / 2) {
                            actors[ropeSlots[i][0]].mirrored = false;
                        }
                    }
                    if (actors[3].sequence != 4 && actors[3].sequence != 3) {
                        actors[3].play((byte) 4, (byte) 0, (byte) 1);
                        if (actors[3].sequence == 4) {
                            if (!actors[3].mirrored) {
                                birdPos[0] = bucketPos[column][0] - 16 - 8;
                            } else if (actors[3].mirrored) {
                                birdPos[0] = bucketPos[column][0] - 80 - 2;
                            }
                        }
                    } else if (actors[3].sequence == 4 && actors[3].animDone) {
                        actors[3].play((byte) 3, (byte) 0, (byte) 0);
                    }
                    if (actors[3].sequence == 3) {
                        if (birdPos[0] >= 0 && birdPos[1] >= 0 - actors[3].getHeight() / 3) {
                            birdPos[0]--;
                            birdPos[1]--;
                        } else {
                            done = true;
                            won = true;
                        }
                    }
                } else if (subState == 2) {
                    // Fall (loss): while slot 0 is not in sequence 2, the slots close in on the
                    // bird, which drops dropSpeed px per frame to y 220. There the bird and slot 1
                    // hide and slot 0 plays sequence 2; each replay after the first counts in
                    // hitsLanded, and the third ends the level.
                    if (projectile[0][1] > -16) {
                        projectile[0][0] += projectile[0][3];
                        projectile[0][1] += projectile[0][4];
                    }
                    for (int i = 0; i < ropeSlots.length; i++) {
                        if (actors[ropeSlots[0][0]].sequence != 2) {
                            if (ropeSlots[i][1] < birdPos[0] + 30) {
                                ropeSlots[i][1] += lateralSpeed;
                            } else if (ropeSlots[i][1] > birdPos[0] + actors[3].getWidth() + 30) {
                                ropeSlots[i][1] -= lateralSpeed;
                            } else if (actors[ropeSlots[i][0]].sequence == 0) {
                                actors[ropeSlots[i][0]].play((byte) 1, (byte) 0, (byte) 1);
                                actors[ropeSlots[i][0]].reset();
                            }
                            if (ropeSlots[i][1] < birdPos[0] + 35) {
                                actors[ropeSlots[i][0]].mirrored = true;
                            } else {
                                actors[ropeSlots[i][0]].mirrored = false;
                            }
                        }
                    }
                    if (actors[3].sequence == 2 && actors[3].frame == 2 && birdPos[1] < 220) {
                        actors[3].setVariant(0);
                    }
                    if (birdPos[1] < 220) {
                        birdPos[1] += dropSpeed;
                    } else {
                        playSound("0406.wav", false);
                        actors[ropeSlots[1][0]].visible = false;
                        actors[3].visible = false;
                        if (actors[ropeSlots[0][0]].sequence != 2) {
                            ropeSlots[0][1] = birdPos[0];
                            actors[ropeSlots[0][0]].play();
                            actors[ropeSlots[0][0]].mirrored = false;
                            actors[ropeSlots[0][0]].play((byte) 2, (byte) 0, (byte) 1);
                            ((AppContext) canvas).vibrate2(1000);
                        } else if (actors[ropeSlots[0][0]].sequence == 2 && actors[ropeSlots[0][0]].animDone) {
                            actors[ropeSlots[0][0]].play((byte) 2, (byte) 0, (byte) 1);
                            hitsLanded++;
                        }
                    }
                    if (hitsLanded == 3) {
                        done = true;
                        lost = true;
                    }
                } else {
                    // Normal play continues until the countdown shows 0 seconds.
                    moveProjectile();
                    if (countdown.getSeconds() == 0) {
                        subState = 1;
                    }
                }
                break;
            default:
                break;
        }
    }

    // ── Paint ────────────────────────────────────────────────────────────────

    @Override
    public void paintBackground(Graphics g) {
        // Draws the active type back to front. Some branches also change state while painting: the
        // blink counter, the overlay flag and the shutter ticks.
        switch (levelType) {
            case 0: {
                paintTiles(g);
                // The target's companion sprites are drawn first, around and behind the target.
                paintActorWhenVisible(g, 6, targetPos[0] + tiles.getX2() + labelOffset[0], targetPos[1] - labelOffset[1]);
                paintActorWhenVisible(g, 2, targetPos[0] + tiles.getX2(), targetPos[1]);
                paintActorWhenVisible(g, 7, targetPos[0] + tiles.getX2() - shadowOffset[0], targetPos[1] + shadowOffset[1]);

                // Walls plus the filler between them
                if (!armed && isTimerRunning() && triggered
                        && hunterPos[0] - 15 < spawnPos[0] && hunterPos[0] > spawnPos[0]) {
                    // Walls show only while the player is aligned and the hunter triggered, before
                    // the losing stage. The filler rectangle covers the gap opened as the side
                    // walls rise above the middle piece; its height is the wall height minus the
                    // rise minus 6.
                    paintWallRight(g);
                    paintWallMid(g);
                    paintWallLeft(g);
                    if (wallRightPos[1] + actors[5].getHeight() > wallMidPos[1]) {
                        g.setColor(148109);
                        g.fillRect(wallRightPos[0] + wallOffset[0],
                                wallMidPos[1] + wallOffset[1],
                                actors[5].getWidth(),
                                actors[5].getHeight() - (wallMidPos[1] - wallRightPos[1]) - 6);
                    }
                }

                // The hunter is drawn before the player, so the player overlaps it; paintSprite
                // comes last.
                paintHunter(g);
                paintPlayer(g);
                if (showOverlay) {
                    drawOverlay(g, hunterPos[0] - hunterOffset[0] + tiles.getX2(), hunterPos[1] - hunterOffset[1]);
                }
                paintSprite(g);

                // Blinking marker while the timer is paused
                if (!isTimerRunning() && !won && !lost && countdown.getSeconds() != 0
                        && hunterPos[0] - 15 < spawnPos[0] && hunterPos[0] > spawnPos[0]
                        && stage != 1 && triggered) {
                    // The marker toggles on every third painted frame.
                    if (blinkOn) {
                        g.setColor(16777215);
                        g.fillRect(132, 180, 6, 5);
                    }
                    if (blinkCounter == 2) {
                        blinkOn = !blinkOn;
                        blinkCounter = 0;
                    } else {
                        blinkCounter++;
                    }
                }
                break;
            }
            case 1: {
                // Layering: rails and platform 0, exit door, player car, overlay, entry door,
                // catcher, the remaining rails, then paintSprite.
                paintGroundMap(g);
                paintRails(g);
                paintExitDoor(g);
                paintCars(g);
                if (showOverlay) {
                    drawOverlay(g, carPositions[1][0] + hudOffset[0], carPositions[1][1] + hudOffset[1]);
                }
                paintEntryDoor(g);
                paintCarTwo(g);
                paintRailSegments(g);
                paintSprite(g);
                break;
            }
            case 2: {
                paintGroundTiles(g);
                // Sorted every frame, so sprites with a larger y draw over the ones above them.
                sortDrawOrder();
                for (int i = 0; i < drawOrder.length; i++) {
                    if (drawOrder[i][0] == 0) {
                        if (phaseIndex == 1) paintDirectional(g, enemies[0][5], enemies[0][0], enemies[0][1]);
                        paintEnemyA(g);
                    } else if (drawOrder[i][0] == 1) {
                        if (phaseIndex == 1) paintDirectional(g, enemies[1][5], enemies[1][0], enemies[1][1]);
                        paintEnemyB(g);
                    } else if (drawOrder[i][0] == 2) {
                        paintEnemyC(g);
                    } else if (drawOrder[i][0] == 3) {
                        paintMazePlayer(g);
                    }
                }
                // While alerted, an overlay appears above every visible enemy.
                if (alerted && phaseIndex != 3) {
                    showOverlay = true;
                    if (actors[2].visible) {
                        drawOverlay(g, enemies[2][0], enemies[2][1] - 32);
                    }
                    drawOverlay(g, enemies[0][0], enemies[0][1] - 32);
                    drawOverlay(g, enemies[1][0], enemies[1][1] - 32);
                }
                if (phaseIndex == 1) {
                    // The spray pieces move out from the player as shotA to shotC grow.
                    paintActorInView(g, 4, playerPos[0] - shotA, playerPos[1]);
                    paintActorInView(g, 5, playerPos[0] + 45 + shotB, playerPos[1] - 16);
                    paintActorInView(g, 6, playerPos[0] - shotC, playerPos[1] - 32);
                }
                if (phaseIndex == 1) {
                    // Actors 10 and 11 sit to the right of the player. They switch to the left
                    // side once the right-hand pair would reach x 220, and back once the left-hand
                    // one would reach 0.
                    if (playerPos[0] + 47 + sizeB[0] >= 220) {
                        facingLeft = true;
                    } else if (playerPos[0] - sizeA[0] <= 0) {
                        facingLeft = false;
                    }
                    if (facingLeft) {
                        paintActorAt(g, 10, playerPos[0] - sizeA[0], playerPos[1] - sizeA[1]);
                        paintActorAt(g, 11, playerPos[0] - sizeB[0] + 1, playerPos[1] - sizeB[1]);
                    } else if (!facingLeft) {
                        paintActorAt(g, 10, playerPos[0] + 47 + sizeA[0], playerPos[1] - sizeA[1]);
                        paintActorAt(g, 11, playerPos[0] + 47 + sizeB[0] + 1, playerPos[1] - sizeB[1]);
                    }
                }
                paintSprite(g);
                if (phaseIndex == 3) {
                    // Close the screen from top and bottom
                    drawTicks++;
                    // The shutter closes over several frames: 60 px bands, then 120 px bands, then
                    // the full 240 by 320 area for two frames.
                    if (drawTicks == 1) {
                        g.fillRect(0, 0, 240, 60);
                        g.fillRect(0, canvas.getHeight() - 60, 240, 60);
                    } else if (drawTicks == 2) {
                        g.fillRect(0, 0, 240, 120);
                        g.fillRect(0, canvas.getHeight() - 120, 240, 120);
                    } else if (drawTicks >= 3 && drawTicks <= 4) {
                        g.fillRect(0, 0, 240, 320);
                    }
                }
                break;
            }
            case 3: {
                paintWaveTiles(g);
                // Bubbles are drawn with their lane actors and the decoy with actor 4, followed by
                // the score and timer fonts.
                for (int i = 0; i < bubbles.length; i++) {
                    paintVisibleTile(g, bubbles[i][0], bubbles[i][1], bubbles[i][2]);
                }
                if (spawning) {
                    paintVisibleTile(g, extraBubble[0], extraBubble[1], extraBubble[2]);
                }
                paintDigits(g, 1, scorePos[0], scorePos[1]);
                paintDigits(g, 0, timerPos[0], timerPos[1]);
                // Tally digits: each character minus '0' selects a font frame. A single digit is
                // centred; two digits are spread half a width plus 2 px to either side.
                String tallyStr = tally + "";
                int digitOffset = 0;
                for (int i = 0; i < tallyStr.length(); i++) {
                    fonts[2].setFrame(tallyStr.charAt(i) - 48);
                    if (tallyStr.length() == 1) {
                        digitOffset = 0;
                    } else if (i == 0) {
                        digitOffset = -fonts[2].width / 2 - 2;
                    } else if (i == 1) {
                        digitOffset = fonts[2].width / 2 + 2;
                    }
                    paintDigits(g, 2, canvas.getWidth() / 2 - fonts[2].width / 2 + digitOffset,
                            canvas.getHeight() - fonts[2].height - 16);
                }
                if (allLanded) {
                    font.drawText(g, ((AppContext) canvas).getLocalizedText("COMPLETED"),
                            (canvas.getWidth() - font.textWidth(((AppContext) canvas).getLocalizedText("COMPLETED"))) / 2,
                            (canvas.getHeight() - font.lineHeight()) / 2);
                }
                if (showResult) {
                    String bulletStr = ((AppContext) canvas).getLocalizedText("BT") + " " + bubbleCount;
                    font.drawText(g, bulletStr,
                            (canvas.getWidth() - font.textWidth(bulletStr)) / 2,
                            (canvas.getHeight() - font.lineHeight()) / 2);
                }
                if (accuracyShown) {
                    int accuracy;
                    // Accuracy = (count - miss) * 100 / count, or 0 once the miss exceeds the
                    // count. With 20 bubbles and a tally of 17, it is 17 * 100 / 20 = 85%.
                    int miss = Math.abs(bubbleCount - tally);
                    if (miss > bubbleCount) {
                        accuracy = 0;
                    } else {
                        accuracy = (bubbleCount - miss) * 100 / bubbleCount;
                    }
                    String accStr = ((AppContext) canvas).getLocalizedText("ACCURACY") + accuracy + "%";
                    font.drawText(g, accStr,
                            (canvas.getWidth() - font.textWidth(accStr)) / 2,
                            (canvas.getHeight() - font.lineHeight()) / 2);
                }
                // The bonus screen is shown only for a non-zero kind.
                if (completeShown && super.kind != 0) {
                    String completeStr = ((AppContext) canvas).getLocalizedText("EP");
                    font.drawText(g, completeStr,
                            (canvas.getWidth() - font.textWidth(completeStr)) / 2,
                            (canvas.getHeight() - font.lineHeight()) / 2);
                    String bonusStr = "" + bonus;
                    font.drawText(g, bonusStr,
                            (canvas.getWidth() - font.textWidth(bonusStr)) / 2,
                            (canvas.getHeight() - font.lineHeight()) / 2 + 20);
                }
                break;
            }
            case 6: {
                paintScrollingTiles(g);
                // Shadows
                for (int i = 0; i <= 12; i++) {
                    // Shadows use font 0, drawn 56 px below each visible actor except the rope
                    // end; the player's shadow stays on the ground line while it jumps.
                    if (i != 1 && actors[i].visible) {
                        if (i != 0) {
                            paintFont(g, 0, positions[i][0], positions[i][1] + 64 - 8);
                        } else {
                            paintFont(g, 0, positions[i][0], playerStart[1] + 64 - 8);
                        }
                    }
                }
                for (int i = 0; i < carSlots.length; i++) {
                    paintVehicle(g, carSlots[i][0], positions[carSlots[i][0]][0], positions[carSlots[i][0]][1]);
                    paintVehicle(g, carSlots[i][0], positions[carSlots[i][0]][0], positions[carSlots[i][0]][1]);
                }
                // Then the obstacle, the rope end, the player sprites, and finally the cover font
                // over the obstacle.
                paintVehicle(g, 12, positions[12][0], positions[12][1]);
                paintRopeEnd(g);
                if (actors[0].visible) {
                    paintPlayerSprite(g);
                }
                if (actors[14].visible) {
                    paintPlayerAction(g);
                }
                paintFont(g, 1, positions[12][0] + coverOffset[0], positions[12][1] + coverOffset[1]);
                paintScoreLabel(g, hudPos[0], hudPos[1]);
                // Remaining cars: 10 - hitCount.
                drawLabel(g, 10 - hitCount, hudX, hudPos[1], hudY);
                if (comboTimer > 0) {
                    font.drawText(g, comboLabel + comboCount, messagePos[0], messagePos[1]);
                }
                break;
            }
            case 10: {
                paintStageTiles(g);
                // Buckets first, then the floor and sign (only once the bird is below rowYs[1]),
                // then the slots, the bird, the speech bubble (except during the escape) and the
                // projectile.
                paintBlock(g, 0, bucketPos[0][0], bucketPos[0][1]);
                paintBlock(g, 1, bucketPos[1][0], bucketPos[1][1]);
                paintBlock(g, 2, bucketPos[2][0], bucketPos[2][1]);
                if (birdPos[1] > rowYs[1]) {
                    for (int i = 0; i < floorXs.length - 1; i++) {
                        paintTile(g, 7, floorXs[i], floorXs[floorXs.length - 1]);
                    }
                    paintTile(g, 8, signPos[0], signPos[1]);
                }
                paintBox(g, 5, ropeSlots[0][1], ropeSlots[0][2]);
                paintBox(g, 6, ropeSlots[1][1], ropeSlots[1][2]);
                paintBird(g);
                if (subState != 1) {
                    if (actors[3].mirrored) {
                        paintBubble(g, birdPos[0], birdPos[1] - 10);
                    } else {
                        paintBubble(g, birdPos[0] + 20, birdPos[1] - 10);
                    }
                }
                paintProjectile(g);
                break;
            }
            default:
                break;
        }
    }

    // ── Result ───────────────────────────────────────────────────────────────

    @Override
    public byte computeResult() {
        // Returns 1 for a win, -1 for a loss and 0 while undecided. Type 1 answers from stateStep
        // once timeoutMs has passed since startTime; the other types need done together with won
        // or lost.
        if (levelType == 1) {
            if (stateStep == 2) {
                if (System.currentTimeMillis() - startTime >= timeoutMs) return -1;
                return 0;
            }
            if (stateStep == 1) {
                if (System.currentTimeMillis() - startTime >= timeoutMs) return 1;
                return 0;
            }
            return 0;
        } else if (won) {
            if (done) return 1;
        } else if (lost && done) {
            return -1;
        }
        return 0;
    }

    @Override
    public void finishLevel() {
        super.finishLevel();
    }

    @Override
    public void onMessage(int page, String label) {
        super.onMessage(page, label);
    }
}
