/*
 * Builder for the per-view-model Hilt component. The saved-state handle and the view-model
 * lifecycle must both be set before build(), which then creates a ViewModelComponentImpl from the
 * application and retained components. The setters reject null at once, and build() rejects a
 * setter that was never called.
 */
package com.pridevia.app;

import androidx.lifecycle.SavedStateHandle;

import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;

import dagger.internal.Preconditions;

public final class ViewModelComponentBuilderImpl implements HiltViewModelComponentBuilder {

    public final ApplicationComponentImpl componentImpl;
    public final RetainedComponentImpl builderParent;
    public SavedStateHandle savedStateHandle;
    public ViewModelLifecycle viewModelLifecycle;

    public ViewModelComponentBuilderImpl(ApplicationComponentImpl applicationComponHentImpl, RetainedComponentImpl retainedComponentImpl) {
        this.componentImpl = applicationComponHentImpl;
        this.builderParent = retainedComponentImpl;
    }

    @Override
    public ViewModelComponentBuilder savedStateHandle(SavedStateHandle savedStateHandle) {
        // getClass() throws NullPointerException on null, so a null handle fails here instead of
        // at build().
        savedStateHandle.getClass();
        this.savedStateHandle = savedStateHandle;
        return this;
    }

    @Override
    public ViewModelComponentBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
        viewModelLifecycle.getClass();
        this.viewModelLifecycle = viewModelLifecycle;
        return this;
    }

    @Override
    public ViewModelComponent build() {
        // checkBuilderRequirement throws IllegalStateException when the matching setter was
        // skipped, so both values must be set in any order before this call.
        Preconditions.checkBuilderRequirement(this.savedStateHandle, SavedStateHandle.class);
        Preconditions.checkBuilderRequirement(this.viewModelLifecycle, ViewModelLifecycle.class);
        return new ViewModelComponentImpl(componentImpl, builderParent);
    }
}
