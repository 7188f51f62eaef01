/*
 * Models a node in a tree of UI elements drawn on a MIDP Graphics canvas. Each node holds a
 * position relative to its parent, a size, padding, a skin, a bit set of focused, pressed and
 * checked states, and a growable array of children. Sizing runs in two passes: measure turns
 * packed constraints into measuredWidth and measuredHeight, then setBounds places children using
 * those values. Repaints are tracked by a dirty rectangle that extendDirtyRegion widens and hands
 * up the parent chain, shifting it into each parent's coordinates, until a ViewContainer gets it
 * as a clip. Key and pointer input go down into children, and the child that accepts a pointer
 * press keeps later pointer events until release.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Widget {
    /**
     * The child that accepted the last pointer-down; drag, release and removal events go to it
     * until it is cleared.
     */
    protected Widget capturedChild;
    /**
     * addChild overwrites each child's value with the parent's theme.
     */
    public Theme style = Theme.instance;
    public int posX, posY;
    public int width, height;
    public int paddingLeft, paddingRight, paddingTop, paddingBottom;
    /**
     * When set, measure replaces all four paddings with the skin's minimum insets, so values from
     * setPadding are overwritten.
     */
    public Skin background;
    // state bits: 1 focused, 2 pressed, 4 checked
    public int state = 1;
    // 0xffffff: match parent, 0x7fffff: wrap content, otherwise a fixed size
    public int widthSpec = 0x7fffff;
    public int heightSpec = 0x7fffff;
    public int minHeight;
    public int contentWidth, contentHeight;

    public boolean buffered;

    public boolean layoutDirty = true;
    public int measuredWidth, measuredHeight;

    /**
     * Either another Widget or, at the top, a ViewContainer; the upward walks in relayout,
     * scheduleTick and extendDirtyRegion stop at the first parent that is not a Widget.
     */
    public Object parent;
    public int childCount;
    /**
     * May be longer than childCount; only the first childCount slots hold live children.
     */
    public Widget[] children;
    /**
     * When true, setState copies each new state to every child.
     */
    public boolean propagateState;

    /**
     * Zero means untagged, so removeChildByTag and findChildByTag do nothing for a request of
     * zero.
     */
    public int tag;
    public Object data;
    
    public int gravity;

    public boolean clickable;
    public boolean focusable;
    public Command2 command;
    public EventHandler listener;

    public boolean tickPending;
    /**
     * Dirty rectangle in this widget's coordinates; extendDirtyRegion only grows it and paint
     * resets all four bounds to zero.
     */
    public int minX, minY;
    public int maxX, maxY;

    public Widget() {
        tag = 0;
    }

    /** 
     * Appends a child Widget with last, centrum order.
     * @param child
     */
    public final void addChild(Widget child) {
        // The first child creates a one-slot array.
        if (children == null) {
            child.parent = this;
            this.children = new Widget[] {
                child
            };
            child.style = this.style;
            childCount = 1;
            layoutDirty = true;
        } else {
            // Grows when at most one free slot remains, to childCount + 4 slots; e.g. length 1
            // with one child becomes length 5.
            if (childCount + 1 >= children.length) {
                Widget[] grown = new Widget[childCount + 4];

                System.arraycopy(children, 0, grown, 0, children.length);
                children = grown;
            }
            child.parent = this;
            children[childCount++] = child;
            child.style = this.style;
            layoutDirty = true;
        }
    }

    /** 
     * Appends a child Widget with first, left, top order.
     * @param child
     */
    public final void addChildFirst(Widget child) {
        if (children == null) {
            child.parent = this;
            this.children = new Widget[] {
                child
            };
            child.style = this.style;
            childCount = 1;
            layoutDirty = true;
        } else {
            if (childCount + 1 >= children.length) {
                Widget[] grown = new Widget[childCount + 4];

                System.arraycopy(children, 0, grown, 0, children.length);
                children = grown;
            }
            child.parent = this;
            child.style = this.style;
            // Shifts the live children one slot right to free index 0; the growth check above
            // leaves room for the last one.
            System.arraycopy(children, 0, children, 1, childCount);
            children[0] = child;
            childCount++;
            layoutDirty = true;
        }
    }

    /** 
     * Removes a child with tag == Id.
     * @param Id
     */
    public final void removeChildByTag(int Id) {
        if (Id == 0) {
            return;
        }
        // Only the first matching child is removed.
        for (int i = 0; i < childCount; i++) {
            if (children[i].tag == Id) {
                removeChildAt(i);
                return;
            }
        }
    }

    public void removeAllChildren() {
        // Clears each child's parent link and drops the array, so the next addChild starts a fresh
        // one-slot array.
        for (int i = 0; i < childCount; i++) {
            children[i].parent = null;
            children[i] = null;
        }
        childCount = 0;
        children = null;
    }

    /**
     * An index outside the children throws.
     */
    public void removeChildAt(int pos) {
        // Removing the last live child needs no shift.
        if (pos == childCount - 1) {
            childCount--;
            children[pos].parent = null;
            children[pos] = null;
            layoutDirty = true;
        } else if (pos >= 0 && pos < childCount) {
            children[pos].parent = null;
            // Closes the gap; e.g. with 5 children and pos 1, children 2..4 move to 1..3 and slot
            // 4 is cleared.
            System.arraycopy(children, pos + 1, children, pos, childCount - 1 - pos);
            children[--childCount] = null;
            layoutDirty = true;
        } else {
            throw new IllegalArgumentException("978879339");
        }
    }

    /** 
     * Search subtree for a Widget with tag == Id.
     * @param Id tag to search for
     * @return Widget subtree with specified tag attached or null
     */
    public final Widget findChildByTag(int Id) {
        if (Id == 0) {
            return null;
        }
        // Depth-first search that checks this widget before its children and returns the first
        // match in child order.
        if (tag == Id) {
            return this;
        }
        for (int i = 0; i < childCount; i++) {
            Widget res;

            if ((res = children[i].findChildByTag(Id)) != null) {
                return res;
            }
        }
        return null;
    }

    public final void setPadding(int left, int right, int top, int bottom) {
        paddingLeft = left;
        paddingRight = right;
        paddingTop = top;
        paddingBottom = bottom;
    }

    public final void setPosition(int x, int y) {
        // The region starts as the old bounds and is stretched toward the new position; the size
        // is unchanged.
        int dx = posX - x, x1 = posX, w1 = width, dy = posY - y, y1 = posY, h1 = height;

        // dirty region covers both the old and the new position
        if (dx > 0) {
            // E.g. moving left from x 50 to 30 with width 20 gives dx 20, so the region starts at
            // 30 with width 40; moving right from 30 to 50 keeps 30 and also widens to 40.
            w1 += dx;
            x1 = x;
        } else {
            w1 -= dx;
        }
        if (dy > 0) {
            h1 += dy;
            y1 = y;
        } else {
            h1 -= dy;
        }

        posX = x;
        posY = y;

        // posX is parent-relative, so the region is already in the parent's coordinates and goes
        // straight to the parent.
        if (parent != null) {
            if (parent instanceof Widget) {
                ((Widget) parent).extendDirtyRegion(x1, y1, w1, h1);
            } else if (parent instanceof ViewContainer) {
                ((ViewContainer) parent).updateClip(x1, y1, w1, h1);
            }
        }
    }

    public void setState(int newState) {
        // Only a real change does anything; children follow only when propagateState is set.
        if (state != newState) {
            state = newState;
            // A state change marks the whole widget dirty only when the skin's type is 3.
            if (background != null && (background.type == 3)) {
                extendDirtyRegion(0, 0, width, height);
            }
            if (propagateState) {
                for (int i = 0; i < childCount; i++) {
                    children[i].setState(newState);
                }
            }
        }
    }

    public final void setFocused(boolean focused) {
        if (focused) {
            if ((state & 1) == 0) {
                setState(state | 1);
            }
        } else {
            // The bit is known to be set, so XOR clears it; setPressed and setChecked use the same
            // check.
            if ((state & 1) != 0) {
                setState(state ^ 1);
            }
        }
    }

    public final void setPressed(boolean pressed) {
        if (pressed) {
            if ((state & 2) == 0) {
                setState(state | 2);
            }
        } else {
            if ((state & 2) != 0) {
                setState(state ^ 2);
            }
        }
    }

    public final void setChecked(boolean checked) {
        if (checked) {
            if ((state & 4) == 0) {
                setState(state | 4);
            }
        } else {
            if ((state & 4) != 0) {
                setState(state ^ 4);
            }
        }
    }

    /** 
     * @param width size available for the widget from parent. padding 
     * reduces actual size.
     * @param height
     */
    public void onContentSize(int width, int height) {
    }

    /** 
     * Definite sizes (EXACTLY) will be removed of padding before
     * calling onContentSize.
    */
    public void measure(int widthSpec, int heightSpec) {
        // -1 marks an axis with no limit; exactW and exactH stay -1 unless that axis is in exact
        // mode.
        int avW = -1, avH = -1, exactW = -1, exactH = -1;

        if (background != null) {
            paddingLeft = background.minLeft;
            paddingRight = background.minRight;
            paddingTop = background.minTop;
            paddingBottom = background.minBottom;
        }

        // top four bits hold the mode: 0x40000000 exactly, 0x80000000 limited
        if ((widthSpec & 0xf0000000) == 0x40000000) {
            // E.g. 0x40000000 | 120 gives avW and exactW of 120, 0x80000000 | 120 gives only avW
            // 120, and any other mode leaves both at -1.
            avW = widthSpec & 0x0fffffff;
            exactW = avW;
        } else if ((widthSpec & 0xf0000000) == 0x80000000) {
            avW = widthSpec & 0x0fffffff;
        }
        if ((heightSpec & 0xf0000000) == 0x40000000) {
            avH = heightSpec & 0x0fffffff;
            exactH = avH;
        } else if ((heightSpec & 0xf0000000) == 0x80000000) {
            avH = heightSpec & 0x0fffffff;
        }
        // The hook receives the space inside the padding; e.g. avW 120 with paddings 4 and 6
        // passes 110. The base hook is empty, so contentWidth and contentHeight keep their current
        // values.
        onContentSize(
            (avW == -1 ? -1 : avW - paddingLeft - paddingRight),
            (avH == -1 ? -1 : avH - paddingTop - paddingBottom));

        // this.widthSpec is the widget's own preference, not the parent's constraint. Match parent
        // takes all available width, which is -1 when unconstrained and then clamps to 0; wrap
        // content adds the padding back; a fixed preference yields to an exact constraint.
        if (this.widthSpec == 0xffffff) {
            measuredWidth = avW;
        } else if (this.widthSpec == 0x7fffff) {
            measuredWidth = contentWidth + paddingLeft + paddingRight;
        } else if (exactW != -1) {
            measuredWidth = exactW;
        } else {
            measuredWidth = this.widthSpec;
        }
        if (measuredWidth < 0) {
            measuredWidth = 0;
        }

        if (this.heightSpec == 0xffffff) {
            measuredHeight = avH;
        } else if (this.heightSpec == 0x7fffff) {
            measuredHeight = contentHeight + paddingTop + paddingBottom;
        } else if (exactH != -1) {
            measuredHeight = exactH;
        } else {
            measuredHeight = this.heightSpec;
            contentHeight = this.heightSpec;
        }
        // Height has a minHeight floor, unlike width's floor of zero.
        if (measuredHeight < minHeight) {
            measuredHeight = minHeight;
        }

    }

    public final void relayout() {
        Widget root;

        // Walks up through Widget parents clearing layoutDirty on each; the cast runs only after
        // the instanceof check passed.
        for (root = this; ; root = (Widget)root.parent) {
            root.layoutDirty = false;
            // A tree with no ViewContainer at the top only has its flags cleared.
            if (root.parent == null) {
                return;
            }
            if (root.parent instanceof Widget) {
                continue;
            }
            break;
        }
        if (root.parent instanceof ViewContainer) {
            ViewContainer container = (ViewContainer) root.parent;
            // Marks the container pending, lays it out at once, then asks the canvas to redraw.
            container.layoutPending = true;
            container.layout();
            RenderCanvas.requestRedraw();
        }
    }

    public final void scheduleTick(int delay) {
        Widget root;

        // Same walk, marking tickPending so that animate will descend along this path.
        for (root = this; ; root = (Widget)root.parent) {
            root.tickPending = true;
            if (root.parent == null) {
                return;
            }
            if (root.parent instanceof Widget) {
                continue;
            }
            break;
        }
        if (root.parent instanceof ViewContainer) {
            ((ViewContainer) root.parent).requestUpdate(delay);
        }
    }

    public final void invalidate() {
        extendDirtyRegion(0, 0, width, height);
    }

    /** 
     * This method works in widget coordinate system.
     * @param x coordinate of invalidated area
     * @param y coordinate of invalidated area
     * @param width dimension of invalidated area
     * @param height dimension of invalidated area
     */
    public void extendDirtyRegion(int x, int y, int width, int height) {
        // Because paint resets the bounds to zero, the rectangle always includes the origin; e.g.
        // marking (10, 10, 5, 5) after a paint gives 0..15 on both axes.
        if (minX > x) {
            minX = x;
        }
        if (minY > y) {
            minY = y;
        }
        if (maxX < x + width) {
            maxX = x + width;
        }
        if (maxY < y + height) {
            maxY = y + height;
        }

        // Hands the area to the parent, shifted by this widget's position.
        if (parent != null) {
            if (parent instanceof Widget) {
                ((Widget) parent).extendDirtyRegion(posX + x, posY + y, width,
                    height);
            } else if (parent instanceof ViewContainer) {
                ((ViewContainer) parent).updateClip(posX + x, posY + y, width,
                    height);
            }
        }
    }

    /** 
     * A poor kind of layout manager. It places by default the child where specified
     * with widget.paddingLeft and top and sets the width and height to measured
     */
    public void setBounds(int x, int y, int width, int height) {
        // The base layout stacks every child at the top-left padding corner with its measured
        // size; it does not call measure, so children need measuring first.
        layoutDirty = false;
        posX = x;
        posY = y;
        this.width = width;
        this.height = height;
        if (childCount == 0) {
            return;
        }

        for (int i = 0; i < childCount; i++) {
            children[i].setBounds(paddingLeft, paddingTop,
                children[i].measuredWidth, children[i].measuredHeight);
        }
    }

    public void animate(long time) {
        // Subtrees not marked by scheduleTick are skipped; the flag is cleared before descending,
        // so a child may schedule again during its tick.
        if (!tickPending) {
            return;
        }

        tickPending = false;
        if (children != null) {
            // Local copies keep the loop on the array and count present at entry.
            Widget[] children = this.children;
            int len = childCount;

            for (int i = 0; i < len; i++) {
                children[i].animate(time);
            }
        }
    }

    public boolean handleKey(int type, int keyCode) {
        // A fire press presses only a focused, focusable widget but is consumed either way; a fire
        // release is consumed only when the widget was pressed, and then reports the command.
        if (keyCode == RenderCanvas.gameFire) {
            // 0: key down, 1: key up
            if (type == 0) {
                if (focusable && (state & 1) != 0) {
                    setPressed(true);
                }
                return true;
            }
            if (type == 1 && (state & 2) != 0) {
                setPressed(false);
                if (listener != null && command != null) {
                    listener.handleEvent(this, command.id, command.getArgs());
                }
                return true;
            }
        }

        // Other keys, and a fire release on an unpressed widget, go to each child in order until
        // one consumes.
        for (int i = 0; i < childCount;) {
            if (children[i++].handleKey(type, keyCode)) {
                return true;
            }
        }
        return false;
    }

    public boolean handlePointer(int type, int x, int y) {
        boolean result = false;

        // 3: pointer down, 4: released, 5: dragged, 6: removed
        if (type == 3) {
            // The press goes to the first child in order whose bounds hold the point, in that
            // child's coordinates, and that child is captured only if it consumed the press.
            for (int i = 0; i < childCount;) {
                Widget child = children[i++];

                if (child.posX <= x && child.posY <= y && child.posX + child.width >= x && child.posY + child.height >= y) {
                    if (child.handlePointer(type, x - child.posX, y - child.posY)) {
                        capturedChild = child;
                        break;
                    }
                }
            }
        } else if (type == 5) {
            // Dragging out of the captured child's bounds sends it a removal and drops the
            // capture, so the later release never reaches it.
            if (capturedChild != null) {
                if (x >= capturedChild.posX && y >= capturedChild.posY && x < capturedChild.posX + capturedChild.width && y < capturedChild.posY + capturedChild.height) {
                    capturedChild.handlePointer(type, x - capturedChild.posX, y - capturedChild.posY);
                } else {
                    capturedChild.handlePointer(6, x - capturedChild.posX, y - capturedChild.posY);
                    capturedChild = null;
                }
            }
        } else if (type == 4 || type == 6) {
            // A release or removal goes to the captured child, then the capture ends.
            if (capturedChild != null) {
                capturedChild.handlePointer(type, x - capturedChild.posX, y - capturedChild.posY);
                capturedChild = null;
            }
        }

        // After the children, the widget handles the press itself: a focused, focusable widget
        // becomes pressed, otherwise a clickable one activates at once. A press always returns
        // true, so a parent captures this widget whenever the point lies inside it.
        if (type == 3) {
            if ((state & 1) != 0 && focusable) {
                setPressed(true);
            } else if (clickable) {
                activate();
            }
            result = true;
        } else if (type == 4 || type == 6) {
            // Only a pressed widget completes a click; a removal unpresses it without activation
            // or an event.
            if ((state & 2) != 0) {
                setPressed(false);
                if (clickable && type == 4) {
                    activate();
                }

                if (listener != null && type == 4 && command != null) {
                    listener.handleEvent(this, command.id, command.getArgs());
                }
                result = true;
            }
        }
        return result;
    }

    public boolean bubbleAction(Widget target) {
        // Walks up to the top Widget; the base returns false at every level and ignores the
        // parent's result.
        if (parent != null && parent instanceof Widget) {
            ((Widget) parent).bubbleAction(target);
        }
        return false;
    }

    public final boolean activate() {
        return bubbleAction(this);
    }

    public boolean bubbleEvent(Widget target) {
        // True only if some ancestor's override returns true; the base version at the top returns
        // false.
        return parent != null && parent instanceof Widget && ((Widget) parent).bubbleEvent(target);
    }

    public void propagateRegion(int x, int y, int width, int height) {
        // Forwards the area shifted upward through Widget parents only, stopping at the first
        // parent that is not a Widget.
        if (parent instanceof Widget) {
            ((Widget) parent).propagateRegion(posX + x, posY + y, width,
                height);
        }
    }

    public void paint(Graphics g) {
        // relayout only clears the flags and notifies the container; it does not measure this
        // widget.
        if (layoutDirty) {
            relayout();
        }
        if (background != null) {
            // The skin's state is synced before drawing so it shows the current bits.
            if (background.state != state) {
                background.setState(state);
            }
            background.paint(g, posX, posY, width, height);
        }

        // Child positions are relative, so the graphics origin moves to this widget; the clip is
        // then read in those shifted coordinates and only children that overlap it are painted.
        g.translate(posX, posY);
        if (children != null) {
            int clipX = g.getClipX(), clipY = g.getClipY(), clipR = clipX + g.getClipWidth(), clipB = clipY
                + g.getClipHeight();
            Widget[] children = this.children;
            int len = childCount;

            for (int i = 0; i < len;) {
                Widget child = children[i++];

                if (child.posX < clipR && child.posY < clipB
                    && child.posX + child.width > clipX
                    && child.posY + child.height > clipY) {
                    child.paint(g);
                }
            }
        }
        g.translate(-posX, -posY);
        // Painting consumes the dirty rectangle, so the next extendDirtyRegion starts again from
        // zero.
        minX = minY = maxX = maxY = 0;
    }
}
