/*
 * Raises a row of animated sprites from the bar, holds it, and lowers it again over the effect's
 * duration, with the view's tiles and cursors drawn beneath. update must run first to set the
 * start time. tick sets frame and offset, which paint reads.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TileScrollEffect extends Effect {
    private int duration;
    private long startTime;
    private long nextFrameTime;
    private int frame;
    private int riseHeight;
    private int tileWidth;
    private int offset;
    private ImageRegion[] sprites;

    public TileScrollEffect(int total) {
        super(1);
        this.duration = total;
        this.sprites = ChatSprites.getRareSetESprites();
        this.tileWidth = this.sprites[0].width;
        this.riseHeight = this.sprites[0].height;
    }

    public final Effect copy() {
        return new TileScrollEffect(this.duration);
    }

    public final void update(long startTime, ChatScreen chatScreen, ScrollView uiScrollView) {
        this.startTime = startTime;
        this.nextFrameTime = startTime;
    }


    public final int tick(long now, ChatScreen cs, ScrollView sv) {
        int elapsed = (int) (now - startTime);
        if (elapsed >= this.duration) { 
            this.finished = true; 
            return 10;
        }
        if (now >= nextFrameTime) {
            // frame cycles through 0 to 3 every 200 ms, so sprites needs at least four regions.
            this.frame = (this.frame + 1) % 4;
            nextFrameTime = now + 200;
        }

        int phase;
        // The last 1000 ms always lower the row. When duration is under 2000 ms this starts before
        // the rise is complete.
        if (elapsed >= this.duration - 1000) phase = 2; 
        else if (elapsed >= 1000 && this.offset == this.riseHeight - 1) phase = 1;
        else phase = 0;

        if (phase == 0) {
            if (elapsed > 1000) elapsed = 1000;
            // With riseHeight 16, at 500 ms the offset is 500 * 15 / 1000 = 7 pixels.
            this.offset = elapsed * (this.riseHeight - 1) / 1000;
            if (elapsed == 1000) phase++;
        } else if (phase == 2) {
            elapsed = this.duration - elapsed;
            if (elapsed > 1000) elapsed = 1000;
            this.offset = elapsed * (this.riseHeight - 1) / 1000;
        }

        return phase == 2 ? 40 : 20;
    }

    public final void paint(Graphics g, ChatScreen cs, ScrollView sv) {
        if (finished) return;
        sv.paintTiles(g, cs);
        sv.paintCursors(g, cs);
        int offsetY = (-sv.scrollY >> 16) + sv.barY, scrollX = sv.scrollX >> 16;
        int clipWidth = g.getClipWidth();
        int tileWidth = this.tileWidth;
        ImageRegion img = this.sprites[this.frame];
        // Start at the tile boundary left of the scroll position: scrollX 37 with 16-pixel tiles
        // gives x = 32 - 37 = -5, which keeps the row fixed to the content.
        int x = scrollX / tileWidth * tileWidth - scrollX;
        int endX = x + clipWidth + tileWidth;
        while (x < endX) {
            img.draw(g, x, offsetY - this.offset);
            x += tileWidth;
        }
    }
}
