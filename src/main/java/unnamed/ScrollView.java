/*
 * Drives a horizontally scrolling strip for a ChatScreen. It paints background tiles with
 * parallax, the screen's items and flyers, a bottom position bar with tick marks, a scroll thumb
 * and a selection marker, plus optional timer text and a selection prompt. Pointer and key
 * handlers start drags with fling, continuous stepping, taps that select an item or send a slot
 * index, and a select mode where left and right pick a slot and fire sends it. Scroll positions
 * and velocity are 16.16 fixed point, and all motion advances in animate. animate runs when
 * scheduleTick has set tickPending, and it requests the shortest wake-up delay asked for by
 * scrolling, items, effects, flyers and the timer. layout derives itemWidth and homeY from the
 * loaded segments, so those values only hold after it has run.
 */
package unnamed;

import com.belvivik.app.Application;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class ScrollView extends Widget {
	/**
	 * Hours part of the timer last shown; animate compares it with the new value to decide whether
	 * timerText must be rebuilt.
	 */
	private int hours;

    public ChatScreen screen;
    /**
     * Horizontal scroll offset in 16.16 fixed point; shift right by 16 to get pixels. Clamped to
     * 0..(segmentTotal - width) << 16 during drags, steps and flings, though animate lets it sit
     * outside and then animates it back.
     */
    public int scrollX;

    /**
     * Vertical scroll offset in 16.16 fixed point, normally kept at homeY << 16.
     */
    public int scrollY;
    
    /**
     * Pointer x at press time; drag offsets and the tap-cancel threshold are measured from it.
     */
    private int dragStartX;

    private boolean dragging;

    /**
     * scrollX at press time, so a drag sets scrollX to this value plus the finger's travel rather
     * than accumulating per-move deltas.
     */
    private int dragStartScroll;

    private ImageRegion markerIcon;
    
    /**
     * Fling speed in 16.16 pixels per second; a magnitude of 30000 or less (under half a pixel per
     * second) counts as stopped.
     */
    private int velocity;
    
    /**
     * Time the fling decay was last applied; it advances in whole 60 ms steps so the leftover part
     * of a step carries over.
     */
    private long velocityTime = 0L;
    
    /**
     * True when all segments fit inside the view; dragging and the scroll section of animate are
     * then skipped, and tiles are centered.
     */
    private boolean fitsWidth;

    public boolean showPlay;

    public boolean snapPending;

    public boolean selectMode;

    /**
     * Pixel scroll Y at which the strip's bottom lines up with the bar, set in layout and used as
     * the target of every scroll animation.
     */
    private int homeY;

    /**
     * Time in ms after a press during which a pending item tap may still fire; it also sets how
     * long an empty-slot press must be held before its index is sent.
     */
    private int flingWindow = 500;

    /**
     * Slot index under a press that hit no item, or -1; animate sends it once the press has lasted
     * flingWindow ms.
     */
    private int pendingTapIndex = -1;

    public boolean timerActive;

    /**
     * Time setTimer was called; both countdown and count-up are measured from it.
     */
    private long timerBase;

    /**
     * Length passed to setTimer: a value of 0 or more counts down from it, a negative one counts
     * up.
     */
    private int timerOffset;

    public int barY;

    /**
     * Slot picked in select mode, moved by left and right and sent on fire.
     */
    private int selectedIndex;

    private boolean animating;

    private long animStart;

    private int animDuration;

    /**
     * Start and end of the current scroll animation in whole pixels, not fixed point, so
     * interpolation cannot overflow.
     */
    private int animFromX;

    private int animFromY;

    private int animToX;

    private int animToY;

    /**
     * Milliseconds without input before the play icon is shown again, or -1 to never show it.
     */
    public int idleDelay;

    private int idleDelayBase;

    /**
     * Cap in ms for a count-up timer, taken from the negated negative length.
     */
    private int timerLimit;

    private long idleStart;

    private int flingSpeed;

    /**
     * Recent pointer samples for fling speed, holding up to 10 entries; a zero in touchTimes marks
     * the end of the valid entries.
     */
    private int[] touchXs = new int[10];

    private int[] touchYs = new int[10];

    public int itemWidth = 32;

    private long[] touchTimes = new long[10];

    /**
     * Cached pixel width of the select-mode title; -1 until the first paint in select mode
     * measures it.
     */
    private int titleWidth = -1;

    /**
     * Time of the previous animate call, used to turn velocity and step speed into distance per
     * frame.
     */
    private long lastFrameTime;

    /**
     * Makes the first animate frame of a key step skip moving, so movement starts from the next
     * frame's measured elapsed time.
     */
    private boolean stepFirst;
    
    private long lastDragTime;

    /**
     * Set when a fast release starts a fling; the next fling frame then only decays the speed and
     * moves nothing.
     */
    private boolean skipFling;

    /**
     * True while a left or right key is held with no item to jump to; animate then scrolls
     * steadily in stepDir until the key is released.
     */
    private boolean stepping;

    private ImageRegion modeIconOff;

    private ImageRegion modeIconOn;

    public Effect overlay;

    /**
     * Effect painted in place of the tiles and given priority over overlay; setOverlay stores
     * kind-0 effects here.
     */
    private Effect transition;

    /**
     * Flyer animations ticked in animate and drawn by paintCursors; each is removed once finished.
     */
    public Vector cursors = new Vector();

    private int minutes;

    private int seconds;

    private int stepDir;

    public AppFont font = SkinFactory.getSmallFont().withBold();

    private String timerLabel;

    public String timerText;

    /**
     * Starts at scroll 0 with the play icon shown and a 30 s idle delay; markerIcon and both
     * toggle icons come from ChatSprites once, here.
     */
    public ScrollView(ChatScreen screen) {
        this.screen = screen;
        this.tag = 181789952;
        this.width = 16777215;
        this.height = 8388607;
        this.clickable = true;
        scrollX = scrollY = 0;
        dragging = false;
        lastFrameTime = 0L;
        fitsWidth = false;
        showPlay = true;
        snapPending = false;
        flingWindow = 500;
        pendingTapIndex = -1;
        velocity = 0;
        timerActive = false;
        // Both idle fields start at 30000 ms; resetIdle(false) restores idleDelay from
        // idleDelayBase after select mode has set it to -1.
        idleDelay = idleDelayBase = 30000;
        idleStart = System.currentTimeMillis();
        markerIcon = ChatSprites.getBadgeSprite();
        modeIconOff = ChatSprites.getArrowSprite();
        modeIconOn = ChatSprites.getArrowDownSprite();
    }

    /**
     * Height stays 0 unless the screen is selectable, in which case the strip takes 97 rows
     * (doubled when scaled) plus the 7-row bar. For example, that is 104 px unscaled or 201 px
     * scaled.
     */
    public final void onContentSize(int w, int h) {
        contentWidth = w;
        contentHeight = 0;
        if (screen.selectable) {
            contentHeight = 97 * (Application.scaleGraphicsSetting ? 2 : 1) + 7;
            if (screen.segments != null) {
                // When the whole segment strip fits the width, scrolling is pinned at x 0 and the
                // home row, because no drag or fling will ever move it.
                fitsWidth = screen.segmentTotal <= contentWidth;
                if (fitsWidth) {
                    scrollX = 0;
                    scrollY = homeY << 16;
                }
            }
            // Outside select mode a snap is queued so the next tick centers the selected item in
            // the new size.
            if (!selectMode) {
                snapPending = true;
                scheduleTick(0);
            }
        }
    }

    /**
     * Type 3 starts a press, type 5 moves it, and types 4 and 6 end it; every accepted event also
     * resets the idle timer.
     */
    public final boolean handlePointer(int type, int x, int y) {
        long now = System.currentTimeMillis();
        // In select mode a press in the left or right 55 px acts as the left or right key, and a
        // press anywhere else acts as fire. Each press sends both the key-down and key-up so a
        // step is taken with no held state left behind.
        if (selectMode) {
            if (type == 3) {
                if (x < 55) {
                    handleKey(0, RenderCanvas.gameLeft);
                    handleKey(1, RenderCanvas.gameLeft);
                } else if (x > width - 55) {
                    handleKey(0, RenderCanvas.gameRight);
                    handleKey(1, RenderCanvas.gameRight);
                } else {
                    handleKey(0, RenderCanvas.gameFire);
                    handleKey(1, RenderCanvas.gameFire);
                }
            }
            return true;
        }
        // This branch runs only for a drag already in progress; a new press always takes the type
        // 3 branch below.
        if (dragging && type != 3) {
            if (type == 4 || type == 6) {
                dragging = false;
                int[] xsBuffer = touchXs;
                long[] timesBuffer = touchTimes;
                // Speeds are measured against the oldest kept sample.
                int startX = xsBuffer[0];
                long startTime = timesBuffer[0];
                int velocityX = 0;

                // Counts valid samples up to the first zero timestamp or the end of the 10-slot
                // buffer.
                int sampleCount;
				for(sampleCount = 0; sampleCount < 10
                        && timesBuffer[sampleCount] != 0L; ++sampleCount) {
                    ;
                }

                // With more than three samples, the newest is left out of the average.
                if (sampleCount > 3) {
                    --sampleCount;
                }

                // Each sample's speed is measured against the first one and folded into a running
                // average that halves the old value, so later samples weigh more. Example: x 100,
                // 90 and 80 at +20 ms and +40 ms give -500 and -500 px/s, so flingSpeed is -500.
                // Samples with the same timestamp as the first are skipped so nothing is divided
                // by zero.
                for(int i = 1; i < sampleCount; ++i) {
                    int dt;
                    if ((dt = (int)(timesBuffer[i] - startTime)) != 0) {
                        int instantSpeed = (xsBuffer[i] - startX) * 1000 / dt;
                        if (velocityX == 0) {
                            velocityX = instantSpeed;
                        } else {
                            velocityX = (velocityX + instantSpeed) / 2;
                        }
                    }
                }

                flingSpeed = velocityX;
                // The sign is flipped because moving the finger left scrolls the content right;
                // -500 px/s becomes +500 << 16.
                velocity = -flingSpeed << 16;
                velocityTime = now;
                // A tap on an item that was not cancelled by movement selects it; a pending
                // empty-slot tap is dropped on release, so only a press held for flingWindow ms
                // sends its index.
                if (screen.pendingId != -1) {
                    screen.selectItem(screen.pendingId, true);
                    screen.pendingId = -1;
                } else if (pendingTapIndex != -1) {
                    pendingTapIndex = -1;
                } else if (velocity >= -30000 && velocity <= 30000) {
                    snapToNearest(true);
                } else {
                    skipFling = true;
                }

                scheduleTick(0);
            } else if (type == 5) {
                int insertPos = 0;
                long latestStamp = now;
                int emptySlots = -1;
                long[] timesBuffer = touchTimes;

				// drop samples older than 200 ms from the history
				for(insertPos = 0; insertPos < 10
                        && timesBuffer[insertPos] != 0L; ++insertPos) {
                    if (timesBuffer[insertPos] < latestStamp - 200L) {
                        emptySlots = insertPos;
                    }
                }

                // A full buffer with no stale samples still frees slot 0 so the new sample has
                // room.
                if (insertPos == 10 && emptySlots < 0) {
					emptySlots = 0;
				}

                if (emptySlots == insertPos) {
					--emptySlots;
				}

                int[] xsBuffer = touchXs;
                int[] ysBuffer = touchYs;
                // Shifts everything after the last dropped slot to the front. Example: 10 fresh
                // samples give emptySlots 0, the buffer moves down by one, and the new sample
                // lands in slot 9.
                if (emptySlots >= 0) {
                    System.arraycopy(xsBuffer, emptySlots + 1, xsBuffer, 0, 10 - emptySlots - 1);
                    System.arraycopy(ysBuffer, emptySlots + 1, ysBuffer, 0, 10 - emptySlots - 1);
                    System.arraycopy(timesBuffer, emptySlots + 1, timesBuffer, 0, 10 - emptySlots - 1);
                    insertPos -= emptySlots + 1;
                }

                xsBuffer[insertPos] = x;
                ysBuffer[insertPos] = y;
                timesBuffer[insertPos] = latestStamp;
                // A zero after the newest sample marks the end for the next scan; it is left out
                // when the buffer is full.
                ++insertPos;
                if (insertPos < 10) {
					timesBuffer[insertPos] = 0L;
				}

                // The drag position is the press-time scroll plus the finger's travel from
                // dragStartX, scaled to 16.16.
                if (screen.segments == null || scrollX < 0) {
					scrollX = dragStartScroll + (-x + dragStartX << 16);
				} else if (scrollX > screen.segmentTotal - width << 16) {
					scrollX = screen.segmentTotal - width << 16;
				} else {
					scrollX = dragStartScroll + (-x + dragStartX << 16);
				}

                // Clamps the dragged position into 0..(segmentTotal - width) pixels.
                if (scrollX < 0) {
					scrollX = 0;
				}
                if (scrollX > screen.segmentTotal - width << 16) {
					scrollX = screen.segmentTotal - width << 16;
				}

                // Moving more than RenderCanvas.dragThreshold pixels from the press point turns a
                // tap into a drag and cancels both pending taps.
                if (dragStartX - x < -RenderCanvas.dragThreshold || dragStartX - x > RenderCanvas.dragThreshold) {
					screen.pendingId = pendingTapIndex = -1;
				}
                invalidate();
            }
        } else if (type == 3) {
            bubbleAction(this);
            if (!fitsWidth) {
                dragging = true;
                velocity = 0;
                velocityTime = now;
                touchTimes[0] = 0L;

                dragStartScroll = scrollX;
                clearAnimation();
            }

            dragStartX = x;
            lastDragTime = now;
            int dragIndex;
            // Finds the slot under the finger in content coordinates. Example: x 50 with scroll
            // 100 px and itemWidth 32 gives slot 4, and the item occupying it becomes the pending
            // tap.
            if ((dragIndex = (x + (scrollX >> 16)) / itemWidth) >= 0 && dragIndex < screen.totalSize) {
                Vector items;
                int itemCount = (items = screen.items).size();
                for(int i = 0; i < itemCount; ++i) {
                    Item item;
                    if ((item = (Item)items.elementAt(i)).slot == dragIndex) {
                        screen.pendingId = item.userId;
                        break;
                    }
                }

                // With no item in the slot, a scrollable screen remembers the slot itself for a
                // long-press send.
                if (screen.scrollable && screen.pendingId == -1) {
                    pendingTapIndex = dragIndex;
                }
            }

            scheduleTick(0);
        } else if (type == 5) {
            if (dragStartX - x < -RenderCanvas.dragThreshold || dragStartX - x > RenderCanvas.dragThreshold) {
                screen.pendingId = pendingTapIndex = -1;
            }
            invalidate();
        } else if (type == 4 || type == 6) {
            if (screen.pendingId != -1) {
                screen.selectItem(screen.pendingId, true);
                screen.pendingId = -1;
            } else if (pendingTapIndex != -1) {
                pendingTapIndex = -1;
            }
            invalidate();
        }
        // Any pointer activity hides the play icon and restarts the idle countdown.
        resetIdle(false);
        return true;
    }

    /**
     * Type 0 handles a key press and type 1 a release. Left, right and fire are consumed, and
     * other keys are passed up through bubbleEvent with false returned.
     */
    public final boolean handleKey(int type, int key) {
        if (type == 0) {
            if (key == RenderCanvas.gameLeft || key == RenderCanvas.gameRight) {
                bubbleAction(this);
                // In select mode each press moves selectedIndex by one within 0..totalSize-1 and
                // animates over 100 ms to center that slot, clamped to the scroll range.
                if (selectMode) {
                    int direction = key == RenderCanvas.gameLeft ? -1 : 1;
                    if (selectedIndex + direction >= 0 && selectedIndex + direction < screen.totalSize) {
                        selectedIndex += direction;
                        if (!fitsWidth) {
                            int newTargetScroll;
                            // Target scroll centers the slot. Example: slot 5, itemWidth 32 and
                            // width 240 give 160 - 104 = 56 px.
                            if ((newTargetScroll = selectedIndex * itemWidth + (itemWidth - width) / 2) > screen.segmentTotal - width) {
								newTargetScroll = screen.segmentTotal - width;
							}
                            if (newTargetScroll < 0) {
								newTargetScroll = 0;
							}
                            animateTo(newTargetScroll << 16, homeY << 16, 100);
                        }
                        scheduleTick(0);
                        invalidate();
                    }
                } else {
                    // Outside select mode, left and right move the selection to the nearest item
                    // on that side by slot distance. At the first or last slot the key is consumed
                    // and nothing moves.
                    boolean moved = false;
                    boolean moveForward = key == RenderCanvas.gameRight;
                    
                    Item currentItem;
                    if ((currentItem = screen.findItem(screen.selectedId)) != null) {
						// Going left from slot 0 counts as handled, so no stepping starts at the
						// left end.
						if (moveForward || currentItem.slot != 0) {
							if (moveForward && currentItem.slot == screen.totalSize - 1) {
								moved = true;
                            } else {
                                int closestId = -1;
                                int smallestDiff = -1;
                                for(int i = 0; i < screen.items.size(); ++i) {
                                    Item candidate = (Item)screen.items.elementAt(i);
                                    // Only items strictly on the chosen side are candidates, and
                                    // the closest by slot wins, with the earlier item kept on a
                                    // tie.
                                    if (moveForward && currentItem.slot < candidate.slot || !moveForward && currentItem.slot > candidate.slot) {
                                        int diff;
                                        if ((diff = currentItem.slot - candidate.slot) < 0) {
                                            diff = -diff;
                                        }

                                        if (smallestDiff == -1 || smallestDiff > diff) {
                                            closestId = candidate.userId;
                                            smallestDiff = diff;
                                        }
                                    }
                                }

                                if (closestId != -1) {
                                    screen.selectedId = closestId;
                                    resetView();
                                    moved = true;
                                }
                            }
                        } else {
                            moved = true;
                        }
                    } else {
                        moved = false;
                    }

                    // With no current item or nothing on that side, the view scrolls continuously
                    // until the key is released.
                    if (!moved) {
                        stepping = true;
                        stepFirst = true;
                        stepDir = key == RenderCanvas.gameLeft ? -1 : 1;
                        scheduleTick(0);
                    }
                }

                resetIdle(false);
                return true;
            }
            // Fire leaves select mode, selects the local user's item, and on a scrollable screen
            // sends the chosen slot index.
            if (key == RenderCanvas.gameFire) {
                if (selectMode) {
                    exitSelect();
                    invalidate();
                    screen.selectItem(Application.userId, true);
                    resetIdle(false);
                    RenderCanvas.clearInput();
                    if (screen.scrollable) {
                        Application.instance.navigator.sendByteValue(selectedIndex);
                    }
                }
                return true;
            }
        } else if (type == 1 && (key == RenderCanvas.gameLeft || key == RenderCanvas.gameRight)) {
            if (stepping) {
                snapPending = true;
                clearAnimation();
                scheduleTick(0);
                stepping = false;
            }
            resetIdle(false);
            return true;
        }
        bubbleEvent(this);
        return false;
    }

    /**
     * Does nothing until segments are loaded; afterwards it sets slot width and home row and
     * queues a snap.
     */
    public final void layout() {
        if (screen.segments == null) {
            return;
        }
        // Slot width is the total segment width split evenly. Example: 640 px over 20 slots gives
        // 32 px.
        itemWidth = screen.segmentTotal / screen.totalSize;
        // barY sits 7 px, or 14 on scaled graphics, above the segment height. homeY then places the
        // 97-row strip so it ends at the bar.
        barY = screen.segmentHeight - 7 * (Application.scaleGraphicsSetting ? 2 : 1);
        homeY = barY - (97 * (Application.scaleGraphicsSetting ? 2 : 1) + 
                7) + 7;
        // Moves straight to the home row without animating.
        scrollY = homeY << 16;
        snapPending = true;
        relayout();
        scheduleTick(0);
    }

    /**
     * Finds the slot under the view's center and makes the closest item the selection; with
     * precise set, it also queues an animated snap to that item.
     */
    public final void snapToNearest(boolean precise) {
        // Example: scroll 100 px with width 240 puts the center at 220, which is slot 6 with 32 px
        // slots.
        int centerSlot = (scrollX >> 16 /* /65536 */) + width / 2;
        centerSlot /= screen.segmentTotal / screen.totalSize;
        int closestId = -1;
        int smallestDiff = -1;
        for(int i = 0; i < screen.items.size(); ++i) {
            Item candidate = (Item)screen.items.elementAt(i);
            int diff;
            if ((diff = centerSlot - candidate.slot) < 0) {
				diff = -diff;
			}

            // Strict less-than keeps the earlier item on a tie.
            if (smallestDiff == -1 || diff < smallestDiff) {
                closestId = candidate.userId;
                smallestDiff = centerSlot - candidate.slot;
                if (smallestDiff < 0) {
					smallestDiff = -smallestDiff;
				}
            }
        }

        if (closestId != -1) {
            if (precise) {
				resetView();
			}
            screen.selectedId = closestId;
        }
    }

    /**
     * Queues a snap to the selected item and stops any current animation or fling so the snap can
     * start on the next tick.
     */
    public final void resetView() {
        snapPending = true;
        clearAnimation();
        scheduleTick(0);
    }

    public final void setShowPlay(boolean show) {
        if (this.showPlay != show) {
            this.showPlay = show;
            invalidate();
        }
    }

    /**
     * Advances every animated part by one frame and schedules the next. earliestDelay gathers the
     * smallest wake-up in ms each part asks for, and -1 means nothing needs another frame.
     */
    public final void animate(long now) {
        int rawElapsed;
        // A zero elapsed time is raised to 1 ms, and lastFrameTime is updated even when no tick is
        // pending so the next real frame does not get a large jump.
        if ((rawElapsed = (int)(now - lastFrameTime)) == 0) {
			rawElapsed = 1;
		}
        lastFrameTime = now;
        if (!tickPending) {
            return;
        }
        this.tickPending = false;

        int earliestDelay = -1;
        boolean hasUpdates = false;
        // After idleDelay ms with no input, the play icon returns; until then the remaining time
        // becomes the wake-up delay. An idleDelay of -1 keeps it hidden.
        if (!showPlay && !selectMode) {
            if (idleDelay != -1 && now >= idleStart + idleDelay) {
                setShowPlay(true);
            } else {
				earliestDelay = (int)(idleStart + idleDelay - now);
			}
        }

        // A pending item tap expires flingWindow ms after the press and keeps frames at about 14
        // ms while it is waiting.
        if (screen.pendingId != -1) {
            if (screen.findItem(screen.pendingId) != null && (int)(now - lastDragTime) >= flingWindow) {
                int window = flingWindow;
            }
            if (now > lastDragTime + flingWindow) {
				screen.pendingId = -1;
			}
            
            if (earliestDelay < 0 || earliestDelay > 14) {
				earliestDelay = 14;
			}
            hasUpdates = true;
        }

        // A press on an empty slot that is still pending after flingWindow ms sends the slot index
        // on a scrollable screen and is then cleared.
        if (pendingTapIndex != -1) {
            int timeSinceTouch;
            if ((timeSinceTouch = (int)(now - lastDragTime)) >= flingWindow) {
				timeSinceTouch = flingWindow;
			}
            if (timeSinceTouch >= 200) {
				flingWindow = flingWindow;
			}
            if (timeSinceTouch >= flingWindow) {
                int tappedIndex = pendingTapIndex;
                pendingTapIndex = -1;
                if (screen.scrollable) {
                    Application.instance.navigator.sendByteValue(tappedIndex);
                }
            }
            if (earliestDelay < 0 || earliestDelay > 14) {
				earliestDelay = 14;
			}
            hasUpdates = true;
        }

        // Scrolling runs only with loaded segments, no active drag and content wider than the
        // view. It is in one of three modes: key stepping, settled or animating, or flinging.
        if (screen.segments != null && !dragging && !fitsWidth) {
            int velocity = this.velocity;
            if (stepping) {
                if (stepFirst) {
                    stepFirst = false;
                } else {
                    // Step speed is 210 px/s, or 420 when scaled, in 16.16. Example: 16 ms elapsed
                    // moves 3.36 px.
                    long speedStep = 210 * (Application.scaleGraphicsSetting ? 2 : 1) << 16;
                    speedStep *= rawElapsed;
                    speedStep /= 1000L;
                    scrollX += stepDir * (int)speedStep;
                }
                if (scrollX < 0) {
					scrollX = 0;
				}
                int maxScroll = screen.segmentTotal - width << 16;
                if (scrollX > maxScroll) {
					scrollX = maxScroll;
				}
                if (earliestDelay < 0 || earliestDelay > 15) {
					earliestDelay = 15;
				}
                hasUpdates = true;
            } else if (velocity >= -30000 && velocity <= 30000) {
                if (!animating) {
                    // A queued snap centers the selected item over 400 ms, clamped to the scroll
                    // range; select mode ignores snaps because it centers selectedIndex itself.
                    if (snapPending && !selectMode) {
                        snapPending = false;
                        Item selected;
                        if (screen.selectedId != -1 && (selected = screen.findItem(screen.selectedId)) != null) {
                            int itemsWidth = itemWidth;
                            // Example: slot 6, 32 px slots and width 240 give center 208 and
                            // target 88 px.
                            int itemCenter = selected.slot * itemsWidth + itemsWidth / 2;
                            int targetScroll = itemCenter - width / 2;
                            if (targetScroll > screen.segmentTotal - width) {
								targetScroll = screen.segmentTotal - width;
							}
                            if (targetScroll < 0) {
								targetScroll = 0;
							}
                            animateTo(targetScroll << 16, homeY << 16, 400);
                        }
                    } else if (this.scrollX < 0) {
                        animateTo(0, this.scrollY, 400);
                    } else if (scrollX > screen.segmentTotal - width << 16) {
                        animateTo(screen.segmentTotal - width << 16, scrollY, 400);
                    }
                } else {
                    int elapsed;
                    if ((elapsed = (int)(now - animStart)) < 0) {
						elapsed = 0;
					}
                    // Once the duration has passed, the end position is set exactly so rounding
                    // cannot leave it short.
                    if (elapsed >= animDuration) {
                        animating = false;
                        scrollX = animToX << 16;
                        scrollY = animToY << 16;
                    } else {
                        // Linear interpolation in whole pixels. Example: 0 to 400 over 400 ms is
                        // at 100 px after 100 ms.
                        scrollX = (animFromX * (animDuration - elapsed) + animToX * elapsed) / animDuration << 16;
                        scrollY = (animFromY * (animDuration - elapsed) + animToY * elapsed) / animDuration << 16;
                    }
                    if (earliestDelay < 0 || earliestDelay > 15) {
						earliestDelay = 15;
					}
                    hasUpdates = true;
                }
            } else {
                // The frame right after a fast release only decays the speed, so the release frame
                // does not add a jump.
                if (skipFling) {
					skipFling = false;
                } else {
                    // Distance this frame is velocity times elapsed ms over 1000, computed in long
                    // to avoid overflow.
                    int consumed = (int)((long)velocity * rawElapsed / 1000L);
                    scrollX += consumed;
                    if (scrollX < 0) {
                        scrollX = 0;
                        // Hitting either edge stops the scroll there and cuts the speed to a
                        // quarter, since << 14 >> 16 divides by 4.
                        velocity = (int)((long)velocity << 14 >> 16);
                    }
                    int maxScroll = screen.segmentTotal - width << 16;
                    if (scrollX > maxScroll) {
                        scrollX = maxScroll;
                        velocity = (int)((long)velocity << 14 >> 16);
                    }
                    snapToNearest(false);
                }
                // decay the fling speed by 0.6 for every 60 ms step passed
                int decaySteps;
                // Each whole 60 ms step multiplies the speed by 39321/65536, about 0.6. Example:
                // 130 ms gives two steps, about 0.36 of the speed, and velocityTime moves to now -
                // 10 so the remaining 10 ms carry over.
                if ((decaySteps = (int)((now - velocityTime)/60L)) > 0) {
                    for(int i = 0; i < decaySteps; ++i) {
						velocity = (int)(velocity * 39321L >> 16);
					}
                    this.velocity = velocity;
                    velocityTime = now - (now - velocityTime) % 60L;
                }
                // Once the decayed speed is inside the stop threshold, the nearest item is
                // selected and a snap animation is queued.
                if (velocity >= -30000 && velocity <= 30000) {
					snapToNearest(true);
				}
                if (earliestDelay < 0 || earliestDelay > 15) {
					earliestDelay = 15;
				}
                hasUpdates = true;
            }
        }

        // Items report a wake-up delay from update, or a negative value for none. An item leaves
        // the list once finished with no pending effect, and i and the count step back so the next
        // element is not skipped.
        Vector items;
        int itemCount = (items = screen.items).size();
        for(int i = 0; i < itemCount; ++i) {
            Item item;
            int itemDelay;
            if ((itemDelay = (item = (Item)items.elementAt(i)).update(now, this, screen)) >= 0) {
                if (earliestDelay < 0 || earliestDelay > itemDelay) {
                    earliestDelay = itemDelay;
                }
                hasUpdates = true;
            }
            // An item that is finished but still has a pending effect stays in the list so the
            // effect can play out.
            if (item.finished && item.pendingEffect == null) {
                items.removeElementAt(i);
                --i;
                --itemCount;
            }
        }

        // Removed items keep updating and painting until their pending effect is gone, then are
        // dropped.
        Vector removed;
        int removedCount = (removed = screen.removedItems).size();
        for(int i = 0; i < removedCount; ++i) {
            Item item;
            int itemDelay;
            if ((itemDelay = (item = (Item)removed.elementAt(i)).update(now, this, screen)) >= 0) {
                if (earliestDelay < 0 || earliestDelay > itemDelay) {
                    earliestDelay = itemDelay;
                }
                hasUpdates = true;
            }
            if (item.pendingEffect == null) {
                removed.removeElementAt(i);
                --i;
                --removedCount;
            }
        }

        // The transition and the overlay are each ticked, then cleared once finished; their
        // returned delay takes part in the minimum like an item's.
        if (transition != null) {
            int transitionDelay = transition.tick(now, screen, this);
            if (transition.finished) {
				transition = null;
			}
            if (transitionDelay >= 0) {
                if (earliestDelay < 0 || earliestDelay > transitionDelay) {
                    earliestDelay = transitionDelay;
                }
                hasUpdates = true;
            }
        }

        if (overlay != null) {
            int overlayDelay = overlay.tick(now, screen, this);
            if (overlay.finished) {
				overlay = null;
			}
            if (overlayDelay >= 0) {
                if (earliestDelay < 0 || earliestDelay > overlayDelay) {
                    earliestDelay = overlayDelay;
                }
                hasUpdates = true;
            }
        }

        Vector cursorList;
        int cursorCount = (cursorList = cursors).size();
        // Each flyer ticks with at most a 20 ms wake-up and is removed in place once finished.
        for(int i = 0; i < cursorCount; ++i) {
            Flyer cursorAnim;
            (cursorAnim = (Flyer)cursorList.elementAt(i)).tick(now, screen, this);
            if (earliestDelay < 0 || earliestDelay > 20) {
				earliestDelay = 20;
			}
            hasUpdates = true;
            if (cursorAnim.finished) {
                cursorList.removeElementAt(i);
                --i;
                --cursorCount;
            }
        }

        // The timer wakes at most every 500 ms and rebuilds its text only when a displayed part
        // changes.
        if (this.timerActive) {
            int totalSeconds;
            if (timerOffset >= 0) {
                // Countdown: remaining seconds are base plus length minus now, stopping at 0.
                // Example: 90000 ms after 30.5 s shows 59 s as 00:59.
                if ((totalSeconds = (int)((-now + timerBase + timerOffset) / 1000L)) < 0) {
                    totalSeconds = 0;
                    timerActive = false;
                }
            } else if ((totalSeconds = (int)((now - timerBase)/1000L)) > timerLimit / 1000) {
                totalSeconds = timerLimit / 1000;
                timerActive = false;
            }

            int oldSecs = seconds;
            int oldMins = minutes;
            int oldHours = hours;
            // Splits total seconds into parts. Example: 3725 gives 1 h, 2 min, 5 s.
            seconds = totalSeconds % 60;
            minutes = totalSeconds / 60 % 60;
            hours = totalSeconds / 3600;
            if (seconds != oldSecs || minutes != oldMins || hours != oldHours) {
                hasUpdates = true;
                // When the view has zero height, the parent marks its own bottom strip, one text
                // line plus 5 px, as dirty so the timer text there is redrawn.
                if (this.height == 0) {
                    ((Widget) parent).extendDirtyRegion(0, ((Widget) parent).height - font.lineHeight - 5, ((Widget) parent).width, font.lineHeight + 5);
                }
                // Two-digit zero padding is used; hours appear only when nonzero, so 3725 s shows
                // as 01:02:05 and 125 s as 02:05.
                if (hours != 0) {
                    timerText = new StringBuffer(String.valueOf(timerLabel)).append(hours < 10 ? "0" : "").append(hours).append(":").append(minutes < 10 ? "0" : "").append(minutes).append(":").append(seconds < 10 ? "0" : "").append(seconds).toString();
                } else {
                    timerText = new StringBuffer(String.valueOf(timerLabel)).append(minutes < 10 ? "0" : "").append(minutes).append(":").append(seconds < 10 ? "0" : "").append(seconds).toString();
                }
            }

            if (earliestDelay < 0 || earliestDelay > 500) {
				earliestDelay = 500;
			}
        }

        // While the ChatScreen's covered flag is set, or the view is collapsed to zero height, a
        // pending wake-up is stretched to 1000 ms and no repaint is requested.
        if (!screen.covered && height != 0) {
			if (earliestDelay >= 0) {
				scheduleTick(earliestDelay);
			}
            if (hasUpdates) {
				invalidate();
			}
        } else if (earliestDelay >= 0) {
            scheduleTick(1000);
        }
    }

    /**
     * Starts a linear animation from the current position to (toX, toY) in 16.16 over duration ms.
     * A duration of 0 or less only stops the fling without animating. It also cancels any fling so
     * animate takes the animation branch.
     */
    private void animateTo(int toX, int toY, int duration) {
        animating = duration > 0;
        velocity = 0;
        animDuration = duration;
        // Values are dropped to whole pixels so interpolation can multiply by milliseconds without
        // overflowing.
        animFromX = scrollX >> 16;
        animFromY = scrollY >> 16;
        animToX = toX >> 16;
        animToY = toY >> 16;
        animStart = System.currentTimeMillis();
        scheduleTick(0);
    }

    /**
     * Enters select mode starting at the selected item's slot, or at the slot nearest the view
     * center, and animates to center that slot over 200 ms. resetIdle(true) keeps the play icon
     * hidden while selecting.
     */
    public final void enterSelect() {
        if (!selectMode) {
            selectMode = true;
            Item selected;
            if ((selected = screen.findItem(screen.selectedId)) != null) {
				selectedIndex = selected.slot;
			} else {
				// Without a selection, the slot comes from the current scroll using the inverse of
				// the centering formula used in handleKey.
				selectedIndex = ((scrollX >> 16) - (itemWidth - width) / 2) / itemWidth;
			}
            if (selectedIndex < 0) {
				selectedIndex = 0;
			}
            if (selectedIndex >= screen.totalSize) {
				selectedIndex = screen.totalSize;
			}
            if (!this.fitsWidth) {
                int targetScroll = selectedIndex * itemWidth + (itemWidth - this.width) / 2;
                if (targetScroll > screen.segmentTotal - width) {
					targetScroll = screen.segmentTotal - width;
				}
                if (targetScroll < 0) {
					targetScroll = 0;
				}
                animateTo(targetScroll << 16, homeY << 16, 200);
            }
            invalidate();
            snapPending = false;
            resetIdle(true);
        }
    }

    /**
     * Leaves select mode, queues a snap back to the selected item, informs the screen through
     * handleEvent, and restarts the idle countdown.
     */
    public final void exitSelect() {
        if (selectMode) {
            selectMode = false;
            snapPending = true;
            scheduleTick(0);
            invalidate();
            screen.handleEvent(null, 1187155239, null);
            resetIdle(false);
        }
    }

    /**
     * Stops both animation and fling without moving the view.
     */
    private void clearAnimation() {
        animating = false;
        velocity = 0;
    }

    /**
     * Hides the play icon and restarts the idle countdown; passing true sets idleDelay to -1 so
     * the icon stays hidden until the next call with false.
     */
    public final void resetIdle(boolean enable) {
        idleStart = System.currentTimeMillis();
        setShowPlay(false);
        if (enable) {
			idleDelay = -1;
        } else {
            idleDelay = idleDelayBase;
            scheduleTick(idleDelay);
        }
    }

    /**
     * A length of 0 stops the timer. A positive one starts a countdown and a negative one counts
     * up to its magnitude, with label placed before the time text.
     */
    public final void setTimer(int lengthMillis, String label) {
        if (lengthMillis == 0) {
            timerActive = false;
            invalidate();
        } else {
            timerBase = System.currentTimeMillis();
            timerOffset = lengthMillis;
            int totalSeconds = 0;
            // Count-up starts at zero seconds, so only countdowns take their first display from
            // the length.
            if (lengthMillis >= 0) {
				totalSeconds = lengthMillis / 1000;
            } else {
				timerLimit = -lengthMillis;
			}
            if (totalSeconds < 0) {
				totalSeconds = -totalSeconds;
			}
            seconds = totalSeconds % 60;
            minutes = totalSeconds / 60 % 60;
            hours = totalSeconds / 3600;
            timerLabel = label;
            // The first text is built without zero padding; the first change of a part in animate
            // replaces it with the padded form.
            if (hours != 0) {
                timerText = new StringBuffer(String.valueOf(timerLabel)).append(hours).append(":").append(minutes).append(":").append(seconds).toString();
            } else {
                timerText = new StringBuffer(String.valueOf(timerLabel)).append(minutes).append(":").append(seconds).toString();
            }
            timerActive = true;
            scheduleTick(0);
        }
    }

    /**
     * Passing null clears both overlay and transition. Any other effect gets an initial update and
     * a tick is scheduled.
     */
    public final void setOverlay(Effect overlay) {
        if (overlay == null) {
            this.overlay = null;
            transition = null;
            return;
        }
        // Effects of kind 1 go to overlay and those of kind 0 go to transition. Others are
        // updated but not kept.
        if (overlay.kind == 1) {
			this.overlay = overlay;
		} else if (overlay.kind == 0) {
			transition = overlay;
		}
        overlay.update(System.currentTimeMillis(), screen, this);
        scheduleTick(0);
    }

    /**
     * Starts a ShakeEffect, or adds to the shake already in the transition slot. The added time is
     * (duration + amplitude) / 2 * 60 ms; for example 4 and 6 give 300 ms.
     */
    public final void addTimerEvent(int duration, int amplitude) {
        ShakeEffect shake = null;
        if (transition != null && transition instanceof ShakeEffect) {
            shake = (ShakeEffect)transition;
        }
        if (shake == null) {
            int actualDuration = (duration + amplitude) / 2 * 60;
            shake = new ShakeEffect(actualDuration, duration, amplitude);
        } else {
            // An existing shake is extended and restarted, its amplitudes are raised to at least
            // the given amplitude (doubled when scaled), and the device vibrates for half the
            // added time if vibration is enabled.
            shake.duration += (duration + amplitude) / 2 * 60;
            int newAmplitude = amplitude * (Application.scaleGraphicsSetting ? 2 : 1);
            if (shake.amplitudeY < newAmplitude) {
				shake.amplitudeY = newAmplitude;
			}
            if (shake.amplitudeX < newAmplitude) {
				shake.amplitudeX = newAmplitude;
			}
            shake.startTime = System.currentTimeMillis();
            if (Application.vibration) {
                Display.getDisplay(Application.instance).vibrate((duration + amplitude) / 2 * 60 / 2);
            }
        }
        // A new shake is installed through setOverlay, which files it by kind; an extended one is
        // already held in transition.
        if (transition == null) {
			setOverlay(shake);
		}
    }

    /**
     * Draws in local coordinates by translating to posX, posY and clipping to the view, then
     * restores the translation and the saved clip at the end.
     */
    public final void paint(Graphics g) {
        if (height == 0) {
            return;
        }

        // The caller's clip is saved so the clipRect below can be undone with setClip.
        int[] originalClip = new int[4];
        originalClip[0] = g.getClipX();
        originalClip[1] = g.getClipY();
        originalClip[2] = g.getClipWidth();
        originalClip[3] = g.getClipHeight();
        int clipX = originalClip[0];
        int clipY = originalClip[1];
        int clipWidth = originalClip[2];
        int clipHeight = originalClip[3];

        int translateX = posX;
        int translateY = posY;
        int viewWidth = width;
        g.translate(translateX, translateY);
        g.clipRect(0, 0, viewWidth, height);
        
        // The transition, if present, replaces the tile and item layer; otherwise the overlay
        // does; otherwise tiles and then items and flyers are drawn.
        if (screen.segments != null) {
            if (transition != null) {
				transition.paint(g, screen, this);
            } else if (overlay != null) {
				overlay.paint(g, screen, this);
            } else {
                paintTiles(g, screen);
                paintCursors(g, screen);
            }
            // The bottom 7 px is the position bar: a white fill with a six-line gradient on top.
            g.setColor(0xffffff);
            g.fillRect(0, height - 7, width, 7);
            int maxScrollX = screen.segmentTotal;
            int barHeight = height - 7;
            
            g.setColor(16777215);
            g.drawLine(0, barHeight, viewWidth, barHeight);
            g.setColor(13620709);
            g.drawLine(0, barHeight + 1, viewWidth, barHeight + 1);
            g.setColor(13619937);
            g.drawLine(0, barHeight + 2, viewWidth, barHeight + 2);
            g.setColor(13422050);
            g.drawLine(0, barHeight + 3, viewWidth, barHeight + 3);
            g.setColor(12764632);
            g.drawLine(0, barHeight + 4, viewWidth, barHeight + 4);
            g.setColor(11712209);
            g.drawLine(0, barHeight + 5, viewWidth, barHeight + 5);
            
            // -1000 means no marker; it changes only if the selected item is found, or in select
            // mode.
            int selectedX = -1000;
            int itemsWidth;
            int currentScrollX = scrollX >> 16;
            
            Vector items;
            int itemCount = (items = screen.items).size();
            itemsWidth = itemWidth;
            int selectedId = screen.selectedId;

			for(int i = 0; i < itemCount; ++i) {
                Item item;
                // Item center in content pixels, also used for the marker's on-screen x.
                int itemX = (item = (Item)items.elementAt(i)).slot * itemsWidth
                    + itemsWidth / 2;
                if (item.userId == selectedId) {
					selectedX = -currentScrollX + itemX;
				}

                int timelineStart = item.priority;
                // Tick colour depends on priority 1, 2 or any other value.
                g.setColor(timelineStart == 1 ? 8561120 : (timelineStart == 2 ? 14713527 : 0xaaaaaa));
                // Ticks map content x onto the full view width. Example: center 208 in 960 px
                // content on a 240 px view lands at x 52.
                timelineStart = itemX * viewWidth / maxScrollX;
                g.drawLine(timelineStart, barHeight + 1, timelineStart, barHeight + 7 - 3);
                g.drawLine(timelineStart + 1, barHeight + 1, timelineStart + 1, barHeight + 7 - 3);
            }

            // Thumb length and position scale the visible part onto the bar. Example: width 240
            // over 960 px gives a 60 px thumb, placed at 120 when scrolled to 480 px.
            int scrollThumbLength = viewWidth * width / maxScrollX;
            int scrollThumbPos = currentScrollX * width / maxScrollX;
            g.setColor(15526643);
            g.drawLine(scrollThumbPos + 1, barHeight, scrollThumbPos + scrollThumbLength - 2, barHeight);
            g.drawLine(scrollThumbPos + 1, barHeight + 4, scrollThumbPos + scrollThumbLength - 2, barHeight + 4);
            g.drawLine(scrollThumbPos, barHeight + 1, scrollThumbPos, barHeight + 2);
            g.drawLine(scrollThumbPos + scrollThumbLength - 1, barHeight + 1, scrollThumbPos + scrollThumbLength - 1, barHeight + 2);
            g.setColor(2334709);
            g.drawLine(scrollThumbPos + 1, barHeight + 1, scrollThumbPos + scrollThumbLength - 2, barHeight + 1);
            g.setColor(1473777);
            g.drawLine(scrollThumbPos + 1, barHeight + 2, scrollThumbPos + scrollThumbLength - 2, barHeight + 2);
            g.setColor(215020);
            g.drawLine(scrollThumbPos + 1, barHeight + 3, scrollThumbPos + scrollThumbLength - 2, barHeight + 3);

            
            // In select mode the marker follows selectedIndex rather than the selected item.
            if (selectMode) {
				selectedX = -currentScrollX + selectedIndex * itemsWidth + itemsWidth / 2;
			}

            // The marker is centered on its x and sits with its bottom on the bar's bottom edge.
            if (selectedX != -1000) {
                ImageRegion markerIcon;
                (markerIcon = this.markerIcon).draw(g, selectedX - markerIcon.width / 2, barHeight + 7 - markerIcon.height);
            }

            // Timer text is drawn twice, dark offset by one pixel and then white, just above the
            // bar at the left.
            if (timerActive) {
                AppFont f = font;
                int y = barHeight - f.lineHeight - 2;
                
                g.setColor(2236962);
                f.drawString(g, timerText, 3, y + 1);
                g.setColor(0xffffff);
                f.drawString(g, timerText, 2, y);
            }

            // Select mode draws left and right arrow outlines and a centered title. Each arrow is
            // a point 16 px wide and 32 px tall with a shaft inset by thickness.
            if (selectMode) {
                int arrowTopY = (barHeight - 31) / 2;
                int arrowWidth = 16;
                int arrowHeight = 16;
                int thickness = 9;
                int padding = 15;
                int leftArrowX = padding;
                int rightArrowX = width - padding;

                // dark shadow pass, then white pass shifted one pixel
                for(int pass = 0; pass < 2; pass++) {
                    g.setColor(pass == 0 ? 0 : 16777215);
                    g.drawLine(leftArrowX, arrowTopY + arrowHeight, leftArrowX + arrowWidth, arrowTopY);
                    g.drawLine(leftArrowX, arrowTopY + arrowHeight, leftArrowX + arrowWidth, arrowTopY + arrowHeight + arrowHeight);
                    g.drawLine(leftArrowX + arrowWidth, arrowTopY, leftArrowX + arrowWidth, arrowTopY + thickness);
                    g.drawLine(leftArrowX + arrowWidth, arrowTopY + arrowHeight + arrowHeight, leftArrowX + arrowWidth, arrowTopY + arrowHeight + arrowHeight - thickness);
                    g.drawLine(leftArrowX + arrowWidth, arrowTopY + thickness, leftArrowX + arrowWidth + arrowWidth, arrowTopY + thickness);
                    g.drawLine(leftArrowX + arrowWidth, arrowTopY + arrowHeight + arrowHeight - thickness, leftArrowX + arrowWidth + arrowWidth, arrowTopY + arrowHeight + arrowHeight - thickness);
                    g.drawLine(leftArrowX + arrowWidth + arrowWidth, arrowTopY + thickness, leftArrowX + arrowWidth + arrowWidth, arrowTopY + arrowHeight + arrowHeight - thickness);
                    g.drawLine(rightArrowX, arrowTopY + arrowHeight, rightArrowX - arrowWidth, arrowTopY);
                    g.drawLine(rightArrowX, arrowTopY + arrowHeight, rightArrowX - arrowWidth, arrowTopY + arrowHeight + arrowHeight);
                    g.drawLine(rightArrowX - arrowWidth, arrowTopY, rightArrowX - arrowWidth, arrowTopY + thickness);
                    g.drawLine(rightArrowX - arrowWidth, arrowTopY + arrowHeight + arrowHeight, rightArrowX - arrowWidth, arrowTopY + arrowHeight + arrowHeight - thickness);
                    g.drawLine(rightArrowX - arrowWidth, arrowTopY + thickness, rightArrowX - arrowWidth - arrowWidth, arrowTopY + thickness);
                    g.drawLine(rightArrowX - arrowWidth, arrowTopY + arrowHeight + arrowHeight - thickness, rightArrowX - arrowWidth - arrowWidth, arrowTopY + arrowHeight + arrowHeight - thickness);
                    g.drawLine(rightArrowX - arrowWidth - arrowWidth, arrowTopY + thickness, rightArrowX - arrowWidth - arrowWidth, arrowTopY + arrowHeight + arrowHeight - thickness);
                    if (pass == 0) {
						g.translate(-1, 0);
					}
                }
                // Undoes the one-pixel shift made after the dark pass.
                g.translate(1, 0);
                // The title width is measured once and cached, since the string never changes.
                if (titleWidth == -1) {
					titleWidth = font.stringWidth(/*"Выберите позицию"*/"\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u043f\u043e\u0437\u0438\u0446\u0438\u044e");
                }
                g.setColor(2236962);
                font.drawString(g, /*"Выберите позицию"*/"\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u043f\u043e\u0437\u0438\u0446\u0438\u044e", (viewWidth - titleWidth) / 2 + 1, 10 + 1);
                g.setColor(0xffffff);
                font.drawString(g, /*"Выберите позицию"*/"\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u043f\u043e\u0437\u0438\u0446\u0438\u044e", (viewWidth - titleWidth) / 2, 10);
            }
            // The toggle icon at bottom right shows modeIconOn while showPlay is set and
            // modeIconOff otherwise.
            ImageRegion toggleIcon;
            (toggleIcon = showPlay ? modeIconOn : modeIconOff).draw(g, width - toggleIcon.width - 2, barHeight - toggleIcon.height - 2);
        } else {
            // Before segments are loaded, a placeholder panel with a centered loading caption and
            // a one-pixel offset highlight is drawn instead.
            g.setColor(15658734);
            g.fillRect(0, 0, width, height);
            g.setColor(13421772);
            g.drawLine(0, height - 1, width, height - 1);
            String loadingWord = new String(/*"Загрузка..."*/"\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430...");
            AppFont smallFont = SkinFactory.getSmallFont();
            
            int startX = (width - smallFont.stringWidth(loadingWord)) / 2;
            int startY = (height - smallFont.lineHeight) / 2;
            g.setColor(0xffffff);
            smallFont.drawString(g, loadingWord, startX - 1, startY + 1);
            g.setColor(7829367);
            smallFont.drawString(g, loadingWord, startX, startY);
        }
        g.translate(-translateX, -translateY);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws the segment images left to right as one strip, shifted by scrollY vertically.
     */
    public final void paintTiles(Graphics g, ChatScreen screen) {
        ImageRegion[] tiles = screen.segments;
        int tileY = -(scrollY >> 16);
        int tileScrollX;
        int viewWidth = width;
        int tileX;

        // When everything fits, the strip is centered in the view.
        if (fitsWidth) {
            tileX = -(scrollX >> 16) + (viewWidth - screen.segmentTotal) / 2;
        } else {
            tileX = -(tileScrollX = scrollX >> 16);
            // parallax: background moves at about 0.3 of the scroll speed
            tileX += (tileScrollX + viewWidth / 2 - screen.segmentTotal / 2) * 19661 >> 16;
        }

        // Tiles wholly left of the view are skipped but still advance x, and drawing stops at the
        // first tile starting past the right edge.
        for(int i = 0; i < tiles.length; ++i) {
            ImageRegion region;
            if ((region = tiles[i]).width + tileX < 0) {
				tileX += region.width;
            } else if (tileX >= viewWidth) {
				break;
			} else {
                region.draw(g, tileX, tileY);
                tileX += region.width;
            }
        }
    }

    /**
     * Translates by the scroll so items and flyers paint in content coordinates. Removed items go
     * first so live items and then flyers are drawn over them.
     */
    public final void paintCursors(Graphics g, ChatScreen screen) {
        int scrollPx = scrollX >> 16;
        int scrollPy = scrollY >> 16;
        g.translate(-scrollPx, -scrollPy);
        Vector removed;
        int removedCount = (removed = screen.removedItems).size();
        int itemCount;
        for(int i = 0; i < removedCount; ++i) {
			((Item)removed.elementAt(i)).paint(g, screen, this);
		}
        Vector items;
        itemCount = (items = screen.items).size();
        for(int i = 0; i < itemCount; ++i) {
			((Item)items.elementAt(i)).paint(g, screen, this);
		}
        Vector fliers;
        itemCount = (fliers = cursors).size();
        for(int i = 0; i < itemCount; ++i) {
            Flyer flyer = (Flyer)fliers.elementAt(i);
            
            int x;
            int y;
            boolean flip;

            ImageRegion frame;
            // A flyer is drawn only when its stage and frame index are in range and the frame is
            // not null.
            if (flyer.stage >= 0 && flyer.stage < flyer.frames.length) {
                if (flyer.frame >= 0 && flyer.frame < flyer.frames[flyer.stage].length 
                        && (frame = flyer.frames[flyer.stage][flyer.frame]) != null) {
                    x = flyer.layer;
                    y = flyer.priority;

                    x += flyer.x;
               		y += flyer.y;
                	
                    x -= frame.width / 2;
                    // The frame is centered on its position, shifted down by bobOffset.
                    y += flyer.bobOffset - frame.height / 2;
                    // The first transform flag of drawTransformed is true when the flyer travels
                    // toward larger x.
                    flip = flyer.startX < flyer.endX;
                    frame.drawTransformed(g, x, y, flip, false);
                }            
            }
        }
        // Restores the translation so the caller's coordinates are unchanged.
        g.translate(scrollPx, scrollPy);
    }
}
