package com.pridevia.app;

import com.google.common.collect.ImmutableSet;

import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;

import javax.inject.Provider;
import dagger.internal.DoubleCheck;

import java.util.Set;

/**
 * Application-wide component that holds one provider per binding id. BindingFactory picks the
 * binding from the id passed with this component.
 */
public final class ApplicationComponentImpl extends AppComponentBase {

    public final ApplicationComponentImpl self;
    public final ApplicationContextModule contextModule;
    public final Provider provider0;
    public final Provider provider1;
    public final Provider provider2;
    public final Provider provider3;
    public final Provider provider4;
    public final Provider provider5;
    public final Provider provider6;
    public final Provider provider7;
    public final Provider provider8;
    public final Provider provider9;
    public final Provider provider10;
    public final Provider provider11;
    public final Provider provider12;
    public final Provider provider13;
    public final Provider provider14;

    public ApplicationComponentImpl(ApplicationContextModule applicationContextModule) {
        this.self = this;
        this.contextModule = applicationContextModule;
        // Providers read each other's fields only when get() is called, so every field must be
        // assigned before any provider is first asked. The order inside this constructor is free
        // as long as no get() runs here.
        this.provider1 = DoubleCheck.provider(new BindingFactory(this, 1));
        this.provider3 = DoubleCheck.provider(new BindingFactory(this, 3));
        this.provider4 = DoubleCheck.provider(new BindingFactory(this, 4));
        this.provider5 = DoubleCheck.provider(new BindingFactory(this, 5));
        this.provider6 = DoubleCheck.provider(new BindingFactory(this, 6));
        this.provider2 = DoubleCheck.provider(new BindingFactory(this, 2));
        this.provider7 = DoubleCheck.provider(new BindingFactory(this, 7));
        this.provider9 = DoubleCheck.provider(new BindingFactory(this, 9));
        this.provider8 = DoubleCheck.provider(new BindingFactory(this, 8));
        this.provider11 = DoubleCheck.provider(new BindingFactory(this, 11));
        this.provider10 = DoubleCheck.provider(new BindingFactory(this, 10));
        this.provider0 = DoubleCheck.provider(new BindingFactory(this, 0));
        this.provider12 = DoubleCheck.provider(new BindingFactory(this, 12));
        this.provider13 = DoubleCheck.provider(new BindingFactory(this, 13));
        this.provider14 = DoubleCheck.provider(new BindingFactory(this, 14));
    }

    @Override
    public Set getDisableFragmentGetContextFix() {
        return ImmutableSet.of();
    }

    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
        // The retained builder and the service builder both start from this same component.
        return new HiltComponentBuilder(this.self);
    }

    @Override
    public ServiceComponentBuilder serviceComponentBuilder() {
        return new ServiceComponentBuilderImpl(this.self);
    }
}
