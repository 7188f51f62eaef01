package unnamed;

import com.belvivik.app.Application;

import javax.microedition.lcdui.Graphics;

/** 
 * A bunch of things falling down all at once. Rain, snow, etc.
 * 
 */
public final class FrameSwarm extends Effect {
	private long startTime;
	private long lastTime;
	private int lifetime;
	
	private ImageRegion[] frames;
	private int frameWidth;
	private int frameHeight;
	private int lastFrame;
	
	private int speedX; // speed of each flake, x-direction, pixels, not fixed-point
	private int minY, maxY; // limits on speed of each flake, y-direction, pixels, not fixed-point
	private boolean loops;
	private int loopPeriod;
	private long nextLoopTime;
	
	private int[] positions;
	private int[] velocities;
	private int[] frameIndices;
	
	private int clipWidth;
	private int clipHeight;
	
	private int count;
	
	// Some pre-defined swarms
	public static FrameSwarm createSnow(int lifetime) {
		int dev = (Application.scaleGraphicsSetting ? 2 : 1);
		return new FrameSwarm(ChatSprites.getSmallIconSprites(),
				dev*70, dev*120, 0, -1, false, 0, lifetime);
	}
	public static FrameSwarm createRain(int lifetime) {
		int dev = (Application.scaleGraphicsSetting ? 2 : 1);
		return new FrameSwarm(ChatSprites.getButtonSprites(),
				dev*70, dev*120, -1, -1, false, 0, lifetime);
	}
	public static FrameSwarm createSparks(int lifetime) {
		int dev = (Application.scaleGraphicsSetting ? 2 : 1);
		return new FrameSwarm(ChatSprites.getSparkSprites(),
				dev*50, dev*100, 0, -1, true, 100, lifetime);
	}
	
	/** 
	 * Creates a swarm of the given sprite frames.
	 * @param images sprite frames of the swarm elements
	 * @param minY will be the minimum speed for each swarm element
	 * @param maxY will be the maximum speed for each swarm element
	 * @param speedX horizontal speed for each swarm element
	 * @param loops set it to true if swarm loops the sprites
	 * @param loopPeriod how often the sprites would change (ms)
	 * @param lifetime for how long the swarm will live
	 * @param count number of elements in the swarm, negative for default
	 * */
	public FrameSwarm(ImageRegion[] images, int minY, int maxY, int speedX, int count,
			boolean loops, int loopPeriod, int lifetime) {
		super(1);
		
		this.lifetime = lifetime;
		this.count = count;
		this.speedX = speedX;
		this.minY = minY;
		this.maxY = maxY;
		this.frames = images;
		frameWidth = images[0].width;
		frameHeight = images[0].height;
		this.loops = loops;
		this.loopPeriod = loopPeriod;
		lastFrame = images.length - 1;
	}

	public Effect copy() {
		return new FrameSwarm(
				frames, minY, maxY, speedX, count, loops, loopPeriod, lifetime);
	}

	public void update(long currentTime, ChatScreen screen, ScrollView scr) {
		clipHeight = screen.segmentHeight;
		clipWidth = screen.segmentTotal;
		
		if (count < 0) {
			// With a negative count the swarm gets two elements per frame width of clip; for
			// example a 240-pixel clip with 12-pixel frames gives 40.
			count = (clipWidth / frameWidth) << 1;
		}
		
		// Positions and velocities hold an x,y pair per element, so index i<<1 is x and (i<<1)+1
		// is y, both in 16.16 fixed point.
		positions = new int[count<<1];
		velocities = new int[count<<1];
		frameIndices = new int[count];
		
		for (int i = 0; i < count; i++) {
			frameIndices[i] = DeviceUtils.nextInRange(0, lastFrame);
			positions[i<<1] = DeviceUtils.nextInRange(0, clipWidth) << 16;
			// Elements start above the top edge, up to a full clip height higher, so they enter
			// the view at staggered times instead of all at once.
			positions[(i<<1)+1] = (-frameHeight - DeviceUtils.nextInRange(0, clipHeight)) << 16;
			velocities[i<<1] = speedX << 16;
			velocities[(i<<1)+1] = DeviceUtils.nextInRange(minY, maxY) << 16;
		}
		
		startTime = currentTime;
		lastTime = currentTime;
		// Arrays and timers are rebuilt here, so calling update again restarts the swarm from
		// scratch.
		nextLoopTime = currentTime + loopPeriod;
	}

	public int tick(long currentTime, ChatScreen screen, ScrollView scr) {
		// A zero gap is raised to 1 ms so every tick moves the elements by at least a little.
		int dt = (int)(currentTime - lastTime);
		if (dt == 0) {
			dt = 1;
		}

		lastTime = currentTime;
		int timeCnt = (int)(currentTime - startTime);
		
		int[] pos = positions;
		int[] vel = velocities;
		int clipHeight = this.clipHeight;
		boolean frameChanged = false;
		
		if (loops && currentTime >= nextLoopTime) {
			nextLoopTime = currentTime + loopPeriod;
			frameChanged = true;
		}
		
		int n = count;
		int maxHeight = clipHeight << 16;
		
		// update particle positions
		for (int i = 0; i < n; i++) {
			// Velocities are pixels per second in fixed point, so multiplying by dt in
			// milliseconds and dividing by 1000 gives the step; the long cast keeps vel*dt from
			// overflowing int.
			pos[i<<1] += (int) ((long)vel[i<<1] * dt / 1000);
			pos[(i<<1)+1] += (int) ((long)vel[(i<<1)+1] * dt / 1000);
			
			// An element that falls past the bottom respawns just above the top at a new random x,
			// keeping its speed and frame.
			if (pos[(i<<1)+1] > maxHeight) {
				pos[i<<1] = DeviceUtils.nextInRange(0, clipWidth) << 16;
				pos[(i<<1)+1] = (-frameHeight) << 16;
			}
			if (frameChanged) {
				// All elements advance one frame together and wrap back to frame 0 after the last
				// one.
				frameIndices[i] = (frameIndices[i] + 1) % (lastFrame + 1);
			}
		}
		
		if (timeCnt > lifetime) {
			finished = true;
		}
		
		return 20;
	}

	public void paint(Graphics g, ChatScreen screen, ScrollView scr) {
		// always paint the ScrollView
		scr.paintTiles(g, screen);
		scr.paintCursors(g, screen);

		if (finished) {
			return;
		}
		
		int count = this.count;
		ImageRegion[] frames = this.frames;
		int[] frameIndices = this.frameIndices;
		int clipWidth = this.clipWidth;
		int[] poss = this.positions;
		
		int sx = scr.scrollX >> 16;
		// Negated scrollY is the vertical shift applied to each element's y when it is drawn.
		int sy = -scr.scrollY >> 16;
		
		// draw the particles
		
		for (int i = 0; i < count; i++) {
			int x = -sx + (poss[i<<1] >> 16);
			// Elements are skipped once their left edge is 20 or more pixels left of the view, or
			// at or past the clip width on the right.
			if (x > -20 && x < clipWidth) {
				frames[frameIndices[i]].draw(
					g,
					x,
					sy + (poss[(i<<1)+1] >> 16));
			}
		}
	}
}
