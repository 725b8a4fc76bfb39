/*
 * Handles the button clicks of the layer list for an OverlayLayerManager, changing its
 * layerConfigs and adapter and then refreshing its views. Delete finds the layer by id, stops any
 * score timer, removes the layer and rebinds the rows after it. A click on a type 1 row opens the
 * layer chooser; any other row toggles that layer's display flag. Score layers open an adjustment
 * dialog wired to ManagerFunction and TimerLambda callbacks, while other layers, and every
 * settings click, go to the manager's editor.
 */
package app.overlay;

import android.app.Activity;
import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.pridevia.app.overlaylayer.adapter.LayerChooseDialog;
import com.pridevia.app.overlaylayer.adapter.MainLayerAdapter;
import com.pridevia.app.overlaylayer.config.LayerConfig;
import com.pridevia.app.overlaylayer.config.ScoreConfig;
import com.pridevia.app.overlaylayer.dialog.ScoreAdjustDialog;
import com.pridevia.app.overlaylayer.timer.ScoreKeepTimeTimer;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

public final class OverlayActionListener implements MainLayerAdapter.OnActionClickListener {
    public final OverlayLayerManager manager;

    public OverlayActionListener(OverlayLayerManager overlayLayerManager) {
        this.manager = overlayLayerManager;
    }

    @Override
    public final void onDeleteClick(LayerConfig layerConfig, int position) {
        if (layerConfig == null) {
            return;
        }
        this.manager.getClass();
        ArrayList layers = this.manager.layerConfigs;
        Iterator it = layers.iterator();
        // The position argument is not used. The index comes from matching ids, and it stays -1
        // when no id matches, so nothing is removed.
        int i = 0;
        // Find the index of the layer with the same id
        while (true) {
            if (!it.hasNext()) {
                i = -1;
                break;
            }
            if (Intrinsics.areEqual(((LayerConfig) it.next()).getId(), layerConfig.getId())) {
                break;
            }
            i++;
        }
        if (i >= 0) {
            if (layerConfig instanceof ScoreConfig) {
                // Score layers own a timer in configCache keyed by id. It is taken out and stopped
                // before the layer is removed, so the cache keeps no timer for a deleted layer.
                ScoreKeepTimeTimer remove = (ScoreKeepTimeTimer) this.manager.configCache.remove(layerConfig.getId());
                if (remove != null) {
                    remove.stop();
                }
            }
            layers.remove(i);
            RecyclerView.Adapter mainLayerAdapter = this.manager.adapter;
            if (mainLayerAdapter != null) {
                mainLayerAdapter.notifyItemRemoved(i);
            }
            if (mainLayerAdapter != null) {
                // Rows after the removed one shift up and are rebound. For example, with 5 layers
                // and i = 1, the size becomes 4 and rows 1 to 3 are marked changed.
                mainLayerAdapter.notifyItemRangeChanged(i, layers.size() - i);
            }
            this.manager.refreshViews();
            this.manager.saveConfigs();
        }
    }

    @Override
    public final void onItemClick(int i) {
        MainLayerAdapter mainLayerAdapter = this.manager.adapter;
        if (mainLayerAdapter == null) {
            return;
        }
        // A type 1 row opens the chooser only when the manager's context is an Activity; with any
        // other context the click does nothing.
        if (mainLayerAdapter.getType(i) == 1) {
            Activity activity = null;
            Context context = this.manager.context;
            if (context instanceof Activity) {
                activity = (Activity) context;
            }
            if (activity != null) {
                new LayerChooseDialog(activity, this.manager.landscape).show();
                return;
            }
            return;
        }
        ArrayList layers = this.manager.layerConfigs;
        Intrinsics.checkNotNullParameter(layers, "layers");
        // An out-of-range index skips the toggle, but the row is still notified and the views are
        // still refreshed.
        if (i >= 0 && i < layers.size()) {
            LayerConfig layerConfig = (LayerConfig) layers.get(i);
            layerConfig.setDisplay(!layerConfig.getDisplay());
        }
        mainLayerAdapter.notifyItemChanged(i);
        this.manager.refreshViews();
    }

    @Override
    public final void onModifyClick(LayerConfig layerConfig, int i) {
        if (layerConfig == null) {
            return;
        }
        if (layerConfig instanceof ScoreConfig) {
            ScoreConfig scoreConfig = (ScoreConfig) layerConfig;
            this.manager.getClass();
            // The callbacks run in this order: ManagerFunction kind 1 refreshes and saves, and
            // TimerLambda kinds 0, 1 and 2 start, stop and query this layer's timer.
            new ScoreAdjustDialog(this.manager.context, scoreConfig, new ManagerFunction(this.manager, 1), new TimerLambda(this.manager, 0, scoreConfig), new TimerLambda(this.manager, 1, scoreConfig), new TimerLambda(this.manager, 2, scoreConfig)).show();
            return;
        }
        this.manager.launchEditor(layerConfig);
    }

    @Override
    public final void onSettingClick(LayerConfig layerConfig, int i) {
        if (layerConfig == null) {
            return;
        }
        this.manager.launchEditor(layerConfig);
    }
}
