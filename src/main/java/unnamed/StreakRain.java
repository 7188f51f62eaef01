/*
 * Shoots vertical streaks upward through an item's slot in two phases and can lift the item with
 * them. start makes two lines per pixel column, all below the segment with upward 16.16 speeds,
 * and then halves lineCount so only the first half rises and is drawn. For riseLimit ms, lines
 * that pass the top wrap back to the bottom. In the second phase every line moves with a fresh
 * speed until all reach the top, and tick then returns 0. paint draws the item shifted by scroll
 * and then the lines.
 */
package unnamed;

import com.belvivik.app.Application;

import javax.microedition.lcdui.Graphics;

/** 
 * A rain which streaks from under an object in the middle of the scene.
 * 
 */
public final class StreakRain extends Action {
	private long startTime;
	private long lastTime;
	private int height;
	
	private int riseLimit;
	private int dropLimit;
	private int phase;
	
	private int columns;
	private int topY;
	private int lineCount;
	private int[] lineY;
	private int[] lineSpeed;
	private int[] lineColor;
	private int[] lineLength;
	
	private int firstY;
	private int scroll;
	
	private int colorDark;
	private int colorHighlight;
	
	boolean scrollWithScene;
	boolean drawLines;
	
	public StreakRain() {
		super();
		
		height = 200;
		firstY = -1;
		colorDark = 0xa4bcf1;
		colorHighlight = 0xffffff;
		
		scrollWithScene = true;
		drawLines = true;
		
		soundId = 2;
	}

	public Action copy() {
		StreakRain copy = new StreakRain();
		
		copy.scrollWithScene = scrollWithScene;
		copy.drawLines = drawLines;
		
		return copy;
	}

	public void start(long currentTime, ChatScreen screen, ScrollView scr,
			Item item) {
		
		// With height 200 these are 66 and 133 ms, so scrolling begins 66 ms into the second
		// phase.
		riseLimit = height / 3;
		dropLimit = 2*height / 3;
		phase = 0;
		columns = item.icon.width + 4;
		lineCount = columns << 1;
		lineY = new int[lineCount << 1];
		lineColor = new int[lineCount];
		lineSpeed = new int[lineCount];
		lineLength = new int[lineCount];
		topY = screen.segmentHeight;
		final int dev = (Application.scaleGraphicsSetting ? 2 : 1);
		
		// init lines
		for (int i = 0; i < lineCount; i++) {
			// x is i modulo columns, so lines i and i+columns share a column.
			lineY[i<<1] = i % columns;
			lineColor[i] = DeviceUtils.nextInRange(0, 1) == 0 ? colorDark : colorHighlight;
			lineSpeed[i] = -DeviceUtils.nextInRange(dev*400, dev*600) << 16;
			lineLength[i] = DeviceUtils.nextInRange(dev*50, dev*85);
			// Adding the length puts each line's upper end, y minus length, between topY and twice
			// topY, so the whole streak starts below the segment.
			lineY[(i<<1)+1] = (DeviceUtils.nextInRange(topY, topY+topY) + lineLength[i]) << 16;
		}

		lineCount >>= 1; // don't draw half of them
		
		scroll = 0;
		
		startTime = currentTime;
		lastTime = currentTime;
	}

	public int tick(long currentTime, ChatScreen screen, ScrollView scr,
			Item item) {
        int dt = (int)(currentTime - lastTime);
        if (dt == 0) {
        	dt = 1;
        }
        
        lastTime = currentTime;
        int timeCnt = (int)(currentTime - startTime);
        boolean allOut;
        
        if (phase == 0) {
        	// moving upwards
        	
        	if (timeCnt > riseLimit) {
        		timeCnt = riseLimit;
        	}
        	
        	// update line positions
    		for (int i = 0, n = lineCount; i < n; i++) {
    			lineY[(i<<1)+1] += (int) ((long)lineSpeed[i] * dt / 1000);
    			if (lineY[(i<<1)+1] < 0) {
    				lineY[(i<<1)+1] = topY << 16;
    			}
    		}
    		
    		if (timeCnt == riseLimit) {
    			// change phase
    			
    			phase++;
    			startTime = currentTime;
    			
    	        final int dev = (Application.scaleGraphicsSetting ? 2 : 1);
    			
    			// regenerate lines
    			for (int i = 0, n = lineCount << 1; i < n; i++) {
    				lineColor[i] = DeviceUtils.nextInRange(0, 1) == 0 ? colorDark : colorHighlight;
    				lineSpeed[i] = -DeviceUtils.nextInRange(dev*400, dev*600) << 16;
    			}
    		}
        } else {
        	// moving out of the screen
        	
        	if (timeCnt > dropLimit) {
        		timeCnt = dropLimit;
        	}
        	
        	// update line positions
        	allOut = true;
    		for (int i = 0, n = lineCount << 1; i < n; i++) {
    			lineY[(i<<1)+1] += (int) ((long)lineSpeed[i] * dt / 1000);
    			// Speeds stay negative, so the effect ends once every line's lower end, the
    			// undrawn half included, is at y 0 or above.
    			if (lineY[(i<<1)+1] > 0) {
    				allOut = false;
    			}
    		}
    		
    		if (timeCnt > dropLimit / 2) {
    			if (firstY == -1) {
    				// This is the y of line lineCount-1, the last drawn one; it is captured once,
    				// and later scroll is how many pixels that line has risen since.
    				firstY = lineY[(lineCount << 1) - 1];
    			} else {
    				scroll = (firstY - lineY[(lineCount << 1) - 1]) >> 16;
    			}
    		}
    		
    		if (allOut) {
    			finished = true;
    			return 0;
    		}
        }

		return 20;
	}

	public void paint(Graphics g, ChatScreen screen, ScrollView scr, Item item) {
		if (finished) {
			return;
		}

		if (scrollWithScene) {
			g.translate(0, -scroll);
			item.paintItem(g, screen, scr);
			g.translate(0, scroll);
		}

		if (drawLines) {
			int n = lineCount;
			int sx = item.slot * scr.itemWidth
                + ((scr.itemWidth - item.icon.width) / 2);
			int lx;
            int ly;
			
			for (int i = 0; i < n; i++) {
				g.setColor(lineColor[i]);
                lx = sx + lineY[i<<1] - 2;
                ly = lineY[(i<<1)+1] >> 16;

				g.drawLine(lx, ly, lx, ly - lineLength[i]);
			}
		}
	}
}
