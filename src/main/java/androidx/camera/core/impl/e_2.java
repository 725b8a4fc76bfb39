/*
 * Holds the arguments of a deferred DeferrableSurfaces.c call until a completer arrives, then
 * passes all six along and returns that call's result unchanged.
 */
package androidx.camera.core.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

public final class e_2 implements r.i_2 {
    public final boolean cancelOnFailure;
    /**
     * Keeps the caller's ArrayList reference as given, not a copy, so changes the caller makes
     * before attachCompleter runs are what DeferrableSurfaces.c sees.
     */
    public final List surfaces;
    public final Executor executor;
    public final long timeoutMillis;
    public final ScheduledExecutorService scheduler;

    public e_2(ArrayList arrayList, ScheduledExecutorService scheduledExecutorService, Executor executor, long timeoutMillis, boolean cancelOnFailure) {
        this.surfaces = arrayList;
        this.scheduler = scheduledExecutorService;
        this.executor = executor;
        this.timeoutMillis = timeoutMillis;
        this.cancelOnFailure = cancelOnFailure;
    }

    @Override
    public final Object attachCompleter(r.h_2 completer) {
        return DeferrableSurfaces.c(this.surfaces, this.scheduler, this.executor, this.timeoutMillis, this.cancelOnFailure, completer);
    }
}
