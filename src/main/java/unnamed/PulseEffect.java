package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PulseEffect extends Effect {
   private int style;
   private boolean loop;
   private ParticleEffect child;

   public PulseEffect(int style, boolean loop) {
      super(1);
      this.style = style;
      this.loop = loop;
   }

   public final Effect copy() {
      return new PulseEffect(this.style, this.loop);
   }

   /**
    * Builds a fresh child on every call. Tick and paint use the child, so update must run first.
    */
   public final void update(long now, ChatScreen screen, ScrollView view) {
      this.child = new ParticleEffect(this.style, this.loop, true);
      this.child.begin(now, screen, view, (Item)null);
   }

   public final int tick(long now, ChatScreen screen, ScrollView view) {
      int delay = this.child.tick(now, screen, view, (Item)null);
      super.finished = this.child.finished;
      return delay;
   }

   public final void paint(Graphics g, ChatScreen screen, ScrollView view) {
      // Tiles and cursors are redrawn first so the child draws over them.
      view.paintTiles(g, screen);
      view.paintCursors(g, screen);
      this.child.paint(g, screen, view, (Item)null);
   }
}
