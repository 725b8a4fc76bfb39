package app.compat.delegate;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import savedstate.StateProvider;
import savedstate.StateRegistry;
import util.AppUtils;

/**
 * Kind 0 wraps an activity; kind 1 holds a set of class names and registers itself as a state
 * provider.
 */
public final class SavedStateRestarter implements StateProvider {

    public final int kind;
    public final Object data;

    public SavedStateRestarter(AppCompatBaseActivity activity) {
        this.kind = 0;
        this.data = activity;
    }

    public SavedStateRestarter(StateRegistry registry) {
        this.kind = 1;
        AppUtils.checkParameterIsNotNull(registry, "registry");
        this.data = new LinkedHashSet();
        // The LinkedHashSet keeps the saved list in insertion order without duplicates.
        registry.registerProvider("androidx.savedstate.Restarter", this);
    }

    @Override
    public final Bundle saveState() {
        switch (kind) {

            case 0:
            {
                Bundle outState = new Bundle();
                AppCompatBaseActivity activity = (AppCompatBaseActivity) data;
                // Kind 0 always saves an empty bundle; a null delegate throws here.
                activity.getDelegate().getClass();
                return outState;
            }
            default:
            {
                Bundle outState = new Bundle();
                outState.putStringArrayList(
                        "classes_to_restore", new ArrayList<>((Set) data));
                return outState;
            }
        }
    }
}
