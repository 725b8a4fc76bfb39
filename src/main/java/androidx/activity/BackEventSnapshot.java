/*
 * Reads a back event's touch position, progress and swipe edge once through the shared
 * BackEventAccessor and keeps them in final fields. toString formats the four values for logging.
 */
package androidx.activity;

import android.window.BackEvent;

import kotlin.jvm.internal.Intrinsics;

/**
 * Copies a BackEvent's touch position, progress and swipe edge, so later reads do
 * not touch the platform object.
 */
public final class BackEventSnapshot {
    public final float touchX;
    public final float touchY;
    public final float progress;
    public final int swipeEdge;

    public BackEventSnapshot(BackEvent backEvent) {
        // A null event fails here with the parameter name, before any getter is called.
        Intrinsics.checkNotNullParameter(backEvent, "backEvent");
        BackEventAccessor mapper = BackEventAccessor.INSTANCE;
        float touchX = mapper.getTouchX(backEvent);
        float touchY = mapper.getTouchY(backEvent);
        float progress = mapper.getProgress(backEvent);
        int swipeEdge = mapper.getSwipeEdge(backEvent);
        this.touchX = touchX;
        this.touchY = touchY;
        this.progress = progress;
        this.swipeEdge = swipeEdge;
    }

    @Override
    public final String toString() {
        // The label printed is BackEventCompat, not this class's name.
        return "BackEventCompat{touchX=" + this.touchX + ", touchY=" + this.touchY
                + ", progress=" + this.progress + ", swipeEdge=" + this.swipeEdge + "}";
    }
}
