/*
 * Starts the rendering engine the first time the preview surface becomes available, using that
 * surface's size, and forwards later size changes to the platform surface.
 */
package velrevel.glue;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.pridevia.app.velrevel.VelreVelActivity;

import kotlin.jvm.internal.Intrinsics;

public final class PreviewSurfaceListener implements TextureView.SurfaceTextureListener {
    public final VelreVelActivity activity;

    public PreviewSurfaceListener(VelreVelActivity velreVelActivity) {
        this.activity = velreVelActivity;
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // checkNotNullParameter throws if the framework passes null.
        Intrinsics.checkNotNullParameter(surfaceTexture, "st");
        VelreVelActivity velreVelActivity = this.activity;
        // engineReady blocks a later availability callback from initialising again or posting a
        // second tick loop.
        if (velreVelActivity.engineReady) {
            return;
        }
        velreVelActivity.getDirectorViewModel().initEngine(width, height, 30);
        velreVelActivity.getDirectorViewModel().getPlatformSurface().attachOutputSink(surfaceTexture);
        velreVelActivity.getDirectorViewModel().getPlatformSurface().setGlFrameProbe(velreVelActivity.frameProbe);
        // The flag is set before the UI task and the tick loop are posted.
        velreVelActivity.engineReady = true;
        velreVelActivity.runOnUiThread(new ActivityTask(velreVelActivity, 7));
        velreVelActivity.mainHandler.post(velreVelActivity.tickRunnable);
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Intrinsics.checkNotNullParameter(surfaceTexture, "st");
        // Returning false leaves the release of the SurfaceTexture to the app instead of the
        // TextureView.
        return false;
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        Intrinsics.checkNotNullParameter(surfaceTexture, "st");
        this.activity.getDirectorViewModel().getPlatformSurface().resize(width, height);
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        Intrinsics.checkNotNullParameter(surfaceTexture, "st");
    }
}
