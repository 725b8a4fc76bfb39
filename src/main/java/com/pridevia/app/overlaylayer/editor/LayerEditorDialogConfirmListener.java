/*
 * Relays a confirmed colour pick from a dialog to either the custom title layer or the score
 * layer. Two constructors each fix the selector according to the host type they accept. As a
 * result, the cast in onClick always matches the host that was actually stored. The index array,
 * the view and the PcmCallback helper are passed to the handler unchanged.
 */
package com.pridevia.app.overlaylayer.editor;

import android.content.DialogInterface;
import android.view.View;

import app.compat.delegate.AppCompatBaseActivity;

public final class LayerEditorDialogConfirmListener implements DialogInterface.OnClickListener {

    /**
     * Accepts only a CustomTitleLayerActivity and sets selector 0, which pairs with onColorPicked.
     */
    public LayerEditorDialogConfirmListener(int[] indices, CustomTitleLayerActivity host, View view, callback.PcmCallback helper) {
        this.subClassSelector = 0;
        this.indices = indices;
        this.host = host;
        this.view = view;
        this.helper = helper;
    }

    /**
     * Accepts only a ScoreLayerActivity and sets selector 1, which pairs with
     * onBasketballColorPicked.
     */
    public LayerEditorDialogConfirmListener(int[] indices, View view, ScoreLayerActivity host, callback.PcmCallback helper) {
        this.subClassSelector = 1;
        this.indices = indices;
        this.view = view;
        this.host = host;
        this.helper = helper;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {

        // The two handlers take their arguments in different orders (host before view versus view
        // before host), so each branch lists them explicitly.
        switch (this.subClassSelector) {

            case 0: {
                CustomTitleLayerActivity.onColorPicked(this.indices, (CustomTitleLayerActivity)this.host, this.view, this.helper, dialog, which);
                return;
            }
            default: {
                ScoreLayerActivity.onBasketballColorPicked(this.indices, this.view, (ScoreLayerActivity)this.host, this.helper, dialog, which);
            }
        }
    }

    public final int[] indices;
    public final callback.PcmCallback helper;
    public final AppCompatBaseActivity host;
    public final int subClassSelector;
    public final View view;
}
