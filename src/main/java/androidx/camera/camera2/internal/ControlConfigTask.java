/*
 * Runnable bound to one Camera2CameraControlImpl: mode 0 updates its session config synchronously,
 * and any other mode runs a static control task on it.
 */
package androidx.camera.camera2.internal;

public final class ControlConfigTask implements Runnable {

    public final int mode;

    public final Camera2CameraControlImpl control;
    public ControlConfigTask(final Camera2CameraControlImpl control,final int mode) {
        this.mode = mode;
        this.control = control;
    }

    @Override
    public final void run() {
        int i = mode;
        Camera2CameraControlImpl camera2CameraControlImpl = control;
        switch (i) {
            case 0:
                // An instance call made on whatever thread executes this Runnable.
                camera2CameraControlImpl.updateSessionConfigSynchronous();
                break;
            // Every nonzero mode ends here.
            default:
                Camera2CameraControlImpl.runControlTask(camera2CameraControlImpl);
                break;
        }
    }
}
