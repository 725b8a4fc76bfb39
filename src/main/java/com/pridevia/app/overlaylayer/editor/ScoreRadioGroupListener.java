/*
 * Routes checked-id changes from two radio groups on the score layer to separate handlers. Each
 * receives the shared ScoreConfig, the activity, the group and the newly checked id.
 */
package com.pridevia.app.overlaylayer.editor;

import android.widget.RadioGroup;

import com.pridevia.app.overlaylayer.config.ScoreConfig;

public final class ScoreRadioGroupListener implements RadioGroup.OnCheckedChangeListener {

    public ScoreRadioGroupListener(ScoreConfig scoreConfig, ScoreLayerActivity scoreLayerActivity, int subClassSelector) {
        this.subClassSelector = subClassSelector;
        this.config = scoreConfig;
        this.activity = scoreLayerActivity;
    }

    @Override
    public void onCheckedChanged(final RadioGroup group, final int checkedId) {
        // Selector 0 drives the first group. Every other value drives the second.
        switch (this.subClassSelector) {
            case 0: {
                ScoreLayerActivity.onFirstGroupChecked(this.config, this.activity, group, checkedId);
                return;
            }
            // The checkedId passed on can be -1 when the group is cleared. Handling that case is
            // left to the handler.
            default: {
                ScoreLayerActivity.onSecondGroupChecked(this.config, this.activity, group, checkedId);
            }
        }
    }

    public final ScoreConfig config;
    public final ScoreLayerActivity activity;
    public final int subClassSelector;
}
