/*
 * Supplies the application component to Hilt. Each get call builds a new ApplicationComponentImpl
 * around an ApplicationContextModule made from owner.
 */
package x1;

import android.content.Context;

import com.pridevia.app.ApplicationComponentImpl;

import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;

/**
 * Supplies the application's singleton component to its ApplicationComponentManager (kind 8, the
 * only one used).
 */
public final class ApplicationComponentSupplier implements ComponentSupplier {
    public final int kind;
    public final Object owner;

    public ApplicationComponentSupplier(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object get() {
        // owner must be a Context, or this cast throws ClassCastException.
        return new ApplicationComponentImpl(new ApplicationContextModule((Context) owner));
    }
}
