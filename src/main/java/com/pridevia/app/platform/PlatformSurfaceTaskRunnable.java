/*
 * Wraps an AndroidPlatformSurface and a mode so that one surface task can be posted as a Runnable.
 * run passes the surface to the static method the mode selects.
 */
package com.pridevia.app.platform;

/**
 * Runnable for AndroidPlatformSurface: runs one of {@code releasePongBuffers},
 * {@code pauseVideoTask}, {@code removeLayerCleanup}, {@code resumeVideoTask},
 * {@code advanceVideoTask} or {@code stopVideoOnGlThread}, chosen by {@code mode}.
 */
public final class PlatformSurfaceTaskRunnable implements Runnable {

    public final AndroidPlatformSurface surface;
    public final int mode;

    public PlatformSurfaceTaskRunnable(AndroidPlatformSurface surface, int mode) {
        this.mode = mode;
        this.surface = surface;
    }

    @Override
    public void run() {
        // Codes 0 to 4 pick release pong buffers, pause, remove layer cleanup, resume and advance.
        // Any other code, such as 5, stops the video through stopVideoOnGlThread.
        switch (mode) {
            case 0:
                AndroidPlatformSurface.releasePongBuffers(surface);
                return;
            case 1:
                AndroidPlatformSurface.pauseVideoTask(surface);
                return;
            case 2:
                AndroidPlatformSurface.removeLayerCleanup(surface);
                return;
            case 3:
                AndroidPlatformSurface.resumeVideoTask(surface);
                return;
            case 4:
                AndroidPlatformSurface.advanceVideoTask(surface);
                return;
            default:
                AndroidPlatformSurface.stopVideoOnGlThread(surface);
        }
    }
}
