/*
 * Wraps one MIDI Player loaded from the jar's resources, with track and loops recording the last
 * request. play either resumes the kept player for the same track and loops, or releases it
 * through stop(true) and builds a new one. stop(false) pauses and keeps the player for that
 * resume. A failed load leaves player null, so the next play tries again.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Player;

/**
 * The music player held by GameCanvas. Track n is the resource /music/n.mid; loops -1 repeats it
 * for ever. selection and cursor keep the last track asked for, even while muted.
 */
public final class SaveData {
    public boolean muted;
    public int track = -1;
    public int loops = -1;
    private Player player;
    private boolean playing;

    /** Mutes (true) or unmutes; muting does not stop a track already playing. */
    public final void setMuted(boolean muted) {
        this.muted = muted;
    }

    /** True from a play until the next stop, whether or not the device can sound it. */
    public final boolean isPlaying() {
        return playing;
    }

    /**
     * Plays track with loops. The paused player of the same track goes on where it stopped; track -1
     * only stops.
     */
    public final void play(int track, int loops) {
        // Resuming needs the player kept by stop(false). After stop(true) or a failed load, player
        // is null and the track is rebuilt from its start.
        if (player != null && track == this.track && loops == this.loops) {
            if (!muted) {
                playing = true;
                try {
                    player.start();
                } catch (Exception e) {
                }
            }
            return;
        }
        stop(true);
        this.track = track;
        this.loops = loops;
        // track and loops are recorded even while muted, so the same request made later, with no
        // player, loads the track afresh.
        if (muted || track < 0) {
            return;
        }
        playing = true;
        try {
            InputStream in = getClass().getResourceAsStream("/music/" + track + ".mid");
            player = javax.microedition.media.Manager.createPlayer(in, "audio/midi");
            // Player.setLoopCount takes -1 for endless play and rejects 0, so a request of 0 is
            // played once.
            player.setLoopCount(loops == 0 ? 1 : loops);
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    /** Stops the music; release also drops the player, so the next play starts from the beginning. */
    public final void stop(boolean release) {
        playing = false;
        if (player == null) {
            return;
        }
        try {
            player.stop();
            if (release) {
                player.close();
            }
        } catch (Exception e) {
        }
        if (release) {
            player = null;
        }
    }
}
