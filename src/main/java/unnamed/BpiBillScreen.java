/*
 * Shows a prompt for a bonus-point purchase and acts on the soft key chosen. enter() reads the
 * bonus point count, picks localized text BP1 (count above zero) or BP2, puts the count in place
 * of "(x)" and shows it in the shared text panel. It also picks the soft keys to offer. paintScene
 * draws colour bands, the status bar, the panel, the sprite and those labels, so enter must run
 * first. onMessage spends a point, declines or takes the "8" path. Each of these sends a "cup"
 * message and calls switchTo. The static session must be created by start before isSessionActive
 * or a decline.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * 账单确认屏幕。
 * <p>显示剩余次数的提示文本，确认后扣减一次并返回上一个屏幕。</p>
 */
public final class BpiBillScreen
    extends BaseScreen {
   private AnimatedSprite sprite = null;
   private TextPanel messagePanel = null;
   private FontRenderer renderer;
   private BitmapFont statusBar;
   private int pendingCount;
   private String message = "";
   private int[] barHeights = null;
   private int[] barColors = null;
   /**
    * Shared by every instance and created only by start(); the KEY_NO branch and isSessionActive
    * both dereference it.
    */
   private static GameSession session = null;

   public BpiBillScreen(AppCanvas ctx) {
      super("BpiBill", null, null, ctx);
   }

   public final void dispose() {
      // The panel belongs to the canvas (taken from AppContext.screen in enter), so resetting it
      // here affects that shared object; enter must have run or this field is still null.
      this.messagePanel.reset();
      this.barHeights = null;
      this.barColors = null;
   }

   public final void enter() {
      // Six colours, one for each band built in paintScene; the two arrays are read by the same
      // index.
      this.barColors = new int[]{14449, 14477, 1857677, 1864106, 3769012, 3303063};
      this.renderer = ((AppContext)super.canvas).getRenderer();
      // Captured once here so paintScene shows the same soft-key labels as the dialog chosen
      // below.
      this.pendingCount = ((AppContext)super.canvas).getBonusPoints();
      this.sprite = new AnimatedSprite("0050", (byte)14, (byte)1, false, true);
      this.sprite.posX = (((AppContext)super.canvas).getWidth() - this.sprite.getWidth()) / 2;
      this.sprite.posY = AppContext.mainRect[1];
      // progress climbs 25, 50, 75, 100 as each loading step of enter completes.
      super.progress = 25;
      int count = ((AppContext)super.canvas).getBonusPoints();
      super.progress = 50;
      AppContext.labelSprite = new AnimatedSprite("0050", (byte)0, (byte)1, false, true);
      // A count of 3 gives BP1 with yes/no keys; 0 or a negative count gives BP2 with "8"/no keys.
      if(count > 0) {
         this.message = ((AppContext)super.canvas).getLocalizedText("BP1");
         this.transition(AppContext.KEY_YES, AppContext.KEY_NO);
      } else {
         this.message = ((AppContext)super.canvas).getLocalizedText("BP2");
         this.transition("8", AppContext.KEY_NO);
      }

      // The placeholder "(x)" and the count as text are passed to format, e.g. count 2 supplies
      // "2".
      this.message = super.canvas.format(this.message, "(x)", String.valueOf(count));
      this.messagePanel = ((AppContext)super.canvas).screen;
      this.messagePanel.showText(this.message, AppContext.mainRect, AppContext.tabRect, (byte)1, (byte)2, true);
      super.progress = 75;
      this.statusBar = ((AppContext)super.canvas).loadSpriteSimple("0003");
      // Anchors the status bar to the bottom edge: y is screen height minus the bar's own height.
      this.statusBar.setPosition(0, ((AppContext)super.canvas).getHeight() - this.statusBar.height);
      super.progress = 100;
   }

   public final void onPause() {
   }

   public final void paintScene(Graphics graphics) {
      int width = this.statusBar.width;
      // Rebuilt every frame because dispose() nulls it. For a width of 150 this gives 10, 20, 20,
      // 30, 20 and 150 pixels of height, stacked top to bottom.
      this.barHeights = new int[]{width * 1 / 15, width * 2 / 15, width * 2 / 15, width * 3 / 15, width * 2 / 15, width};
      int y = 0;

      // Bands stack downward from y = 0, each filling the full canvas width; the last band is as
      // tall as the bar is wide.
      for(int i = 0; i < this.barHeights.length; ++i) {
         graphics.setColor(this.barColors[i]);
         graphics.fillRect(0, y, super.canvas.getWidth(), this.barHeights[i]);
         y += this.barHeights[i];
      }

      // Later draws cover earlier ones, so the bands sit behind the status bar, panel, sprite and
      // labels.
      this.statusBar.draw(graphics);
      this.messagePanel.paint(graphics, true);
      this.sprite.draw(graphics);
      if(this.pendingCount > 0) {
         ((AppContext)super.canvas).drawLabels(graphics, AppContext.KEY_YES, AppContext.KEY_NO);
      } else {
         ((AppContext)super.canvas).drawLabels(graphics, "8", AppContext.KEY_NO);
      }

   }

   public final void handleKey(int[] states) {
   }

   public final void handlePress(int[] states) {
   }

   public final void handleRelease(int[] states) {
   }

   public final void onMessage(int code, String command) {
      if(AppContext.KEY_YES.equals(command)) {
         ((AppContext)super.canvas).setBonusPoints(((AppContext)super.canvas).getBonusPoints() - 1);
         ((AppContext)super.canvas).resetProgress();
         ((AppContext)super.canvas).setLevel(0, true);
         // Type 2 message with command "cup" and the bytes of "sl" as payload.
         super.canvas.sendMessage(new Message(2, "cup", "sl".getBytes(), (String[]) null));
         super.canvas.switchTo(super.screenName);
         this.transition((String)null, (String)null);
      } else if(AppContext.KEY_NO.equals(command)) {
         super.canvas.sendMessage(Message.create("cup", new byte[][]{"mm".getBytes()}));
         super.canvas.switchTo(super.screenName);
         // Requires start() to have been called, since session is otherwise null.
         session.stop();
         this.transition((String)null, (String)null);
      } else if("8".equals(command)) {
         super.canvas.sendMessage(Message.create("cup", new byte[][]{"mm".getBytes()}));
         super.canvas.switchTo(super.screenName);
      }

      // Runs after every command, including ones that match no branch.
      AppContext.labelSprite = new AnimatedSprite("0000", (byte)0, (byte)1, false, true);
   }

   public final void onMessage(Message message) {
   }

   /**
    * Only the first call creates and initializes the session; later calls ignore their arguments.
    */
   public static final void start(MIDlet midlet, Canvas canvas) {
      if(session == null) {
         session = new GameSession();
         session.init(midlet, canvas, null);
      }

   }

   /**
    * Needs start() to have run first, or session is still null here.
    */
   public static final boolean isSessionActive() {
      return session.isActive();
   }
}
