/*
 * Draws a soft-key bar with a clickable text button at each edge and, between them, either the
 * shared overlay widgets or (when there are none and Application.showTime is set)
 * RenderCanvas.timeText. setLeftCommand and setRightCommand supply each button's command and
 * label, and a button is painted and reacts only while its command is non-null. Soft-key presses
 * in handleKey and button clicks reported back through handleEvent both end in the bar's listener
 * receiving the stored command's id and arguments. measure sizes the buttons, and setBounds places
 * them from those sizes, so measure must come first.
 */
package unnamed;

import com.belvivik.app.Application;

import javax.microedition.lcdui.Graphics;

public final class ButtonBar extends Widget implements EventHandler {
	/**
	 * Shared by every ButtonBar: the first overlayCount entries are measured, centered and painted
	 * in place of the clock.
	 */
	public static Widget[] overlays = new Widget[3];
	public static int overlayCount = 0;

	public Command2 leftCommand;
	public Command2 rightCommand;

	private WrappedText leftButton;
	private WrappedText rightButton;

	private boolean useAltStyle;

	public ButtonBar() {
		this(false);
	}

	public ButtonBar(boolean alt) {
		useAltStyle = alt;
		leftButton = new WrappedText();
		leftButton.setText("");
		rightButton = new WrappedText();
		rightButton.setText("");

		leftButton.clickable = true;
		rightButton.clickable = true;

		leftButton.focusable = true;
		rightButton.focusable = true;

		leftButton.font = rightButton.font = style.titleFont;
		Theme.applyStyle(useAltStyle ? style.normalSkin : style.focusedSkin, leftButton);
		Theme.applyStyle(useAltStyle ? style.normalSkin : style.focusedSkin, rightButton);
		rightButton.paddingRight = leftButton.paddingLeft = 3;
		rightButton.paddingLeft = leftButton.paddingRight = 5;
		rightButton.paddingTop = leftButton.paddingTop = 3;
		rightButton.paddingBottom = leftButton.paddingBottom = 1;

		int vpadding = SkinFactory.largeScreen ? 3 : 1;
		// The last two arguments are vpadding doubled: 6 on a large screen, 2 otherwise.
		leftButton.setPadding(3, 5, vpadding << 1, vpadding << 1);
		rightButton.setPadding(5, 3, vpadding << 1, vpadding << 1);
		rightButton.background = leftButton.background = null;
		// command ids checked in handleEvent
		leftButton.command = new Command2(720628314);
		rightButton.command = new Command2(106270895);

		// With the bar as their listener, button clicks come back to handleEvent under the two ids
		// above.
		leftButton.listener = this;
		rightButton.listener = this;

		addChild(leftButton);
		addChild(rightButton);

		background = useAltStyle ? style.labelStyle : style.buttonStyle;

		minHeight = 25;
	}

	/**
	 * A null command blanks the label whatever label is passed; setText runs only when the text
	 * changes.
	 */
	public final void setLeftCommand(Command2 command, String label) {
		leftCommand = command;
		String newLabel = command == null ? "" : label;
		if (!leftButton.text.equals(newLabel)) {
			leftButton.setText(newLabel);
		}
	}

	public final void setRightCommand(Command2 command, String label) {
		rightCommand = command;
		String newLabel = command == null ? "" : label;
		if (!rightButton.text.equals(newLabel)) {
			rightButton.setText(newLabel);
		}
	}

	/**
	 * Always takes the full screen width, whatever availWidth is. An overlay is measured only
	 * while its measuredWidth is 0. Example: a 240-pixel screen with overlays 40 and 20 wide puts
	 * them at x 90 and 130, and limits each button to (240 - 60) / 2 = 90 pixels.
	 */
	public final void measure(int availWidth, int availHeight) {
		measuredWidth = RenderCanvas.screenWidth;
		int actualWidth = measuredWidth;

		int centerContentWidth = 0;
		Widget item;
		for (int i = 0; i < overlayCount; i++) {
			item = overlays[i];
			if (item.measuredWidth == 0) {
				item.measure(0x80000000 | actualWidth, 0);
			}
			centerContentWidth += item.measuredWidth;
		}

		// Uses the buttons' heights as they stand, before the calls below re-measure them.
		measuredHeight = leftButton.measuredHeight > rightButton.measuredHeight ?
				leftButton.measuredHeight : rightButton.measuredHeight;

		int centerContentPosX = (actualWidth - centerContentWidth) / 2;

		for (int i = 0; i < overlayCount; i++) {
			item = overlays[i];
			item.setBounds(centerContentPosX, (measuredHeight - item.measuredHeight) / 2,
					item.measuredWidth, item.measuredHeight);
			centerContentPosX += item.measuredWidth;
		}

		int contentWidth = actualWidth - centerContentWidth;
		leftButton.measure(0x80000000 | (contentWidth / 2), 0);
		rightButton.measure(0x80000000 | (contentWidth / 2), 0);
	}

	/**
	 * Both buttons are centered vertically; for example, a height of 25, no padding and a 19-pixel
	 * button give y = 3.
	 */
	public final void setBounds(int newX, int newY, int newWidth, int newHeight) {
		layoutDirty = false;
		posX = newX;
		posY = newY;
		width = newWidth;
		height = newHeight;

		leftButton.setBounds(paddingLeft,
				paddingTop +
						((height - paddingTop - paddingBottom
						- leftButton.measuredHeight) / 2),
				leftButton.measuredWidth, leftButton.measuredHeight);

		rightButton.setBounds(paddingLeft + width - rightButton.measuredWidth,
				paddingTop +
						((height - paddingTop - paddingBottom
								- rightButton.measuredHeight) / 2),
				rightButton.measuredWidth, rightButton.measuredHeight);

		// timeText is shared through RenderCanvas, so each layout re-skins it to this bar's style.
		if (Application.showTime) {
			Theme.applyStyle(useAltStyle ? style.normalSkin : style.focusedSkin, RenderCanvas.timeText);
		}
	}

	// key types: 0 press, 1 release
	public final boolean handleKey(int keyType, int keyCode) {
		// A release fires a command only when this bar saw the matching press, which sets the
		// pressed bit. Every key is reported as handled.
		if (keyType == 0) {
			if (keyCode == RenderCanvas.softLeft) {
				if (leftCommand != null) {
					leftButton.setPressed(true);
				}
			} else if (keyCode == RenderCanvas.softRight) {
				if (rightCommand != null) {
					rightButton.setPressed(true);
				}
			}
		} else if (keyType == 1) {
			if (keyCode == RenderCanvas.softLeft) {
				// pressed state bit
				if ((leftButton.state & 2) != 0) {
					if (leftCommand != null) {
						leftButton.setPressed(false);
						if (listener != null) {
							listener.handleEvent(this, leftCommand.id, leftCommand.getArgs());
						}
					}
				}
			} else if (keyCode == RenderCanvas.softRight) {
				if ((rightButton.state & 2) != 0) {
					if (rightCommand != null) {
						rightButton.setPressed(false);
						if (listener != null) {
							listener.handleEvent(this, rightCommand.id, rightCommand.getArgs());
						}
					}
				}
			}
		}

		return true;
	}

	/**
	 * Unlike handleKey, this path checks only that a command is set, not the pressed state.
	 */
	public final void handleEvent(Object from, int eventId, Object[] args) {
		if (eventId == 720628314) {
			if (leftCommand != null) {
				if (listener != null) {
					listener.handleEvent(this, leftCommand.id, leftCommand.getArgs());
				}
			}
		} else if (eventId == 106270895) {
			if (rightCommand != null) {
				if (listener != null) {
					listener.handleEvent(this, rightCommand.id, rightCommand.getArgs());
				}
			}
		}
	}

	/**
	 * Skips painting when the bar lies wholly outside the clip. Children have bar-relative bounds,
	 * so they are painted after translating to the bar's corner.
	 */
	public final void paint(Graphics g) {
		if (layoutDirty) {
			relayout();
		}

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipRight = clipX + g.getClipWidth();
		int clipBottom = clipY + g.getClipHeight();
		int paintLeft = posX;
		int paintTop = posY;
		if (paintLeft + width < clipX || paintLeft >= clipRight || paintTop + height < clipY
				|| paintTop >= clipBottom) {
			return;
		}

		if (background != null) {
			if (background.state != state) {
				background.setState(state);
			}

			background.paint(g, paintLeft, paintTop, width, height);
		}

		g.translate(paintLeft, paintTop);
		if (leftCommand != null) {
			leftButton.paint(g);
		}

		if (rightCommand != null) {
			rightButton.paint(g);
		}

		if (overlayCount != 0) {
			Widget[] localOverlays = ButtonBar.overlays;
			int localOverlayCount = ButtonBar.overlayCount;

			for (int i = 0; i < localOverlayCount; i++) {
				localOverlays[i].paint(g);
			}
		} else if (Application.showTime) {
			Widget timeLabel = RenderCanvas.timeText;
			// The clock is centered from its current size; for example, a 60-wide label on a
			// 240-wide bar lands at x 90.
			int offsetX = (width - timeLabel.width) / 2;
			int offsetY = (height - timeLabel.height) / 2;
			g.translate(offsetX, offsetY);
			timeLabel.paint(g);
			g.translate(-offsetX, -offsetY);
		}

		g.translate(-paintLeft, -paintTop);
	}
}
