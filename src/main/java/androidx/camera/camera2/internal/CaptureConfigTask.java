/*
 * Runnable that hands a captured CaptureConfig to one of four static handlers, split across
 * ProcessingCaptureSession$2 and ProcessingCaptureSession$3 and chosen by mode.
 */
package androidx.camera.camera2.internal;

import androidx.camera.core.impl.CaptureConfig;

public final class CaptureConfigTask implements Runnable {

    public final int mode;

    public final CaptureConfig config;

    public CaptureConfigTask(final CaptureConfig captureConfig,final int mode) {
        this.mode = mode;
        this.config = captureConfig;
    }

    @Override
    public final void run() {

        // Modes 0 and 1 go to the $2 handlers, mode 2 goes to processCaptureConfig in $3, and any
        // other value goes to the $3 follow-up.
        switch (mode) {
            case 0:
                ProcessingCaptureSession$2.handleCaptureConfig(config);
                break;

            case 1:
                ProcessingCaptureSession$2.handleCaptureConfigFollowUp(config);
                break;

            case 2:
                ProcessingCaptureSession$3.processCaptureConfig(config);
                break;

            default:
                ProcessingCaptureSession$3.processCaptureConfigFollowUp(config);
                break;
        }
    }
}
