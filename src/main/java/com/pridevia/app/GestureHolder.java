/*
 * Mutable holder for the gesture target, shared by the surface listener, the touch listener and
 * the activity's viewTouch field.
 */
package com.pridevia.app;

public final class GestureHolder {
    public OwnerHolder gestureTarget;
}
