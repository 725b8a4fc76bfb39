/*
 * Captures a surface, a compositing layer, a source id and a bitmap so that a later run call can
 * draw an image layer through AndroidPlatformSurface. The mode, set once in the constructor,
 * decides whether the layer is drawn as a handled image or as an added one.
 */
package com.pridevia.app.platform;

import android.graphics.Bitmap;

import com.pridevia.core.domain.entity.CompositingLayer;

public final class LayerBitmapTask implements Runnable {
    public final Bitmap bitmap;
    public final CompositingLayer layer;
    public final int mode;
    public final String sourceId;
    public final AndroidPlatformSurface surface;

    public LayerBitmapTask(AndroidPlatformSurface surface, CompositingLayer layer, String sourceId, Bitmap bitmap, int mode) {
        this.mode = mode;
        this.surface = surface;
        this.layer = layer;
        this.sourceId = sourceId;
        this.bitmap = bitmap;
    }

    public final void run() {
        // Only 0 selects the handled-image path; all other values take the added-layer path.
        switch (this.mode) {
            case 0:
                AndroidPlatformSurface.drawHandledImageLayer(this.surface, this.layer, this.sourceId, this.bitmap);
                return;
            default:
                AndroidPlatformSurface.drawAddedImageLayer(this.surface, this.layer, this.sourceId, this.bitmap);
                return;
        }
    }
}
