/*
 * Abstract base for a timed level screen. The constructor loads the level's stage table from a
 * resource and scales durations and thresholds from seconds to milliseconds. enter() then builds
 * the sprites, texts and countdown. updateState, paintScene and handleKey all switch on one byte
 * state, which moves through the intro drop (3), instructions (4), actor animation (6, 7), play
 * (9) and a win (10) or loss (11), with 8 as a white-bar effect and 16 as a two-item menu. During
 * play each frame ticks the countdown, asks the subclass's computeResult for continue, win or
 * loss, and lowers the bonus as displayed seconds fall below the stage threshold. Subclasses
 * supply computeResult, onUpdate and paintBackground, and dispose releases everything once the
 * scene is done.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class LevelScene extends BaseScreen {
	/**
	 * Current phase, using only the values 3, 4, 5, 6, 7, 8, 9, 10, 11 and 16; setState is the
	 * only place that assigns it.
	 */
	private byte state;
	/**
	 * Score carried in from AppContext and added to bonus when reporting; it stays 0 for kind 0,
	 * since the constructor switch only covers kinds 1 and 2.
	 */
	private int baseScore;
	private long stateStartTime = 0L;
	/**
	 * Points for this stage: enter() starts it at the stage goal, updateBonus lowers it by
	 * bonusStep, and addScore adds multiples of 5.
	 */
	public int bonus = 0;
	private int bonusStep = 0;
	/**
	 * Last countdown second seen by updateBonus, so the bonus drops once per displayed second
	 * rather than once per frame.
	 */
	private int lastSeconds = 0;
	private String[] messages = null;
	private String pauseText = null;
	/**
	 * Raw computeResult value, kept before checkResult's timeout override so showResult can test
	 * for a win (1).
	 */
	private int lastResult = 0;
	private boolean paused = false;
	private TextPanel panel = null;
	public FontRenderer font = null;
	public AnimatedSprite sprite = null;
	private AnimatedSprite overlaySprite = null;
	private AnimatedSprite actor = null;
	private AnimatedSprite numberSprite = null;
	private AnimatedSprite pointer = null;
	private AnimatedSprite dropSprite = null;
	private boolean dropped = false;
	private int dropHeight = 0;
	public final String[] midiFiles = new String[] { "a.mid", "b.mid",
			"c.mid", "d.mid", "e.mid", "f.mid", "g.mid", "h.mid", "i.mid",
			"in" };
	/**
	 * Maps levelIndex to an entry of midiFiles for the play music; levels 3 and 7 map to entry 0,
	 * and levelIndex must stay below 11.
	 */
	public final int[] midiIndex = new int[] { 6, 6, 6, 0, 7, 7, 7, 0, 8, 8, 8 };
	public byte levelIndex = -1;
	public byte stageIndex = -1;
	public byte kind;
	public boolean showOverlay = false;
	/**
	 * When false, the countdown reaching zero does not force a loss in checkResult.
	 */
	private boolean timeLimited = true;
	private int[] durations = null;
	private int[] goals = null;
	private int[] thresholds = null;
	private int[] layout = null;
	private int[] arrowTip = null;
	/**
	 * Height of the white bars drawn in state 8; bounceDir is +1 while they grow and -1 while they
	 * shrink.
	 */
	private int bounceY = 0;
	private int bounceDir = 1;
	public byte lives = 1;
	public int health = 100;
	/**
	 * The horizontal bar is 40 by 2 pixels, and the vertical one swaps these, so both show health
	 * over the same 40-pixel length.
	 */
	private final int[] barSize = new int[] { 40, 2 };
	private final int[] vBarSize = new int[] { 2, barSize[0] };
	/**
	 * Stays null when the stage duration is not positive, so code that uses it first checks for
	 * null.
	 */
	public Countdown countdown = null;

	public LevelScene(String id, String title, String indication,
			AppCanvas c, int kind, byte level, byte stage) {
		super(id, title, indication, c);
		this.kind = (byte) kind;
		switch (this.kind) {
		case 1:
			this.baseScore = AppContext.bestSrp;
			break;
		case 2:
			this.baseScore = AppContext.totalScore;
			break;
		}
		this.levelIndex = level;
		this.stageIndex = stage;
		// Only the first entry of the first group is used; its rows are, in order, a time-limit
		// flag, durations, goals, thresholds, the text layout box and the arrow tip.
		int[][][][] levels = AppContext
				.decodeStages(((AppContext) this.canvas).readResource("ABC"
						+ this.levelIndex));
		int[][] stages = levels[0][0];
		this.timeLimited = (stages[0][0] == 1);
		this.durations = stages[1];
		// Durations and thresholds are scaled in place from seconds to milliseconds, and each
		// array is indexed later by stageIndex.
		for (int i = 0; i < this.durations.length; i++) {
			this.durations[i] *= 1000;
		}
		this.goals = stages[2];
		this.thresholds = stages[3];
		for (int i = 0; i < this.thresholds.length; i++) {
			this.thresholds[i] *= 1000;
		}
		this.layout = stages[4];
		this.arrowTip = stages[5];
		// Called from the constructor, so an override runs before the subclass's own field
		// initializers.
		setupLevel(stages);
	}

	public void enter() {
		this.font = ((AppContext) this.canvas).getRenderer();
		this.panel = TextPanel.getInstance(
				((AppContext) this.canvas).getRenderer(), this.canvas.getWidth(),
				(AppContext) this.canvas);
		// The duration is already in milliseconds, e.g. 30 s is 30000, which startCountdown turns
		// into 30 times frameRate ticks.
		startCountdown(this.durations[this.stageIndex]);
		// If a text lookup throws, messages and pauseText stay null.
		try {
			this.messages = new String[] {
					((AppContext) this.canvas).getLocalizedText("RCR"),
					((AppContext) this.canvas).getLocalizedText("RCE") };
			this.pauseText = ((AppContext) this.canvas).getLocalizedText("QM");
		} catch (Exception ex) {
		}
		this.sprite = new AnimatedSprite("0000", (byte) 39, (byte) 0, false,
				true);
		this.actor = new AnimatedSprite("0000", (byte) 12, (byte) 1, false,
				true);
		this.numberSprite = new AnimatedSprite("0000", (byte) 14, (byte) 1,
				false, true);
		this.pointer = new AnimatedSprite("0000", (byte) 41, (byte) 1, false,
				true);
		// Levels 3 and 7 open with the drop animation, which hands over to the instructions (state
		// 4); all other levels go straight to the instructions.
		if ((this.levelIndex == 3) || (this.levelIndex == 7)) {
			setState((byte) 3);
		} else {
			setState((byte) 4);
		}
		this.bonus = this.goals[this.stageIndex];
		// bonusStep spreads the goal above 200 over the threshold seconds and rounds down to a
		// multiple of 5, e.g. goal 1200 and threshold 20000 ms give (1200 - 200) / 20 = 50. Below
		// 1000 ms it keeps its earlier value, which is 0 on a new scene.
		if (this.thresholds[this.stageIndex] > 999) {
			this.bonusStep = ((this.bonus - 200) / (this.thresholds[this.stageIndex] / 1000));
			this.bonusStep -= this.bonusStep % 5;
		}
	}

	/**
	 * Must run before showOverlay is set or drawOverlay is called, since both use overlaySprite
	 * without a null check.
	 */
	public final void createOverlay() {
		this.overlaySprite = new AnimatedSprite("0000", (byte) 27, (byte) 0,
				false, true);
	}

	public final int getProgress() {
		return this.progress;
	}

	/**
	 * Saves the combined score, passes levelIndex + 1 as the cup index and level, and writes the
	 * records; entering state 5 and a kind-2 win both call it.
	 */
	public void finishLevel() {
		((AppContext) this.canvas).setScore(this.baseScore + this.bonus, false);
		((AppContext) this.canvas).setCupIndex(this.levelIndex + 1, false);
		((AppContext) this.canvas).updateLevel(this.levelIndex + 1,
				this.stageIndex);
		((AppContext) this.canvas).saveRecords();
	}

	/**
	 * Stores the survival score and sends a game message with level -1 and kind 1.
	 */
	public final void failLevel() {
		((AppContext) this.canvas).setSurvivalScore(this.baseScore + this.bonus, false);
		((AppContext) this.canvas).sendGameMessage(this, -1, this.stageIndex,
				(byte) 1);
	}

	public abstract byte computeResult();

	/**
	 * Picks the next "cup" message from the kind and lastResult, then switches to screenName. The
	 * exception is a kind-1 win, which returns right after failLevel.
	 */
	private void showResult() {
		switch (this.kind) {
		case 0:
			this.canvas.sendMessage(Message.create("cup", new byte[][] { "ar"
					.getBytes() }));
			break;
		case 1:
			if (this.lastResult == 1) {
				failLevel();
				return;
			}
			this.canvas.sendMessage(Message.create("cup", new byte[][] { "srp"
					.getBytes() }));
			break;
		case 2:
			if (this.lastResult == 1) {
				finishLevel();
				// Unpaid builds go to "mm" once the next level index passes 2. Otherwise "rp"
				// follows while levels remain, and after the last level a paid build also moves
				// level 1 to the next stage unless stageIndex is 2.
				if ((!((AppContext) this.canvas).paidVersion)
						&& (this.levelIndex + 1 > 2)) {
					this.canvas.sendMessage(Message.create("cup", new byte[][] { "mm"
							.getBytes() }));
				} else if (this.levelIndex + 1 < AppContext.indexBytes.length) {
					((AppContext) this.canvas).sendMessage(new Message(
							2, "cup", "rp".getBytes(), null));
				} else {
					if ((((AppContext) this.canvas).paidVersion)
							&& (this.stageIndex != 2)) {
						((AppContext) this.canvas).updateLevel(1,
								this.stageIndex + 1);
					}
					((AppContext) this.canvas).saveRecords();
					AppContext.finished = true;
					this.canvas.sendMessage(Message.create("cup", new byte[][] { "rp"
							.getBytes() }));
				}
			} else {
				this.canvas.sendMessage(Message.create("cup", new byte[][] { "mm"
						.getBytes() }));
			}
			break;
		}
		this.canvas.switchTo(this.screenName);
	}

	/**
	 * If the screen resumes during play, the scene pauses itself at once by sending itself the
	 * pause message.
	 */
	public final void startPlaying() {
		super.startPlaying();
		if (this.state == 9) {
			onMessage(-7, "40");
		}
	}

	/**
	 * The countdown stops only in play (state 9), but music stops in every state.
	 */
	public void finishTimer() {
		if ((this.state != 4) && (this.countdown != null) && (this.state == 9)) {
			this.countdown.stop();
		}
		AppContext.stopMusic();
	}

	public final void onPause() {
	}

	/**
	 * Restarts the countdown and the level tone after a pause, but does nothing on the
	 * instructions screen (state 4).
	 */
	public void playMidi() {
		if (this.state != 4) {
			if ((this.countdown != null) && (this.state == 9)) {
				this.countdown.start();
			}
			try {
				AppContext.playTone(
						this.midiFiles[this.midiIndex[this.levelIndex]], -1);
			} catch (Exception ex) {
			}
		}
	}

	public final boolean isTimerRunning() {
		return (!this.paused) && (this.state == 9);
	}

	/**
	 * Rounds toward zero to a multiple of 5, e.g. 23 adds 20 and -23 adds -20, because Java's
	 * remainder keeps the sign of the amount.
	 */
	public final void addScore(int amount) {
		this.bonus += amount - amount % 5;
	}

	/**
	 * Stores the state and runs its one-time entry work; the per-frame work for each state lives
	 * in updateState.
	 */
	private void setState(byte state) {
		this.state = state;
		switch (state) {
		case 3:
			// The drop sprite starts centred horizontally, and updateState moves it down 18 pixels
			// per frame while it falls.
			this.dropSprite = new AnimatedSprite("0052", (byte) 1, (byte) 1,
					false);
			this.dropSprite.posX = ((this.canvas.getWidth() - this.dropSprite
					.getWidth()) / 2);
			this.dropHeight = 18;
			break;
		case 4:
			AppContext.resetSlide();
			// The arrow box is put just to the right of the layout box, with the same top and height
			// and a width of 2.
			int[] arrowArea = {
					this.layout[0] + this.layout[2] + 2,
					this.layout[1], 2, this.layout[3] };
			this.panel.showTextWithTip(
					((AppContext) this.canvas).getLocalizedText("GP"
							+ this.levelIndex), this.layout,
					arrowArea, (byte) 2, (byte) 3, true, 40,
					this.arrowTip);
			break;
		case 16:
			transition(null, null);
			// The menu box is 130 pixels wide and centred, with a height of two rows of
			// bannerRect[1] + 3 placed around the middle of the screen.
			int yPos = this.canvas.getHeight() / 2;
			int xPos = (this.canvas.getWidth() - 130) / 2;
			int[] box = { xPos, yPos - AppContext.bannerRect[1]
					- 3, 130,
					(AppContext.bannerRect[1] + 3) * 2 };
			AppContext.resetSlide();
			this.panel.showSimpleList(this.messages, box, new int[] { box[2],
					AppContext.bannerRect[1] }, AppContext.tabRect, (byte) 1,
					(byte) 0);
			break;
		case 5:
			// State 5 saves the level at once; updateState and paintScene do nothing for it.
			finishLevel();
			this.stateStartTime = System.currentTimeMillis();
			break;
		case 6:
			this.actor.play((byte) 12, (byte) 0, (byte) 1);
			// Centres the actor assuming a 34-pixel sprite, and the pointer starts at the actor's
			// position.
			this.actor.posX = ((this.canvas.getWidth() - 34) / 2);
			this.actor.posY = ((this.canvas.getHeight() - 34) / 2);
			this.pointer.play((byte) 41, (byte) 0, (byte) 1);
			this.pointer.posX = this.actor.getPosition()[0];
			this.pointer.posY = this.actor.getPosition()[1];
			break;
		case 7:
			this.actor.play((byte) 13, (byte) 0, (byte) 1);
			this.actor.posX = ((this.canvas.getWidth() - 34) / 2);
			this.actor.posY = ((this.canvas.getHeight() - 34) / 2);
			this.pointer.play((byte) 41, (byte) 0, (byte) 1);
			this.pointer.posX = this.actor.getPosition()[0];
			this.pointer.posY = this.actor.getPosition()[1];
			// State 7 overlays midiFiles[1] and starts the 2-second wait that leads to play.
			playSound(this.midiFiles[1], true);
			this.stateStartTime = System.currentTimeMillis();
			break;
		case 8:
			break;
		// Entering play starts the music and the countdown; if a pause arrived first, finishTimer
		// stops them again.
		case 9:
			((AppContext) this.canvas).sendTertiary(this);
			playMusic(this.midiFiles[this.midiIndex[this.levelIndex]]);
			if (this.countdown != null) {
				this.countdown.start();
			}
			if (this.paused) {
				finishTimer();
			}
			break;
		// On a win the bonus is copied to the canvas and a 3-second timer starts before
		// showResult.
		case 10:
			AppContext.resetAudio(true);
			playSound(this.midiFiles[4], true);
			this.actor.play((byte) 10, (byte) 0, (byte) 1);
			this.actor.posX = ((this.canvas.getWidth() - this.actor.getWidth()) / 2);
			this.actor.posY = ((this.canvas.getHeight() - this.actor
					.getHeight()) / 2);
			this.pointer.play((byte) 41, (byte) 0, (byte) 1);
			this.pointer.posX = (this.canvas.getWidth() / 2 - 25);
			this.pointer.posY = this.actor.getPosition()[1];
			this.stateStartTime = System.currentTimeMillis();
			((AppContext) this.canvas).lastBonus = this.bonus;
			transition(null, null);
			break;
		// On a loss the countdown stops and one life is taken, never going below 0 here, before a
		// 3-second wait.
		case 11:
			AppContext.resetAudio(true);
			playSound(this.midiFiles[5], true);
			if (this.countdown != null) {
				this.countdown.stop();
			}
			if (this.lives > 0) {
				this.lives = ((byte) (this.lives - 1));
			}
			this.actor.play((byte) 11, (byte) 0, (byte) 1);
			this.actor.posX = ((this.canvas.getWidth() - this.actor.getWidth()) / 2);
			this.actor.posY = ((this.canvas.getHeight() - this.actor
					.getHeight()) / 2);
			this.stateStartTime = System.currentTimeMillis();
			transition(null, null);
			break;
		}
	}

	private void playMusic(String file) {
		// Does nothing when sound is off.
		if (AppContext.soundEnabled) {
			AppContext.resetAudio(false);
			AppContext.stopMusic();
			AppContext.playMusic(file, true);
			AppContext.playTone(file, -1);
		}
	}

	/**
	 * Time of the last accepted playSound call; setting it to 0, as state 6 does, lets the next
	 * call through the 600 ms gate.
	 */
	public long lastSoundTime = 0L;
	private String currentSound = null;

	/**
	 * A call is accepted if it overlays a file other than the current one, or if more than 600 ms
	 * have passed; the track is reloaded only when the file changes. For example, the same file
	 * again within 600 ms is dropped.
	 */
	public final void playSound(String file, boolean overlay) {
		if (AppContext.soundEnabled) {
			if (((overlay) && (!file.equals(this.currentSound)))
					|| (System.currentTimeMillis() - this.lastSoundTime > 600L)) {
				this.lastSoundTime = System.currentTimeMillis();
				if (!file.equals(this.currentSound)) {
					AppContext.releaseTrack(this.currentSound);
					this.currentSound = file;
					AppContext.playMusic(file, false);
				}
				AppContext.playTone(file, 1);
			}
		}
	}

	public final void startCountdown(long millis) {
		// Only whole seconds count, e.g. 2500 ms at frameRate 20 gives 2 * 20 = 40 ticks; a
		// non-positive duration leaves countdown as it was.
		final int ticks = (int) (millis / 1000L) * AppContext.frameRate;
		if (millis > 0L) {
			this.countdown = new Countdown() {
				private int remaining = 0;
				private boolean running = false;

				{
					this.remaining = ticks;
				}

				public final void start() {
					this.running = true;
				}

				public final void stop() {
					this.running = false;
				}

				public final void tick() {
					// Counting stops at zero, so addTicks after expiry counts up from 0.
					if ((this.running) && (this.remaining > 0)) {
						this.remaining -= 1;
					}
				}

				public final void addTicks(int t) {
					this.remaining += t;
				}

				public final int getSeconds() {
					// Rounding up means a partly used second still reads as a full one, so the
					// display only reaches 0 when no ticks are left; e.g. with 10 ticks per second,
					// 15 ticks read as 2.
					return (this.remaining + AppContext.frameRate - 1)
							/ AppContext.frameRate;
				}
			};
		}
	}

	/**
	 * Gives the level its table rows; GameLevel reads its own setup instead.
	 */
	protected void setupLevel(int[][] stages) {
	}

	/**
	 * Adds seconds to the countdown.
	 */
	public final void addTime(int seconds) {
		// Does nothing when the stage has no countdown.
		if (this.countdown != null) {
			this.countdown.addTicks(seconds * AppContext.frameRate);
		}
	}

	/**
	 * Draws the key-prompt sprite at (x, y).
	 */
	public final void paintBubble(Graphics g, int x, int y) {
		setPosition(x, y);
		paintSprite(g);
	}

	public final void takeDamage(int damage) {
		// Health stops at 0 but has no upper limit, while the bars scale it against 100.
		this.health -= damage;
		if (this.health < 0) {
			this.health = 0;
		}
	}

	public final void drawHealthBar(Graphics g, int x, int y) {
		g.setColor(0);
		g.fillRect(x, y, this.barSize[0], this.barSize[1]);
		g.setColor(16711680);
		// The red fill width scales with health, e.g. health 50 fills 20 of the 40 pixels.
		g.fillRect(x, y, this.barSize[0] * this.health / 100, this.barSize[1]);
	}

	public final void drawVerticalHealthBar(Graphics g, int x, int y) {
		g.setColor(0);
		g.fillRect(x, y, this.vBarSize[0], this.vBarSize[1]);
		g.setColor(8190976);
		// The green fill is anchored at the bottom, so y moves down by the missing part; e.g.
		// health 25 shifts it 30 pixels and fills 10.
		y += this.vBarSize[1] - this.vBarSize[1] * this.health / 100;
		g.fillRect(x, y, this.vBarSize[0], this.vBarSize[1] * this.health / 100);
	}

	/**
	 * 39 means no key pose is held; any other value is the ready sequence to replay when the key
	 * is released.
	 */
	private byte animState = 39;

	/**
	 * Ignored while a key pose is held, and does not restart a sequence that is already playing.
	 */
	public final void setAnimation(byte index) {
		if ((this.animState == 39) && (this.sprite.sequence != index)) {
			this.sprite.play(index, (byte) 0, (byte) 0);
		}
	}

	public final void setPosition(int x, int y) {
		this.sprite.posX = x;
		this.sprite.posY = y;
	}

	public final void paintSprite(Graphics g) {
		this.sprite.draw(g);
	}

	private int idleCount = 0;

	public final void updateState() {
		// Nothing advances while paused.
		if (!this.paused) {
			switch (this.state) {
			case 3:
				// While sequence 1 plays, the sprite falls. Once its centre passes mid-screen,
				// sequence 0 plays once, then sequence 1 resumes until the sprite passes the
				// bottom edge and state 4 begins.
				if ((!this.dropped)
						&& (this.dropSprite.getPosition()[1]
								+ this.dropSprite.getHeight() / 2 > this.canvas
								.getHeight() / 2)) {
					this.dropSprite.play((byte) 0, (byte) 0, (byte) 1);
					this.dropped = true;
				} else if (this.dropSprite.getPosition()[1] > this.canvas
						.getHeight()) {
					setState((byte) 4);
				} else if (this.dropSprite.sequence == 1) {
					this.dropSprite.posY = this.dropSprite.getPosition()[1]
							+ this.dropHeight;
					return;
				}
				if (this.dropSprite.sequence == 0) {
					if (this.dropSprite.animDone) {
						this.dropSprite
								.play((byte) 1, (byte) 0, (byte) 1);
					}
					this.dropSprite.update();
				}
				break;
			case 4:
				break;
			case 5:
				break;
			case 6:
				// A step sound plays on frames 2, 6, 10 and 14 when their timer is 0; clearing
				// lastSoundTime first keeps playSound's 600 ms gate from dropping it.
				if (((this.actor.frame == 2)
						|| (this.actor.frame == 6)
						|| (this.actor.frame == 10) || (this.actor.frame == 14))
						&& (this.actor.frameTimer == 0)) {
					this.lastSoundTime = 0L;
					playSound("02.wav", false);
				}
				transition(null, "3");
				if (this.actor.animDone) {
					setState((byte) 7);
					return;
				}
				this.actor.update();
				onUpdate();
				break;
			case 7:
				this.actor.update();
				if (this.actor.frame > -1) {
					this.pointer.update();
				}
				// After 2 seconds play begins.
				if (System.currentTimeMillis() - this.stateStartTime > 2000L) {
					setState((byte) 9);
				}
				onUpdate();
				break;
			case 8:
				// The bars grow 60 pixels per frame to half the height, then reverse, and play
				// starts when they drop below 0.
				this.bounceY += 60 * this.bounceDir;
				if (this.bounceY >= this.canvas.getHeight() / 2) {
					this.bounceDir *= -1;
				} else if (this.bounceY < 0) {
					this.bounceY = 0;
					this.bounceDir = 1;
					setState((byte) 9);
				}
				break;
			case 9:
				if (this.countdown != null) {
					this.countdown.tick();
				}
				this.sprite.update();
				if (this.showOverlay) {
					this.overlaySprite.update();
				}
				if (this.kind != 0) {
					updateBonus();
				}
				checkResult();
				break;
			case 10:
				this.actor.update();
				if (this.actor.frame > 5) {
					this.pointer.update();
				}
				if (System.currentTimeMillis() - this.stateStartTime > 3000L) {
					// For kind 2 the result waits while cupIndex is at or past the end of
					// indexBytes.
					if (this.kind == 2) {
						if (AppContext.cupIndex < AppContext.indexBytes.length) {
							showResult();
						}
					} else {
						showResult();
					}
				}
				onUpdate();
				break;
			case 11:
				this.actor.update();
				if (this.actor.frame > 5) {
					this.pointer.update();
				}
				if (System.currentTimeMillis() - this.stateStartTime > 3000L) {
					// On a loss, kind 1 and unpaid builds report at once; paid builds of other
					// kinds open the two-item menu (state 16).
					if (this.kind == 1) {
						showResult();
					} else if (!((AppContext) this.canvas).paidVersion) {
						showResult();
					} else {
						setState((byte) 16);
					}
				}
				break;
			}
		}
	}

	public abstract void onUpdate();

	/**
	 * Acts only when the displayed second changes; e.g. with a 20 s threshold and a step of 50,
	 * each second shown below 20 takes 50 off.
	 */
	private void updateBonus() {
		if (this.countdown != null) {
			int seconds = this.countdown.getSeconds();
			if (this.lastSeconds != seconds) {
				this.lastSeconds = seconds;
				// Thresholds are stored in milliseconds, so they are divided back to seconds to
				// compare with the countdown.
				if (this.lastSeconds < this.thresholds[this.stageIndex] / 1000) {
					this.bonus -= this.bonusStep;
				}
			}
		}
	}

	/**
	 * computeResult returns 0 to continue, 1 for a win and -1 for a loss. An expired timed
	 * countdown forces -1, even over a win.
	 */
	private void checkResult() {
		byte result = computeResult();
		this.lastResult = result;
		if ((this.timeLimited) && (this.countdown != null)
				&& (this.countdown.getSeconds() == 0)) {
			result = -1;
		}
		if (result == 0) {
			// idleCount counts down but never goes below 0.
			if (this.idleCount > 0) {
				this.idleCount -= 1;
			}
			onUpdate();
		} else if (result == -1) {
			this.lives = ((byte) (this.lives - 1));
			setState((byte) 11);
		} else if (result == 1) {
			setState((byte) 10);
		}
	}

	/**
	 * Draws the background first, then the layer for the current state, then the pause panel on
	 * top, and the soft-key labels last.
	 */
	public final void paintScene(Graphics g) {
		paintBackground(g);
		switch (this.state) {
		case 3:
			this.dropSprite.draw(g);
			break;
		case 16:
			this.panel.paint(g, false);
			break;
		case 4:
			this.panel.paint(g, true);
			break;
		case 9:
			if (this.countdown != null) {
				drawTimeAt(g, this.canvas.getWidth() / 2, 0);
			}
			if (this.kind != 0) {
				drawBonus(g);
			}
			break;
		case 6:
		case 7:
			this.actor.draw(g);
			this.pointer.draw(g);
			break;
		case 10:
			// Levels 3 and 7 do not draw the win animation.
			if ((this.levelIndex != 3) && (this.levelIndex != 7)) {
				this.actor.draw(g);
				this.pointer.draw(g);
			}
			break;
		case 11:
			this.actor.draw(g);
			break;

		case 5:
			break;
		case 8:
			// Draws white bars of height bounceY from the top and from the bottom edge.
			g.setColor(16777215);
			g.fillRect(0, 0, this.canvas.getWidth(), this.bounceY);
			g.fillRect(0, this.canvas.getHeight() - this.bounceY, this.canvas
					.getWidth(), this.bounceY);
			break;
		}
		if (this.paused) {
			this.panel.paint(g, true);
		}
		((AppContext) this.canvas).drawLabels(g, this.leftLabel, this.rightLabel);
	}

	public abstract void paintBackground(Graphics g);

	private void drawBonus(Graphics g) {
		this.font.drawText(g, "+" + String.valueOf(this.bonus), 0, 0);
	}

	/**
	 * Sequence 14 is drawn left of x by half its width plus 12, and the seconds follow right after
	 * it, 5 pixels lower.
	 */
	private void drawTimeAt(Graphics g, int x, int y) {
		this.numberSprite.play((byte) 14, (byte) 0, (byte) 2);
		x -= this.numberSprite.getWidth() / 2 + 12;
		this.numberSprite.posX = x;
		this.numberSprite.posY = y;
		this.numberSprite.draw(g);
		drawNumber(g, this.countdown.getSeconds(), x
				+ this.numberSprite.getWidth(), y + 5);
	}

	public final void drawNumber(Graphics g, int number, int x, int y) {
		String numAsString = number + "";
		// Draws the digits left to right, moving x on by the current frame's width after each one.
		for (int i = 0; i < numAsString.length(); i++) {
			char c = numAsString.charAt(i);
			// digit frames are indexed by character code minus 33
			this.numberSprite.play((byte) (c - 33), (byte) 0, (byte) 2);
			this.numberSprite.posX = x;
			this.numberSprite.posY = y;
			this.numberSprite.draw(g);
			x += this.numberSprite.getWidth();
		}
	}

	/**
	 * Sequence 25 is centred vertically within height h, and the number is drawn right after it at
	 * the same y.
	 */
	public final void drawLabel(Graphics g, int number, int x, int y, int h) {
		this.numberSprite.play((byte) 25, (byte) 0, (byte) 2);
		y += (h - this.numberSprite.getHeight()) / 2;
		this.numberSprite.posX = x;
		this.numberSprite.posY = y;
		this.numberSprite.draw(g);
		drawNumber(g, number, x + this.numberSprite.getWidth(), y);
	}

	/**
	 * Key repeat goes to the panel only outside active play.
	 */
	public void handlePress(int[] info) {
		if (!isTimerRunning()) {
			AppContext.repeatHeldKey(info, this.panel);
		}
	}

	public void handleRelease(int[] info) {
		// During play, releasing a key returns the sprite from its key pose.
		if (isTimerRunning()) {
			resetSpecial(info);
		} else {
			AppContext.resetKeyRepeat(info);
		}
	}

	public void handleKey(int[] info) {
		if (!this.paused) {
			// On both panels, keys -1 and -2 move the cursor and -5 confirms; during play every
			// key goes to handleSpecialKey.
			if (this.state == 4) {
				if ((info[0] == -1) || (info[0] == -2)) {
					this.panel.moveCursor(info);
				} else if (info[0] == -5) {
					setState((byte) 6);
				}
			} else if (this.state == 9) {
				handleSpecialKey(info);
			} else if (this.state == 16) {
				if ((info[0] == -1) || (info[0] == -2)) {
					this.panel.moveCursor(info);
				} else if (info[0] == -5) {
					// Cursor 0 sends the same level, stage and kind back to the canvas; any other
					// choice reports the result.
					if (this.panel.cursor == 0) {
						((AppContext) this.canvas).sendGameMessage(this,
								this.levelIndex, this.stageIndex, this.kind);
					} else {
						showResult();
					}
				}
			}
		}
	}

	/**
	 * Id -7 carries "40" to pause, "0" to resume and "3" to start the bar effect; id -6 with "1"
	 * ends a paused scene through showResult.
	 */
	public void onMessage(int id, String message) {
		if (id == -6) {
			if ("1".equals(message)) {
				if (this.paused) {
					this.paused = false;
					showResult();
				}
			}
		} else if (id == -7) {
			if ("40".equals(message)) {
				finishTimer();
				this.paused = true;
				this.panel.showText(this.pauseText, AppContext.mainRect,
						AppContext.tabRect, (byte) 2, (byte) 0, true);
				((AppContext) this.canvas).sendPrimary(this);
			} else if ("0".equals(message)) {
				if (this.paused) {
					this.paused = false;
					// Resuming on the instructions screen skips sendTertiary and the panel reset,
					// so the instructions panel stays as it is.
					if (this.state != 4) {
						((AppContext) this.canvas).sendTertiary(this);
						this.panel.reset();
					}
					playMidi();
				}
			} else if ("3".equals(message)) {
				transition(null, null);
				setState((byte) 8);
			}
		}
	}

	/**
	 * Each key from -5 to -1 moves one ready sequence to its pressed one (37 to 38, 33 to 34, 31
	 * to 32, 35 to 36, 29 to 30) and saves the ready one in animState; in any other sequence the
	 * key is ignored.
	 */
	private void handleSpecialKey(int[] info) {
		switch (info[0]) {
		case -5:
			if (this.sprite.sequence == 37) {
				this.animState = this.sprite.sequence;
				this.sprite.play((byte) 38, (byte) 0, (byte) 2);
			}
			break;
		case -4:
			if (this.sprite.sequence == 33) {
				this.animState = this.sprite.sequence;
				this.sprite.play((byte) 34, (byte) 0, (byte) 2);
			}
			break;
		case -3:
			if (this.sprite.sequence == 31) {
				this.animState = this.sprite.sequence;
				this.sprite.play((byte) 32, (byte) 0, (byte) 2);
			}
			break;
		case -2:
			if (this.sprite.sequence == 35) {
				this.animState = this.sprite.sequence;
				this.sprite.play((byte) 36, (byte) 0, (byte) 2);
			}
			break;
		case -1:
			if (this.sprite.sequence == 29) {
				this.animState = this.sprite.sequence;
				this.sprite.play((byte) 30, (byte) 0, (byte) 2);
			}
			break;
		}
	}

	/**
	 * Replays the saved ready sequence and sets animState back to 39, which lets setAnimation work
	 * again.
	 */
	private void resetSpecial(int[] info) {
		if (this.animState != 39) {
			this.sprite.play(this.animState, (byte) 1, (byte) 0);
			this.animState = 39;
		}
	}

	/**
	 * Releases the sprites, text and tables and nulls their fields, so no drawing or update method
	 * may run after it.
	 */
	public void dispose() {
		AppContext.stopMusic();
		AppContext.disposeObject(this.messages);
		this.messages = null;
		this.pauseText = null;
		if (this.panel != null) {
			this.panel.reset();
			this.panel = null;
		}
		this.font = null;
		AppContext.disposeObject(this.sprite, (byte) 1);
		this.sprite = null;
		AppContext.disposeObject(this.overlaySprite, (byte) 1);
		this.overlaySprite = null;
		AppContext.disposeObject(this.actor, (byte) 1);
		this.actor = null;
		AppContext.disposeObject(this.numberSprite, (byte) 1);
		this.numberSprite = null;
		AppContext.disposeObject(this.pointer, (byte) 1);
		this.pointer = null;
		AppContext.disposeObject(this.dropSprite, (byte) 1);
		this.dropSprite = null;
		this.durations = null;
		this.goals = null;
		this.thresholds = null;
		this.layout = null;
		this.arrowTip = null;
		this.countdown = null;
		AnimatedSprite.releaseAll();
		transition(null, null);
		System.gc();
	}

	/**
	 * Needs createOverlay to have run first.
	 */
	public final void drawOverlay(Graphics g, int x, int y) {
		this.overlaySprite.posX = x;
		this.overlaySprite.posY = y;
		this.overlaySprite.draw(g);
	}
}
