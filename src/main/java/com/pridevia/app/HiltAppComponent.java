/*
 * Activity-level Hilt component that hands out child component builders and the view-model
 * factory. Every builder it creates is given the application and retained components passed to the
 * constructor. Fragment builders also receive this instance as their activity component, while
 * view-model builders receive only the two parent components. getHiltInternalFactoryFactory
 * combines the key map from getViewModelKeys with a fresh view-model component builder.
 */
package com.pridevia.app;

import com.pridevia.app.ui.director.DirectorViewModel_HiltModules$KeyModule;

import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;

import dagger.internal.LazyClassKeyMap;
import dagger.internal.Preconditions;

import java.util.Collections;
import java.util.Map;

public final class HiltAppComponent extends ActivityComponentHolder {
    /**
     * Refers to this same object, so child builders can be handed the activity-level component
     * without a separate reference.
     */
    public final HiltAppComponent activityComponent = this;
    public final ApplicationComponentImpl singletonComponent;
    public final RetainedComponentImpl retainedComponent;

    public HiltAppComponent(ApplicationComponentImpl singletonComponent, RetainedComponentImpl retainedComponent) {
        this.singletonComponent = singletonComponent;
        this.retainedComponent = retainedComponent;
    }

    @Override
    public final FragmentComponentBuilder fragmentComponentBuilder() {
        return new FragmentComponentBuilderImpl(singletonComponent, retainedComponent, activityComponent);
    }

    @Override
    public final DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
        Map viewModelKeys = getViewModelKeys();
        // Each call creates a new view-model builder, so it is never shared with one returned by
        // getViewModelComponentBuilder.
        return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(viewModelKeys,
                new ViewModelComponentBuilderImpl(singletonComponent, retainedComponent));
    }

    @Override
    public final ViewModelComponentBuilder getViewModelComponentBuilder() {
        return new ViewModelComponentBuilderImpl(singletonComponent, retainedComponent);
    }

    @Override
    public final Map getViewModelKeys() {
        // The key map is built from the single key provided by the DirectorViewModel key module.
        String key = DirectorViewModel_HiltModules$KeyModule.provide();
        // Throws if the key module returned null, before any map is built.
        Preconditions.checkNotNullFromProvides(key);
        // The map holds exactly one entry, which maps the provided key string to true.
        return LazyClassKeyMap.of(Collections.singletonMap(key, true));
    }

    @Override
    public final ViewComponentBuilder viewComponentBuilder() {
        return new ViewComponentBuilderImpl();
    }
}
