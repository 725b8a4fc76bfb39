/*
 * Forwards a change of the second-score toggle to ScoreLayerActivity.onSecondScoreToggled. The
 * handler receives the stored ScoreConfig and activity together with the button and its new
 * checked state.
 */
package com.pridevia.app.overlaylayer.editor;

import android.widget.CompoundButton;

import com.pridevia.app.overlaylayer.config.ScoreConfig;

public final class ScoreCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    public ScoreCheckedChangeListener(ScoreLayerActivity scoreLayerActivity, ScoreConfig scoreConfig) {
        this.config = scoreConfig;
        this.activity = scoreLayerActivity;
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // Runs on every checked change, including programmatic setChecked calls that alter the
        // state.
        ScoreLayerActivity.onSecondScoreToggled(this.config, this.activity, buttonView, isChecked);
    }

    public final ScoreConfig config;
    public final ScoreLayerActivity activity;
}
