package com.pridevia.app;

import android.app.Service;

import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;

import java.util.Objects;

import util.AppUtils;

/**
 * Builds the retained-activity and service Hilt components from the bound object.
 */
public final class HiltComponentBuilder implements ActivityRetainedComponentBuilder2, HiltServiceComponentBuilder {
    public Object boundObject;
    public final ApplicationComponentImpl component;

    public HiltComponentBuilder(ApplicationComponentImpl component) {
        this.component = component;
    }

    // ActivityRetainedComponentBuilder
    @Override
    public final ActivityRetainedComponent buildRetained() {
        // Throws ClassCastException if only service() was called, because both setters share
        // boundObject.
        AppUtils.checkRequirement((SavedStateHandleHolder) boundObject, SavedStateHandleHolder.class);
        return new RetainedComponentImpl(component);
    }

    @Override
    public final ActivityRetainedComponentBuilder savedStateHandleHolder(SavedStateHandleHolder holder) {
        // A null argument throws NullPointerException, so boundObject is never set to null.
        Objects.requireNonNull(holder);
        this.boundObject = holder;
        // Returns this so calls can be chained.
        return this;
    }

    // HiltServiceComponentBuilder
    @Override
    public final ServiceComponentBuilder service(Service service) {
        Objects.requireNonNull(service);
        this.boundObject = service;
        return this;
    }

    @Override
    public final ServiceComponent build() {
        // Same shared field: this cast fails if the last object bound was a
        // SavedStateHandleHolder.
        AppUtils.checkRequirement((Service) boundObject, Service.class);
        return new ServiceComponentImpl(component);
    }
}
