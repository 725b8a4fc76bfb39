/*
 * Runnable that carries three untyped values and passes them either to a named camera completion
 * or to a capture-callback dispatch on an executor, depending on mode.
 */
package androidx.camera.camera2.internal;

import androidx.camera.core.impl.CameraCaptureCallback;
import androidx.concurrent.futures.CallbackToFutureAdapter;

import java.util.concurrent.Executor;

public final class ControlExecutorTask implements Runnable {

    public final int mode;

    public final Object target;
    /**
     * Despite the field name, mode 0 casts this value to a Completer; only the other branch treats
     * it as an Executor.
     */
    public final Object executor;
    /**
     * A String in mode 0 and a CameraCaptureCallback in every other mode.
     */
    public final Object callback;

    public ControlExecutorTask(Object target, Object executor, Object callback, int mode) {
        this.mode = mode;
        this.target = target;
        this.executor = executor;
        this.callback = callback;
    }

    @Override
    public final void run() {
        int i = mode;
        Object obj = callback;
        Object obj2 = executor;
        Object obj3 = target;
        switch (i) {
            case 0:
                Camera2CameraImpl.completeNamedTask((Camera2CameraImpl) obj3, (CallbackToFutureAdapter.Completer) obj2, (String) obj);
                break;
            // Every mode other than 0 treats target as a Camera2CameraControlImpl.
            default:
                Camera2CameraControlImpl.handleCaptureCallbackOnExecutor((Camera2CameraControlImpl) obj3, (Executor) obj2, (CameraCaptureCallback) obj);
                break;
        }
    }
}
