/*
 * Plays one sound resource at a time through a single static Player from the Mobile Media API and
 * wraps device vibration. play builds and realizes the player with a loop count but does not start
 * it; resume then prefetches and starts it when sound is enabled, and stop rewinds, frees and
 * closes it. Media errors are caught and dropped throughout, so a failure just leaves the game
 * silent.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;
    /**
     * Static, so every instance controls the same player.
     */
    private static Player player;

    public final void play(String resource, String contentType, int loopCount) {
        this.startPlayer(this.getClass().getResourceAsStream(resource), contentType, loopCount);
    }

    /**
     * If createPlayer throws, player keeps its previous value; if realize throws, player holds the
     * new, unrealized one.
     */
    private static void startPlayer(InputStream stream, String contentType, int loopCount) {
        try {
            player = Manager.createPlayer(stream, contentType);
            player.realize();
            player.setLoopCount(loopCount);
        } catch (IOException e) {
        } catch (MediaException e) {
        }
    }

    /**
     * Does nothing when the player is already started or none was ever made. The volume is reset
     * to 80 (of 0–100) on every start.
     */
    public final void resume() {
        if (soundEnabled && player != null) {
            try {
                // Checking the state first means a call while playing does not restart the sound.
                if (player.getState() != Player.STARTED) {
                    setVolume(80);
                    if (player.getState() != Player.PREFETCHED) {
                        player.prefetch();
                    }

                    player.start();
                }
            } catch (MediaException e) {
            } catch (IllegalStateException e) {
            }
        }
    }

    public static void stop() {
        try {
            // After close the state is CLOSED, so later calls do nothing.
            if (player != null && player.getState() != Player.CLOSED) {
                player.stop();
                player.setMediaTime(0L);
                player.deallocate();
                player.close();
            }
        } catch (MediaException e) {
        } catch (IllegalStateException e) {
        }

    }

    private static void setVolume(int level) {
        VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
        // A player may offer no volume control, in which case the level is left as it was.
        if (volumeControl != null) {
            volumeControl.setLevel(level);
        }

    }

    public static void vibrate(int duration) {
        if (vibrationEnabled) {
            try {
                // The duration is in milliseconds, as Display.vibrate takes it.
                GameController.display.vibrate(duration);
            } catch (Exception e) {
            }
        }
    }

}
