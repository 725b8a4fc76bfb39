/*
 * Dagger module that binds HiltServiceComponentBuilder wherever a ServiceComponentBuilder is
 * requested, exempt from Hilt's install check.
 */
package com.pridevia.app;

import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.migration.DisableInstallInCheck;

@DisableInstallInCheck
interface PrideViaApp_HiltComponents$ServiceCBuilderModule {
  ServiceComponentBuilder bind(HiltServiceComponentBuilder builder);
}
