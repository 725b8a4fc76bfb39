/*
 * Hilt base for TemplateEditorActivity. It builds the activity component manager on first use,
 * routes the default view-model factory through Hilt, and fills the subclass's templateRepository
 * and gson from the application component. The SavedStateHandleHolder obtained in onCreate is
 * cleared in onDestroy. The constructor registers a ContextInjector as an on-context-available
 * listener.
 */
package com.pridevia.app;

import android.os.Bundle;

import com.google.gson.Gson;
import com.pridevia.core.domain.repository.TemplateRepository;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

public abstract class TemplateEditorBaseActivity extends androidx.appcompat.app.AppCompatActivity implements GeneratedComponentManagerHolder {
    private final Object componentManagerLock = new Object();
    private SavedStateHandleHolder savedStateHandleHolder;
    /**
     * Volatile for the double-checked locking in componentManager(), so the unlocked read sees a
     * manager fully built by another thread.
     */
    private volatile ActivityComponentManager componentManager = null;
    private boolean injected = false;

    public TemplateEditorBaseActivity() {
        addOnContextAvailableListener(new app.compat.delegate.ContextInjector(this, 2));
    }

    @Override
    public androidx.lifecycle.ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    public final ActivityComponentManager componentManager() {
        // The lock is taken only while the manager is null. The inner check keeps two racing
        // threads from creating two managers, so every caller shares one.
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
     * The flag is set before injecting, so a second call, including a re-entrant one, returns
     * early.
     */
    public void inject() {
        if (this.injected) {
            return;
        }
        this.injected = true;
        // The activity component is cast to HiltAppComponent to reach its parent
        // singletonComponent, which supplies both values. The cast holds only for that generated
        // class.
        ActivityEntryPoint activityEntryPoint = (ActivityEntryPoint) generatedComponent();
        TemplateEditorActivity templateEditorActivityUnsafeCast = (TemplateEditorActivity) UnsafeCasts.unsafeCast(this);
        ApplicationComponentImpl applicationComponentImpl = ((HiltAppComponent) activityEntryPoint).singletonComponent;
        templateEditorActivityUnsafeCast.templateRepository = (TemplateRepository) applicationComponentImpl.templateRepositoryProvider.get();
        templateEditorActivityUnsafeCast.gson = (Gson) applicationComponentImpl.gsonProvider.get();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without a Hilt application there is no component to ask, so the holder stays null and
        // onDestroy skips it.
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
        // The holder exists only if onCreate found a Hilt application.
        if (savedStateHandleHolder != null) {
            savedStateHandleHolder.clear();
        }
    }

    /**
     * Called at most once, from inside the lock in componentManager(); subclasses may override it.
     */
    public ActivityComponentManager createComponentManager() {
        return new ActivityComponentManager(this);
    }
}
