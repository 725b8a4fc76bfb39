/*
 * Dispatches taps on buttons bound to a SeekBar to twenty-eight static ScoreLayerActivity
 * handlers. Each instance holds only the target SeekBar and a selector. onClick passes both the
 * SeekBar and the clicked view to the chosen handler, so any change to the bar's progress happens
 * inside those handlers.
 */
package com.pridevia.app.overlaylayer.editor;

import android.view.View;
import android.widget.SeekBar;

public final class ScoreSeekBarClickListener implements View.OnClickListener {

    /**
     * The same SeekBar may be shared by several instances with different selectors, for example
     * one for stepping up and one for stepping down.
     */
    public ScoreSeekBarClickListener(SeekBar seekBar, int subClassSelector) {
        this.subClassSelector = subClassSelector;
        this.seekBar = seekBar;
    }

    @Override
    public final void onClick(final View v) {
        // Selectors 0 to 26 each select one handler. The numbering follows no name order, for
        // example 2 is onSeekBarDecrement while 15 is onSeekBarIncrement.
        switch (this.subClassSelector) {
            case 0: {
                ScoreLayerActivity.handleSeekBarTapB(this.seekBar, v);
                return;
            }
            case 1: {
                ScoreLayerActivity.onSeekBarTap(this.seekBar, v);
                return;
            }
            case 2: {
                ScoreLayerActivity.onSeekBarDecrement(this.seekBar, v);
                return;
            }
            case 3: {
                ScoreLayerActivity.onSeekBarLevelUp(this.seekBar, v);
                return;
            }
            case 4: {
                ScoreLayerActivity.onSeekBarRange(this.seekBar, v);
                return;
            }
            case 5: {
                ScoreLayerActivity.handleSeekBarTapE(this.seekBar, v);
                return;
            }
            case 6: {
                ScoreLayerActivity.handleSeekBarTapD(this.seekBar, v);
                return;
            }
            case 7: {
                ScoreLayerActivity.handleSeekBarTapA(this.seekBar, v);
                return;
            }
            case 8: {
                ScoreLayerActivity.handleSeekBarTapC(this.seekBar, v);
                return;
            }
            case 9: {
                ScoreLayerActivity.onSeekBarAlign(this.seekBar, v);
                return;
            }
            case 10: {
                ScoreLayerActivity.onSeekBarScaleDown(this.seekBar, v);
                return;
            }
            case 11: {
                ScoreLayerActivity.onSeekBarTap2(this.seekBar, v);
                return;
            }
            case 12: {
                ScoreLayerActivity.onSeekBarLevelDown(this.seekBar, v);
                return;
            }
            case 13: {
                ScoreLayerActivity.onSeekBarFine(this.seekBar, v);
                return;
            }
            case 14: {
                ScoreLayerActivity.onStepClick(this.seekBar, v);
                return;
            }
            case 15: {
                ScoreLayerActivity.onSeekBarIncrement(this.seekBar, v);
                return;
            }
            case 16: {
                ScoreLayerActivity.onSeekBarStep(this.seekBar, v);
                return;
            }
            case 17: {
                ScoreLayerActivity.onSeekBarScaleUp(this.seekBar, v);
                return;
            }
            case 18: {
                ScoreLayerActivity.decreaseSeekBarStepA(this.seekBar, v);
                return;
            }
            case 19: {
                ScoreLayerActivity.onSeekBarClick(this.seekBar, v);
                return;
            }
            case 20: {
                ScoreLayerActivity.onSeekBarNudge(this.seekBar, v);
                return;
            }
            case 21: {
                ScoreLayerActivity.increaseSeekBarStepA(this.seekBar, v);
                return;
            }
            case 22: {
                ScoreLayerActivity.decreaseSeekBarStepB(this.seekBar, v);
                return;
            }
            case 23: {
                ScoreLayerActivity.onSeekBarReset(this.seekBar, v);
                return;
            }
            case 24: {
                ScoreLayerActivity.onSeekBarChange(this.seekBar, v);
                return;
            }
            case 25: {
                ScoreLayerActivity.onSeekBarMinimum(this.seekBar, v);
                return;
            }
            case 26: {
                ScoreLayerActivity.onSeekBarSnap(this.seekBar, v);
                return;
            }
            // Selector 27, and any value outside 0 to 26, calls onSeekBarAdjust.
            default: {
                ScoreLayerActivity.onSeekBarAdjust(this.seekBar, v);
            }
        }
    }

    /**
     * The target SeekBar is fixed per instance. Rebinding a button to another bar needs a new
     * listener.
     */
    public final SeekBar seekBar;
    public final int subClassSelector;
}
