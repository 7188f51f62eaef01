/*
 * Hosts a dialog widget in an overlay at layer 1000 and moves it between an off-screen start
 * position and an on-screen end position. layout measures the dialog and derives startX/startY and
 * endX/endY from its gravity bits, setVisible records the start time, and tick interpolates the
 * position. tick reschedules itself through requestUpdate until the timeline ends and close is
 * called. Key and pointer events are never consumed.
 */
package unnamed;

/**
 * Slides the dialog in from the edge named by its gravity flags, holds it, then slides it back out.
 * Durations are in milliseconds; -1 means stay shown, and -2 means the slide-in is done and the
 * dialog is parked.
 */
public final class SlideAnimation extends ViewContainer {
    private long startTime;

    /**
     * The default of 6000 ms covers a 500 ms slide-in, a hold, and a 500 ms slide-out.
     */
    private int duration = 6000;

    private int startY;

    private int startX;

    private int endY;

    private int endX;

    public SlideAnimation(Widget view) {
        this.dialog = view;
        layer = 1000;
        focusable = true;

        Widget slideView = new Widget();
        slideView.widthSpec = 16777215;
        slideView.heightSpec = 16777215;

        setContent(slideView);
    }

    @Override
    public final void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            startTime = System.currentTimeMillis();
            requestUpdate(0);
        }
    }

    @Override
    public final void layout() {
        super.layout();
        // Positions are computed only while duration is positive and a dialog is set.
        if ((duration > 0) && (this.dialog != null)) {
            int maxWidth = width;
            int maxHeight = RenderCanvas.screenHeight;
            if (bottomBar != null) {
                maxHeight -= bottomBar.measuredHeight;
            }

            this.dialog.measure(maxWidth | Integer.MIN_VALUE, maxHeight | Integer.MIN_VALUE);
            // slideStartX and slideStartY align the dialog inside the padding: centred, right or
            // left horizontally, and middle, bottom or top vertically.
            int slideStartX = paddingLeft;
            int slideStartY = paddingTop;
            if ((this.dialog.gravity & 4/*CENTER*/) != 0) {
                slideStartX = (maxWidth - paddingLeft - paddingRight - this.dialog.measuredWidth) / 2;
            } else if((this.dialog.gravity & 2/*RIGHT*/) != 0) {
                slideStartX = maxWidth - paddingRight - this.dialog.measuredWidth;
            }
            if ((this.dialog.gravity & 32/*MIDDLE*/) != 0) {
                slideStartY = (maxHeight - paddingTop - paddingBottom - this.dialog.measuredHeight) / 2;
            } else if ((this.dialog.gravity & 16/*BOTTOM*/) != 0) {
                slideStartY = maxHeight - paddingBottom - this.dialog.measuredHeight;
            }
            int gravity;
            // The first of TOP, BOTTOM, LEFT and RIGHT that is set picks the slide axis, with the
            // start just outside that edge. Example: BOTTOM with maxHeight 300 and a 60 px dialog
            // slides y from 300 to 240. With none set, the earlier values are kept.
            if (((gravity = this.dialog.gravity) & 8/*TOP*/) != 0) {
                endX = startX = slideStartX;
                endY = 0;
                startY = -this.dialog.measuredHeight;
            } else if ((gravity & 16/*BOTTOM*/) != 0) {
                endX = startX = slideStartX;
                startY = maxHeight;
                endY = maxHeight - this.dialog.measuredHeight;
            } else if ((gravity & 1/*LEFT*/) != 0) {
                endX = 0;
                endY = startY = slideStartY;
                startX = -this.dialog.measuredWidth;
            } else if ((gravity & 2/*RIGHT*/) != 0) {
                startY = endY = slideStartY;
                startX = maxWidth;
                endX = maxWidth - this.dialog.measuredWidth;
            }
            this.dialog.setBounds(startX, startY, 
                    this.dialog.measuredWidth, this.dialog.measuredHeight);
            
            this.dialog.parent = this;
        }
        return;
    }

    @Override
    public final boolean handleKey(int type, int key) {
        return false;
    }

    @Override
    public final boolean handlePointer(int type, int x, int y) {
        return false;
    }

    @Override
    public final void tick(long currentTime) {
        super.tick(currentTime);
        // A positive duration that has run out puts the dialog back at its start and closes. A
        // parked dialog is pinned at its end, and no further update is requested.
        if (duration == -2 ||
                (duration > 0 && currentTime >= startTime + duration)) {
            if (duration >= 0) {
                this.dialog.setPosition(startX, startY);
                close();
            } else if (duration == -2) {
                this.dialog.setPosition(endX, endY);
            }
        } else {
            int animtime = (int)(currentTime - startTime);
            int interval = 500;
            // Slide-in is linear over 500 ms. Example: at 250 ms, startY 300 and endY 240 give
            // 270.
            if (animtime <= interval) {
                this.dialog.setPosition((startX * (interval - animtime) + endX * animtime) / interval,
                        (startY * (interval - animtime) + endY * animtime) / interval);
                requestUpdate(30);
            } else if (duration == -1) {
                duration = -2;
                this.dialog.setPosition(endX, endY);
            } else if (animtime > duration - interval) {
                if (animtime > duration) {
                    animtime = duration; 
                }
                int remaining = duration - animtime;
                int slideY = (startY * (interval - remaining) + endY * remaining) / interval;
                int slideX = (startX * (interval - remaining) + endX * remaining) / interval;
                this.dialog.setPosition(slideX, slideY);
                requestUpdate(30);
            } else if (this.dialog.posY != endY || this.dialog.posX != endX) {
                this.dialog.setPosition(endX, endY);
                requestUpdate(30);
            } else {
                // Hold: waits until the slide-out should begin, at startTime + duration - 500.
                requestUpdate((int)(duration - interval + startTime - currentTime));
            }
        }
        return;
    }
}
