import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's tunes one at a time through javax.microedition.media. Where the device has no
 * sound, play does nothing and the game goes on.
 */
public final class SoundPlayer {
    private byte[][] data = new byte[8][];
    private String[] types = new String[8];
    private int count;
    private Player player;
    /** The id of the tune asked for last, -1 once stopped. */
    public int playing = -1;

    // the id is the tune's place in the order of loading
    public int load(final String resource) {
        data[count] = ResourceLoader.readBytes(resource);
        types[count] = resource.endsWith(".wav") ? "audio/x-wav" : "audio/midi";
        return count++;
    }

    // loops 0 repeats until stop, any other count plays that many times; a player that fails to
    // start stays until stop closes it
    public void play(final int id, final int loops) {
        stop();
        playing = id;
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data[id]), types[id]);
            player.setLoopCount((loops == 0) ? -1 : loops);
            player.start();
        }
        catch (Throwable ex) {}
    }

    public void stop() {
        if (player != null) {
            try {
                player.close();
            }
            catch (Throwable ex) {}
            player = null;
        }
        playing = -1;
    }
}
