/*
 * Binds a SeekBar, a TimeLayerActivity and a mode. On each click it calls the matching static step
 * handler, which gets the bar, the activity and the clicked view.
 */
package com.pridevia.app.overlaylayer.editor;

import android.view.View;
import android.widget.SeekBar;

/**
 * Click listener for TimeLayerActivity; dispatches one of four handlers
 * (size minus/plus, alpha minus/plus) for the given SeekBar depending on {@code mode}.
 */
public final class TimeLayerSeekClickListener implements View.OnClickListener {

    public final TimeLayerActivity activity;
    public final SeekBar seekBar;
    public final int mode;

    /**
     * The SeekBar comes first in this constructor, but the handlers are called with the SeekBar
     * first and the activity second.
     */
    public TimeLayerSeekClickListener(SeekBar seekBar, TimeLayerActivity activity, int mode) {
        this.mode = mode;
        this.seekBar = seekBar;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Modes 0 to 2 pick size minus, size plus and alpha minus; any other value, e.g. 3 or 7,
        // falls through to onAlphaPlusClick.
        switch (mode) {
            case 0:
                TimeLayerActivity.onSizeMinusClick(seekBar, activity, view);
                return;
            case 1:
                TimeLayerActivity.onSizePlusClick(seekBar, activity, view);
                return;
            case 2:
                TimeLayerActivity.onAlphaMinusClick(seekBar, activity, view);
                return;
            default:
                TimeLayerActivity.onAlphaPlusClick(seekBar, activity, view);
                return;
        }
    }
}
