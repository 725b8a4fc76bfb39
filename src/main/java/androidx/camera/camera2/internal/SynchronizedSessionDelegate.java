/*
 * Lets one SynchronizedCaptureSessionImpl satisfy three workaround callback interfaces at once,
 * sending each callback to a static method on SynchronizedCaptureSessionImpl. The three run
 * overloads differ only in their parameters. One takes a request and capture callback for a single
 * repeating request. One takes a device, configuration and surface list to open a session. One
 * takes a session for the configured notice.
 */
package androidx.camera.camera2.internal;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;

import androidx.camera.camera2.internal.compat.params.SessionConfigurationCompat;
import androidx.camera.camera2.internal.compat.workaround.ForceCloseCaptureSession;
import androidx.camera.camera2.internal.compat.workaround.WaitForRepeatingRequestStart;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

/** Implementation of OpenCaptureSession, OnConfigured and SingleRepeatingRequest **/
public final class SynchronizedSessionDelegate implements WaitForRepeatingRequestStart.OpenCaptureSession,
        ForceCloseCaptureSession.OnConfigured, WaitForRepeatingRequestStart.SingleRepeatingRequest {

    public final SynchronizedCaptureSessionImpl sessionImpl;

    public SynchronizedSessionDelegate(final SynchronizedCaptureSessionImpl sessionImpl) {
        this.sessionImpl = sessionImpl;
    }

    /**
     * Returns the int from runSingleRepeatingRequest unchanged.
     */
    @Override
    public final int run(final CaptureRequest captureRequest,final CameraCaptureSession.CaptureCallback captureCallback) {
        return SynchronizedCaptureSessionImpl.runSingleRepeatingRequest(sessionImpl, captureRequest, captureCallback);
    }

    /**
     * Returns the helper's future directly, so success or failure of the open is whatever that
     * future reports.
     */
    @Override
    public final ListenableFuture run(final CameraDevice cameraDevice,final SessionConfigurationCompat sessionConfig,final List deferrableSurfaces) {
        return SynchronizedCaptureSessionImpl.openCaptureSessionTask(sessionImpl, cameraDevice, sessionConfig, deferrableSurfaces);
    }

    /**
     * Passes the configured session through together with the wrapped implementation.
     */
    @Override
    public final void run(final SynchronizedCaptureSession synchronizedCapture) {
        SynchronizedCaptureSessionImpl.handleSessionConfigured(sessionImpl, synchronizedCapture);
    }
}
