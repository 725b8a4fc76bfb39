/*
 * Collects what a fragment-scoped component needs: the three parent components given to the
 * constructor, and the fragment, set through fragment(). build() checks that the fragment was set,
 * then constructs ActivityComponentImpl from the three parents only.
 */
package com.pridevia.app;

import androidx.fragment.app.Fragment;

import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.internal.Preconditions;

/**
 * Builds the fragment component (ActivityComponentImpl) under an activity component; fragment()
 * must be called before build().
 */
public final class FragmentComponentBuilderImpl implements FragmentComponentBuilder2 {
    public final ApplicationComponentImpl singletonComponent;
    public final RetainedComponentImpl retainedComponent;
    public final HiltAppComponent activityComponent;
    public Fragment fragment;

    public FragmentComponentBuilderImpl(ApplicationComponentImpl singletonComponent, RetainedComponentImpl retainedComponent, HiltAppComponent activityComponent) {
        this.singletonComponent = singletonComponent;
        this.retainedComponent = retainedComponent;
        this.activityComponent = activityComponent;
    }

    @Override
    public FragmentComponentBuilder fragment(Fragment fragment) {
        // getClass() throws NullPointerException on null, so a null fragment is rejected here.
        fragment.getClass();
        this.fragment = fragment;
        // Returns itself so calls can be chained.
        return this;
    }

    @Override
    public FragmentComponent build() {
        // Fails when fragment() was never called.
        Preconditions.checkBuilderRequirement(this.fragment, Fragment.class);
        return new ActivityComponentImpl(singletonComponent, retainedComponent, activityComponent);
    }
}
