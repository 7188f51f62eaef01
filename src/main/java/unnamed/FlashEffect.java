/*
 * Flashes the whole view by running a Rain action over it with no item, and finishes when the rain
 * does. update builds the rain, so it must run before tick or paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FlashEffect extends Effect {
    private int duration;
    private Rain rain;

    public FlashEffect(int duration) {
        super(1);
        this.duration = duration;
    }

    public final Effect copy() {
        return new FlashEffect(this.duration);
    }

    public final void update(long now, ChatScreen chatScreen, ScrollView uiScrollView) {
        // A new Rain is built on every update, so each start of the effect gets fresh state for
        // the given duration.
        this.rain = new Rain(true, 16777215, 14540253, this.duration);
        this.rain.begin(now, chatScreen, uiScrollView, null);
    }

    public final int tick(long time, ChatScreen chatScreen, ScrollView uiScrollView) {
        int delay;
        delay = this.rain.tick(time, chatScreen, uiScrollView, null);
        this.finished = this.rain.finished;
        return delay;
    }

    public final void paint(Graphics g, ChatScreen chatScreen, ScrollView uiScrollView) {
        /* Paint the scroll view */
        uiScrollView.paintTiles(g, chatScreen);
        // Tiles and cursors are painted first so the rain lands on top of them.
        uiScrollView.paintCursors(g, chatScreen);

        this.rain.paint(g, chatScreen, uiScrollView, null);
    }
}
