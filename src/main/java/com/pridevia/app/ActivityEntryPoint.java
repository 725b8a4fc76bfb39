/*
 * Empty Hilt entry point installed in the activity component and tied by its annotation to
 * TemplateEditorActivity.
 */
package com.pridevia.app;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(topLevelClass = TemplateEditorActivity.class)
@GeneratedEntryPoint
@InstallIn(ActivityComponent.class)
public interface ActivityEntryPoint {
}
