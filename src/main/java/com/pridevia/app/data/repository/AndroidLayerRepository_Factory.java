/*
 * Dagger factory that wraps an AndroidPlatformSurface in a new AndroidLayerRepository. get()
 * resolves the provider and hands the value to newInstance, so each call builds a separate
 * repository.
 */
package com.pridevia.app.data.repository;

import com.pridevia.app.platform.AndroidPlatformSurface;


import javax.inject.Provider;

public final class AndroidLayerRepository_Factory implements dagger.internal.Factory<AndroidLayerRepository> {
  private final Provider<AndroidPlatformSurface> platformSurfaceProvider;

  public AndroidLayerRepository_Factory(
      Provider<AndroidPlatformSurface> platformSurfaceProvider) {
    this.platformSurfaceProvider = platformSurfaceProvider;
  }

  @Override
  public AndroidLayerRepository get() {
    return newInstance(platformSurfaceProvider.get());
  }

  /**
   * Static shortcuts: create() builds the factory, and newInstance builds a repository from a
   * surface the caller already has.
   */
  public static AndroidLayerRepository_Factory create(
      Provider<AndroidPlatformSurface> platformSurfaceProvider) {
    return new AndroidLayerRepository_Factory(platformSurfaceProvider);
  }

  public static AndroidLayerRepository newInstance(AndroidPlatformSurface platformSurface) {
    return new AndroidLayerRepository(platformSurface);
  }
}
