/*
 * Answers CameraX preview surface requests by wrapping the TextureView's SurfaceTexture in a
 * Surface sized to the camera resolution. It scales the view so the frame fills it without
 * distortion, and it releases the Surface once CameraX reports it is done with it.
 */
package com.pridevia.app;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceRequest;

public final class PreviewSurfaceProvider implements Preview.SurfaceProvider {
    public final PhoneCameraActivity activity;
    public final TextureView view;

    public PreviewSurfaceProvider(final PhoneCameraActivity activity, final TextureView view) {
        this.activity = activity;
        this.view = view;
    }
    
    @Override
    public final void onSurfaceRequested(final SurfaceRequest surfaceRequest) {
        final TextureView view = this.view;
        final SurfaceTexture surfaceTexture = view.getSurfaceTexture();
        // If the texture is gone, the request is left without a surface.
        if (surfaceTexture != null) {
            final Size resolution = surfaceRequest.getResolution();
            final int width = resolution.getWidth();
            final int height = resolution.getHeight();
            // Sizes the texture's buffers to the camera resolution rather than to the view's size.
            surfaceTexture.setDefaultBufferSize(width, height);
            Log.i("PhoneCameraActivity", "Scanner surface: bufSize=" + width + "x" + height);
            final PhoneCameraActivity activity = this.activity;
            // Scale the preview so it fills the view without distortion
            if (view != null) {
                final int viewWidth = view.getWidth();
                final int viewHeight = view.getHeight();
                // A view that is not yet laid out reports 0 width or height, and the transform is
                // skipped then to avoid dividing by zero.
                if (viewWidth != 0 && viewHeight != 0) {
                    final float bufferAspect = width / (float)height;
                    final float viewAspect = viewWidth / (float)viewHeight;
                    float scaleX;
                    float scaleY;
                    // The axis on which the buffer is relatively wider gets stretched, and the
                    // overflow is cropped around the centre. For example, a 1280x720 buffer (1.78)
                    // in a 1080x1920 view (0.5625) gives scaleX 1.78/0.5625 ≈ 3.16 and scaleY 1.
                    if (bufferAspect > viewAspect) {
                        scaleX = bufferAspect / viewAspect;
                        scaleY = 1.0f;
                    }
                    else {
                        scaleY = viewAspect / bufferAspect;
                        scaleX = 1.0f;
                    }
                    final Matrix matrix = new Matrix();
                    // Pivoting at the view's centre keeps the crop symmetric on both sides.
                    matrix.setScale(scaleX, scaleY, viewWidth / 2.0f, viewHeight / 2.0f);
                    view.setTransform(matrix);
                }
            }
            final Surface surface = new Surface(surfaceTexture);
            // SurfaceReleaseConsumer in mode 0 releases this Surface when CameraX delivers the
            // request result.
            surfaceRequest.provideSurface(surface, androidx.core.content.ContextCompat.getMainExecutor(activity), new SurfaceReleaseConsumer(surface, 0));
        }
    }
}
