package androidx.camera.camera2.internal.compat.workaround;

import app.overlay.OverlayLayerBridge;

import com.pridevia.app.Main5Activity;
import com.pridevia.app.MainSurfaceTextureListener;

/**
 * Merged lambda; kind 15 is the director's overlay refresh callback: the overlays are drawn again
 * into their compositing layer.
 */
public final class OverlayRenderTask implements Runnable {
    public final int kind;
    public final Object e;

    public OverlayRenderTask(int kind, Object e) {
        this.kind = kind;
        this.e = e;
    }

    @Override
    public void run() {
        OverlayLayerBridge bridge = Main5Activity.getOverlayLayerBridge(((MainSurfaceTextureListener) e).activity);
        if (bridge != null) {
            bridge.renderToGl();
        }
    }
}
