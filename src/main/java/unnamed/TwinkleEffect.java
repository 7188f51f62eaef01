/*
 * Scatters short-lived crystal sparkles over the whole chat area, with the view's tiles beneath
 * them and its cursors above. update sizes and seeds the sparkles. tick steps each sparkle through
 * three frames at 100 ms intervals and moves it to a new random spot after the last, and paint
 * draws the ones that are on screen. update must run before tick or paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TwinkleEffect extends Effect {
    private int duration;
    private int width;
    private int height;
    private long startTime;
    private ImageRegion[] sprites;
    private int spriteWidth;
    private int spriteHeight;
    private long nextSparkle;

    private int count;
    private long[] nextTimes;
    private int[] frames;
    private int[] positions;

    public TwinkleEffect(int total) {
        super(1);
        this.duration = total;
        this.sprites = ChatSprites.getCrystalSprites();
        this.spriteWidth = this.sprites[2].width;
        this.spriteHeight = this.sprites[2].height;
    }

    public final Effect copy() {
        return new TwinkleEffect(this.duration);
    }

    public final void update(long startTime, ChatScreen chatScreen, ScrollView uiScrollView) {
        this.width = chatScreen.segmentTotal;
        this.height = chatScreen.segmentHeight;
        // One sparkle per four sprite cells: a 240 by 320 area with 16-pixel sprites gives 15 * 20
        // / 4 = 75.
        this.count = ((this.width / this.spriteWidth) * (this.height / this.spriteHeight)) / 4;

        this.nextTimes = new long[count];
        // frames holds pairs per sparkle: a base sprite index 0 to 1 plus a step 0 to 2, which
        // stays within the four crystal sprites.
        this.frames = new int[count << 1];
        this.positions = new int[count << 1];

        int idx;
        for (int i = 0; i < count; i++) {
            idx = i << 1;

            frames[idx] = DeviceUtils.nextInRange(0, 1);
            positions[idx] = DeviceUtils.nextInRange(-spriteWidth / 2, width - spriteWidth / 2);
            positions[idx + 1] = DeviceUtils.nextInRange(-spriteHeight / 2, height - spriteHeight);
        }

        // tick compares against this system clock reading, so its now should be on the same clock.
        this.startTime = System.currentTimeMillis();

        for (int i = 0; i < count; i++) {
            // First frame changes are spread from 100 ms after start up to about 300 ms.
            nextTimes[i] = this.startTime + 100 + DeviceUtils.nextInRange(0, 200);
        }
    }

    public final int tick(long now, ChatScreen cs, ScrollView sv) {
        if (((int) (now - startTime)) >= this.duration) {
            finished = true;
            return 10;
        }

        // nextSparkle starts at 0, so the first tick calls addTimerEvent at once, then again every
        // 500 to 1000 ms.
        if (now >= nextSparkle) {
            nextSparkle = now + DeviceUtils.nextInRange(500, 1000);
            sv.addTimerEvent(8, 8);
        }

        long[] times = this.nextTimes;
        int[] frames = this.frames;
        int[] positions = this.positions;
        int count = this.count;

        for (int i = 0; i < count; i++) {
            int idx = i << 1;

            if (now >= times[i]) {
                times[i] = now + 100;

                int next = frames[idx + 1] + 1;
                // After step 2 the sparkle restarts at step 0 with a new base index and position.
                if (next > 2) {
                    frames[idx + 1] = 0;
                    frames[idx] = DeviceUtils.nextInRange(0, 1);
                    positions[idx] = DeviceUtils.nextInRange(-spriteWidth / 2, width + spriteWidth / 2);
                    positions[idx + 1] = DeviceUtils.nextInRange(-spriteHeight / 2, height + spriteHeight / 2);
                } else {
                    frames[idx + 1] = next;
                }
            }
        }

        return 20;
    }

    public final void paint(Graphics g, ChatScreen cs, ScrollView sv) {
        if (finished) return;

        sv.paintTiles(g, cs);

        int[] frames = this.frames;
        int[] positions = this.positions;
        int offX = -sv.scrollX >> 16;
        int offY = -sv.scrollY >> 16;

        int visual = sv.width;
        ImageRegion[] spriteArr = sprites;
        int x, y, totalSprites;

        totalSprites = this.count;

        for (int i = 0; i < totalSprites; i++) {
            x = positions[i << 1] + offX;
            y = positions[(i << 1) + 1] + offY;

            // Only horizontally visible sparkles are drawn, tested against the view width.
            if (x < -spriteWidth || x > visual) continue;

            // Sprite index is base plus step, 0 to 3.
            spriteArr[frames[i << 1] + frames[(i << 1) + 1]].draw(g, x, y);
        }

        // Cursors are painted last so they stay above the sparkles.
        sv.paintCursors(g, cs);
    }
}
