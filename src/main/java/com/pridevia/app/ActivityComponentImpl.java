/*
 * Activity-scoped Hilt component that answers view-model factory requests by delegating to the
 * HiltAppComponent passed in. It creates a fresh view-with-fragment builder on each request.
 */
package com.pridevia.app;

import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;

public final class ActivityComponentImpl extends FragmentComponentHolder {
    public final HiltAppComponent component;

	// constructor
    public ActivityComponentImpl(ApplicationComponentImpl applicationComponent, RetainedComponentImpl retainedComponent, HiltAppComponent component) {
        // Only this reference is kept, and getHiltInternalFactoryFactory reads it, so it must not
        // be null.
        this.component = component;
    }

    @Override
    public final DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
        HiltAppComponent component = this.component;
        return component.getHiltInternalFactoryFactory();
    }

    @Override
    public final ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
        // A new builder is made on every call; nothing is cached here.
        return new ViewWithFragmentComponentBuilderImpl();
    }
}
