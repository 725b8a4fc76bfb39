/*
 * Drives one scale slider of the template editor. While the thumb moves, only the percent label
 * changes. The selected slot's scale is written and the blocks redrawn once the thumb is released.
 * Mode 0 works on width, any other mode on height.
 */
package com.pridevia.app;

import android.widget.SeekBar;

/**
 * SeekBar listener for scale-percentage controls.
 * mode 0 = scaleX (width) slider, mode 1 = scaleY (height) slider.
 */
public final class PercentSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final int mode;
    public final TemplateEditorActivity activity;

    public PercentSeekListener(TemplateEditorActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        switch (mode) {
            case 0:
                // Runs on every progress change, including programmatic setProgress calls such as
                // those from ZoomScaleListener, because fromUser is not checked.
                TemplateEditorActivity.getTxtW(activity).setText(progress + "%");
                break;
            default:
                TemplateEditorActivity.getTxtH(activity).setText(progress + "%");
                break;
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar bar) {
        switch (mode) {
            case 0:
                // Progress 75 becomes scale 0.75; the float divisor keeps the fraction that
                // integer division would drop.
                TemplateEditorActivity.getSlots(activity)[TemplateEditorActivity.getCurrentSlot(activity)].scaleX = bar.getProgress() / 100f;
                TemplateEditorActivity.refreshBlocks(activity);
                break;
            default:
                TemplateEditorActivity.getSlots(activity)[TemplateEditorActivity.getCurrentSlot(activity)].scaleY = bar.getProgress() / 100f;
                TemplateEditorActivity.refreshBlocks(activity);
                break;
        }
    }
}
