/*
 * Animates falling drops for a set duration, either over one item's icon or tiled across the whole
 * scroll view. start sizes the per-drop arrays, tick moves each drop by its own speed and recycles
 * those that fall below the segment, and paint draws them with a small splash wherever they cross
 * the bar line.
 */
package unnamed;

import com.belvivik.app.Application;

import javax.microedition.lcdui.Graphics;

public final class Rain extends Action
{
  public Rain(final boolean invert, final int color0, final int color1, final int duration)
  {
    this.invert = invert;

    this.duration = duration;

    this.color0 = color0;
    this.color1 = color1;
  }

  public final Action copy()
  {
    return new Rain(invert, color0, color1, duration);
  }

  public final void start(final long time, final ChatScreen chat, final ScrollView scroll, final Item item)
  {
    height = chat.segmentHeight;

    // With an item, there is one drop per pixel column across the icon plus 5 px on each side;
    // otherwise there is one drop per 3 px of scroll height, which paint also uses as the tile
    // width.
    if(item != null) count = item.icon.width + 10; else
    count = scroll.height / 3;

    scale = Application.scaleGraphicsSetting ? 2 : 1;

    y = new int[count];
    speed = new int[count];
    drop = new int[count];
    color = new int[count];

    final int w = chat.segmentHeight * scale;

    for(int i = 0; i < count; i++)
    {
      // Positions and speeds are in 16.16 fixed point, with speeds of 130 to 170 px/s times scale.
      // Each drop starts up to one scaled segment height above the top.
      speed[i] = DeviceUtils.nextInRange(130, 170) * scale << 16;
      drop[i] = DeviceUtils.nextInRange(2, 17) * scale;
      y[i] = -DeviceUtils.nextInRange(0, w) << 16;
      color[i] = DeviceUtils.nextInRange(0, 1) == 0 ? 0xFFFFFF : 0xDDDDFF;
    }

    this.startTime = time;
    lastTime = time;
  }

  public final int tick(final long time, final ChatScreen chat, final ScrollView scroll, final Item item)
  {
    int adv = (int)(time - lastTime);
    // A zero step is raised to 1 ms so that drops still advance when the same time repeats.
    if(adv == 0) adv = 1;

    lastTime = time;

    final int diff = (int)(time - this.startTime);

    final int count = this.count;
    final int height = this.height << 16;

    final int scale = this.scale;
    final int[] y = this.y;

    final int[] speed = this.speed;
    final int[] drop = this.drop;

    final int[] color = this.color;

    final int w = chat.segmentHeight * scale;

    for(int i = 0; i < count; i++)
    {
      // The long product avoids overflow: 340 << 16 times a 100 ms step exceeds the int range
      // before the divide.
      y[i] += (int)((long)speed[i] * adv / 1000);

      // Drops that fell past the bottom start again above the top.
      if(y[i] > height)
      {
        speed[i] = DeviceUtils.nextInRange(130, 170) * scale << 16;
        drop[i] = DeviceUtils.nextInRange(2, 17) * scale;
        y[i] = -DeviceUtils.nextInRange(0, w) << 16;
        color[i] = DeviceUtils.nextInRange(0, 1) == 0 ? 0xFFFFFF : 0xDDDDFF;
      }
    }

    // Drops keep moving until duration ms have passed since start.
    if(diff >= duration) finished = true;

    return 20;
  }

  public final void paint(final Graphics g, final ChatScreen chat, final ScrollView scroll, final Item item)
  {
    if(finished) return;

    final int[] y = this.y;
    final int[] drop = this.drop;

    final int[] color = this.color;

    if(item != null)
    {
      final int count = this.count;

      final int x = item.slot * scroll.itemWidth + (scroll.itemWidth - item.icon.width) / 2;
      final int dy = scroll.barY;

      // Even drops are drawn before the item and odd drops after it, so half the rain appears
      // behind the icon and half in front.
      for(int i = 0; i < count; i += 2)
      {
        g.setColor(color[i]);

        g.drawLine(x - 5 + i, (y[i] >> 16), x - 5 + i, (y[i] >> 16) + drop[i]);

        // Once a drop's lower end passes barY, two short lines fan out from the bar as a splash.
        if((y[i] >> 16) + drop[i] > dy)
        {
          g.drawLine(x - 5 + i, dy, x - 5 + i - 4, dy - 3);
          g.drawLine(x - 5 + i, dy, x - 5 + i + 4, dy - 3);
        }
      }

      item.paintItem(g, chat, scroll);

      for(int i = 1; i < count; i += 2)
      {
        g.setColor(color[i]);

        g.drawLine(x - 5 + i, (y[i] >> 16), x - 5 + i, (y[i] >> 16) + drop[i]);

        if((y[i] >> 16) + drop[i] > dy)
        {
          g.drawLine(x - 5 + i, dy, x - 5 + i - 4, dy - 3);
          g.drawLine(x - 5 + i, dy, x - 5 + i + 4, dy - 3);
        }
      }

      return;
    }

    scroll.paintTiles(g, chat);
    scroll.paintCursors(g, chat);

    // Scroll offsets are 16.16, so the shift gives the screen offset in whole pixels.
    final int dy = -scroll.scrollY >> 16;
    final int dx = -scroll.scrollX >> 16;

    final int sy = dy + scroll.barY;

    final int count = this.count;

    final int clipX = g.getClipX();
    final int clipW = g.getClipWidth();

    // The drop set repeats every count px, and only the tiles overlapping the clip, plus one on
    // each side, are drawn.
    final int start = (clipX + dx) / this.count - 1;
    final int end = (clipX + dx + clipW) / this.count + 1;

    for(int col = start; col < end; col++)
    {
      final int cx = -dx + col * count;

      for(int i = 0; i < count; i++)
      {
        g.setColor(color[i]);

        g.drawLine(cx + i, dy + (y[i] >> 16), cx + i, dy + (y[i] >> 16) + drop[i]);

        if(dy + (y[i] >> 16) + drop[i] > sy)
        {
          g.drawLine(cx + i, sy, cx + i - 4, sy - 3);
          g.drawLine(cx + i, sy, cx + i + 4, sy - 3);
        }
      }
    }
  }

  private long startTime;
  private long lastTime;
  private int duration;

  private boolean invert;
  /**
   * y and speed are in 16.16 fixed point; drop is a length in px.
   */
  private int[] y;
  private int[] drop;
  private int[] speed;
  private int[] color;

  private int color0;
  private int color1;

  private int count;
  private int height;
  private int scale;
}
