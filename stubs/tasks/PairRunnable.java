// Stands in for the two runnables androidx.core.app.ActivityRecreator posts around a recreate (package-private in
// the served core): kind 1 hands the token to the callbacks, kind 2 unregisters them from the application.
package tasks;

import android.app.Application;

import compat.RecreationCallbacks;

public final class PairRunnable implements Runnable {
    private final Object first;
    private final Object second;
    private final int kind;

    public PairRunnable(Object first, Object second, int kind) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            ((RecreationCallbacks) first).token = second;
        } else {
            ((Application) first).unregisterActivityLifecycleCallbacks((RecreationCallbacks) second);
        }
    }
}
