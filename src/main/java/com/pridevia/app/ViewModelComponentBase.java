/*
 * Abstract Hilt ViewModel component type that also exposes the entry point HiltViewModelFactory
 * uses to obtain ViewModel factories.
 */
package com.pridevia.app;

import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.internal.GeneratedComponent;

public abstract class ViewModelComponentBase implements ViewModelComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
}
