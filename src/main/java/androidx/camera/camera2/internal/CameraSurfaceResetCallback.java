/*
 * Serves as both a MeteringRepeatingSession.SurfaceResetCallback and a future Resolver for a
 * single Camera2CameraImpl. Surface resets ignore mode and always go to handleSurfaceReset.
 * attachCompleter uses mode to pick one of three completer-attaching helpers.
 */
package androidx.camera.camera2.internal;

import androidx.concurrent.futures.CallbackToFutureAdapter;

/** Camera Surface Reset Callback **/
/* Wrappers */
public final class CameraSurfaceResetCallback implements CallbackToFutureAdapter.Resolver, MeteringRepeatingSession.SurfaceResetCallback {

    public final int mode;
    public final Camera2CameraImpl camera;
    public CameraSurfaceResetCallback(final Camera2CameraImpl camera,final int mode) {
        this.mode = mode;
        this.camera = camera;
    }

    /**
     * Mode is not consulted here, so every instance handles a reset the same way.
     */
    @Override
    public final void onSurfaceReset() {
        Camera2CameraImpl.handleSurfaceReset(camera);
    }

    @Override
    public final Object attachCompleter(final CallbackToFutureAdapter.Completer callbackCompleter) {
        switch (mode) {
            case 0:
                return Camera2CameraImpl.attachCameraCompleter(camera, callbackCompleter);

            case 1:
                return Camera2CameraImpl.attachCameraCompleterSecondary(camera, callbackCompleter);

            // Modes other than 0 and 1 use the fallback helper.
            default:
                return Camera2CameraImpl.attachCameraCompleterFallback(camera, callbackCompleter);
        }
    }
}
