/*
 * Abstract Hilt activity component type that joins several interfaces into one class: the activity
 * entry points, the view-model factory entry points, and the builder entry points for fragment and
 * view components. Callers cast the generated component to whichever interface they need, as
 * GeneratedComponentActivity and TemplateEditorBaseActivity do.
 */
package com.pridevia.app;

import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.internal.GeneratedComponent;

public abstract class ActivityComponentHolder implements ActivityEntryPoint2, ActivityEntryPoint, velrevel.glue.VelreVelEntryPoint, ActivityComponent, DefaultViewModelFactories.ActivityEntryPoint, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint, FragmentComponentManager.FragmentComponentBuilderEntryPoint, ViewComponentManager.ViewComponentBuilderEntryPoint, GeneratedComponent {
}
