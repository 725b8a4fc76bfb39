/*
 * Runnable that, when run, passes the stored long and FocusMeteringControl to one of four static
 * timeout handlers chosen by mode.
 */
package androidx.camera.camera2.internal;

public final class FocusMeteringTask implements Runnable {

    public final int mode;
    public final FocusMeteringControl control;
    public final long timeout;
    /**
     * Parameter order is mode, timeout, control, which differs from both the field order and the
     * FocusMeteringCompleter constructor.
     */
    public FocusMeteringTask(final int mode, long timeout, final FocusMeteringControl control) {
        this.mode = mode;
        this.control = control;
        this.timeout = timeout;
    }

    @Override
    public final void run() {
        int i = mode;
        long j = timeout;
        FocusMeteringControl focusMeteringControl = control;
        switch (i) {
            case 0:
                FocusMeteringControl.handleFocusTimeout(focusMeteringControl, j);
                break;
            case 1:
                FocusMeteringControl.handleMeteringTimeout(focusMeteringControl, j);
                break;
            case 2:
                FocusMeteringControl.handleAutoCancelTimeout(focusMeteringControl, j);
                break;
            // Any mode above 2, or a negative mode, uses the fallback handler.
            default:
                FocusMeteringControl.handleTimeoutFallback(focusMeteringControl, j);
                break;
        }
    }
}
