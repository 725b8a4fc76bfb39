/*
 * Zero-argument Kotlin callback. For a PhoneCameraActivity, kind 0 posts PhoneCameraUiTask kind 3
 * and kind 1 posts kind 4 to the UI thread. Any other kind calls reportFullyDrawn on the activity.
 */
package com.pridevia.app;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.FragmentActivity;

public final class ReportDrawnCallback implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final ComponentActivity activity;

    public ReportDrawnCallback(FragmentActivity fragmentActivity, int kind) {
        this.kind = kind;
        this.activity = fragmentActivity;
    }

    @Override
    public final Object invoke() {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        int kind = this.kind;
        ComponentActivity componentActivity = this.activity;
        switch (kind) {
            case 0:
                // Kinds 0 and 1 cast to PhoneCameraActivity, so they must only be built with one;
                // PhoneCameraUiTask passes them to the WebSocketTransmitter.
                PhoneCameraActivity phoneCameraActivity = (PhoneCameraActivity) componentActivity;
                phoneCameraActivity.getClass();
                phoneCameraActivity.runOnUiThread(new PhoneCameraUiTask(phoneCameraActivity, 3));
                return unit;
            case 1:
                PhoneCameraActivity phoneCameraActivity2 = (PhoneCameraActivity) componentActivity;
                phoneCameraActivity2.getClass();
                phoneCameraActivity2.runOnUiThread(new PhoneCameraUiTask(phoneCameraActivity2, 4));
                return unit;
            default:
                // This branch returns null instead of the Unit the other kinds return.
                componentActivity.reportFullyDrawn();
                return null;
        }
    }
}
