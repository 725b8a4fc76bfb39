/*
 * Runnable that applies a stored ZoomState through one of two ZoomControl helpers chosen by mode,
 * handing each a completer captured at construction.
 */
package androidx.camera.camera2.internal;

import androidx.camera.core.ZoomState;
import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class ZoomTask implements Runnable {

    public final int mode;

    public final ZoomControl control;

    public final CallbackToFutureAdapter.Completer completer;

    public final ZoomState zoomState;

    /**
     * Argument order is control, completer, state, mode, while the helpers receive control, state,
     * completer.
     */
    public ZoomTask(final ZoomControl control,final CallbackToFutureAdapter.Completer completer,final ZoomState zoomState,final int mode) {
        this.mode = mode;
        this.control = control;
        this.completer = completer;
        this.zoomState = zoomState;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                ZoomControl.applyZoomState(control, zoomState, completer);
                break;
            // Every mode other than 0 applies the state through the fallback helper.
            default:
                ZoomControl.applyZoomStateFallback(control, zoomState, completer);
                break;
        }
    }
}
