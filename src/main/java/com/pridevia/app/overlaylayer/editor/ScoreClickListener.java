/*
 * Dispatches clicks from the score layer screen to eleven static handlers on ScoreLayerActivity.
 * Back, OK, template, preview, alpha, countdown and team buttons each get their own instance with
 * a selector. onClick picks the handler and passes the activity and the clicked view.
 */
package com.pridevia.app.overlaylayer.editor;

import android.view.View;

public final class ScoreClickListener implements View.OnClickListener {

    /**
     * The selector is stored without a range check. Its meaning is defined solely by the switch in
     * onClick.
     */
    public ScoreClickListener(ScoreLayerActivity scoreLayerActivity, int subClassSelector) {
        this.subClassSelector = subClassSelector;
        this.activity = scoreLayerActivity;
    }

    @Override
    public void onClick(final View v) {
        // Cases 0 to 9 each map to one handler, for example 7 calls onCountDownClick and 9 calls
        // openCountDownPicker.
        switch (this.subClassSelector) {
            case 0: {
                ScoreLayerActivity.onBackClick(this.activity, v);
                return;
            }
            case 1: {
                ScoreLayerActivity.onOkClick(this.activity, v);
                return;
            }
            case 2: {
                ScoreLayerActivity.onTemplateSelected(this.activity, v);
                return;
            }
            case 3: {
                ScoreLayerActivity.onPreviewClick(this.activity, v);
                return;
            }
            case 4: {
                ScoreLayerActivity.onActionButtonClick(this.activity, v);
                return;
            }
            case 5: {
                ScoreLayerActivity.increaseAlpha(this.activity, v);
                return;
            }
            case 6: {
                ScoreLayerActivity.onEditorClick(this.activity, v);
                return;
            }
            case 7: {
                ScoreLayerActivity.onCountDownClick(this.activity, v);
                return;
            }
            case 8: {
                ScoreLayerActivity.onActivityTitleClick(this.activity, v);
                return;
            }
            case 9: {
                ScoreLayerActivity.openCountDownPicker(this.activity, v);
                return;
            }
            // Selector 10, and any unlisted value, opens the team handler.
            default: {
                ScoreLayerActivity.onTeamClick(this.activity, v);
            }
        }
    }

    public final ScoreLayerActivity activity;
    public final int subClassSelector;
}
