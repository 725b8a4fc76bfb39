/*
 * Saves state for one of three targets, picked by the kind a set at construction: 0 delegates to
 * p_2.a, 1 to e0_2.d and any other value to the target's V(). Each branch casts b, so the target
 * must have the type its kind expects or saveState throws ClassCastException.
 */
package androidx.activity;

import android.os.Bundle;

import androidx.fragment.app.e0_2;
import androidx.fragment.app.t0_2;

import state.StateSaver;

public final class e_2 implements StateSaver {
    public final int a;
    public final Object b;

    public e_2(int kind, Object target) {
        this.a = kind;
        this.b = target;
    }

    @Override
    public final Bundle saveState() {
        int kind = this.a;
        Object target = this.b;
        switch (kind) {
            case 0:
                return p_2.a((p_2) target);
            case 1:
                return e0_2.d((e0_2) target);
            default:
                return ((t0_2) target).V();
        }
    }
}
