/*
 * Runnable with no captured object that calls one of two static reset routines on
 * Camera2CameraControlImpl, chosen by mode.
 */
package androidx.camera.camera2.internal;

public final class CameraControlResetTask implements Runnable {

    public final int mode;
    public CameraControlResetTask(final int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                Camera2CameraControlImpl.runResetTask();
                break;
            // Any mode other than 0 runs the fallback reset.
            default:
                Camera2CameraControlImpl.runResetFallbackTask();
                break;
        }
    }
}
