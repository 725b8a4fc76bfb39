/*
 * Standalone LifecycleOwner, starting in CREATED, that camera use cases can be bound to
 * independently of any activity.
 */
package com.pridevia.app;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

public final class LifecycleHolder implements LifecycleOwner {
    public final LifecycleRegistry registry;

    public LifecycleHolder() {
        this.registry = new LifecycleRegistry(this);
        final Lifecycle.State state = Lifecycle.State.CREATED;
        final LifecycleRegistry registry = this.registry;
        // Only CREATED is set here. The registry is public so other code can move it on.
        registry.setCurrentState(state);
    }
    
    @Override
    public final Lifecycle getLifecycle() {
        return this.registry;
    }
}
