/*
 * Supplies Gson to Dagger through AndroidPlatformModule.Companion.provideGson and checks the
 * result for null. The factory has no dependencies, so create() always returns one shared instance
 * held by InstanceHolder.
 */
package com.pridevia.app.di;

import com.google.gson.Gson;

import dagger.internal.Factory;

import dagger.internal.Preconditions;

public final class AndroidPlatformModule_Companion_ProvideGsonFactory implements Factory<Gson> {
  @Override
  public Gson get() {
    return provideGson();
  }

  public static AndroidPlatformModule_Companion_ProvideGsonFactory create() {
    return InstanceHolder.getInstance();
  }

  public static Gson provideGson() {
    Gson gson = AndroidPlatformModule.Companion.provideGson();
    Preconditions.checkNotNullFromProvides(gson);
    return gson;
  }

  public static final class InstanceHolder {
    /**
     * The JVM creates this the first time InstanceHolder is initialized, and only once, so every
     * create() call returns the same factory.
     */
    private static final AndroidPlatformModule_Companion_ProvideGsonFactory INSTANCE = new AndroidPlatformModule_Companion_ProvideGsonFactory();

    public static AndroidPlatformModule_Companion_ProvideGsonFactory getInstance() {
      return INSTANCE;
    }

    private InstanceHolder() {}
  }
}
