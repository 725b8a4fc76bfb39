package com.pridevia.app;

import com.pridevia.app.ui.director.DirectorViewModel_HiltModules$KeyModule;

import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;

import java.util.Set;

public final class HiltAppComponent extends HiltActivityComponent {
    /**
     * Self-reference handed to child builders as their parent activity component.
     */
    public final HiltAppComponent activityComponent = this;
    public final SingletonComponentImpl singletonComponent;
    public final RetainedComponentImpl retainedComponent;

    public HiltAppComponent(SingletonComponentImpl singletonComponent, RetainedComponentImpl retainedComponent) {
        this.singletonComponent = singletonComponent;
        this.retainedComponent = retainedComponent;
    }

    @Override
    public final FragmentComponentBuilder fragmentComponentBuilder() {
        // Fragment and view builders are built from the same class with the same three components.
        return new i.h_2(singletonComponent, retainedComponent, activityComponent);
    }

    @Override
    public final DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
        // Each call creates a fresh ViewModel component builder. Nothing is cached.
        Set viewModelKeys = getViewModelKeys();
        return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(viewModelKeys,
                new ViewModelComponentBuilderImpl(singletonComponent, retainedComponent));
    }

    @Override
    public final ViewModelComponentBuilder getViewModelComponentBuilder() {
        return new ViewModelComponentBuilderImpl(singletonComponent, retainedComponent);
    }

    @Override
    public final Set getViewModelKeys() {
        // The key set is built from the single key provided by the DirectorViewModel key module.
        String key = DirectorViewModel_HiltModules$KeyModule.provide();
        s3.a_2.W(key);
        return new u2.g2_2(key);
    }

    @Override
    public final ViewComponentBuilder viewComponentBuilder() {
        return new i.h_2(singletonComponent, retainedComponent, activityComponent);
    }
}
