/*
 * Application base that owns the app-wide Hilt component and sets PrideViaApp's platformBridge
 * from it during onCreate.
 */
package com.pridevia.app;

import android.app.Application;

import com.pridevia.app.bridge.PlatformBridge;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Hilt base for PrideViaApp. The component manager is created with the object and kept for the
 * application's life.
 */
public abstract class PrideViaAppBase extends Application implements GeneratedComponentManagerHolder {
    /**
     * The supplier receives this application, and the manager builds the component from it on the
     * first request.
     */
    private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new x1.ApplicationComponentSupplier(8, this));
    private boolean injected = false;

    @Override
    public final ApplicationComponentManager componentManager() {
        return this.componentManager;
    }

    @Override
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    @Override
    public void onCreate() {
        // Injection runs before super.onCreate(), so platformBridge is already set when the
        // framework and subclass startup code continue.
        hiltInternalInject();
        super.onCreate();
    }

    public void hiltInternalInject() {
        // The injected flag makes every later call do nothing.
        if (this.injected) {
            return;
        }
        this.injected = true;
        // The entry point is cast to ApplicationComponentImpl to read its platformBridgeProvider
        // directly, so this works only while the generated component is that class.
        SingletonEntryPoint singletonEntryPoint = (SingletonEntryPoint) generatedComponent();
        ((PrideViaApp) UnsafeCasts.unsafeCast(this)).platformBridge = (PlatformBridge) ((ApplicationComponentImpl) singletonEntryPoint).platformBridgeProvider.get();
    }
}
