/*
 * Holds the application-level and retained components passed in at construction, plus an activity
 * set later. build() checks that an activity was supplied, then creates a new HiltAppComponent
 * from the two parent components.
 */
package app.compat.delegate;

import android.app.Activity;

import com.pridevia.app.ActivityComponentBuilder2;
import com.pridevia.app.ApplicationComponentImpl;
import com.pridevia.app.HiltAppComponent;
import com.pridevia.app.RetainedComponentImpl;

import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.internal.Preconditions;

/**
 * Builds the activity component (HiltAppComponent) under a retained component; activity() must be
 * called before build().
 */
public final class ActivityComponentBuilderImpl implements ActivityComponentBuilder2 {
    public final ApplicationComponentImpl singletonComponent;
    public final RetainedComponentImpl retainedComponent;
    public Activity activity;

    public ActivityComponentBuilderImpl(ApplicationComponentImpl singletonComponent, RetainedComponentImpl retainedComponent) {
        this.singletonComponent = singletonComponent;
        this.retainedComponent = retainedComponent;
    }

    @Override
    public ActivityComponentBuilder activity(Activity activity) {
        // getClass() serves as a null check: a null activity throws NullPointerException before
        // the field is set.
        activity.getClass();
        this.activity = activity;
        // Returning this builder lets activity(...).build() be chained.
        return this;
    }

    @Override
    public ActivityComponent build() {
        // If the activity is still null, Dagger's check throws IllegalStateException and no
        // component is created.
        Preconditions.checkBuilderRequirement(this.activity, Activity.class);
        return new HiltAppComponent(singletonComponent, retainedComponent);
    }
}
