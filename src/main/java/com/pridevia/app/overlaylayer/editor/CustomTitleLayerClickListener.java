/*
 * Dispatches clicks from the custom title layer editor to twelve static handlers on
 * CustomTitleLayerActivity. A button's instance stores the activity and a selector. onClick picks
 * the handler by that selector and passes the activity and the clicked view, so exit, alpha,
 * colour, size, scale and commit buttons can all share this one class.
 */
package com.pridevia.app.overlaylayer.editor;

import android.view.View;

public final class CustomTitleLayerClickListener implements View.OnClickListener {

    /**
     * Unlike the base layer listener, this constructor takes the activity first and the selector
     * second.
     */
    public CustomTitleLayerClickListener(CustomTitleLayerActivity customTitleLayerActivity, int subClassSelector) {
        this.subClassSelector = subClassSelector;
        this.activity = customTitleLayerActivity;
    }

    @Override
    public void onClick(final View v) {
        // Cases 0 to 10 each call one handler, for example 4 calls pickMainColor and 8 calls
        // decreaseSubSize.
        switch (this.subClassSelector) {
            case 0: {
                CustomTitleLayerActivity.exitActivity(this.activity, v);
                return;
            }
            case 1: {
                CustomTitleLayerActivity.decreaseAlpha(this.activity, v);
                return;
            }
            case 2: {
                CustomTitleLayerActivity.increaseAlpha(this.activity, v);
                return;
            }
            case 3: {
                CustomTitleLayerActivity.commitChanges(this.activity, v);
                return;
            }
            case 4: {
                CustomTitleLayerActivity.pickMainColor(this.activity, v);
                return;
            }
            case 5: {
                CustomTitleLayerActivity.pickSubColor(this.activity, v);
                return;
            }
            case 6: {
                CustomTitleLayerActivity.decreaseMainSize(this.activity, v);
                return;
            }
            case 7: {
                CustomTitleLayerActivity.increaseMainSize(this.activity, v);
                return;
            }
            case 8: {
                CustomTitleLayerActivity.decreaseSubSize(this.activity, v);
                return;
            }
            case 9: {
                CustomTitleLayerActivity.increaseSubSize(this.activity, v);
                return;
            }
            case 10: {
                CustomTitleLayerActivity.decreaseScale(this.activity, v);
                return;
            }
            // Selector 11, and any out-of-range value, ends in increaseScale.
            default: {
                CustomTitleLayerActivity.increaseScale(this.activity, v);
            }
        }
    }

    public final CustomTitleLayerActivity activity;
    public final int subClassSelector;
}
