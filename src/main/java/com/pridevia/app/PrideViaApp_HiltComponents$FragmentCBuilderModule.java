/*
 * Dagger module that binds FragmentComponentBuilder2 wherever a FragmentComponentBuilder is
 * requested, exempt from Hilt's install check.
 */
package com.pridevia.app;

import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.migration.DisableInstallInCheck;

@DisableInstallInCheck
interface PrideViaApp_HiltComponents$FragmentCBuilderModule {
  FragmentComponentBuilder bind(FragmentComponentBuilder2 builder);
}
