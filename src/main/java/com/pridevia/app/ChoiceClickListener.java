package com.pridevia.app;

import android.content.DialogInterface;

import java.util.List;

/**
 * Dialog listener whose target type depends on mode: a Main5Activity for mode 0, a List for mode 1,
 * otherwise a Runnable. Any mismatch throws ClassCastException on click.
 */
public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object target;

    public ChoiceClickListener(int mode, Object target) {
        this.mode = mode;
        
        this.target = target;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        switch (this.mode) {
            default: {
                Main5Activity.runOverwriteConfirmed((Runnable)this.target, dialogInterface, n);
                return;
            }
            case 1: {
                Main5Activity.invokeShowAddLayerDialog((List)this.target, dialogInterface, n);
                return;
            }
            case 0: {
                Main5Activity.onInternalDialogClick((Main5Activity)this.target, dialogInterface, n);
                return;
            }
        }
    }
}
