/*
 * Holds an activity and a mode code. On each click it calls the matching static TagLayerActivity
 * method with the activity and the clicked view.
 */
package com.pridevia.app.overlaylayer.editor;

import android.view.View;

/**
 * Click listener for TagLayerActivity; {@code mode} selects which of six
 * activity handlers receives the click.
 */
public final class TagLayerClickListener implements View.OnClickListener {

    public final TagLayerActivity activity;
    public final int mode;

    public TagLayerClickListener(TagLayerActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Modes 0 to 4 map in order to size minus, size plus, alpha minus, alpha plus and back.
        // Any other value, e.g. 5 or -1, confirms through onOkClick.
        switch (mode) {
            case 0:
                TagLayerActivity.onSizeMinusClick(activity, view);
                return;
            case 1:
                TagLayerActivity.onSizePlusClick(activity, view);
                return;
            case 2:
                TagLayerActivity.onAlphaMinusClick(activity, view);
                return;
            case 3:
                TagLayerActivity.onAlphaPlusClick(activity, view);
                return;
            case 4:
                TagLayerActivity.onBackClick(activity, view);
                return;
            default:
                TagLayerActivity.onOkClick(activity, view);
                return;
        }
    }
}
