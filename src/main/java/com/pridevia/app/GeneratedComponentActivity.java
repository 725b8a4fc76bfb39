/*
 * Hilt base for an activity. It lazily builds and keeps the activity's component manager, exposes
 * the generated component, and routes the default view-model factory through Hilt. The manager's
 * SavedStateHandleHolder is fetched in onCreate and cleared in onDestroy, so it is tied to this
 * activity instance. The constructor registers a ContextInjector as an on-context-available
 * listener.
 */
package com.pridevia.app;

import android.os.Bundle;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

public abstract class GeneratedComponentActivity extends androidx.appcompat.app.AppCompatActivity implements GeneratedComponentManagerHolder {
    private final Object componentManagerLock = new Object();
    private SavedStateHandleHolder savedStateHandleHolder;
    /**
     * Volatile so that the unlocked first check in componentManager() sees a manager fully built
     * by another thread.
     */
    private volatile ActivityComponentManager componentManager = null;
    private boolean injected = false;

    public GeneratedComponentActivity() {
        addOnContextAvailableListener(new app.compat.delegate.ContextInjector(this, 1));
    }

    @Override
    public androidx.lifecycle.ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    public final ActivityComponentManager componentManager() {
        // Double-checked locking: the lock is taken only while the manager is still null, and the
        // inner check stops two racing threads from each creating one.
        if (this.componentManager == null) {
            synchronized (this.componentManagerLock) {
                if (this.componentManager == null) {
                    this.componentManager = createComponentManager();
                }
            }
        }
        return this.componentManager;
    }

    @Override
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    /**
     * The injected flag is set before any work, so every call after the first returns at once.
     */
    public void inject() {
        if (this.injected) {
            return;
        }
        this.injected = true;
        ActivityEntryPoint2 activityEntryPoint = (ActivityEntryPoint2) generatedComponent();
        Main5Activity main5ActivityUnsafeCast = (Main5Activity) UnsafeCasts.unsafeCast(this);
        activityEntryPoint.getClass();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Only a Hilt application can supply the component. Without one the holder stays null, and
        // onDestroy then skips clearing it.
        if (getApplication() instanceof GeneratedComponentManager) {
            SavedStateHandleHolder savedStateHandleHolder = componentManager().getSavedStateHandleHolder();
            this.savedStateHandleHolder = savedStateHandleHolder;
            // When the holder reports itself invalid, it is given this activity's default
            // view-model creation extras.
            if (savedStateHandleHolder.isInvalid()) {
                this.savedStateHandleHolder.setExtras(getDefaultViewModelCreationExtras());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SavedStateHandleHolder savedStateHandleHolder = this.savedStateHandleHolder;
        if (savedStateHandleHolder != null) {
            savedStateHandleHolder.clear();
        }
    }

    /**
     * Overridable factory that componentManager() calls at most once, inside its lock.
     */
    public ActivityComponentManager createComponentManager() {
        return new ActivityComponentManager(this);
    }
}
