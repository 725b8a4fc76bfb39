/*
 * Builder for the view-with-fragment component: a View must be set before build(), which then
 * returns a new, empty ViewComponentImpl.
 */
package com.pridevia.app;

import android.view.View;

import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;

import dagger.internal.Preconditions;

public final class ViewWithFragmentComponentBuilderImpl implements HiltViewWithFragmentComponentBuilder {

    public View view;

    public ViewWithFragmentComponentBuilderImpl() {
    }

    @Override
    public ViewWithFragmentComponentBuilder view(View view) {
        // getClass() rejects a null view immediately, and build() then throws
        // IllegalStateException if view() was never called.
        view.getClass();
        this.view = view;
        return this;
    }

    @Override
    public ViewWithFragmentComponent build() {
        Preconditions.checkBuilderRequirement(this.view, View.class);
        return new ViewComponentImpl();
    }
}
