/*
 * Builder interface for the activity-retained component that adds nothing to Hilt's
 * ActivityRetainedComponentBuilder.
 */
package com.pridevia.app;

import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;

public interface ActivityRetainedComponentBuilder2 extends ActivityRetainedComponentBuilder {
}
