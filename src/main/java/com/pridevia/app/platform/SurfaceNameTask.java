/*
 * Runs one of two actions that take only a surface and a name. Mode 0 stops the action camera
 * preview through AndroidPlatformSurface$init$1; any other mode shows a toast with that name.
 */
package com.pridevia.app.platform;

public final class SurfaceNameTask implements Runnable {
    public final int mode;
    public final String name;
    public final AndroidPlatformSurface surface;

    public SurfaceNameTask(AndroidPlatformSurface surface, String name, int mode) {
        this.mode = mode;
        this.surface = surface;
        this.name = name;
    }

    public final void run() {
        switch (this.mode) {
            case 0:
                AndroidPlatformSurface$init$1.stopActionCameraPreview(this.surface, this.name);
                return;
            default:
                AndroidPlatformSurface.showToast(this.surface, this.name);
                return;
        }
    }
}
