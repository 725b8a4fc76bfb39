/*
 * Dagger members injector that fills LiveForegroundService's platformSurface field with an
 * AndroidPlatformSurface taken from a provider at injection time.
 */
package com.pridevia.app.service;

import com.pridevia.app.platform.AndroidPlatformSurface;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LiveForegroundService_MembersInjector implements MembersInjector<LiveForegroundService> {
    private final Provider<AndroidPlatformSurface> platformSurfaceProvider;

    public LiveForegroundService_MembersInjector(Provider<AndroidPlatformSurface> provider) {
        this.platformSurfaceProvider = provider;
    }

    public static MembersInjector<LiveForegroundService> create(Provider<AndroidPlatformSurface> provider) {
        return new LiveForegroundService_MembersInjector(provider);
    }

    public void injectMembers(LiveForegroundService liveForegroundService) {
        // get is called again on every injectMembers, so whether services share one surface
        // depends on the scope the provider is bound with.
        injectPlatformSurface(liveForegroundService, this.platformSurfaceProvider.get());
    }

    /**
     * Static, so the field can also be set directly from a known instance without going through a
     * provider.
     */
    public static void injectPlatformSurface(LiveForegroundService liveForegroundService, AndroidPlatformSurface androidPlatformSurface) {
        liveForegroundService.platformSurface = androidPlatformSurface;
    }
}
