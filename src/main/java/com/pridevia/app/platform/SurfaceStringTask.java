/*
 * Defers either an image replacement or an asynchronous video-thumbnail display on a surface,
 * passing along a source id and a key.
 */
package com.pridevia.app.platform;

public final class SurfaceStringTask implements Runnable {
    public final String key;
    public final int mode;
    public final String sourceId;
    public final AndroidPlatformSurface surface;

    /**
     * The two constructors differ only in parameter order. Surface first gives mode 0 (replace
     * image), and source id first gives mode 1 (show thumbnail), so swapping the first two
     * arguments changes which action runs.
     */
    public SurfaceStringTask(AndroidPlatformSurface surface, String sourceId, String key) {
        this.mode = 0;
        this.surface = surface;
        this.sourceId = sourceId;
        this.key = key;
    }

    public SurfaceStringTask(String sourceId, AndroidPlatformSurface surface, String key) {
        this.mode = 1;
        this.sourceId = sourceId;
        this.surface = surface;
        this.key = key;
    }

    public final void run() {
        switch (this.mode) {
            case 0:
                AndroidPlatformSurface.replaceImageTask(this.surface, this.sourceId, this.key);
                return;
            default:
                AndroidPlatformSurface.showVideoThumbnailAsync(this.surface, this.sourceId, this.key);
                return;
        }
    }
}
