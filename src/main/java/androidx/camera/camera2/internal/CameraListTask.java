/*
 * Runnable that, when run on an executor, passes a captured camera and list to one of two static
 * list handlers on Camera2CameraImpl, chosen by mode.
 */
package androidx.camera.camera2.internal;

import java.util.ArrayList;
import java.util.List;

public final class CameraListTask implements Runnable {

    public final int mode;

    public final Camera2CameraImpl camera;

    public final List list;

    /**
     * Keeps a reference to the caller's ArrayList, not a copy, so any change the caller makes
     * before run executes is seen by the handler.
     */
    public CameraListTask(final Camera2CameraImpl camera,final ArrayList arrayList,final int mode) {
        this.mode = mode;
        this.camera = camera;
        this.list = arrayList;
    }

    @Override
    public final void run() {
        int i = mode;
        List list = this.list;
        Camera2CameraImpl camera2CameraImpl = camera;
        switch (i) {
            case 0:
                Camera2CameraImpl.processList(camera2CameraImpl, list);
                break;

            // Every mode other than 0 goes to the follow-up handler.
            default:
                Camera2CameraImpl.processListFollowUp(camera2CameraImpl, list);
                break;
        }
    }
}
