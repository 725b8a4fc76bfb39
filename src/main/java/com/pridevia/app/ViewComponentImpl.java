/*
 * Empty Hilt view component without bindings; ViewWithFragmentComponentBuilderImpl returns a new
 * one from each build().
 */
package com.pridevia.app;

import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.internal.GeneratedComponent;

public final class ViewComponentImpl implements ViewComponent, GeneratedComponent, ViewWithFragmentComponent {
    public ViewComponentImpl() {
    }
}
