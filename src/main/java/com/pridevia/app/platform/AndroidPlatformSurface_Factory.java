/*
 * Builds AndroidPlatformSurface from five providers stored by create. On each get it pulls one
 * value from each provider and passes them to newInstance, which calls the constructor in the same
 * order. The USB camera, camera input, media player and action camera come from the matching
 * factories in this package. AndroidStreaming and AndroidRecording factories take this surface as
 * a dependency.
 */
package com.pridevia.app.platform;

import android.content.Context;

import javax.inject.Provider;

/**
 * Factory for {@link AndroidPlatformSurface}. Takes five dependencies
 * (Context, UsbCamera, CameraInput, MediaPlayer, ActionCamera).
 */
public final class AndroidPlatformSurface_Factory implements dagger.internal.Factory<AndroidPlatformSurface> {

    private final Provider<Context> appContextProvider;
    private final Provider<AndroidUsbCamera> usbCameraProvider;
    private final Provider<AndroidCameraInput> cameraInputProvider;
    private final Provider<AndroidMediaPlayer> mediaPlayerProvider;
    private final Provider<AndroidActionCamera> actionCameraProvider;

    /**
     * Providers are only stored here; none is called until get runs, so building the factory does
     * not create any camera or player.
     */
    public AndroidPlatformSurface_Factory(Provider<Context> appContextProvider,
                                          Provider<AndroidUsbCamera> usbCameraProvider,
                                          Provider<AndroidCameraInput> cameraInputProvider,
                                          Provider<AndroidMediaPlayer> mediaPlayerProvider,
                                          Provider<AndroidActionCamera> actionCameraProvider) {
        this.appContextProvider = appContextProvider;
        this.usbCameraProvider = usbCameraProvider;
        this.cameraInputProvider = cameraInputProvider;
        this.mediaPlayerProvider = mediaPlayerProvider;
        this.actionCameraProvider = actionCameraProvider;
    }

    public static AndroidPlatformSurface_Factory create(Provider<Context> appContextProvider,
                                                        Provider<AndroidUsbCamera> usbCameraProvider,
                                                        Provider<AndroidCameraInput> cameraInputProvider,
                                                        Provider<AndroidMediaPlayer> mediaPlayerProvider,
                                                        Provider<AndroidActionCamera> actionCameraProvider) {
        return new AndroidPlatformSurface_Factory(appContextProvider, usbCameraProvider, cameraInputProvider,
                mediaPlayerProvider, actionCameraProvider);
    }

    public static AndroidPlatformSurface newInstance(Context context,
                                                     AndroidUsbCamera usbCamera,
                                                     AndroidCameraInput cameraInput,
                                                     AndroidMediaPlayer mediaPlayer,
                                                     AndroidActionCamera actionCamera) {
        // The parameter order must match the AndroidPlatformSurface constructor exactly: context,
        // USB camera, camera input, media player, action camera.
        return new AndroidPlatformSurface(context, usbCamera, cameraInput, mediaPlayer, actionCamera);
    }

    @Override
    public AndroidPlatformSurface get() {
        // The providers are called in argument order, so a provider that creates new objects gives
        // a fresh camera, input and player to each new surface. Whether the surface is shared
        // depends only on how the provider for this factory is scoped.
        return newInstance(
                appContextProvider.get(),
                usbCameraProvider.get(),
                cameraInputProvider.get(),
                mediaPlayerProvider.get(),
                actionCameraProvider.get());
    }
}
