package com.google.android.material.datepicker;

import android.app.Activity;
import android.view.View;

/**
 * Click listener whose kind picks the action on its target. Kind 5 closes the target activity.
 */
public final class m_2 implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public m_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 5:
                ((Activity) target).finish();
                return;
            default:
                return;
        }
    }
}
