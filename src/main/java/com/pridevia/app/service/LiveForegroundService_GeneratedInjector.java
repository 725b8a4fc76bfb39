/*
 * Hilt entry point, installed in the service component, through which the generated base class
 * injects a LiveForegroundService instance.
 */
package com.pridevia.app.service;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
        topLevelClass = LiveForegroundService.class
)
@GeneratedEntryPoint
@InstallIn({ServiceComponent.class})
public interface LiveForegroundService_GeneratedInjector {
    void injectLiveForegroundService(LiveForegroundService liveForegroundService);
}
