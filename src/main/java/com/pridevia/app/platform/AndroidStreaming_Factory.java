/*
 * Creates AndroidStreaming from a Context provider and a platform surface provider. get asks each
 * provider once and builds a new streaming object.
 */
package com.pridevia.app.platform;

import android.content.Context;

import javax.inject.Provider;

/**
 * Factory for {@link AndroidStreaming}. Dependencies are a Context and an
 * AndroidPlatformSurface.
 */
public final class AndroidStreaming_Factory implements dagger.internal.Factory<AndroidStreaming> {

    private final Provider<Context> contextProvider;
    private final Provider<AndroidPlatformSurface> platformSurfaceProvider;

    public AndroidStreaming_Factory(Provider<Context> contextProvider,
                                    Provider<AndroidPlatformSurface> platformSurfaceProvider) {
        this.contextProvider = contextProvider;
        this.platformSurfaceProvider = platformSurfaceProvider;
    }

    public static AndroidStreaming_Factory create(Provider<Context> contextProvider,
                                                  Provider<AndroidPlatformSurface> platformSurfaceProvider) {
        return new AndroidStreaming_Factory(contextProvider, platformSurfaceProvider);
    }

    public static AndroidStreaming newInstance(Context context,
                                               AndroidPlatformSurface platformSurface) {
        return new AndroidStreaming(context, platformSurface);
    }

    @Override
    public AndroidStreaming get() {
        // The Context is fetched before the surface, in argument order. The surface is whatever
        // its provider yields, which is new or shared depending on how that provider is scoped.
        return newInstance(contextProvider.get(), platformSurfaceProvider.get());
    }
}
