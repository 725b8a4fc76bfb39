package androidx.activity;

import android.window.BackEvent;

import kotlin.jvm.internal.Intrinsics;

/**
 * Copies a BackEvent's touch position (a, b), progress (c) and swipe edge (d), so later reads do
 * not touch the platform object.
 */
public final class BackEventSnapshot {
    public final float a;
    public final float b;
    public final float c;
    public final int d;

    public BackEventSnapshot(BackEvent backEvent) {
        Intrinsics.checkNotNullParameter(backEvent, "backEvent");
        BackEventAccessor mapper = BackEventAccessor.INSTANCE;
        float touchX = mapper.getTouchX(backEvent);
        float touchY = mapper.getTouchY(backEvent);
        float progress = mapper.getProgress(backEvent);
        int swipeEdge = mapper.getSwipeEdge(backEvent);
        this.a = touchX;
        this.b = touchY;
        this.c = progress;
        this.d = swipeEdge;
    }

    @Override
    public final String toString() {
        return "BackEventCompat{touchX=" + this.a + ", touchY=" + this.b
                + ", progress=" + this.c + ", swipeEdge=" + this.d + "}";
    }
}
