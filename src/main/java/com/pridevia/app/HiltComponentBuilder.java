/*
 * Two-step builder for the retained component. savedStateHandleHolder must be called with a
 * non-null holder before build. build checks that a holder was bound and then creates a
 * RetainedComponentImpl.
 */
package com.pridevia.app;

import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;

import java.util.Objects;

import dagger.internal.Preconditions;

/**
 * Builds the retained-activity Hilt component from the bound object. The service component has
 * its own builder, ServiceComponentBuilderImpl.
 */
public final class HiltComponentBuilder implements ActivityRetainedComponentBuilder2 {
    public Object boundObject;
    public final ApplicationComponentImpl component;

    public HiltComponentBuilder(ApplicationComponentImpl component) {
        this.component = component;
    }

    // ActivityRetainedComponentBuilder
    @Override
    public final ActivityRetainedComponent build() {
        // Throws if build runs before savedStateHandleHolder; only the presence of the holder is
        // checked, and the component is built from the application component alone.
        Preconditions.checkBuilderRequirement((SavedStateHandleHolder) boundObject, SavedStateHandleHolder.class);
        return new RetainedComponentImpl(component);
    }

    @Override
    public final ActivityRetainedComponentBuilder savedStateHandleHolder(SavedStateHandleHolder holder) {
        // Rejects null when binding, so the failure points at the caller and not at build.
        Objects.requireNonNull(holder);
        this.boundObject = holder;
        return this;
    }
}
