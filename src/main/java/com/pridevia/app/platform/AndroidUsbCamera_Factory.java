/*
 * Builds AndroidUsbCamera objects from a Context that its provider supplies at each get.
 */
package com.pridevia.app.platform;

import android.content.Context;

import javax.inject.Provider;

public final class AndroidUsbCamera_Factory implements dagger.internal.Factory<AndroidUsbCamera> {

    private final Provider<Context> contextProvider;

    public AndroidUsbCamera_Factory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static AndroidUsbCamera_Factory create(Provider<Context> provider) {
        return new AndroidUsbCamera_Factory(provider);
    }

    public static AndroidUsbCamera newInstance(Context context) {
        return new AndroidUsbCamera(context);
    }

    @Override
    public AndroidUsbCamera get() {
        // Each call creates a new USB camera wrapper; keeping a single instance is left to the
        // provider scope.
        return newInstance(this.contextProvider.get());
    }
}
