package unnamed;

import com.belvivik.app.Application;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Jiggles the whole view with a sawtooth offset whose amplitude fades linearly to zero over
 * duration.
 */
public final class ShakeEffect extends Effect {
    public int duration;
    public int amplitudeX;
    public int amplitudeY;

    public long startTime;

    private int offsetX;
    private int offsetY;

    public ShakeEffect(int dur, int ax, int ay) {
        // Kind 0 makes it the view's transition.
        super(0);
        this.duration = dur;
        this.amplitudeX = ax;
        this.amplitudeY = ay;
    }

    public final Effect copy() {
        return new ShakeEffect(this.duration, this.amplitudeX, this.amplitudeY);
    }

    public final void update(long time, ChatScreen cs, ScrollView sv) {
        this.startTime = time;
        if (Application.vibration) {
            // Vibration runs for half the shake time.
            Display.getDisplay(Application.instance).vibrate(duration / 2);
        }
    }

    public final int tick(long time, ChatScreen cs, ScrollView sv) {
        int elapsed;
        // The offset is still computed on the final tick, and at elapsed == duration the
        // amplitude is zero.
        if ((elapsed = (int) (time - startTime)) >= duration) finished = true;
        int duration = this.duration;

        // amplitude fades out over the duration
        int scale = Application.scaleGraphicsSetting ? 2 : 1;
        // For example duration 400, elapsed 100, ax 8, no scaling: amplitude is 300 * 8 / 400 = 6.
        int amplitudeX = ((this.duration - elapsed) * scale * this.amplitudeX / duration);
        int amplitudeY = ((this.duration - elapsed) * scale * this.amplitudeY / duration);
        // Sawtooth periods of 40 and 50 ms on the two axes, so the motion does not repeat along
        // one line.
        int ox = (elapsed % 40) - 20;
        int oy = (elapsed % 50) - 25;
        offsetX = ox * amplitudeX / 40;
        offsetY = oy * amplitudeY / 50;
        return 20;
    }

    public final void paint(Graphics g, ChatScreen cs, ScrollView sv) {
        // The translate is undone after painting so later drawing is not offset.
        g.translate(offsetX, offsetY);
        if (sv.overlay != null)
            sv.overlay.paint(g, cs, sv);
        else {
            sv.paintTiles(g, cs);
            sv.paintCursors(g, cs);
        }
        g.translate(-offsetX, -offsetY);
    }
}
