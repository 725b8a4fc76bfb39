/*
 * Service component that satisfies the LiveForegroundService injector. At injection time it
 * fetches the platform surface from the application component. The generated members injector then
 * sets that surface on the service.
 */
package com.pridevia.app;

import com.pridevia.app.platform.AndroidPlatformSurface;
import com.pridevia.app.service.LiveForegroundService;
import com.pridevia.app.service.LiveForegroundService_GeneratedInjector;
import com.pridevia.app.service.LiveForegroundService_MembersInjector;

import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Provider;

/**
 * Service-scoped component that injects the AndroidPlatformSurface into
 * LiveForegroundService.
 */
public final class ServiceComponentImpl implements LiveForegroundService_GeneratedInjector, ServiceComponent, GeneratedComponent {
    public final ApplicationComponentImpl component;

	// constructor
	public ServiceComponentImpl(ApplicationComponentImpl component) {
        // Every binding comes through this application component; this class declares no providers
        // of its own.
        this.component = component;
    }

    @Override
    public final void injectLiveForegroundService(LiveForegroundService service) {
        ApplicationComponentImpl component = this.component;
        // Each injection calls get() on platformSurfaceProvider. This class adds no caching of its own.
        Provider provider = component.platformSurfaceProvider;
        AndroidPlatformSurface surface = (AndroidPlatformSurface) provider.get();
        LiveForegroundService_MembersInjector.injectPlatformSurface(service, surface);
    }
}
