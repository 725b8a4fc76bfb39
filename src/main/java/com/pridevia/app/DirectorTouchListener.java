/*
 * Touch handler for the preview surface that either brings back hidden controls or turns gestures
 * into layer edits on DirectorViewModel. A one-finger down selects the layer under the touch. A
 * one-finger move drags the selected layer by the step since the last event. A move with two or
 * more pointers scales it by the change in distance between the first two pointers. State between
 * events lives in lastPoints, which ACTION_DOWN creates and ACTION_UP clears; the move and up
 * branches dereference it, so they rely on a preceding down.
 */
package com.pridevia.app;

import android.view.MotionEvent;
import android.view.View;

import com.pridevia.app.ui.director.DirectorViewModel;

import live.yidaobo.app.R;

public final class DirectorTouchListener implements View.OnTouchListener {
    /**
     * State for the current gesture: the last one-pointer position, the previous multi-touch
     * snapshot and the gesture target. It is null between gestures.
     */
    public TouchPoint lastPoints;
    public final GestureHolder gestureHolder;

    public DirectorTouchListener(GestureHolder gestureHolder) {
        this.gestureHolder = gestureHolder;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        GestureHolder gestureHolder = this.gestureHolder;
        MainSurfaceTextureListener listener = gestureHolder.gestureTarget.owner;
        // Visibility 8 is View.GONE, so the controls count as hidden exactly when the fab2 button
        // is gone.
        int i = listener.activity.findViewById(R.id.fab2).getVisibility() == 8 ? 1 : 0;
        if (i != 0) {
            // Controls are hidden: the touch only brings them back
            listener.activity.hideBottomUIMenu(true);
            listener.activity.findViewById(R.id.divLeftButtons).setVisibility(0);
            listener.activity.findViewById(R.id.divBottomBtn).setVisibility(0);
            listener.activity.setVisibility(0);
            // Returning false leaves this touch unconsumed by the listener, and no gesture state
            // is recorded for it.
            return false;
        } else {
            // getAction() keeps the pointer-index bits, so only plain down, up and move reach
            // these cases; secondary-pointer down and up events match none and simply return true.
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (motionEvent.getActionIndex() == 0) {
                        float x = motionEvent.getX(0);
                        float y = motionEvent.getY(0);
                        OwnerHolder gestureTarget = gestureHolder.gestureTarget;
                        TouchPoint touchPoint = new TouchPoint();
                        touchPoint.pointX = x;
                        touchPoint.pointY = y;
                        touchPoint.gestureHolder = gestureTarget;
                        if (gestureTarget != null) {
                            System.currentTimeMillis();
                            DirectorViewModel directorViewModel = gestureTarget.owner.activity.directorViewModel;
                            // Selection uses raw view coordinates. Later move events act only if
                            // the view model then reports a selected handle.
                            directorViewModel.selectLayerAt(x, y, 0.05f);
                        }
                        // Stored even when gestureTarget is null, so later move and up events
                        // still find state; the moves then only track position.
                        this.lastPoints = touchPoint;
                        break;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (motionEvent.getActionIndex() == 0) {
                        TouchPoint lastPoints = this.lastPoints;
                        motionEvent.getX(0);
                        motionEvent.getY(0);
                        lastPoints.getClass();
                        // Clearing the state here means the next gesture has to start again from a
                        // down event.
                        this.lastPoints = null;
                        break;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Pinch path. Each event snapshots every pointer, but scaling needs the
                    // snapshot from the previous multi-touch event, so the first two-pointer move
                    // only records one.
                    if (motionEvent.getPointerCount() >= 2) {
                        TouchPoint lastPoints = this.lastPoints;
                        lastPoints.getClass();
                        TouchPoint[] currentPoints = new TouchPoint[motionEvent.getPointerCount()];
                        for (int pointerIndex = 0; pointerIndex < currentPoints.length; pointerIndex++) {
                            float x2 = motionEvent.getX(pointerIndex);
                            float y2 = motionEvent.getY(pointerIndex);
                            TouchPoint point = new TouchPoint();
                            point.pointX = x2;
                            point.pointY = y2;
                            currentPoints[pointerIndex] = point;
                        }
                        TouchPoint[] previousPoints = lastPoints.previousPoints;
                        // Example: the first two pointers were 100 px apart and are now 130 px
                        // apart, so distanceChange is 30 and goes to scaleLayer; pinching inward
                        // gives a negative value.
                        if (previousPoints != null && currentPoints.length >= 2 && previousPoints.length >= 2 && lastPoints.gestureHolder != null) {
                            // Change of the distance between the first two pointers
                            double distanceChange = Math.sqrt(Math.pow(currentPoints[1].pointX - currentPoints[0].pointX, 2.0d) + Math.pow(currentPoints[1].pointY - currentPoints[0].pointY, 2.0d)) - Math.sqrt(Math.pow(previousPoints[1].pointX - previousPoints[0].pointX, 2.0d) + Math.pow(previousPoints[1].pointY - previousPoints[0].pointY, 2.0d));
                            OwnerHolder gestureTarget = lastPoints.gestureHolder;
                            DirectorViewModel directorViewModel = gestureTarget.owner.activity.directorViewModel;
                            if (directorViewModel.getSelectedHandleValue() != null) {
                                directorViewModel.scaleLayer(null, distanceChange);
                            }
                        }
                        // Saved after scaling, so the next event measures against this frame and
                        // each scale step stays incremental instead of counting from the start of
                        // the gesture.
                        lastPoints.previousPoints = currentPoints;
                        break;
                    } else if (motionEvent.getActionIndex() == 0) {
                        TouchPoint lastPoints = this.lastPoints;
                        float x3 = motionEvent.getX(0);
                        float y3 = motionEvent.getY(0);
                        if (lastPoints.gestureHolder != null) {
                            // Delta is previous minus current, so moving the finger 10 px right
                            // gives pointX = -10, which moveLayerBy receives with that sign.
                            float pointX = lastPoints.pointX - x3;
                            float pointY = lastPoints.pointY - y3;
                            OwnerHolder gestureTarget = lastPoints.gestureHolder;
                            DirectorViewModel directorViewModel = gestureTarget.owner.activity.directorViewModel;
                            if (directorViewModel.getSelectedHandleValue() != null) {
                                directorViewModel.moveLayerBy(null, pointX, pointY);
                            }
                        }
                        // Updated whether or not a layer moved, so each move applies only the step
                        // since the previous event.
                        lastPoints.pointX = x3;
                        lastPoints.pointY = y3;
                        break;
                    }
                    break;
            }
        }
        // Every touch that reaches this point is consumed, including action types that have no
        // case above.
        return true;
    }
}
