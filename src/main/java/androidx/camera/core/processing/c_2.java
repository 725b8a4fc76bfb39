/*
 * Serves two roles from the same three fields: as a completer attacher it calls
 * DefaultSurfaceProcessor.b with the processor in target and the two ints, and as a ListenerSet
 * event it calls DefaultAnalyticsCollector.T with an EventTime in target for each listener.
 */
package androidx.camera.core.processing;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;

import r.i_2;

public final class c_2 implements i_2, ListenerSet.Event {
    public final Object target;
    public final int periodIndex;
    public final int windowIndex;

    /**
     * The constructor takes windowIndex before periodIndex, and both methods pass them on in that
     * order. Which method runs decides how target is cast, so an instance built around a processor
     * cannot be used as an event.
     */
    public c_2(int windowIndex, int periodIndex, Object target) {
        this.target = target;
        this.windowIndex = windowIndex;
        this.periodIndex = periodIndex;
    }

    @Override
    public final Object attachCompleter(r.h_2 completer) {
        return DefaultSurfaceProcessor.b((DefaultSurfaceProcessor) this.target, this.windowIndex, this.periodIndex, completer);
    }

    @Override
    public final void invoke(Object listener) {
        DefaultAnalyticsCollector.T((AnalyticsListener.EventTime) this.target, this.windowIndex, this.periodIndex, (AnalyticsListener) listener);
    }
}
