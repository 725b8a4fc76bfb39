/*
 * Bundles a string and up to three untyped arguments into one Runnable that later calls one of six
 * static routines on AndroidPlatformSurface or AndroidUsbCamera. Each typed constructor fixes the
 * mode and puts each argument in the target, source or extra slot that run expects for that mode.
 * The general constructor leaves that pairing to the caller. run casts each slot back to the type
 * its mode needs, so a mismatched slot throws ClassCastException only when the task runs, not when
 * it is built.
 */
package com.pridevia.app.platform;

import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;

import com.solvinex.videorecorder.core.video.SurfaceTextureInfo;
import com.solvinex.videorecorder.core.video.VideoCore;
import com.pridevia.core.domain.entity.CompositingLayer;
import com.pridevia.core.domain.entity.VideoSource;

public final class LayerCaptureTask implements Runnable {
    public final int mode;
    public final String text;
    /**
     * The meaning and type of source, target and extra change with mode, as the casts in run show.
     * For example, in mode 1 source is a CompositingLayer, but in mode 4 it is an
     * AndroidPlatformSurface.
     */
    public final Object source;
    public final Object target;
    public final Object extra;

    public LayerCaptureTask(SurfaceTextureInfo textureInfo, SurfaceTexture texture, AndroidPlatformSurface surface, String text) {
        this.mode = 3;
        this.target = textureInfo;
        this.source = texture;
        this.extra = surface;
        this.text = text;
    }

    public LayerCaptureTask(AndroidPlatformSurface surface, String text, CompositingLayer layer, VideoCore videoCore) {
        this.mode = 1;
        this.target = surface;
        this.text = text;
        this.source = layer;
        this.extra = videoCore;
    }

    public LayerCaptureTask(VideoSource.Image image, AndroidPlatformSurface surface, String text, CompositingLayer layer) {
        this.mode = 4;
        this.target = image;
        this.source = surface;
        this.text = text;
        this.extra = layer;
    }

    /**
     * Covers the modes with no typed constructor: 0, 2, and 5 or above. The caller must pass
     * objects that match the casts run applies for the chosen mode.
     */
    public LayerCaptureTask(String text, Object target, Object source, Object extra, int mode) {
        this.mode = mode;
        this.text = text;
        this.target = target;
        this.source = source;
        this.extra = extra;
    }

    public final void run() {
        int mode = this.mode;
        String text = this.text;
        Object target = this.target;
        Object source = this.source;
        Object extra = this.extra;

        switch (mode) {
            case 0:
                AndroidUsbCamera.reconnectDevice(text, (AndroidUsbCamera) target, (UsbDevice) source, (AndroidUsbCamera.PendingReconnect) extra);
                return;
            case 1:
                AndroidPlatformSurface.addLayerTask((AndroidPlatformSurface) target, text, (CompositingLayer) source, (VideoCore) extra);
                return;
            case 2:
                // Mode 2 casts target and extra to u3.p_2 and u3.l_2, and source to the surface.
                AndroidPlatformSurface.cleanupRemovedLayer(text, (u3.p_2) target, (AndroidPlatformSurface) source, (u3.l_2) extra);
                return;
            case 3:
                AndroidPlatformSurface.onActionCamFrameAvailable((SurfaceTextureInfo) target, (SurfaceTexture) source, (AndroidPlatformSurface) extra, text);
                return;
            case 4:
                AndroidPlatformSurface.handleImageLayerTask((VideoSource.Image) target, (AndroidPlatformSurface) source, text, (CompositingLayer) extra);
                return;
            // Any mode outside 0 to 4 lands here, with target cast to String and extra to
            // VideoSource.Video.
            default:
                AndroidPlatformSurface.advanceVideoListTask(text, (String) target, (AndroidPlatformSurface) source, (VideoSource.Video) extra);
                return;
        }
    }
}
