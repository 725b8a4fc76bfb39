/*
 * Application-level Dagger component that holds one memoized provider per application-wide
 * binding, each wrapping a BindingFactory keyed by an integer id. DoubleCheck makes each binding
 * build at most once, on the first get(), and later calls return that same instance. The
 * retained-activity and service builders both receive this instance, so components created below
 * it share these singletons.
 */
package com.pridevia.app;

import com.google.common.collect.ImmutableSet;

import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;

import javax.inject.Provider;
import dagger.internal.DoubleCheck;

import java.util.Set;

public final class ApplicationComponentImpl extends AppComponentBase {

    /**
     * Reference to this component, handed to the child builders so that they resolve bindings
     * against it.
     */
    public final ApplicationComponentImpl self;
    public final ApplicationContextModule contextModule;
    public final Provider platformBridgeProvider;
    public final Provider contextProvider;
    public final Provider platformSurfaceProvider;
    public final Provider usbCameraProvider;
    public final Provider cameraInputProvider;
    public final Provider mediaPlayerProvider;
    public final Provider actionCameraProvider;
    public final Provider streamingProvider;
    public final Provider recordingProvider;
    public final Provider videoEngineProvider;
    public final Provider templateRepositoryProvider;
    public final Provider gsonProvider;
    public final Provider layerRepositoryProvider;
    public final Provider streamingRepositoryProvider;
    public final Provider recordingRepositoryProvider;

    public ApplicationComponentImpl(ApplicationContextModule applicationContextModule) {
        this.self = this;
        this.contextModule = applicationContextModule;
        // DoubleCheck.provider does not call the wrapped factory, so no binding is built in this
        // constructor. The assignment order, which does not follow the ids, therefore builds
        // nothing by itself; each instance is created on its first get().
        this.contextProvider = DoubleCheck.provider(new BindingFactory(this, 1));
        this.usbCameraProvider = DoubleCheck.provider(new BindingFactory(this, 3));
        this.cameraInputProvider = DoubleCheck.provider(new BindingFactory(this, 4));
        this.mediaPlayerProvider = DoubleCheck.provider(new BindingFactory(this, 5));
        this.actionCameraProvider = DoubleCheck.provider(new BindingFactory(this, 6));
        this.platformSurfaceProvider = DoubleCheck.provider(new BindingFactory(this, 2));
        this.streamingProvider = DoubleCheck.provider(new BindingFactory(this, 7));
        this.videoEngineProvider = DoubleCheck.provider(new BindingFactory(this, 9));
        this.recordingProvider = DoubleCheck.provider(new BindingFactory(this, 8));
        this.gsonProvider = DoubleCheck.provider(new BindingFactory(this, 11));
        this.templateRepositoryProvider = DoubleCheck.provider(new BindingFactory(this, 10));
        this.platformBridgeProvider = DoubleCheck.provider(new BindingFactory(this, 0));
        this.layerRepositoryProvider = DoubleCheck.provider(new BindingFactory(this, 12));
        this.streamingRepositoryProvider = DoubleCheck.provider(new BindingFactory(this, 13));
        this.recordingRepositoryProvider = DoubleCheck.provider(new BindingFactory(this, 14));
    }

    @Override
    public Set getDisableFragmentGetContextFix() {
        return ImmutableSet.of();
    }

    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
        return new HiltComponentBuilder(this.self);
    }

    @Override
    public ServiceComponentBuilder serviceComponentBuilder() {
        return new ServiceComponentBuilderImpl(this.self);
    }
}
