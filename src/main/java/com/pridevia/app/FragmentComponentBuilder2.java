package com.pridevia.app;

import dagger.hilt.android.internal.builders.FragmentComponentBuilder;

/**
 * Fragment component builder type that adds no members to Hilt's FragmentComponentBuilder.
 */
public interface FragmentComponentBuilder2 extends FragmentComponentBuilder {
}
