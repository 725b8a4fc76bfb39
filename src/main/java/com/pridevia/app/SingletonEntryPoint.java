package com.pridevia.app;

import dagger.hilt.InstallIn;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedEntryPoint;

/**
 * Hilt entry point on the application component; PrideViaAppBase casts its component to this type.
 */
@InstallIn({SingletonComponent.class})
@OriginatingElement(topLevelClass = PrideViaApp.class)
@GeneratedEntryPoint
public interface SingletonEntryPoint {
}
