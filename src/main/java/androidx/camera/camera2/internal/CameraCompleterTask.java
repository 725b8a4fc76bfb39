/*
 * Runnable that, when run, passes the stored camera and completer to one of two static completion
 * helpers on Camera2CameraImpl.
 */
package androidx.camera.camera2.internal;

import androidx.concurrent.futures.CallbackToFutureAdapter;

/* Executor Task Runnables */
public final class CameraCompleterTask implements Runnable {

    public final int mode;
    public final Camera2CameraImpl camera;

    public final CallbackToFutureAdapter.Completer completer;

    /**
     * Mode comes last here: 0 selects completeCameraTask and any other value selects
     * completeCameraFollowUpTask.
     */
    public CameraCompleterTask(final Camera2CameraImpl camera,final CallbackToFutureAdapter.Completer callbackCompleter,final int mode) {
        this.mode = mode;
        this.camera = camera;
        this.completer = callbackCompleter;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                Camera2CameraImpl.completeCameraTask(camera, completer);
                break;
            // Covers every nonzero mode, including negative values.
            default:
                Camera2CameraImpl.completeCameraFollowUpTask(camera, completer);
                break;
        }
    }
}
