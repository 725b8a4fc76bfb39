/*
 * Forwards switch toggles on the score layer to three static handlers. The handler is chosen by
 * the selector, and the activity, button and new state are passed through.
 */
package com.pridevia.app.overlaylayer.editor;

import android.widget.CompoundButton;

public final class ScoreSwitchCheckListener implements CompoundButton.OnCheckedChangeListener {

    public ScoreSwitchCheckListener(ScoreLayerActivity scoreLayerActivity, int subClassSelector) {
        this.subClassSelector = subClassSelector;
        this.activity = scoreLayerActivity;
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // Selectors 0 and 1 call onDoubleScoreChanged and onCreateToggle.
        switch (this.subClassSelector) {
            case 0: {
                ScoreLayerActivity.onDoubleScoreChanged(this.activity, buttonView, isChecked);
                return;
            }
            case 1: {
                ScoreLayerActivity.onCreateToggle(this.activity, buttonView, isChecked);
                return;
            }
            // Any other selector calls onDoubleScoreToggled. Switches using selector 0 and those
            // using this branch reach different handlers.
            default: {
                ScoreLayerActivity.onDoubleScoreToggled(this.activity, buttonView, isChecked);
            }
        }
    }

    public final ScoreLayerActivity activity;
    public final int subClassSelector;
}
