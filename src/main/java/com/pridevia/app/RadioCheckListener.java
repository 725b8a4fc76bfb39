package com.pridevia.app;

import android.widget.RadioGroup;

/**
 * RadioGroup checked-change listener that forwards the ids array, group and checked id to the
 * Main5Activity handler selected by mode.
 */
public final class RadioCheckListener implements RadioGroup.OnCheckedChangeListener {
    public final int mode;
    public final Main5Activity activity;
    public final int[] ids;

    public RadioCheckListener(Main5Activity activity, int[] ids, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.ids = ids;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        // Every mode except 0 goes to the recording-drawer handler.
        switch (mode) {
            case 0:
                Main5Activity.onAudioSourceChecked(activity, ids, group, checkedId);
                break;
            default:
                Main5Activity.invokeShowRecordingDrawerLambda(activity, ids, group, checkedId);
                break;
        }
    }
}
