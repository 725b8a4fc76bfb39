// Stands in for androidx.core.app.ActivityRecreator$LifecycleCheckCallbacks (package-private in the served core):
// watches the activity being recreated and holds the token handed over by tasks.PairRunnable.
package compat;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public final class RecreationCallbacks implements Application.ActivityLifecycleCallbacks {
    public final Activity activity;
    public Object token;
    public boolean destroyed;

    public RecreationCallbacks(Activity activity) {
        this.activity = activity;
    }

    @Override public void onActivityCreated(Activity a, Bundle state) {}
    @Override public void onActivityStarted(Activity a) {}
    @Override public void onActivityResumed(Activity a) {}
    @Override public void onActivityPaused(Activity a) {}
    @Override public void onActivityStopped(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle state) {}

    @Override
    public void onActivityDestroyed(Activity a) {
        if (a == activity) {
            destroyed = true;
        }
    }
}
