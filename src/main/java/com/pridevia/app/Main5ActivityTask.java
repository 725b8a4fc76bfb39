/*
 * Runnable that dispatches one of many Main5Activity static actions chosen by kind. This lets one
 * class stand for each posted UI action: panel display, adding layers of various source types,
 * preview ratio changes and recording start.
 */
package com.pridevia.app;

public final class Main5ActivityTask implements Runnable {
    public final int kind;
    public final Main5Activity activity;

    public Main5ActivityTask(Main5Activity main5Activity, int kind) {
        this.kind = kind;
        this.activity = main5Activity;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Main5Activity main5Activity = this.activity;
        // Kinds 0 and 1 handle the action-camera panel, and kinds 2 to 7 add a video, image,
        // network-stream, camera, action-camera or remote-source layer. Kind 8 adjusts the preview
        // aspect ratio, 9 handles the record button and 10 starts recording from the drawer. Any
        // other kind, such as 11, also goes to a drawer recording start.
        switch (kind) {
            case 0:
                Main5Activity.relayActionCameraPanel(main5Activity);
                break;
            case 1:
                Main5Activity.showActionCameraPanel(main5Activity);
                break;
            case 2:
                Main5Activity.runAddVideoLayer(main5Activity);
                break;
            case 3:
                Main5Activity.invokeAddImageLayer(main5Activity);
                break;
            case 4:
                Main5Activity.relayAddNetworkStreamLayer(main5Activity);
                break;
            case 5:
                Main5Activity.invokeAddCameraLayer(main5Activity);
                break;
            case 6:
                Main5Activity.invokeAddActionCameraLayer(main5Activity);
                break;
            case 7:
                Main5Activity.invokeAddRemoteSourceLayer(main5Activity);
                break;
            case 8:
                Main5Activity.adjustPreviewAspectRatio(main5Activity);
                break;
            case 9:
                Main5Activity.recordButtonClicked(main5Activity);
                break;
            case 10:
                Main5Activity.invokeStartRecordingFromDrawer(main5Activity);
                break;
            default:
                Main5Activity.startRecordingFromDrawer(main5Activity);
                break;
        }
    }
}
