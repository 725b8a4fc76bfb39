/*
 * Stateless listener that forwards the radio group and its checked button id to
 * applyWhiteBalanceSelection.
 */
package com.pridevia.app;

import android.widget.RadioGroup;

public final class RadioGroupListener implements RadioGroup.OnCheckedChangeListener {
    public RadioGroupListener() {
    }
    
    @Override
    public final void onCheckedChanged(final RadioGroup radioGroup, final int n) {
        Main5Activity.applyWhiteBalanceSelection(radioGroup, n);
    }
}
