/*
 * Packs an owner and one argument so a call into LiveDataObservable, CameraRepository,
 * ConstantObservable or DeferrableSurface can be posted as a Runnable; run picks the target method
 * by mode and casts both fields back.
 */
package androidx.camera.core.impl;

// Runnable whose action is selected by mode.
public final class f_2 implements Runnable {

    public final int mode;

    public final Object argument;

    public final Object owner;

    public f_2(Object owner, int mode, Object argument) {
        this.mode = mode;
        this.owner = owner;
        this.argument = argument;
    }

    /**
     * Shortcut for mode 1; the adapter goes into argument and the result into owner, which is the
     * order case 1 reads them back in.
     */
    public f_2(LiveDataObservable.LiveDataObserverAdapter adapter, LiveDataObservable.Result result) {
        this.mode = 1;
        this.argument = adapter;
        this.owner = result;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        Object argument = this.argument;
        Object owner = this.owner;
        // Modes 0 to 4 are explicit; 5 and any other value run the default branch, which passes
        // the owner and an r.h_2 completer to LiveDataObservable.c.
        switch (mode) {
            case 0:
                LiveDataObservable.a((LiveDataObservable) owner, (LiveDataObservable.LiveDataObserverAdapter) argument);
                return;
            case 1:
                LiveDataObservable.LiveDataObserverAdapter.a((LiveDataObservable.LiveDataObserverAdapter) argument, (LiveDataObservable.Result) owner);
                return;
            case 2:
                CameraRepository.b((CameraRepository) owner, (CameraInternal) argument);
                return;
            case 3:
                ConstantObservable.a((ConstantObservable) owner, (Observable.Observer) argument);
                return;
            case 4:
                // Here owner holds the surface and argument holds a String, the reverse of the
                // call's parameter order.
                DeferrableSurface.a((String) argument, (DeferrableSurface) owner);
                return;
            default:
                LiveDataObservable.c((LiveDataObservable) owner, (r.h_2) argument);
                return;
        }
    }
}
