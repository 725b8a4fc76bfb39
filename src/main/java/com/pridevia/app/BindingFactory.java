/*
 * Switching provider for the application component: each instance is bound to one binding index
 * and, on get(), builds that binding by pulling its dependencies back through the component's
 * provider fields. Dependencies are resolved on demand in constructor-argument order, so one
 * request can cascade through several cases. Whether a dependency is shared or rebuilt depends on
 * how the component wraps each provider field, not on this class. An index outside 0 to 14 throws
 * AssertionError.
 */
package com.pridevia.app;

import android.app.Application;

import com.pridevia.app.bridge.PlatformBridge;
import com.pridevia.app.data.repository.AndroidLayerRepository;
import com.pridevia.app.data.repository.AndroidRecordingRepository;
import com.pridevia.app.data.repository.AndroidStreamingRepository;
import com.pridevia.app.data.repository.AndroidTemplateRepository;
import com.pridevia.app.di.AndroidPlatformModule_Companion_ProvideContextFactory;
import com.pridevia.app.di.AndroidPlatformModule_Companion_ProvideGsonFactory;
import com.pridevia.app.platform.AndroidActionCamera;
import com.pridevia.app.platform.AndroidCameraInput;
import com.pridevia.app.platform.AndroidMediaPlayer;
import com.pridevia.app.platform.AndroidPlatformSurface;
import com.pridevia.app.platform.AndroidRecording;
import com.pridevia.app.platform.AndroidStreaming;
import com.pridevia.app.platform.AndroidUsbCamera;
import com.pridevia.app.platform.VideoEngine;
import com.pridevia.core.domain.repository.TemplateRepository;
import com.pridevia.core.platform.PlatformRecording;
import com.pridevia.core.platform.PlatformStreaming;
import com.pridevia.core.platform.PlatformSurface;
import com.pridevia.core.platform.PlatformUsbCamera;

import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideApplicationFactory;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;

import javax.inject.Provider;

/**
 * Provider for the application-level bindings held by ApplicationComponentImpl.
 * mode 0 = PlatformBridge, mode 1 = Android Context, mode 2-9 = platform implementations,
 * mode 10 = AndroidTemplateRepository, mode 11 = Gson, mode 12-14 = repositories.
 */
public final class BindingFactory implements Provider {
    /**
     * Source of every dependency provider; get() reads its fields at call time, so they must be
     * assigned before the first get().
     */
    public final ApplicationComponentImpl component;
    /**
     * Binding index, fixed per instance; the class comment gives the mapping.
     */
    public final int mode;

    public BindingFactory(ApplicationComponentImpl component, int mode) {
        this.component = component;
        this.mode = mode;
    }

    @Override
    public final Object get() {
        ApplicationComponentImpl component = this.component;
        int mode = this.mode;

        Object instance;

        switch (mode) {
            case 0: {
                // The bridge pulls bindings 1, 2, 3, 7, 8, 9, 10 and 6. Each of those must
                // resolve without asking for platformBridgeProvider, or the calls would recurse.
                instance = new PlatformBridge(
                    (android.content.Context) component.contextProvider.get(),
                    (PlatformSurface) component.platformSurfaceProvider.get(),
                    (PlatformUsbCamera) component.usbCameraProvider.get(),
                    (PlatformStreaming) component.streamingProvider.get(),
                    (PlatformRecording) component.recordingProvider.get(),
                    (VideoEngine) component.videoEngineProvider.get(),
                    (TemplateRepository) component.templateRepositoryProvider.get(),
                    (AndroidActionCamera) component.actionCameraProvider.get()
                );
                break;
            }
            case 1: {
                // The Application comes from the Hilt context module and is passed to the platform
                // module, which yields the Context that cases such as 3 to 8 and 10 obtain through
                // contextProvider.
                ApplicationContextModule module = component.contextModule;
                Application app = ApplicationContextModule_ProvideApplicationFactory.provideApplication(module);
                instance = AndroidPlatformModule_Companion_ProvideContextFactory.provideContext(app);
                break;
            }
            case 2: {
                // This case reads the context straight from the context module instead of
                // contextProvider, unlike the other cases.
                android.content.Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.contextModule);
                // The surface takes bindings 3, 4, 5 and 6; none of those asks for the surface, so
                // building it does not recurse.
                instance = new AndroidPlatformSurface(
                    context,
                    (AndroidUsbCamera) component.usbCameraProvider.get(),
                    (AndroidCameraInput) component.cameraInputProvider.get(),
                    (AndroidMediaPlayer) component.mediaPlayerProvider.get(),
                    (AndroidActionCamera) component.actionCameraProvider.get()
                );
                break;
            }
            // Cases 3 to 6 each need only the context.
            case 3: {
                instance = new AndroidUsbCamera(
                    (android.content.Context) component.contextProvider.get()
                );
                break;
            }
            case 4: {
                instance = new AndroidCameraInput(
                    (android.content.Context) component.contextProvider.get()
                );
                break;
            }
            case 5: {
                instance = new AndroidMediaPlayer(
                    (android.content.Context) component.contextProvider.get()
                );
                break;
            }
            case 6: {
                instance = new AndroidActionCamera(
                    (android.content.Context) component.contextProvider.get()
                );
                break;
            }
            // Needs bindings 1 and 2; the surface's own dependencies exclude streaming, so this
            // resolves without looping.
            case 7: {
                // Streaming depends on the surface from platformSurfaceProvider.
                instance = new AndroidStreaming(
                    (android.content.Context) component.contextProvider.get(),
                    (AndroidPlatformSurface) component.platformSurfaceProvider.get()
                );
                break;
            }
            // Resolution order here: context, engine (case 9), streaming (case 7, which itself
            // resolves context and surface), then surface (case 2).
            case 8: {
                // Recording needs the engine, streaming and surface. If any of those providers
                // asked for recordingProvider, the dependency graph would loop.
                instance = new AndroidRecording(
                    (android.content.Context) component.contextProvider.get(),
                    (VideoEngine) component.videoEngineProvider.get(),
                    (AndroidStreaming) component.streamingProvider.get(),
                    (AndroidPlatformSurface) component.platformSurfaceProvider.get()
                );
                break;
            }
            case 9: {
                // The engine takes no dependencies, so it can be built at any point in a chain.
                instance = new VideoEngine();
                break;
            }
            // In this class only case 0 requests this binding.
            case 10: {
                // The repository needs the Gson from gsonProvider.
                instance = new AndroidTemplateRepository(
                    (android.content.Context) component.contextProvider.get(),
                    (com.google.gson.Gson) component.gsonProvider.get()
                );
                break;
            }
            case 11: {
                // Gson comes from a static module method that takes no inputs.
                instance = AndroidPlatformModule_Companion_ProvideGsonFactory.provideGson();
                break;
            }
            case 12: {
                // Cases 12 to 14 each wrap a single platform object, namely the surface, streaming
                // and recording, so each repository sees whatever instance its provider field
                // returns.
                instance = new AndroidLayerRepository(
                    (AndroidPlatformSurface) component.platformSurfaceProvider.get()
                );
                break;
            }
            case 13: {
                instance = new AndroidStreamingRepository(
                    (AndroidStreaming) component.streamingProvider.get()
                );
                break;
            }
            case 14: {
                instance = new AndroidRecordingRepository(
                    (AndroidRecording) component.recordingProvider.get()
                );
                break;
            }
            default:
                // Reached only for a mode outside 0 to 14; the mode value becomes the error's
                // message.
                throw new AssertionError(mode);
        }

        // Returned as Object; callers cast to the type their field expects, so a mode bound to the
        // wrong field shows up as a ClassCastException at the call site.
        return instance;
    }
}
