/*
 * Runnable that carries a camera and three untyped values and forwards them to one of four static
 * Camera2CameraImpl methods when run. In modes 0 to 2 the values are a String, a SessionConfig and
 * a UseCaseConfig. In any other mode they are a CaptureSession, a DeferrableSurface and a
 * Runnable. Each handler receives them in the first, second, third order the constructor takes.
 */
package androidx.camera.camera2.internal;

import androidx.camera.core.impl.DeferrableSurface;
import androidx.camera.core.impl.SessionConfig;
import androidx.camera.core.impl.UseCaseConfig;

public final class CameraSessionTask implements Runnable {

    public final int mode;

    public final Camera2CameraImpl camera;

    /**
     * Left untyped so one class can carry either argument set; a mismatch with mode throws
     * ClassCastException in run.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    public CameraSessionTask(final Camera2CameraImpl camera,final Object first,final Object second,final Object third,final int mode) {
        this.mode = mode;
        this.camera = camera;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        int i = mode;
        Camera2CameraImpl camera2CameraImpl = camera;
        Object obj = third;
        Object obj2 = second;
        Object obj3 = first;

        // Modes 0, 1 and 2 share the same argument types and differ only in which config method is
        // called.
        switch (i) {
            case 0:
                Camera2CameraImpl.applyUseCaseConfig(camera2CameraImpl, (String) obj3, (SessionConfig) obj2, (UseCaseConfig) obj);
                break;

            case 1:
                Camera2CameraImpl.updateUseCaseConfig(camera2CameraImpl, (String) obj3, (SessionConfig) obj2, (UseCaseConfig) obj);
                break;

            case 2:
                Camera2CameraImpl.resetUseCaseConfig(camera2CameraImpl, (String) obj3, (SessionConfig) obj2, (UseCaseConfig) obj);
                break;

            // Any mode above 2, or a negative mode, treats the three values as session, surface
            // and a Runnable.
            default:
                Camera2CameraImpl.handleSessionSurface(camera2CameraImpl, (CaptureSession) obj3, (DeferrableSurface) obj2, (Runnable) obj);
                break;
        }
    }
}
