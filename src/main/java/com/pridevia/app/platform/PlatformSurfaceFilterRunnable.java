/*
 * Pairs a surface with a BeautyVideoFilter and a mode, and when run calls one static
 * AndroidPlatformSurface method with both.
 */
package com.pridevia.app.platform;

import com.pridevia.app.beauty.BeautyVideoFilter;

/**
 * Runnable for AndroidPlatformSurface and a BeautyVideoFilter: runs either
 * {@code releaseFilterTask} or {@code destroyBeautyFilter}, chosen by {@code mode}.
 */
public final class PlatformSurfaceFilterRunnable implements Runnable {

    public final AndroidPlatformSurface surface;
    public final BeautyVideoFilter filter;
    public final int mode;

    public PlatformSurfaceFilterRunnable(AndroidPlatformSurface surface, BeautyVideoFilter filter, int mode) {
        this.mode = mode;
        this.surface = surface;
        this.filter = filter;
    }

    @Override
    public void run() {
        // Only mode 0 runs releaseFilterTask. Every other value destroys the filter through
        // destroyBeautyFilter, which gets the same surface and filter pair.
        switch (mode) {
            case 0:
                AndroidPlatformSurface.releaseFilterTask(surface, filter);
                return;
            default:
                AndroidPlatformSurface.destroyBeautyFilter(surface, filter);
        }
    }
}
