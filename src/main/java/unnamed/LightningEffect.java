/*
 * Draws a jittering bolt over an item for a set duration, with the item shaking beside it. tick
 * rebuilds a random polyline of 13 to 19 points every 40–90 ms and picks a horizontal shake of -2
 * to 2 pixels every 20–40 ms. The points are stored as x,y pairs relative to the icon's left edge
 * and scr.barY. Until the first rebuild, pointCount is 0 and paint draws no bolt.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** 
 * Draws a lightning bolt on the segment
 * 
 */
public final class LightningEffect extends Action {
	private int duration;
	private long startTime;
	private long nextRegenTime;
	private long nextShakeTime;
	private int[] points;
	private int pointCount;
	private int shakeOffset;
	
	public LightningEffect(int duration) {
		super();
		this.duration = duration;
		this.points = new int[38]; // maximum 19 points
		this.pointCount = 0;
	}
	
	public Action copy() {
		return new LightningEffect(duration);
	}

	public void start(long currentTime, ChatScreen screen, ScrollView scr,
			Item item) {
		this.startTime = currentTime;
		// Both deadlines start at the start time, so the first tick builds a bolt and a shake at
		// once.
		this.nextRegenTime = currentTime;
		this.nextShakeTime = currentTime;
	}

	public int tick(long currentTime, ChatScreen screen, ScrollView scr,
			Item item) {
		int timeCnt = (int)(currentTime - startTime);
		
		if (timeCnt >= duration) {
			finished = true;
		} else {
			if (currentTime >= nextRegenTime) {
				pointCount = DeviceUtils.nextInRange(13, 19);
				
				int[] points = this.points;
				int cnt = pointCount;
				// x spans from a third of the icon width left of the icon to four thirds of it;
				// with an icon 30 wide that is -10 to 40.
				int minX = (-item.icon.width / 3);
				int maxX = (item.icon.width << 2) / 3;
				int h = scr.height;
				
				points[0] = DeviceUtils.nextInRange(minX, maxX);
				points[1] = 0;
				for (int i = 1; i < cnt; i++) {
					points[i<<1] = DeviceUtils.nextInRange(minX, maxX);
					// Each point's height falls in its own band of height/cnt, so the bolt
					// always climbs steadily with no backtracking; for example with h 190 and cnt
					// 19, point 3 lies between 20 and 30.
					points[(i<<1)+1] = DeviceUtils.nextInRange((i - 1) * h / cnt, i*h/cnt);
				}
				
				nextRegenTime = currentTime + DeviceUtils.nextInRange(40, 90);
			}
			
			if (currentTime >= nextShakeTime) {
				shakeOffset = DeviceUtils.nextInRange(-2, 2);
				nextShakeTime = currentTime + DeviceUtils.nextInRange(20, 40);
			}
		}
		
		return 20;
	}

	public void paint(Graphics g, ChatScreen screen, ScrollView scr,
			Item item) {
		g.translate(shakeOffset, 0);
		item.paintItem(g, screen, scr);
		g.translate(-shakeOffset, 0);
		
		int x = item.slot * scr.itemWidth 
				+ (scr.itemWidth - item.icon.width) / 2;
		// Stored y values are heights above barY, so they are subtracted to move up the screen.
		int y = scr.barY;
		int[] points = this.points;
		int cnt = pointCount;
		
		// Each segment is six one-pixel lines: offsets -2, -1, +2 and +3 in 0x32a6ff, and 0 and +1
		// in 0xffffff, giving a two-pixel core between two coloured strands.
		for (int i = 0; i < cnt - 1; i++) {
			g.setColor(0x32a6ff);
			g.drawLine(x + points[i<<1] - 2, y - points[(i<<1) + 1],
					x + points[(i<<1) + 2] - 2, y - points[(i<<1) + 3]);
			g.drawLine(x + points[i<<1] - 1, y - points[(i<<1) + 1],
					x + points[(i<<1) + 2] - 1, y - points[(i<<1) + 3]);
			g.drawLine(x + points[i<<1] + 2, y - points[(i<<1) + 1],
					x + points[(i<<1) + 2] + 2, y - points[(i<<1) + 3]);
			g.drawLine(x + points[i<<1] + 3, y - points[(i<<1) + 1],
					x + points[(i<<1) + 2] + 3, y - points[(i<<1) + 3]);
			g.setColor(0xffffff);
			g.drawLine(x + points[i<<1] + 1, y - points[(i<<1) + 1],
					x + points[(i<<1) + 2] + 1, y - points[(i<<1) + 3]);
			g.drawLine(x + points[i<<1], y - points[(i<<1) + 1],
					x + points[(i<<1) + 2], y - points[(i<<1) + 3]);
		}
	}
}
