import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The music player: tracks are MIDI chunks registered with addTrack and played one at a time.
 * Silent while the host's sound setting (soundSetting == 1) is off; every media call may fail quietly.
 */
public class AudioPlayer {
    public static Player current;
    public GameScreen host;
    public byte[][] tracks;
    public boolean enabled = true;

    public AudioPlayer(GameScreen host, int count) {
        this.host = host;
        tracks = new byte[count][];
    }

    /** Registers chunk resId as track slot; the other two values are not used. */
    public void addTrack(int slot, int resId, int loop, int priority) {
        tracks[slot] = ResourceLoader.readChunk(resId);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Plays a track over and over (the channel is always 0). */
    public void playLoop(int channel, int track) {
        start(track, -1);
    }

    /** Plays a track once. */
    public void play(int track) {
        start(track, 1);
    }

    public void stop(int channel) {
        stopCurrent(null);
    }

    public void start(int track, int loops) {
        stopCurrent(null);
        if (!enabled || host.soundSetting == 1) {
            return;
        }
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(tracks[track]), "audio/midi");
            player.setLoopCount(loops);
            player.start();
            current = player;
        } catch (Throwable e) {
        }
    }

    /** Stops the sound playing now (the argument is always null). */
    public static void stopCurrent(Object unused) {
        try {
            if (current != null) {
                current.close();
            }
        } catch (Throwable e) {
        }
        current = null;
    }
}
