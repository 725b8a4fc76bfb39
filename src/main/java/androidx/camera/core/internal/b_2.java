/*
 * Stateless adapter implementing three unrelated callbacks at once: a preview surface provider, a
 * function that builds a DefaultAnalyticsCollector from a Clock, and a track selection
 * invalidation listener.
 */
package androidx.camera.core.internal;

import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceRequest;
import androidx.media3.common.util.Clock;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.offline.DownloadHelper;
import androidx.media3.exoplayer.trackselection.TrackSelector;

import t2.f_2;

public final class b_2 implements Preview.SurfaceProvider, f_2, TrackSelector.InvalidationListener {
    @Override
    public void onSurfaceRequested(SurfaceRequest request) {
        CameraUseCaseAdapter.a(request);
    }

    @Override
    public Object apply(Object clock) {
        // A new collector is made on every call, so each apply yields a separate instance; a
        // non-Clock input throws ClassCastException.
        return new DefaultAnalyticsCollector((Clock) clock);
    }

    @Override
    public void onTrackSelectionsInvalidated() {
        DownloadHelper.b();
    }
}
