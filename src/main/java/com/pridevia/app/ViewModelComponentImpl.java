/*
 * Per-view-model component whose Hilt view model map holds a single entry: the DirectorViewModel
 * class name mapped to a DirectorViewModelProvider. The provider is created once per component,
 * but each of its get() calls builds a new view model. The assisted map is empty.
 */
package com.pridevia.app;

import com.google.common.collect.ImmutableMap;

import dagger.internal.LazyClassKeyMap;

import java.util.Map;

public final class ViewModelComponentImpl extends ViewModelComponentBase {

    public final DirectorViewModelProvider viewModelProvider;

    public ViewModelComponentImpl(ApplicationComponentImpl applicationComponentImpl, RetainedComponentImpl retainedComponentImpl) {
        this.viewModelProvider = new DirectorViewModelProvider(applicationComponentImpl);
    }

    @Override
    public Map getHiltViewModelMap() {
        // The key is the fully qualified class name as a string, and LazyClassKeyMap lets lookups
        // by class match it.
        return LazyClassKeyMap.of(ImmutableMap.of("com.pridevia.app.ui.director.DirectorViewModel", this.viewModelProvider));
    }

    @Override
    public Map getHiltViewModelAssistedMap() {
        return ImmutableMap.of();
    }
}
