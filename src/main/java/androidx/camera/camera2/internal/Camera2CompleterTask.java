/*
 * Resolver that hands the completer to one of two static helpers, together with a target and an
 * extra argument captured at construction; mode decides which helper is used.
 */
package androidx.camera.camera2.internal;

import androidx.camera.core.impl.CaptureConfig;
import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class Camera2CompleterTask implements CallbackToFutureAdapter.Resolver {

    public final int mode;

    public final Object target;
    public final Object argument;

    /**
     * Argument order is target, then mode, then argument, and both objects must match the types
     * cast in the chosen branch.
     */
    public Camera2CompleterTask(Object target, int mode, Object argument) {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final Object attachCompleter(CallbackToFutureAdapter.Completer callbackCompleter) {
        int i = mode;
        Object obj = argument;
        Object obj2 = target;
        switch (i) {
            case 0:
                return Camera2CameraImpl.attachNamedCompleter((Camera2CameraImpl) obj2, callbackCompleter, (String) obj);
            // Every mode except 0 treats target as a Pipeline and argument as a
            // CaptureConfig.Builder, and passes the builder ahead of the completer.
            default:
                return Camera2CapturePipeline.Pipeline.attachCaptureConfigCompleter((Camera2CapturePipeline.Pipeline) obj2, (CaptureConfig.Builder) obj, callbackCompleter);
        }
    }
}
