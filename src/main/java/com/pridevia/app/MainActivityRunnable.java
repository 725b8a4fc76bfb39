/*
 * Runnable that calls one of two Main5Activity static methods, chosen by index, with the captured
 * activity and action camera.
 */
package com.pridevia.app;

import com.pridevia.app.platform.AndroidActionCamera;

public final class MainActivityRunnable implements Runnable {
    public final int index;
    public final Main5Activity activity;
    public final AndroidActionCamera platformCamera;

    public MainActivityRunnable(Main5Activity main5Activity, AndroidActionCamera camera, int index) {
        this.index = index;
        this.activity = main5Activity;
        this.platformCamera = camera;
    }

    @Override
    public void run() {
        // Only index 0 updates the zoom display; every other index loads the camera settings.
        switch (this.index) {
            case 0:
                Main5Activity.invokeUpdateZoomDisplayCamera(this.activity, this.platformCamera);
                return;
            default:
                Main5Activity.loadActionCameraSettings(this.activity, this.platformCamera);
                return;
        }
    }
}
