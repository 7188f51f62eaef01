/*
 * Drifts small sprite particles upward with per-particle motion and frame animation, either from a
 * single item or across the whole chat width. start picks the mode by whether an item is given and
 * fills parallel arrays. tick moves each particle by its fixed-point velocity times elapsed
 * milliseconds and steps its frames, and paint places the particles relative to the bar. fastMode
 * chooses the sprite set and a faster, looping motion, and the action ends once lifetime
 * milliseconds have passed since start.
 */
package unnamed;

import com.belvivik.app.Application;

import javax.microedition.lcdui.Graphics;

public final class ParticleEffect extends Action {
    private int count;             // Number of particles
    private int lifetime;
    private boolean fastMode;
    private boolean cycling;

    // Particle positions and velocities: [x, y] pairs per particle (fixed-point 16.16)
    private int[] positions;
    /**
     * Velocities are 16.16 fixed-point pixels per second. A positive y velocity moves the particle
     * up, because paint draws y as barY minus height.
     */
    private int[] velocities;

    // Animation frame and timing per particle
    private int[] frames;          // set * 3 + step within the set
    /**
     * Milliseconds left before the particle's next frame; tick subtracts the frame delta and acts
     * at zero or below.
     */
    private int[] timers;          // Countdown to next frame change

    // Direction flags (true = mirror/flip horizontally)
    private boolean[] movingLeft;

    private long startTime;
    private long lastTime;

    /**
     * Sprite regions indexed by frames, laid out as consecutive groups of three per set.
     */
    private ImageRegion[] sprites;

    // Spawn area (only for non-items mode)
    private int spawnWidth;        // Width of spawn area in pixels
    private int screenHeight;      // Height of screen

    public ParticleEffect(int lifetime, boolean fastMode, boolean cycling) {
        this.lifetime = lifetime;
        this.fastMode = fastMode;
        this.cycling = cycling;
        this.sprites = fastMode ? ChatSprites.getRareSetBSprites() : ChatSprites.getRareSetASprites();
    }

    public final Action copy() {
        return new ParticleEffect(lifetime, fastMode, cycling);
    }

    public final void start(long startTime, ChatScreen chatScreen, ScrollView uiScrollView, Item item) {
        boolean bFast = fastMode;

        this.screenHeight = chatScreen.segmentHeight;

        // The velocity ranges double when graphics scaling is on. tick repeats the same ranges for
        // respawns, so both places must change together.
        int scale = Application.scaleGraphicsSetting ? 2 : 1;
        int minDelta = -20 * scale;
        int maxDelta = 20 * scale;
        int minVelocityY = 50 * scale;
        int maxVelocityY = 100 * scale;

        // Fast mode velocities
        int fastMinVx = -40 * scale;
        int fastMaxVx = 40 * scale;
        int fastMinVy = 60 * scale;
        int fastMaxVy = 150 * scale;

        if (item != null) {
            // Item mode: fixed particle count (not screen-based)
            this.count = 10;

            this.positions = new int[count << 1];
            this.velocities = new int[count << 1];
            this.frames = new int[count];
            this.timers = new int[count];
            this.movingLeft = new boolean[count];

            for (int i = 0; i < count; i++) {
                int idx = i << 1;
                positions[idx] = 0;  // Fixed at item center X
                // Negation binds before the shift, so a draw of 7 gives -7 << 16: the particle
                // starts up to 20 pixels below the bar.
                positions[idx + 1] = -DeviceUtils.nextInRange(0, 20) << 16;

                velocities[idx] = DeviceUtils.nextInRange(minDelta, maxDelta) << 16;
                velocities[idx + 1] = DeviceUtils.nextInRange(minVelocityY, maxVelocityY) << 16;

                // A particle starts at step 0 of a random set, at index set * 3; fast mode draws
                // the set from a wider range.
                frames[i] = bFast ? DeviceUtils.nextInRange(0, 2) * 3 : DeviceUtils.nextInRange(0, 1) * 3;
                // Fast particles all change frame after 100 ms. Normal ones get a random first
                // delay, which staggers their frame changes.
                timers[i] = bFast ? 100 : DeviceUtils.nextInRange(0, 400);
                movingLeft[i] = velocities[idx] < 0;
            }
        } else {
            // Non-item mode: spawn across the whole chat width
            this.spawnWidth = chatScreen.segmentTotal;

            // More particles = denser effect (4 per 20 pixels)
            this.count = (spawnWidth / 20) << 2;

            // With a 240-pixel chat width the count is (240 / 20) << 2 = 48 particles; below 20
            // pixels it is zero and every loop is skipped.
            this.positions = new int[count << 1];
            this.velocities = new int[count << 1];
            this.frames = new int[count];
            this.timers = new int[count];
            this.movingLeft = new boolean[count];

            for (int i = 0; i < count; i++) {
                int idx = i << 1;

                // Spawn across the full width, slightly past the left edge allowed
                positions[idx] = DeviceUtils.nextInRange(-20, spawnWidth) << 16;
                positions[idx + 1] = -DeviceUtils.nextInRange(0, 20) << 16;

                if (bFast) {
                    velocities[idx] = DeviceUtils.nextInRange(fastMinVx, fastMaxVx) << 16;
                    velocities[idx + 1] = DeviceUtils.nextInRange(fastMinVy, fastMaxVy) << 16;
                    frames[i] = bFast ? DeviceUtils.nextInRange(0, 2) * 3 : DeviceUtils.nextInRange(0, 1) * 3;
                    timers[i] = bFast ? 100 : DeviceUtils.nextInRange(0, 400);
                } else {
                    velocities[idx] = DeviceUtils.nextInRange(minDelta, maxDelta) << 16;
                    velocities[idx + 1] = DeviceUtils.nextInRange(minVelocityY, maxVelocityY) << 16;
                    frames[i] = DeviceUtils.nextInRange(0, 1) * 3;
                    timers[i] = DeviceUtils.nextInRange(0, 400);
                }
                movingLeft[i] = velocities[idx] < 0;
            }
        }

        this.startTime = startTime;
        this.lastTime = startTime;
    }

    public final int tick(long currentTime, ChatScreen chatScreen, ScrollView uiScrollView, Item item) {
        // Positions advance by this per-tick delta, while the lifetime check below uses the total
        // since start.
        int delta = (int) (currentTime - lastTime);
        if (delta == 0) delta = 1;  // At least 1ms

        lastTime = currentTime;

        // Check lifetime expiration
        if ((int) (currentTime - startTime) >= lifetime) {
            finished = true;
            return 0;
        }

        int scale = Application.scaleGraphicsSetting ? 2 : 1;
        int minDelta = -20 * scale;
        int maxDelta = 20 * scale;
        int minVelocityY = 50 * scale;
        int maxVelocityY = 100 * scale;

        // Fast mode velocities
        int fastMinVx = -40 * scale;
        int fastMaxVx = 40 * scale;
        int fastMinVy = 60 * scale;
        int fastMaxVy = 150 * scale;

        int[] p = positions;
        int[] v = velocities;
        int[] t = timers;
        int[] f = frames;
        boolean[] mLeft = movingLeft;

        boolean bFast = fastMode;

        // Calculate bounds based on item vs non-item mode
        int minLeft = (item == null) ? -20 << 16 : 0;
        int maxRight = (item == null) ? spawnWidth << 16 : 0;
        int maxHeight = (screenHeight + 20) << 16;

        int cnt = count;
        for (int i = 0; i < cnt; i++) {
            int idx = i << 1;

            // Update position
            p[idx] += (int) ((long) v[idx] * delta / 1000);
            // The long cast keeps velocity times delta from overflowing: 100 px/s is 6,553,600 in
            // 16.16, and a 20 ms delta adds 131,072, exactly 2 pixels.
            p[idx + 1] += (int) ((long) v[idx + 1] * delta / 1000);

            // Update animation timer
            t[i] -= delta;

            if (t[i] <= 0) {
                int next = f[i] + 1;

                // A multiple of 3 means the last step of the current set just ended, since frames
                // holds set * 3 + step.
                if (next % 3 == 0) {
                    // End of animation cycle
                    if (bFast) {
                        // Fast mode - loop by changing direction, respawn past the screen height
                        f[i] = next - 3;  // Loop back to frame 0 of this set
                        v[idx] = DeviceUtils.nextInRange(fastMinVx, fastMaxVx) << 16;
                        mLeft[i] = v[idx] < 0;

                        // Respawn once past the screen height
                        if (p[idx + 1] > maxHeight) {
                            // Only particles past maxHeight restart here, at height 0 with a new
                            // upward speed and set. The rest keep looping with just a new x
                            // velocity.
                            p[idx] = DeviceUtils.nextInRange(minLeft, maxRight);
                            p[idx + 1] = 0;
                            v[idx + 1] = DeviceUtils.nextInRange(fastMinVy, fastMaxVy) << 16;
                            f[i] = DeviceUtils.nextInRange(0, 2) * 3;
                            t[i] = 50;
                        }
                    } else {
                        // Normal mode - respawn at a random horizontal position with y reset
                        p[idx] = DeviceUtils.nextInRange(minLeft, maxRight);
                        // Normal particles respawn at the end of every cycle wherever they are, so
                        // their travel is bounded by how long three frames last.
                        p[idx + 1] = 0;
                        v[idx] = DeviceUtils.nextInRange(minDelta, maxDelta) << 16;
                        v[idx + 1] = DeviceUtils.nextInRange(minVelocityY, maxVelocityY) << 16;
                        f[i] = DeviceUtils.nextInRange(0, 1) * 3;
                        t[i] = DeviceUtils.nextInRange(300, 1000);
                    }
                } else {
                    f[i] = next;
                    if (bFast) {
                        t[i] = 50;
                    } else {
                        // Normal mode - occasional horizontal drift
                        t[i] = DeviceUtils.nextInRange(300, 700);
                        // Each normal frame change also draws a new horizontal velocity, so the
                        // drift direction can change mid-flight.
                        v[idx] = DeviceUtils.nextInRange(minDelta, maxDelta) << 16;
                    }
                }
            }
        }

        return 20;
    }

    public final void paint(Graphics g, ChatScreen chatScreen, ScrollView uiScrollView, Item item) {
        if (finished) return;

        int x;
        int y;
        int baseX;

        int clipX = g.getClipX();
        int clipW = g.getClipWidth();

        int cnt = this.count;
        int[] p = this.positions;
        int[] sp = this.frames;
        ImageRegion[] spriteArr = sprites;
        boolean[] mLeft = movingLeft;

        int offY = uiScrollView.barY;
        if (item != null) {
            item.paintItem(g, chatScreen, uiScrollView);
            // In item mode x is measured from the centre of the item's slot.
            baseX = item.slot * uiScrollView.itemWidth + uiScrollView.itemWidth / 2;
        } else {
            // Non-item mode: scroll with content by applying scroll offset
            baseX = -uiScrollView.scrollX >> 16;
            // Negation binds before the shift, so scroll offsets in 16.16 become whole-pixel
            // shifts opposite the scroll.
            offY += -uiScrollView.scrollY >> 16;
        }

        for (int i = 0; i < cnt; i++) {
            int idx = i << 1;

            x = baseX + (p[idx] >> 16) - 5;
            // Particles left of -20 or right of the clip's right edge are skipped before any
            // drawing.
            if (x < -20 || x > clipX + clipW) continue;

            y = p[idx + 1] >> 16;
            // Height is measured upward from the bar, so screen y is the bar's y minus it.
            y = offY - y;
            spriteArr[sp[i]].drawTransformed(g, x, y, mLeft[i], false);
        }
    }
}
