/*
 * Plays one MIDI resource at a time and closes players once they stop or finish. playMidi stops
 * the current player, loads the numbered file, sets its volume and publishes it as the current
 * player before starting it. The shared listener instance also serves as the lock for that static
 * field. playerUpdate closes each stopped or ended player and clears the field only when it still
 * refers to that player.
 */
package unnamed;

import com.belvivik.app.Application;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements PlayerListener {

    private static MidiPlayer instance = new MidiPlayer();
    private static volatile Player player;

    public static void playMidi(int soundId) {
        if (!Application.sound) {
            return;
        }
        if (MidiPlayer.player != null) {
            try {
                MidiPlayer.player.stop();
            } catch (Throwable throwable) {
            }
        }
        // An id of -1 only stops the current sound.
        if (soundId == -1) {
            return;
        }
        Player newPlayer = null;
        try {
            String filename = Integer.toString(soundId);
            newPlayer = Manager.createPlayer(new Object().getClass().getResourceAsStream(new StringBuffer("/sound/").append(filename).append(".mid").toString()), "audio/midi");
            newPlayer.addPlayerListener(MidiPlayer.instance);
            newPlayer.prefetch();
            // Volume setting 1 gives level 60, 2 gives 100, and any other value gives 30.
            int level = 30;
            if (Application.volume == 1) {
                level = 60;
            } else if (Application.volume == 2) {
                level = 100;
            }
            VolumeControl control = (VolumeControl)newPlayer.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(level);
            }
            synchronized (MidiPlayer.instance) {
                MidiPlayer.player = newPlayer;
            }
            newPlayer.start();
        } catch (Throwable exception) {
            Application.logException(exception, 717618770);
            // A player that failed to start releases its audio resources.
            if (newPlayer != null) {
                newPlayer.close();
            }
        }
    }

    @Override
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event.equals("stopped") || event.equals("endOfMedia")) {
            try {
                player.close();
                synchronized (MidiPlayer.instance) {
                    // A player stopped by a later playMidi call must not clear the newer player
                    // already stored.
                    if (player != MidiPlayer.player) {
                        return;
                    }
                    MidiPlayer.player = null;
                }
            } catch (Throwable exception) {
                Application.logException(exception, 778607081);
            }
        }
    }

}
