/*
 * Defers handing a bitmap to a consumer by wrapping both in a Runnable. An int mode, fixed when
 * the task is built, picks which of two AndroidPlatformSurface delivery routines receives them.
 */
package com.pridevia.app.platform;

import android.graphics.Bitmap;

import java.util.function.Consumer;

public final class BitmapConsumerTask implements Runnable {
    public final Consumer consumer;
    public final Bitmap bitmap;
    public final int mode;

    public BitmapConsumerTask(Consumer consumer, Bitmap bitmap, int mode) {
        this.mode = mode;
        this.consumer = consumer;
        this.bitmap = bitmap;
    }

    public final void run() {
        // Only mode 0 goes to deliverBitmap; every other value, not just 1, falls through to
        // deliverCapturedBitmap.
        switch (this.mode) {
            case 0:
                AndroidPlatformSurface.deliverBitmap(this.consumer, this.bitmap);
                return;
            default:
                AndroidPlatformSurface.deliverCapturedBitmap(this.consumer, this.bitmap);
                return;
        }
    }
}
