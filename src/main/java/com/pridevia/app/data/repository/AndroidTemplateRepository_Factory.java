/*
 * Dagger factory that builds an AndroidTemplateRepository from a Context and a Gson instance.
 * get() resolves both providers and passes their values to newInstance, so each call builds a
 * separate repository.
 */
package com.pridevia.app.data.repository;

import android.content.Context;

import com.google.gson.Gson;


import javax.inject.Provider;

public final class AndroidTemplateRepository_Factory implements dagger.internal.Factory<AndroidTemplateRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<Gson> gsonProvider;

  public AndroidTemplateRepository_Factory(Provider<Context> contextProvider,
      Provider<Gson> gsonProvider) {
    this.contextProvider = contextProvider;
    this.gsonProvider = gsonProvider;
  }

  /**
   * The Context provider is asked first and the Gson provider second. If the first throws, the
   * second is never asked.
   */
  @Override
  public AndroidTemplateRepository get() {
    return newInstance(contextProvider.get(), gsonProvider.get());
  }

  public static AndroidTemplateRepository_Factory create(Provider<Context> contextProvider,
      Provider<Gson> gsonProvider) {
    return new AndroidTemplateRepository_Factory(contextProvider, gsonProvider);
  }

  public static AndroidTemplateRepository newInstance(Context context, Gson gson) {
    return new AndroidTemplateRepository(context, gson);
  }
}
