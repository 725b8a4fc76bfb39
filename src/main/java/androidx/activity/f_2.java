/*
 * A context-available listener that forwards to one of two static calls on its stored target,
 * chosen by kind a, and does not pass the context on. Kind 0 calls p_2.b, and any other kind calls
 * e0_2.c after casting the target back to e0_2.
 */
package androidx.activity;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.fragment.app.e0_2;

public final class f_2 implements OnContextAvailableListener {
    public final int a;
    public final p_2 b;

    /**
     * Storing the e0_2 in a p_2 field compiles only because e0_2 is a p_2, so the constructor
     * accepts that subtype alone.
     */
    public f_2(e0_2 fragment, int kind) {
        this.a = kind;
        this.b = fragment;
    }

    @Override
    public final void onContextAvailable(Context context) {
        int kind = this.a;
        p_2 target = this.b;
        switch (kind) {
            case 0:
                p_2.b(target);
                return;
            default:
                e0_2.c((e0_2) target);
                return;
        }
    }
}
