/*
 * Forwards clicks from the base layer editor's controls to ten static handlers on
 * BaseLayerEditorActivity. Each button gets an instance carrying the activity and a selector.
 * onClick switches on the selector and calls the matching handler with the activity and the
 * clicked view.
 */
package com.pridevia.app.overlaylayer.editor;

import android.view.View;

public final class BaseLayerEditorClickListener implements View.OnClickListener {

    /**
     * The selector comes first here, unlike most sibling listeners. Changing the call sites must
     * respect this order.
     */
    public BaseLayerEditorClickListener(int subClassSelector, BaseLayerEditorActivity baseLayerEditorActivity) {
        this.subClassSelector = subClassSelector;
        this.activity = baseLayerEditorActivity;
    }

    @Override
    public void onClick(final View v) {
        // Selectors 0 to 8 map one-to-one onto the cases, for example 5 calls increaseSize.
        switch (this.subClassSelector) {
            case 0: {
                BaseLayerEditorActivity.toggleBold(this.activity, v);
                return;
            }
            case 1: {
                BaseLayerEditorActivity.toggleItalic(this.activity, v);
                return;
            }
            case 2: {
                BaseLayerEditorActivity.toggleUnderline(this.activity, v);
                return;
            }
            case 3: {
                BaseLayerEditorActivity.onColorPreviewClick(this.activity, v);
                return;
            }
            case 4: {
                BaseLayerEditorActivity.decreaseSize(this.activity, v);
                return;
            }
            case 5: {
                BaseLayerEditorActivity.increaseSize(this.activity, v);
                return;
            }
            case 6: {
                BaseLayerEditorActivity.decreaseAlpha(this.activity, v);
                return;
            }
            case 7: {
                BaseLayerEditorActivity.increaseAlpha(this.activity, v);
                return;
            }
            case 8: {
                BaseLayerEditorActivity.onBackClicked(this.activity, v);
                return;
            }
            // Selector 9, and any value not listed above, reaches onOkClicked. A stray selector
            // therefore behaves as the OK button.
            default: {
                BaseLayerEditorActivity.onOkClicked(this.activity, v);
            }
        }
    }

    public final BaseLayerEditorActivity activity;
    public final int subClassSelector;
}
