/*
 * Dagger module that binds HiltViewModelComponentBuilder wherever a ViewModelComponentBuilder is
 * requested, exempt from Hilt's install check.
 */
package com.pridevia.app;

import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.migration.DisableInstallInCheck;

@DisableInstallInCheck
interface PrideViaApp_HiltComponents$ViewModelCBuilderModule {
  ViewModelComponentBuilder bind(HiltViewModelComponentBuilder builder);
}
