package unnamed;

public final class Profile {
   public long startTime;
   public int frameInterval;
   public int cycleLength;
   public long cycleStart;
   public int frameIndex;
   public ImageRegion[] frames;
   public boolean done;
   public int frameWidth;
   public int frameHeight;

   public Profile(ImageRegion[] frames, int frameInterval) {
      this.frames = frames;
      this.frameInterval = frameInterval;
      // Each frame shows for 300 ms. frameInterval is the total run time checked by Item.update.
      this.cycleLength = 300;
      this.done = false;
      this.startTime = -1L;
      this.cycleStart = 0L;
      this.frameIndex = 0;
      // Frame size stays 0 when there are no frames.
      if(frames != null && frames.length != 0) {
         this.frameWidth = frames[0].width;
         this.frameHeight = frames[0].height;
      }
   }
}
