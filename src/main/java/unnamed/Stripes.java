/*
 * Draws a striped band that slides down over an item's column while scrolling sideways, then keeps
 * scrolling in place until its duration ends, with the item painted on top. The stripe image is
 * built once and shared by every instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Stripes extends Action
{
  public Stripes(final int preDuration, final int duration)
  {
    // Built on first use by tiling the panel sprite down a panel-wide image 10 px tall.
    if(stripe == null)
    {
      final ImageRegion panel = ChatSprites.getPanelSprite();

      final Image image = Image.createImage(panel.width, stripeHeight);
      final Graphics g = image.getGraphics();

      for(int i = 0; i <= 16; i += panel.height) panel.draw(g, 0, i);

      stripe = new ImageRegion(new PixelSource(image));
    }

    this.preDuration = preDuration;
    this.duration = duration;
  }

  public final Action copy()
  {
    return new Stripes(preDuration, duration);
  }

  public final void start(final long time, final ChatScreen chat, final ScrollView scroll, final Item item)
  {
    this.startTime = time;

    y = -chat.segmentHeight;

    stage = 0;
  }

  public final int tick(final long time, final ChatScreen chat, final ScrollView scroll, final Item item)
  {
    int diff = (int)(time - startTime);

    if(diff >= duration)
    {
      finished = true;
      return 20;
    }

    if(stage == 0)
    {
      if(diff > preDuration) diff = preDuration;

      // Slide down from above while scrolling sideways.
      y = (preDuration - diff) * -chat.segmentHeight / preDuration;
      // Stage 0 slides y from -segmentHeight up to 0. With preDuration 1000 and diff 500, y is
      // half a segment above the top and x is 500 / 50 % 40 = 10. preDuration must be positive.
      x = diff / 50 % stripeSpread;

      if(diff == preDuration)
      {
        stage = 1;
        // Restarting the clock makes stage 1's duration count from the end of the slide, and xOff
        // keeps the sideways scroll continuous.
        startTime = time;

        xOff = x;
      }
    }
    else
    {
      if(diff > duration)
      {
        finished = true;
        return 20;
      }

      x = xOff + diff / 50 % stripeSpread;
    }

    return 20;
  }

  public final void paint(final Graphics g, final ChatScreen chat, final ScrollView scroll, final Item item)
  {
    if(finished) return;

    final int clipX = g.getClipX();
    final int clipY = g.getClipY();

    final int clipW = g.getClipWidth();
    final int clipH = g.getClipHeight();

    final int w = stripe.width;
    final int h = stripe.height;

    final int x = item.slot * scroll.itemWidth + (scroll.itemWidth - item.icon.width) / 2;

    final int width = item.icon.width + 10;

    final int height = chat.segmentHeight;
    final int maxY = y + height;

    // Clips to the item's column, 5 px wider on each side.
    g.clipRect(x - 5, 0, width, height);

    for(int y = this.y; y < maxY; y += h)
    {
      // Three copies at x offsets 0, -w and -2w cover the band as the scroll offset moves through
      // 0 to 39 px.
      stripe.draw(g, x - 5 + this.x - w - w, y);
      stripe.draw(g, x - 5 + this.x - w, y);
      stripe.draw(g, x - 5 + this.x, y);
    }

    // Restores the caller's clip before the item is painted over the band.
    g.setClip(clipX, clipY, clipW, clipH);

    item.paintItem(g, chat, scroll);
  }

  private static final int stripeSpread = 40;
  private static final int stripeHeight = 10;

  private static ImageRegion stripe;

  private long startTime;

  private int preDuration;
  private int duration;

  private int x;
  private int xOff;
  private int y;

  private int stage;
}
