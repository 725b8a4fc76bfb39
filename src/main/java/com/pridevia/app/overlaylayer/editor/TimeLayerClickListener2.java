/*
 * Holds an activity and a mode, and on each click calls one of three static TimeLayerActivity
 * methods with the clicked view.
 */
package com.pridevia.app.overlaylayer.editor;

import android.view.View;

/**
 * Click listener for TimeLayerActivity — dispatches to {@code onColorPreviewClick},
 * {@code onBackClick}, or {@code onOkClick} based on mode.
 */
public final class TimeLayerClickListener2 implements View.OnClickListener {

    public final TimeLayerActivity activity;
    public final int mode;

    public TimeLayerClickListener2(TimeLayerActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Mode 0 opens the color preview and 1 goes back. Every other value, including negatives,
        // confirms with onOkClick.
        switch (mode) {
            case 0:
                TimeLayerActivity.onColorPreviewClick(activity, view);
                break;
            case 1:
                TimeLayerActivity.onBackClick(activity, view);
                break;
            default:
                TimeLayerActivity.onOkClick(activity, view);
                break;
        }
    }
}
