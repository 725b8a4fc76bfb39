package com.pridevia.app;

import android.content.DialogInterface;

import java.util.List;

/**
 * Dialog listener whose obj type depends on mode: a Main5Activity for mode 0, a List for mode 1,
 * otherwise a Runnable. Any mismatch throws ClassCastException on click.
 */
public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object obj;

    public ChoiceClickListener(int mode, Object obj) {
        this.mode = mode;
        
        this.obj = obj;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        final int mode = this.mode;
        final Object obj = this.obj;
        switch (mode) {
            default: {
                Main5Activity.runOverwriteConfirmed((Runnable)obj, dialogInterface, n);
                return;
            }
            case 1: {
                Main5Activity.invokeShowAddLayerDialog((List)obj, dialogInterface, n);
                return;
            }
            case 0: {
                Main5Activity.onInternalDialogClick((Main5Activity)obj, dialogInterface, n);
                return;
            }
        }
    }
}
