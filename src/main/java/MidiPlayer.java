/*
 * Plays one MIDI resource at a time through the MIDP media API, building each player from
 * ResourceLoader bytes at volume level 50. play closes whatever is playing before it starts the
 * new one. setEnabled(false) closes the player and blocks later play calls until sound is enabled
 * again. Every failure while creating or closing a player is swallowed.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements PlayerListener {

    private Player   player;
    private boolean  soundOn = true;
    private boolean  playing;

    public final void setEnabled(boolean on) {
        soundOn = on;
        if (!soundOn) {
            restart();
        }
    }

    public final void play(int resId, int loops) {
        if (!soundOn || resId == -1) {
            return;
        }
        pause();
        playing = true;
        startPlayer(resId, loops);
    }

    public final void resume() {
        if (player == null || playing) {
            return;
        }
        closePlayer();
    }

    public final void pause() {
        if (player != null && playing) {
            closePlayer();
        }
        playing = false;
    }

    /**
     * Ends with no player open either way: pause closes a player that is playing, and resume
     * closes one that was left open without playing.
     */
    public final void restart() {
        pause();
        resume();
    }

    public final void playerUpdate(Player player, String event, Object data) {
    }

    private void startPlayer(int resId, int loops) {
        try {
            player = Manager.createPlayer(
                new ByteArrayInputStream(ResourceLoader.getBytes(resId)),
                "audio/midi"
            );
            player.addPlayerListener(this);
            player.prefetch();

            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(50);
            }

            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
        }
    }

    private void closePlayer() {
        try {
            player.close();
        } catch (Exception e) {
        }
        player = null;
    }
}
