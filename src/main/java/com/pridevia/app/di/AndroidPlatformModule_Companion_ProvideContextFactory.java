/*
 * Supplies a Context to Dagger by turning the Application into a Context through
 * AndroidPlatformModule.Companion.provideContext. get() resolves the Application provider and then
 * runs the static provideContext, which checks the result for null before returning it.
 */
package com.pridevia.app.di;

import android.app.Application;
import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class AndroidPlatformModule_Companion_ProvideContextFactory implements Factory<Context> {
  private final Provider<Application> applicationProvider;

  public AndroidPlatformModule_Companion_ProvideContextFactory(
      Provider<Application> applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  @Override
  public Context get() {
    return provideContext(applicationProvider.get());
  }

  public static AndroidPlatformModule_Companion_ProvideContextFactory create(
      Provider<Application> applicationProvider) {
    return new AndroidPlatformModule_Companion_ProvideContextFactory(applicationProvider);
  }

  /**
   * Any code that needs this Context without a factory instance can use this static path.
   */
  public static Context provideContext(Application application) {
    Context context = AndroidPlatformModule.Companion.provideContext(application);
    // checkNotNullFromProvides throws a NullPointerException when the module method returns null,
    // so the error appears here rather than in a class that later receives the null.
    Preconditions.checkNotNullFromProvides(context);
    return context;
  }
}
