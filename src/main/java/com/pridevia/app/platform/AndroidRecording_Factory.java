/*
 * Builds AndroidRecording from providers for a Context, a VideoEngine, an AndroidStreaming and an
 * AndroidPlatformSurface. create keeps the providers, and get asks each one once, then passes the
 * values to newInstance in that order.
 */
package com.pridevia.app.platform;

import android.content.Context;

import javax.inject.Provider;

/**
 * Factory for AndroidRecording. Dependencies are Context, VideoEngine,
 * AndroidStreaming and AndroidPlatformSurface, in that order.
 */
public final class AndroidRecording_Factory implements dagger.internal.Factory<AndroidRecording> {

    private final Provider<Context> contextProvider;
    private final Provider<VideoEngine> videoEngineProvider;
    private final Provider<AndroidStreaming> androidStreamingProvider;
    private final Provider<AndroidPlatformSurface> platformSurfaceProvider;

    public AndroidRecording_Factory(Provider<Context> contextProvider,
                                    Provider<VideoEngine> videoEngineProvider,
                                    Provider<AndroidStreaming> androidStreamingProvider,
                                    Provider<AndroidPlatformSurface> platformSurfaceProvider) {
        // Only the providers are stored, so building the factory creates none of the dependencies.
        this.contextProvider = contextProvider;
        this.videoEngineProvider = videoEngineProvider;
        this.androidStreamingProvider = androidStreamingProvider;
        this.platformSurfaceProvider = platformSurfaceProvider;
    }

    public static AndroidRecording_Factory create(Provider<Context> contextProvider,
                                                  Provider<VideoEngine> videoEngineProvider,
                                                  Provider<AndroidStreaming> androidStreamingProvider,
                                                  Provider<AndroidPlatformSurface> platformSurfaceProvider) {
        return new AndroidRecording_Factory(contextProvider, videoEngineProvider,
                androidStreamingProvider, platformSurfaceProvider);
    }

    public static AndroidRecording newInstance(Context context,
                                               VideoEngine videoEngine,
                                               AndroidStreaming androidStreaming,
                                               AndroidPlatformSurface platformSurface) {
        return new AndroidRecording(context, videoEngine, androidStreaming, platformSurface);
    }

    @Override
    public AndroidRecording get() {
        // Streaming and the surface are obtained separately, so the recording and the streaming
        // object share one surface only when the surface provider returns the same instance. A new
        // recording is built on every call.
        return newInstance(
                contextProvider.get(),
                videoEngineProvider.get(),
                androidStreamingProvider.get(),
                platformSurfaceProvider.get());
    }
}
