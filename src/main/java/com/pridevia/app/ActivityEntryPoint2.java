/*
 * Empty Hilt entry point interface, installed in the activity component and tied to Main5Activity
 * through its originating-element annotation.
 */
package com.pridevia.app;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@GeneratedEntryPoint
@InstallIn({ActivityComponent.class})
@OriginatingElement(topLevelClass = Main5Activity.class)
public interface ActivityEntryPoint2 {
}
