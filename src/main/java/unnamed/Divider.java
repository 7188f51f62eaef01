/*
 * Lays its children out in a single column from top to bottom, each at its measured height and,
 * when uniformWidth is set, at the widest measured width; children tagged alignRight are placed
 * against the right padding. setBounds also gives focus to the first clickable child when
 * autoFocus is on and nothing has focus, and it reports that choice to the listener. It then marks
 * the union of the old and new bounds as needing redraw.
 */
package unnamed;

public final class Divider extends WidgetGroup {
   // Children whose data is this marker are aligned to the right edge.
   public static final Object alignRight = new Object();

   public Divider() {
      super(true);
      super.cyclic = false;
   }

   public final void setBounds(int newX, int newY, int newWidth, int newHeight) {
      super.layoutDirty = false;
      // These are the union of the old and new rectangles, taken before the fields are
      // overwritten, so the redraw covers both where the divider was and where it is now.
      int left = this.posX < newX ? this.posX : newX;
      int top = this.posY < newY ? this.posY : newY;
      int right = this.posX + this.width > newX + newWidth ? this.posX + this.width : newX + newWidth;
      int bottom = this.posY + this.height > newY + newHeight ? this.posY + this.height : newY + newHeight;
      this.posX = newX;
      this.posY = newY;
      this.width = newWidth;
      super.height = newHeight;
      int childY = super.paddingTop;
      // -1 means no uniform size; the first loop raises each value to the largest measured size
      // among the non-excluded children when the matching uniform flag is set.
      int maxWidth = -1;
      int maxHeight = -1;

      int i;
      Widget child;
      for(i = 0; i < super.childCount; ++i) {
         child = super.children[i];
         if(super.excludedIndex == i) {
            // The excluded child is collapsed to 0x0 and its layout flag is cleared.
            child.height = child.width = 0;
            child.layoutDirty = false;
         } else {
            if(super.uniformHeight && maxHeight < child.measuredHeight) {
               maxHeight = child.measuredHeight;
            }

            if(super.uniformWidth && maxWidth < child.measuredWidth) {
               maxWidth = child.measuredWidth;
            }
         }
      }

      int j;
      for(j = 0; j < super.childCount; ++j) {
         // The excluded child keeps its zero size and takes no room.
         if(j == super.excludedIndex) {
            continue;
         }
         int childWidth = maxWidth != -1?maxWidth:super.children[j].measuredWidth;
         if(super.children[j].data == alignRight) {
            // For example, width 200, paddingRight 4 and a child 50 px wide give x = 146.
            super.children[j].setBounds(newWidth - super.paddingRight - childWidth, childY, childWidth, super.children[j].measuredHeight);
         } else {
            super.children[j].setBounds(super.paddingLeft, childY, childWidth, super.children[j].measuredHeight);
         }

         // The next child starts gap pixels below this one.
         childY += super.children[j].measuredHeight + super.gap;
      }

      // This runs only when nothing has focus, so an existing focus is kept across relayouts.
      if(super.autoFocus && super.focused == null) {
         for(j = 0; j < super.childCount; ++j) {
            if(j != super.excludedIndex && super.children[j].clickable) {
               super.focused = super.children[j];
               super.focused.setChecked(true);
               if(super.focusEvent != null && super.listener != null) {
                  super.listener.handleEvent(this, super.focusEvent.id, new Object[]{super.focused});
               }
               break;
            }
         }
      }

      if(super.focused != null) {
         super.propagateRegion(super.focused.posX, super.focused.posY, super.focused.width, super.focused.height);
      }

      // Coordinates are relative to the new origin, so old bounds to the left of it or above it
      // give negative offsets.
      this.extendDirtyRegion(left - newX, top - newY, right - left, bottom - top);
   }
}
