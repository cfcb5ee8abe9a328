package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the billing service, which cannot be had here. It is not the real service: it
 * keeps no connection and always answers unpaid, so the game runs as the free build (trial screen,
 * three cup games). Nothing in the shipped program makes it paid; only test code may.
 */
public final class GameSession {
   private boolean active = false;

   public GameSession() {
   }

   public final void init(MIDlet midlet, Canvas canvas, Object listener) {
   }

   /**
    * Whether a paid session is running.
    */
   public final boolean isActive() {
      return this.active;
   }

   public final void stop() {
      this.active = false;
   }
}
