/*
 * Builds AndroidActionCamera objects from a Context provider. create wraps the provider, and each
 * get asks it for a Context and passes it to newInstance.
 */
package com.pridevia.app.platform;

import android.content.Context;

import javax.inject.Provider;

/**
 * Factory for {@link AndroidActionCamera}.
 * Takes an Android {@link Context} and constructs via {@link #get()}.
 */
public final class AndroidActionCamera_Factory implements dagger.internal.Factory<AndroidActionCamera> {

    private final Provider<Context> contextProvider;

    public AndroidActionCamera_Factory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static AndroidActionCamera_Factory create(Provider<Context> contextProvider) {
        return new AndroidActionCamera_Factory(contextProvider);
    }

    public static AndroidActionCamera newInstance(Context context) {
        return new AndroidActionCamera(context);
    }

    @Override
    public AndroidActionCamera get() {
        // The provider is asked on every call, and each call builds a new camera object; nothing
        // is cached here.
        return newInstance(contextProvider.get());
    }
}
