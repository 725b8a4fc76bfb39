/*
 * Defers one of four surface actions behind a single Runnable keyed by mode: applying a rotation,
 * starting a network stream, destroying layer resources, or destroying an orphan layer. Two typed
 * constructors fix mode 3 and mode 1 with matching argument types. The general constructor takes
 * an untyped target and payload, which run casts according to mode.
 */
package com.pridevia.app.platform;

import com.solvinex.videorecorder.core.video.SurfaceTextureInfo;
import com.pridevia.core.domain.entity.Rotation;
import com.pridevia.core.domain.entity.VideoSource;

import java.util.concurrent.CountDownLatch;

public final class PlatformActionTask implements Runnable {
    public final int mode;
    public final Object payload;
    public final Object target;
    public final String text;

    public PlatformActionTask(AndroidPlatformSurface surface, SurfaceTextureInfo textureInfo, String text) {
        this.mode = 3;
        this.target = surface;
        this.payload = textureInfo;
        this.text = text;
    }

    /**
     * Serves modes 0 and 2, among others. A target or payload of the wrong type for the given mode
     * shows up only as a ClassCastException when run executes.
     */
    public PlatformActionTask(Object target, String text, Object payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.text = text;
        this.payload = payload;
    }

    public PlatformActionTask(String text, AndroidPlatformSurface surface, VideoSource.NetworkStream stream) {
        this.mode = 1;
        this.text = text;
        this.target = surface;
        this.payload = stream;
    }

    public final void run() {
        Object target = this.target;
        String text = this.text;
        Object payload = this.payload;

        switch (this.mode) {
            case 0:
                // Rotation goes through the helper class AndroidPlatformSurface$addLayer$3$8
                // rather than through AndroidPlatformSurface itself.
                AndroidPlatformSurface$addLayer$3$8.applyRotation((AndroidPlatformSurface) target, text, (Rotation) payload);
                return;
            case 1:
                AndroidPlatformSurface.startNetworkStream(text, (AndroidPlatformSurface) target, (VideoSource.NetworkStream) payload);
                return;
            case 2:
                // In mode 2, target is cast to u3.p_2 rather than to AndroidPlatformSurface,
                // unlike the other modes, and the payload is a CountDownLatch.
                AndroidPlatformSurface.destroyLayerResources((u3.p_2) target, text, (CountDownLatch) payload);
                return;
            // Mode 3, and any unlisted value, reaches destroyOrphanLayer.
            default:
                AndroidPlatformSurface.destroyOrphanLayer((AndroidPlatformSurface) target, (SurfaceTextureInfo) payload, text);
                return;
        }
    }
}
