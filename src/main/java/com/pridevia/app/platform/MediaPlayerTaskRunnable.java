package com.pridevia.app.platform;

/**
 * Runnable for AndroidMediaPlayer: runs either {@code clearSurface} or
 * {@code releasePlayer}, chosen by {@code mode}.
 */
public final class MediaPlayerTaskRunnable implements Runnable {

    public final AndroidMediaPlayer player;
    public final int mode;

    public MediaPlayerTaskRunnable(AndroidMediaPlayer player, int mode) {
        this.mode = mode;
        this.player = player;
    }

    @Override
    public void run() {
        // Only mode 0 clears the surface. Every other value releases the player.
        switch (mode) {
            case 0:
                AndroidMediaPlayer.clearSurface(player);
                return;
            default:
                AndroidMediaPlayer.releasePlayer(player);
        }
    }
}
