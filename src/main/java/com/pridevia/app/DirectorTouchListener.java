package com.pridevia.app;

import android.view.MotionEvent;
import android.view.View;

import com.pridevia.app.ui.director.DirectorViewModel;

import live.yidaobo.app.R;

/**
 * Drives layer selection, dragging and pinch-scaling on the preview. While the controls are
 * hidden, a touch only brings them back.
 */
public final class DirectorTouchListener implements View.OnTouchListener {
    public TouchPoint lastPoints;
    public final GestureHolder gestureHolder;

    public DirectorTouchListener(GestureHolder gestureHolder) {
        this.gestureHolder = gestureHolder;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        GestureHolder gestureHolder = this.gestureHolder;
        MainSurfaceTextureListener listener = gestureHolder.gestureTarget.owner;
        // View.GONE is 8. The visibility of fab2 stands for the whole control set.
        int i = listener.activity.findViewById(R.id.fab2).getVisibility() == 8 ? 1 : 0;
        if (i != 0) {
            // Controls are hidden: the touch only brings them back
            listener.activity.hideBottomUIMenu(true);
            listener.activity.findViewById(R.id.divLeftButtons).setVisibility(0);
            listener.activity.findViewById(R.id.divBottomBtn).setVisibility(0);
            listener.activity.setVisibility(0);
            // Returning false leaves this event unconsumed.
            return false;
        } else {
            // getAction() is compared unmasked, so down and up events from secondary pointers
            // match no case and are only consumed.
            switch (motionEvent.getAction()) {
                case 0:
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
                            // Selection runs on every first-finger press. The new TouchPoint also
                            // drops any earlier pinch snapshot.
                            directorViewModel.selectLayerAt(x, y, 0.05f);
                        }
                        this.lastPoints = touchPoint;
                        break;
                    }
                    break;
                case 1:
                    if (motionEvent.getActionIndex() == 0) {
                        TouchPoint lastPoints = this.lastPoints;
                        motionEvent.getX(0);
                        motionEvent.getY(0);
                        // Requires a preceding press, because getClass() throws if lastPoints is
                        // null.
                        lastPoints.getClass();
                        this.lastPoints = null;
                        break;
                    }
                    break;
                case 2:
                    // With two or more pointers the gesture is a pinch. The first such move only
                    // records a snapshot, because previousPoints is still null.
                    if (motionEvent.getPointerCount() >= 2) {
                        TouchPoint lastPoints2 = this.lastPoints;
                        lastPoints2.getClass();
                        TouchPoint[] touchPointArr = new TouchPoint[motionEvent.getPointerCount()];
                        for (int i2 = 0; i2 < touchPointArr.length; i2++) {
                            float x2 = motionEvent.getX(i2);
                            float y2 = motionEvent.getY(i2);
                            TouchPoint touchPoint2 = new TouchPoint();
                            touchPoint2.pointX = x2;
                            touchPoint2.pointY = y2;
                            touchPointArr[i2] = touchPoint2;
                        }
                        TouchPoint[] previousPoints = lastPoints2.previousPoints;
                        if (previousPoints != null && touchPointArr.length >= 2 && previousPoints.length >= 2 && lastPoints2.gestureHolder != null) {
                            // Change of the distance between the first two pointers
                            double sqrt = Math.sqrt(Math.pow(touchPointArr[1].pointX - touchPointArr[0].pointX, 2.0d) + Math.pow(touchPointArr[1].pointY - touchPointArr[0].pointY, 2.0d)) - Math.sqrt(Math.pow(previousPoints[1].pointX - previousPoints[0].pointX, 2.0d) + Math.pow(previousPoints[1].pointY - previousPoints[0].pointY, 2.0d));
                            // Example: pointers 100 px apart that move to 130 px apart give +30.
                            // Pinching in gives a negative value.
                            OwnerHolder gestureHolder2 = lastPoints2.gestureHolder;
                            DirectorViewModel directorViewModel2 = gestureHolder2.owner.activity.directorViewModel;
                            // Scaling and moving act only when a layer is selected.
                            if (directorViewModel2.getSelectedHandleValue() != null) {
                                directorViewModel2.scaleLayer(null, sqrt);
                            }
                        }
                        lastPoints2.previousPoints = touchPointArr;
                        break;
                    } else if (motionEvent.getActionIndex() == 0) {
                        TouchPoint lastPoints3 = this.lastPoints;
                        float x3 = motionEvent.getX(0);
                        float y3 = motionEvent.getY(0);
                        if (lastPoints3.gestureHolder != null) {
                            // The delta is previous minus current, so dragging 10 px to the right
                            // gives pointX = -10.
                            float pointX = lastPoints3.pointX - x3;
                            float pointY = lastPoints3.pointY - y3;
                            OwnerHolder gestureHolder3 = lastPoints3.gestureHolder;
                            DirectorViewModel directorViewModel3 = gestureHolder3.owner.activity.directorViewModel;
                            if (directorViewModel3.getSelectedHandleValue() != null) {
                                directorViewModel3.moveLayerBy(null, pointX, pointY);
                            }
                        }
                        // The stored point advances on every move, so each call passes only the
                        // step since the last event.
                        lastPoints3.pointX = x3;
                        lastPoints3.pointY = y3;
                        break;
                    }
                    break;
            }
        }
        return true;
    }
}
