/*
 * Dismiss listener that forwards the dismissed dialog and the owning Main5Activity to a handler
 * chosen by mode.
 */
package com.pridevia.app;

import android.content.DialogInterface;

public final class ActivityClickListener2 implements DialogInterface.OnDismissListener {
    public final int mode;
    public final Main5Activity activity;

    public ActivityClickListener2(Main5Activity activity, int mode) {
        this.mode = mode;
        
        this.activity = activity;
    }
    
    @Override
    public final void onDismiss(final DialogInterface dialogInterface) {
        final int mode = this.mode;
        final Main5Activity activity = this.activity;
        // Only mode 0 goes to relayVideoSettingsDismiss. Every other value, including out-of-range
        // ones, goes to onImageSettingsDismissed.
        switch (mode) {
            default: {
                Main5Activity.onImageSettingsDismissed(activity, dialogInterface);
                return;
            }
            case 0: {
                Main5Activity.relayVideoSettingsDismiss(activity, dialogInterface);
                return;
            }
        }
    }
}
