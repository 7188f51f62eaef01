package unnamed;

import javax.microedition.lcdui.Graphics;

/*
 * Simple frame-based animation that plays on icons.
 * Supports shaking, alignment, and frame delays.
 *
 * Frame movement:
 *   duration != -1 - loop for the given number of milliseconds
 *   duration == -1 - remove after one playthrough
 */

public final class FrameAnimation extends Action {
    private ImageRegion[] frames;
    private int[] frameDelays;
    private int frameDelay;
    private int frameIndex;

    // Graphics anchor flags placing the frame relative to the icon
    private int align;

    private int offsetX;    // Position offset before alignment
    private int offsetY;
    private int shakeRangeX;    // Random position shake range
    private int shakeRangeY;

    private int shakeX;         // Current random shake offset
    private int shakeY;

    private int duration;
    private long startTime;
    private long nextFrameTime;

    // >= 0: icon painted while frameIndex >= showFrom
    // < 0: icon painted while frameIndex < -showFrom
    private int showFrom = 0;

    public static FrameAnimation createBlink(int duration) {
        return new FrameAnimation(duration, ChatSprites.getBallSprites(), 100, Graphics.BOTTOM | Graphics.HCENTER, 0, 0, 0, 0);
    }

    public static FrameAnimation createBounce(int role) {
        // A duration of -1 makes it play once and then finish.
        FrameAnimation ani = new FrameAnimation(-1, ChatSprites.getIconSprites(), 50, Graphics.BOTTOM | Graphics.HCENTER, 0, 0, 0, 0);
        if (role == 1) {
            // showFrom decides when the icon is shown: from frame 3 on for role 1, or only for
            // frames 0 and 1 for role 2.
            ani.showFrom = 3;
        } else if (role == 2) {
            ani.showFrom = -2;
        }
        return ani;
    }

    public static FrameAnimation createWave(int duration) {
        return new FrameAnimation(duration, ChatSprites.getOrbSprites(), 60, Graphics.VCENTER | Graphics.HCENTER, 0, 0, 15, 30);
    }

    public static FrameAnimation createPulse(int duration) {
        return new FrameAnimation(duration, ChatSprites.getGemSprites(), 50, Graphics.BOTTOM | Graphics.HCENTER, 0, 0, 0, 0);
    }

    public FrameAnimation(int duration, ImageRegion[] anim, int delay, int align, int offsetX, int offsetY, int shakeRangeX, int shakeRangeY) {
        this.duration = duration;
        this.frames = anim;
        this.frameIndex = 0;
        this.frameDelay = delay;
        this.align = align;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.shakeRangeX = shakeRangeX;
        this.shakeRangeY = shakeRangeY;
    }

    public FrameAnimation(int duration, ImageRegion[] anim, int[] delays, int align, int offsetX, int offsetY, int shakeRangeX, int shakeRangeY) {
        this.duration = duration;
        this.frames = anim;
        this.frameIndex = 0;
        this.frameDelays = delays;
        this.align = align;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.shakeRangeX = shakeRangeX;
        this.shakeRangeY = shakeRangeY;
    }

    public final Action copy() {
        FrameAnimation copy;
        if (this.frameDelays != null) {
            copy = new FrameAnimation(this.duration, this.frames, this.frameDelays, this.align, this.offsetX, this.offsetY, this.shakeRangeX, this.shakeRangeY);
        } else {
            copy = new FrameAnimation(this.duration, this.frames, this.frameDelay, this.align, this.offsetX, this.offsetY, this.shakeRangeX, this.shakeRangeY);
        }
        // showFrom is not a constructor argument, so it must be copied by hand.
        copy.showFrom = this.showFrom;
        return copy;
    }

    public final void start(long time, ChatScreen cs, ScrollView sv, Item item) {
        // Jitter is only drawn when a range is set, so zero ranges keep the offset at 0 without
        // using the random source.
        if (shakeRangeX != 0) this.shakeX = DeviceUtils.nextInRange(-shakeRangeX, shakeRangeX);
        if (shakeRangeY != 0) this.shakeY = DeviceUtils.nextInRange(-shakeRangeY, shakeRangeY);

        startTime = time;
        // The first tick at or after start advances the frame straight away.
        nextFrameTime = startTime;
    }

    public final int tick(long time, ChatScreen cs, ScrollView sv, Item item) {
        // Calculate elapsed time
        int elapsed = (int) (time - startTime);

        // Clamp elapsed time for timed animations
        if (duration != -1 && elapsed > duration) {
            elapsed = duration;
        }

        if (time >= nextFrameTime) {
            // Update next frame time
            if (frameDelays != null) {
                // With per-frame delays, that array must be at least as long as the frame array.
                nextFrameTime = time + frameDelays[frameIndex] + DeviceUtils.nextInRange(0, 0);
            } else {
                nextFrameTime = time + frameDelay + DeviceUtils.nextInRange(0, 0);
            }

            // Move to next frame
            frameIndex++;

            // Check if animation completed full cycle
            if (frameIndex == frames.length) {
                // Shake for a new start position
                if (shakeRangeX != 0) shakeX = DeviceUtils.nextInRange(-shakeRangeX, shakeRangeX);
                if (shakeRangeY != 0) shakeY = DeviceUtils.nextInRange(-shakeRangeY, shakeRangeY);

                // Single playthrough ends after the last frame
                if (duration == -1) {
                    finished = true;
                    return 20;
                }

                // Restart frame animation
                frameIndex = 0;
            }
        }

        // Remove animation when duration runs out
        if (duration != -1 && elapsed == duration) {
            finished = true;
            return 20;
        }

        return 20;
    }

    public final void paint(Graphics g, ChatScreen cs, ScrollView sv, Item item) {
        if (finished) return;

        boolean invert = false;

        // Determine if drawing icon before or after given tile frame
        if ((invert = showFrom < 0) && frameIndex < -showFrom || (!invert && frameIndex >= showFrom)) {
            // draw the icon under the frame
            item.paintItem(g, cs, sv);
        }

        // Store variables in order to avoid reading them again
        int y = sv.barY - item.icon.height;
        int x = item.slot * sv.itemWidth + ((sv.itemWidth - item.icon.width) / 2);
        ImageRegion frame = frames[frameIndex];

        int startX = x + offsetX + shakeX;
        int startY = y + offsetY + shakeY;

        if ((align & Graphics.RIGHT) != 0) {
            // Right alignment lines up the right edges of frame and icon; centring splits the
            // width difference.
            startX += item.icon.width - frame.width;
        } else if ((align & Graphics.HCENTER) != 0) {
            startX += (item.icon.width - frame.width) / 2;
        }

        if ((align & Graphics.BOTTOM) != 0) {
            startY += item.icon.height - frame.height;
        } else if ((align & Graphics.VCENTER) != 0) {
            startY += (item.icon.height - frame.height) / 2;
        }

        frame.draw(g, startX, startY);
    }
}
