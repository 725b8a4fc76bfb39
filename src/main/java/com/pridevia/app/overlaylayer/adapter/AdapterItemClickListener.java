/*
 * Passes a click to one of two static adapter handlers, chosen by the kind given at construction.
 * Kind 0 treats the adapter as LayerChooseDialog.ChooseAdapter and the item as OverlayChoice. Any
 * other kind treats them as MainLayerAdapter and LayerViewHolder.
 */
package com.pridevia.app.overlaylayer.adapter;

import app.overlay.OverlayChoice;

import android.view.View;

import androidx.recyclerview.widget.m0_2;

/**
 * Adapter item click listener; kind 0 dispatches to LayerChooseDialog.ChooseAdapter, any other kind to MainLayerAdapter.
 */
public final class AdapterItemClickListener implements View.OnClickListener {
    public final Object item;
    public final m0_2 adapter;
    public AdapterItemClickListener(m0_2 adapter, Object item, int kind) {
        this.kind = kind;
        this.adapter = adapter;
        this.item = item;
    }

    public final int kind;
    @Override
    public final void onClick(View view) {
        switch (kind) {
            // The casts go through Object, so a pairing that does not match kind compiles but
            // throws ClassCastException only when the view is clicked.
            case 0: LayerChooseDialog.ChooseAdapter.handleItemClick((LayerChooseDialog.ChooseAdapter)(Object)adapter, (OverlayChoice)(Object)item, view); break;
            // Every nonzero kind takes this branch, so for example kind 1 and kind 5 behave the
            // same.
            default: MainLayerAdapter.handleItemClick((MainLayerAdapter)(Object)adapter, (MainLayerAdapter.LayerViewHolder)(Object)item, view); break;
        }
    }
}
