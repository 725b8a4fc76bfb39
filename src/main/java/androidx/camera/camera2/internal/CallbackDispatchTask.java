/*
 * Wraps a deferred call into camera control, camera or focus-metering helpers as a Runnable, so
 * the call can be posted to an executor and run later with two objects captured now. Mode selects
 * the helper, and first and second are cast at run time to the types that helper needs. The two
 * constructors fill the fields in different orders, so the argument order a caller uses must match
 * the branch it targets.
 */
package androidx.camera.camera2.internal;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.TotalCaptureResult;
import android.view.Surface;

import androidx.camera.core.impl.CameraCaptureCallback;
import androidx.camera.core.impl.CameraCaptureFailure;
import androidx.camera.core.impl.CameraCaptureResult;
import androidx.camera.core.impl.SessionConfig;
import androidx.concurrent.futures.CallbackToFutureAdapter;

/* Runnables */
public final class CallbackDispatchTask implements Runnable {

    public final int mode;

    public final Object first;

    public final Object second;

    /**
     * Fixes mode at 7 and stores the control as first and the callback as second, the order case 7
     * reads them in.
     */
    public CallbackDispatchTask(final Camera2CameraControlImpl first, final CameraCaptureCallback cameraCaptureCallback) {
        this.mode = 7;
        this.first = first;
        this.second = cameraCaptureCallback;
    }

    /**
     * Stores obj in second and obj2 in first. The first argument therefore becomes the
     * receiver-like object each branch casts (callback, session callback, camera, listener,
     * surface or control), and the last argument becomes the payload. Example: new
     * CallbackDispatchTask(callback, 0, failure) ends in notifyCaptureFailed(callback, failure).
     */
    public CallbackDispatchTask(final Object obj,final int mode,final Object obj2) {
        this.mode = mode;
        this.second = obj;
        this.first = obj2;
    }

    @Override
    public final void run() {
        int i = mode;
        Object obj = first;
        Object obj2 = second;

        switch (i) {
            case 0:
                Camera2CameraControlImpl.CameraCaptureCallbackSet.notifyCaptureFailed((CameraCaptureCallback) obj2, (CameraCaptureFailure) obj);
                break;

            case 1:
                Camera2CameraControlImpl.CameraCaptureCallbackSet.notifyCaptureCompleted((CameraCaptureCallback) obj2, (CameraCaptureResult) obj);
                break;

            case 2:
                Camera2CameraControlImpl.CameraControlSessionCallback.handleTotalCaptureResult((Camera2CameraControlImpl.CameraControlSessionCallback) obj2, (TotalCaptureResult) obj);
                break;

            case 3:
                Camera2CameraImpl.handleCameraName((Camera2CameraImpl) obj2, (String) obj);
                break;

            case 4:
                Camera2CameraImpl.notifySessionError((SessionConfig.ErrorListener) obj2, (SessionConfig) obj);
                break;

            case 5:
                Camera2CameraImpl.handleSurfaceTexture((Surface) obj2, (SurfaceTexture) obj);
                break;

            case 6:
                FocusMeteringControl.completeFocusMeteringTask((FocusMeteringControl) obj2, (CallbackToFutureAdapter.Completer) obj);
                break;

            // Reads first as the control and second as the callback, which matches the
            // two-argument constructor rather than the three-argument one.
            case 7:
                Camera2CameraControlImpl.handleCaptureCallback((Camera2CameraControlImpl) obj, (CameraCaptureCallback) obj2);
                break;

            // Any mode other than 0 to 7 ends here, casting the constructor's first argument to
            // Camera2CameraControlImpl and its last argument to a Completer.
            default:
                Camera2CameraControlImpl.completeControlTask((Camera2CameraControlImpl) obj2, (CallbackToFutureAdapter.Completer) obj);
                break;
        }
    }
}
