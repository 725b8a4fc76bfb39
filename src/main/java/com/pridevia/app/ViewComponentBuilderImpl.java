package com.pridevia.app;

import android.view.View;

import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.internal.Preconditions;

/**
 * Builds the (empty) view component under an activity component; view() must be called before
 * build().
 */
public final class ViewComponentBuilderImpl implements HiltViewComponentBuilder {
    public View view;

    public ViewComponentBuilderImpl() {
    }

    @Override
    public ViewComponentBuilder view(View view) {
        view.getClass();
        this.view = view;
        return this;
    }

    @Override
    public ViewComponent build() {
        Preconditions.checkBuilderRequirement(this.view, View.class);
        return new ViewComponentImpl();
    }
}
