/*
 * Routes a view click to one of the static Main5Activity handlers, chosen by the mode fixed at
 * construction. Every handler receives the same pair, the owning activity and the clicked view. So
 * one listener class can serve many buttons, each with its own mode value, and it keeps no state
 * beyond its two final fields.
 */
package com.pridevia.app;

import android.view.View;

public final class ActivityClickListener implements View.OnClickListener {
    /**
     * Selects the handler: values 0 through 19 each have their own case, and any other value falls
     * to the default branch.
     */
    public final int mode;
    public final Main5Activity activity;

    /**
     * The activity is held for the listener's whole lifetime and is passed to whichever handler
     * the mode selects.
     */
    public ActivityClickListener(Main5Activity activity, int mode) {
        this.mode = mode;
        
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View view) {
        // Fields are copied to locals before the switch, and each branch returns at once, so
        // exactly one handler runs per click.
        final int mode = this.mode;
        final Main5Activity activity = this.activity;
        switch (mode) {
            // The default branch also catches out-of-range modes, so a mode of 20 or -1 runs
            // refreshSceneTemplates instead of failing. A new handler therefore needs its own case
            // here, because a missing case is not reported.
            default: {
                Main5Activity.refreshSceneTemplates(activity, view);
                return;
            }
            case 19: {
                Main5Activity.closeImageSettings(activity, view);
                return;
            }
            case 18: {
                Main5Activity.removeCurrentImage(activity, view);
                return;
            }
            case 17: {
                Main5Activity.onImageSettingsClick(activity, view);
                return;
            }
            case 16: {
                Main5Activity.usbCameraSettingsOkClicked(activity, view);
                return;
            }
            case 15: {
                Main5Activity.usbCameraDialogClicked(activity, view);
                return;
            }
            case 14: {
                Main5Activity.closeActionCameraPanel(activity, view);
                return;
            }
            case 13: {
                Main5Activity.reloadActionCameraSettings(activity, view);
                return;
            }
            case 12: {
                Main5Activity.showActionCameraWifiDialog(activity, view);
                return;
            }
            case 11: {
                Main5Activity.actionCameraPanelClicked(activity, view);
                return;
            }
            case 10: {
                Main5Activity.relayActionCameraClick(activity, view);
                return;
            }
            case 9: {
                Main5Activity.connectActionCamera(activity, view);
                return;
            }
            case 8: {
                Main5Activity.onRefreshVideoSettingsClick(activity, view);
                return;
            }
            case 7: {
                Main5Activity.removeCurrentVideo(activity, view);
                return;
            }
            case 6: {
                Main5Activity.showNextImage(activity, view);
                return;
            }
            case 5: {
                Main5Activity.showPreviousImage(activity, view);
                return;
            }
            case 4: {
                Main5Activity.relayVideoSettingsClick(activity, view);
                return;
            }
            case 3: {
                Main5Activity.onVideoSettingsApply(activity, view);
                return;
            }
            case 2: {
                Main5Activity.showNextVideo(activity, view);
                return;
            }
            case 1: {
                Main5Activity.showPreviousVideo(activity, view);
                return;
            }
            case 0: {
                Main5Activity.onVideoSettingsClick(activity, view);
                return;
            }
        }
    }
}
