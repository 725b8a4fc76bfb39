/*
 * Carries an AndroidPlatformSurface, a text value and a video, and when run passes them to
 * setActiveVideoTask or playVideoTask.
 */
package com.pridevia.app.platform;

import com.pridevia.core.domain.entity.VideoSource;

/**
 * No mode parameter is taken; the constructor that is called fixes the mode.
 */
public final class VideoSourceTaskRunnable implements Runnable {
    public final String text;
    public final VideoSource.Video video;
    public final int mode;
    public final AndroidPlatformSurface surface;

    // mode 0
    public VideoSourceTaskRunnable(AndroidPlatformSurface surface, String text, VideoSource.Video video) {
        // This constructor takes the surface first and sets mode 0, so run calls
        // setActiveVideoTask.
        this.mode = 0;
        this.surface = surface;
        this.text = text;
        this.video = video;
    }

    // mode 1
    public VideoSourceTaskRunnable(String text, VideoSource.Video video, AndroidPlatformSurface surface) {
        // This constructor takes the surface last and sets mode 1, so run calls playVideoTask.
        // Both constructors store the same three values.
        this.mode = 1;
        this.text = text;
        this.video = video;
        this.surface = surface;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                // Mode 0 records the given video as the surface's active one.
                AndroidPlatformSurface.setActiveVideoTask(surface, text, video);
                break;
            default:
                // Mode 1 is the only other value the constructors can set; it plays the video and
                // receives the same three arguments.
                AndroidPlatformSurface.playVideoTask(surface, text, video);
                break;
        }
    }
}
