package unnamed;

import javax.microedition.lcdui.Graphics;

/** 
 * Slides the segment in the screen with some background color.
 * 
 */
public final class SlideInEffect extends Action {
	private long startTime;
	private int offsetY;
	private int durationMs;
	private int switchTime;
	private int fadeLimit = 250;
	private int phase;
	private static Skin defaultPaint = (RenderCanvas.alphaSupported 
			? Skin.ofBitmapFill(0x88ffff00, 16, 16) : Skin.checkerboard(0xffff00));
	private Skin paint;
	
	private SlideInEffect(int durationMs, int switchTime) {
		this.durationMs = durationMs;
		this.switchTime = switchTime;
	}
	
	/** 
	 * Creates the effect with the default background paint.
	 * @param switchTime milliseconds the effect stays after sliding in
	 * */
	public SlideInEffect(int switchTime) {
		super();
		paint = defaultPaint;
		durationMs = 300;
		this.switchTime = switchTime;
	}

	public Action copy() {
		SlideInEffect copy = new SlideInEffect(durationMs, switchTime);
		copy.paint = paint;
		return copy;
	}

	public void start(long startTime, ChatScreen screen, ScrollView scr,
			Item item) {
		// The clock is read here instead of taking the given start time.
		this.startTime = System.currentTimeMillis();
		this.offsetY = -screen.segmentHeight;
		this.phase = 0;
	}

	public int tick(long currentTime, ChatScreen screen, ScrollView scr, 
			Item item) {
        int timeCnt = (int)(currentTime - startTime);
        
        if (phase == 0) {
        	if (timeCnt > durationMs) {
        		timeCnt = durationMs;
        	}
        	
        	// offsetY eases linearly from minus segmentHeight up to 0; for example with 300 ms and
        	// segmentHeight 120, at 150 ms it is -60.
        	offsetY = (durationMs - timeCnt) * -screen.segmentHeight / durationMs;
        	
        	// Because timeCnt is clamped above, this always fires once the duration has passed,
        	// and the hold timer then restarts from the current time.
        	if (timeCnt == durationMs) {
        		phase = 1;
        		startTime = currentTime;
        	}
        } else {
        	if (timeCnt > switchTime) {
        		finished = true;
        	}
        }
        
		return 20;
	}

	public void paint(Graphics g, ChatScreen screen, ScrollView scr,
			Item item) {
        if (finished) {
            return;
        }
        
    	int sx = item.slot * scr.itemWidth;
    	int sy = offsetY;
    	int w = scr.itemWidth;
    	int h = screen.segmentHeight;
    	
    	paint.paint(g, sx, sy, w, h);
    	item.paintItem(g, screen, scr);
	}
}
