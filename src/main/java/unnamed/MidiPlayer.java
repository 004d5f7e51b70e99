/*
 * Wraps one looping MIDI Player built from a resource. It is realized and prefetched up front so
 * play can start at once; stop rewinds to the beginning, and close releases the player.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
    private Player player;

    public MidiPlayer(String resourcePath, int offset) {
        super();
        try {
            // If creation fails, player stays null; play and stop then throw a
            // NullPointerException inside their try blocks and do nothing.
            this.player = Manager.createPlayer("0".getClass().getResourceAsStream(resourcePath), "audio/midi");
            this.player.realize();
            // A loop count of -1 repeats indefinitely.
            this.player.setLoopCount(-1);
            this.player.prefetch();
        }
        catch(Exception e) {
        }
    }

    public final void play() {
        try {
            this.player.start();
        }
        catch(Exception e) {
        }
    }

    public final void stop() {
        try {
            if(this.player.getState() == Player.STARTED) {
                this.player.stop();
            }

            // Rewinds even when the player was not started, so the next play always begins from
            // the start.
            this.player.setMediaTime(0);
        }
        catch(Exception e) {
        }
    }

    public final void setVolume(int level) {
        if(this.player != null) {
            VolumeControl volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
            // VolumeControl levels run from 0 to 100.
            volumeControl.setLevel(level);
        }
    }

    public final void close() {
        try {
            if(this.player.getState() == Player.STARTED) {
                this.player.stop();
            }

            this.player.deallocate();
            this.player.close();
            this.player = null;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
