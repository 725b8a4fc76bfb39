/*
 * Gives the app's service component builder Hilt's ServiceComponentBuilder contract.
 */
package com.pridevia.app;

import dagger.hilt.android.internal.builders.ServiceComponentBuilder;

public interface HiltServiceComponentBuilder extends ServiceComponentBuilder {
}
