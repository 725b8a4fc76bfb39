/*
 * Handles directional nudge buttons for four layer editors, always passing a fixed step of 0.003f.
 * The host is stored as AppCompatBaseActivity and cast in onClick to the activity type the
 * selector requires. The one-argument constructor covers the time layer alone.
 */
package com.pridevia.app.overlaylayer.editor;

import android.view.View;

import app.compat.delegate.AppCompatBaseActivity;

public final class TimeLayerClickListener implements View.OnClickListener {

    // Selector 3 routes clicks to the time layer handler
    public TimeLayerClickListener(TimeLayerActivity timeLayerActivity) {
        this.subClassSelector = 3;
        this.host = timeLayerActivity;
    }

    /**
     * The caller must pair the selector with the matching host: 0 with CustomTitleLayerActivity, 1
     * with ScoreLayerActivity, 2 with TagLayerActivity, and anything else with TimeLayerActivity.
     */
    public TimeLayerClickListener(AppCompatBaseActivity appCompatBaseActivity, int subClassSelector) {
        this.subClassSelector = subClassSelector;
        this.host = appCompatBaseActivity;
    }


    @Override
    public final void onClick(final View v) {
        switch (this.subClassSelector) {

            case 0: {
                // Every branch passes the same 0.003f step. Changing the nudge size means editing
                // all four calls.
                CustomTitleLayerActivity.adjustDpad((CustomTitleLayerActivity)this.host, 0.003f, v);
                return;
            }
            case 1: {
                ScoreLayerActivity.movePreviewScale((ScoreLayerActivity)this.host, 0.003f, v);
                return;
            }
            case 2: {
                TagLayerActivity.onDpadClick((TagLayerActivity)this.host, 0.003f, v);
                return;
            }
            // Reached by selector 3 from the one-argument constructor and by any unlisted value.
            // This handler takes the step before the host, unlike the other three.
            default: {
                TimeLayerActivity.onDpadClick(0.003f, (TimeLayerActivity)this.host, v);
            }
        }
    }

    public final AppCompatBaseActivity host;
    public final int subClassSelector;
}
