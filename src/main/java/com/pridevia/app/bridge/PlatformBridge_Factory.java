/*
 * Builds PlatformBridge objects for Dagger from eight Providers, one for each constructor
 * argument. The constructor or create() only stores the providers. Each get() then asks every
 * provider for a value and passes the values to newInstance, which calls the PlatformBridge
 * constructor. Code that already holds the eight values can call newInstance directly and skip the
 * providers.
 */
package com.pridevia.app.bridge;

import android.content.Context;

import com.pridevia.app.platform.AndroidActionCamera;
import com.pridevia.app.platform.VideoEngine;
import com.pridevia.core.domain.repository.TemplateRepository;
import com.pridevia.core.platform.PlatformRecording;
import com.pridevia.core.platform.PlatformStreaming;
import com.pridevia.core.platform.PlatformSurface;
import com.pridevia.core.platform.PlatformUsbCamera;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PlatformBridge_Factory implements Factory<PlatformBridge> {
  /**
   * Providers are stored instead of values, so no dependency is resolved until get() runs, not
   * when the factory is built.
   */
  private final Provider<Context> contextProvider;

  private final Provider<PlatformSurface> platformSurfaceProvider;

  private final Provider<PlatformUsbCamera> platformUsbCameraProvider;

  private final Provider<PlatformStreaming> platformStreamingProvider;

  private final Provider<PlatformRecording> platformRecordingProvider;

  private final Provider<VideoEngine> videoEngineProvider;

  private final Provider<TemplateRepository> templateRepositoryProvider;

  /**
   * Supplies the AndroidActionCamera, which is passed last to the PlatformBridge constructor.
   */
  private final Provider<AndroidActionCamera> actionCameraInstanceProvider;

  public PlatformBridge_Factory(Provider<Context> contextProvider,
      Provider<PlatformSurface> platformSurfaceProvider,
      Provider<PlatformUsbCamera> platformUsbCameraProvider,
      Provider<PlatformStreaming> platformStreamingProvider,
      Provider<PlatformRecording> platformRecordingProvider,
      Provider<VideoEngine> videoEngineProvider,
      Provider<TemplateRepository> templateRepositoryProvider,
      Provider<AndroidActionCamera> actionCameraInstanceProvider) {
    this.contextProvider = contextProvider;
    this.platformSurfaceProvider = platformSurfaceProvider;
    this.platformUsbCameraProvider = platformUsbCameraProvider;
    this.platformStreamingProvider = platformStreamingProvider;
    this.platformRecordingProvider = platformRecordingProvider;
    this.videoEngineProvider = videoEngineProvider;
    this.templateRepositoryProvider = templateRepositoryProvider;
    this.actionCameraInstanceProvider = actionCameraInstanceProvider;
  }

  /**
   * Each call builds a new PlatformBridge. The eight provider calls run left to right, so an
   * exception from an earlier provider stops the later ones from being asked.
   */
  @Override
  public PlatformBridge get() {
    return newInstance(contextProvider.get(), platformSurfaceProvider.get(), platformUsbCameraProvider.get(), platformStreamingProvider.get(), platformRecordingProvider.get(), videoEngineProvider.get(), templateRepositoryProvider.get(), actionCameraInstanceProvider.get());
  }

  /**
   * Static equivalent of the constructor; it stores the providers and resolves nothing until get()
   * is called.
   */
  public static PlatformBridge_Factory create(Provider<Context> contextProvider,
      Provider<PlatformSurface> platformSurfaceProvider,
      Provider<PlatformUsbCamera> platformUsbCameraProvider,
      Provider<PlatformStreaming> platformStreamingProvider,
      Provider<PlatformRecording> platformRecordingProvider,
      Provider<VideoEngine> videoEngineProvider,
      Provider<TemplateRepository> templateRepositoryProvider,
      Provider<AndroidActionCamera> actionCameraInstanceProvider) {
    return new PlatformBridge_Factory(contextProvider, platformSurfaceProvider, platformUsbCameraProvider, platformStreamingProvider, platformRecordingProvider, videoEngineProvider, templateRepositoryProvider, actionCameraInstanceProvider);
  }

  /**
   * Passes already resolved values unchanged, in the same order, to the PlatformBridge
   * constructor, with no null checks here.
   */
  public static PlatformBridge newInstance(Context context, PlatformSurface platformSurface,
      PlatformUsbCamera platformUsbCamera, PlatformStreaming platformStreaming,
      PlatformRecording platformRecording, VideoEngine videoEngine,
      TemplateRepository templateRepository, AndroidActionCamera actionCameraInstance) {
    return new PlatformBridge(context, platformSurface, platformUsbCamera, platformStreaming, platformRecording, videoEngine, templateRepository, actionCameraInstance);
  }
}
