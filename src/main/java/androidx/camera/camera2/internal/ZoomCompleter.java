/*
 * Resolver that passes a stored ZoomControl and ZoomState, along with the completer, to one of two
 * zoom completer helpers chosen by mode.
 */
package androidx.camera.camera2.internal;

import androidx.camera.core.ZoomState;
import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class ZoomCompleter implements CallbackToFutureAdapter.Resolver {

    public final int mode;

    public final ZoomControl control;

    public final ZoomState zoomState;

    public ZoomCompleter(final ZoomControl control,final ZoomState zoomState,final int mode) {
        this.mode = mode;
        this.control = control;
        this.zoomState = zoomState;
    }

    @Override
    public final Object attachCompleter(CallbackToFutureAdapter.Completer callbackCompleter) {
        switch (mode) {
            case 0:
                return ZoomControl.attachZoomCompleter(control, zoomState, callbackCompleter);
            // Any mode other than 0 uses the fallback helper, which receives the same arguments in
            // the same order.
            default:
                return ZoomControl.attachZoomCompleterFallback(control, zoomState, callbackCompleter);
        }
    }
}
