/*
 * Spawns 18 particles around an item; they rise or fall under gravity, slide along the ground once
 * they land, and step through sprite frames as their life runs out. start seeds the arrays, and
 * tick integrates motion in 16.16 fixed point with heights measured upward from the bar. paint
 * draws each live particle relative to the icon, and draws the item itself only while it is
 * visible.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Sparks extends Action
{
  public Sparks(final int delay, final boolean rare)
  {
    this.rare = rare;

    sprites = rare ? ChatSprites.getRareSetASprites() : ChatSprites.getBubbleSprites();

    width = sprites[1].width;
    height = sprites[1].height;

    // slow is both the number of life segments and the highest sprite index used, so sprites needs
    // at least slow + 1 entries.
    slow = rare ? 2 : 4;

    this.delay = delay;
  }

  public final Action copy()
  {
    return new Sparks(delay, rare);
  }

  public final void start(final long time, final ChatScreen chat, final ScrollView scroll, final Item item)
  {
    final int count = this.count = 18;

    // Even slots hold horizontal values, odd slots vertical ones.
    positions = new int[count << 1];
    velocities = new int[count << 1];
    gravity = new int[count];

    sprite = new int[count];

    lifetime = new int[count << 1];

    final int min = -width / 3;
    final int max = -min;

    for(int i = 0; i < count; i++)
    {
      positions[i << 1] = DeviceUtils.nextInRange(min, max) << 16;
      // Heights are measured upward from barY and start between twice the sprite height and the
      // icon height plus one sprite height.
      positions[(i << 1) + 1] = DeviceUtils.nextInRange(height << 1, item.icon.height + height) << 16;

      velocities[i << 1] = DeviceUtils.nextInRange(0, 10) << 16;
      // Horizontal drift points away from the icon centre, matching the side the particle starts
      // on.
      if(positions[i << 1] < 0) velocities[i << 1] = -velocities[i << 1];

      // The minus applies before the shift, giving vertical speeds from -100 to 40 px/s.
      velocities[(i << 1) + 1] = -DeviceUtils.nextInRange(-40, 100) << 16;

      gravity[i] = -DeviceUtils.nextInRange(250, 300) << 16;

      sprite[i] = 0;

      // The even slot holds the length of one life segment and the odd slot the remaining life; a
      // base of 2000 ms with slow 4 gives 500 and 2000.
      lifetime[i << 1] = DeviceUtils.nextInRange(400, 2300) / slow;
      lifetime[(i << 1) + 1] = lifetime[i << 1] * slow;

      if(lifetime[(i << 1) + 1] > maxLifetime) maxLifetime = lifetime[(i << 1) + 1];
    }

    // Times here come from the system clock rather than the time argument, so the times passed to
    // tick must use the same clock.
    startTime = System.currentTimeMillis();
    lastTime = startTime;
  }

  public final int tick(final long time, final ChatScreen chat, final ScrollView scroll, final Item item)
  {
    if(lastTime == 0) lastTime = time;

    int adv = (int)(time - this.lastTime);
    if(adv == 0) adv = 1;

    this.lastTime = time;

    final int diff = (int)(time - startTime);

    if(diff > maxLifetime)
    {
      finished = true;
      return 20;
    }

    // A negative delay shows the item only after -delay ms, a positive delay shows it only until
    // delay ms, and zero leaves it visible.
    if(delay < 0) visible = -delay < diff; else
    if(delay != 0) visible = delay > diff;

    final int[] positions = this.positions;
    final int[] velocities = this.velocities;
    final int[] gravity = this.gravity;
    final int[] sprite = this.sprite;
    final int[] lifetime = this.lifetime;
    final int slow = this.slow;

    final int count = this.count;

    for(int i = 0; i < count; i++)
    {
      if(sprite[i] == -1) continue;

      positions[i << 1] += (int)((long)velocities[i << 1] * adv / 1000);
      velocities[(i << 1) + 1] += (int)((long)gravity[i] * adv / 1000);

      positions[(i << 1) + 1] += (int)((long)velocities[(i << 1) + 1] * adv / 1000);

      // Hit the ground: stop falling and slide sideways.
      if(positions[(i << 1) + 1] <= 0)
      {
        positions[(i << 1) + 1] = 0;
        velocities[(i << 1) + 1] = 0;

        final boolean neg = velocities[i << 1] < 0;
        // Landing picks a new sideways speed that shrinks with the remaining life and keeps the
        // original direction.
        velocities[i << 1] = DeviceUtils.nextInRange(5, 50) * lifetime[(i << 1) + 1] / 1500 << 16;
        if(velocities[i << 1] < 20) velocities[i << 1] = 5 << 16;

        if(neg) velocities[i << 1] = -velocities[i << 1];
      }

      lifetime[(i << 1) + 1] -= adv;

      // A spent particle is marked -1 and skipped by both tick and paint.
      if(lifetime[(i << 1) + 1] < 0) sprite[i] = -1; else
      {
        // The index climbs as life drains: with a 500 ms segment and 1999 ms left it is 4 + 1 - 3
        // = 2, and below 500 ms it would be 5 and is clamped to 4.
        sprite[i] = slow + 1 - lifetime[(i << 1) + 1] / lifetime[i << 1];
        if(sprite[i] > slow) sprite[i] = slow;
      }
    }

    return 20;
  }

  public final void paint(final Graphics g, final ChatScreen chat, final ScrollView scroll, final Item item)
  {
    if(finished) return;

    if(visible) item.paintItem(g, chat, scroll);

    final int x = item.slot * scroll.itemWidth + (scroll.itemWidth - item.icon.width) / 2;
    final int y = scroll.barY;

    final ImageRegion[] sprites = this.sprites;

    final int[] positions = this.positions;
    final int[] sprite = this.sprite;

    final int count = this.count;

    for(int i = 0; i < count; i++)
    {
      final int s = sprite[i];
      if(s < 0) continue;

      sprites[s].draw(g, x + (positions[i << 1] >> 16), y - (positions[(i << 1) + 1] >> 16));
    }
  }

  private boolean visible = true;

  private final boolean rare;

  private final ImageRegion[] sprites;

  private long startTime;
  private long lastTime;

  private int[] positions;
  private int[] velocities;
  private int[] gravity;
  private int[] sprite;

  private int maxLifetime;
  private int[] lifetime;

  private int width;
  private int height;

  private int slow;

  private int count;

  private int delay;
}
