/*
 * Wraps one media Player built from a resource under /sound/ and realized at construction. Each
 * method returns at once when the player could not be created, and each swallows any exception, so
 * sound failures never reach the caller. volumeControl is static, so it holds the control of
 * whichever instance last called setVolume.
 */
package game.puzzle;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

    private Player player;
    private static VolumeControl volumeControl;

    public SoundPlayer(String soundName, String contentType) {
        try {
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/sound/" + soundName),
                    contentType);
            this.player.realize();
        } catch (Exception e) {
        }
    }

    public final void play() {
        try {
            if (this.player == null)
                return;

            // Stopping first lets a sound that is still playing be started again.
            if (this.player.getState() == Player.STARTED) {
                this.player.stop();
            }
            this.player.prefetch();
            this.player.start();
        } catch (Exception e) {
        }
    }

    public final void stop() {
        try {
            if (this.player == null)
                return;
            try {
                // Rewinding first makes the next play start from the beginning. Its failure is
                // caught on its own so that stop still runs.
                this.player.setMediaTime(0L);
            } catch (Exception e) {
            }
            this.player.stop();
        } catch (Exception e) {
        }
    }

    public final void close() {
        try {
            if (this.player == null)
                return;
            this.player.close();
        } catch (Exception e) {
        }
    }

    public final void setLoopCount(int loopCount) {
        try {
            if (this.player == null)
                return;
            this.player.setLoopCount(loopCount);
        } catch (Exception e) {
        }
    }

    public final void setVolume(int level) {
        try {
            if (this.player == null)
                return;
            volumeControl = (VolumeControl) this.player.getControl("VolumeControl");

            // Level 0 stops the sound, and raising the level from a current volume of 0 starts it
            // again. Levels are scaled by 20, so level 5 gives 100, the VolumeControl maximum.
            if (level == 0) {
                this.stop();
            } else if (volumeControl.getLevel() == 0) {
                this.play();
            }

            volumeControl.setLevel(level * 20);
        } catch (Exception e) {
        }
    }
}
