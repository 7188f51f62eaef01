/*
 * Reveals or hides an item through a clip rectangle that changes over three phases around the icon
 * centre, with white edge lines drawn along it. Forward runs phases 0, 1, 2 and reversed runs 2,
 * 1, 0; phases 0 and 2 last openTime and phase 1 lasts closeTime, each phase restarting the clock.
 * An optional inner action is ticked and painted inside the clip. At the end it is handed to the
 * item as its pending effect, and onEnd is sent to the screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WipeTransition extends Action {
	private int duration;
	private boolean reversed;
	
	private int openTime;
	private int closeTime;
	
	private int phase;
	private int halfWidth;
	private int fullHalfWidth;
	private int halfHeight;
	private int fullHalfHeight;
	
	private long startTime;
	
	// config
	public Action inner;
	public Command2 onEnd;
	
	public WipeTransition(int duration, boolean reversed) {
		this.duration = duration;
		// Duration 900 gives openTime 600 and closeTime 300; the whole run lasts two openTimes
		// plus one closeTime.
		this.openTime = (duration << 1) / 3;
		this.closeTime = duration / 3;
		this.reversed = reversed;
	}
	
	public Action copy() {
		return new WipeTransition(duration, reversed);
	}
	
	public void start(long time, ChatScreen screen, ScrollView view, Item item) {
		if (reversed) {
			phase = 2;
			halfWidth = fullHalfWidth = item.icon.width / 2;
			fullHalfHeight = item.icon.height / 2;
			halfHeight = 0;
		} else {
			phase = 0;
			halfWidth = fullHalfWidth = item.icon.width / 2;
			halfHeight = fullHalfHeight = item.icon.height / 2;
		}
		
		// Reads the system clock rather than the time argument, so the times passed to tick must
		// come from the same clock.
		startTime = System.currentTimeMillis();
	}
	public int tick(long time, ChatScreen screen, ScrollView view, Item item) {
		if (finished) {
			return 20;
		}
		if (inner != null) {
			inner.tick(time, screen, view, item);
		}
		
		int elapsed = (int)(time - startTime);
		int duration = phase == 0 || phase == 2?openTime:closeTime;
		if (elapsed > duration) { elapsed = duration; }
		
		// Reversed phase 2 narrows the width, phase 1 opens the height from 0, and phase 0 widens
		// the width while the height closes.
		if (reversed) {
			if (phase == 0) {
				// (d - e + e * full) / d runs from 1 to the full half width: full 16, d 600 and e
				// 300 give 5100 / 600 = 8.
				halfWidth = (duration - elapsed + elapsed * fullHalfWidth) / duration;
				halfHeight = (duration - elapsed) * fullHalfHeight / duration;
			} else if (phase == 1) {
				halfHeight = elapsed * fullHalfHeight / duration;
			} else {
				halfWidth = ((duration - elapsed) * fullHalfWidth + (elapsed)) / duration;
			}
		} else {
			if (phase == 0) {
				// Forward phase 0 narrows the box from full width to 1 while its height opens from
				// 0; phase 1 closes the height to 0, and phase 2 widens the box back from 1 to
				// full.
				halfWidth = ((duration - elapsed) * fullHalfWidth + (elapsed)) / duration;
				halfHeight = elapsed * fullHalfHeight / duration;
			} else if (phase == 1) {
				halfHeight = (duration - elapsed) * fullHalfHeight / duration;
			} else {
				halfWidth = (duration - elapsed + elapsed * fullHalfWidth) / duration;
			}
		}
		if (reversed) {
			if (elapsed == duration) {
				if (phase == 0) {
					finished = true;
					if (inner != null) { item.pendingEffect = inner; }
					if (onEnd != null) { screen.handleEvent(null, onEnd.id, onEnd.getArgs()); }
					// Returns 0 rather than 20 on the tick that ends the transition.
					return 0; 
				}
				--phase;
				startTime = time;
			}
		} else if (elapsed == duration) {
			if (phase == 2) {
				finished = true;
				if (inner != null) {
					item.pendingEffect = inner;
				}
				if (onEnd != null) { screen.handleEvent(null, onEnd.id, onEnd.getArgs()); }
				return 0;
			}
			++phase;
			startTime = time;
		}
		
		return 20;
	}

	public void paint(Graphics g, ChatScreen screen, ScrollView view, Item item) {
		if (finished) { return; }
		
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		
		int centerX = item.slot * view.itemWidth + (view.itemWidth / 2);
		int centerY = view.barY - item.icon.height;
		int offsetY = item.icon.height / 2;
		centerY += offsetY;
		
		// Reversed phase 0 keeps the full icon height in the clip, so only the width changes on
		// screen.
		if (reversed && phase == 0) {
			g.clipRect(centerX - halfWidth, centerY - offsetY, halfWidth << 1, item.icon.height);
		} else {
			g.clipRect(centerX - halfWidth, centerY - halfHeight, halfWidth << 1, halfHeight << 1);
		}
		if (inner != null) {
			inner.paint(g, screen, view, item);
		} else {
			item.paintItem(g, screen, view);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		
		g.setColor(0xffffff);
		// Phase 2 marks a horizontal slit with one line and two shorter ones beside it; the other
		// phases draw the left and right edges, with shorter lines just outside them.
		if (phase == 2) {
			g.drawLine(centerX - halfWidth, centerY, centerX + halfWidth, centerY);
			g.drawLine(centerX - halfWidth / 2, centerY + 1, centerX + halfWidth / 2, centerY + 1);
			g.drawLine(centerX - halfWidth / 2, centerY - 1, centerX + halfWidth / 2, centerY - 1);
		} else {
			g.drawLine(centerX - halfWidth, centerY - halfHeight, centerX - halfWidth, centerY + halfHeight);
			g.drawLine(centerX + halfWidth - 1, centerY - halfHeight, centerX + halfWidth - 1, centerY + halfHeight);
			g.drawLine(centerX - halfWidth - 1, centerY - halfHeight / 2, centerX - halfWidth - 1, centerY + halfHeight / 2);
			g.drawLine(centerX + halfWidth, centerY - halfHeight / 2, centerX + halfWidth, centerY + halfHeight / 2);
		}
	}
}
