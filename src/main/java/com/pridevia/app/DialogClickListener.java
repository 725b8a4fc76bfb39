/*
 * Lets one click-listener class serve two Main5Activity dialogs. The mode picks a static handler,
 * which receives the EditText captured when the dialog was built, the dialog and the pressed
 * button.
 */
package com.pridevia.app;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Dialog click listener that passes the dialog's input field to the Main5Activity handler
 * selected by mode.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Main5Activity activity;
    public final EditText input;

    public DialogClickListener(Main5Activity activity, EditText input, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Mode 0 confirms a template save; every other mode relays the network-stream layer
        // dialog.
        switch (mode) {
            case 0:
                Main5Activity.onSaveTemplateConfirmed(activity, input, dialog, which);
                break;
            default:
                Main5Activity.relayNetworkStreamLayerDialog(activity, input, dialog, which);
                break;
        }
    }
}
