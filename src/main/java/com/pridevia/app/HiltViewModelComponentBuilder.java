/*
 * Gives the app's ViewModel component builder Hilt's ViewModelComponentBuilder contract.
 */
package com.pridevia.app;

import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;

public interface HiltViewModelComponentBuilder extends ViewModelComponentBuilder {
}
