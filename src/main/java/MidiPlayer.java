/*
 * Plays one MIDI track at a time, named by the inherited soundNames, keeping the active Player in
 * a static field so each request first stops and closes the previous one.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer implements Layout {
    static Player player=null;

    // Stops and releases any current track, then plays the given sound once; all failures are ignored.
    final void playTrack(int trackIndex) {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception err) {}
            try {
                player.close();
            } catch (Exception err) {}
        }
        // Cleared even if stop or close failed, so a failed create leaves no stale player.
        player=null;
        System.gc();
        final String audioType="audio/midi";
        InputStream trackStream=null;
        try {
            // Index 2 yields /audio/wrong.mid; an out-of-range index is caught, leaving the stream
            // null.
            trackStream=getClass().getResourceAsStream("/audio/"+soundNames[trackIndex]+".mid");
        } catch (Exception err) {}
        try {
            player=Manager.createPlayer(trackStream, audioType);
        } catch (Exception err) {
            try {
                trackStream.close();
            } catch (Exception closeErr) {}
        }
        // If creation failed, player is null here, so these calls throw, are swallowed, and
        // nothing plays.
        try {
            player.setMediaTime(0);
        } catch (Exception err) {}
        try {
            player.setLoopCount(1);
        } catch (Exception err) {}
        try {
            player.start();
        } catch (Exception e) {}
    }
}
