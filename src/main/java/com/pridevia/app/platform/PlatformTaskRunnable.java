/*
 * Stores an untyped target and argument with a mode code. When run, it casts them to the types
 * that the mode's static handler needs and calls it. One runnable class thus covers media player
 * surface setup, preview start, video playback, beauty settings, the audio read loop, accepting a
 * remote client and the WebSocket receiver. The casts happen only at run time, so a wrong pairing
 * fails when the task executes, not when it is built.
 */
package com.pridevia.app.platform;

import android.media.AudioRecord;
import android.view.Surface;

import com.pridevia.app.beauty.BeautyConfig;
import com.pridevia.core.domain.entity.VideoSource;

import java.net.Socket;

/**
 * Runnable that calls one of eight static handlers on AndroidMediaPlayer,
 * AndroidPlatformSurface, AudioLevelMonitor, RemoteSourceServer or
 * WebSocketTransmitter, chosen by {@code mode}, with the stored target and argument.
 */
public final class PlatformTaskRunnable implements Runnable {

    /**
     * For modes 4 and 7 the target is the handler's first parameter: a BeautyConfig for mode 4 and
     * a Socket for mode 7. It is not the object whose class owns the handler.
     */
    public final Object target;
    /**
     * In mode 0 the argument is passed on uncast as an Object.
     */
    public final Object argument;
    public final int mode;

    public PlatformTaskRunnable(Object target, int mode, Object argument) {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public void run() {
        // Example: mode 6 with a RemoteSourceServer target and a Socket argument calls
        // handleAcceptedClient. Any code above 6, or a negative code, reaches the WebSocket
        // receiver branch, which casts the target to Socket.
        switch (mode) {
            case 0:
                AndroidMediaPlayer.setSurfaceObject((AndroidMediaPlayer) target, argument);
                return;
            case 1:
                AndroidMediaPlayer.setVideoSurface((AndroidMediaPlayer) target, (Surface) argument);
                return;
            case 2:
                AndroidPlatformSurface.startPreviewOnVideoCore((AndroidPlatformSurface) target, argument);
                return;
            case 3:
                AndroidPlatformSurface.playSelectedVideo((AndroidPlatformSurface) target, (VideoSource.Video) argument);
                return;
            case 4:
                AndroidPlatformSurface.applyBeautyConfig((BeautyConfig) target, (AndroidPlatformSurface) argument);
                return;
            case 5:
                AudioLevelMonitor.runReadLoop((AudioLevelMonitor) target, (AudioRecord) argument);
                return;
            case 6:
                RemoteSourceServer.handleAcceptedClient((RemoteSourceServer) target, (Socket) argument);
                return;
            default:
                WebSocketTransmitter.runReceiver((Socket) target, (WebSocketTransmitter) argument);
        }
    }
}
