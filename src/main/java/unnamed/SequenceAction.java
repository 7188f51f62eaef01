/*
 * Runs child actions one at a time, handing each the same time, screen, view and item. start
 * begins the current child. tick forwards to it and, when it finishes, begins the next one in that
 * same tick, and paint draws only the current child. An empty array finishes at start.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Runs multiple actions in sequence.
 */
public final class SequenceAction extends Action {
    private Action[] steps;
    private int index;

    public SequenceAction(Action[] actions) {
        this.steps = actions;
    }

    public final Action copy() {
        Action[] array = new Action[this.steps.length];

        for (int i = 0; i < array.length; ++i) {
            // Each child is copied through its own copy, so the new sequence shares no running
            // state and starts from the first step.
            array[i] = this.steps[i].copy();
        }

        return new SequenceAction(array);
    }

    public final void start(long time, ChatScreen chatScreen, ScrollView uiScrollView, Item item) {
        if (this.index >= this.steps.length) {
            finished = true;
        } else {
            this.steps[this.index].begin(time, chatScreen, uiScrollView, item);
        }
    }

    public final int tick(long time, ChatScreen chatScreen, ScrollView uiScrollView, Item item) {
        if (this.index >= this.steps.length) {
            this.finished = true;
            return 20;
        } else {
            int tick;
            tick = this.steps[this.index].tick(time, chatScreen, uiScrollView, item);
            if (this.steps[this.index].finished) {
                ++this.index;
                if (this.index >= this.steps.length) {
                    this.finished = true;
                } else {
                    this.steps[this.index].begin(time, chatScreen, uiScrollView, item);
                }
            }

            // The delay reported is the child's, even on the tick where the sequence moves on.
            return tick;
        }
    }

    public final void paint(Graphics g, ChatScreen chatScreen, ScrollView uiScrollView, Item item) {
        if (this.index >= this.steps.length) {
            ;
        } else {
            this.steps[this.index].paint(g, chatScreen, uiScrollView, item);
        }
    }
}
