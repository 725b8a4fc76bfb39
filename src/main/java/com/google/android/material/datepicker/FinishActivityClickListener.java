package com.google.android.material.datepicker;

import android.app.Activity;
import android.view.View;

/**
 * Click listener of an R8-merged family; kind 5, the only one the tree uses, closes the target
 * activity.
 */
public final class FinishActivityClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public FinishActivityClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        ((Activity) target).finish();
    }
}
