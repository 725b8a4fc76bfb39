/*
 * Dagger module that binds HiltViewWithFragmentComponentBuilder wherever a
 * ViewWithFragmentComponentBuilder is requested, exempt from Hilt's install-in check.
 */
package com.pridevia.app;

import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.migration.DisableInstallInCheck;

@DisableInstallInCheck
interface PrideViaApp_HiltComponents$ViewWithFragmentCBuilderModule {
  ViewWithFragmentComponentBuilder bind(
      HiltViewWithFragmentComponentBuilder builder);
}
