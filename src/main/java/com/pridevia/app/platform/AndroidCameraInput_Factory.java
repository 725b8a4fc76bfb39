/*
 * Makes AndroidCameraInput objects: create stores a Context provider, and get builds one input
 * from the Context it supplies at that moment.
 */
package com.pridevia.app.platform;

import android.content.Context;

import javax.inject.Provider;

/**
 * This implements Dagger's Factory, whose get is the provider call that the graph uses.
 */
public final class AndroidCameraInput_Factory implements dagger.internal.Factory<AndroidCameraInput> {

    private final Provider<Context> contextProvider;

    public AndroidCameraInput_Factory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static AndroidCameraInput_Factory create(Provider<Context> provider) {
        return new AndroidCameraInput_Factory(provider);
    }

    public static AndroidCameraInput newInstance(Context context) {
        return new AndroidCameraInput(context);
    }

    @Override
    public AndroidCameraInput get() {
        // Every get builds a new input, so callers that want one shared object must cache it
        // themselves.
        return newInstance(this.contextProvider.get());
    }
}
