/*
 * Plays looping MIDI background music from the /music/ resources, but only while the static
 * musicOn flag is nonzero. play records the requested track, tears down any current player through
 * stop, then creates, prefetches, sets the volume on and starts a new one. stop swallows any
 * failure.
 */
package com.game;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class BgmPlayer
{
    private String[] trackNames = { "bg1.mid", "bg2.mid", "bg3.mid", "bg4.mid", "bg5.mid", "bg6.mid", "bg7.mid" };

    private Player player;
    public static int musicOn = 0;
    public int currentTrack;
    private int volume;

    public BgmPlayer()
    {
        volume = 30;
    }

    /**
     * trackIndex is a 0-based index into trackNames, so valid values are 0 to 6. With musicOn at
     * 0, only currentTrack changes.
     */
    public final void play(int trackIndex)
    {
        System.out.println("音乐ID=" + trackIndex);
        currentTrack = trackIndex;
        if (musicOn != 0)
        {
            stop();
            InputStream midiStream = "".getClass()
                                     .getResourceAsStream("/music/" + trackNames[trackIndex]);

            try
            {
                player = Manager.createPlayer(midiStream, "audio/midi");
                player.realize();
                player.prefetch();
                // A loop count of -1 repeats the track until it is stopped.
                player.setLoopCount(-1);

                VolumeControl volumeControl = (VolumeControl) player
                                              .getControl("VolumeControl");
                volumeControl.setLevel(volume);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                player.start();
            }
            catch (MediaException mediaException)
            {
            }
            catch (Exception exception)
            {
            }
        }
    }

    /**
     * Before the first play, player is null. The exception that follows is swallowed, so calling
     * stop early simply returns.
     */
    public final void stop()
    {
        try
        {
            player.stop();
            player.deallocate();
            player.close();
        }
        catch (Exception exception)
        {
        }
    }
}
