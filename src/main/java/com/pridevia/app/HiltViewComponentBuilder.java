/*
 * Gives the app's view component builder Hilt's ViewComponentBuilder contract.
 */
package com.pridevia.app;

import dagger.hilt.android.internal.builders.ViewComponentBuilder;

public interface HiltViewComponentBuilder extends ViewComponentBuilder {
}
