/*
 * Click handler for PhoneCameraActivity buttons: index 0 shows the mode dialog, index 1 stops
 * casting, and any other index switches the lens.
 */
package com.pridevia.app;

import android.view.View;
import android.widget.Toast;

public final class PhoneCameraClickListener implements View.OnClickListener {
    public final int index;
    public final PhoneCameraActivity activity;

    public PhoneCameraClickListener(PhoneCameraActivity phoneCameraActivity, int index) {
        this.index = index;
        this.activity = phoneCameraActivity;
    }

    @Override
    public void onClick(View view) {
        switch (this.index) {
            case 0:
                this.activity.showModeDialog();
                return;
            case 1:
                this.activity.stopCasting();
                return;
            default:
                PhoneCameraActivity phoneCameraActivity = this.activity;
                // lensFacing alternates between 1 and 0, and the toast below shows the rear-camera
                // text for 1 and the front-camera text for 0.
                phoneCameraActivity.lensFacing = phoneCameraActivity.lensFacing == 1 ? 0 : 1;
                // The flip is kept even when preview cannot restart yet, because there is no
                // surface or camera provider.
                if (phoneCameraActivity.surface != null && phoneCameraActivity.cameraProvider != null) {
                    // Unbinding releases the current use cases before preview restarts on the same
                    // surface, using elements 0 and 1 of the PRESETS row selected by qualityIndex.
                    phoneCameraActivity.cameraProvider.unbindAll();
                    int[] preset = PhoneCameraActivity.PRESETS[phoneCameraActivity.qualityIndex];
                    phoneCameraActivity.startCameraPreview(phoneCameraActivity.surface, preset[0], preset[1]);
                    Toast.makeText(phoneCameraActivity, phoneCameraActivity.lensFacing == 1 ? "后摄像头" : "前摄像头", Toast.LENGTH_SHORT).show();
                    return;
                }
                return;
        }
    }
}
