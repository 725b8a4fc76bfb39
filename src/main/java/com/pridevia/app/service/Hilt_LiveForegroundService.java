/*
 * Base class for LiveForegroundService that lazily builds a Hilt service component and injects the
 * service's members from it in onCreate. Component creation uses double-checked locking on a
 * volatile field. Injection happens at most once per instance, before super.onCreate runs.
 */
package com.pridevia.app.service;

import android.app.Service;

import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

public abstract class Hilt_LiveForegroundService extends Service implements GeneratedComponentManagerHolder {
    private volatile ServiceComponentManager componentManager;
    private final Object componentManagerLock = new Object();
    /**
     * Set on the first inject call, so later calls return without injecting again.
     */
    private boolean injected = false;

    public ServiceComponentManager createComponentManager() {
        return new ServiceComponentManager(this);
    }

    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    public Hilt_LiveForegroundService() {
    }

    public void inject() {
        if (!this.injected) {
            this.injected = true;
            ((LiveForegroundService_GeneratedInjector) generatedComponent()).injectLiveForegroundService((LiveForegroundService) UnsafeCasts.unsafeCast(this));
        }
    }

    public void onCreate() {
        inject();
        super.onCreate();
    }

    public final ServiceComponentManager componentManager() {
        // The unlocked null check skips synchronization once the manager exists. The second check,
        // inside the lock, stops two racing threads from each creating a manager.
        if (this.componentManager == null) {
            synchronized (this.componentManagerLock) {
                if (this.componentManager == null) {
                    this.componentManager = createComponentManager();
                }
            }
        }
        return this.componentManager;
    }
}
