/*
 * Runnable that calls one of two static camera routines on the stored Camera2CameraImpl: mode 0
 * runs runCameraTask, and any other mode runs the follow-up.
 */
package androidx.camera.camera2.internal;

/* Camera Task Runnables */
public final class CameraStateTask implements Runnable {

    public final int mode;

    public final Camera2CameraImpl camera;
    /**
     * Mode is fixed at construction, so a given instance always runs the same routine.
     */
    public CameraStateTask(final Camera2CameraImpl camera,final int mode) {
        this.mode = mode;
        this.camera = camera;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                Camera2CameraImpl.runCameraTask(camera);
                break;
            default:
                Camera2CameraImpl.runCameraFollowUpTask(camera);
                break;
        }
    }
}
