/*
 * Runnable that performs one deferred action on a single captured object. Mode selects among seven
 * branches covering capture callbacks, scheduled reopens, pipeline tasks, session sets, deferrable
 * surfaces and synchronized sessions. Target is cast to the type the chosen branch needs.
 */
package androidx.camera.camera2.internal;

import androidx.camera.core.impl.CameraCaptureCallback;
import androidx.camera.core.impl.DeferrableSurface;

import java.util.LinkedHashSet;

public final class CleanupDispatchTask implements Runnable {

    public final int mode;

    public final Object target;

    /**
     * Mode comes first here, unlike most other tasks in this package; target's runtime type must
     * match the branch or run throws ClassCastException.
     */
    public CleanupDispatchTask(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        int i = mode;
        Object obj = target;

        switch (i) {
            case 0:
                Camera2CameraControlImpl.CameraCaptureCallbackSet.notifyCaptureCancelled((CameraCaptureCallback) obj);
                break;

            case 1:
                Camera2CameraImpl.StateCallback.ScheduledReopen.runScheduledReopen((Camera2CameraImpl.StateCallback.ScheduledReopen) obj);
                break;

            // Mode 2 calls postCapture directly on the task instead of going through a static
            // helper.
            case 2:
                ((Camera2CapturePipeline.PipelineTask) obj).postCapture();
                break;

            case 3:
                CaptureSessionRepository$1.handleSessionSet((LinkedHashSet) obj);
                break;

            case 4:
                ProcessingCaptureSession.handleDeferrableSurface((DeferrableSurface) obj);
                break;

            case 5:
                SynchronizedCaptureSessionBaseImpl.runBaseSessionTask((SynchronizedCaptureSessionBaseImpl) obj);
                break;

            // Any mode above 5, or a negative mode, treats target as a
            // SynchronizedCaptureSessionImpl.
            default:
                SynchronizedCaptureSessionImpl.runSessionImplTask((SynchronizedCaptureSessionImpl) obj);
                break;
        }
    }
}
