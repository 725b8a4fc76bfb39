package com.pridevia.app;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Starts a drag-and-drop of the item once the touch has been held for 300 ms and moved more
 * than 10 px; a release without dragging performs a click, or a long click after a long press.
 */
public final class DragTouchListener implements View.OnTouchListener {
    public final TemplateItem dragOwner;
    public long downTime;
    public float downX;
    public float downY;
    public boolean dragging;

    public DragTouchListener(TemplateItem owner) {
        this.dragOwner = owner;
        downTime = 0;
        dragging = false;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Always returns true, so this listener consumes the whole gesture, including clicks.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used so the threshold does not move with the view.
                downTime = System.currentTimeMillis();
                downX = event.getRawX();
                downY = event.getRawY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                // Both rules must hold: more than 300 ms since down, and more than 10 px on either
                // axis. A fast flick never drags.
                if (!dragging && System.currentTimeMillis() - downTime > 300
                    && (Math.abs(event.getRawX() - downX) > 10
                        || Math.abs(event.getRawY() - downY) > 10)) {
                    dragging = true;
                    View.DragShadowBuilder shadow = new View.DragShadowBuilder(view);
                    // dragOwner becomes the drag's local state, which drop targets get from
                    // DragEvent.getLocalState(). No clip data is attached.
                    view.startDragAndDrop(null, shadow, dragOwner, 0);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                // A release that never started a drag counts as a click, or as a long click once the
                // press lasted the long-press timeout.
                if (!dragging && event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout()) {
                    view.performLongClick();
                } else if (!dragging) {
                    view.performClick();
                }
                break;
        }
        return true;
    }
}
