/*
 * Renders the manager's current layers into a bitmap and publishes it to an AndroidPlatformSurface
 * under layerId. On each renderToGl call, a private DiaplayLayerViewGroup, separate from
 * displayView, is measured, laid out and drawn at the fixed width and height. Rendering does
 * nothing until layerId is assigned. release removes the surface layer, clears the id and releases
 * the private view.
 */
package app.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.pridevia.app.overlaylayer.widget.DiaplayLayerViewGroup;
import com.pridevia.app.platform.AndroidPlatformSurface;

import timber.log.Timber;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class OverlayLayerBridge {
    public final int height;
    public final AndroidPlatformSurface platformSurface;
    public final DiaplayLayerViewGroup displayView;
    public final OverlayLayerManager overlayManager;
    public final Lazy lazyView;
    public final int width;
    /**
     * This field is set from outside. Null means no surface layer exists, and both methods check
     * it before they touch the surface.
     */
    public String layerId;

    public OverlayLayerBridge(OverlayLayerManager overlayLayerManager, DiaplayLayerViewGroup diaplayLayerViewGroup, AndroidPlatformSurface androidPlatformSurface, int width, int height) {
        Intrinsics.checkNotNullParameter(overlayLayerManager, "overlayManager");
        Intrinsics.checkNotNullParameter(diaplayLayerViewGroup, "displayView");
        Intrinsics.checkNotNullParameter(androidPlatformSurface, "platformSurface");
        this.overlayManager = overlayLayerManager;
        this.displayView = diaplayLayerViewGroup;
        this.platformSurface = androidPlatformSurface;
        this.width = width;
        this.height = height;
        // The offscreen copy of the display view is built on first use.
        this.lazyView = LazyKt.lazy(() -> new DiaplayLayerViewGroup(diaplayLayerViewGroup.getContext()));
    }

    public final void release() {
        String str = this.layerId;
        if (str != null) {
            this.platformSurface.removeLayer(str);
            Timber.Forest.d("OverlayLayerBridge: released layer ".concat(str), new Object[0]);
        }
        this.layerId = null;
        ((DiaplayLayerViewGroup) this.lazyView.getValue()).release();
    }

    public final void renderToGl() {
        Lazy lazyView = this.lazyView;
        String str = this.layerId;
        if (str == null) {
            return;
        }
        int width = this.width;
        // A zero or negative size skips rendering, because Bitmap.createBitmap rejects
        // non-positive dimensions.
        if (width > 0) {
            int height = this.height;
            if (height > 0) {
                try {
                    ((DiaplayLayerViewGroup) lazyView.getValue()).setLayerConfigs(CollectionsKt.toList(this.overlayManager.layerConfigs));
                    // The value 1073741824 is MeasureSpec.EXACTLY, which fixes the view at exactly
                    // width by height. The view system expects the calls in the order measure,
                    // then layout, then draw.
                    int widthSpec = View.MeasureSpec.makeMeasureSpec(width, 1073741824);
                    int heightSpec = View.MeasureSpec.makeMeasureSpec(height, 1073741824);
                    ((DiaplayLayerViewGroup) lazyView.getValue()).measure(widthSpec, heightSpec);
                    ((DiaplayLayerViewGroup) lazyView.getValue()).layout(0, 0, width, height);
                    // A new ARGB_8888 bitmap is allocated on every call; at 4 bytes per pixel,
                    // 1920 by 1080 takes 8,294,400 bytes.
                    Bitmap createBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Intrinsics.checkNotNullExpressionValue(createBitmap, "createBitmap(...)");
                    ((DiaplayLayerViewGroup) lazyView.getValue()).draw(new Canvas(createBitmap));
                    this.platformSurface.setLayerBitmap(str, createBitmap);
                } catch (Exception e) {
                    Timber.Forest.w(e, "OverlayLayerBridge: renderOverlayToGl failed", new Object[0]);
                }
            }
        }
    }
}
