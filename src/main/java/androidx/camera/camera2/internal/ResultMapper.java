/*
 * Function that maps a capture-pipeline result with one of three static mappers chosen by mode; it
 * holds no state besides mode.
 */
package androidx.camera.camera2.internal;

import android.hardware.camera2.TotalCaptureResult;

import androidx.arch.core.util.Function;

import java.util.List;

public final class ResultMapper implements Function {

    public final int mode;
    public ResultMapper(final int mode) {
        this.mode = mode;
    }

    /**
     * The input is cast by mode: Void for 0, List for 1, and TotalCaptureResult for any other
     * value, so an input of the wrong type throws ClassCastException.
     */
    @Override
    public final Object apply(final Object arg) {
        switch (mode) {
            case 0:
                return Camera2CapturePipeline.AePreCaptureTask.mapAePreCaptureResult((Void) arg);
            case 1:
                return Camera2CapturePipeline$Pipeline$1.mapCaptureResults((List) arg);
            default:
                return Camera2CapturePipeline.TorchTask.mapTorchResult((TotalCaptureResult) arg);
        }
    }
}
