/*
 * Resolver that forwards the completer to TorchControl.attachTorchCompleter along with a stored
 * control and enabled flag.
 */
package androidx.camera.camera2.internal;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class TorchCompleter implements CallbackToFutureAdapter.Resolver {

    public final boolean enabled;

    public final TorchControl control;
    public TorchCompleter(final TorchControl control,boolean enabled) {
        this.control = control;
        this.enabled = enabled;
    }

    @Override
    public final Object attachCompleter(CallbackToFutureAdapter.Completer callbackCompleter) {
        // The flag is passed last, after the completer.
        return TorchControl.attachTorchCompleter(control, callbackCompleter, enabled);
    }
}
