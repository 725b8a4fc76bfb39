/*
 * Dagger module that binds ActivityRetainedComponentBuilder2 wherever an
 * ActivityRetainedComponentBuilder is requested, exempt from Hilt's install-in check.
 */
package com.pridevia.app;

import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.migration.DisableInstallInCheck;

@DisableInstallInCheck
interface PrideViaApp_HiltComponents$ActivityRetainedCBuilderModule {
  ActivityRetainedComponentBuilder bind(
      ActivityRetainedComponentBuilder2 builder);
}
