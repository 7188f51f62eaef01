package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PulseEffect extends Effect {
   private int lifetime;
   private boolean fastMode;
   private ParticleEffect particles;

   public PulseEffect(int lifetime, boolean fastMode) {
      super(1);
      this.lifetime = lifetime;
      this.fastMode = fastMode;
   }

   public final Effect copy() {
      return new PulseEffect(this.lifetime, this.fastMode);
   }

   /**
    * Builds fresh particles on every call. Tick and paint use them, so update must run first.
    */
   public final void update(long now, ChatScreen screen, ScrollView view) {
      this.particles = new ParticleEffect(this.lifetime, this.fastMode, true);
      this.particles.begin(now, screen, view, null);
   }

   public final int tick(long now, ChatScreen screen, ScrollView view) {
      int delay = this.particles.tick(now, screen, view, null);
      super.finished = this.particles.finished;
      return delay;
   }

   public final void paint(Graphics g, ChatScreen screen, ScrollView view) {
      // Tiles and cursors are redrawn first so the particles draw over them.
      view.paintTiles(g, screen);
      view.paintCursors(g, screen);
      this.particles.paint(g, screen, view, null);
   }
}
