package com.pridevia.app.di;

import com.google.gson.Gson;

import e3.b_2;

import s3.a_2;

/**
 * Needs no inputs, so create() always returns the single shared instance.
 */
public final class AndroidPlatformModule_Companion_ProvideGsonFactory implements b_2 {
  @Override
  public Gson get() {
    // Only the factory is shared, not the Gson. Each call returns whatever the module builds on
    // that call.
    return provideGson();
  }

  public static AndroidPlatformModule_Companion_ProvideGsonFactory create() {
    return InstanceHolder.getInstance();
  }

  public static Gson provideGson() {
    Gson gson = AndroidPlatformModule.Companion.provideGson();
    a_2.W(gson);
    return gson;
  }

  /**
   * JVM class initialisation runs on the first getInstance(). That makes INSTANCE lazy and created
   * once, even with concurrent callers.
   */
  public static final class InstanceHolder {
    private static final AndroidPlatformModule_Companion_ProvideGsonFactory INSTANCE = new AndroidPlatformModule_Companion_ProvideGsonFactory();

    public static AndroidPlatformModule_Companion_ProvideGsonFactory getInstance() {
      return INSTANCE;
    }

    private InstanceHolder() {}
  }
}
