/*
 * Builds and animates a sprite that travels horizontally from one item in a scroll view to
 * another, in three stages of frames: launch, a looping travel stage and arrival. The static
 * factories fill the constructor's frame and delay tables, then set extras such as a sound, a
 * pulse, a fade-out time, an event payload or an action handed to the target. start must run
 * before tick: it resolves the start and end points from the edge flags and computes the travel
 * time. tick then advances frames, interpolates the position, fades, pulses and fires the arrival
 * effects, and re-aims from the current position if the target moves to another column.
 */
package unnamed;

import com.belvivik.app.Application;

public final class Flyer
{
  /**
   * Launch and travel each show a single face frame; arrival plays five 80 ms frames once and then
   * finishes, since pulsing stays false. Speed is 150 px/s, doubled when graphics are scaled; the
   * multiply binds before the shift, giving (2 * 150) << 16 in 16.16 fixed point.
   */
  public static Flyer createPickup()
  {
    final ImageRegion[] sprites = ChatSprites.getFaceSprites();

    final Flyer flyer = new Flyer(
      new ImageRegion[][]
      {
        new ImageRegion[] { sprites[0] },
        new ImageRegion[] { sprites[0] },
        new ImageRegion[] { sprites[0], sprites[1], sprites[2], sprites[3], sprites[4] }
      },
      new int[][]
      {
        new int[] { 80 },
        new int[] { 80 },
        new int[] { 80, 80, 80, 80, 80 }
      },
      160, 160, (Application.scaleGraphicsSetting ? 2 : 1) * 150 << 16);

    flyer.playSound = true;

    return flyer;
  }

  /**
   * Launch and arrival frames last 20 ms and the travel frame 1000 ms; because stage 1 loops its
   * single frame, that delay only sets how often the frame restarts. Arrival posts an ImageRef of
   * kind 0 with limit 10000.
   */
  public static Flyer createCoin()
  {
    final ImageRegion sprite = SkinFactory.getSmileSprite(50);

    final Flyer flyer = new Flyer(
      new ImageRegion[][]
      {
        new ImageRegion[] { sprite },
        new ImageRegion[] { sprite },
        new ImageRegion[] { sprite }
      },
      new int[][]
      {
        new int[] { 20 },
        new int[] { 1000 },
        new int[] { 20 }
      },
      160, 160, (Application.scaleGraphicsSetting ? 2 : 1) * 150 << 16);

    flyer.onArrive = new ImageRef(0, 10000);

    return flyer;
  }

  /**
   * The start edge 160 sets 0x80 plus a bit that start does not test, so launch is centred
   * vertically on the source. The end edge 136 is 0x80 | 8, landing on the target's facing side at
   * its top. Pulsing keeps stage 2 looping, so the flyer ends only through endTime, which is in ms
   * from start and fades over its last 500 ms.
   */
  public static Flyer createTimed(final int endTime)
  {
    final ImageRegion[] sprites = ChatSprites.getTabSprites();

    final Flyer flyer = new Flyer(
      new ImageRegion[][]
      {
        new ImageRegion[] { sprites[0], sprites[1], sprites[2] },
        new ImageRegion[] { sprites[2] },
        new ImageRegion[] { sprites[2] }
      },
      new int[][]
      {
        new int[] { 80, 80, 80 },
        new int[] { 80 },
        new int[] { 80 }
      },
      160, 136, (Application.scaleGraphicsSetting ? 2 : 1) * 60 << 16);

    flyer.pulsing = true;
    flyer.pulseAmp = (Application.scaleGraphicsSetting ? 2 : 1) * 15;
    flyer.endTime = endTime;

    return flyer;
  }

  public static Flyer createStar()
  {
    final ImageRegion[] sprites = ChatSprites.getPipSprites();

    final Flyer flyer = new Flyer(
      new ImageRegion[][]
      {
        new ImageRegion[] { sprites[0] },
        new ImageRegion[] { sprites[0] },
        new ImageRegion[] { sprites[0] }
      },
      new int[][]
      {
        new int[] { 80 },
        new int[] { 80 },
        new int[] { 80 }
      },
      160, 160, (Application.scaleGraphicsSetting ? 2 : 1) * 150 << 16);

    flyer.playSound = true;
    flyer.onArrive = new ImageRef(1, 10000);

    return flyer;
  }

  /**
   * Same as the star except for the edges 144, which is 0x80 | 0x10; both ends then resolve to
   * barY minus half the first frame's height.
   */
  public static Flyer createBigStar()
  {
    final ImageRegion[] sprites = ChatSprites.getPipSprites();

    final Flyer flyer = new Flyer(
      new ImageRegion[][]
      {
        new ImageRegion[] { sprites[0] },
        new ImageRegion[] { sprites[0] },
        new ImageRegion[] { sprites[0] }
      },
      new int[][]
      {
        new int[] { 80 },
        new int[] { 80 },
        new int[] { 80 }
      },
      144, 144, (Application.scaleGraphicsSetting ? 2 : 1) * 150 << 16);

    flyer.playSound = true;
    flyer.onArrive = new ImageRef(2, 10000);

    return flyer;
  }

  public static Flyer createBonus()
  {
    final ImageRegion sprite = SkinFactory.getSmileSprite(6);

    final Flyer flyer = new Flyer(
      new ImageRegion[][]
      {
        new ImageRegion[] { sprite },
        new ImageRegion[] { sprite },
        new ImageRegion[] { sprite }
      },
      new int[][]
      {
        new int[] { 20 },
        new int[] { 1000 },
        new int[] { 20 }
      },
      160, 160, (Application.scaleGraphicsSetting ? 2 : 1) * 150 << 16);

    flyer.onArrive = new ImageRef(3, 10000);

    return flyer;
  }

  /**
   * On arrival, a copy of the blink action built with 60000 is set on the target.
   */
  public static Flyer createBurst()
  {
    final ImageRegion[] sprites = ChatSprites.getRareSetDSprites();

    final Flyer flyer = new Flyer(
      new ImageRegion[][]
      {
        new ImageRegion[] { sprites[0] },
        new ImageRegion[] { sprites[0] },
        new ImageRegion[] { sprites[0], sprites[1], sprites[2] }
      },
      new int[][]
      {
        new int[] { 80 },
        new int[] { 80 },
        new int[] { 80, 80, 80 }
      },
      160, 160, (Application.scaleGraphicsSetting ? 2 : 1) * 150 << 16);

    flyer.playSound = true;
    flyer.next = FrameAnimation.createBlink(60000);

    return flyer;
  }

  /**
   * frames and frameDelays must have matching shapes: frameDelays[s][f] is how many ms frame f of
   * stage s shows. The arrays are stored, not copied, and duplicate shares them.
   */
  public Flyer(
    final ImageRegion[][] frames, final int[][] frameDelays,
    final int startEdge, final int endEdge,
    final int speed)
  {
    this.frames = frames;
    this.frameDelays = frameDelays;

    this.startEdge = startEdge;
    this.endEdge = endEdge;

    this.speed = speed;

    pulsing = false;

    endTime = -1;

    playSound = false;

    layer = 0;
    priority = 0;

    launched = false;
  }

  /**
   * Once set, tick returns before animating or moving the flyer.
   */
  public boolean finished;

  /**
   * Copies configuration only. The arrays, onArrive and next are shared by reference, and run
   * state such as finished and position is not carried over, so the copy needs its own start.
   */
  public final Flyer duplicate()
  {
    final Flyer copy = new Flyer(frames, frameDelays, startEdge, endEdge, speed);

    copy.pulsing = pulsing;

    copy.endTime = endTime;

    copy.pulseAmp = pulseAmp;
    copy.playSound = playSound;

    copy.onArrive = onArrive;

    copy.next = next;

    copy.layer = layer;
    copy.priority = priority;

    return copy;
  }

  // Edge flags: 1 left, 2 right, 0x80 side facing the other item, 8 top, 0x10 middle.
  public final void start(final long time, final ScrollView scroll, final Item sourceItem, final Item targetItem)
  {
    // Without both ends there is no path, so the flyer is marked finished at once; tick then takes
    // its first branch and returns.
    if(sourceItem == null || targetItem == null)
    {
      finished = true;
      return;
    }

    this.targetItem = targetItem;

    final int iw = scroll.itemWidth;
    final int sw = sourceItem.icon == null ? 0 : sourceItem.icon.width;
    final int sh = sourceItem.icon == null ? 0 : sourceItem.icon.height;
    // Item centres come from slot columns: slot 3 with itemWidth 40 gives 3 * 40 + 20 = 140. The
    // vertical centre sits half an icon above barY, and a missing icon counts as size zero, so its
    // edge offsets vanish.
    final int sx = sourceItem.slot * iw + iw / 2;
    final int sy = scroll.barY - sh / 2;

    final int tw = targetItem.icon == null ? 0 : targetItem.icon.width;
    final int th = targetItem.icon == null ? 0 : targetItem.icon.height;
    final int tx = targetItem.slot * iw + iw / 2;
    final int ty = scroll.barY - th / 2;

    startX = sx;
    // For the 0x80 flag, the start shifts toward the target and the end below shifts toward the
    // source, so the two points face each other.
    if((startEdge & 1) != 0) startX -= sw / 2; else
    if((startEdge & 2) != 0) startX += sw / 2; else
    if((startEdge & 0x80) != 0) startX += (sx < tx ? 1 : -1) * (sw / 2);

    startY = sy;
    if((startEdge & 8) != 0) startY -= sh / 2; else
    if((startEdge & 0x10) != 0) startY += sh / 2 - frames[0][0].height / 2;

    endX = tx;
    if((endEdge & 1) != 0) endX -= tw / 2; else
    if((endEdge & 2) != 0) endX += tw / 2; else
    if((endEdge & 0x80) != 0) endX += (sx > tx ? 1 : -1) * (tw / 2);

    endY = ty;
    if((endEdge & 8) != 0) endY -= th / 2; else
    if((endEdge & 0x10) != 0) endY += th / 2 - frames[0][0].height / 2;

    // Recording the target's slot lets tick notice when the target moves.
    column = targetItem.slot;

    x = startX;
    y = startY;

    stage = 0;
    frame = 0;
    frameStart = time;

    // speed >> 16 gives whole px/s, so speed must be at least 1 << 16. A 300 px gap at 150 px/s
    // takes 300 * 1000 / 150 = 2000 ms. Vertical distance is ignored, and the minimum of 1 keeps
    // tick's interpolation from dividing by zero.
    travelTime = Math.max(1, Math.abs(startX - endX) * 1000 / (speed >> 16));

    bobOffset = 0;

    this.startTime = time;
    alpha = 255;
  }

  /**
   * Must follow start. Every path returns 20.
   */
  public final int tick(final long time, final ChatScreen chat, final ScrollView scroll)
  {
    final Item target = this.targetItem;

    // A missing or finished target ends the flyer here, recording an endTime 1000 ms past the
    // current elapsed time.
    if(!launched && (target == null || target.finished))
    {
      endTime = (int)(time - this.startTime + 1000);
      launched = true;

      targetItem = null;

      finished = true;

      return 20;
    }

    // The target moved to another column: fly again from the current position.
    if(target != null && target.slot != column)
    {
      // Forcing stage 1 restarts travel timing from now, with the current x and y as the new
      // start, so a flyer already in stage 2 travels and arrives again.
      column = target.slot;

      stage = 1;
      stageStart = time;

      startX = x;
      startY = y;

      final int iw = scroll.itemWidth;
      final int tw = target.icon == null ? 0 : target.icon.width;
      final int th = target.icon == null ? 0 : target.icon.height;
      final int tx = target.slot * iw + iw / 2;
      final int ty = scroll.barY - th / 2;

      endX = tx;
      // Here the facing side is judged from the current x rather than from the source centre.
      if((endEdge & 1) != 0) endX -= tw / 2; else
      if((endEdge & 2) != 0) endX += tw / 2; else
      if((endEdge & 0x80) != 0) endX += (startX > tx ? 1 : -1) * (tw / 2);

      endY = ty;
      if((endEdge & 8) != 0) endY -= th / 2; else
      if((endEdge & 0x10) != 0) endY += th / 2 - frames[0][0].height / 2;

      travelTime = Math.max(1, Math.abs(startX - endX) * 1000 / (speed >> 16));
    }

    // Checked after re-aiming, so a finished flyer still records column changes but no longer
    // animates.
    if(finished) return 20;

    int diff = (int)(time - startTime);

    if(endTime != -1)
    {
      if(diff >= endTime)
      {
        // Clamping diff to endTime makes the fade below resolve to alpha 0 on the final tick.
        diff = endTime;
        finished = true;
      }

      // Fade out during the last 500 ms.
      if(diff >= endTime - 500)
      {
        // Example: endTime 3000 and diff 2750 give 250 * 255 / 500 = 127.
        alpha = (endTime - diff) * 255 / 500;

        if(alpha < 0) alpha = 0;
        if(alpha > 255) alpha = 255;
      }
    }

    if(pulsing && stage == 2 && pulseAmp != 0)
    {
      // Triangle wave with a 1500 ms period: elapsed folds to 0..750 and back, so bobOffset peaks
      // at pulseAmp / 2 at 750 ms. With pulseAmp 15 the peak is 15 * 750 / 1500 = 7.
      int elapsed = (int)(time - pulseStart) % 1500;
      if(elapsed > 750) elapsed = 1500 - elapsed;

      bobOffset = elapsed * pulseAmp / 1500;
    }

    final int frameDiff = (int)(time - frameStart);

    // An out-of-range stage or frame moves on to the next stage, clamped to the last one, so
    // indexing frames[stage][frame] below stays in bounds; an empty last stage ends the flyer.
    if(stage < 0 || stage >= frames.length || frame < 0 || frame >= frames[stage].length)
    {
      stage++;
      frame = 0;
      frameStart = time;
      stageStart = time;

      if(stage >= frames.length) { stage = frames.length - 1; finished = true; }
    }
    else if(frameDiff >= frameDelays[stage][frame])
    {
      // After its last frame, stage 0 hands over to travel. Stage 1 loops until the position code
      // below moves it to stage 2. Stage 2 loops only when pulsing; otherwise its last frame ends
      // the flyer.
      if(frame + 1 >= frames[stage].length)
      {
        if(stage == 0)
        {
          stage = 1;
          stageStart = time;

          frame = 0;
          frameStart = time;
        }
        else if(stage == 1)
        {
          frame = 0;
          frameStart = time;
        }
        else if(pulsing)
        {
          frame = 0;
          frameStart = time;
        }
        else finished = true;
      }
      else
      {
        frame++;
        frameStart = time;
      }
    }

    if(stage == 1)
    {
      // Measured from stageStart, which is set by the stage 0 hand-over or by a re-aim.
      int travelElapsed = (int)(time - stageStart);
      if(travelElapsed > travelTime) travelElapsed = travelTime;

      // Linear interpolation between start and end, weighted by elapsed time; travelElapsed is
      // clamped to travelTime above, so the position never overshoots the end point.
      x = (startX * (travelTime - travelElapsed) + endX * travelElapsed) / travelTime;
      y = (startY * (travelTime - travelElapsed) + endY * travelElapsed) / travelTime;

      // On arrival, stage 2 starts its frames and the pulse clock from now.
      if(travelElapsed >= travelTime)
      {
        stage = 2;
        frame = 0;
        frameStart = time;

        pulseStart = time;

        // The sound and the onArrive payload fire only when the target's userId matches
        // Application.userId.
        if(Application.userId == target.userId)
        {
          if(playSound) scroll.addTimerEvent(9 * (Application.scaleGraphicsSetting ? 2 : 1), 9 * (Application.scaleGraphicsSetting ? 2 : 1));
          if(onArrive != null) chat.handleEvent(null, 2066460493, new Object[] { onArrive });
        }

        // Each arrival gives the target a fresh copy of next, so the stored action itself is never
        // handed out.
        if(next != null) target.setEffect(next.copy(), scroll);
      }
    }

    return 20;
  }

  /**
   * Set only in tick's early-end branch.
   */
  private boolean launched;

  private Item targetItem;

  /**
   * Edge flag masks from the constructor, read by start and by tick's re-aim.
   */
  private int startEdge;
  private int endEdge;

  public int startX;
  private int startY;

  public int endX;
  private int endY;

  /**
   * In 16.16 fixed-point px/s.
   */
  private int speed;

  private int column;

  public int x;
  public int y;

  /**
   * Travel duration in ms, at least 1.
   */
  private int travelTime;

  private long stageStart;

  /**
   * 0 is launch, 1 travel, 2 arrival; stage indexes frames and frameDelays.
   */
  public int stage;
  public int frame;

  private long frameStart;

  public ImageRegion[][] frames;
  private int[][] frameDelays;

  private boolean pulsing;
  private int pulseAmp;
  private long pulseStart;

  /**
   * Vertical pulse offset in px, only updated while pulsing in stage 2.
   */
  public int bobOffset;

  private long startTime;
  /**
   * Ms after startTime at which the flyer ends, or -1 for no limit.
   */
  private int endTime;
  /**
   * 0 to 255, lowered only during the last 500 ms before endTime.
   */
  private int alpha;

  public boolean playSound;

  public ImageRef onArrive;

  private Action next;

  /**
   * Copied by duplicate; not read elsewhere in this class.
   */
  public int layer;
  public int priority;
}
