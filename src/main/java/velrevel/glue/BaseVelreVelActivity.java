/*
 * Hilt-style activity base that lazily creates one ActivityComponentManager per instance and
 * serves its generated component, routes the default ViewModel factory through Hilt, and ties a
 * SavedStateHandleHolder to the activity lifecycle. The constructor creates the lock and registers
 * a context-available listener; onCreate captures the holder that onDestroy later clears.
 */
package velrevel.glue;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import androidx.appcompat.app.AppCompatActivity;
import app.compat.delegate.ContextInjector;

import com.pridevia.app.velrevel.VelreVelActivity;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

public abstract class BaseVelreVelActivity extends AppCompatActivity implements GeneratedComponentManagerHolder {
   private final Object componentManagerLock;
   private volatile ActivityComponentManager componentManager;
   private SavedStateHandleHolder savedStateHandleHolder;
   private boolean injected;

   /**
    * Overridable factory that componentManager() calls at most once per activity.
    */
   public ActivityComponentManager createComponentManager() {
      return new ActivityComponentManager(this);
   }

   @Override
   public final Object generatedComponent() {
      return this.componentManager().generatedComponent();
   }

   @Override
   public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
      // The superclass factory is handed to Hilt's activity factory as its delegate.
      return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
   }

   public void inject() {
      // The injected flag makes every call after the first a no-op.
      if (!this.injected) {
         this.injected = true;
         VelreVelEntryPoint entryPoint = (VelreVelEntryPoint)this.generatedComponent();
         VelreVelActivity activity = (VelreVelActivity)UnsafeCasts.unsafeCast(this);
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The holder is fetched only when the application hosts a generated component; otherwise the
      // field stays null and onDestroy skips clearing.
      if (this.getApplication() instanceof GeneratedComponentManager) {
         SavedStateHandleHolder holder = this.componentManager().getSavedStateHandleHolder();
         this.savedStateHandleHolder = holder;
         // An invalid holder is refreshed with this activity's default ViewModel creation extras.
         if (holder.isInvalid()) {
            holder.setExtras(this.getDefaultViewModelCreationExtras());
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

   @Override
   public final ActivityComponentManager componentManager() {
      // Double-checked locking: the volatile read skips the lock once the manager exists, and the
      // second check inside the lock stops two threads from both creating one.
      if (this.componentManager == null) {
         Object lock = this.componentManagerLock;
         synchronized(lock) {
            if (this.componentManager == null) {
               ActivityComponentManager manager = this.createComponentManager();
               this.componentManager = manager;
            }
         }
      }

      return this.componentManager;
   }

   public BaseVelreVelActivity() {
      // The lock is assigned before the listener is registered, since componentManager()
      // synchronizes on it.
      this.componentManagerLock = new Object();
      this.addOnContextAvailableListener(new ContextInjector(this, 3));
   }
}
