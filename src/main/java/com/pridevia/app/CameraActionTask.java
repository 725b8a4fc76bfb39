/*
 * Runnable that performs one action-camera setting change when it runs. The kind given at
 * construction picks the Main5Activity static method, and value is forwarded to it unchanged.
 */
package com.pridevia.app;

import com.pridevia.app.platform.AndroidActionCamera;

public final class CameraActionTask implements Runnable {
    public final int kind;
    public final AndroidActionCamera camera;
    public final int value;

    public CameraActionTask(int value, int kind, AndroidActionCamera androidActionCamera) {
        this.kind = kind;
        this.camera = androidActionCamera;
        this.value = value;
    }

    @Override
    public final void run() {
        // Kind 0 applies exposure and kind 1 applies white balance; any other kind, such as 2,
        // falls through to exposureChanged.
        switch (this.kind) {
            case 0:
                Main5Activity.applyExposureToCamera(this.camera, this.value);
                break;
            case 1:
                Main5Activity.applyWhiteBalanceToCamera(this.camera, this.value);
                break;
            default:
                Main5Activity.exposureChanged(this.camera, this.value);
                break;
        }
    }
}
