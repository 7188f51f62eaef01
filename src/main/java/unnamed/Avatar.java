/*
 * Holds the state of an image that falls onto the bar, bounces once and then settles. start fixes
 * the starting offsets and the phase times, Item.update moves offsetX and offsetY over time, and
 * Item.paintItem draws the image at those offsets.
 */
package unnamed;

import com.belvivik.app.Application;

public final class Avatar {
   public boolean finished;
   ImageRegion image;
   public boolean settled;
   int duration;
   long startTime;
   int imageWidth;
   int imageHeight;
   boolean bouncing;
   int offsetX;
   int offsetY;
   int startX;
   int baseY;
   int bounceStart;
   int bounceEnd;
   int amplitude;

   public Avatar(ImageRegion image, int duration) {
      this.amplitude = 16;
      this.finished = false;
      this.image = image;
      this.duration = duration;
      this.startTime = -1L;
      this.imageWidth = image.width;
      this.imageHeight = image.height;
   }

   /**
    * offset plus the image height gives the start height baseY. A settled avatar restarts at rest.
    * bounceEnd adds amplitude*40 ms of bounce after the fall, which is 640 ms with the default
    * amplitude of 16.
    */
   final void start(long time, int offset) {
      this.startTime = time;
      if(this.settled) {
         this.offsetX = 0;
         this.offsetY = 0;
      } else {
         this.offsetX = this.startX = Application.scaleGraphicsSetting?-20:-10;
         this.baseY = offset + this.imageHeight;
         this.offsetY = this.baseY;
         // Time at which the fall from baseY reaches the bar.
         this.bounceStart = Skin.sqrt(this.baseY * 20000 / 5);
         this.bounceEnd = this.bounceStart + this.amplitude * 20000 / 500;
      }
   }
}
