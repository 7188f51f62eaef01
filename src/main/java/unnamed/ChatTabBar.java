package unnamed;

import com.belvivik.app.Application;

import javax.microedition.lcdui.Graphics;

/**
 * Custom tab bar widget rendered as a single composite widget.
 * Draws two tab boxes over a two-part gradient background.
 */
public final class ChatTabBar extends Widget {
	private boolean leftActive;
	private int mode;       // border color of the right tab: 1, 2 or other
	private ImageRegion leftIcon = null;
	private ImageRegion rightIcon = null;

	// Percentage of the height where the lower background part starts
	private int splitPercent = 60;

	/**
	 * @param leftLabel  text for the left tab
	 * @param mode       border color mode of the right tab
	 */
	public ChatTabBar(String leftLabel, int mode) {
		// Width spec value requested from the parent layout.
		this.widthSpec = 16777215;
		this.mode = mode;

		// Left label
		WrappedText leftTab = new WrappedText(leftLabel);
		leftTab.tag = 1;
		leftTab.font = SkinFactory.getSmallFont().withBold();
		leftTab.textColor = new StateColor(0x352c24);
		leftTab.highlightColor = new StateColor(0xdddddd);
		leftTab.shadowX = 1;
		leftTab.shadowY = 1;
		leftTab.paddingBottom = leftTab.font.lineHeight / 4;
		addChild(leftTab);

		// Right label with fixed text
		WrappedText rightTab = new WrappedText("\u043f\u0440\u0438\u0432\u0430\u0442\u043d\u044b\u0439 \u0447\u0430\u0442");
		rightTab.tag = 2;
		rightTab.font = SkinFactory.getSmallFont().withBold();
		rightTab.textColor = new StateColor(0xded9d4);
		rightTab.setPadding(0, 0, rightTab.font.lineHeight / 8, rightTab.font.lineHeight / 4);
		addChild(rightTab);

		// Compute gradient split so the lower part covers the right label block.
		int labelBlockHeight = rightTab.font.lineHeight + rightTab.font.lineHeight / 8 + rightTab.font.lineHeight / 4;
		// Content height estimate floored at 45, close to the 46 minimum enforced in
		// onContentSize.
		int estimatedContentH = Math.max(45, leftTab.font.lineHeight + rightTab.font.lineHeight);
		// Percentage of the height where the lower background colour starts, chosen so the lower
		// part covers the right label. Example: font height 16 gives a block of 16 + 2 + 4 = 22
		// and an estimate of max(45, 32) = 45, so the split is 100 - 2200/45 = 100 - 48 = 52.
		splitPercent = 100 - (labelBlockHeight * 100 / estimatedContentH);

		// Two-part gradient background split at splitPercent
		Skin bgSkin = Skin.gradientSplit(
				0xdbd2ca, 0xb8ac9f, 0x9d8b79, 0x897560, splitPercent);
		bgSkin.bottomInnerColor = 0xa59685;
		bgSkin.bottomColor = 0x6a5846;
		this.background = bgSkin;
	}

	public final void setLeftActive(boolean active) {
		this.leftActive = active;
		invalidate();
	}

	public final void setIcon(boolean left, ImageRegion region) {
		if(left) {
			this.leftIcon = region;
		} else {
			this.rightIcon = region;
		}
		invalidate();
	}

	public final void onContentSize(int contentWidth, int contentHeight) {
		Widget leftTab = findChildByTag(1);
		Widget rightTab = findChildByTag(2);
		// Both labels are measured with an at-most width that leaves 79 pixels on the right for
		// the two 33-pixel tab boxes and their gap.
		leftTab.measure(0x80000000 | contentWidth - 79, 0);
		rightTab.measure(0x80000000 | contentWidth - 79, 0);
		this.contentWidth = contentWidth;
		contentHeight = rightTab.measuredHeight + leftTab.measuredHeight;
		// Never shorter than 46 pixels, so the 39-pixel tab boxes always fit.
		if(contentHeight < 46) contentHeight = 46;
		this.contentHeight = contentHeight;
	}

	public final void setBounds(int newX, int newY, int newWidth, int newHeight) {
		this.layoutDirty = false;
		this.posX = newX;
		this.posY = newY;
		this.width = newWidth;
		this.height = newHeight;
		Widget leftTab = findChildByTag(1);
		Widget rightTab = findChildByTag(2);
		// The right label sits on the bottom edge and the left label is stacked directly above it,
		// so the right one must be placed first.
		rightTab.setBounds(2, newHeight - rightTab.measuredHeight, rightTab.measuredWidth, rightTab.measuredHeight);
		leftTab.setBounds(2, rightTab.posY - leftTab.measuredHeight, leftTab.measuredWidth, leftTab.measuredHeight);
	}

	public final void paint(Graphics g) {
		super.paint(g);
		int savedClipX = g.getClipX();
		int savedClipY = g.getClipY();
		int savedClipW = g.getClipWidth();
		int savedClipH = g.getClipHeight();

		// Tab boxes - drawn as two side-by-side boxes on the right
		int tabGap = 3;
		int tabW = 33;  // each tab box width
		int tabH = 39;  // tab box height
		int boxLeft = this.width - 74;
		// Top of the tab boxes, centred vertically: a height of 46 gives (46 - 39) / 2 = 3.
		int boxTop = (this.height - tabH) / 2;
		// Translate Graphics so all coordinates are relative to (posX, posY)
		g.translate(posX, posY);
		ImageRegion leftImg = this.leftIcon;
		ImageRegion rightImg = this.rightIcon;
		// Same split as the background gradient, so the green fills change shade at the height
		// where the background changes.
		int barSplit = splitPercent * this.height / 100;
		g.setColor(0xFFFFFF);
		g.drawRect(boxLeft, boxTop, tabW, tabH);

		// Mode-dependent left tab border
		int userSex = Application.userSex;
		int currentMode = this.mode;
		// The first box's border follows the global Application.userSex and not this widget's
		// mode.
		if(userSex == 1) {
			g.setColor(0x91d7);
		} else if(userSex == 2) {
			g.setColor(0xfd3ffd);
		} else {
			g.setColor(0xaaaaaa);
		}
		g.drawRect(boxLeft + 1, boxTop + 1, 31, 37);

		// Left tab fill, split at the same height as the background
		g.setColor(0x7ad686);
		// Upper fill height runs from 2 below the box top down to the split; the lower fill runs
		// from the split to one pixel above the box bottom.
		g.fillRect(boxLeft + 2, boxTop + 2, 30, barSplit - 2 - boxTop);
		g.setColor(0x45c558);
		g.fillRect(boxLeft + 2, barSplit, 30, boxTop + tabH - 1 - barSplit);

		// === Right tab ===
		g.setColor(0xFFFFFF);
		g.drawRect(boxLeft + tabW + tabGap, boxTop, tabW, tabH);

		// Mode-dependent right tab border
		if(currentMode == 1) {
			g.setColor(0x91d7);
		} else if(currentMode == 2) {
			g.setColor(0xfd3ffd);
		} else {
			g.setColor(0xaaaaaa);
		}
		g.drawRect(boxLeft + tabW + tabGap + 1, boxTop + 1, 31, 37);
		if(this.leftActive) {
			g.setColor(0x7ad686);
			g.fillRect(boxLeft + 2 + tabW + tabGap, boxTop + 2, 30, barSplit - 2 - boxTop);
			g.setColor(0x45c558);
			g.fillRect(boxLeft + 2 + tabW + tabGap, barSplit, 30, boxTop + tabH - 1 - barSplit);
		} else {
			g.setColor(0xe7e5e3);
			g.fillRect(boxLeft + 2 + tabW + tabGap, boxTop + 2, 30, 36);
		}

		// Tab icons (if set) - drawn on top of tab background
		if(leftImg != null) {
			// Clipping keeps icons inside the box border; the saved clip is restored right after,
			// because clipRect only narrows the clip. It was saved before the translate.
			g.clipRect(boxLeft + 2, boxTop + 2, 30, 36);
			leftImg.draw(g, boxLeft + (tabW - leftImg.width) / 2, boxTop + 4);
			g.setClip(savedClipX - posX, savedClipY - posY, savedClipW, savedClipH);
		}
		if(rightImg != null) {
			g.clipRect(boxLeft + tabW + tabGap + 2, boxTop + 2, 30, 36);
			rightImg.draw(g, boxLeft + tabW + tabGap + (tabW - rightImg.width) / 2, boxTop + 4);
			g.setClip(savedClipX - posX, savedClipY - posY, savedClipW, savedClipH);
		}

		g.translate(-posX, -posY);
	}
}
