/*
 * Builds a TiledLayer from an image and a grid indexed cells[row][col], then draws it. With
 * nonzero speed, draw paints the layer at offset and again one layer width to the side, so two
 * copies cover the strip. scroll moves offset and wraps it. If loading fails the exception is
 * swallowed and layer stays null.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class ScrollingBackground {
   private Image image = null;
   private TiledLayer layer = null;
   public int speed = 0;
   private int offset = 0;
   private int[][] cells = null;

   public ScrollingBackground(AppContext ctx, BaseScreen screen, String imageName, int tileWidth, int tileHeight, int[][] cellData) {
      this.cells = cellData;

      try {
         this.image = ctx.loadImage(imageName);
         // Column count comes from row 0 and row count from the number of rows.
         this.layer = new TiledLayer(this.cells[0].length, this.cells.length, this.image, tileWidth, tileHeight);

         for(int row = 0; row < this.cells.length; ++row) {
            for(int col = 0; col < this.cells[row].length; ++col) {
               this.layer.setCell(col, row, this.cells[row][col]);
            }
         }

      } catch (Exception e) {

      }
   }

   public final void draw(Graphics graphics) {
      if(this.speed != 0) {
         // Speed is nonzero here. With width 240 and offset 40, a negative speed puts the second
         // copy at 280 and a positive one at -200.
         this.layer.setPosition(this.offset, this.layer.getY());
         this.layer.paint(graphics);
         if(this.speed < 0) {
            this.layer.setPosition(this.layer.getX() + this.layer.getWidth(), this.layer.getY());
         } else {
            this.layer.setPosition(this.layer.getX() - this.layer.getWidth(), this.layer.getY());
         }
      }

      // When speed is 0 only this paint runs, at whatever position setPosition2 last set.
      this.layer.paint(graphics);
   }

   /**
    * Wraps at either end. For example, with width 240 and speed 4 the offset runs 0, 4, …, 236,
    * then back to 0; with speed -4 it runs 0, -4, …, -236, then back to 0.
    */
   public final void scroll() {
      this.offset += this.speed;
      if(this.offset >= this.layer.getWidth() || this.offset <= -this.layer.getWidth()) {
         this.offset = 0;
      }

   }

   public final void setPosition2(int x, int y) {
      this.layer.setPosition(x, y);
   }

   public final int getX2() {
      return this.layer.getX();
   }

   public final int getY2() {
      return this.layer.getY();
   }

   public final int getWidth2() {
      return this.layer.getWidth();
   }

   public final int getHeight2() {
      return this.layer.getHeight();
   }

   /**
    * Hands the cell array to AppContext.disposeObject. The object must not be drawn afterwards.
    */
   public final void dispose() {
      AppContext.disposeObject(this.cells);
      this.cells = null;
      this.layer = null;
      this.image = null;
   }
}
