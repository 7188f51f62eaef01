/*
 * Shows one child through a scrollable viewport. onContentSize measures the child and records its
 * full size against the visible size; setBounds places the child and clamps scrollY. Both feed the
 * dirty rectangle, which extendDirtyRegion keeps in content coordinates and forwards to the parent
 * shifted by position and scroll. Keys, drags and propagateRegion change scrollX and scrollY, and
 * when Application.flingEnabled and buffered are both set, keys and drag releases start a fling
 * that animate slows on 30 ms ticks while fading the thumb color. paint draws through a
 * RenderCanvas buffer (reusing the last frame when only the vertical scroll moved) or straight to
 * the screen, and then empties the dirty rectangle.
 */
package unnamed;

import com.belvivik.app.Application;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scroll container for exactly one child; fullWidth/fullHeight hold the child's full size
 * and contentWidth/contentHeight the visible part, so scroll range is 0..full - content on
 * each axis.
 */
public final class ScrollPanel extends Widget {
	public int backColor = 0xffffff;

	/**
	 * Key passed to RenderCanvas.getBuffer; setBounds replaces it with a new
	 * DeviceUtils.nextRandom value on every layout.
	 */
	private int bufferKey = DeviceUtils.nextRandom();

	public int scrollX;

	public int scrollY;

	/**
	 * 是否显示
	 */
	private boolean hasHorizontalBar;

	/**
	 * 是否显示
	 */
	private boolean hasVerticalBar;

	public boolean scrollBarsVisible = true;
	public boolean centerHorizontal = false;
	public boolean stickToBottom;

	public int fullWidth;
	public int fullHeight;

	private boolean dragging;

	private int dragStartScrollX;
	private int dragStartScrollY;

	private int pressX;
	private int pressY;

	private int flingSpeed = 0;
	private boolean flinging;
	private boolean flingDown;
	private long flingStartTime;
	private long lastEventTime;
	private long pressTime;

	/**
	 * The last four scrollY values and their times during a drag, oldest first. A press fills all
	 * four with the current position, so the first speed samples are zero.
	 */
	private int[] dragHistoryY = new int[4];
	private long[] dragHistoryTime = new long[4];

	private boolean scrollAnimating;
	private long animStartTime;

	/**
	 * The thumb is drawn in currentThumbColor, which animate fades from thumbColor to trackColor;
	 * it starts at the track color.
	 */
	private int trackColor = style.textColor;
	private int thumbColor = style.highlightColor;
	private int currentThumbColor = trackColor;

	public ScrollPanel(boolean showHorizontalBar, boolean showVerticalBar) {
		hasHorizontalBar = showHorizontalBar;
		hasVerticalBar = showVerticalBar;
	}

	/**
	 * More than one child throws. With stickToBottom and vertical overflow, a view that used to
	 * show everything jumps to the bottom; otherwise scrollY grows by the change in full height,
	 * keeping its distance from the bottom. Example: old full 500, view 200, scrollY 300 and new
	 * full 560 give 360, still the bottom.
	 */
	public final void onContentSize(int availWidth, int availHeight) {
		if (childCount == 0)return;
		if (childCount == 1) {
			int oldViewHeight = contentHeight;
			int oldFullHeight = fullHeight;
			// a scrollable axis is measured without a size limit
			int widthSpec = hasHorizontalBar ? 0 : 0x80000000 | availWidth;
			int heightSpec = hasVerticalBar ? 0 : 0x80000000 | availHeight;
			children[0].measure(widthSpec, heightSpec);
			fullWidth = children[0].measuredWidth;
			fullHeight = children[0].measuredHeight;

			// The visible size never exceeds the full size here, so full - content is the largest
			// scroll offset and is not negative.
			contentWidth = Math.min(availWidth, fullWidth);
			contentHeight = Math.min(availHeight, fullHeight);

			if (hasVerticalBar && contentHeight < fullHeight) {
				if (stickToBottom) {
					if (oldFullHeight <= oldViewHeight) {
						scrollY = fullHeight - contentHeight;
					} else {
						scrollY += (fullHeight - oldFullHeight);
					}

					if (scrollY > fullHeight - contentHeight) {
						scrollY = fullHeight - contentHeight;
					}

					if (scrollY < 0) {
						scrollY = 0;
					}
				}
			}
		} else {
			throw new IllegalStateException("288808356");
		}
	}

	public final void setBounds(int newX, int newY, int newWidth, int newHeight) {
		layoutDirty = false;
		posX = newX;
		posY = newY;
		width = newWidth;
		height = newHeight;

		if (childCount != 0) {
			// Content shorter than the inner height with stickToBottom is anchored at the bottom;
			// for example, height 200, no padding and a 50-pixel child give y 150.
			if (fullHeight < newHeight - paddingTop - paddingBottom && stickToBottom) {
				children[0].setBounds(paddingLeft, newHeight - paddingBottom - children[0].measuredHeight, children[0].measuredWidth, children[0].measuredHeight);
			} else {
				children[0].setBounds(paddingLeft, paddingTop, children[0].measuredWidth, children[0].measuredHeight);
			}
		}

		// The upper bound is checked before the lower one, so a negative limit still ends at 0.
		if (scrollY > fullHeight - contentHeight) {
			scrollY = fullHeight - contentHeight;
		}

		if (scrollY < 0) {
			scrollY = 0;
		}

		bufferKey = DeviceUtils.nextRandom();
		if (buffered) {
			// A non-plain background turns buffered painting off for good; buffered is never set
			// back to true here.
			buffered = background == null || background.type == 0;
		}

		// The whole child is marked dirty after each layout, with negative sizes taken as 0.
		extendDirtyRegion(
				0, 0,
				fullWidth < 0?0:fullWidth,
				fullHeight < 0?0:fullHeight
		);
	}

	/**
	 * The rectangle counts as empty when it has zero width or height, and is then replaced rather
	 * than grown. The parent receives the same area moved by posX - scrollX and posY - scrollY,
	 * which turns content coordinates into the parent's.
	 */
	public final void extendDirtyRegion(int pendingLeft, int pendingTop, int pendingWidth, int pendingHeight) {
		if (minX == maxX || minY == maxY) {
			minX = pendingLeft;
			minY = pendingTop;
			maxX = pendingLeft + pendingWidth;
			maxY = pendingTop + pendingHeight;
		} else {
			if (minX > pendingLeft) {
				minX = pendingLeft;
			}

			if (minY > pendingTop) {
				minY = pendingTop;
			}

			if (maxX < (pendingLeft + pendingWidth)) {
				maxX = pendingLeft + pendingWidth;
			}

			if (maxY < (pendingTop + pendingHeight)) {
				maxY = pendingTop + pendingHeight;
			}
		}

		if (parent != null) {
			if (parent instanceof Widget) {
				((Widget) parent).extendDirtyRegion(posX + pendingLeft - scrollX, posY + pendingTop - scrollY, pendingWidth, pendingHeight);
			} else {
				if (parent instanceof ViewContainer) {
					((ViewContainer) parent).updateClip(posX + pendingLeft - scrollX, posY + pendingTop - scrollY, pendingWidth, pendingHeight);
				}
			}
		}
	}

	/**
	 * Dirties the panel's whole bounds in the parent, which is done after every scroll change.
	 */
	private void repaintBounds() {
		if (parent != null) {
			if (parent instanceof Widget) {
				((Widget) parent).extendDirtyRegion(posX, posY, width, height);
			} else {
				if (parent instanceof ViewContainer) {
					((ViewContainer) parent).updateClip(posX, posY, width, height);
				}
			}
		}
	}

	/**
	 * Dirties only the 4-pixel strip at the right edge, where the vertical thumb is drawn.
	 */
	private void repaintScrollBar() {
		if (parent != null) {
			if (parent instanceof Widget) {
				((Widget) parent).extendDirtyRegion(posX + width - 4, posY, 4, height);
			} else {
				if (parent instanceof ViewContainer) {
					((ViewContainer) parent).updateClip(posX + width - 4, posY, 4, height);
				}
			}
		}
	}

	/**
	 * The child gets each key first. Up or down on press or repeat then scrolls: in fling mode by
	 * starting or re-aiming a fling at lineHeight * 700, otherwise by two thirds of a line (10
	 * pixels for a 15-pixel line). Other keys return false.
	 */
	public final boolean handleKey(int keyType, int keyCode) {
		if (childCount == 0) {
			return false;
		} else {
			if (children[0].handleKey(keyType, keyCode)) {
				return true;
			} else {
				// key press or key repeat
				if (keyType == 0 || keyType == 2) {

					if (Application.flingEnabled && buffered) {
						if (keyCode == RenderCanvas.gameUp) {
							flingSpeed = style.defaultFont.lineHeight * 700;
							// The clock restarts only when no fling runs or the direction
							// reverses, so a held key refills the speed without resetting the
							// decay schedule.
							if (!flinging || flingDown) {
								flinging = true;
								flingDown = false;
								pressTime = System.currentTimeMillis();
								lastEventTime = flingStartTime = pressTime;
								scheduleTick(0);
							}

							if (scrollBarsVisible) {
								scrollAnimating = true;
								animStartTime = System.currentTimeMillis();
								scheduleTick(0);
							}
							return true;
						} else if (keyCode == RenderCanvas.gameDown) {
							flingSpeed = style.defaultFont.lineHeight * 700;
							if (!flinging || !flingDown) {
								flinging = true;
								flingDown = true;
								pressTime = System.currentTimeMillis();
								lastEventTime = flingStartTime = pressTime;
								scheduleTick(0);
							}

							if (scrollBarsVisible) {
								scrollAnimating = true;
								animStartTime = System.currentTimeMillis();
								scheduleTick(0);
							}
							return true;
						}

						return false;
					} else {
						if (keyCode == RenderCanvas.gameUp) {
							if (scrollY != 0) {
								scrollY -= (style.defaultFont.lineHeight << 1) / 3;
							}

							if (scrollY < 0) {
								scrollY = 0;
							}

							repaintBounds();
							return true;
						} else if (keyCode == RenderCanvas.gameDown) {
							scrollY += (style.defaultFont.lineHeight << 1) / 3;

							if (scrollY > fullHeight - contentHeight) {
								scrollY = fullHeight - contentHeight;
							}

							repaintBounds();
							return true;
						}

						return false;
					}
				} else {
					return false;
				}
			}
		}
	}

	// event types: 3 press, 4 release, 5 drag, 6 cancel
	public final boolean handlePointer(int eventType, int localX, int localY) {
		// While a drag is in progress, every event except a new press is handled in the first
		// branch and returns true. Points passed to a child are converted with local - child.pos +
		// scroll, which gives the child's own scrolled coordinates.
		if (childCount == 0) {
			return false;
		} else if (dragging && eventType != 3) {
			if (eventType == 5) {
				if (capturedChild != null) {
					int moveDistanceX = localX - pressX;
					if (moveDistanceX < 0) {
						moveDistanceX = -moveDistanceX;
					}

					int moveDistanceY = localY - pressY;
					if (moveDistanceY < 0) {
						moveDistanceY = -moveDistanceY;
					}

					// Once the pointer moves past dragThreshold on either axis, the child that
					// took the press gets a cancel (6) and is released, so a drag does not also
					// act as a tap on it.
					if (moveDistanceX > RenderCanvas.dragThreshold || moveDistanceY > RenderCanvas.dragThreshold) {
						capturedChild.handlePointer(6, localX - capturedChild.posX + scrollX, localY - capturedChild.posY + scrollY);
						capturedChild = null;
					}
				}

				// Scroll moves opposite to the finger: moving 30 pixels up from the press adds 30
				// to the starting scroll. Each axis is then clamped to 0..full - content.
				scrollX = pressX - localX + dragStartScrollX;
				if (scrollX > fullWidth - contentWidth) {
					scrollX = fullWidth - contentWidth;
				}

				if (scrollX < 0) {
					scrollX = 0;
				}

				scrollY = pressY - localY + dragStartScrollY;
				if (scrollY > fullHeight - contentHeight) {
					scrollY = fullHeight - contentHeight;
				}

				if (scrollY < 0) {
					scrollY = 0;
				}

				if (Application.flingEnabled && buffered) {
					currentThumbColor = thumbColor;
					// Shifts the history left by one slot and stores the newest sample in slot 3.
					for (int i = 1; i < 4; i++) {
						dragHistoryY[i - 1] = dragHistoryY[i];
						dragHistoryTime[i - 1] = dragHistoryTime[i];
					}
					dragHistoryY[3] = scrollY;
					dragHistoryTime[3] = System.currentTimeMillis();
					animStartTime = System.currentTimeMillis();
				}

				repaintBounds();
			} else if (eventType == 4 || eventType == 6) {
				if (capturedChild != null) {
					capturedChild.handlePointer(eventType, localX - capturedChild.posX + scrollX, localY - capturedChild.posY + scrollY);
					capturedChild = null;
				}

				if (Application.flingEnabled && buffered) {
					// Sums three speeds in pixels per second from successive samples, treating a
					// zero time gap as 1 ms, then scales the sum by 5/4. Example: Y values 100,
					// 110, 120 and 130 taken 20 ms apart give 500 each, a sum of 1500 and
					// flingSpeed 1875 downward. animate ends any speed below 999 on its first
					// tick.
					int speedSum = 0;
					for (int i = 1; i < 4; i++) {
						int timeDiff = (int) (dragHistoryTime[i] - dragHistoryTime[i - 1]);
						if (timeDiff == 0) {
							timeDiff = 1;
						}

						int speed = ((dragHistoryY[i] - dragHistoryY[i - 1]) * 1000) / timeDiff;
						speedSum += speed;
					}

					flingSpeed = Math.abs(speedSum * 5 / 4);
					// flingSpeed is already non-negative here, so only the > 100 test can pass;
					// the direction comes from the sign of speedSum.
					if (flingSpeed < -100 || flingSpeed > 100) {
						flinging = true;
						flingDown = speedSum >= 0;
						pressTime = System.currentTimeMillis();
						lastEventTime = flingStartTime = pressTime;

						scheduleTick(0);
					}

					if (scrollBarsVisible) {
						scrollAnimating = true;
						animStartTime = System.currentTimeMillis();
						scheduleTick(0);
					}
				} else {
					// Without fling mode there is no fade, so the thumb color is reset at once and
					// only the scroll-bar strip is repainted.
					if (currentThumbColor != trackColor) {
						currentThumbColor = trackColor;
						repaintScrollBar();
					}
				}

				dragging = false;
			}

			return true;
		} else {
			// The child sees the press first and is captured if it handles it. Dragging starts
			// only when an axis with a bar overflows; either way the press is consumed.
			if (eventType == 3) {
				if (children[0].handlePointer(eventType, localX - children[0].posX + scrollX, localY - children[0].posY + scrollY)) {
					capturedChild = children[0];
				}

				pressX = localX;
				pressY = localY;

				if ((hasHorizontalBar && fullWidth > contentWidth) || (hasVerticalBar && fullHeight > contentHeight)) {
					dragging = true;

					dragStartScrollX = scrollX;
					dragStartScrollY = scrollY;

					long time = System.currentTimeMillis();
					for (int i = 0; i < 4; i++) {
						dragHistoryY[i] = scrollY;
						dragHistoryTime[i] = time;
					}

					return true;
				} else {
					return true;
				}
			} else if (eventType == 4 || eventType == 6) {
				if (capturedChild != null) {
					capturedChild.handlePointer(eventType, localX - capturedChild.posX + scrollX, localY - capturedChild.posY + scrollY);
					capturedChild = null;
					return true;
				}
			} else if (eventType == 5) {
				if (capturedChild != null) {
					int moveDistanceX = localX - pressX;
					if (moveDistanceX < 0) {
						moveDistanceX = -moveDistanceX;
					}

					int moveDistanceY = localY - pressY;
					if (moveDistanceY < 0) {
						moveDistanceY = -moveDistanceY;
					}

					if (moveDistanceX > RenderCanvas.dragThreshold || moveDistanceY > RenderCanvas.dragThreshold) {
						capturedChild.handlePointer(6, localX - capturedChild.posX + scrollX, localY - capturedChild.posY + scrollY);
						capturedChild = null;
					}

					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Does nothing unless a tick is pending. step stays -1 when neither the fade nor the fling
	 * needs another frame, and then no tick is scheduled.
	 */
	public final void animate(long currentTime) {
		if (!tickPending) {
			return;
		}

		super.animate(currentTime);

		int step = -1;
		if (scrollBarsVisible && scrollAnimating) {
			int triggerTime;

			if ((triggerTime = (int) (currentTime - animStartTime)) > 800) {
				triggerTime = 800;
				scrollAnimating = false;
			} else {
				step = 30;
			}

			// Blends each channel linearly from thumbColor at 0 ms to trackColor at 800 ms; for
			// example, a red channel going from 255 to 187 is 221 at 400 ms.
			int interpR = (((thumbColor >> 16) & 0xff) * (800 - triggerTime) + ((trackColor >> 16) & 0xff) * triggerTime)
					/ 800;

			int interpG = (((thumbColor >> 8) & 0xff) * (800 - triggerTime) + ((trackColor >> 8) & 0xff) * triggerTime) / 800;

			int interpB = ((thumbColor & 0xff) * (800 - triggerTime) + (trackColor & 0xff) * triggerTime) / 800;

			currentThumbColor = (interpR << 16) | (interpG << 8) | interpB;
			repaintScrollBar();
		}

		if (flinging) {
			lastEventTime = currentTime;
			int decelCycles;

			// Each whole 60 ms since flingStartTime multiplies the speed by 0.7. flingStartTime
			// advances by those whole periods only, so the remainder carries into the next tick.
			if ((decelCycles = (int) ((currentTime - flingStartTime) / 60)) > 0) {
				for (int i = 0; i < decelCycles; i++) {
					flingSpeed = flingSpeed * 700 / 1000;
				}

				flingStartTime = currentTime - ((currentTime - flingStartTime) % 60);
			}

			// flingSpeed / 1000 is the number of pixels moved per tick, so below 999 nothing would
			// move. With a 14-pixel line, a key fling starts at 9800 and moves 9, 6, 4, 3, 2, 1
			// and 1 pixels per tick over successive 60 ms periods, then stops at 806.
			if (flingSpeed < 999) {
				flinging = false;
				flingSpeed = 0;
			}

			int nextScrollY;

			if (flingDown) {
				nextScrollY = scrollY + flingSpeed / 1000;
			} else {
				nextScrollY = scrollY - flingSpeed / 1000;
			}

			// Reaching either end stops the fling there.
			if (nextScrollY > fullHeight - contentHeight) {
				flinging = false;
				nextScrollY = fullHeight - contentHeight;
			}

			if (nextScrollY < 0) {
				flinging = false;
				nextScrollY = 0;
			}

			if (scrollY != nextScrollY) {
				scrollY = nextScrollY;
				repaintBounds();
			}

			if (flinging) {
				step = 30;
			}
		}

		if (step != -1) {
			scheduleTick(step);
		}
	}

	/**
	 * Scrolls the least needed to bring the given content rectangle into view, with
	 * centerHorizontal first centering it across, then clamps the result and passes the request on
	 * to super. Example: a 100-pixel view at scrollY 0 asked to show y 150 with height 20 moves to
	 * 70.
	 */
	public final void propagateRegion(int pendingX, int pendingY, int pendingWidth, int pendingHeight) {
		int nextScrollX = scrollX;
		int nextScrollY = scrollY;

		if (centerHorizontal) {
			nextScrollX = pendingX - ((contentWidth - pendingWidth) / 2);
		}

		if (pendingY < nextScrollY + paddingTop) {
			nextScrollY = pendingY - paddingTop;
		}

		if (pendingY + pendingHeight > nextScrollY + contentHeight) {
			nextScrollY = pendingY + pendingHeight - contentHeight;
		}

		if (pendingX < nextScrollX + paddingLeft) {
			nextScrollX = pendingX - paddingLeft;
		}

		if (pendingX + pendingWidth > nextScrollX + contentWidth) {
			nextScrollX = pendingX + pendingWidth - contentWidth;
		}

		if (nextScrollY < 0) {
			nextScrollY = 0;
		}

		if (nextScrollY > fullHeight - contentHeight) {
			nextScrollY = fullHeight - contentHeight;
		}

		if (nextScrollX < 0) {
			nextScrollX = 0;
		}

		if (nextScrollX > fullWidth - contentWidth) {
			nextScrollX = fullWidth - contentWidth;
		}

		if (nextScrollX != scrollX || nextScrollY != scrollY) {
			scrollX = nextScrollX;
			scrollY = nextScrollY;
			repaintBounds();
			// In fling mode, a scroll triggered this way also shows the thumb and fades it out.
			if (Application.flingEnabled && buffered) {
				scrollAnimating = true;
				animStartTime = System.currentTimeMillis();
				scheduleTick(0);
			}
		}

		super.propagateRegion(pendingX, pendingY, pendingWidth, pendingHeight);
	}

	public final void paint(Graphics g) {
		if (layoutDirty) {
			relayout();
		}

		int destX = posX;
		int destY = posY;

		int renderWidth = width;
		int renderHeight = height;

		int scrollOffsetX = scrollX;
		int scrollOffsetY = scrollY;

		// The dirty rectangle in view coordinates, found by subtracting the scroll offset.
		int renderBoundsLeft = minX - scrollOffsetX;
		int renderBoundsTop = minY - scrollOffsetY;
		int renderBoundsRight = maxX - scrollOffsetX;
		int renderBoundsBottom = maxY - scrollOffsetY;

		int prevClipX = g.getClipX();
		int prevClipY = g.getClipY();
		int prevClipWidth = g.getClipWidth();
		int prevClipHeight = g.getClipHeight();
		g.clipRect(destX, destY, renderWidth, renderHeight);

		Image buffer;
		if(buffered){
			// getBuffer may return null, and the panel then paints directly.
			buffer = RenderCanvas.getBuffer(bufferKey);
		}else{
			buffer = null;
		}

		if (buffer != null) {
			Graphics bg = buffer.getGraphics();
			int mask = Graphics.TOP | Graphics.LEFT;

			int dy = -scrollOffsetY + RenderCanvas.cacheY;
			// The shared buffer's last frame is reused only if the buffer is big enough, was drawn
			// at the same scrollX, and the vertical shift dy is smaller than the view height.
			// Otherwise the whole view is repainted into it.
			if (RenderCanvas.cacheWidth < renderWidth || RenderCanvas.cacheHeight < renderHeight
					|| dy >= renderHeight || dy <= -renderHeight || scrollOffsetX != RenderCanvas.cacheX) {
				bg.clipRect(0, 0, renderWidth, renderHeight);
				if (background != null) {
					background.paint(bg, 0, 0, renderWidth, renderHeight);
				} else {
					bg.setColor(backColor);
					bg.fillRect(0, 0, renderWidth, renderHeight);
				}
				bg.translate(-scrollOffsetX, -scrollOffsetY);
				if (childCount != 0) {
					children[0].paint(bg);
				}
				bg.translate(scrollOffsetX, scrollOffsetY);
			} else {
				// Shifts the old frame by dy and repaints only the newly exposed band plus the
				// dirty rectangle. Example: cacheY 100 and scrollY 130 give dy -30, so rows from
				// 30 down are copied to the top and the bottom 30 rows are repainted.
				if (dy < 0) {
					bg.copyArea(0, -dy, renderWidth, renderHeight + dy, 0, 0, mask);
				} else if (dy != 0) {
					bg.copyArea(0, 0, renderWidth, renderHeight - dy, 0, dy, mask);
				}

				bg.setColor(backColor);

				int clearLeft;
				int clearTop;
				int clearRight;
				int clearBottom;

				if (dy == 0) {
					clearLeft = renderBoundsLeft;
					clearTop = renderBoundsTop;
					clearRight = renderBoundsRight;
					clearBottom = renderBoundsBottom;
				} else if (dy < 0) {
					clearLeft = 0;
					clearTop = renderHeight + dy;
					clearRight = renderWidth;
					clearBottom = clearTop - dy;
				} else {
					clearLeft = 0;
					clearTop = 0;
					clearRight = renderWidth;
					clearBottom = dy;
				}

				// An empty dirty rectangle adds nothing, so with dy 0 the clip is empty and
				// nothing is redrawn.
				if (renderBoundsLeft == renderBoundsRight || renderBoundsTop == renderBoundsBottom) {
				} else {
					if (renderBoundsLeft < clearLeft) {
						clearLeft = renderBoundsLeft;
					}

					if (renderBoundsTop < clearTop) {
						clearTop = renderBoundsTop;
					}

					if (renderBoundsRight > clearRight) {
						clearRight = renderBoundsRight;
					}

					if (renderBoundsBottom > clearBottom) {
						clearBottom = renderBoundsBottom;
					}
				}

				bg.clipRect(clearLeft, clearTop, clearRight - clearLeft, clearBottom - clearTop);
				if (background != null) {
					background.paint(bg, 0, 0, renderWidth, renderHeight);
				} else {
					bg.fillRect(clearLeft, clearTop, clearRight - clearLeft,
							clearBottom - clearTop);

				}

				bg.translate(-scrollOffsetX, -scrollOffsetY);

				if (childCount != 0) {
					children[0].paint(bg);
				}

				bg.translate(scrollOffsetX, scrollOffsetY);
				// Restores the buffer's clip to the full view.
				bg.setClip(0, 0, renderWidth, renderHeight);
			}

			g.drawImage(buffer, destX, destY, mask);
			// The shared cache fields record which scroll offset and size the buffer now holds,
			// for the reuse test above.
			RenderCanvas.cacheX = scrollOffsetX;
			RenderCanvas.cacheY = scrollOffsetY;
			RenderCanvas.cacheWidth = renderWidth;
			RenderCanvas.cacheHeight = renderHeight;
		} else {
			if (background != null) {
				background.paint(g, destX, destY, renderWidth, renderHeight);
			}
			g.translate(destX - scrollOffsetX, destY - scrollOffsetY);

			if (childCount != 0) {
				children[0].paint(g);
			}

			g.translate(-destX + scrollOffsetX, -destY + scrollOffsetY);
		}

		if (scrollBarsVisible) {
			if (hasHorizontalBar && fullWidth > renderWidth) {
				int trackWidth = renderWidth - 1;
				int thumbX = (scrollOffsetX * trackWidth) / fullWidth;
				int thumbWidth = (renderWidth * trackWidth) / fullWidth;

				g.setColor(currentThumbColor);
				g.fillRect(destX + thumbX, destY + 1, thumbWidth, 2);
			}

			// Thumb position and length scale with the visible fraction. Example: contentHeight
			// 100, no padding, fullHeight 400 and scrollY 150 give a 99-pixel track and thumbY 37,
			// and with a 100-pixel height a 24-pixel thumb.
			if (hasVerticalBar && fullHeight > contentHeight) {
				int trackHeight = contentHeight - 1 - paddingTop - paddingBottom;
				int thumbY = (scrollOffsetY * trackHeight) / fullHeight;
				int thumbHeight = (renderHeight * trackHeight) / fullHeight;

				g.setColor(currentThumbColor);
				g.fillRect(destX + renderWidth - 3 - paddingRight, destY + 1 + thumbY + paddingTop, 2, thumbHeight);
			}
		}

		g.setClip(prevClipX, prevClipY, prevClipWidth, prevClipHeight);
		// Zeroing the bounds leaves the rectangle empty, so the next extendDirtyRegion starts it
		// afresh.
		minX = 0;
		minY = 0;
		maxX = 0;
		maxY = 0;
	}
}
