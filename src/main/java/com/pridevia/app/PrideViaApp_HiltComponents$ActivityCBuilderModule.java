/*
 * Dagger module that binds ActivityComponentBuilder2 wherever an ActivityComponentBuilder is
 * requested, exempt from Hilt's install check.
 */
package com.pridevia.app;

import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.migration.DisableInstallInCheck;

@DisableInstallInCheck
interface PrideViaApp_HiltComponents$ActivityCBuilderModule {
  ActivityComponentBuilder bind(ActivityComponentBuilder2 builder);
}
