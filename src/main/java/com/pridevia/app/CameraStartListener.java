/*
 * Starts a back-camera QR scanner once the TextureView's surface is ready. It fetches the CameraX
 * provider and builds a preview that draws into the TextureView through PreviewSurfaceProvider. It
 * also builds an analysis stream fed to QrCodeAnalyzer, then binds both use cases to the
 * activity's stateHolder lifecycle. The shared scanned array, status view and dialog are handed to
 * the analyzer. Any setup exception is logged and shown as a long toast.
 */
package com.pridevia.app;

import android.app.Dialog;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;

import java.util.concurrent.Executor;

public final class CameraStartListener implements TextureView.SurfaceTextureListener {
    public final PhoneCameraActivity activity;
    public final TextureView view;
    public final TextView status;
    /**
     * Shared by reference with the analyzer, so a flag written through it is seen by every holder
     * of the same array.
     */
    public final boolean[] scanned;
    public final Dialog dialog;

    public CameraStartListener(PhoneCameraActivity activity, TextureView view, TextView status, boolean[] scanned, Dialog dialog) {
        this.activity = activity;
        this.view = view;
        this.status = status;
        this.scanned = scanned;
        this.dialog = dialog;
    }
    
    @Override
    public final void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {
        final LifecycleHolder stateHolder = activity.stateHolder;
        try {
            // get() blocks until the provider future completes, and its ExecutionException or
            // InterruptedException lands in the catch below. The provider is kept on the activity.
            activity.cameraProvider = ProcessCameraProvider.getInstance(activity).get();
            // Both use cases request 1280x720. CameraX may pick a nearby supported size, which
            // PreviewSurfaceProvider reads back from the request.
            final int targetWidth = 1280;
            final int targetHeight = 720;
            final Preview preview = new Preview.Builder().setTargetResolution(new Size(targetWidth, targetHeight)).setTargetRotation(Surface.ROTATION_0).build();
            final SurfaceTexture surfaceTexture = view.getSurfaceTexture();
            Preview.SurfaceProvider surfaceProvider;
            // With no texture yet, the preview gets a null provider and so is handed no surface to
            // draw into.
            if (surfaceTexture != null) {
                surfaceProvider = new PreviewSurfaceProvider(activity, view);
            }
            else {
                surfaceProvider = null;
            }
            preview.setSurfaceProvider(surfaceProvider);
            // With STRATEGY_KEEP_ONLY_LATEST, frames the analyzer cannot keep up with are dropped
            // rather than queued.
            final ImageAnalysis imageAnalysis = new ImageAnalysis.Builder().setTargetResolution(new Size(targetWidth, targetHeight)).setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
            // The main executor makes every analyzer call run on the UI thread.
            final Executor executor = androidx.core.content.ContextCompat.getMainExecutor(activity);
            final ImageAnalysis.Analyzer analyzer = new QrCodeAnalyzer(activity, scanned, status, stateHolder, dialog);
            imageAnalysis.setAnalyzer(executor, analyzer);
            final CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();
            // Binding to stateHolder rather than to the activity ties the camera's active state to
            // that holder's lifecycle.
            activity.cameraProvider.bindToLifecycle(stateHolder, cameraSelector, preview, imageAnalysis);
        }
        catch (final Exception ex) {
            Log.e("PhoneCameraActivity", "Failed to start camera scanner", ex);
            Toast.makeText(activity, "启动扫描失败: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    
    @Override
    public final void onSurfaceTextureSizeChanged(final SurfaceTexture surfaceTexture, final int n, final int n2) {
    }
    
    /**
     * Returning false tells TextureView not to release the SurfaceTexture itself when it is
     * destroyed.
     */
    @Override
    public final boolean onSurfaceTextureDestroyed(final SurfaceTexture surfaceTexture) {
        return false;
    }
    
    @Override
    public final void onSurfaceTextureUpdated(final SurfaceTexture surfaceTexture) {
    }
}
