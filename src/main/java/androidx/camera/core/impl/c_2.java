/*
 * Defers a DeferrableSurface step until a completer is handed in, then passes the stored surface
 * and that completer to one of two DeferrableSurface static methods.
 */
package androidx.camera.core.impl;

// Resolver whose completer attachment is selected by mode.
public final class c_2 implements r.i_2 {

    public final int mode;

    public final DeferrableSurface surface;

    public c_2(DeferrableSurface surface, int mode) {
        this.mode = mode;
        this.surface = surface;
    }

    @Override
    public final Object attachCompleter(r.h_2 completer) {
        int mode = this.mode;
        DeferrableSurface deferrableSurface = this.surface;
        // Only mode 0 takes the c route; every other value, not just 1, goes to b.
        switch (mode) {
            case 0:
                return DeferrableSurface.c(deferrableSurface, completer);
            default:
                return DeferrableSurface.b(deferrableSurface, completer);
        }
    }
}
