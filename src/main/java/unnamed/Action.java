/*
 * Base step of an item animation: begin plays the optional MIDI sound and then calls start, tick
 * advances the step and reports a delay, and paint draws it. The default finishes on its first
 * tick and only paints the item, and subclasses override these.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * soundId - sound to play when the action starts (-1 for no sound)
 */
public class Action {
    public boolean finished;
    public int soundId = -1;

    public final void begin(long time, ChatScreen chatScreen, ScrollView uiScrollView, Item item) {
        if (this.soundId != -1) {
            MidiPlayer.playMidi(this.soundId);
        }
        this.start(time, chatScreen, uiScrollView, item);
    }

    public Action copy() {
        return new Action();
    }

    public void start(long time, ChatScreen chatScreen, ScrollView uiScrollView, Item item) {
    }

    public int tick(long time, ChatScreen chatScreen, ScrollView uiScrollView, Item item) {
        this.finished = true;
        return 20;
    }

    public void paint(Graphics g, ChatScreen chatScreen, ScrollView uiScrollView, Item item) {
        item.paintItem(g, chatScreen, uiScrollView);
    }
}
