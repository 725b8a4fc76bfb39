/*
 * Supplies AndroidMediaPlayer objects: the factory keeps a Context provider, and each get passes
 * the Context it returns to newInstance.
 */
package com.pridevia.app.platform;

import android.content.Context;

import javax.inject.Provider;

/**
 * Factory for {@link AndroidMediaPlayer}.
 * Takes an Android {@link Context} and constructs via {@link #get()}.
 */
public final class AndroidMediaPlayer_Factory implements dagger.internal.Factory<AndroidMediaPlayer> {

    private final Provider<Context> contextProvider;

    public AndroidMediaPlayer_Factory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static AndroidMediaPlayer_Factory create(Provider<Context> contextProvider) {
        return new AndroidMediaPlayer_Factory(contextProvider);
    }

    public static AndroidMediaPlayer newInstance(Context context) {
        return new AndroidMediaPlayer(context);
    }

    @Override
    public AndroidMediaPlayer get() {
        // The Context is fetched lazily at each call, not when the factory is built, and each call
        // yields a new player.
        return newInstance(contextProvider.get());
    }
}
