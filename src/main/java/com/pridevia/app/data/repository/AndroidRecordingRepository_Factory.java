/*
 * Dagger factory that wraps an AndroidRecording in a new AndroidRecordingRepository. get()
 * resolves the provider and hands the value to newInstance, so each call builds a separate
 * repository.
 */
package com.pridevia.app.data.repository;

import com.pridevia.app.platform.AndroidRecording;


import javax.inject.Provider;

public final class AndroidRecordingRepository_Factory implements dagger.internal.Factory<AndroidRecordingRepository> {
  private final Provider<AndroidRecording> androidRecordingProvider;

  public AndroidRecordingRepository_Factory(
      Provider<AndroidRecording> androidRecordingProvider) {
    this.androidRecordingProvider = androidRecordingProvider;
  }

  @Override
  public AndroidRecordingRepository get() {
    return newInstance(androidRecordingProvider.get());
  }

  /**
   * Static shortcuts: create() builds the factory, and newInstance builds a repository from a
   * recording the caller already has.
   */
  public static AndroidRecordingRepository_Factory create(
      Provider<AndroidRecording> androidRecordingProvider) {
    return new AndroidRecordingRepository_Factory(androidRecordingProvider);
  }

  public static AndroidRecordingRepository newInstance(AndroidRecording androidRecording) {
    return new AndroidRecordingRepository(androidRecording);
  }
}
