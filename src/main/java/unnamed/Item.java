/*
 * Represents one item on the chat view's bar: an icon with an optional badge, highlight stripes, a
 * name label, a frame animation shown above it, a falling avatar and a pending effect. The setters
 * attach animations. update advances all of them at time now and returns how long to wait before
 * the next call. paint either hands drawing to the pending effect or draws the item itself with
 * paintItem. Until icon is set, update only asks for short ticks; effects and the bounce attached
 * earlier begin on the first update after the icon arrives.
 */
package unnamed;

import com.belvivik.app.Application;

import javax.microedition.lcdui.Graphics;

public final class Item {
   public boolean finished;
   public int userId;
   public int nameColor;
   public boolean highlighted;
   public boolean showBadge;
   public String label;
   private int labelWidth;
   public int slot;
   public boolean iconCentered;
   private long startTime;
   private long fadeStart;
   private boolean fading;
   /**
    * A 16.16 fraction where 65536 is 1.0; it scales how far the stripes are raised.
    */
   private int fadeAlpha;
   public ImageRegion icon;
   private AppFont font;
   private int labelColor;
   public int priority;
   private AnimatedImage frameAnim;
   public Avatar bounce;
   public Action pendingEffect;
   public Action enterEffect;
   public Action exitEffect;
   private boolean firstUpdate;

   public Item(int userId, int nameColor, boolean highlighted, boolean showBadge, String label, int slot, boolean iconCentered, int priority, int labelColor) {
      this.userId = userId;
      this.nameColor = nameColor;
      this.highlighted = highlighted;
      this.showBadge = showBadge;
      this.label = label;
      this.slot = slot;
      this.iconCentered = iconCentered;
      this.priority = priority;
      // -1 means not measured yet; paintItem measures the label once and caches the width.
      this.labelWidth = -1;
      this.startTime = 0L;
      this.firstUpdate = true;
      this.fading = false;
      // Highlighted items start at 0, so their stripes sit in place; other items start at 1.0, one
      // segment height up.
      this.fadeAlpha = this.highlighted?0:65536;
      this.labelColor = labelColor;
      this.font = SkinFactory.getSmallFont().withBold();
   }

   public final void setFrameAnimation(AnimatedImage anim) {
      this.frameAnim = anim;
      if(anim != null) {
         long now = System.currentTimeMillis();
         // The frame timer and the run timer both start now; update switches frames and ends the
         // animation from these two times.
         anim.startTime = now;
         anim.frameStart = now;
      }

   }

   public final void setEffect(Action effect, ScrollView view) {
      this.pendingEffect = effect;
      // With no icon the effect waits, and the first update that sees an icon begins it.
      if(this.icon == null) {
         this.firstUpdate = true;
      } else if(this.pendingEffect != null) {
         long now = System.currentTimeMillis();
         this.pendingEffect.begin(now, view.screen, view, this);
         // Asks the view for an immediate tick so the effect starts moving.
         view.scheduleTick(0);
      }
   }

   public final void startFade() {
      this.fading = true;
      this.fadeStart = System.currentTimeMillis();
      // Highlighted items fade down from 1.0 and others up from 0, over 300 ms.
      this.fadeAlpha = this.highlighted?65536:0;
   }

   public final void setBounceAnimation(Avatar avatar, ScrollView view, ChatScreen screen) {
      this.bounce = avatar;
      // The avatar starts at once and uses the screen's segment height for its drop.
      avatar.start(System.currentTimeMillis(), screen.segmentHeight);
      view.scheduleTick(0);
   }

   // Advances all running animations; returns the delay until the next tick or -1 if idle.
   final int update(long now, ScrollView view, ChatScreen screen) {
      int delay;
      // With no icon yet, update asks for a tick every 10 ms; startTime records when the waiting
      // began.
      if(this.icon == null) {
         delay = 10;
         if(this.startTime == 0L) {
            this.startTime = now;
            delay = 10;
         }
      } else {
         delay = -1;
         // Effects and a bounce attached before the icon existed begin here, and a delay of 0 asks
         // for an immediate next tick.
         if(this.firstUpdate) {
            this.firstUpdate = false;
            if(this.pendingEffect != null) {
               this.pendingEffect.begin(now, screen, view, this);
            }

            if(this.bounce != null) {
               this.bounce.start(now, screen.segmentHeight);
            }

            delay = 0;
         }

         if(this.frameAnim != null) {
            AnimatedImage anim;
            // Each frame shows for frameTime ms. The animation is done once duration ms
            // have passed since startTime.
            if(now >= (anim = this.frameAnim).frameStart + anim.frameTime) {
               anim.frameIndex = (anim.frameIndex + 1) % anim.frames.length;
               anim.frameStart = now;
            }

            if(now > anim.startTime + anim.duration) {
               anim.done = true;
            }

            // Time left before the next frame switch; for example, frameStart 1000 and now 1200
            // leave 300 - 1200 + 1000 = 100 ms.
            int remaining = (int)(anim.frameTime - now + anim.frameStart);
            if(delay == -1 || remaining < 0) {
               delay = remaining;
            }

            // A finished animation is dropped and no longer drawn.
            if(this.frameAnim.done) {
               this.frameAnim = null;
            }
         }

         if(this.bounce != null) {
            Avatar avatar;
            int elapsed;
            int duration;
            int next;
            // Once the avatar's full duration has passed, it is marked finished and dropped below;
            // the 20 ms delay asks for one more tick.
            if((elapsed = (int)(now - (avatar = this.bounce).startTime)) >= (duration = avatar.duration)) {
               avatar.finished = true;
               next = 20;
            } else {
               if(!avatar.settled) {
                  if(!avatar.bouncing) {
                     // Falling phase: drops from baseY until it hits the bar.
                     avatar.offsetY = avatar.baseY - elapsed * 5 * elapsed / 20000;
                     avatar.offsetX = avatar.startX * (avatar.bounceEnd - elapsed) / avatar.bounceEnd;
                     // On reaching the bar, the view gets a timer event whose arguments double
                     // with scaled graphics, and the bounce phase starts from height 0.
                     if(avatar.offsetY <= 0) {
                        view.addTimerEvent(Application.scaleGraphicsSetting?8:4, Application.scaleGraphicsSetting?14:7);
                        avatar.offsetY = 0;
                        avatar.bouncing = true;
                        avatar.baseY = 0;
                     }
                  } else {
                     // A parabola that starts upward at amplitude/100 px per ms; with amplitude
                     // 16, 200 ms after bounceStart gives 32 - 10 = 22. It comes back to 0 after
                     // amplitude*40 ms, the same span start added to reach bounceEnd.
                     avatar.offsetY = avatar.amplitude * (elapsed - avatar.bounceStart) / 100 - 5 * (elapsed - avatar.bounceStart) * (elapsed - avatar.bounceStart) / 20000;
                     // The horizontal offset shrinks linearly from startX to 0 at bounceEnd.
                     avatar.offsetX = avatar.startX * (avatar.bounceEnd - elapsed) / avatar.bounceEnd;
                     if(elapsed >= avatar.bounceEnd) {
                        avatar.settled = true;
                        avatar.offsetX = 0;
                        avatar.offsetY = 0;
                     }
                  }

                  next = 20;
               } else {
                  // The avatar is settled and no longer moves, so the next tick is due when its
                  // duration ends.
                  next = duration - elapsed;
               }
            }

            // Keeps the smallest requested delay, where -1 means nothing has been requested yet.
            if(delay == -1 || next < delay) {
               delay = next;
            }

            if(this.bounce.finished) {
               this.bounce = null;
            }
         }

         if(this.pendingEffect != null) {
            int effectDelay;
            if((effectDelay = this.pendingEffect.tick(now, screen, view, this)) < delay || delay == -1) {
               delay = effectDelay;
            }

            if(this.pendingEffect.finished) {
               this.pendingEffect = null;
            }
         }

         if(this.fading) {
            int fadeElapsed;
            // The fade lasts 300 ms; at the end the time is clamped, fading stops, and a
            // highlighted item adds a timer event on the view.
            if((fadeElapsed = (int)(now - this.fadeStart)) >= 300) {
               fadeElapsed = 300;
               this.fading = false;
               if(this.highlighted) {
                  view.addTimerEvent(3, 10);
               }
            }

            if(this.highlighted) {
               this.fadeAlpha = 65536 * (300 - fadeElapsed) / 300;
            } else {
               // The shift gives the 16.16 scale; for example, 150 ms gives (150<<16)/300 = 32768,
               // which is one half.
               this.fadeAlpha = (fadeElapsed << 16) / 300;
            }

            // While a fade runs, update returns 10 ms in place of any other delay.
            delay = 10;
         }
      }

      return delay;
   }

   public final void paint(Graphics g, ChatScreen screen, ScrollView view) {
      // The effect paints in place of the item and may call paintItem itself, as StreakIntro does.
      if(this.pendingEffect != null && this.icon != null) {
         this.pendingEffect.paint(g, screen, view, this);
      } else {
         this.paintItem(g, screen, view);
      }
   }

   public final void paintItem(Graphics g, ChatScreen screen, ScrollView view) {
      if(screen != null) {
         if(screen.segments != null) {
            int clipX = g.getClipX();
            g.getClipY();
            int clipRight = clipX + g.getClipWidth();
            g.getClipHeight();
            int itemWidth = view.itemWidth;
            int itemX;
            // Items outside the horizontal clip are skipped, with one item width of margin on each
            // side. Only x is translated, so the drawing below uses item-local x and view y.
            if((itemX = this.slot * itemWidth) + itemWidth + itemWidth >= clipX && itemX - itemWidth <= clipRight) {
               g.translate(itemX, 0);
               ImageRegion icon = this.icon;
               int barY = view.barY;
               if(icon != null) {
                  if(this.iconCentered) {
                     icon.draw(g, (itemWidth - icon.width) / 2, barY - icon.height);
                  } else {
                     icon.drawTransformed(g, (itemWidth - icon.width) / 2, barY - icon.height, true, false);
                  }

                  if(this.showBadge) {
                     ChatSprites.getCursorSprite().draw(g, itemWidth / 2 + icon.width / 3, barY - icon.height);
                  }

                  if(this.fading || this.highlighted) {
                     int stripeHeight = screen.segmentHeight;
                     // Stripes are raised by fadeAlpha times the segment height; for example,
                     // alpha 32768 with a segment height of 40 gives stripeY -20.
                     int stripeY = -(this.fadeAlpha * stripeHeight >> 16);
                     // There is one three-line stripe group for every 6 px of item width.
                     int stripes = itemWidth / 6;

                     for(int stripe = 0; stripe < stripes; ++stripe) {
                        g.setColor(4956124);
                        g.drawLine(stripe * 6, stripeY, stripe * 6, stripeY + stripeHeight);
                        g.setColor(14217471);
                        g.drawLine(stripe * 6 + 1, stripeY, stripe * 6 + 1, stripeY + stripeHeight);
                        g.setColor(12883999);
                        g.drawLine(stripe * 6 + 2, stripeY, stripe * 6 + 2, stripeY + stripeHeight);
                     }
                  }

                  if(this.bounce != null) {
                     Avatar avatar = this.bounce;
                     if(this.icon != null) {
                        // The avatar's centre sits half an icon width left of the item centre and
                        // moves by its offsets; a positive offsetY lifts it above the bar.
                        avatar.image.draw(g, itemWidth / 2 - this.icon.width / 2 - avatar.imageWidth / 2 + avatar.offsetX, barY - avatar.imageHeight - avatar.offsetY);
                     }
                  }

                  // Overlays are never drawn above the visible scroll position.
                  int minY = view.scrollY >> 16;
                  if(this.frameAnim != null) {
                     int frameX = (itemWidth - this.frameAnim.frameWidth) / 2;
                     int frameY;
                     // Frames sit 12 px above the icon top but never above minY. icon is non-null
                     // in this branch.
                     if((frameY = barY - icon.height - 10 - this.frameAnim.frameHeight - 2) < minY) {
                        frameY = minY;
                     }

                     AnimatedImage anim = this.frameAnim;
                     if(anim.frames != null) {
                        anim.frames[anim.frameIndex].draw(g, frameX, frameY);
                     }
                  }

                  String label;
                  // The label shows only in compact mode and only on the selected user's item.
                  if((label = this.label) != null && screen.compact && this.userId == screen.selectedId) {
                     AppFont font = this.font;
                     if(this.labelWidth == -1) {
                        this.labelWidth = font.stringWidth(label);
                     }

                     int labelX = (itemWidth - this.labelWidth) / 2;
                     int labelY;
                     if((labelY = barY - icon.height - font.lineHeight - 7) < minY) {
                        labelY = minY;
                     }

                     g.setColor(2236962);
                     // A dark copy 1 px down and to the right acts as a shadow under the coloured
                     // label.
                     font.drawString(g, label, labelX + 1, labelY + 1);
                     g.setColor(this.labelColor);
                     font.drawString(g, label, labelX, labelY);
                  }
               }

               g.translate(-itemX, 0);
            }
         }
      }
   }
}
