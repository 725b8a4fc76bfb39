/*
 * Shared SeekBar listener whose mode decides what the label shows during a drag and what happens
 * on release. Exposure mode maps slider positions to raw values through the activity's list and,
 * on release, starts a thread running an ExposureApplyTask. Zoom mode treats progress as tenths of
 * a zoom factor and hands it to a ZoomApplyTask thread. The beauty mode applies each change at
 * once and does nothing on release. The callback field is a SeekBar, an AndroidActionCamera or an
 * IntConsumer, depending on mode.
 */
package com.pridevia.app;

import android.widget.SeekBar;
import android.widget.TextView;

import com.pridevia.app.beauty.BeautyManager;
import com.pridevia.app.bridge.PlatformBridge;
import com.pridevia.app.platform.AndroidActionCamera;

import java.util.Locale;
import java.util.function.IntConsumer;

/**
 * SeekBar listener for camera and beauty values. mode 0 = exposure slider, mode 1 = zoom slider
 * (both applied to the action camera on a background thread when released),
 * otherwise = beauty value slider.
 */
public final class SeekActionListener implements SeekBar.OnSeekBarChangeListener {
    public final int mode;
    public final Main5Activity activity;
    public final TextView label;
    public final Object callback;

    public SeekActionListener(Main5Activity activity, TextView label, Object callback, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.label = label;
        this.callback = callback;
    }

    @Override
    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        switch (mode) {
            case 0: {
                // Only user drags update the label, and not while the activity flags an exposure
                // update; progress indexes the raw-value list, so the list needs at least max + 1
                // entries.
                if (fromUser && !Main5Activity.isExposureSeekUpdating(activity)) {
                    int rawValue = (int) Main5Activity.getEvRawValues(activity).get(progress);
                    if (label != null) {
                        label.setText(Main5Activity.formatEvInt(activity, rawValue));
                    }
                }
                break;
            }
            case 1: {
                // Same guard as exposure: user drags only, skipped while the activity flags a zoom
                // update.
                if (fromUser && !Main5Activity.isZoomSeekUpdating(activity)) {
                    double zoomScale;
                    // Progress 25 shows "2.5x". Values below 10 show "1.0x", the least zoom that
                    // setZoom applies.
                    if (progress >= 10) {
                        zoomScale = progress / 10.0;
                        if (label != null) {
                            label.setText(String.format(
                                Locale.getDefault(), "%.1fx", zoomScale));
                        }
                    } else {
                        if (label != null) {
                            label.setText(String.format(
                                Locale.getDefault(), "%.1fx", 1.0));
                        }
                    }
                }
                break;
            }
            default: {
                // Runs on every progress change, user or programmatic, so setting the slider from
                // code also pushes the value into the config.
                if (label != null) {
                    label.setText(String.valueOf(progress));
                }
                ((IntConsumer) callback).accept(progress);
                // Notified after the consumer has updated the config, so listeners see the new
                // value.
                BeautyManager.INSTANCE.notifyChanged();
                break;
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar bar) {
        switch (mode) {
            case 0: {
                // The position is read again at release, so only the final value is applied, not
                // each intermediate one.
                int position = bar.getProgress();
                int rawValue = (int) Main5Activity.getEvRawValues(activity).get(position);
                // Exposure mode looks the action camera up from the bridge singleton, whereas zoom
                // mode receives it through callback.
                AndroidActionCamera actionCamera = PlatformBridge.getInstance().getActionCamera();
                TextView labelRef = label;
                SeekBar seekRef = (SeekBar) callback;
                androidx.media3.exoplayer.drm.ExposureApplyTask task = new androidx.media3.exoplayer.drm.ExposureApplyTask(this, actionCamera,
                        rawValue, labelRef, seekRef, 2);
                // Each release starts its own thread, so the camera call does not block the UI
                // thread.
                new Thread(task).start();
                break;
            }
            case 1: {
                // The raw progress, not the factor shown in the label, is handed to the task.
                int progress = bar.getProgress();
                AndroidActionCamera actionCamera = (AndroidActionCamera) callback;
                androidx.media3.common.util.ZoomApplyTask task = new androidx.media3.common.util.ZoomApplyTask(this, actionCamera, progress, 4);
                new Thread(task).start();
                break;
            }
        }
    }
}
