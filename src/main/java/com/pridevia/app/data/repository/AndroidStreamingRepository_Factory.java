/*
 * Dagger factory that wraps an AndroidStreaming in a new AndroidStreamingRepository. get()
 * resolves the provider and hands the value to newInstance, so each call builds a separate
 * repository.
 */
package com.pridevia.app.data.repository;

import com.pridevia.app.platform.AndroidStreaming;


import javax.inject.Provider;

public final class AndroidStreamingRepository_Factory implements dagger.internal.Factory<AndroidStreamingRepository> {
  private final Provider<AndroidStreaming> androidStreamingProvider;

  public AndroidStreamingRepository_Factory(
      Provider<AndroidStreaming> androidStreamingProvider) {
    this.androidStreamingProvider = androidStreamingProvider;
  }

  @Override
  public AndroidStreamingRepository get() {
    return newInstance(androidStreamingProvider.get());
  }

  /**
   * Static shortcuts: create() builds the factory, and newInstance builds a repository from a
   * streaming object the caller already has.
   */
  public static AndroidStreamingRepository_Factory create(
      Provider<AndroidStreaming> androidStreamingProvider) {
    return new AndroidStreamingRepository_Factory(androidStreamingProvider);
  }

  public static AndroidStreamingRepository newInstance(AndroidStreaming androidStreaming) {
    return new AndroidStreamingRepository(androidStreaming);
  }
}
