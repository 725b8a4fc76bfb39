/*
 * Lets the user drag layer rows to reorder OverlayLayerManager's layerConfigs. Entries are swapped
 * as the drag passes over rows, and the new order is refreshed and saved once the drag ends.
 * Swiping is disabled.
 */
package app.overlay;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

import live.yidaobo.app.R;

import kotlin.jvm.internal.Intrinsics;

public final class LayerSwipeCallback extends ItemTouchHelper.SimpleCallback {
    public final OverlayLayerManager manager;

    public LayerSwipeCallback(OverlayLayerManager overlayLayerManager) {
        // Drag flags 12 combine ItemTouchHelper.LEFT (4) and RIGHT (8). Swipe flags 0 allow no
        // swipe, which is why onSwiped is empty.
        super(12, 0);
        this.manager = overlayLayerManager;
    }

    @Override
    public final boolean onMove(RecyclerView rv, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        int from = viewHolder.getAbsoluteAdapterPosition();
        int to = target.getAbsoluteAdapterPosition();
        // The trailing "add" row is not a layer and does not move.
        if (from < 0 || to < 0 || from >= this.manager.layerConfigs.size() || to >= this.manager.layerConfigs.size()) {
            return false;
        }
        // Each step swaps the dragged entry with the target and notifies the adapter, so the list
        // and the rows stay aligned. For example, with layers A, B, C, dragging C onto B gives A,
        // C, B.
        Collections.swap(this.manager.layerConfigs, from, to);
        if (rv.getAdapter() != null) {
            rv.getAdapter().notifyItemMoved(from, to);
        }
        return true;
    }

    @Override
    public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public final void clearView(RecyclerView rv, RecyclerView.ViewHolder viewHolder) {
        Intrinsics.checkNotNullParameter(rv, "rv");
        Intrinsics.checkNotNullParameter(viewHolder, "viewHolder");
        View view = viewHolder.itemView;
        // Restore the elevation saved while the item was dragged
        Object tag = view.getTag(R.id.item_touch_helper_previous_elevation);
        if (tag instanceof Float) {
            float floatValue = ((Number) tag).floatValue();
            ViewCompat.setElevation(view, floatValue);
        }
        view.setTag(R.id.item_touch_helper_previous_elevation, null);
        view.setTranslationX(0.0f);
        view.setTranslationY(0.0f);
        // Refresh and save run here once per drag, rather than on every onMove step.
        this.manager.refreshViews();
        this.manager.saveConfigs();
    }
}
