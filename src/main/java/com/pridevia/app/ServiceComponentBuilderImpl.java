/*
 * Stores the Service handed to service() and, on build(), creates a ServiceComponentImpl from the
 * application component given to the constructor.
 */
package com.pridevia.app;

import android.app.Service;

import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.internal.Preconditions;

import java.util.Objects;

/**
 * Builds the service Hilt component; service() must be called before build().
 */
public final class ServiceComponentBuilderImpl implements HiltServiceComponentBuilder {
    public Service service;
    public final ApplicationComponentImpl component;

    public ServiceComponentBuilderImpl(ApplicationComponentImpl component) {
        this.component = component;
    }

    @Override
    public final ServiceComponentBuilder service(Service service) {
        // Rejects null at once, so the field stays null only when service() was never called.
        Objects.requireNonNull(service);
        this.service = service;
        return this;
    }

    @Override
    public final ServiceComponent build() {
        // Throws IllegalStateException when service() was never called, so no component is built
        // without a Service.
        Preconditions.checkBuilderRequirement(service, Service.class);
        return new ServiceComponentImpl(component);
    }
}
