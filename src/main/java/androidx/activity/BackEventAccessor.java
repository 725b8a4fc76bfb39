/*
 * Builds and reads android.window.BackEvent objects through one shared instance, keeping the
 * constructor and the four getters in one place. The BackEvent class exists from API level 34, so
 * these methods work only there.
 */
package androidx.activity;

import android.window.BackEvent;

import kotlin.jvm.internal.Intrinsics;

public final class BackEventAccessor {
    public static final BackEventAccessor INSTANCE = new BackEventAccessor();

    public final BackEvent create(float touchX, float touchY, float progress, int swipeEdge) {
        return new BackEvent(touchX, touchY, progress, swipeEdge);
    }

    public final float getProgress(BackEvent backEvent) {
        // Each getter rejects a null event through the Kotlin intrinsic check before reading from
        // it.
        Intrinsics.checkNotNullParameter(backEvent, "backEvent");
        return backEvent.getProgress();
    }

    public final int getSwipeEdge(BackEvent backEvent) {
        Intrinsics.checkNotNullParameter(backEvent, "backEvent");
        return backEvent.getSwipeEdge();
    }

    public final float getTouchX(BackEvent backEvent) {
        Intrinsics.checkNotNullParameter(backEvent, "backEvent");
        return backEvent.getTouchX();
    }

    public final float getTouchY(BackEvent backEvent) {
        Intrinsics.checkNotNullParameter(backEvent, "backEvent");
        return backEvent.getTouchY();
    }
}
