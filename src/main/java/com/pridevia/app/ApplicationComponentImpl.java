package com.pridevia.app;

import collect.FixedSet;
import collect.SetConstants;

import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;

import di.Provider2;
import di.Providers;

import java.util.Set;

/**
 * Application-wide component that holds one provider per binding id. BindingFactory picks the
 * binding from the id passed with this component.
 */
public final class ApplicationComponentImpl extends AppSingletonComponent {

    public final ApplicationComponentImpl self;
    public final ApplicationContextModule contextModule;
    public final Provider2 provider0;
    public final Provider2 provider1;
    public final Provider2 provider2;
    public final Provider2 provider3;
    public final Provider2 provider4;
    public final Provider2 provider5;
    public final Provider2 provider6;
    public final Provider2 provider7;
    public final Provider2 provider8;
    public final Provider2 provider9;
    public final Provider2 provider10;
    public final Provider2 provider11;
    public final Provider2 provider12;
    public final Provider2 provider13;
    public final Provider2 provider14;

    public ApplicationComponentImpl(ApplicationContextModule applicationContextModule) {
        this.self = this;
        this.contextModule = applicationContextModule;
        // Providers read each other's fields only when get() is called, so every field must be
        // assigned before any provider is first asked. The order inside this constructor is free
        // as long as no get() runs here.
        this.provider1 = Providers.doubleCheck(new BindingFactory(this, 1));
        this.provider3 = Providers.doubleCheck(new BindingFactory(this, 3));
        this.provider4 = Providers.doubleCheck(new BindingFactory(this, 4));
        this.provider5 = Providers.doubleCheck(new BindingFactory(this, 5));
        this.provider6 = Providers.doubleCheck(new BindingFactory(this, 6));
        this.provider2 = Providers.doubleCheck(new BindingFactory(this, 2));
        this.provider7 = Providers.doubleCheck(new BindingFactory(this, 7));
        this.provider9 = Providers.doubleCheck(new BindingFactory(this, 9));
        this.provider8 = Providers.doubleCheck(new BindingFactory(this, 8));
        this.provider11 = Providers.doubleCheck(new BindingFactory(this, 11));
        this.provider10 = Providers.doubleCheck(new BindingFactory(this, 10));
        this.provider0 = Providers.doubleCheck(new BindingFactory(this, 0));
        this.provider12 = Providers.doubleCheck(new BindingFactory(this, 12));
        this.provider13 = Providers.doubleCheck(new BindingFactory(this, 13));
        this.provider14 = Providers.doubleCheck(new BindingFactory(this, 14));
    }

    @Override
    public Set getDisableFragmentGetContextFix() {
        int maxSize = SetConstants.maxSize;
        return FixedSet.EMPTY;
    }

    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
        // The retained builder and the service builder both start from this same component.
        return new HiltComponentBuilder(this.self);
    }

    @Override
    public ServiceComponentBuilder serviceComponentBuilder() {
        return new HiltComponentBuilder(this.self);
    }
}
