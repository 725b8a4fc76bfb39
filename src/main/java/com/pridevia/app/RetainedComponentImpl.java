/*
 * Retained-activity component that creates a new activity component builder on each call, passing
 * the application component and itself. It also serves one ActivityRetainedLifecycle for its whole
 * lifetime.
 */
package com.pridevia.app;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;

import javax.inject.Provider;
import dagger.internal.DoubleCheck;

import app.compat.delegate.ActivityComponentBuilderImpl;

/**
 * Retained-scope component: builds activity components and provides the
 * ActivityRetainedLifecycle.
 */
public final class RetainedComponentImpl extends ActivityRetainedComponentHolder {
    /**
     * Refers to this object; it is passed as the parent to each activity component builder.
     */
    public final RetainedComponentImpl self = this;
    public final ApplicationComponentImpl component;
    public final Provider lifecycleProvider;

	// constructor
    public RetainedComponentImpl(ApplicationComponentImpl component) {
        this.component = component;
        // DoubleCheck makes the first get() create the lifecycle and every later get() on this
        // component return that same object; separate RetainedComponentImpl instances each hold
        // their own.
        this.lifecycleProvider = DoubleCheck.provider(new ActivityRetainedLifecycleProvider());
    }

    @Override
    public final ActivityComponentBuilder activityComponentBuilder() {
        RetainedComponentImpl self = this.self;
        ApplicationComponentImpl component = this.component;
        return new ActivityComponentBuilderImpl(component, self);
    }

    @Override
    public final ActivityRetainedLifecycle getActivityRetainedLifecycle() {
        Provider provider = this.lifecycleProvider;
        return (ActivityRetainedLifecycle) provider.get();
    }
}
