/*
 * Gives the app's view-with-fragment builder Hilt's ViewWithFragmentComponentBuilder contract.
 */
package com.pridevia.app;

import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;

public interface HiltViewWithFragmentComponentBuilder extends ViewWithFragmentComponentBuilder {
}
