/*
 * Dagger module that binds HiltViewComponentBuilder wherever a ViewComponentBuilder is requested,
 * exempt from Hilt's install check.
 */
package com.pridevia.app;

import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.migration.DisableInstallInCheck;

@DisableInstallInCheck
interface PrideViaApp_HiltComponents$ViewCBuilderModule {
  ViewComponentBuilder bind(HiltViewComponentBuilder builder);
}
