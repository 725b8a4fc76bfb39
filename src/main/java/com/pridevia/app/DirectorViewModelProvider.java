/*
 * Builds a new DirectorViewModel on each get(), taking its seven dependencies from the application
 * component's providers. Those providers are memoized, so every view model built here shares the
 * same repositories, surface, engine and recording instances; only the view model itself is new on
 * each call. ViewModelComponentImpl registers this provider under the DirectorViewModel class
 * name.
 */
package com.pridevia.app;

import com.pridevia.app.platform.VideoEngine;
import com.pridevia.app.ui.director.DirectorViewModel;
import com.pridevia.core.domain.repository.LayerRepository;
import com.pridevia.core.domain.repository.RecordingRepository;
import com.pridevia.core.domain.repository.StreamingRepository;
import com.pridevia.core.domain.repository.TemplateRepository;
import com.pridevia.core.platform.PlatformRecording;
import com.pridevia.core.platform.PlatformSurface;

import javax.inject.Provider;

public final class DirectorViewModelProvider implements Provider {
    public final ApplicationComponentImpl componentImpl;

    public DirectorViewModelProvider(ApplicationComponentImpl applicationComponentImpl) {
        this.componentImpl = applicationComponentImpl;
    }

    @Override
    public Object get() {
        ApplicationComponentImpl applicationComponent = this.componentImpl;
        // The providers are read here and not in the constructor, so those singletons are built
        // only when a view model is first requested. The providers are untyped, and each cast
        // follows the constructor's parameter order.
        return new DirectorViewModel((LayerRepository) applicationComponent.layerRepositoryProvider.get(), (StreamingRepository) applicationComponent.streamingRepositoryProvider.get(), (RecordingRepository) applicationComponent.recordingRepositoryProvider.get(), (TemplateRepository) applicationComponent.templateRepositoryProvider.get(), (PlatformSurface) applicationComponent.platformSurfaceProvider.get(), (VideoEngine) applicationComponent.videoEngineProvider.get(), (PlatformRecording) applicationComponent.recordingProvider.get());
    }
}
