package app.overlay;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.o1_2;
import androidx.recyclerview.widget.x_2;

import java.util.WeakHashMap;

import live.yidaobo.app.R;

import util.AppUtils;

import views.BeautySeekBarListener;
import views.ElevationHelper;

public final class LayerSwipeCallback extends x_2 {
    public final OverlayLayerManager manager;

    public LayerSwipeCallback(OverlayLayerManager overlayLayerManager) {
        this.manager = overlayLayerManager;
        super.a = -1;
        super.b = 0;
        super.c = 12;
    }

    @Override
    public final void a(RecyclerView rv, o1_2 viewHolder) {
        AppUtils.checkNotNullParameter(rv, "rv");
        AppUtils.checkNotNullParameter(viewHolder, "viewHolder");
        // Clean-up after a drag ends. It restores the elevation saved while dragging and resets
        // the translation.
        View view = viewHolder.itemView;
        // Restore the elevation saved while the item was dragged
        Object tag = view.getTag(R.id.item_touch_helper_previous_elevation);
        if (tag instanceof Float) {
            float floatValue = ((Number) tag).floatValue();
            WeakHashMap viewMap = BeautySeekBarListener.viewMap;
            ElevationHelper.setElevation(view, floatValue);
        }
        // The tag is cleared even when it held no Float, so the next drag saves a fresh elevation.
        view.setTag(R.id.item_touch_helper_previous_elevation, null);
        view.setTranslationX(0.0f);
        view.setTranslationY(0.0f);
        // Refresh and save run after every drag, so the new order persists.
        this.manager.refreshViews();
        this.manager.saveConfigs();
    }
}
