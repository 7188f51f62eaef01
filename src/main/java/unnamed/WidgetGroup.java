package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A widget that contains other<br>
 * widgets.
 */
public class WidgetGroup extends Widget
{
	/** If uniformWidth is set, all children of this<br>
		group will be forced to be the same width. */
	public boolean uniformWidth;

	/** If uniformHeight is set, all children of this<br>
		group will be forced to be the same height. */
	public boolean uniformHeight;

	/** Number of pixels of space between children in<br>
		the group. */
	public int gap;

	/** If autoFocus is set, the widget group will<br>
		automatically focus the first clickable<br>
		widget when no widgets are focused. */
	public boolean autoFocus = true;

	/** If set, the specified child is measured<br>
		after all the others. */
	public int pinnedIndex = -1;

	/** If set, this element will not be considered<br>
		for layout. */
	public int excludedIndex = -1;

	/** If vertical is true, the widget group will<br>
		layout its children in a vertical orientation.<br>
		Otherwise, it will layout its children<br>
		horizontally. */
	private boolean vertical = true;

	/** The currently focused widget in the widget<br>
		group, if any. */
	public Widget focused;

	/** If navigable is true, the widget group will<br>
		respond to navigation key presses.<br>
		Otherwise, it will ignore them. */
	public boolean navigable = true;

	/** If cyclic is set, the focus can be cycled by<br>
		moving over the group's boundaries. Otherwise,<br>
		it will stop at the ends. */
	public boolean cyclic = true;

	/** If focusLast is set, navigating with nothing<br>
		focused will focus the last clickable child. */
	public boolean focusLast = false;

	/** The number of pixels around the focused element<br>
		used to decide whether the next element is<br>
		too far outside the visible area. */
	private int scrollMargin = 10;

	/** This command will be broadcasted when a new<br>
		element is focused. If it is null, no events<br>
		will be broadcasted. */
	public Command2 focusEvent;

	/** Creates a new widget group that is either<br>
		vertical or horizontal. */
	public WidgetGroup(final boolean vertical)
	{
		this.vertical = vertical;
	}

	public final void onContentSize(int w, int h)
	{
		int lw, rw, lh, rh, cw = 0, ch = 0;

		// Setting the top bit marks the width as a limit the child may not exceed; -1 means
		// unbounded, which is passed on as 0.
		lw = w|0x80000000;
		if(w == -1)
			lw = 0;
		lh = h|0x80000000;
		if(h == -1)
			lh = 0;

		// Along the stacking axis the remaining space is tracked in rw or rh and shrinks after
		// each child; -1 means that axis is not tracked.
		rh = vertical ? h : -1;
		rw = vertical ? -1 : w;

		// The pinned child is measured in a second pass, after all the others.
		for (int p = 0; p < 2; p += pinnedIndex != -1 ? 1 : 2)
		{
			for(int a = 0; a < childCount; a++)
			{
				if (excludedIndex == a)
					continue;

				// With a pinned child, pass 0 skips it and pass 1 measures only it, so it receives
				// whatever space the others left over.
				if (pinnedIndex != -1 && ((p == 0 && a == pinnedIndex)||(p == 1 && a != pinnedIndex)))
					continue;

				Widget child = children[a];
				// Each child gets the space still remaining, not the full size, so later children
				// can receive less than earlier ones.
				child.measure(rw == -1 ? lw : (rw|0x80000000), rh == -1 ? lh : (rh|0x80000000));

				if(!vertical)
				{
					cw += child.measuredWidth;
					if (ch < child.measuredHeight)
						ch = child.measuredHeight;
				}
				else
				{
					ch += child.measuredHeight;
					if(cw < child.measuredWidth)
						cw = child.measuredWidth;
				}

				if (rh != -1) rh -= child.measuredHeight;
				if (rw != -1) rw -= child.measuredWidth;
			}
			if (pinnedIndex == -1)
				break;
		}

		if(!vertical)
		{
			cw += gap * Math.max(childCount - 1, 0);
		}
		else
		{
			ch += gap * Math.max(childCount - 1, 0);
		}

		contentWidth = cw;
		contentHeight = ch;
	}

	public void setBounds(int x, int y, int width, int height)
	{
		layoutDirty = false;
		// The dirty region is the union of the old and new bounds, so both the vacated and the
		// newly covered area get repainted.
		int dirtyLeft = (posX < x) ? posX : x;
		int dirtyTop = (posY < y) ? posY : y;
		int dirtyRight = (posX+this.width > x+width) ? posX+this.width : x+width;
		int dirtyBottom = (posY+this.height > y+height) ? posY+this.height : y+height;
		// The margin is a quarter of the new height, e.g. 40 for a group 160 pixels high.
		scrollMargin = height/4;

		posX = x;
		posY = y;
		this.width = width;
		this.height = height;

		x = paddingLeft;
		y = paddingTop;

		int lh = -1, lw = -1, cw = 0, ch = 0;
		for(int a = 0; a < childCount; a++)
		{
			Widget child = children[a];
			if(excludedIndex == a)
			{
				child.layoutDirty = false;
				// The excluded child is given a zero size so it takes no space in the totals
				// below.
				child.measuredWidth = child.measuredHeight = 0;
				continue;
			}

			if(uniformHeight)
			{
				if (lh < child.measuredHeight) lh = child.measuredHeight;
			}
			if(uniformWidth)
			{
				if (lw < child.measuredWidth) lw = child.measuredWidth;
			}

			if(!vertical) cw += child.measuredWidth;
			else ch += child.measuredHeight;
		}

		if(!vertical) cw += gap * (childCount - 1);
		else ch += gap * (childCount - 1);

		int vFlag = 0; // 1 = Bottom, 2 = Center
		// Bits 0x10 and 0x20 of gravity choose bottom or centre alignment of the whole block; bits 2
		// and 4 choose right or centre.
		if((gravity&0x10) != 0) { vFlag = 1; y += height - paddingBottom - ch; }
		else if((gravity&0x20) != 0) { vFlag = 2; y += (height - paddingBottom - ch) / 2; }

		int hFlag = 0; // 1 = Right, 2 = Center
		if((gravity&2) != 0) { hFlag = 1; x += width - paddingRight - cw; }
		else if((gravity&4) != 0) { hFlag = 2; x += (width - paddingRight - cw) / 2; }

		int childX = 0, childY = 0, childWidth = 0, childHeight = 0;
		if(!vertical)
		{
			for(int a = 0; a < childCount; a++)
			{
				childHeight = lh != -1 ? lh : children[a].measuredHeight;
				childY = y;
				// Bottom and centre placement of a child uses the full height and ignores padding
				// and the block offset in y.
				if(vFlag == 1) childY = height - childHeight;
				else if(vFlag == 2) childY = (height - childHeight) / 2;

				children[a].setBounds(x, childY, children[a].measuredWidth, childHeight);
				x += children[a].measuredWidth + gap;
			}
		}
		else
		{
			for(int a = 0; a < childCount; a++)
			{
				childWidth = lw != -1 ? lw : children[a].measuredWidth;
				childX = x;
				// Likewise, right and centre placement of a child uses the full width, e.g. width
				// 100 and child 40 centres at 30.
				if(hFlag == 1) childX = width - childWidth;
				else if(hFlag == 2) childX = (width - childWidth) / 2;

				children[a].setBounds(childX, y, childWidth, children[a].measuredHeight);
				y += children[a].measuredHeight + gap;
			}
		}

		if(autoFocus && focused == null)
		{
			for(int a = 0; a < childCount; a++)
			{
				if(a != excludedIndex && children[a].clickable)
				{
					focused = children[a];
					// The auto focus picks the first clickable child that is not excluded and
					// reports it once through focusEvent.
					focused.setChecked(true);
					if(focusEvent != null && listener != null) listener.handleEvent(this, focusEvent.id, new Object[]{focused});
					break;
				}
			}
		}

		if(focused != null)
		{
			// Passing the focused area upwards lets an enclosing container keep it in view after
			// layout.
			propagateRegion(focused.posX, focused.posY, focused.width, focused.height);
		}

		// The region is made relative to the new position before it is handed on.
		extendDirtyRegion(dirtyLeft-posX, dirtyTop-posY, dirtyRight-dirtyLeft, dirtyBottom-dirtyTop);
	}

	public final void removeAllChildren()
	{
		for (int a = 0; a < childCount; a++)
			children[a].parent = null;
		if (focused != null)
		{
			focused.setChecked(false);
			focused = null;
		}
		children = null;
		childCount = 0;
	}

	public final void removeChildAt(int index)
	{
		// The focus is dropped before removal so it never refers to a widget no longer in the
		// group.
		if( children[index] == focused)
			focused = null;
		super.removeChildAt(index);
	}

	public boolean bubbleAction(Widget from)
	{
		if(!from.clickable)
		{
			return false;
		}

		// The old focus is cleared even when from is not a direct child; in that case nothing is
		// focused here and the action goes on to the parent.
		if(focused != null)
		{
			focused.setChecked(false);
			focused = null;
		}
		for(int a = 0; a < childCount; a++)
		{
			if(children[a] == from)
			{
				focused = from;
				focused.setChecked(true);
				if(focusEvent != null && listener != null) listener.handleEvent(this, focusEvent.id, new Object[]{focused});
				propagateRegion(focused.posX, focused.posY, focused.width, focused.height);
				return true;
			}
		}
		return super.bubbleAction(from);
	}

	public final boolean bubbleEvent(Widget from)
	{
		// A null from clears any focus; if nothing is focused, the group clears its own checked
		// state.
		if(focused != null && ((focused == from) || (from == null)))
		{
			focused.setChecked(false);
			focused = null;
			// A one element array holding null reports that nothing is focused now.
			if(focusEvent != null && listener != null) listener.handleEvent(this, focusEvent.id, new Object[1]);
			return true;
		}
		else if (from == this || from == null)
			setChecked(false);
		return super.bubbleEvent(from);
	}

	public final void focusFirst()
	{
		// Unfocus the group first.
		bubbleEvent(null);

		// Focus the first focusable object.
		for(int a = 0; a < childCount; a++)
			if(children[a].clickable)
			{
				bubbleAction(children[a]);
				break;
			}
	}

	public boolean handleKey(int type, int keyCode)
	{
		if(childCount == 0)
		{
			return false;
		}

		if(focused != null)
		{
			// The focused child gets the key first, so nested groups navigate before this one
			// moves focus.
			if(focused.handleKey(type, keyCode)) return true;
		}

		if(navigable && ((vertical && (keyCode == RenderCanvas.gameDown||keyCode == RenderCanvas.gameUp))||(!vertical && (keyCode == RenderCanvas.gameLeft||keyCode == RenderCanvas.gameRight))))
		{
			boolean forward = vertical ? keyCode == RenderCanvas.gameDown : keyCode == RenderCanvas.gameRight;
			// Only types 0 and 2 (press, repeat) move focus; other types on a navigation key are
			// consumed without any effect.
			if(type == 0 || type == 2)
			{
				Widget nextFocus = null;
				int startRestrict = -1;
				int endRestrict = -1;
				boolean autoWrap = false;
				boolean cancel = false;

				if(focused != null)
				{
					int oldIndex = -1;

					for(int a = 0; a < childCount; a++)
						if(focused == children[a])
						{
							oldIndex = a;
							break;
						}

					if(oldIndex != -1)
					{
						int index = forward ? oldIndex + 1 : oldIndex - 1, newIndex = oldIndex;
						// When not cyclic the search stops at the ends; when cyclic it stops on
						// returning to the current index.
						while(cyclic || (index < childCount && index >= 0))
						{
							if(index >= childCount) index = 0;
							if(index < 0) index = childCount - 1;
							if(index == oldIndex) break;
							if(children[index].clickable)
							{
								nextFocus = children[index];
								newIndex = index;
								break;
							}
							if(forward) index++;
							else index--;
						}

						// When newIndex is unchanged no other clickable child exists, so the focus
						// stays where it is.
						if(newIndex == oldIndex) // No suitable widget
						{
							nextFocus = null;
						}
						else if(parent instanceof ScrollPanel)
						{
							ScrollPanel sp = (ScrollPanel)parent;
							if(forward && newIndex < oldIndex) // Wrapped around to the start?
							{
								// Wrapping forward is refused until the scroll panel has reached
								// the end, so content past the last item is scrolled into view
								// first.
								if((vertical && sp.scrollY < sp.fullHeight - sp.contentHeight) || (!vertical && sp.scrollX < sp.fullWidth - sp.contentWidth))
								{
									cancel = true;
								}
								else if(newIndex != 0) // Scroll to the start.
								{
									// The region is forced to 0..1 so the panel scrolls back to
									// the very start.
									autoWrap = true;
									startRestrict = 0;
									endRestrict = 1;
								}
							}
							else if(!forward && newIndex > oldIndex) // Wrapped around to the end?
							{
								// Wrapping backward is refused until the panel is scrolled to the
								// top or left.
								if((vertical && sp.scrollY > 0) || (!vertical && sp.scrollX > 0))
								{
									cancel = true;
								}
								else if(newIndex != childCount - 1) // Scroll to the end.
								{
									autoWrap = true;
									// The region is forced to the last pixel of the panel content
									// so the panel scrolls to the end.
									startRestrict = (endRestrict = vertical ? sp.fullHeight : sp.fullWidth) - 1;
								}
							}
							else
							{
								// A target more than scrollMargin beyond the visible area cancels
								// the move, so the panel scrolls instead of jumping there.
								if ((forward && nextFocus.posY - scrollMargin > sp.scrollY + sp.contentHeight) || (!forward && nextFocus.posY + nextFocus.height + scrollMargin < sp.scrollY))
								{
									cancel = true;
								}
								else if(nextFocus.height > sp.contentHeight)
								{
									// For a child taller than the viewport, only its leading part
									// in the direction of travel is brought into view.
									if(forward) endRestrict = (startRestrict = nextFocus.posY) + sp.contentHeight;
									else endRestrict = (startRestrict = nextFocus.posY + nextFocus.height - sp.contentHeight) + sp.contentHeight;
								}
							}
						}
					}
				}
				else if(focusLast)
				{
					for(int a = childCount - 1; a >= 0; a--)
						if(children[a].clickable)
						{
							nextFocus = children[a];
							break;
						}
				}
				else
				{
					for(int a = 0; a < childCount; a++)
					{
						if(children[a].clickable)
						{
							nextFocus = children[a];
							break;
						}
					}
				}

				if(!cancel && nextFocus != null)
				{
					if(focused != null)
						focused.setChecked(false);
					focused = nextFocus;
					focused.setChecked(true);
					if(focusEvent != null && listener != null) listener.handleEvent(this, focusEvent.id, new Object[]{focused});
					int rx = focused.posX;
					int ry = focused.posY;
					int rw = rx + focused.width;
					int rh = ry + focused.height;
					if(vertical)
					{
						// autoWrap overrides the focused child's bounds with the forced restrict
						// range, regardless of its position.
						if(autoWrap || startRestrict != -1 && ry < startRestrict)
							ry = startRestrict;
						if(autoWrap || endRestrict != -1 && rh > endRestrict)
							rh = endRestrict;
					}
					else
					{
						if(autoWrap || startRestrict != -1 && rx < startRestrict)
							rx = startRestrict;
						if(autoWrap || endRestrict != -1 && rw > endRestrict)
							rw = endRestrict;
					}
					propagateRegion(rx, ry, rw - rx, rh - ry);
					return true;
				}
			}
			else
			{
				return true;
			}
		}

		return super.handleKey(type, keyCode);
	}

	public void paint(Graphics g)
	{
		int oldClipX = g.getClipX(), oldClipY = g.getClipY(), oldClipWidth = g.getClipWidth();
		int oldClipHeight = g.getClipHeight();
		// The clip is narrowed to the group's bounds while the children paint, then restored for
		// siblings.
		g.clipRect(posX, posY, width, height);
		super.paint(g);
		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}
}
