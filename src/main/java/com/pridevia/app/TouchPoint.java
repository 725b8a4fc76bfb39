/*
 * Mutable touch state for DirectorTouchListener: the last position, the previous multi-touch
 * snapshot and the gesture target.
 */
package com.pridevia.app;

public final class TouchPoint {
    public float pointX;
    public float pointY;
    public TouchPoint[] previousPoints;
    public OwnerHolder gestureHolder;
}
