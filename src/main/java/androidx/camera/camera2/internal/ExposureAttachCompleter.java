/*
 * Resolver that forwards the completer, with a stored int and ExposureControl, to
 * ExposureControl.attachExposureCompleter.
 */
package androidx.camera.camera2.internal;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class ExposureAttachCompleter implements CallbackToFutureAdapter.Resolver {

    public final int sequence;

    public final ExposureControl exposureControl;
    public ExposureAttachCompleter(final ExposureControl exposureControl,final int sequence) {
        this.exposureControl = exposureControl;
        this.sequence = sequence;
    }

    @Override
    public final Object attachCompleter(CallbackToFutureAdapter.Completer callbackCompleter) {
        // The int goes first, ahead of the control, in the helper's argument order.
        return ExposureControl.attachExposureCompleter(sequence, exposureControl, callbackCompleter);
    }
}
