/*
 * Connects the director pipeline to the preview TextureView once its surface exists. When the
 * surface becomes available, this listener starts the engine at the view's size and attaches the
 * SurfaceTexture as output. It then rebuilds the overlay bridge with a scoreboard layer, registers
 * the LiveData observers once and installs a new touch listener. Size changes are forwarded to the
 * platform surface. observersAdded is the only state kept across surface recreations, so the
 * observers are added once while the bridge and touch listener are replaced each time.
 */
package com.pridevia.app;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.TextureView;
import android.view.View;

import app.overlay.OverlayLayerBridge;
import app.overlay.OverlayLayerManager;

import com.pridevia.app.overlaylayer.widget.DiaplayLayerViewGroup;
import com.pridevia.app.platform.AndroidPlatformSurface;
import com.pridevia.app.ui.director.DirectorViewModel;
import com.pridevia.core.domain.entity.CompositingLayer;
import com.pridevia.core.domain.entity.LayerRect;
import com.pridevia.core.domain.entity.Rotation;
import com.pridevia.core.domain.entity.VideoSource;

import timber.log.Timber;

public final class MainSurfaceTextureListener implements TextureView.SurfaceTextureListener {
    public final Main5Activity activity;
    /**
     * Guards observer registration. Each registration below creates new observer objects, so
     * registering again on a later surface would add duplicate callbacks.
     */
    private boolean observersAdded;

    public MainSurfaceTextureListener(Main5Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Log.d("Main5Activity", "onSurfaceTextureAvailable: " + width + "x" + height);
        Main5Activity activity = this.activity;
        // These steps run before the bridge below, which is built from the view model's platform
        // surface and canvas size.
        activity.directorViewModel.initEngine(width, height, 30);
        activity.directorViewModel.setCameraLifecycleOwner(activity);
        activity.directorViewModel.getPlatformSurface().attachOutputSink(surfaceTexture);
        // Overlay setup runs only when both the manager and the display view exist; otherwise the
        // surface still starts, just without the scoreboard.
        if (Main5Activity.getOverlayLayerManager(activity) != null && Main5Activity.getOverlayDisplayView(activity) != null) {
            // The manager's callback is replaced on every availability so that it refers to this
            // listener.
            Main5Activity.getOverlayLayerManager(activity).callback = new androidx.camera.camera2.internal.compat.workaround.OverlayRenderTask(15, this);
            // A bridge left from an earlier surface is released and cleared before a new one is
            // made, so only one bridge is held at a time.
            if (Main5Activity.getOverlayLayerBridge(activity) != null) {
                Main5Activity.getOverlayLayerBridge(activity).release();
                Main5Activity.setOverlayLayerBridge(activity, null);
            }
            OverlayLayerManager overlayLayerManager = Main5Activity.getOverlayLayerManager(activity);
            DiaplayLayerViewGroup overlayDisplayView = Main5Activity.getOverlayDisplayView(activity);
            AndroidPlatformSurface platformSurface = activity.directorViewModel.getPlatformSurface();
            Main5Activity.setOverlayLayerBridge(activity, new OverlayLayerBridge(overlayLayerManager, overlayDisplayView, platformSurface, activity.directorViewModel.getCanvasWidth(), activity.directorViewModel.getCanvasHeight()));
            OverlayLayerBridge overlayLayerBridge = Main5Activity.getOverlayLayerBridge(activity);
            // Full-canvas scoreboard layer, registered with a 1x1 placeholder bitmap
            VideoSource.Image image = new VideoSource.Image("overlay_scoreboard", "计分板", "");
            CompositingLayer layer = new CompositingLayer("", image, LayerRect.Companion.getFULL(), Rotation.R0, 1.0f, true, false);
            Bitmap placeholder = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            // The handle returned for the new layer is stored as the bridge's layerId and is also
            // kept locally for the log line.
            String handle = overlayLayerBridge.layerId = overlayLayerBridge.platformSurface.addImageLayerBitmap(layer, placeholder);
            Timber.Forest.d(android.support.v4.media.session.OutlinedHelpers.j("OverlayLayerBridge: initialized with handle=", handle));
            // renderToGl() runs after layerId is assigned, so it can address the layer just
            // added.
            overlayLayerBridge.renderToGl();
        }
        if (!observersAdded) {
            observersAdded = true;
            // The observers are bound to the activity's lifecycle, so LiveData removes them when
            // the activity is destroyed.
            activity.directorViewModel.getLayerStateLiveData().observe(activity, new ListObserver());
            // StreamStateObserver index 0 watches the last stream error and index 1 watches the
            // stream state.
            activity.directorViewModel.getLastStreamErrorLiveData().observe(activity, new StreamStateObserver(this, 0));
            activity.directorViewModel.getStreamStateLiveData().observe(activity, new StreamStateObserver(this, 1));
        }
        View previewTextureView = Main5Activity.getPreviewTextureView(activity);
        // A new GestureHolder and touch listener are made for each surface, and the holder is also
        // stored on the activity as viewTouch.
        OwnerHolder gestureTarget = new OwnerHolder(this);
        GestureHolder viewTouch = new GestureHolder();
        viewTouch.gestureTarget = gestureTarget;
        previewTextureView.setOnTouchListener(new DirectorTouchListener(viewTouch));
        activity.viewTouch = viewTouch;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        Log.d("dev1", "onSurfaceTextureSizeChanged width:" + width + " height:" + height);
        DirectorViewModel directorViewModel = activity.directorViewModel;
        // Only forwards the new view size to the platform surface when a view model is present.
        if (directorViewModel != null) {
            directorViewModel.getPlatformSurface().resize(width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning false tells TextureView not to release the SurfaceTexture itself, which leaves
        // releasing it to the client.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
