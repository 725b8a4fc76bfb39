/*
 * Dismiss handler for PhoneCameraActivity dialogs that uses a one-element boolean array as a flag,
 * so the flag can be shared by reference. Index 1 sets the flag, unbinds the camera and moves the
 * lifecycle registry to DESTROYED. It then finishes the activity if no URL is set. Index 0
 * finishes under the same conditions, but only while the flag is still false.
 */
package com.pridevia.app;

import android.content.DialogInterface;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

public final class PhoneCameraDismissListener implements DialogInterface.OnDismissListener {
    public final int index;
    public final PhoneCameraActivity activity;
    public final boolean[] dismissed;

    public PhoneCameraDismissListener(PhoneCameraActivity phoneCameraActivity, boolean[] dismissed, int index) {
        this.index = index;
        this.activity = phoneCameraActivity;
        this.dismissed = dismissed;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        int i = this.index;
        boolean[] dismissed = this.dismissed;
        PhoneCameraActivity activity = this.activity;
        switch (i) {
            case 0:
                activity.getClass();
                // When dismissed[0] is already true, this path leaves the activity open. The
                // isFinishing check avoids calling finish twice.
                if (!dismissed[0] && activity.currentUrl == null && !activity.isFinishing()) {
                    activity.finish();
                    return;
                }
                return;
            default:
                activity.getClass();
                // Set first, so that an index-0 listener holding the same array skips its own
                // finish when its dialog is dismissed.
                dismissed[0] = true;
                ProcessCameraProvider processCameraProvider = activity.cameraProvider;
                if (processCameraProvider != null) {
                    processCameraProvider.unbindAll();
                }
                // Equivalent of setCurrentState(DESTROYED)
                LifecycleRegistry registry = activity.stateHolder.registry;
                Lifecycle.State state = Lifecycle.State.DESTROYED;
                registry.setCurrentState(state);
                // A non-null currentUrl keeps the activity open even though the camera has just
                // been unbound and the lifecycle destroyed.
                if (activity.currentUrl == null && !activity.isFinishing()) {
                    activity.finish();
                    return;
                }
                return;
        }
    }
}
