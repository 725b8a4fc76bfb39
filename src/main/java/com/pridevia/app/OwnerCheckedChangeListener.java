/*
 * Forwards a radio-group selection change, together with the owning Main5Activity, to a static
 * handler chosen by mode.
 */
package com.pridevia.app;

import android.widget.RadioGroup;

public final class OwnerCheckedChangeListener implements RadioGroup.OnCheckedChangeListener {
    public final int mode;
    public final Main5Activity activity;

    public OwnerCheckedChangeListener(Main5Activity activity, int mode) {
        this.mode = mode;
        
        this.activity = activity;
    }
    
    @Override
    public final void onCheckedChanged(final RadioGroup group, final int n) {
        final int mode = this.mode;
        final Main5Activity activity = this.activity;
        // n is the newly checked button id, or -1 when the group's check is cleared. Modes 0, 1
        // and 2 have their own handlers, and every other value goes to onRecordModeChecked.
        switch (mode) {
            default: {
                Main5Activity.onRecordModeChecked(activity, group, n);
                return;
            }
            case 2: {
                Main5Activity.onBgmLoopModeChecked(activity, group, n);
                return;
            }
            case 1: {
                Main5Activity.onVideoMuteChecked(activity, group, n);
                return;
            }
            case 0: {
                Main5Activity.videoSettingsRadioChecked(activity, group, n);
                return;
            }
        }
    }
}
