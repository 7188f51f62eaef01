/*
 * Animates seven sprite flakes falling over an item's slot for a fixed lifetime, with the item
 * drawn beneath them. start gives each flake a speed, a starting height above the top, a
 * horizontal offset and a frame. tick moves the heights in 16.16 fixed point by the elapsed
 * milliseconds and wraps flakes that pass the segment bottom. start must run before tick or paint,
 * because it allocates the per-flake arrays.
 */
package unnamed;

import com.belvivik.app.Application;

import javax.microedition.lcdui.Graphics;

/** 
 * Falls flake images
 * 
 */
public final class FallingFlakes extends Action {
	private long startTime;
	private long lastTime;
	private int lifetime;
	
	private ImageRegion[] frames;
	private int frameWidth;
	private int frameHeight;
	private int lastFrame;
	private int[] offsetY;
	private int[] xOffsets;
	private int[] speeds;
	private int[] frameIndices;
	private int flakeCount;
	
	private int bottomY;
	
	public static FallingFlakes create(int lifetime) {
		return new FallingFlakes(ChatSprites.getSmallIconSprites(),
				lifetime);
	}
	
	/**
	 * frames needs at least one region, and its first entry sets the size used for every flake.
	 */
	public FallingFlakes(ImageRegion[] frames, int lifetime) {
		this.lifetime = lifetime;
		this.frames = frames;
		
		frameWidth = frames[0].width;
		frameHeight = frames[0].height;
		lastFrame = frames.length - 1;
	}

	public Action copy() {
		return new FallingFlakes(this.frames, this.lifetime);
	}

	public void start(long currentTime, ChatScreen screen, ScrollView scr,
			Item item) {
		flakeCount = 7;
		bottomY = screen.segmentHeight;
		frameIndices = new int[flakeCount];
		offsetY = new int[flakeCount];
		xOffsets = new int[flakeCount];
		speeds = new int[flakeCount];
		
		int frameWidth = this.frameWidth;
		int frameHeight = this.frameHeight;
		int dev = (Application.scaleGraphicsSetting ? 2 : 1);
		int maxOff = (item.icon.width + 40) - frameWidth;
		
		for (int i = 0; i < flakeCount; i++) {
			// Speeds are pixels per second in 16.16; the multiply runs before the shift, so scaled
			// graphics turn 100–160 into 200–320.
			speeds[i] = DeviceUtils.nextInRange(100, 160) * dev << 16;
			offsetY[i] = -DeviceUtils.nextInRange(frameHeight, bottomY/2) << 16;
			xOffsets[i] = DeviceUtils.nextInRange(0, maxOff);
			frameIndices[i] = DeviceUtils.nextInRange(0, lastFrame);
		}
		
		startTime = currentTime;
		lastTime = currentTime;
	}

	public int tick(long currentTime, ChatScreen screen, ScrollView scr, Item item) {
        int dt = (int)(currentTime - lastTime);
        if (dt == 0) {
        	dt = 1;
        }
        
        lastTime = currentTime;
        int timeCnt = (int)(currentTime - startTime);
        
    	// update flake positions
		for (int i = 0, n = flakeCount; i < n; i++) {
			// The long cast keeps speed times dt from overflowing int before the divide; at 200
			// px/s and dt 20 a flake drops 4 pixels.
			offsetY[i] += (int) ((long)speeds[i] * dt / 1000);
			
			if (offsetY[i] > bottomY << 16) {
				// A wrapped flake restarts at the top edge rather than above it, and keeps its
				// column but takes a new frame.
				offsetY[i] = 0;
				frameIndices[i] = DeviceUtils.nextInRange(0, lastFrame);
			}
		}
		
		if (timeCnt >= lifetime) {
			finished = true;
		}
		
		return 20;
	}

	public void paint(Graphics g, ChatScreen screen, ScrollView scr,
			Item item) {
		if (finished) {
			return;
		}

		item.paintItem(g, screen, scr); 
		
		int n = flakeCount;
		int startX = item.slot * scr.itemWidth 
				+ (scr.itemWidth - item.icon.width) / 2;
		ImageRegion[] frames = this.frames;
		int[] indices = this.frameIndices;
		int frameWidth = this.frameWidth;
		int initial = frameWidth * 3 / 4;
		
		for (int i = 0; i < n; i++) {
			frames[indices[i]].draw(
					g, startX - initial + xOffsets[i], offsetY[i] >> 16);
		}
	}
}
