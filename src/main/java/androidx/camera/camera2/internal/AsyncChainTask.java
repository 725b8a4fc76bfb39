/*
 * Adapts several capture-pipeline and control objects to both the AsyncFunction and
 * CallbackToFutureAdapter.Resolver interfaces, so one class can serve as a future-chaining step or
 * as a completer-attaching resolver. The integer mode picks which static helper receives the
 * stored target. The target is cast to the type that helper expects, so mode and target must be
 * chosen together at construction.
 */
package androidx.camera.camera2.internal;

import androidx.camera.core.impl.utils.futures.AsyncFunction;
import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.common.util.concurrent.ListenableFuture;

/* Async tasks */
public final class AsyncChainTask implements CallbackToFutureAdapter.Resolver, AsyncFunction {

    /**
     * Selects the branch in both apply and attachCompleter, and each method reads it on its own
     * terms: 0 means a pipeline step in apply but an AE pre-capture completer in attachCompleter.
     */
    public final int mode;

    /**
     * Receiver handed to the selected helper; a type that does not match mode throws
     * ClassCastException when that branch runs.
     */
    public final Object target;

    public AsyncChainTask(final int mode,final Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public ListenableFuture apply(final Object obj) {

        switch (mode) {
            case 0:
                return Camera2CapturePipeline.Pipeline.chainPipelineStep((Camera2CapturePipeline.Pipeline) target, (Boolean) obj);
            default:
                // Every mode other than 0 lands here, so the input is cast to Void and target must
                // be a TorchTask.
                return Camera2CapturePipeline.TorchTask.chainTorchStep((Camera2CapturePipeline.TorchTask) target, (Void) obj);
        }
    }

    @Override
    public Object attachCompleter(final CallbackToFutureAdapter.Completer callbackCompleter) {

        switch (mode) {
            case 0:
                return Camera2CapturePipeline.AePreCaptureTask.attachAePreCaptureCompleter((Camera2CapturePipeline.AePreCaptureTask) target, callbackCompleter);

            case 1:
                return Camera2CapturePipeline.ResultListener.attachResultListenerCompleter((Camera2CapturePipeline.ResultListener) target, callbackCompleter);

            case 2:
                return Camera2CapturePipeline.TorchTask.attachTorchTaskCompleter((Camera2CapturePipeline.TorchTask) target, callbackCompleter);

            case 3:
                return FocusMeteringControl.attachFocusMeteringControlCompleter((FocusMeteringControl) target, callbackCompleter);

            default:
                // Any mode outside 0 to 3 falls through to the camera control completer, with
                // target cast to Camera2CameraControlImpl.
                return Camera2CameraControlImpl.attachControlCompleter((Camera2CameraControlImpl) target, callbackCompleter);
        }
    }
}
