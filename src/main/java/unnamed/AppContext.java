/*
 * Central game context: it loads the resource archive, text renderer and sprites at startup, keeps
 * the persisted scores, progress, unlocked levels and sound flag in static fields mirrored to the
 * record store, and routes string-typed messages ("cup", "mg", "nn", "bpi") to the screen each one
 * builds. It also drives the animated cup scenes: loadStage decodes stage tables into cupSprites,
 * updateCups steps them each tick and advanceStage moves through the table rows, all sharing the
 * stageIndex and subStage fields. The onLoadStep(2) call must run before any store-backed setter
 * or getter, because it is the only place recordStore is opened. The drawing helpers are static
 * and draw with the shared static sprites, so initSprites has to have run first.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AppContext extends AppCanvas {
	/**
	 * The constructor turns this into a frame period: 1000 / 20 gives 50 ms per tick.
	 */
	public static int     frameRate          = 20; // number of game ticks per second
	private static ResourceArchive resources = null;      // game resources
	private static FontRenderer textRenderer;             // main game text renderer
	public TextPanel                 screen;	          
	private RecordStore              recordStore;	      
	private NameEntryScreen          notifier;          
	private GameScreen               cupScreen;         
	public static boolean            notifyPending      = false;
	public static boolean            soundEnabled       = false;
	public static int                cupIndex           = 0;
	public static int                cupLevel           = 0;
	/**
	 * The keys below are record store keys; several are prefixes that get a row index appended,
	 * e.g. scoreNameKeyPrefix + 3 gives "13".
	 */
	public static String             stageKey           = "14";
	public static String             cupLevelKey        = "15";
	/**
	 * Set once by adjustLayout. The rects below are built while it is still 0 and are shifted
	 * afterwards.
	 */
	public static int                heightOffset       = 0;           // difference of screen height from default
	public static BitmapFont         sprite             = null;        // slide animation sprite
	public static int[]              spriteOffsets      = null;        // slide animation sprite frame size
	/**
	 * Growing box {x, y, w, h} of the slide animation; x == 0 marks it as not yet started, which
	 * is what resetSlide restores.
	 */
	private static int[]             slideBox           = new int[] {0, 0, 0, 0};
	public static boolean            slideDone          = true;        // true if slide animation is done, false if it is running
	/**
	 * Pixels the slide box edge moves per call on each axis; the width and height grow by twice
	 * this.
	 */
	private static final int[]       slideSpeed         = new int[] {15, 15};
	/**
	 * Rects are {x, y, width, height}. innerRect is mainRect inset by 18 on each side (x 43, width
	 * 154), and tabRect is a 2-pixel strip just right of mainRect at x 25 + 190 + 2 = 217.
	 */
	public static int[]              mainRect           = new int[] {25, 30 - heightOffset, 190, 260};
	public static int[]              innerRect          = new int[] {mainRect[0] + 18, 30 - heightOffset, 
			mainRect[2] - 36, 260};
	public static int[] pos = new int[] {0, 30};
	public static final int[]        dialColors         = new int[] {0x289514, 0xFCFF00};
	public static final int[]        gradientColors     = new int[] {0x000000, 0x289514};
	public static int                maxLevel           = 2;
	/**
	 * Banner width is mainRect width plus 10 (200); its height is filled in by loadResources from
	 * textWidth.
	 */
	public static int[]              bannerRect         = new int[] {mainRect[2] + 10, 10};
	public static int[]              tabRect            = new int[] {mainRect[0] + mainRect[2] + 2, 
		mainRect[1], 2, mainRect[3]};
	public static int[]              buttonRect         = new int[] {55, 100 - heightOffset, 130, 80};
	public static int[]              listRect           = new int[] {40, 220 - heightOffset, 160, 65};
	public static int[]              dialogRect         = new int[] {40, 220 - heightOffset, 160, 65};
	public static final int[]        stripeColors       = new int[] {0x599905, 0x70AF06};
	public static AnimatedSprite     labelSprite        = null;        // sprite for corner labels
	public static AnimatedSprite     cursorSprite       = null;        // cursor sprite
	public static AnimatedSprite     iconSprite         = null;
	public static AnimatedSprite     checkSprite        = null;
	public static AnimatedSprite     footerSprite       = null;
	public static AnimatedSprite     scrollSprite       = null;
	public static AnimatedSprite     progressSprite     = null;        // progress bar icon sprite 
	public int[]                     progressTicks      = null;
	public static String             scoreValueKeyPrefix   = "0";
	public static String             scoreNameKeyPrefix    = "1";
	public static String             hiScoreValueKeyPrefix = "10";
	public static String             hiScoreNameKeyPrefix  = "11";
	public static String             soundKey              = "4";
	public static String             levelKey              = "5";
	public static String             scoreKey              = "6";
	public static String             progressKey           = "7";
	public static String             cupKey                = "8";
	public boolean                   freshInstall          = false;
	public static final byte[]       indexBytes = new byte[] {0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 
		0x06, 0x07, 0x08, 0x09, 0x0A};
	/**
	 * Default score rows of {name, value}, written to the store on first run and replaced by the
	 * stored rows afterwards; values stay strings and are parsed when compared.
	 */
	public static String[][]         scoreTable            = new String[][] {{"Alex", "9000"}, 
		{"Bea", "7500"}, {"Cody", "6500"}, {"Dana", "5500"}, {"Eli", "4000"}};
	public static String[][]         hiScoreTable          = new String[][] {{"Alex", "50000"}, 
		{"Bea", "30000"}, {"Cody", "20000"}, {"Dana", "10000"}, {"Eli", "8000"}};
	public static boolean            paused             = false;
	/**
	 * One entry per cup; a missing record gives 1 for cup 0 and 0 for the others.
	 */
	public static int[]              levelUnlocked      = new int[] {0, 0, 0};
	public static int                totalScore         = 0;
	public static int                progressValue;
	/**
	 * Index chosen by the previous random pick in sendGameMessage, kept so the next pick differs.
	 */
	public static int lastRandomIndex          = -1;
	public static int lastIndexA          = -1;
	public static int lastIndexB          = -1;
	/**
	 * Indexed by game index in the "mg" message: 1 selects GameLevel2, 2 selects GameLevel, so
	 * valid indices are 0..10.
	 */
	public static final byte[] itemTypes              = new byte[] {2, 2, 2, 2, 1, 1, 2, 1, 1, 1, 2};
	public static int          textWidth              = 0; 
	public static final int[]  fontColors             = new int[] {0xFFFFFF, 0x000000, 0x00FF00};
	public int[][] frameData     = null;  
	private String[] copyrightText     = new String[] {"\u00A9"};	
	public static int[] cupXs = new int[] {0, 4, 8, 11};   
	public AnimatedSprite[] cupSprites         = null;  
	/**
	 * 0 selects the special hint for stages 44 and 48 in loadStage; the initial 999 does not.
	 */
	public int resultCode              = 999;
	/**
	 * Row of stageData currently shown; 0 also tells loadStage to do a full load rather than an
	 * in-place update.
	 */
	private int stageIndex = 0;
	public String hintText = null;
	private int[][][] stageData         = null;
	/**
	 * Sub-step counter inside the current row, counted up to the row's column 7 limit; -1 means no
	 * step taken yet.
	 */
	private int subStage = -1;
	public static AudioPlayer audioPlayer          = null;
	public static int menuCount            = 3;
	private int          frameCounter       = 0;      
	/**
	 * Counts held-key calls so repeatHeldKey can wait before it starts repeating.
	 */
	private static int skipFrames = 0;
	/**
	 * Column 3 of a stage row equal to this means the sprite uses variant 0 and is not advanced
	 * each tick.
	 */
	private byte defaultType = 3;
	private int bonusPoints     = 0;
	/**
	 * Whether key input reaches the menus.
	 */
	public static boolean inputEnabled = true;
	/**
	 * The arcade's game id and difficulty row.
	 */
	public static int selectedGame = 0;
	public static int selectedLevel = 0;
	/**
	 * The survival run's running total.
	 */
	public static int bestSrp = 0;
	/**
	 * The cup has been played to its end.
	 */
	public static boolean finished = false;
	/**
	 * The soft-key labels of a yes/no question.
	 */
	public static final String KEY_YES = "1";
	public static final String KEY_NO = "0";
	public static byte[] sequenceBytes = new byte[0];
	public static byte sequenceValue = 0;
	public static AnimatedSprite upArrow = null;
	public static AnimatedSprite downArrow = null;
	public static int defaultLineSpacing = 2;
	public boolean paidVersion = false;
	/**
	 * The bonus of the last level won.
	 */
	public int lastBonus = 0;
	/**
	 * Vibration setting; it is not stored.
	 */
	private static boolean vibeOn = true;

	/**
	 * Resources must be loaded before the first GameScreen is pushed, because screens use the
	 * renderer and sprites created there. freshInstall is read only after BpiBillScreen.start,
	 * since it reflects that screen's session state.
	 */
	public AppContext(int gameRate, AppMidlet mid) {
		super(gameRate, mid);
                setPeriod(1000 / frameRate);
                
                loadResources();
                cupScreen = new GameScreen(this, null);
                pushScreen(cupScreen, false);
                BpiBillScreen.start(midlet, this);
                freshInstall = BpiBillScreen.isSessionActive();
                // The game is the paid build only while the billing session is active.
                paidVersion = BpiBillScreen.isSessionActive();
	}	

	public final FontRenderer getRenderer() {
		return textRenderer;
	}

	public final void sendMessage(Message message) {
		postMessage(message);
	}

	/**
	 * Packs four ASCII-decimal byte arrays {index, level, type, extra} into an "mg" message and
	 * optionally switches to dest. For type 1 it replaces the index with a random entry of
	 * levelRanges and sets extra to "0". For type 0, extra is "0". For any other type, extra is
	 * the stored cupIndex.
	 */
	public final void sendGameMessage(BaseScreen dest, int gameId, int difficulty, byte type) {
		final byte[][] args = new byte[4][0];
		args[0] = String.valueOf(gameId).getBytes();
		args[1] = String.valueOf(difficulty).getBytes();
		args[2] = String.valueOf(type).getBytes();                                    
		int temp;
		
		switch (type) {
		case 1: 
			final Random random = new Random();
			int[] levelRanges = new int[] {0, 1, 2, 4, 5, 6, 8, 9, 10};

			// choose random index from index array
			for (temp = Math.abs(random.nextInt()) % levelRanges.length; 
			lastRandomIndex == temp;  
			temp = Math.abs(random.nextInt()) % levelRanges.length) { }
			lastRandomIndex = temp;
			args[0] = null;

			args[0] = String.valueOf(levelRanges[temp]).getBytes();            
		// Case 1 deliberately falls through here so a random game also gets "0" as its fourth
		// field.
		case 0:
			args[3] = String.valueOf(0).getBytes();
			break;

		default:
			args[3] = String.valueOf(cupIndex).getBytes();           
			break;                
		}

		sendMessage(new Message(2, "mg", Message.pack(args), null));
		
		// The message is queued first, and then the destination screen is loaded.
		if (dest != null) {
			switchTo(dest.screenName);
		}
	}

	/**
	 * Dispatches on message.type. "cup" rebuilds the cup screen from the body and drops any
	 * pending name entry. "mg" reads four ints in the order sendGameMessage wrote them and builds
	 * a game chosen by itemTypes. "nn" prepares a NameEntryScreen for showNotify. "bpi" either
	 * shows the billing screen or, when a session is already active, re-dispatches as a "cup"
	 * message with body "mm".
	 */
	public final void handleMessage(Message message) {
		if (message.type.equals("cup")) {
			cupScreen = null;
			notifier  = null;
			notifyPending = false;
			cupScreen = new GameScreen(this, message.getBody());
			pushScreen(cupScreen, false);
		} else if (message.type.equals("mg")) {
			cupScreen = null;
			int gameId = 0;
			int difficulty = 0;
			int kind = 0;
			LevelScene cupGame   = null;
			message.skip();
			gameId = message.readInt();
			difficulty = message.readInt();
			kind = message.readInt();
			int levelNumber = message.readInt();

			// The first int must be 0..10, or itemTypes throws ArrayIndexOutOfBoundsException.
			switch (itemTypes[gameId]) {
			case 1:
				cupGame = new GameLevel2("g1", this, (byte) gameId, (byte) difficulty, kind, levelNumber);
				break;
			case 2:
				cupGame = new GameLevel("g2", this, (byte) gameId, (byte) difficulty, kind, levelNumber);
				break;
			default:
				break;
			}

			pushScreen(cupGame, false);
		} else if (message.type.equals("nn")) {
			int table = message.readInt();
			int score = message.readInt();

			notifier = new NameEntryScreen(this, midlet, (byte) table, score);
			// From now on showNotify shows the name entry instead of the normal screen, until
			// insertScore or a "cup" message clears the flag.
			notifyPending = true;
		} else if (message.type.equals("bpi")) {

			if (!freshInstall) {		
				pushScreen(new BpiBillScreen(this), false);
				switchTo(message.type);
			} else {
				handleMessage(new Message(2, "cup", "mm".getBytes(), null));
			}
		}
	}

	/**
	 * When the app returns to the foreground, it resumes the pending name entry screen if one
	 * exists, otherwise the default behaviour.
	 */
	public final void showNotify() {
		if (!notifyPending) {
			super.showNotify();
		} else {
			notifier.show();
		}
	}

	/**
	 * The order matters: the renderer must exist before TextPanel and measureLineHeight use it,
	 * measureLineHeight sets textWidth before bannerRect[1] reads it, and initSprites runs last
	 * because it lays out against the screen size.
	 */
	public final void loadResources() {
		resources  = new ResourceArchive("/zz.dat");
		textRenderer = FontRenderer.create(3);
		textRenderer.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), fontColors);
		textRenderer.setSpacing(0);
		screen       = TextPanel.getInstance(textRenderer, getWidth(), this);
		BitmapFont.setScreenSize(getWidth(), getHeight());
		frameData = decodeStages(readResource("F"))[0][0];
		setCopyright(copyrightText, frameData.length);		
		measureLineHeight();
		bannerRect[1] = textWidth + 2;
		initSprites();
	}

	/**
	 * Renders a fixed glyph pair into a 30-pixel-high off-screen image so textWidth can be taken
	 * from the renderer's measure() afterwards.
	 */
	public final void measureLineHeight() {       
		int[] image2rgb  = null;

		// draw image to get colors
		Image image1 = Image.createImage(1, 30);
		Graphics g   = image1.getGraphics();
		g.setColor(0x123456);
		g.fillRect(0, 0, 1, 30);
		textRenderer.drawText(g, "\u00a5\u00d0", 0, 0);	

		// copy image
		Image image2 = Image.createImage(image1, 0, 0, 1, 30, 0);
		image2rgb = new int[30];
		image2.getRGB(image2rgb, 0, 1, 0, 0, 1, 30);

		textWidth = textRenderer.lineHeight();
	}

	/**
	 * AnimatedSprite.init must precede every sprite construction. The slide sprite's frame size is
	 * cached in spriteOffsets for drawSlideFrame.
	 */
	public final void initSprites() {
		AnimatedSprite.init(this);
		adjustLayout();
		sprite = loadSprite("0002", 2, 2);
		spriteOffsets = new int[] {sprite.width, sprite.height};
		scrollSprite = new AnimatedSprite("0001", (byte) 7, (byte) 0, false, true);
		progressSprite = new AnimatedSprite("0001", (byte) 2, (byte) 0, false, true);
		// Ten progress tick x positions start at 5 and are spaced by (step - 5) / 10. For example,
		// width 240 and a 15-pixel sprite give step 220, spacing 21, and ticks 5, 26, 47, ...
		int step = getWidth() - 5 - scrollSprite.getWidth();
		progressTicks = new int[10];
		progressTicks[0] = 5;

		for (int i = 1; i < progressTicks.length; ++i) {
			progressTicks[i] = progressTicks[i - 1] + (step - 5) / progressTicks.length;
		}

		labelSprite = new AnimatedSprite("0000", (byte) 0, (byte) 1, false, true);
		iconSprite  = new AnimatedSprite("0000", (byte) 4, (byte) 0, false, true);
		checkSprite = new AnimatedSprite("0000", (byte) 5, (byte) 0, false, true);
		footerSprite = new AnimatedSprite("0000", (byte) 8, (byte) 0, false, true);
		upArrow = new AnimatedSprite("0000", (byte) 4, (byte) 0, false, true);
		downArrow = new AnimatedSprite("0000", (byte) 5, (byte) 0, false, true);
	}

	/**
	 * Shifts the layout rects up by half the height difference from a 320-pixel screen. A
	 * 300-pixel screen gives heightOffset 20, so every y drops by 10, and a taller screen gives a
	 * negative offset that moves them down. It must run only once, because each call subtracts
	 * again.
	 */
	public final void adjustLayout() {
		heightOffset = 320 - getHeight();
		mainRect[1] -= heightOffset / 2;
		innerRect[1] -= heightOffset / 2;
		buttonRect[1] -= heightOffset / 2;
		listRect[1] -= heightOffset / 2;
		dialogRect[1] -= heightOffset / 2;
	}

	/**
	 * Staged startup: step 0 creates the audio player, and step 2 opens the store and loads every
	 * persisted value. Integer.MIN_VALUE from readInt is treated as "key not present".
	 */
	public final void onLoadStep(int event) {
		if (event == 0) {
			String locale = getLocalizedText("NL");
			locale = locale.toUpperCase();
			audioPlayer = new AudioPlayer();			
		} else if (event == 2) {
			recordStore       = RecordStore.open((byte) 0);
			totalScore      = recordStore.readInt(scoreKey);
			
			// With no stored score, this is the first run: the default tables are written and
			// committed so later reads find every row.
			if (totalScore == Integer.MIN_VALUE) {
				totalScore = 0;
				for (int i = 0; i < scoreTable.length; ++i) {
					storeText(scoreNameKeyPrefix + i, scoreTable[i][0]);
					storeText(scoreValueKeyPrefix + i, scoreTable[i][1]);
					storeText(hiScoreNameKeyPrefix + i, hiScoreTable[i][0]);
					storeText(hiScoreValueKeyPrefix + i, hiScoreTable[i][1]);
				}

				saveRecords();
			} else {
				for (int i = 0; i < scoreTable.length; ++i) {
					scoreTable[i][0] = recordStore.readString(scoreNameKeyPrefix + i);
					scoreTable[i][1] = recordStore.readString(scoreValueKeyPrefix + i);
					hiScoreTable[i][0] = recordStore.readString(hiScoreNameKeyPrefix + i);
					hiScoreTable[i][1] = recordStore.readString(hiScoreValueKeyPrefix + i);
				}
			}

			progressValue = recordStore.readInt(progressKey);
			if (progressValue == Integer.MIN_VALUE) {
				progressValue = 0;
			}
			cupIndex = recordStore.readInt(cupKey) == Integer.MIN_VALUE ? 0 : recordStore.readInt(cupKey);
			cupLevel = recordStore.readInt(cupLevelKey) == Integer.MIN_VALUE ? 0 : recordStore.readInt(cupLevelKey);

			for (int i = 0; i < levelUnlocked.length; ++i) {
				levelUnlocked[i] = recordStore.readInt(levelKey + i);
				
				if (levelUnlocked[i] == Integer.MIN_VALUE) {
					if (i == 0) {
						levelUnlocked[i] = 1;
					} else {
						levelUnlocked[i] = 0;
					}
				}
			}
			
			// A missing sound record reads as MIN_VALUE, which is not 0, so sound starts enabled.
			soundEnabled = recordStore.readInt(soundKey) != 0;
		}
	}

	public final void storeText(String name, String strval) {
		recordStore.writeString(name, strval);
	}

	public final void storeInt(String name, int intval) {
		recordStore.writeInt(name, intval);
	}

	public final void saveRecords() {
		recordStore.commit();
	}

	/**
	 * The store flag decides whether to commit now. Passing false lets several setters share one
	 * saveRecords, as resetProgress does.
	 */
	public final void setScore(int score, boolean store) {
		totalScore = score;
		storeInt(scoreKey, totalScore);
		if (store) saveRecords();
	}

	public final void setProgress(int progress, boolean store) {
		progressValue = progress;
		storeInt(progressKey, progressValue);
		if (store) saveRecords();
	}

	public final void setCupIndex(int cupIdx, boolean store) {
		cupIndex = cupIdx;
		storeInt(cupKey, cupIndex);
		if (store) saveRecords();
	}

	public final void setLevel(int level, boolean store) {
		cupLevel = level;
		storeInt(cupLevelKey, cupLevel);
		if (store) saveRecords();
	}

	public final void resetProgress() {
		setCupIndex(0, false);
		setScore(0, false);
		saveRecords();
	}

	/**
	 * A total score of zero is treated as no game in progress.
	 */
	public final boolean isNewGame() {
		return totalScore == 0;
	}

	/**
	 * Writes the flag but does not call saveRecords itself.
	 */
	public final void setSoundEnabled(boolean snd) {
		soundEnabled = snd;
		recordStore.writeInt(soundKey, snd ? 1 : 0);
	}

	public final boolean isSoundEnabled() {
		return soundEnabled;
	}

	public final void setVibeOn(boolean on) {
		vibeOn = on;
	}

	public final boolean isVibeOn() {
		return vibeOn;
	}

	/**
	 * Keeps the survival run's total.
	 */
	public final void setSurvivalScore(int score, boolean store) {
		bestSrp = score;
	}

	/**
	 * Vibration follows the sound setting and is skipped when sound is off.
	 */
	public final void vibrate2(int duration) {
		if (isSoundEnabled()) {
			Display.getDisplay(midlet).vibrate(duration);
		} 
	}

	/**
	 * Inserts a score into the table chosen by table (2 for scoreTable, 1 for hiScoreTable); any
	 * other value leaves scoreTable null and the loop throws. The score goes above the first row
	 * it strictly beats, so ties rank below existing entries. For example, 7000 into 9000, 7500,
	 * 6500, 5500, 4000 lands at row 2 and 4000 drops off. A score that beats nothing changes
	 * nothing.
	 */
	public final void insertScore(String name, int score, byte table) {
		String nameKey = null;
		String valueKey = null;
		String[][] scoreTable = null;
		if (table == 2) {
			scoreTable = AppContext.scoreTable;
			nameKey = scoreNameKeyPrefix;
			valueKey = scoreValueKeyPrefix;
		} else if (table == 1) {
			scoreTable = AppContext.hiScoreTable;
			nameKey = hiScoreNameKeyPrefix;
			valueKey = hiScoreValueKeyPrefix;
		}

		for (int i = 0; i < scoreTable.length; ++i) {
			if (score > Integer.parseInt(scoreTable[i][1])) {
				for (int j = scoreTable.length - 1; j > i; --j) {
					scoreTable[j][0] = scoreTable[j - 1][0];
					scoreTable[j][1] = scoreTable[j - 1][1]; 
				}

				scoreTable[i][0] = name;
				scoreTable[i][1] = String.valueOf(score);

				// Only rows from the insertion point down have changed, so only those keys are
				// rewritten before one commit.
				for (int j = i; j < scoreTable.length; ++j) {
					storeText(nameKey + j, scoreTable[j][0]);
					storeText(valueKey + j, scoreTable[j][1]);
				} 

				saveRecords();
				break;
			}
		} 

		// Runs whether or not the score was inserted, so showNotify goes back to normal after name
		// entry.
		notifyPending = false;
	}

	public final boolean isLevelUnlocked(int level, int cupIndex) {
		// Returns true when level is below the value stored for that cup in levelUnlocked.
		if (level < levelUnlocked[cupIndex]) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only ever raises the stored value. The write is not committed here and is left to the next
	 * saveRecords.
	 */
	public final void updateLevel(int level, int cupIndex) {
		if (level > levelUnlocked[cupIndex]) {
			levelUnlocked[cupIndex] = level;
			recordStore.writeInt(levelKey + cupIndex,                                                 
					levelUnlocked[cupIndex]);
		}
	}

	/**
	 * Each label string is parsed as an animation id for labelSprite and drawn at the bottom-left
	 * or bottom-right corner; a null skips that side.
	 */
	public final void drawLabels(Graphics g, String leftLabel, String rightLabel) {
		if (leftLabel != null) {
			AppContext.labelSprite.play((byte) Integer.parseInt(leftLabel), 
					(byte) 0, (byte) 1);
			AppContext.labelSprite.posX = 0;
			AppContext.labelSprite.posY = getHeight() - AppContext.labelSprite.getHeight();
			AppContext.labelSprite.draw(g);
		}

		if (rightLabel != null) {
			AppContext.labelSprite.play((byte) Integer.parseInt(rightLabel), 
					(byte) 0, (byte) 1);
			AppContext.labelSprite.posX = getWidth() - AppContext.labelSprite.getWidth();
			AppContext.labelSprite.posY = getHeight() - AppContext.labelSprite.getHeight();
			AppContext.labelSprite.draw(g);
		}
	}

	/**
	 * Draws a rounded dialog for frame {x, y, w, h}. While a slide is running, each call grows
	 * slideBox outward from the frame's centre by slideSpeed and returns true once both axes reach
	 * the frame. For example, frame {25, 30, 190, 260} starts as a point at (120, 160), becomes
	 * (105, 145) with size 30x30, and snaps to the full frame once x falls to 25 or below.
	 */
	public static final boolean drawSlideFrame(Graphics g, int[] frame, int bevel, 
			int borderColor, int centerColor) {
		int modified         = 0;
		int[][] nextFramePositions = null;

		if (!slideDone) {            
			if (slideBox[0] == 0) {
				// initialize slideBox[]. Box size starts as single point
				slideBox[0] = frame[0] + frame[2] / 2;
				slideBox[1] = frame[1] + frame[3] / 2;
				slideBox[2] = 0;
				slideBox[3] = 0;
			} else {
				// adjust slideBox[]

				if (slideBox[0] > frame[0]) {
					slideBox[0] -= slideSpeed[0];
					slideBox[2] += slideSpeed[0] * 2;
				} else {
					slideBox[0] = frame[0];
					slideBox[2] = frame[2];
					++modified;
				}

				if (slideBox[1] > frame[1]) {
					slideBox[1] -= slideSpeed[1];
					slideBox[3] += slideSpeed[1] * 2;
				} else {
					slideBox[1] = frame[1];
					slideBox[3] = frame[3];
					++modified;
				}

				// Each axis counts once when it snaps to the frame; both must snap in the same
				// call to finish.
				if (modified == 2) {
					slideDone = true;  
				}
			}

			// Corner sprite positions: the top-left and bottom-right entries define the box, and
			// the sprites sit 5 pixels outside horizontally.
			nextFramePositions = new int[][] {
					{ slideBox[0] - spriteOffsets[0] - 5, slideBox[1] - spriteOffsets[1] },
					{ slideBox[0] + slideBox[2] + 5,      slideBox[1] - spriteOffsets[1] },     
					{ slideBox[0] - spriteOffsets[0] - 5, slideBox[1] + slideBox[3] },
					{ slideBox[0] + slideBox[2] + 5,      slideBox[1] + slideBox[3] }
			}; 
		} else {
			nextFramePositions = new int[][] {
					{ frame[0] - spriteOffsets[0] - 5, frame[1] - spriteOffsets[1] },
					{ frame[0] + frame[2] + 5,         frame[1] - spriteOffsets[1] },     
					{ frame[0] - spriteOffsets[0] - 5, frame[1] + frame[3] },
					{ frame[0] + frame[2] + 5,         frame[1] + frame[3] }
			}; 
		}

		// draw border of dialog
		g.setColor(borderColor);
		// Two overlapping rectangles, one narrower and full height and one wider and inset
		// vertically by a sprite height, form a cross that the corner sprites round off. The
		// centre fill repeats this inset by bevel to leave a border.
		g.fillRect(nextFramePositions[0][0] + spriteOffsets[0], nextFramePositions[0][1], 
				nextFramePositions[3][0] - nextFramePositions[0][0] - spriteOffsets[0], 
				nextFramePositions[3][1] - nextFramePositions[0][1] + spriteOffsets[1]);
		g.fillRect(nextFramePositions[0][0], nextFramePositions[0][1] + spriteOffsets[1], 
				nextFramePositions[3][0] - nextFramePositions[0][0] + spriteOffsets[0], 
				nextFramePositions[3][1] - nextFramePositions[0][1] - spriteOffsets[1]); 
		// draw center of dialog
		g.setColor(centerColor);    
		g.fillRect(nextFramePositions[0][0] + spriteOffsets[0], nextFramePositions[0][1] + bevel, 
				nextFramePositions[3][0] - nextFramePositions[0][0] - spriteOffsets[0], 
				nextFramePositions[3][1] - nextFramePositions[0][1] + spriteOffsets[1] - bevel * 2);
		g.fillRect(nextFramePositions[0][0] + bevel, nextFramePositions[0][1] + spriteOffsets[1], 
				nextFramePositions[3][0] - nextFramePositions[0][0] + spriteOffsets[0] - bevel * 2,
				nextFramePositions[3][1] - nextFramePositions[0][1] - spriteOffsets[1]);

		// One slide sprite frame is drawn per corner position, so frameCount() must not exceed the
		// four positions.
		for (int i = 0; i < sprite.frameCount(); ++i) {
			sprite.setFrame(i);
			sprite.setPosition(nextFramePositions[i][0], nextFramePositions[i][1]); 
			sprite.draw(g);
		}

		return slideDone;
	}

	/**
	 * Restarts the slide animation. Zeroing slideBox[0] makes the next drawSlideFrame call
	 * re-centre the box.
	 */
	public static final void resetSlide() {
		slideDone = false;
		slideBox[0] = 0;
		slideBox[1] = 0;
		slideBox[2] = 0;
		slideBox[3] = 0;
	}

	/**
	 * Forces scrollSprite onto animation 7 and steps it one frame, then draws the panel over
	 * listRect and a divider 16 pixels lower that spans mainRect plus 5 on each side (x 20 to 220
	 * with the default rect).
	 */
	public static final void drawHeader(Graphics g, int startX, int startY) {
		if (scrollSprite.sequence != 7) {
			scrollSprite.play((byte) 7, 
					(byte) 0, (byte) 0);
		}

		scrollSprite.update();
		drawPanel(g, startX, startY, listRect);
		startY += 16;
		g.setColor(0xD8FF81);	   
		g.drawLine(mainRect[0] - 5, startY, mainRect[0] + mainRect[2] + 5, startY);	   
	}

	/**
	 * Draws the cursor at (startX, startY) with scroll arrows one pixel lower. If the cursor
	 * leaves room to its left inside dialogRect, the arrows go at the rect's two ends; otherwise
	 * they flank the cursor directly.
	 */
	public static final void drawPanel(Graphics g, int startX, int startY, int[] dialogRect) {
		drawCursor(g, startX, startY);	
		AppContext.scrollSprite.posY = startY + 1;
		if (startX - AppContext.scrollSprite.getWidth() > dialogRect[0]) {
			AppContext.scrollSprite.posX = dialogRect[0]; 
			AppContext.scrollSprite.draw(g);
			AppContext.scrollSprite.posX = dialogRect[0] + dialogRect[2] - AppContext.scrollSprite.getWidth();
			AppContext.scrollSprite.draw(g);
		} else {
			AppContext.scrollSprite.posX = startX - AppContext.scrollSprite.getWidth();
			AppContext.scrollSprite.draw(g);
			AppContext.scrollSprite.posX = cursorSprite.getPosition()[0] + cursorSprite.getWidth();
			AppContext.scrollSprite.draw(g);
		}
	}

	public static final void drawCursor(Graphics g, int x, int y) {
		cursorSprite.posX = x;
		cursorSprite.posY = y;
		cursorSprite.draw(g);
	}

	/**
	 * Fills horizontal 40-pixel bands alternating between the two stripe colours, starting with
	 * stripeColors[1]; the last band may extend past height.
	 */
	public static final void drawStripes(Graphics g, int width, int height) {
		boolean alt = false;
		final int STRIPE_H = 40;

		for (int y = 0; y < height; y += STRIPE_H) {
			if (alt) {
				g.setColor(stripeColors[0]);
			} else {
				g.setColor(stripeColors[1]);
			}

			alt = !alt;
			g.fillRect(0,  y, width, STRIPE_H);
		}
	}

	/**
	 * Draws one progress sprite per filled tenth: progress 55 gives 55 * 10 / 100 = 5 sprites.
	 * Progress must stay within 0..100, since more than ten would run past progressTicks.
	 */
	public final void drawProgress(Graphics g, int progress) {
		drawStripes(g, getWidth(), getHeight());
		g.setColor(0x417300);
		g.fillRect(0, (getHeight() - progressSprite.getHeight()) / 2 - 2, getWidth(), progressSprite.getHeight() + 4);

		for (int i = 0; i < progress * progressTicks.length / 100; ++i) 	 {							    	
			progressSprite.posX = progressTicks[i];
			progressSprite.posY = (getHeight() - progressSprite.getHeight()) / 2;
			progressSprite.draw(g);
		}
		
		footerSprite.posX = (getWidth() - footerSprite.getWidth()) / 2;
		// The footer is placed 5 pixels above the progress row and uses the progress sprite's last
		// position.
		footerSprite.posY = progressSprite.getPosition()[1] - footerSprite.getHeight() - 5;
		footerSprite.draw(g);
	}

	/**
	 * Calls System.gc on every sixth call: the counter runs 0 to 5, then collects and resets.
	 */
	public final void collectGarbage() {
		if (frameCounter == 5) {
			System.gc();
			frameCounter = 0;
		} else {
			++frameCounter;
		}
	}

	/**
	 * Looks up "~name#" in the archive, decodes it as UTF-8 and passes non-empty text through
	 * localize. Any exception, including a null buffer rejected by the String constructor, returns
	 * the key name itself.
	 */
	public final String getLocalizedText(String resName) {
		byte[] buffer = resources.read("~" + resName + "#");
		String localizedText;

		try {
			localizedText = new String(buffer, "UTF-8");
			if (localizedText.length() > 0) {
				localizedText = localize(localizedText);
			}
		} catch (Exception ex) {
			localizedText = resName;
		} finally {
			buffer = null;
		} 
		return localizedText;
	}

	/**
	 * Raw data entries are stored under "_name#", unlike localized text under "~name#".
	 */
	public final byte[] readResource(String resName) {
		return resources.read("_" + resName + "#");
	}

	public final Image loadImage(String resName) {
		byte[] buffer = resources.read(resName);
		return Image.createImage(buffer, 0, buffer.length);
	}
 
	public final BitmapFont loadSprite(String resName, int framesPerRow, int frameCount) {
		return BitmapFont.load(resources.read(resName), framesPerRow, frameCount);
	}

	public final BitmapFont loadSpriteSimple(String resName) {
		return BitmapFont.load(resources.read(resName));
	}

	/**
	 * Walks object arrays recursively and disposes each leaf as the type says: 0 for BitmapFont, 1
	 * for AnimatedSprite, 2 for ScrollingBackground, and anything else does nothing. A primitive
	 * array such as an int[] inside an int[][] fails the Object[] cast, and that
	 * ClassCastException is swallowed, so such leaves are skipped.
	 */
	public static final void disposeObject(Object objToDispose, byte type) {		
		if (objToDispose == null) 
			return;

		try {	
			if (objToDispose.getClass().isArray()) {
				Object[] objArray = (Object[]) objToDispose;
				for (int i = 0; i < objArray.length; ++i) {
					disposeObject(objArray[i], type);
				}
			} else {
				switch (type) {
				case 0:
					((BitmapFont) objToDispose).dispose();
					break;
				case 1:
					((AnimatedSprite) objToDispose).dispose();
					break;
				case 2:
					((ScrollingBackground) objToDispose).dispose();
					break;
				default:
					break;
				}	
			}
		} catch (ClassCastException ex) {
			// ignore exception
		}  
	}

	public static final void disposeObject(Object objToDispose) {
		disposeObject(objToDispose, (byte) 3);
	}

	/**
	 * Decodes a nested table: a count byte for stages, then for each level a count byte followed
	 * by its children, ending in pairs of bytes that form signed big-endian 16-bit values. It
	 * returns null for null or empty data, and truncated data throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final int[][][][] decodeStages(byte[] data) {
		int[][][][] stages = null;
		
		int idx = 0;

		if (data != null && data.length > 0) {
			stages = new int[toUnsignedByte(data[idx])][][][];
			++idx;

			for (int i = 0; i < stages.length; ++i) {
				int segment_len = toUnsignedByte(data[idx]);
				stages[i] = new int[segment_len][][];
				++idx; // move to next byte

				// iterate through value frames
				for (int j = 0; j < stages[i].length; ++j) {					
					segment_len = toUnsignedByte(data[idx]);
					stages[i][j] = new int[segment_len][];
					++idx; // move to next byte

					for (int k = 0; k < stages[i][j].length; ++k) {
						segment_len = toUnsignedByte(data[idx]);
						stages[i][j][k] = new int[segment_len];
						++idx; 

						for (int m = 0; m < stages[i][j][k].length; ++m) {
							// The high byte is shifted and cast to short, so its sign carries
							// over. For example, bytes 0xFF 0xFE give (short) 0xFF00 = -256, and
							// OR-ing in 254 gives -2.
							stages[i][j][k][m] = (short) ((0x00FF & data[idx]) << 8) | (short) (0x00FF & data[idx + 1]);
							idx += 2; 
						}
					}
				}
			}
		}
		return stages;
	}	

	/**
	 * When up or down is held (key -1 or -2), the first ten calls only count, and every call
	 * after that moves the panel cursor, giving a repeat delay. resetKeyRepeat clears the count.
	 */
	public static final void repeatHeldKey(int[] keys, TextPanel  panel) {
		if ((keys[0] == -1 || keys[0] == -2) && panel != null && panel.state != -1) {
			if (skipFrames < 10) {
				++skipFrames;
				return;
			}
			panel.moveCursor(keys);
		}
	}

	public static final void resetKeyRepeat(int[] keys) {
		if (keys[0] == -1 || keys[0] == -2) {
			skipFrames = 0;
		}
	}

	public final void sendPrimary(BaseScreen parent) {
		parent.transition(KEY_YES, KEY_NO);
	}

	public final void sendSecondary(BaseScreen toScreen) {
		toScreen.transition("40" , "2");	
	}

	public final void sendTertiary(BaseScreen toScreen) {
		toScreen.transition(null, "40");	
	}

	/**
	 * Returns the byte as 0..255: (byte) 0xC8 becomes 0xC8 & 0xFF = 200, and shifting left then
	 * right by 8 leaves 200.
	 */
	public static final int toUnsignedByte(byte ch) {
		return (((int) ch) & 0xFF) << 8 >> 8;
	}

	/**
	 * Stage families map to resource numbers: A to 20 + i, B to 40 + i, C to 60 and D to 70. For
	 * example, loadStageB(4) loads "CPD44", which also gets the special hint handling.
	 */
	public final void loadStageA(int stageIndex) {
		loadStage(20 + stageIndex);
	}

	public final void loadStageB(int stageIndex) {
		loadStage(40 + stageIndex);		
	}

	public final void loadStageC() {
		loadStage(60);		
	}

	public final void loadStageD() {
		loadStage(70);		
	}

	/**
	 * The stageIndex field decides the mode. At 0 it does a full load: it decodes "CPD"+n as rows
	 * of sprites and "CPP"+n as their start positions, and builds one sprite per column. Otherwise
	 * it updates the existing sprites in place for the current row and ignores the parameter,
	 * which is why advanceStage passes 999. Row columns are: 0 sprite id, 1 flag, 2 animation, 3
	 * variant, 4 and 5 per-tick dx and dy, 6 stage name number, 7 sub-step limit.
	 */
	public final void loadStage(int stageNumber) {
		if (this.stageIndex == 0) { // load initial stage
			subStage = -1;
			stageData = decodeStages(readResource("CPD" + stageNumber))[0];
			cupSprites   = new AnimatedSprite[stageData[this.stageIndex].length];
			int[][] cupXY = decodeStages(readResource("CPP" + stageNumber))[0][0];		
			for (int i = 0; i < cupSprites.length; ++i) {			
				if ((byte) stageData[this.stageIndex][i][3] == defaultType) {
					// The id is padded to four digits through 10000 + id: 7 becomes "10007", then
					// "0007".
					cupSprites[i] = new AnimatedSprite(String.valueOf(10000 + stageData[this.stageIndex][i][0]).substring(1), 
							(byte) stageData[this.stageIndex][i][2], 
							(byte) 0, stageData[this.stageIndex][i][1] == 1);
				} else {
					cupSprites[i] = new AnimatedSprite(String.valueOf(10000 + stageData[this.stageIndex][i][0]).substring(1), 
							(byte) stageData[this.stageIndex][i][2], 
							(byte) stageData[this.stageIndex][i][3], stageData[this.stageIndex][i][1] == 1);
				}				
				cupSprites[i].posX = cupXY[0][i];
				// Positions from the file assume a 320-pixel screen, so y is shifted up by half
				// heightOffset, just like the layout rects.
				cupSprites[i].posY = cupXY[1][i] - heightOffset / 2;
			}
			disposeObject(cupXY);
		} else {
			int[] anchor = new int[] {0, 0};
			for (int i = 0; i < cupSprites.length; ++i) {
				String spriteName = String.valueOf(10000 + this.stageData[this.stageIndex][i][0]).substring(1);
				// A different sprite id forces a rebuild that keeps the old position. A same id
				// with a changed animation or variant only switches the animation.
				if (!cupSprites[i].getName().equals(spriteName)) {
					anchor[0] = cupSprites[i].getPosition()[0];
					anchor[1] = cupSprites[i].getPosition()[1];
					cupSprites[i].release();
					cupSprites[i].dispose();
					cupSprites[i] = null;

					if ((byte) this.stageData[this.stageIndex][i][3] == defaultType) {
						cupSprites[i] = new AnimatedSprite(spriteName, 
								(byte) this.stageData[this.stageIndex][i][2], 
								(byte) 0, this.stageData[this.stageIndex][i][1] == 1);
					} else {
						cupSprites[i] = new AnimatedSprite(spriteName, 
								(byte) this.stageData[this.stageIndex][i][2], 
								(byte) this.stageData[this.stageIndex][i][3], this.stageData[this.stageIndex][i][1] == 1);
					}

					cupSprites[i].posX = anchor[0];
					cupSprites[i].posY = anchor[1];
				} else if (cupSprites[i].sequence  != (byte) this.stageData[this.stageIndex][i][2] || 
						cupSprites[i].variant != this.stageData[this.stageIndex][i][3]) 
				{
					if ((byte) this.stageData[this.stageIndex][i][3] == defaultType) {
						cupSprites[i].play((byte) this.stageData[this.stageIndex][i][2],
								(byte) 0, (byte) 0);
					} else {
						cupSprites[i].play((byte) this.stageData[this.stageIndex][i][2],
								(byte) 0, (byte) this.stageData[this.stageIndex][i][3]);
					}
				}
			}
		}

		// Stages 44 and 48 show hint GD112 when resultCode is 0, and otherwise the hint named by
		// column 6 of the first sprite.
		if ((stageNumber == 44 || stageNumber == 48) && resultCode != 0) {
			hintText = getLocalizedText("GD" + this.stageData[this.stageIndex][0][6]);
		} else if ((stageNumber == 44 || stageNumber == 48) && resultCode == 0) {
			hintText = getLocalizedText("GD112");
		} else {
			hintText = getLocalizedText("GD" + this.stageData[this.stageIndex][0][6]);
		}

		// The stage name chooses the music: GD1 and GD14 start their tracks, and GD2 stops all
		// audio.
		if (getStageName().equals("GD1")) {
			playMusic("07.wav", false);
			playTone("07.wav", -1);
		} else if (getStageName().equals("GD2")) {
			resetAudio(false);
			stopMusic();
		} else if (getStageName().equals("GD14")) {
			playMusic("08.wav", false);
			playTone("08.wav", 1);
		}
	}

	public final AnimatedSprite getCup(int cupIndex) {
		return cupSprites[cupIndex];
	}

	public final int getCupCount() {
		return cupSprites.length;
	}

	public final String getStageName() {
		return "GD" + stageData[this.stageIndex][0][6];
	}

	public final void drawCups(Graphics g) {
		for (int i = 0; i < cupSprites.length; ++i) {
			cupSprites[i].draw(g);
		}

	}

	/**
	 * Runs only while no slide is animating, unless force is set. Each call advances the
	 * sub-step up to the row's limit, moves to the next row when that row shares the same stage
	 * name and the current one is done, then animates each sprite and moves it by its dx and dy:
	 * always in a row with limit -1, else while the sub-step is below the sprite's own limit.
	 */
	public final void updateCups(boolean force) {
		if (slideDone || force) {

			if (stageData[this.stageIndex][0][7] != -1 && subStage < stageData[this.stageIndex][0][7]) {
				++subStage;
			}

			if ((this.stageIndex + 1 < stageData.length) && stageData[this.stageIndex + 1][0][6] == stageData[this.stageIndex][0][6]) {	
				advanceStage();
			}

			for (int i = 0; i < cupSprites.length; ++i) {
				if ((byte) stageData[this.stageIndex][i][3] != defaultType) {
					cupSprites[i].update();
				}

				if (stageData[this.stageIndex][0][7] == -1 || subStage < stageData[this.stageIndex][i][7]){
					cupSprites[i].posX = cupSprites[i].getPosition()[0] + stageData[this.stageIndex][i][4];
					cupSprites[i].posY = cupSprites[i].getPosition()[1] + stageData[this.stageIndex][i][5];
				}
			}
		}
	}

	/**
	 * A row with limit -1 has no sub-steps and counts as done at once; otherwise it is done when
	 * subStage reaches the limit.
	 */
	public final boolean isStageDone() {
		return stageData[this.stageIndex][0][7] == -1 || subStage == stageData[this.stageIndex][0][7];
	}

	/**
	 * Returns false only when it steps past the last row. stageIndex then equals stageData.length,
	 * so unloadStage must run before anything else indexes stageData. When the row is not done
	 * yet, it returns true without moving.
	 */
	public final boolean advanceStage() {
		boolean res = false;
		if (isStageDone()) {
			++this.stageIndex;
			subStage = -1;
			if (this.stageIndex == stageData.length) {
				res = false;
			} else {
				res = true;
				loadStage(999);			
			}
		} else {
			res = true;
		}
		return res;
	}

	/**
	 * Jumps to the final row and clears its sub-step limit so isStageDone holds immediately.
	 */
	public final void setLastStage() {
		stageIndex = stageData.length - 1;
		stageData[stageIndex][0][7] = -1;
	}

	/**
	 * Resetting stageIndex to 0 makes the next loadStage do a full load again.
	 */
	public final void unloadStage() {
		stageIndex = 0;
		if (cupSprites != null) {
			for (int i = 0; i < cupSprites.length; ++i) {
				cupSprites[i].dispose();
				cupSprites[i] = null;
			}
			cupSprites = null;
			disposeObject(stageData);
			stageData = null;
		}
	}

	/**
	 * Players are kept until the next reset, so a single track needs no release.
	 */
	public static final void releaseTrack(String name) {
	}

	public static final void releaseAll() {
		AnimatedSprite.releaseAll();
	}

	/**
	 * The archive stays loaded, since every screen reads from it.
	 */
	public static final void freeResources() {
	}

	public static final void stopMusic() {
		audioPlayer.stop();
	}

	public static final void playEffect(String name) {
		audioPlayer.playEffect(name);
	}

	/**
	 * The archive key is the name up to its first dot ("07.wav" reads "_07#"); the name "in" means
	 * no track and is ignored.
	 */
	public static final void playMusic(String musicName, boolean loop) {
		if (!musicName.equals("in")) {
			String trackName = musicName.substring(0, musicName.indexOf("."));							
			audioPlayer.loadTrack(musicName, resources.read("_" + trackName + "#"), loop);
		} 
	}

	public static final void playTone(String musicID, int cycles) {
		if (!musicID.equals("in")) {
			audioPlayer.playTrack(musicID, cycles);
		} 
	}

	public static final void setAudioEnabled(boolean on) {
		AudioPlayer.setEnabled(on);
	}

	public static final void playAudio() {
		audioPlayer.resume();
	}

	public static final void pauseAudio() {
		audioPlayer.pause();
	}

	public static final void resetAudio(boolean force) {
		audioPlayer.reset();
	}

	public static final boolean isAudioPlaying() {
		return audioPlayer.isPlaying();
	}
	
	/**
	 * A missing "BPIC" record is initialised to 5 and committed, so the first call both stores and
	 * returns 5.
	 */
	public final int getBonusPoints() {
    	int points;
    	
    	if ((points = recordStore.readInt("BPIC")) != Integer.MIN_VALUE) {
    		bonusPoints = points;
    	} else {
    		setBonusPoints(5);
    	}
    	
    	return bonusPoints;
    } 
	
    public final void setBonusPoints(int points) {
    	bonusPoints = points;
    	recordStore.writeInt("BPIC", bonusPoints);
    	recordStore.commit();
    }
}
