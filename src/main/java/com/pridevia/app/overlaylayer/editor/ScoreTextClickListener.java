/*
 * Routes clicks on score layer text rows to title, score-text or team-name handlers. Each instance
 * carries the activity and the TextView the handler reads or updates.
 */
package com.pridevia.app.overlaylayer.editor;

import android.view.View;
import android.widget.TextView;

public final class ScoreTextClickListener implements View.OnClickListener {

    /**
     * The stored TextView may differ from the clicked view passed to onClick. Handlers receive
     * both.
     */
    public ScoreTextClickListener(ScoreLayerActivity scoreLayerActivity, TextView textView, int subClassSelector) {
        this.subClassSelector = subClassSelector;
        this.activity = scoreLayerActivity;
        this.textView = textView;
    }

    @Override
    public void onClick(final View v) {
        // Selector 0 opens the title handler, 1 the score text handler, and any other value the
        // team name handler.
        switch (this.subClassSelector) {
            case 0: {
                ScoreLayerActivity.onScoreTitleClick(this.activity, this.textView, v);
                return;
            }
            case 1: {
                ScoreLayerActivity.onScoreTextClick(this.activity, this.textView, v);
                return;
            }
            default: {
                ScoreLayerActivity.onTeamNameClick(this.activity, this.textView, v);
            }
        }
    }

    public final ScoreLayerActivity activity;
    public final TextView textView;
    public final int subClassSelector;
}
