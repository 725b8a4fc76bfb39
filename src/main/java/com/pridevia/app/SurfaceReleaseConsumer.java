/*
 * Receives a CameraX SurfaceRequest result and releases the Surface it was built with, either
 * directly or through AndroidCameraInput.
 */
package com.pridevia.app;

import android.view.Surface;

import androidx.camera.core.SurfaceRequest;

import com.pridevia.app.platform.AndroidCameraInput;

import androidx.core.util.Consumer;

public final class SurfaceReleaseConsumer implements Consumer {
    public final int mode;
    public final Surface surface;

    public SurfaceReleaseConsumer(Surface surface, int mode) {
        this.mode = mode;
        
        this.surface = surface;
    }
    
    @Override
    public final void accept(final Object o) {
        final int mode = this.mode;
        final Surface surface = this.surface;
        // The cast runs before the switch, so a value that is not a SurfaceRequest.Result throws
        // ClassCastException in every mode. Only non-zero modes actually use the result.
        final SurfaceRequest.Result result = (SurfaceRequest.Result)o;
        switch (mode) {
            case 0: {
                surface.release();
                return;
            }
            default: {
                AndroidCameraInput.releaseSurface(surface, result);
                return;
            }
        }
    }
}
