/*
 * Confirms a countdown time chosen in an AlertDialog with hour, minute and second NumberPickers.
 * onClick passes the three pickers, the ScoreConfig, the TextView showing the time, the activity
 * and the dialog, in that order, to one of two confirm handlers.
 */
package com.pridevia.app.overlaylayer.editor;

import android.app.AlertDialog;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.pridevia.app.overlaylayer.config.ScoreConfig;

public final class ScoreTimePickerClickListener implements View.OnClickListener {

    /**
     * The pickers and the dialog are kept by reference. The handlers read their values only when
     * the button is clicked, not when the listener is built.
     */
    public ScoreTimePickerClickListener(NumberPicker hourPicker, NumberPicker minutePicker, NumberPicker secondPicker, ScoreConfig scoreConfig, TextView textView, ScoreLayerActivity scoreLayerActivity, AlertDialog alertDialog, int subClassSelector) {
        this.subClassSelector = subClassSelector;
        this.hourPicker = hourPicker;
        this.minutePicker = minutePicker;
        this.secondPicker = secondPicker;
        this.config = scoreConfig;
        this.textView = textView;
        this.activity = scoreLayerActivity;
        this.dialog = alertDialog;
    }

    @Override
    public void onClick(final View v) {
        // Selector 0 uses onTimePickerConfirm, while any other value uses confirmTimePicker with
        // identical arguments.
        switch (this.subClassSelector) {
            case 0: {
                ScoreLayerActivity.onTimePickerConfirm(this.hourPicker, this.minutePicker, this.secondPicker, this.config, this.textView, this.activity, this.dialog, v);
                return;
            }
            default: {
                ScoreLayerActivity.confirmTimePicker(this.hourPicker, this.minutePicker, this.secondPicker, this.config, this.textView, this.activity, this.dialog, v);
            }
        }
    }

    /**
     * The dialog is stored so the chosen handler has it available to act on after reading the
     * pickers.
     */
    public final AlertDialog dialog;
    public final NumberPicker hourPicker;
    public final NumberPicker minutePicker;
    public final NumberPicker secondPicker;
    public final ScoreLayerActivity activity;
    public final ScoreConfig config;
    public final int subClassSelector;
    public final TextView textView;
}
