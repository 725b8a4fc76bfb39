/*
 * Lets one callback class serve four activity-result registrations in Main5Activity. The mode
 * fixed at construction picks which static handler receives the result, cast to the type that
 * handler expects.
 */
package com.pridevia.app;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.List;

/**
 * ActivityResultCallback dispatcher: modes 0-2 pass a result list, the last mode an
 * ActivityResult, to the matching Main5Activity handler.
 */
public final class ActivityResultHandler implements ActivityResultCallback {
    public final int mode;
    public final Main5Activity activity;

    public ActivityResultHandler(Main5Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object result) {
        // Every mode other than 0, 1 or 2 reaches the default, so the result must then be an
        // ActivityResult or the cast throws ClassCastException.
        switch (mode) {
            case 0:
                Main5Activity.onSourceListUpdated(activity, (List) result);
                break;
            case 1:
                Main5Activity.newLayersAdded(activity, (List) result);
                break;
            case 2:
                Main5Activity.onSourceListReady(activity, (List) result);
                break;
            default:
                Main5Activity.onTemplateEditorResult(activity, (ActivityResult) result);
                break;
        }
    }
}
