/*
 * Top-level screen container that lays out one content widget, an optional dialog over it and a
 * button bar at the bottom of the screen, then paints them and routes input to them. layout sizes
 * the container from its preferred size or the screen, places the widgets by gravity and positions
 * the container by its alignment bits. updateClip and paint keep a dirty rectangle in screen
 * coordinates, which paint empties again. Key and pointer input go first to the active bar or
 * dialog. When swipes are enabled, horizontal drags translate the view and fire the next or
 * previous command through the listener.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ViewContainer implements EventHandler {

    /**
     * offsetX and offsetY are the container's screen position. The clip fields hold the pending
     * dirty rectangle in screen coordinates, treated as empty when left equals right or top equals
     * bottom.
     */
    public int offsetX, offsetY, width, height, clipLeft, clipTop, clipRight, clipBottom;
    public boolean visible;
    public Object lock = new Object();
    public int layer = 0;
    public Widget content;
    public Skin border;

    /**
     * dirty is set whenever a repaint is wanted and cleared by paint; updatePending and
     * updateDelay are set by requestUpdate and consumed by tick.
     */
    public volatile boolean dirty = true, updatePending;
    public volatile int updateDelay;
    public boolean closeRequested = false, hideRequested = false;
    /**
     * While true, paint runs layout first and updateClip marks the whole container instead of a
     * sub-rectangle.
     */
    public boolean layoutPending = true;
    public ButtonBar bottomBar;
    /**
     * Bar used instead of bottomBar for keys, pointer presses and painting while a dialog is open;
     * showDialog sets it.
     */
    private ButtonBar secondaryBar;
    public boolean focusable;
    public int paddingLeft, paddingTop, paddingRight, paddingBottom;
    /**
     * Current swipe translation applied in paint; it returns to zero when the gesture ends.
     */
    private int scrollX, scrollY;
    /**
     * Widget that receives every pointer event from a press until the following event 4 or 6.
     */
    private Widget dragTarget;
    private boolean enabled = true;
    public Widget dialog;
    /**
     * Bits 1, 2 and 4 place the container at the left, right or horizontal centre of the screen,
     * and 8, 16 and 32 at the top, bottom or vertical centre; 9 is left and top.
     */
    public int alignment = 9;
    /**
     * 16777215 makes layout fill the available screen size, 8388607 sizes the container to its
     * content, and any other value is used as the size itself.
     */
    public int preferredWidth = 16777215, preferredHeight = 16777215;
    /**
     * Receives commands fired by keys and swipes, and events passed on from the bars.
     */
    public EventHandler listener;
    public boolean skipPaint;
    /**
     * Fired on a press of the star key and of the pound key respectively.
     */
    public Command2 selectCommand, optionCommand;
    public boolean swipeEnabled;
    /**
     * Fired by the left and right game keys and by swipes; a null one also stops dragging toward
     * that side.
     */
    public Command2 nextCommand, prevCommand;
    /**
     * dragOriginX stays Integer.MAX_VALUE while no gesture is under way; a press sets it to 0.
     */
    private int dragStartX, dragStartY, dragOriginX = Integer.MAX_VALUE, dragOriginY = Integer.MAX_VALUE;
    private boolean transitioning = false;
    /**
     * Colours of the side arrows and of the top and bottom arrows drawn during a swipe; they stay
     * white until a drag moves far enough.
     */
    private int horizontalShadeColor = 0xffffff, verticalShadeColor = 0xffffff;
    private boolean dragging = false;

    public ViewContainer() {
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (0L != 0L) {
            requestUpdate((int)(0L - System.currentTimeMillis()));
        }
    }

    /**
     * Only sets a close flag when shown, or a hide flag otherwise, and requests a redraw; nothing
     * is removed here.
     */
    public final void close() {
        if (this.visible) {
            this.closeRequested = true;
        } else {
            this.hideRequested = true;
        }
        RenderCanvas.requestRedraw();
    }

    public final void setContent(Widget content) {
        // content must be non-null. It is re-parented to this container and the whole area is
        // marked for repaint, which updateClip clamps to the padded area.
        content.parent = this;
        this.content = content;
        this.dirty = true;
        updateClip(0, 0, this.width, this.height);
    }

    public final void showDialog(Widget dialog, ButtonBar secondaryBar) {
        // Passing null removes the dialog. The secondary bar is replaced in either case, even with
        // null. Layout is not redone here; only a repaint is requested.
        this.dialog = dialog;
        this.secondaryBar = secondaryBar;
        if (dialog != null) {
            dialog.parent = this;
        }
        updateClip(0, 0, this.width, this.height);
    }

    /**
     * Calls arrangeBars, which calls layout again when a bar's size changed. That nested pass does
     * the full work with settled bar heights, and the outer pass then repeats it with the same
     * heights.
     */
    public void layout() {
        int availableWidth;
        int availableHeight;
        int insetWidth;
        int insetHeight;
        this.layoutPending = false;
        int screenWidth = RenderCanvas.screenWidth;
        int screenHeight = RenderCanvas.screenHeight;
        // A preferred size other than the two sentinels replaces the screen size as the space to
        // lay out in.
        if (this.preferredWidth != 16777215 && this.preferredWidth != 8388607) {
            screenWidth = this.preferredWidth;
        }
        if (this.preferredHeight != 16777215 && this.preferredHeight != 8388607) {
            screenHeight = this.preferredHeight;
        }
        // A border's minimum insets overwrite the padding fields; without a border, the padding
        // set by callers is used as is.
        if (this.border != null) {
            insetWidth = this.border.minLeft + this.border.minRight;
            insetHeight = this.border.minTop + this.border.minBottom;
            this.paddingLeft = this.border.minLeft;
            this.paddingRight = this.border.minRight;
            this.paddingTop = this.border.minTop;
            this.paddingBottom = this.border.minBottom;
            availableWidth = screenWidth - insetWidth;
            availableHeight = screenHeight - insetHeight;
        } else {
            insetWidth = this.paddingLeft + this.paddingRight;
            insetHeight = this.paddingTop + this.paddingBottom;
            availableWidth = screenWidth - insetWidth;
            availableHeight = screenHeight - insetHeight;
        }
        // Bars are measured first so that their heights can be taken off the content's height
        // below.
        arrangeBars();
        if (this.content != null) {
            // The content may not extend into the bottom bar. Example: screen height 320 with no
            // border or padding and a bar height of 40 gives maxHeight 280.
            int maxHeight = this.bottomBar != null ? availableHeight - this.bottomBar.measuredHeight : availableHeight;
            this.content.measure(availableWidth | Integer.MIN_VALUE, maxHeight | Integer.MIN_VALUE);
            int w = this.content.measuredWidth;
            int h = this.content.measuredHeight;
            // Measured sizes larger than the space are clamped for the bounds, but the
            // wrap-content size below still uses the unclamped measured size.
            if (w > availableWidth) {
                w = availableWidth;
            }
            if (h > maxHeight) {
                h = maxHeight;
            }
            int gravity = this.content.gravity;
            int x = this.paddingLeft;
            int y = this.paddingTop;
            // Gravity bit 2 aligns right and bit 4 centres horizontally; bit 16 aligns bottom and
            // bit 32 centres vertically. For example, availableWidth 200 and content width 120
            // centred gives paddingLeft plus 40.
            if ((gravity & 2) != 0) {
                x = (x + availableWidth) - w - this.paddingRight;
            } else if ((gravity & 4) != 0) {
                x += (availableWidth - w) / 2;
            }
            if ((gravity & 16) != 0) {
                y = (y + maxHeight) - h - this.paddingBottom;
            } else if ((gravity & 32) != 0) {
                y += (maxHeight - h) / 2;
            }
            this.content.setBounds(x, y, w, h);
            if (this.preferredWidth == 8388607) {
                this.width = this.content.measuredWidth + insetWidth;
            } else if (this.preferredWidth == 16777215) {
                this.width = availableWidth + insetWidth;
            } else {
                this.width = this.preferredWidth;
            }
            if (this.preferredHeight == 8388607) {
                // The wrapped height adds the bar height, since the content was fitted above the
                // bar.
                this.height = this.content.measuredHeight + (this.bottomBar != null ? this.bottomBar.measuredHeight : 0) + insetHeight;
            } else if (this.preferredHeight == 16777215) {
                this.height = availableHeight + insetHeight;
            } else {
                this.height = this.preferredHeight;
            }
        } else {
            // Without content, a wrap-content size leaves width or height as they were.
            if (this.preferredWidth == 16777215) {
                this.width = availableWidth + insetWidth;
            } else if (this.preferredWidth != 8388607) {
                this.width = this.preferredWidth;
            }
            if (this.preferredHeight == 16777215) {
                this.height = availableHeight + insetHeight;
            } else if (this.preferredHeight != 8388607) {
                this.height = this.preferredHeight;
            }
        }
        if (this.dialog != null) {
            // The dialog is fitted above the secondary bar if there is one, otherwise above the
            // bottom bar, and is placed with the same gravity rules as the content.
            ButtonBar activeBar = this.secondaryBar != null ? this.secondaryBar : this.bottomBar;
            int maxHeight = activeBar != null ? availableHeight - activeBar.measuredHeight : availableHeight;
            this.dialog.measure(availableWidth | Integer.MIN_VALUE, maxHeight | Integer.MIN_VALUE);
            int w = this.dialog.measuredWidth;
            int h = this.dialog.measuredHeight;
            if (w > availableWidth) {
                w = availableWidth;
            }
            if (h > maxHeight) {
                h = maxHeight;
            }
            int gravity = this.dialog.gravity;
            int x = this.paddingLeft;
            int y = this.paddingTop;
            if ((gravity & 2) != 0) {
                x = (x + availableWidth) - w - this.paddingRight;
            } else if ((gravity & 4) != 0) {
                x += (availableWidth - w) / 2;
            }
            if ((gravity & 16) != 0) {
                y = (y + maxHeight) - h - this.paddingBottom;
            } else if ((gravity & 32) != 0) {
                y += (maxHeight - h) / 2;
            }
            this.dialog.setBounds(x, y, w, h);
        }
        int newOffsetX = 0;
        int newOffsetY = 0;
        // Example: screen width 240 and container width 200 with alignment bit 4 gives offsetX 20;
        // with no horizontal bit set it stays 0.
        if ((this.alignment & 1) != 0) {
            newOffsetX = 0;
        } else if ((this.alignment & 2) != 0) {
            newOffsetX = RenderCanvas.screenWidth - this.width;
        } else if ((this.alignment & 4) != 0) {
            newOffsetX = (RenderCanvas.screenWidth - this.width) / 2;
        }
        if ((this.alignment & 8) != 0) {
            newOffsetY = 0;
        } else if ((this.alignment & 16) != 0) {
            newOffsetY = RenderCanvas.screenHeight - this.height;
        } else if ((this.alignment & 32) != 0) {
            newOffsetY = (RenderCanvas.screenHeight - this.height) / 2;
        }
        // repaint the area covered by both the old and the new position
        int deltaX = this.offsetX - newOffsetX;
        int deltaY = this.offsetY - newOffsetY;
        // Example: old offsetX 100, new 40 and width 50 give deltaX 60, so the rectangle starts at
        // 40 and spans 110 pixels, covering both 40..90 and 100..150.
        int left = deltaX > 0 ? newOffsetX : this.offsetX;
        int spanWidth = deltaX > 0 ? this.width + deltaX : this.width - deltaX;
        int top = deltaY > 0 ? newOffsetY : this.offsetY;
        int spanHeight = deltaY > 0 ? this.height + deltaY : this.height - deltaY;
        this.clipLeft = left;
        this.clipTop = top;
        this.clipRight = left + spanWidth;
        this.clipBottom = top + spanHeight;
        this.dirty = true;
        RenderCanvas.requestRedraw();
        // The combined rectangle is stored before the redraw request and then narrowed to the new
        // bounds alone; onLayout runs last.
        this.offsetX = newOffsetX;
        this.offsetY = newOffsetY;
        this.clipLeft = this.offsetX;
        this.clipTop = this.offsetY;
        this.clipRight = this.offsetX + this.width;
        this.clipBottom = this.offsetY + this.height;
        this.dirty = true;
        onLayout();
    }

    /**
     * Hook called at the end of each layout; empty here.
     */
    protected void onLayout() {
    }

    /**
     * Measures each bar across the full screen width and pins it to the bottom of the screen in
     * screen coordinates. If a size changed, the whole layout is redone; otherwise only a repaint
     * of the container is requested.
     */
    public final void arrangeBars() {
        boolean recalculate = false;
        if (this.bottomBar != null) {
            int previousWidth = this.bottomBar.measuredWidth;
            int previousHeight = this.bottomBar.measuredHeight;
            this.bottomBar.parent = this;
            this.bottomBar.listener = this;
            this.bottomBar.measure(RenderCanvas.screenWidth | Integer.MIN_VALUE, 0);
            this.bottomBar.setBounds(0, RenderCanvas.screenHeight - this.bottomBar.measuredHeight, this.bottomBar.measuredWidth, this.bottomBar.measuredHeight);
            if (previousWidth != this.bottomBar.measuredWidth || previousHeight != this.bottomBar.measuredHeight) {
                recalculate = true;
            }
        }
        // The secondary bar is skipped when the bottom bar changed, because the layout pass that
        // follows measures it again.
        if (!recalculate && this.secondaryBar != null) {
            int previousWidth = this.secondaryBar.measuredWidth;
            int previousHeight = this.secondaryBar.measuredHeight;
            this.secondaryBar.parent = this;
            this.secondaryBar.listener = this;
            this.secondaryBar.measure(RenderCanvas.screenWidth | Integer.MIN_VALUE, 0);
            this.secondaryBar.setBounds(0, RenderCanvas.screenHeight - this.secondaryBar.measuredHeight, this.secondaryBar.measuredWidth, this.secondaryBar.measuredHeight);
            if (previousWidth != this.secondaryBar.measuredWidth || previousHeight != this.secondaryBar.measuredHeight) {
                recalculate = true;
            }
        }
        if (recalculate) {
            layout();
        } else {
            updateClip(0, 0, this.width, this.height);
        }
    }

    /**
     * Animates the content and dialog only when requestUpdate asked for it. Resetting updateDelay
     * to Integer.MAX_VALUE lets the next request set its own delay.
     */
    public void tick(long milliseconds) {
        if (!this.updatePending) {
            return;
        }
        this.updatePending = false;
        this.updateDelay = Integer.MAX_VALUE;
        if (this.content != null) {
            this.content.animate(milliseconds);
        }
        if (this.dialog != null) {
            this.dialog.animate(milliseconds);
        }
    }

    /**
     * Returns false when disabled or when the active bar declines a soft key; every other path
     * returns true, even when no widget or command used the key, and the content's own result is
     * ignored.
     */
    public boolean handleKey(int eventType, int keyCode) {
        if (!this.enabled) {
            return false;
        }
        // Soft keys go only to the active bar when one exists. With no bar, the left soft key
        // sends a fire press and release to this container.
        if (keyCode == RenderCanvas.softLeft || keyCode == RenderCanvas.softRight) {
            ButtonBar activeBar = this.dialog == null ? this.bottomBar : this.secondaryBar;
            if (activeBar != null) {
                return activeBar.handleKey(eventType, keyCode);
            }
            if (keyCode == RenderCanvas.softLeft) {
                // The recursive calls send the fire key through the normal dialog and content
                // routing below.
                handleKey(0, RenderCanvas.gameFire);
                handleKey(1, RenderCanvas.gameFire);
                return true;
            }
        }
        if (this.dialog != null) {
            if (this.dialog.handleKey(eventType, keyCode)) {
                return true;
            }
            // While a dialog is open, every key except back stops here, even when the dialog
            // ignores it.
            if (keyCode != RenderCanvas.keyStar) {
                return true;
            }
        }
        if (this.content != null) {
            this.content.handleKey(eventType, keyCode);
        }
        // Commands fire only on event type 0, after the content has already seen the key. The
        // select and option commands pass this container as source, while next and previous pass
        // null.
        if (eventType == 0 && keyCode == RenderCanvas.keyStar && this.selectCommand != null && this.listener != null) {
            RenderCanvas.clearInput();
            this.listener.handleEvent(this, this.selectCommand.id, this.selectCommand.getArgs());
            return true;
        }
        if (eventType == 0 && keyCode == Canvas.KEY_POUND && this.optionCommand != null && this.listener != null) {
            this.listener.handleEvent(this, this.optionCommand.id, this.optionCommand.getArgs());
            RenderCanvas.clearInput();
            return true;
        }
        if (eventType == 0) {
            // The left game key fires nextCommand and the right one fires prevCommand; in
            // handlePointer a rightward swipe also fires nextCommand.
            if (keyCode == RenderCanvas.gameLeft) {
                if (this.listener != null && this.nextCommand != null) {
                    this.listener.handleEvent(null, this.nextCommand.id, this.nextCommand.getArgs());
                    RenderCanvas.clearInput();
                }
            } else if (keyCode == RenderCanvas.gameRight && this.listener != null && this.prevCommand != null) {
                this.listener.handleEvent(null, this.prevCommand.id, this.prevCommand.getArgs());
                RenderCanvas.clearInput();
            }
        }
        return true;
    }

    /**
     * Coordinates are relative to the container. Event 3 begins a gesture, 5 continues it and 4 or
     * 6 end it; the widget that takes the press then receives every later event of the gesture.
     * Swipe tracking runs first and does not stop the event from also reaching a widget.
     */
    public boolean handlePointer(int eventType, int positionX, int positionY) {
        int constrainedX;
        int constrainedY;
        if (!this.enabled) {
            return false;
        }
        if (!this.swipeEnabled || this.nextCommand == null && this.prevCommand == null) {
            // skipping swipe navigation
        } else if (eventType == 3) {
            // Only the first press of a gesture records the start point.
            if (this.dragOriginX == Integer.MAX_VALUE) {
                this.dragOriginX = 0;
                this.dragOriginY = 0;
                this.dragStartX = positionX;
                this.dragStartY = positionY;
            }
        } else if (eventType == 5) {
            // During a move only horizontal motion counts: constrainedY stays at the origin, so
            // deltaY is 0 in this branch.
            constrainedX = this.dragOriginX + positionX - this.dragStartX;
            constrainedY = this.dragOriginY;
            if (this.nextCommand == null && constrainedX > this.dragOriginX) {
                constrainedX = this.dragOriginX;
            }
            if (this.prevCommand == null && constrainedX < this.dragOriginX) {
                constrainedX = this.dragOriginX;
            }
            int deltaX = constrainedX - this.dragOriginX;
            // The translation is capped at 60 pixels each way.
            if (deltaX < -60) {
                deltaX = -60;
                constrainedX = this.dragOriginX - 60;
            } else if (deltaX > 60) {
                deltaX = 60;
                constrainedX = this.dragOriginX + 60;
            }
            int deltaY = constrainedY - this.dragOriginY;
            if (deltaY < -60) {
                deltaY = -60;
                constrainedY = this.dragOriginY - 60;
            } else if (deltaY > 60) {
                deltaY = 60;
                constrainedY = this.dragOriginY + 60;
            }
            // A drag starts once the pointer has moved 25 pixels. The origin then resets to the
            // current point, so those first 25 pixels are not counted. Example: a press at x 100
            // and a move to 130 starts the drag at 130.
            if (!this.dragging) {
                if (deltaX < 25 && deltaX > -25) {
                    if (deltaY < 25 && deltaY > -25) {
                    } else {
                        this.dragging = true;
                        this.transitioning = true;
                        this.dragOriginX = this.scrollX;
                        this.dragOriginY = this.scrollY;
                        this.dragStartX = positionX;
                        this.dragStartY = positionY;
                        deltaY = 0;
                        constrainedY = this.dragOriginY;
                    }
                } else {
                    this.dragging = true;
                    this.transitioning = true;
                    this.dragOriginX = this.scrollX;
                    this.dragOriginY = this.scrollY;
                    this.dragStartX = positionX;
                    this.dragStartY = positionY;
                    deltaX = 0;
                    constrainedX = this.dragOriginX;
                }
            }
            if (this.dragging && (constrainedX != this.scrollX || constrainedY != this.scrollY)) {
                // The arrow shade fades from white toward grey with distance past 15 pixels,
                // reaching 187 per channel at 60. Example: deltaX 40 gives distance 25 and
                // intensity (25*187 + 20*255)/45 = 217.
                int distance = deltaX < 0 ? -deltaX : deltaX;
                distance = distance < 15 ? 0 : distance - 15;
                int intensity = (distance * 187 + (45 - distance) * 255) / 45;
                this.horizontalShadeColor = intensity << 16 | intensity << 8 | intensity;
                distance = deltaY < 0 ? -deltaY : deltaY;
                distance = distance < 15 ? 0 : distance - 15;
                intensity = (distance * 187 + (45 - distance) * 255) / 45;
                this.verticalShadeColor = intensity << 16 | intensity << 8 | intensity;
                this.scrollX = constrainedX;
                this.scrollY = constrainedY;
                updateClip(0, 0, this.width, this.height);
            }
        } else if (this.dragOriginX != Integer.MAX_VALUE && (eventType == 4 || eventType == 6)) {
            // On release, the offset is measured from where the drag began. Continuing the
            // example, a release at x 165 gives deltaX 35, which passes the 30-pixel threshold and
            // fires nextCommand.
            constrainedX = this.dragOriginX + positionX - this.dragStartX;
            constrainedY = this.dragOriginY + positionY - this.dragStartY;
            if (this.nextCommand == null && constrainedX > this.dragOriginX) {
                constrainedX = this.dragOriginX;
            }
            if (this.prevCommand == null && constrainedX < this.dragOriginX) {
                constrainedX = this.dragOriginX;
            }
            int deltaX = constrainedX - this.dragOriginX;
            int deltaY = constrainedY - this.dragOriginY;
            if (deltaX < -60) {
                deltaX = -60;
            } else if (deltaX > 60) {
                deltaX = 60;
            }
            if (deltaY < -60) {
                deltaY = -60;
            } else if (deltaY > 60) {
                deltaY = 60;
            }
            // The view snaps back and the gesture state is cleared before the command is sent.
            this.scrollX = 0;
            this.scrollY = 0;
            updateClip(0, 0, this.width, this.height);
            this.dragOriginX = Integer.MAX_VALUE;
            this.dragOriginY = Integer.MAX_VALUE;
            this.transitioning = false;
            if (this.dragging && this.listener != null) {
                if (this.nextCommand != null && deltaX > 30) {
                    this.listener.handleEvent(null, this.nextCommand.id, this.nextCommand.getArgs());
                } else if (this.prevCommand != null && deltaX < -30) {
                    this.listener.handleEvent(null, this.prevCommand.id, this.prevCommand.getArgs());
                }
            }
            this.dragging = false;
        }
        // A captured widget gets coordinates relative to its own position, and the capture ends
        // with event 4 or 6.
        if (this.dragTarget != null) {
            boolean targetHandled = this.dragTarget.handlePointer(eventType, positionX - this.dragTarget.posX, positionY - this.dragTarget.posY);
            if (eventType == 4 || eventType == 6) {
                this.dragTarget = null;
            }
            return targetHandled;
        }
        // Events outside the container are consumed without reaching any widget. Only presses can
        // pick a new target; other events return false.
        if (positionX < 0 || positionY < 0 || positionX >= this.width || positionY >= this.height) {
            return true;
        }
        if (eventType != 3) {
            return false;
        }
        Widget targetWidget = this.dialog == null ? this.bottomBar : this.secondaryBar;
        // A press at or below the bar's top edge goes to the bar. The bar's y is in screen
        // coordinates, so positionY is turned into screen coordinates first.
        if (targetWidget != null && positionY + this.offsetY >= targetWidget.posY) {
            this.dragTarget = targetWidget;
            this.dragTarget.handlePointer(eventType, positionX + this.offsetX - this.dragTarget.posX, positionY + this.offsetY - this.dragTarget.posY);
            return true;
        }
        // While a dialog is open, it consumes every press inside the container but becomes the
        // target only when it handled the press.
        if (this.dialog != null) {
            if (this.dialog.handlePointer(eventType, positionX - this.dialog.posX, positionY - this.dialog.posY)) {
                this.dragTarget = this.dialog;
                return true;
            }
            return true;
        }
        // The content takes presses only while bit 1 of its state is set, and its own result is
        // ignored once it does.
        if (this.content == null || (this.content.state & 1) == 0) {
            return false;
        }
        this.content.handlePointer(eventType, positionX - this.content.posX, positionY - this.content.posY);
        this.dragTarget = this.content;
        return true;
    }

    /**
     * While an update is pending, later requests can only shorten the delay, and only the first
     * request triggers a redraw. Example: requests of 100 then 40 leave updateDelay at 40.
     */
    public final void requestUpdate(int delay) {
        if (this.updatePending) {
            if (this.updateDelay > delay) {
                this.updateDelay = delay;
            }
        } else {
            this.updateDelay = delay;
            this.updatePending = true;
            RenderCanvas.requestRedraw();
        }
    }

    /**
     * Takes a rectangle in container coordinates, clamps it to the padded area, moves it to screen
     * coordinates and grows the dirty rectangle to include it. Hidden containers ignore the call.
     */
    public final void updateClip(int clipX, int clipY, int clipW, int clipH) {
        if (!this.visible) {
            return;
        }
        if (this.layoutPending) {
            this.clipLeft = this.offsetX;
            this.clipTop = this.offsetY;
            this.clipRight = this.offsetX + this.width;
            this.clipBottom = this.offsetY + this.height;
            this.dirty = true;
            RenderCanvas.requestRedraw();
            return;
        }
        // Example: width 200, height 300, padding 10 and offset (20, 30): updateClip(0, 0, 200,
        // 100) clamps to 10..190 by 10..100 and adds the screen rectangle 30..210 by 40..130.
        int clipX1 = clipX + clipW;
        int clipY1 = clipY + clipH;
        int paddingLeft = this.paddingLeft;
        int paddingRight = this.paddingRight;
        int paddingTop = this.paddingTop;
        int paddingBottom = this.paddingBottom;
        if (clipX < paddingLeft) {
            clipX = paddingLeft;
        }
        if (clipY < paddingTop) {
            clipY = paddingTop;
        }
        if (clipX1 > this.width - paddingRight) {
            clipX1 = this.width - paddingRight;
        }
        if (clipY1 > this.height - paddingBottom) {
            clipY1 = this.height - paddingBottom;
        }
        int absoluteLeft = clipX + this.offsetX;
        int absoluteTop = clipY + this.offsetY;
        int absoluteRight = clipX1 + this.offsetX;
        int absoluteBottom = clipY1 + this.offsetY;
        // An empty dirty rectangle, as left by paint, is replaced rather than merged, so the
        // all-zero corner is not pulled into the union.
        if (this.clipLeft == this.clipRight || this.clipTop == this.clipBottom) {
            this.clipLeft = absoluteLeft;
            this.clipTop = absoluteTop;
            this.clipRight = absoluteRight;
            this.clipBottom = absoluteBottom;
        } else {
            if (this.clipLeft > absoluteLeft) {
                this.clipLeft = absoluteLeft;
            }
            if (this.clipTop > absoluteTop) {
                this.clipTop = absoluteTop;
            }
            if (this.clipRight < absoluteRight) {
                this.clipRight = absoluteRight;
            }
            if (this.clipBottom < absoluteBottom) {
                this.clipBottom = absoluteBottom;
            }
        }
        this.dirty = true;
        RenderCanvas.requestRedraw();
    }

    /**
     * Draws in three coordinate frames: the swipe translation for the transition backdrop, that
     * plus the container offset for the border, content and dialog, and plain screen coordinates
     * for the bar. The final translate undoes both shifts.
     */
    public void paint(Graphics graphics) {
        if (this.layoutPending) {
            layout();
        }
        int originX = this.offsetX;
        int originY = this.offsetY;
        int width = this.width;
        int height = this.height;
        graphics.translate(this.scrollX, this.scrollY);
        // During a swipe, the area up to 60 pixels beyond each edge is filled white, and arrow
        // triangles are drawn 15 to 45 pixels outside the left, right, top and bottom edges,
        // shaded by drag distance.
        if (this.transitioning) {
            graphics.setColor(0xffffff);
            graphics.fillRect(-60, -60, width + 120, height + 120);
            graphics.setColor(this.horizontalShadeColor);
            int arrowY = (height - 60) / 2;
            graphics.fillTriangle(-45, arrowY + 30, -15, arrowY, -15, arrowY + 60);
            int arrowX = width + 15;
            graphics.fillTriangle(arrowX, arrowY, arrowX + 30, arrowY + 30, arrowX, arrowY + 60);
            graphics.setColor(this.verticalShadeColor);
            arrowX = (width - 60) / 2;
            graphics.fillTriangle(arrowX, -15, arrowX + 30, -45, arrowX + 60, -15);
            arrowY = height + 15;
            graphics.fillTriangle(arrowX, arrowY, arrowX + 30, arrowY + 30, arrowX + 60, arrowY);
        }
        graphics.translate(originX, originY);
        if (this.border != null) {
            this.border.paint(graphics, 0, 0, width, height);
        }
        Widget dialog = this.dialog;
        if (this.content != null) {
            this.content.paint(graphics);
        }
        if (dialog != null) {
            dialog.paint(graphics);
        }
        graphics.translate(-originX - this.scrollX, -originY - this.scrollY);
        // With a dialog, the secondary bar is painted, falling back to bottomBar when there is
        // none.
        ButtonBar activeBar = dialog == null ? this.bottomBar : this.secondaryBar == null ? this.bottomBar : this.secondaryBar;
        if (activeBar != null) {
            activeBar.paint(graphics);
        }
        // The dirty rectangle is reset to empty so that the next updateClip starts a fresh one.
        this.dirty = false;
        this.clipBottom = 0;
        this.clipRight = 0;
        this.clipTop = 0;
        this.clipLeft = 0;
    }

    /**
     * Receives events from the bars, which have this container as their listener, and forwards all
     * but one id to the container's own listener with the source unchanged.
     */
    @Override
    public void handleEvent(Object source, int eventId, Object[] eventData) {
        // This event id is handled as a fire press and release instead of being passed on.
        if (eventId == 420002212) {
            handleKey(0, RenderCanvas.gameFire);
            handleKey(1, RenderCanvas.gameFire);
            return;
        }
        // With no listener, the event is dropped.
        if (this.listener != null) {
            this.listener.handleEvent(source, eventId, eventData);
        }
    }

}
