/*
 * Holds a surface, a bitmap and a source id so that one of two AndroidPlatformSurface drawing
 * routines can run later as a Runnable, with an int mode choosing which one.
 */
package com.pridevia.app.platform;

import android.graphics.Bitmap;

public final class BitmapTextTask implements Runnable {
    public final Bitmap bitmap;
    public final int mode;
    public final String sourceId;
    public final AndroidPlatformSurface surface;

    public BitmapTextTask(AndroidPlatformSurface surface, Bitmap bitmap, String sourceId, int mode) {
        this.mode = mode;
        this.surface = surface;
        this.bitmap = bitmap;
        this.sourceId = sourceId;
    }

    public final void run() {
        // Mode 0 redraws a replaced image; any other mode, including negative values, draws the
        // bitmap as a layer.
        switch (this.mode) {
            case 0:
                AndroidPlatformSurface.redrawReplacedImage(this.surface, this.bitmap, this.sourceId);
                return;
            default:
                AndroidPlatformSurface.drawLayerBitmap(this.surface, this.bitmap, this.sourceId);
                return;
        }
    }
}
