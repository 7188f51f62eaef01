/*
 * Holds the state of one looping frame animation: its frames, the current frame and when it began,
 * and the total run time. Item.setFrameAnimation stamps the start times, and Item.update advances
 * frameIndex and sets done.
 */
package unnamed;

public final class AnimatedImage {
   public long startTime;
   public int duration;
   public int frameTime;
   public long frameStart;
   public int frameIndex;
   public ImageRegion[] frames;
   public boolean done;
   public int frameWidth;
   public int frameHeight;

   public AnimatedImage(ImageRegion[] frames, int duration) {
      this.frames = frames;
      this.duration = duration;
      // Each frame shows for 300 ms. duration is the total run time checked by Item.update.
      this.frameTime = 300;
      this.done = false;
      this.startTime = -1L;
      this.frameStart = 0L;
      this.frameIndex = 0;
      // With a null or empty frame array, frameWidth and frameHeight stay 0.
      if(frames != null && frames.length != 0) {
         this.frameWidth = frames[0].width;
         this.frameHeight = frames[0].height;
      }
   }
}
