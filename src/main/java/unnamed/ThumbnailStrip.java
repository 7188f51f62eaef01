/*
 * Draws the owner's thumbnails side by side with 4-pixel gaps, scrolled horizontally so the
 * selected one sits in the view centre, with a highlight bar and label under it. Dragging moves
 * the strip and reselects the nearest thumbnail; release and left/right keys pick a target and
 * animate scrollOffset to it over 300 ms. animate() runs on a self-scheduled tick: it advances
 * that animation, requests an image once its slot has been in view for 500 ms, and frees images
 * that have scrolled far away. Requested images come back through handleEvent. onContentSize must
 * run before scrolling means anything, since it sets stripWidth and centres the current selection.
 */
package unnamed;

import com.belvivik.app.Application;

import javax.microedition.lcdui.Graphics;

final class ThumbnailStrip extends Widget implements EventHandler {

    public ThumbnailStrip(ImagePicker owner) {
        this.owner = owner;
        widthSpec = 16777215;
        heightSpec = 16777215;
        stripWidth = 0;
        scrollOffset = 0;
        dragging = false;
        animating = false;
        // One slot per owner id, in the same order, each with the owner's thumbnail width.
        items = new ThumbnailSlot[owner.ids.length];
        for (int i = 0; i < items.length; ++i) {
            items[i] = new ThumbnailSlot(owner.ids[i], owner.thumbWidth);
        }
        // Static, so it is created once and shared by every strip, and only when effects are
        // enabled; without alpha support a checkerboard skin is used instead.
        if (Application.effectsEnabled && indicator == null) {
            indicator = RenderCanvas.alphaSupported
                    ? Skin.ofBitmapFill(0xcc444444, 40, 20)
                    : Skin.checkerboard(0x444444);
        }
    }

    public final boolean handlePointer(int type, int x, int y) {
        if (dragging && type == 5) {
            // The strip moves opposite to the pointer, so moving left by 30 pixels raises the
            // offset by 30; the clamp keeps the view centre on the strip, e.g. width 240 and
            // stripWidth 500 allow -120 to 380.
            scrollOffset = scrollStartOffset - x + dragStartX;
            if (scrollOffset < -width / 2) scrollOffset = -width / 2;
            if (scrollOffset > stripWidth - width / 2) scrollOffset = stripWidth - width / 2;
            // select the thumbnail nearest to the centre
            int imgOffset = 0, bestDelta = 1024, bestId = owner.imageId;
            for (ThumbnailSlot im : items) {
                int delta;
                if ((delta = imgOffset + im.width / 2 - (scrollOffset + width / 2)) < 0) delta = -delta;
                if (delta < bestDelta) {
                    bestDelta = delta;
                    bestId = im.itemId;
                }
                imgOffset += im.width + 4;
            }
            owner.imageId = bestId;
            invalidate();
            return true;
        }
        if (type == 3) {
            // Records where the drag began so later moves are applied relative to it.
            dragging = true;
            dragStartX = x;
            scrollStartOffset = scrollOffset;
        } else if (type == 4) {
            dragging = false;
            animating = true;
            animStartTime = System.currentTimeMillis();
            animFromOffset = scrollOffset;
            // Same nearest search as dragging, but also keeps the offset that puts the winner's
            // centre at the view centre, e.g. 208 - 120 = 88 in the example above.
            int imgOffset = 0, bestDelta = 1024, bestOffset = 0, bestId = owner.imageId;
            for (ThumbnailSlot im : items) {
                int delta;
                if ((delta = imgOffset + im.width / 2 - (scrollOffset + width / 2)) < 0) delta = -delta;
                if (delta < bestDelta) {
                    bestDelta = delta;
                    bestOffset = imgOffset + im.width / 2 - width / 2;
                    bestId = im.itemId;
                }
                imgOffset += im.width + 4;
            }
            animToOffset = bestOffset;
            owner.imageId = bestId;
            scheduleTick(0);
            return true;
        } else {
            // All other pointer types are consumed without effect.
            return true;
        }
        return true;
    }

    public final boolean handleKey(int type, int code) {
        // The fire key confirms: the left command runs before the screen closes.
        if (type == 0 && code == RenderCanvas.gameFire) {
            if (owner.leftCommand != null) {
                // Runs the command through the owner, which forwards it to the application.
                owner.handleEvent(null, owner.leftCommand.id, owner.leftCommand.getArgs());
            }
            RenderCanvas.popScreen();
        } else if (type == 0 && (code == RenderCanvas.gameLeft || code == RenderCanvas.gameRight)) {
            int currentIdx = -1;
            // If the owner's id matches no slot, the keys are ignored.
            for (int i = 0; i < items.length; ++i) if (items[i].itemId == owner.imageId) {
                currentIdx = i;
                break;
            }
            if (currentIdx == -1) return true;
            int direction = code == RenderCanvas.gameLeft ? -1 : +1;
            // Stops at either end instead of wrapping.
            if (currentIdx + direction < 0 || currentIdx + direction >= items.length) return true;
            owner.imageId = items[currentIdx + direction].itemId;
            // A slot's left edge is the sum of earlier widths plus 4 each, so with 80-pixel slots
            // and width 240 the third slot gives 168 + 40 - 120 = 88.
            for (int offset = 0, i = 0; i < items.length; ++i) {
                ThumbnailSlot slot = items[i];
                if (i == currentIdx + direction) {
                    animToOffset = offset + slot.width / 2 - width / 2;
                    break;
                }
                offset += slot.width + 4;
            }
            animating = true;
            animStartTime = System.currentTimeMillis();
            animFromOffset = scrollOffset;
            scheduleTick(0);
            return true;
        }
        return false;
    }

    /**
     * The total leaves out the trailing gap, so four 80-pixel slots give 332; the view jumps to
     * the selection without animating, and stays at 0 if the owner's id is in no slot.
     */
    public final void onContentSize(int w, int h) {
        int totalWidth = 0;
        int itemOffset = 0;
        int selectedOffset = 0;

        for (int i = 0, n = items.length; i < n; ++i) {
            ThumbnailSlot it = items[i];
            totalWidth += it.width;
            if (i + 1 != n) totalWidth += 4;
            if (it.itemId == owner.imageId) {
                selectedOffset = itemOffset + it.width / 2 - w / 2;
            }
            itemOffset += it.width + 4;
        }
        stripWidth = totalWidth;
        contentWidth = w;
        contentHeight = h;

        animating = false;
        scrollOffset = selectedOffset;
        scheduleTick(0);
    }

    public final void animate(long systemTime) {
        // Returns early unless a tick is pending.
        if (!tickPending) {
            return;
        }
        super.animate(systemTime);
        boolean repaint = false;

        if (animating) {
            int elapsed;
            // Linear interpolation: halfway through, at 150 ms from 0 to 88, gives (0 × 150 + 88 ×
            // 150) / 300 = 44; at 300 ms or more it lands exactly on the target.
            if ((elapsed = (int) (systemTime - animStartTime)) >= 300) {
                scrollOffset = animToOffset;
                animating = false;
            } else {
                int remaining = 300 - elapsed;
                scrollOffset = (animFromOffset * remaining + animToOffset * elapsed) / 300;
            }
            repaint = true;
        }

        // Used as each slot's left edge while walking the slots.
        int totalWidth = 0;

        for (ThumbnailSlot item : items) {
            if (item.loaded || item.image != null) {
                if (item.image != null) {
                    // release images that scrolled far out of view
                    if (totalWidth + (item.width * 2) < scrollOffset || totalWidth - (item.width * 2) > scrollOffset + width) {
                        item.image.texture.image = null;
                        item.image.texture = null;
                        item.image = null;
                        item.loaded = false;
                        item.visibleTime = 0;
                        item.visibleSince = -1;
                    }
                }
            } else {
                if (totalWidth + item.width >= scrollOffset && totalWidth <= scrollOffset + width) {
                    // The first visible tick only starts timing, so with idle 1000 ms ticks the
                    // request goes out on the second visible tick.
                    if (item.visibleSince != -1) {
                        item.visibleTime += systemTime - item.visibleSince;
                        if (item.visibleTime >= 500) {
                            // queue the download and request it now if the session is ready
                            int itemId = item.itemId;
                            synchronized (Application.instance.session.queuedCallbacks) {
                                // The queued pair links the image id to this strip as the receiver
                                // of the reply.
                                Application.instance.session.queuedCallbacks.addElement(new Object[]{new Integer(itemId), this});
                            }
                            if (Application.instance.session.state == 5) {
                                Application.instance.session.send(ChatMessage.encodeImageRequest(itemId));
                            }
                            // Marks the slot as requested so later ticks do not send it again.
                            item.loaded = true;
                        }
                    }
                    // Reset on every visible tick and dropped while out of view, so only time in
                    // view builds up.
                    item.visibleSince = systemTime;
                } else {
                    item.visibleSince = -1;
                }
            }
            totalWidth += 4 + item.width;
        }

        // 20 ms ticks while the scroll animates, otherwise a slow 1000 ms tick that still drives
        // loading and freeing.
        if (repaint) {
            invalidate();
            scheduleTick(20);
        } else {
            scheduleTick(1000);
        }
    }

    public final void paint(Graphics g) {
        int width = this.width, height = this.height;
        // Local copies keep the whole frame consistent even if the fields change during painting.
        int scrollOffset = this.scrollOffset;

        boolean effectsEnabled = Application.effectsEnabled;
        g.translate(posX, posY);
        // Slots are drawn in strip coordinates; the scroll is undone before drawing the overlays.
        g.translate(-scrollOffset, 0);

        int midHeight = height / 2;

        int offset = 0;
        int selectedId = owner.imageId;
        int selectedOffsetStart = -1000, selectedOffsetWidth = 0, selectedLabelOffset = -1000;
        WrappedText selectedLabel = null;

        int maxHeight = 0;

        for (ThumbnailSlot item : items) {
            // Slots outside the view are skipped but still advance the offset, so later positions
            // stay right.
            if (offset + item.width < scrollOffset || offset > scrollOffset + width) {
                offset += item.width + 4;
                continue;
            }
            if (item.image != null) {
                if (maxHeight < item.image.height) {
                    maxHeight = item.image.height;
                }
                // The image is centred in its slot and ends at the midline; with effects on a
                // transformed copy is drawn from the midline down.
                item.image.draw(g, offset + (item.width - item.image.width) / 2, midHeight - item.image.height);
                if (effectsEnabled) {
                    item.image.drawTransformed(g, offset + (item.width - item.image.width) / 2, midHeight, false, true);
                }
                if (item.itemId == selectedId) {
                    // The highlight is 1.5 times the image width, centred on the slot: a 60-pixel
                    // image in an 80-pixel slot gives width 90 starting 5 pixels left of the slot.
                    selectedOffsetStart = offset + (item.width - item.image.width * 3 / 2) / 2;
                    selectedOffsetWidth = item.image.width * 3 / 2;
                    if (item.label != null) {
                        selectedLabel = item.label;
                        selectedLabelOffset = offset + (item.width - selectedLabel.measuredWidth) / 2;
                    }
                }
            } else {
                // placeholder while the image is loading
                g.setColor(0x727272);
                // Placeholder: five 3×3 squares in a plus shape near the slot centre, above the
                // midline.
                int sx = offset + item.width / 2 - 5;
                int sy = midHeight - 40 - 5;
                g.fillRect(sx, sy + 4, 3, 3);
                g.fillRect(sx + 4, sy + 4, 3, 3);
                g.fillRect(sx + 8, sy + 4, 3, 3);
                g.fillRect(sx + 4, sy, 3, 3);
                g.fillRect(sx + 4, sy + 8, 3, 3);
            }
            offset += item.width + 4;
        }
        g.translate(scrollOffset, 0);

        if (indicator != null) {
            // Covers the area below the midline to the height of the tallest visible image.
            indicator.paint(g, 0, midHeight, width, maxHeight);
        }

        // -1000 remains only when the selected slot was not drawn with an image; the bar uses view
        // coordinates, hence the subtraction of scrollOffset.
        if(selectedOffsetStart != -1000) {
            g.setColor(0x1EC4FF);
            g.fillRect(selectedOffsetStart - scrollOffset, midHeight + 5, selectedOffsetWidth, 4);
        }
        if (selectedLabel != null) {
            // The label goes just below the highlight bar and the translation is reversed right
            // after.
            g.translate(selectedLabelOffset - scrollOffset, midHeight + 11);
            selectedLabel.paint(g);
            g.translate(-selectedLabelOffset + scrollOffset, -midHeight - 11);
        }

        g.translate(-posX, -posY);
    }

    public final void handleEvent(Object target, int eid, Object[] args) {
        if (eid == -175072594) {
            // args holds the image id, the image and an optional label string; every slot with
            // that id is updated, and the loaded flag is left as it was.
            int id = (Integer) args[0];
            for (int n = 0; n < items.length; ++n) {
                if (items[n].itemId == id) {
                    items[n].image = (ImageRegion) args[1];
                    if (args[2] != null) {
                        WrappedText label = new WrappedText((String) args[2]);
                        label.textColor = new StateColor(0xffffff);
                        label.font = SkinFactory.getSmallFont().withBold();
                        label.alignment = 4;
                        // The label is measured against the strip width and its bounds set to that
                        // measured size before painting.
                        label.measure(0x80000000 | width, 0);
                        label.setBounds(0, 0, label.measuredWidth, label.measuredHeight);
                        items[n].label = label;
                    }
                }
            }

            invalidate();

        }
    }


    private ImagePicker owner;

    private static Skin indicator;

    private ThumbnailSlot items[];
    private int stripWidth;
    private boolean dragging;
    private int dragStartX;
    private int scrollStartOffset;
    private boolean animating;
    private long animStartTime;
    private int scrollOffset;
    private int animFromOffset;
    private int animToOffset;
}
