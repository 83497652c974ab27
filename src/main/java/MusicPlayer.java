/*
 * Plays one of three bundled MIDI tracks through a single shared static Player. play remembers the
 * requested track and loop flag even while playback is disabled, then releases any current player
 * before it builds, prepares and starts a new one at the stored volume. stop releases the player
 * and clears the playing flag; errors in either are printed and swallowed.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer
{
    public static boolean enabled = true;
    public static Player player = null;
    private static String[] trackNames = new String[]{"0.mid", "1.mid", "2.mid"};
    /**
     * -1 until play is given an index in range; it is updated even when enabled is false.
     */
    static int currentTrack = -1;
    static boolean looping = false;
    public static int volume = 40;
    static boolean playing = false;

    /**
     * A null player is ignored; otherwise it is stopped, deallocated and closed, in that order.
     */
    private static void stopAndClose(Player player) throws Exception
    {
        if(player == null)
        {
            return;
        }

        player.stop();
        player.deallocate();
        player.close();
    }

    public static void play(int trackIndex, boolean loop)
    {
        // An out-of-range index changes nothing, and any current track keeps playing.
        if (trackIndex >= 0 && trackIndex < trackNames.length)
        {
            currentTrack = trackIndex;
            looping = loop;

            if (!enabled)
            {
                return;
            }

            try
            {
                // The old player is released first, so at most one player holds the device.
                stopAndClose(player);
                player = null;
                player = Manager.createPlayer("a".getClass().getResourceAsStream("/" + trackNames[trackIndex]), "audio/midi");
                player.realize();
                player.prefetch();

                if (loop)
                {
                    // A loop count of -1 repeats without end; otherwise the track plays once.
                    player.setLoopCount(-1);
                }

                ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
                player.start();
                playing = true;
            }
            catch (Exception exception)
            {
                // The failure is only printed, so the caller gets no signal and playing keeps its
                // earlier value.
                exception.printStackTrace();
            }
        }
    }

    public static void stop()
    {
        try
        {
            stopAndClose(player);
            playing = false;
            // The reference is cleared so that the next play or stop finds nothing to release.
            player = null;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }
}
