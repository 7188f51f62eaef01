/*
 * Animates an item by revealing a dialog sprite and its mirror image outward from the centre of
 * the item's slot. It then keeps the sprite shown until duration has passed since the slide ended,
 * painting the item on top.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SlideImageTransition extends Action {
	private int duration;
	private long startTime;
	private int yOffset;
	private int offset;
	private int slideDistance;
	private int phase;
	private int moveTime;
	
	private ImageRegion image;
	
	public SlideImageTransition(int duration) {
		this.duration = duration;
		this.moveTime = 300;
		
		this.image = ChatSprites.getDialogSprite();
	}
	
	public Action copy() {
		return new SlideImageTransition(duration);
	}
	
	public void start(long time, ChatScreen screen, ScrollView view, Item item) {
		// Lifts the sprite by a third of the height difference into the icon area; slideDistance
		// is twice the sprite width, so both halves end fully shown.
		yOffset = (item.icon.height - image.height) / 3;
		offset = 0;
		slideDistance = image.width << 1;
		startTime = time;
	}
	public int tick(long time, ChatScreen screen, ScrollView view, Item item) {
		int elapsed = (int)(time - startTime);
		if (elapsed >= duration) {
			finished = true;
			return 20;
		}
		if (phase == 0) {
			if (elapsed > moveTime) { elapsed = moveTime; }
			// Linear ramp from 0 to slideDistance over moveTime: with a 20-pixel distance, 150 ms
			// gives 10.
			offset = ((0) * (moveTime - elapsed) + (slideDistance) * elapsed) / moveTime;
			if (elapsed == moveTime) {
				startTime = time;
				++phase;
			}
		} else {
			if (elapsed > duration) { elapsed = duration; }
			if (elapsed == duration) {
				return 20;
			}
		}
		return 20;
	}

	public void paint(Graphics g, ChatScreen screen, ScrollView view, Item item) {
		if (finished) { return; }
		ImageRegion image = this.image;
		
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		
		int centerX = item.slot * view.itemWidth + view.itemWidth / 2;
		// The clip band is offset pixels wide and centred on the slot, so it widens as offset
		// grows; the mirrored copy sits right of centre and the plain one left.
		g.clipRect(centerX - offset / 2, clipY, offset, clipHeight);
		
		image.drawTransformed(g, centerX, view.barY - item.icon.height + yOffset, true, false);
		image.draw(g, centerX - image.width, view.barY - item.icon.height + yOffset);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		
		item.paintItem(g, screen, view);
	}
}
