/*
 * A horizontal row widget that lays out tagged children in one of several modes and, in mode 5,
 * works as a left/right switch. Children are found by tag: the factories give tag 1 to an optional
 * icon, 2 to the target and 3 to an optional extra child, while mode 3 looks up tags 2, 3 and 4
 * instead. onContentSize measures the children for the current mode, setBounds places them from
 * those measured sizes, and paint adds decoration for the mode. mode must not change between these
 * passes, and mode 5 needs leftIcon, rightIcon and both pressed icons set before layout and
 * painting.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class CommandBar extends Widget {
    ImageRegion rightIcon;

    ImageRegion leftIcon;

    ImageRegion leftIconPressed;

    ImageRegion rightIconPressed;

    /**
     * Layout mode. In setBounds, 0, 1 and 4 put the icon left of a target-over-detail stack, 2 is
     * icon plus target, 3 is a row of tags 2, 4 and 3, 5 centres the group between left and right
     * icons, and 6 is a one-pixel dotted rule.
     */
    public int mode;

    /**
     * leftX to rightY hold the mode 5 icon positions and iconX and iconY the mode 4 sprite
     * position. setBounds computes them relative to the bar, and paint offsets them by posX and
     * posY.
     */
    private int leftX;

    private int leftY;

    private int rightX;

    private int rightY;

    private int iconX;

    private int iconY;

    public Command2 leftCommand;

    public Command2 rightCommand;

    /**
     * 0 when nothing is pressed, 1 for the left half and 2 for the right half. Pointer events set
     * it in mode 5, and paint reads it to choose the pressed icon.
     */
    private int pressedSide;

    CommandBar(int mode) {
        this.mode = mode;
        widthSpec = 16777215;
        heightSpec = 8388607;
        propagateState = true;
    }

    /**
     * Builds a mode 0 bar. When left is given it is wrapped in a widget of the image's size with
     * tag 1, the target is tagged 2 and child, if any, 3. Any tags the passed widgets had are
     * overwritten, and layout finds children by tag, not by position.
     */
    public static CommandBar createThreePart(ImageRegion left, Widget target, Widget child) {
        final CommandBar bar = new CommandBar(0);
        if (left != null) {
            Widget sub = new Widget();
            sub.tag = 1;
            sub.widthSpec = left.width;
            sub.heightSpec = left.height;
            sub.background = Skin.ofImage(left, false);
            bar.addChild(sub);
        }
        target.tag = 2;
        bar.addChild(target);

        if (child != null) {
            child.tag = 3;
            bar.addChild(child);
        }
        return bar;
    }

    /**
     * Same as createThreePart without the extra child, and in mode 2.
     */
    public static CommandBar createTwoPart(ImageRegion left, Widget target) {
        final CommandBar bar = new CommandBar(2);
        if (left != null) {
            Widget sub = new Widget();
            sub.tag = 1;
            sub.widthSpec = left.width;
            sub.heightSpec = left.height;
            sub.background = Skin.ofImage(left, false);
            bar.addChild(sub);
        }
        target.tag = 2;
        bar.addChild(target);
        return bar;
    }

    /**
     * Each child limit is passed as the size ORed with Integer.MIN_VALUE, and a height of -1 is
     * passed as 0 instead.
     */
    @Override
    public final void onContentSize(int width, int height) {
        Widget image;
        Widget target;
        Widget detail;
        int availWidth;
        switch (mode) {
        case 1:
        case 0:
        case 4:
        case 5:
            image = findChildByTag(1);
            target = findChildByTag(2);
            detail = findChildByTag(3);
            availWidth = width;
            // Mode 5 reserves 16 icon widths, 8 on each side, matching the dividers paint draws at
            // leftIcon.width << 3. A 10 px icon on a 240 px bar leaves 80 px.
            if (mode == 5) {
                availWidth = width - (leftIcon.width << 4);
            }
            int imageBound = 0;
            if (image != null) {
                image.measure(availWidth | Integer.MIN_VALUE,
                        (height == -1) ? 0 : height | Integer.MIN_VALUE);
                // imageBound adds a 4 px gap after the icon. Target and detail share the width
                // left, and contentHeight is the larger of the icon height and the
                // target-plus-detail stack.
                imageBound = image.measuredWidth + 4;
            }
            target.measure((availWidth - imageBound) | Integer.MIN_VALUE,
                    (height == -1) ? 0 : height | Integer.MIN_VALUE);
            if (detail !=null) {
                detail.measure((availWidth - imageBound) | Integer.MIN_VALUE,
                        (height == -1) ? 0 : height | Integer.MIN_VALUE);
            }
            contentWidth = availWidth;
            contentHeight = Math.max(((image != null) ? image.measuredHeight : 0),
                    (target.measuredHeight) + ((detail != null) ? detail.measuredHeight : 0));
            break;
        // A full-width rule one pixel high, with no children measured.
        case 6:
            contentWidth = width;
            contentHeight = 1;
            break;
        case 2:
            image = findChildByTag(1);
            target = findChildByTag(2);
            imageBound = 0;
            if (image != null) {
                image.measure(width | Integer.MIN_VALUE,
                        (height == -1) ? 0 : height | Integer.MIN_VALUE);
                imageBound = image.measuredWidth + 4;
            }
            target.measure((width - imageBound)| Integer.MIN_VALUE,
                    (height == -1) ? 0 : height | Integer.MIN_VALUE);
            contentWidth = width;
            contentHeight = Math.max(((image != null) ? image.measuredHeight : 0), target.measuredHeight);
            break;
        case 3:
            detail = findChildByTag(4);
            target = findChildByTag(2);
            image = findChildByTag(3);
            availWidth = width;
            if (target != null) {
                // Side items are bounded by the width still left. The centre item then gets
                // what is left after each side item plus a 2 px gap.
                target.measure(Math.max(0, availWidth) | Integer.MIN_VALUE,
                        (height == -1) ? 0 : height | Integer.MIN_VALUE);
                availWidth -= (2 + target.measuredWidth);
            }
            if (image != null) {
                image.measure(Math.max(0, availWidth) | Integer.MIN_VALUE,
                        (height == -1) ? 0 : height | Integer.MIN_VALUE);
                availWidth -= (2 + image.measuredWidth);
            }
            // The tag 4 child is needed in mode 3. It gets the remainder, clamped at 0, and alone
            // sets contentHeight. Example: width 200 with a 50 px target and a 30 px image leaves
            // 200-52-32 = 116.
            detail.measure(Math.max(0, availWidth) | Integer.MIN_VALUE,
                    (height == -1) ? 0 : height | Integer.MIN_VALUE);
            contentWidth = width;
            contentHeight = detail.measuredHeight;
            break;

        default:
            break;
        }
    }

    /**
     * Places children from their measured sizes, so onContentSize must already have run for the
     * same mode. Child coordinates are relative to this bar, and each child is centred vertically
     * within height.
     */
    @Override
    public final void setBounds(int x, int y, int width, int height) {
        layoutDirty = false;
        posX = x;
        posY = y;
        this.width = width;
        this.height = height;
        Widget image;
        Widget target;
        Widget detail;
        switch (mode) {
        case 1:
        case 0:            
        case 4:
            image = findChildByTag(1);
            target = findChildByTag(2);
            detail = findChildByTag(3);
            int imageBound = 0;
            if (image != null) {
                image.setBounds(paddingLeft, ((height - image.measuredHeight) / 2), 
                        image.measuredWidth, image.measuredHeight);
                imageBound = 4 + image.measuredWidth;
            }
            if (detail == null) {
                target.setBounds(paddingLeft + imageBound, ((height - target.measuredHeight) / 2), 
                    target.measuredWidth, target.measuredHeight);
            } else {
                // With a detail, the target-plus-detail stack is centred and the detail sits
                // directly below the target. Example: height 40 with a 14 px target and a 12 px
                // detail puts the target at y=7 and the detail at 21.
                target.setBounds(paddingLeft + imageBound, ((height - target.measuredHeight 
                        - detail.measuredHeight) / 2), target.measuredWidth, target.measuredHeight);
                detail.setBounds(paddingLeft + imageBound, target.posY + target.measuredHeight, 
                        detail.measuredWidth, detail.measuredHeight);
                if (mode == 4) {
                    ImageRegion sprite = SkinFactory.getTrackSprite();
                    // The track sprite is aligned to the right padding and centred on the detail
                    // row. iconX and iconY are relative, and posX and posY are added in paint.
                    iconX = (this.width - paddingRight - sprite.width);
                    iconY = (detail.posY + ((detail.height - sprite.height) / 2));
                }
            }
            break;
        case 2:
            image = findChildByTag(1);
            target = findChildByTag(2);
            imageBound = 0;
            if (image != null) {
                image.setBounds(paddingLeft, ((height - image.measuredHeight) / 2), 
                        image.measuredWidth, image.measuredHeight);
                imageBound = 4 + image.measuredWidth;
            }
            target.setBounds(paddingLeft + imageBound, ((height - target.measuredHeight) / 2), 
                    target.measuredWidth, target.measuredHeight);
            break;
        case 3:
            detail = findChildByTag(4);
            target = findChildByTag(2);
            image = findChildByTag(3);
            // From the left: target, then detail, then image, each 2 px apart. With no target, the
            // detail starts at paddingLeft.
            int nextX = paddingLeft;
            int trailingX;
            if (target != null) {
                target.setBounds(nextX, ((height - target.measuredHeight) / 2), 
                        target.measuredWidth, target.measuredHeight);
                nextX += target.width + 2;
            }
            detail.setBounds(nextX, ((height - detail.measuredHeight) / 2), detail.measuredWidth, detail.measuredHeight);
            trailingX = nextX + detail.width + 2;
            if (image != null) {
                image.setBounds(trailingX, ((height - image.measuredHeight) / 2), image.measuredWidth, image.measuredHeight);
            }
            break;
        case 5:
            image = findChildByTag(1);
            target = findChildByTag(2);
            detail = findChildByTag(3);
            // groupWidth is the icon plus a 4 px gap plus the wider of target and detail, and the
            // group is centred. Example: width 200, a 20 px icon and 60 px of text give a group of
            // 84, the icon at x=58 and the text at 82.
            int groupWidth = 0;
            if (image != null){
                groupWidth += image.measuredWidth + 4;
            }
            if (detail == null) {
                groupWidth += target.measuredWidth;
            } else {
                groupWidth += Math.max(target.measuredWidth, detail.measuredWidth);
            }
            int textX = groupWidth;
            if (image != null) {
                image.setBounds(((width - groupWidth) / 2), ((height - image.measuredHeight) / 2),
                        image.measuredWidth, image.measuredHeight);
                // For mode 5 the image-plus-text group is centred horizontally. Text starts after
                // the centred offset plus the image and its 4 px gap.
                textX = (width - textX) / 2 + image.measuredWidth + 4;
            } else {
                textX = (width - textX) / 2;
            }
            ImageRegion icon = SkinFactory.getTickSprite(false);
            // The side icon positions come from the tick sprite's size, not leftIcon's. The left
            // icon sits 2.5 sprite widths after paddingLeft and the right one 3 sprite widths
            // before the right padding, both centred vertically.
            leftX = paddingLeft + icon.width * 5 / 2;
            rightY = leftY = ((height - icon.height) / 2);
            rightX = width - paddingRight - icon.width * 6 / 2;
            if (detail == null) {
                target.setBounds(textX, ((height - target.measuredHeight) / 2),  target.measuredWidth, target.measuredHeight);
            } else {
                target.setBounds(textX, ((height - target.measuredHeight - detail.measuredHeight) / 2), 
                    target.measuredWidth, target.measuredHeight);
                detail.setBounds(textX, target.posY + target.measuredHeight, detail.measuredWidth, detail.measuredHeight);
            }
            break;
        case 6:
            break;
        default:
            break;
        }
    }

    @Override
    public final boolean handleKey(int type, int key) {
        // Only mode 5 maps the left and right keys to the left and right commands, run on the press
        // (type 0); the release and repeats are taken without running them. Other modes, and a
        // missing command or listener, fall through to Widget.
        if (mode == 5) {
            if (key == RenderCanvas.gameLeft) {
                if ((leftCommand != null) && (listener != null)) {
                    if (type == 0) {
                        listener.handleEvent(this, leftCommand.id, leftCommand.getArgs());
                    }
                    return true;
                }
            } else if (key == RenderCanvas.gameRight) {
                if ((rightCommand != null) && (listener != null)) {
                    if (type == 0) {
                        listener.handleEvent(this, rightCommand.id, rightCommand.getArgs());
                    }
                    return true;
                }
            }
        }
        return super.handleKey(type, key);
    }

    /**
     * In mode 5, type 3 records the half under x and sets the pressed state, and type 5 updates
     * the half when the pointer crosses the middle. Type 6 clears the press, and type 4 may run a
     * command.
     */
    @Override
    public final boolean handlePointer(int type, int x, int y) {
        if (this.mode == 5) {
            if (type == 3) {
                pressedSide = (x < (width / 2)) ? 1 : 2;
                invalidate();
                setPressed(true);
                return true;
            } else if (type == 5) {
                int actSide = (x < (width / 2)) ? 1 : 2;
                if (pressedSide != actSide) {
                    pressedSide = actSide;
                    invalidate();
                }
                return true;
            } else if (type == 6) {
                // Type 6 has no return, so after clearing it also reaches super.handlePointer.
                pressedSide = 0;
                setPressed(false);
                invalidate();
            } else if (type == 4) {
                pressedSide = 0;

                // The command runs only while state bit 2 is set, and the side is judged by the x
                // where type 4 arrives, not by pressedSide. Otherwise, or when the command or
                // listener is missing, the event is consumed after a repaint.
                if ((state & 2) != 0) {
                    setPressed(false);
                    bubbleAction(this);
                    if (x < width / 2) {
                        if ((leftCommand != null) && (listener != null)) {
                            listener.handleEvent(this, leftCommand.id, leftCommand.getArgs());
                            return true;
                        }
                    } else {
                        if ((rightCommand != null) && (listener != null)) {
                            listener.handleEvent(this, rightCommand.id, rightCommand.getArgs());
                            return true;
                        }
                    }
                }
                invalidate();
                return true;
            }
        }
        return super.handlePointer(type, x, y);
    }

    @Override
    public final void paint(Graphics g) {
        ImageRegion sprite;
        // The base widget is painted first, so the decoration for the mode lands on top.
        super.paint(g);
        if (this.mode == 4) {
            sprite = SkinFactory.getTrackSprite();
            sprite.draw(g, posX + iconX, posY + iconY);
        } else if (this.mode == 6) {
            // dotted line along the top edge
            g.setColor(0);
            // Draws a black dot every second pixel along the top row, from posX up to posX +
            // width.
            int px = posX;
            int pe = posX + width;
            int py = posY;
            while (px < pe) {
                g.drawLine(px, py, px, py);
                px += 2;
            }
        } else if (this.mode == 5) {
            // Translates so mode 5 drawing is relative to the bar; the translation is undone at
            // the end.
            g.translate(posX, posY);
            int dividerX = leftIcon.width << 3;
            // Dividers sit 8 icon widths in from each edge. With neither state bit 4 nor bit 2 set
            // they are two-tone line pairs, otherwise single dark lines.
            if ((state & 4) == 0 &&
                    (state & 2) == 0) {
                g.setColor(0x9a9a9a);
                g.drawLine(dividerX, 1, dividerX, height - 2);
                g.drawLine(width - dividerX, 1, width - dividerX, height - 2);
                g.setColor(0x7a7a7a);
                g.drawLine(dividerX + 1, 1, dividerX + 1, height - 2);
                g.drawLine(width - dividerX + 1, 1, width - dividerX + 1, height - 2);
            } else {
                g.setColor(0x505050);
                g.drawLine(dividerX, 1, dividerX, height - 2);
                g.drawLine(width - dividerX, 1, width - dividerX, height - 2);
            }
            // pressedSide chooses which icon shows its pressed image. Any value other than 0 or 1
            // shows the right one pressed.
            if (pressedSide == 0) {
                leftIcon.draw(g, leftX, leftY);
                rightIcon.draw(g, rightX, rightY);
            } else if (pressedSide == 1) {
                leftIconPressed.draw(g, leftX, leftY);
                rightIcon.draw(g, rightX, rightY);
            } else {
                leftIcon.draw(g, leftX, leftY);
                rightIconPressed.draw(g, rightX, rightY);
            }
            g.translate(-posX, -posY);
        }
    }
}
