/*
 * Resolver that passes a stored timeout, FocusMeteringControl and FocusMeteringAction, plus the
 * completer, to FocusMeteringControl.attachFocusMeteringCompleter.
 */
package androidx.camera.camera2.internal;

import androidx.camera.core.FocusMeteringAction;
import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class FocusMeteringCompleter implements CallbackToFutureAdapter.Resolver {

    public final long timeout;

    public final FocusMeteringControl control;

    public final FocusMeteringAction action;
    /**
     * Takes the timeout last, although the helper receives it first.
     */
    public FocusMeteringCompleter(final FocusMeteringControl control, FocusMeteringAction focusMeteringAction, final long timeout) {
        this.control = control;
        this.action = focusMeteringAction;
        this.timeout = timeout;
    }

    @Override
    public final Object attachCompleter(CallbackToFutureAdapter.Completer callbackCompleter) {
        return FocusMeteringControl.attachFocusMeteringCompleter(timeout, control, action, callbackCompleter);
    }
}
