/*
 * Draws ten single-pixel sparks that glide in straight lines inside a box above an item, and each
 * spark picks a new random target when it arrives. start seeds the point arrays, tick moves every
 * spark by its own speed and ends the action once the duration has passed, and paint draws the
 * item and then the sparks.
 */
package unnamed;

import com.belvivik.app.Application;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class LineSparkEffect extends Action {
    /**
     * Coordinate arrays hold x,y pairs: spark i uses index 2i for x and 2i+1 for y, relative to
     * the box's top-left corner.
     */
    private int[] fromPositions;
    private int[] toPositions;
    private int[] currentPositions;
    /**
     * progress runs from 0 to 128 and is the fraction of the way from fromPositions to
     * toPositions; speeds is how much it grows per tick.
     */
    private int[] progress;
    private int[] speeds;

    private long startTime;

    private int count;        // Number of sparks
    private int duration;
    private int width;        // Effect area width
    private int height;       // Effect area height
    private int color;

    public LineSparkEffect(int color, int duration) {
        this.color = color;
        this.duration = duration;
    }

    public final Action copy() {
        return new LineSparkEffect(this.color, this.duration);
    }

    public final void start(long currentTime, ChatScreen chatScreen, ScrollView uiScrollView, Item item) {
        this.width = uiScrollView.itemWidth;
        int scale = Application.scaleGraphicsSetting ? 2 : 1;
        this.height = 15 * scale; // Spark area height above item

        this.count = 10;

        this.fromPositions = new int[count << 1];
        this.toPositions = new int[count << 1];
        this.currentPositions = new int[count << 1];
        this.progress = new int[count];
        this.speeds = new int[count];

        for (int i = 0; i < count; i++) {
            this.fromPositions[i << 1] = DeviceUtils.nextInRange(0, width);
            this.fromPositions[(i << 1) + 1] = DeviceUtils.nextInRange(0, height);

            this.toPositions[i << 1] = DeviceUtils.nextInRange(0, width);
            this.toPositions[(i << 1) + 1] = DeviceUtils.nextInRange(0, height);

            this.speeds[i] = DeviceUtils.nextInRange(4, 20);
            this.progress[i] = 0;

            this.currentPositions[i << 1] = fromPositions[i << 1];
            this.currentPositions[(i << 1) + 1] = fromPositions[(i << 1) + 1];
        }

        // tick measures elapsed time against this clock reading rather than against the
        // currentTime passed to start.
        this.startTime = System.currentTimeMillis();
    }

    public final int tick(long currentTime, ChatScreen chatScreen, ScrollView uiScrollView, Item item) {
        int elapsed = (int) (currentTime - startTime);

        if (elapsed >= this.duration) {
            finished = true;
            return 0;
        }

        int[] p = this.progress;
        int[] cp = this.currentPositions;
        int[] fp = this.fromPositions;
        int[] tp = this.toPositions;
        int[] s = this.speeds;
        Random random = DeviceUtils.random;
        int w = this.width;
        int h = this.height;
        int cnt = this.count;
        int nextValue;

        for (int i = 0; i < cnt; i++) {
            int idx = i << 1;
            int idx1 = idx + 1;

            nextValue = p[i] + s[i];
            p[i] = nextValue;

            // Past 128 the spark has arrived: its target becomes its new origin, and a new target
            // and speed are drawn. The drawn point keeps its last value until the next tick.
            if (nextValue > 128) {
                fp[idx] = tp[idx];
                fp[idx1] = tp[idx1];

                nextValue = random.nextInt();
                if (nextValue < 0) nextValue = -nextValue;
                // Absolute value modulo w + 1 keeps the target x between 0 and the box width
                // inclusive.
                tp[idx] = nextValue % (w + 1);

                nextValue = random.nextInt();
                if (nextValue < 0) nextValue = -nextValue;
                tp[idx1] = nextValue % (h + 1);

                nextValue = random.nextInt();
                if (nextValue < 0) nextValue = -nextValue;
                s[i] = (nextValue % 17) + 4; // Range: 4-20

                p[i] = 0;
            } else {
                // Linear blend with weights summing to 128: from x 10, to x 50 and progress 64
                // give (10*64 + 50*64)/128 = 30.
                cp[idx] = (fp[idx] * (128 - nextValue) + tp[idx] * nextValue) / 128;
                cp[idx1] = (fp[idx1] * (128 - nextValue) + tp[idx1] * nextValue) / 128;
            }
        }

        if (elapsed == this.duration) finished = true;
        return 20;
    }

    public final void paint(Graphics g, ChatScreen chatScreen, ScrollView uiScrollView, Item item) {
        if (finished) return;

        item.paintItem(g, chatScreen, uiScrollView);

        int[] cp = this.currentPositions;
        g.setColor(this.color);
        int cnt = this.count;

        int effectX = item.slot * uiScrollView.itemWidth;
        // The box bottom sits 3 pixels above the top of the icon, which stands on barY.
        int effectY = uiScrollView.barY - item.icon.height - this.height - 3;

        int i = 0;
        int x, y;
        while (i < cnt) {
            x = effectX + cp[i << 1];
            y = effectY + cp[(i << 1) + 1];

            // A line from a point to itself draws one pixel.
            g.drawLine(x, y, x, y);
            ++i;
        }
    }
}
