/*
 * Sends a row button click to the adapter's OnActionClickListener. The kind set at construction
 * selects the callback: 0 for settings, 1 for delete, and any other value for modify. Each
 * callback receives the row's config and its current position.
 */
package com.pridevia.app.overlaylayer.adapter;

import android.view.View;

import com.pridevia.app.overlaylayer.config.LayerConfig;

/**
 * Button click listener for MainLayerAdapter rows; kind selects which adapter handler runs.
 */
public final class MainLayerClickListener implements View.OnClickListener {
    public final MainLayerAdapter adapter;
    public final LayerConfig config;
    public final MainLayerAdapter.LayerViewHolder holder;
    public MainLayerClickListener(MainLayerAdapter adapter, LayerConfig config, MainLayerAdapter.LayerViewHolder holder, int kind) {
        this.kind = kind;
        this.adapter = adapter;
        this.config = config;
        this.holder = holder;

    }

    public final int kind;
    @Override
    public final void onClick(View v) {
        // The listener is read at click time, not at bind time, so one set after binding still
        // gets clicks. A null listener makes the click do nothing.
        MainLayerAdapter.OnActionClickListener listener = adapter.getOnActionClickListener();
        if (listener == null) return;
        switch(kind) {
            // The position is read at click time so it reflects moves made since binding.
            // RecyclerView returns NO_POSITION (-1) when the holder's position cannot be
            // determined.
            case 0: listener.onSettingClick(config, holder.getAbsoluteAdapterPosition()); break;
            case 1: listener.onDeleteClick(config, holder.getAbsoluteAdapterPosition()); break;
            default: listener.onModifyClick(config, holder.getAbsoluteAdapterPosition()); break;
        }
    }
}
