/*
 * View-wide counterpart of Action: update starts it, tick advances it and returns a delay, paint
 * draws the view, and copy makes a fresh instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Effect {
    public int kind;
    public boolean finished;

    Effect(int kind) {
        this.kind = kind;
    }

    public abstract void update(long time, ChatScreen cs, ScrollView sv);
    public abstract int tick(long deltaTime, ChatScreen cs, ScrollView sv);
    public abstract void paint(Graphics g, ChatScreen cs, ScrollView sv);
    public abstract Effect copy();
}
