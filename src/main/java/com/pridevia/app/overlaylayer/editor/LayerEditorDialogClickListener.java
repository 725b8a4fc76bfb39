/*
 * Handles a choice made in a list dialog for either the base layer editor or the time layer
 * editor. The host is stored as the shared AppCompatBaseActivity type together with an index
 * array. onClick casts the host back to the concrete activity that the selector implies.
 */
package com.pridevia.app.overlaylayer.editor;

import android.content.DialogInterface;

import app.compat.delegate.AppCompatBaseActivity;

public final class LayerEditorDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * The indices array is kept by reference, so the caller and the handler work on the same
     * array.
     */
    public LayerEditorDialogClickListener(AppCompatBaseActivity appCompatBaseActivity, int[] indices, int subClassSelector) {
        this.subClassSelector = subClassSelector;
        this.host = appCompatBaseActivity;
        this.indices = indices;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Selector 0 requires the host to be a BaseLayerEditorActivity. Any other selector
        // requires a TimeLayerActivity. A mismatched host throws ClassCastException only when the
        // dialog item is clicked, not at construction.
        switch (this.subClassSelector) {
            case 0: {
                BaseLayerEditorActivity.onChoiceClick((BaseLayerEditorActivity)this.host, this.indices, dialog, which);
                return;
            }
            default: {
                TimeLayerActivity.onTimeChoiceClick((TimeLayerActivity)this.host, this.indices, dialog, which);
            }
        }
    }

    public final AppCompatBaseActivity host;
    public final int[] indices;
    public final int subClassSelector;
}
