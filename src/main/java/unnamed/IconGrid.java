/*
 * Shows a grid of 96 icons cut from the shared smile sheet and lets the user pick one with the
 * pointer or the game keys. onContentSize sets the column and row counts from the available width,
 * and setBounds, handlePointer and handleKey use them to turn the selection index into a cell
 * rectangle passed to propagateRegion. The selection lives in the static selectedIndex, so every
 * grid shares it and it is kept between showings. A pick fires pickCommand through the listener.
 * paint draws only the rows that meet the clip and loads the sheet on demand.
 */
package unnamed;

import com.belvivik.app.Application;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IconGrid extends Widget {
   private int columns;
   private int rows;
   /**
    * Index from 0 to 95, counted row by row across the grid's own columns, not the sheet's.
    */
   public static int selectedIndex;
   public Command2 pickCommand;
   private int gap = 4;

   public IconGrid() {
      super.background = Skin.solid(0xffffff);
      if(SkinFactory.largeScreen) {
         this.gap = 4;
      }

      // Half a gap of padding on each side leaves room for the selection frame, which paint draws
      // gap/2 outside each cell.
      super.background.setPadding(this.gap / 2, this.gap / 2, this.gap / 2, this.gap / 2);
      super.widthSpec = 16777215;
   }

   // Lays out 96 icons in as many columns as fit into the given width.
   public final void onContentSize(int availableWidth, int availableHeight) {
      // Cells are 24 px, or 48 px with scaled graphics.
      int cellSize = 24 * (Application.scaleGraphicsSetting?2:1);
      // For example, width 240 with 24 px cells and a gap of 4 gives 240/28 = 8 columns, and 96/8
      // = 12 rows.
      this.columns = availableWidth / (cellSize + this.gap);
      this.rows = 96 / this.columns;
      if(96 % this.columns != 0) {
         ++this.rows;
      }

      // There is no trailing gap: 8 columns of 24 px with a gap of 4 give 8*24 + 7*4 = 220.
      super.contentWidth = cellSize * this.columns + (this.columns - 1) * this.gap;
      super.contentHeight = cellSize * this.rows + (this.rows - 1) * this.gap;
   }

   public final void setBounds(int x, int y, int width, int height) {
      super.setBounds(x, y, width, height);
      int cellSize = 24 * (Application.scaleGraphicsSetting?2:1);
      // The rectangle is in content coordinates and relies on columns set by an earlier
      // onContentSize.
      super.propagateRegion(selectedIndex % this.columns * (cellSize + this.gap), selectedIndex / this.columns * (cellSize + this.gap), cellSize, cellSize);
   }

   public final boolean handlePointer(int type, int x, int y) {
      // Only pointer type 3 is handled. A tap on the selected icon fires pickCommand, and a tap on
      // any other icon only selects it.
      if(type == 3) {
         int cellSize = 24 * (Application.scaleGraphicsSetting?2:1);
         // x and y are treated as relative to the grid content, and a tap on a gap counts toward
         // the cell to its left or above it. For example, x 60 and y 30 with 28 px steps give
         // column 2, row 1, which is index 10 with 8 columns.
         int column = x / (cellSize + this.gap);
         int row = y / (cellSize + this.gap);
         int index = row * this.columns + column;
         // Taps outside the grid are rejected, including taps on the empty tail of the last row.
         if(index >= 0 && column >= 0 && row >= 0 && column < this.columns && row < this.rows && index < 96) {
            if(index == selectedIndex) {
               if(super.listener != null && this.pickCommand != null) {
                  super.listener.handleEvent(null, this.pickCommand.id, this.pickCommand.getArgs());
               }

               return true;
            } else {
               selectedIndex = index;
               super.propagateRegion(selectedIndex % this.columns * (cellSize + this.gap), selectedIndex / this.columns * (cellSize + this.gap), cellSize, cellSize);
               super.invalidate();
               return true;
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   public final boolean handleKey(int type, int key) {
      // Only key types 0 and 2 are handled; any other type is passed on.
      if(type != 0 && type != 2) {
         return false;
      } else {
         byte dx = 0;
         byte dy = 0;
         if(key == RenderCanvas.gameLeft) {
            dx = -1;
         } else if(key == RenderCanvas.gameRight) {
            dx = 1;
         } else if(key == RenderCanvas.gameUp) {
            dy = -1;
         } else if(key == RenderCanvas.gameDown) {
            dy = 1;
         } else {
            // The fire key leaves the screen and still fires pickCommand with the current selection.
            if(key != RenderCanvas.gameFire) {
               return false;
            }

            // The screen is popped before the listener is told.
            RenderCanvas.popScreen();
            if(super.listener != null && this.pickCommand != null) {
               super.listener.handleEvent(null, this.pickCommand.id, this.pickCommand.getArgs());
            }

            return true;
         }

         // Left and right step by one, cross row ends, and wrap between 95 and 0.
         if(dx != 0) {
            selectedIndex += dx;
            if(selectedIndex < 0) {
               selectedIndex = 95;
            }

            if(selectedIndex >= 96) {
               selectedIndex = 0;
            }

            int cellSize = 24 * (Application.scaleGraphicsSetting?2:1);
            super.propagateRegion(selectedIndex % this.columns * (cellSize + this.gap), selectedIndex / this.columns * (cellSize + this.gap), cellSize + this.gap, cellSize + this.gap);
            super.invalidate();
            return true;
         } else if(dy != 0) {
            // Up and down move a whole row, and going past either end jumps to 95 or 0 rather than
            // to the same column; for example, with 8 columns, up from index 3 gives -5, which
            // becomes 95.
            selectedIndex += this.columns * dy;
            if(selectedIndex < 0) {
               selectedIndex = 95;
            }

            if(selectedIndex >= 96) {
               selectedIndex = 0;
            }

            int cellSize = 24 * (Application.scaleGraphicsSetting?2:1);
            super.propagateRegion(selectedIndex % this.columns * (cellSize + this.gap), selectedIndex / this.columns * (cellSize + this.gap), cellSize + this.gap, cellSize + this.gap);
            super.invalidate();
            return true;
         } else {
            return false;
         }
      }
   }

   public final void paint(Graphics g) {
      if(super.layoutDirty) {
         this.relayout();
      }

      if(super.background != null) {
         if(super.background.state != super.state) {
            super.background.setState(super.state);
         }

         super.background.paint(g, super.posX, super.posY, super.width, super.height);
      }

      g.translate(super.posX + super.paddingLeft, super.posY + super.paddingTop);
      int columns = this.columns;
      int rows = this.rows;
      Image sheet;
      // Asking for sprite 0 loads the sheet; if it is still missing, the translation is undone and
      // nothing is drawn.
      if((sheet = SkinFactory.smileSheet.image) == null) {
         SkinFactory.getSmileSprite(0);
         if((sheet = SkinFactory.smileSheet.image) == null) {
            g.translate(-super.posX - super.paddingLeft, -super.posY - super.paddingTop);
            return;
         }
      }

      int clipTop;
      // The clip is read after the translation, so it is in content coordinates.
      int clipBottom = (clipTop = g.getClipY()) + g.getClipHeight();
      int cellSize = 24 * (Application.scaleGraphicsSetting?2:1);
      int gap = this.gap;
      int selected = selectedIndex;
      byte index = 0;

     grid:
      for(int row = 0; row < rows; ++row) {
         // Rows outside the clip are skipped, but their icons still advance index, so later rows
         // keep the right icons.
         if(row * (cellSize + 3) > clipBottom || (row + 1) * (cellSize + gap) < clipTop) {
            index += columns;
         } else {
            int column = 0;

            while(true) {
               if(column >= columns) {
                  // The row is full, so drawing goes on with the next row.
                  continue grid;
               }

               if(index > 95) {
                  // The last row may be partial; drawing stops after icon 95.
                  break grid;
               }

               if(index == selected) {
                  // The selection frame is a square one gap wider than the cell and centred on it,
                  // with open corners and a grey fill under the icon.
                  int selX = column * (cellSize + gap) - gap / 2;
                  int selY = row * (cellSize + gap) - gap / 2;
                  int selSize = cellSize + gap;
                  g.setColor(0xa6a6a6);
                  g.drawLine(selX + 1, selY, selX + selSize - 2, selY);
                  g.drawLine(selX + 1, selY + selSize - 1, selX + selSize - 2, selY + selSize - 1);
                  g.drawLine(selX, selY + 1, selX, selY + selSize - 2);
                  g.drawLine(selX + selSize - 1, selY + 1, selX + selSize - 1, selY + selSize - 2);
                  g.setColor(0xa6a6a6);
                  g.fillRect(selX + 1, selY + 1, selSize - 2, selSize - 2);
               }

               // The icon sheet holds 8 icons per row.
               int sheetY = index / 8 * cellSize;
               // For example, icon 19 is cut from sheet column 3, row 2, which is (72,48) at cell
               // size 24.
               g.drawRegion(sheet, index % 8 * cellSize, sheetY, cellSize, cellSize, 0, column * (cellSize + gap), row * (cellSize + gap), Graphics.LEFT | Graphics.TOP);
               ++index;
               ++column;
            }
         }
      }

      g.translate(-super.posX - super.paddingLeft, -super.posY - super.paddingTop);
      super.maxY = 0;
      super.maxX = 0;
      super.minY = 0;
      super.minX = 0;
   }
}
