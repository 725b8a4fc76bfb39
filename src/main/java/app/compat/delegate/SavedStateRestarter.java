/*
 * Supplies a saved-state bundle in one of two modes, chosen by which constructor is used. The
 * activity constructor makes kind 0, which returns an empty bundle after touching the activity's
 * delegate. The registry constructor makes kind 1, which registers itself at once under the
 * restarter key and saves its insertion-ordered set of class names as a string list.
 */
package app.compat.delegate;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import androidx.appcompat.app.AppCompatActivity;
import androidx.savedstate.SavedStateRegistry;

import kotlin.jvm.internal.Intrinsics;

public final class SavedStateRestarter implements SavedStateRegistry.SavedStateProvider {

    public final int kind;
    public final Object data;

    public SavedStateRestarter(AppCompatActivity activity) {
        this.kind = 0;
        this.data = activity;
    }

    public SavedStateRestarter(SavedStateRegistry registry) {
        this.kind = 1;
        Intrinsics.checkNotNullParameter(registry, "registry");
        this.data = new LinkedHashSet();
        // The set is assigned on the line before registering, so it already exists if the registry
        // asks for state straight away.
        registry.registerSavedStateProvider("androidx.savedstate.Restarter", this);
    }

    @Override
    public final Bundle saveState() {
        switch (kind) {

            case 0:
            {
                Bundle outState = new Bundle();
                AppCompatActivity activity = (AppCompatActivity) data;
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
