/*
 * Supplies one pre-made Surface to a CameraX Preview, so preview frames are drawn onto that
 * surface instead of one CameraX would create itself. When CameraX requests a surface, the fixed
 * surface is handed over together with the activity's main-thread executor.
 */
package com.pridevia.app;

import android.view.Surface;

import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceRequest;

import java.util.concurrent.Executor;

public final class CameraSurfaceProvider implements Preview.SurfaceProvider {
    public final PhoneCameraActivity activity;
    public final Surface surface;

    public CameraSurfaceProvider(PhoneCameraActivity phoneCameraActivity, Surface surface) {
        this.activity = phoneCameraActivity;
        this.surface = surface;
    }

    @Override
    public final void onSurfaceRequested(SurfaceRequest surfaceRequest) {
        PhoneCameraActivity phoneCameraActivity = this.activity;
        phoneCameraActivity.getClass();
        // The result consumer is invoked on the main thread through this executor.
        Executor executor = androidx.core.content.ContextCompat.getMainExecutor(phoneCameraActivity);
        SurfaceResultConsumer resultConsumer = new SurfaceResultConsumer();
        // The same surface is provided on every request, so repeated requests all target it.
        surfaceRequest.provideSurface(this.surface, executor, resultConsumer);
    }
}
