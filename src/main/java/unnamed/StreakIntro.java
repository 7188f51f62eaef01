/*
 * Animates an item's appearance as vertical streaks over its icon, in two phases of 320 ms each.
 * start picks a colour, a column and a start height for each of about 1.5 streaks per icon pixel
 * column. In phase 0, tick grows each streak down to the segment bottom, and after 214 ms it
 * slides the item down into place from 40 px above. In phase 1, new streaks starting below the
 * panel shrink to nothing. paint draws the item at its current offset when followPanel is set,
 * then the streaks, and draws nothing once finished.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StreakIntro extends Action {
   private int topColor = 16772199;
   private int sparkColor = 16777215;
   boolean followPanel = true;
   boolean drawStreaks = true;
   private long startTime;
   private int[] colors;
   private int[] lengths;
   private int[] positions;
   private int[] startLengths;
   private int[] endLengths;
   private int width;
   private int height;
   private int count;
   private int phase;
   private int offsetY;

   public StreakIntro() {
      super.soundId = 1;
   }

   public final Action copy() {
      StreakIntro copy = new StreakIntro();
      copy.followPanel = this.followPanel;
      copy.drawStreaks = this.drawStreaks;
      return copy;
   }

   public final void start(long now, ChatScreen screen, ScrollView view, Item item) {
      this.width = item.icon.width;
      this.height = screen.segmentHeight;
      // For example, a 32 px wide icon gets 48 streaks.
      this.count = this.width * 3 / 2;
      this.colors = new int[this.count];
      this.lengths = new int[this.count];
      // x and y of each streak, interleaved
      this.positions = new int[this.count << 1];
      this.startLengths = new int[this.count];
      this.endLengths = new int[this.count];

      for(int i = 0; i < this.count; ++i) {
         // A result of 0 picks topColor; any other result picks sparkColor.
         this.colors[i] = DeviceUtils.nextInRange(0, 1) == 0?this.topColor:this.sparkColor;
         this.positions[i << 1] = DeviceUtils.nextInRange(0, this.width - 1);
         // A streak starts up to half a segment above the top, and its target length ends it
         // exactly at the segment bottom.
         this.positions[(i << 1) + 1] = -DeviceUtils.nextInRange(0, this.height / 2);
         this.startLengths[i] = 0;
         this.lengths[i] = this.startLengths[i];
         this.endLengths[i] = this.height - this.positions[(i << 1) + 1];
      }

      this.startTime = now;
      this.phase = 0;
      // -1 marks the item as not shown yet, and paint skips the item until the slide starts.
      this.offsetY = -1;
   }

   public final int tick(long now, ChatScreen screen, ScrollView view, Item item) {
      int elapsed;
      // Clamping to 320 makes the interpolation end exactly at endLengths.
      if((elapsed = (int)(now - this.startTime)) > 320) {
         elapsed = 320;
      }

      int count;
      if(this.phase == 0) {
         count = this.count;

         for(int i = 0; i < count; ++i) {
            // A linear blend; for example, start 0, end 60 and elapsed 160 give 30.
            this.lengths[i] = (this.startLengths[i] * (320 - elapsed) + this.endLengths[i] * elapsed) / 320;
         }

         if(elapsed > 214) {
            // Goes from 40 to 0 over the last 106 ms using unclamped time; for example, at 267 ms
            // it is -40*(53-106)/106 = 20.
            this.offsetY = -40 * ((int)(now - this.startTime - 214L) - 106) / 106;
         }
      } else {
         count = this.count;

         for(int i = 0; i < count; ++i) {
            this.lengths[i] = (this.startLengths[i] * (320 - elapsed) + this.endLengths[i] * elapsed) / 320;
         }
      }

      if(elapsed >= 320) {
         if(this.phase == 0) {
            // Second phase: streaks retract upwards from below the panel.
            this.phase = 1;
            this.offsetY = 0;

            for(int i = 0; i < this.count; ++i) {
               // New streaks end between the segment bottom and 1.5 segments down; each starts
               // long enough to reach the top and shrinks to length 0.
               this.positions[(i << 1) + 1] = DeviceUtils.nextInRange(this.height, this.height * 3 / 2);
               this.startLengths[i] = this.positions[(i << 1) + 1];
               this.lengths[i] = this.startLengths[i];
               this.endLengths[i] = 0;
            }

            // The second phase is timed from the system clock, not from now.
            this.startTime = System.currentTimeMillis();
            return 20;
         }

         // After the second phase, paint draws nothing and Item.update drops the effect.
         this.finished = true;
      }

      return 20;
   }

   public final void paint(Graphics g, ChatScreen screen, ScrollView view, Item item) {
      if(!this.finished) {
         // In phase 0 with offsetY still -1, no item is drawn, so the item stays hidden for the
         // first 214 ms.
         if(this.followPanel && (this.phase == 1 || this.offsetY != -1)) {
            g.translate(0, -this.offsetY);
            item.paintItem(g, screen, view);
            g.translate(0, this.offsetY);
         }

         int y;
         if(this.drawStreaks) {
            // Streak x values are offsets from the icon's left edge within the item's slot, and y
            // counts from the view top.
            int left = item.slot * view.itemWidth + (view.itemWidth - item.icon.width) / 2;
            int top = 0 + 0;
            int count = this.count;

            for(int i = 0; i < count; ++i) {
               g.setColor(this.colors[i]);
               int x = left + this.positions[i << 1];
               y = top + this.positions[(i << 1) + 1];
               if(this.phase == 0) {
                  // Phase 0 lines hang down from their start point, and phase 1 lines end at their
                  // start point and reach up.
                  g.drawLine(x, y, x, y + this.lengths[i]);
               } else {
                  g.drawLine(x, y - this.lengths[i], x, y);
               }
            }

         }
      }
   }
}
