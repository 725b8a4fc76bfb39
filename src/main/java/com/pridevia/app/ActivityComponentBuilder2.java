/*
 * Builder type that extends Hilt's ActivityComponentBuilder and adds no methods.
 */
package com.pridevia.app;

import dagger.hilt.android.internal.builders.ActivityComponentBuilder;

public interface ActivityComponentBuilder2 extends ActivityComponentBuilder {
}
