/*
 * Runnable whose untyped fields change meaning with mode. In mode 0, holder is the exposure
 * SeekActionListener, view a label and bar the slider. In any other mode they are the surface, a
 * string and a Consumer handed to captureLayerFrameTask.
 */
package com.pridevia.app;

import android.widget.SeekBar;
import android.widget.TextView;

import com.pridevia.app.platform.AndroidPlatformSurface;

import java.util.function.Consumer;

/**
 * Runnable with two modes. mode 0 = shows the given exposure value in the label and moves the
 * seek bar to its position, otherwise = runs a task on the AndroidPlatformSurface.
 */
public final class ProgressSyncTask implements Runnable {
    public final int mode;
    public final Object holder;
    public final Object view;
    public final int value;
    public final Object bar;

    public ProgressSyncTask(Object holder, Object view, int value, Object bar, int mode) {
        this.mode = mode;
        this.holder = holder;
        this.view = view;
        this.value = value;
        this.bar = bar;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                SeekActionListener listener = (SeekActionListener) holder;
                TextView textView = (TextView) view;
                SeekBar bar = (SeekBar) this.bar;
                Main5Activity outer = listener.activity;

                if (textView != null) {
                    textView.setText(Main5Activity.formatEvInt(outer, value));
                }
                // Linear search over the raw exposure values; the first index equal to value wins,
                // and if none matches the slider stays where it was.
                for (int index = 0; index < Main5Activity.getEvRawValues(outer).size(); index++) {
                    if (((Integer) Main5Activity.getEvRawValues(outer).get(index)).intValue() == value) {
                        // The flag is raised only for the duration of setProgress, so a listener
                        // that checks it can tell this move from user input.
                        Main5Activity.setExposureSeekUpdating(outer, true);
                        bar.setProgress(index);
                        Main5Activity.setExposureSeekUpdating(outer, false);
                        break;
                    }
                }
                return;
            }
            default: {
                AndroidPlatformSurface owner = (AndroidPlatformSurface) holder;
                String param = (String) view;
                Consumer capture = (Consumer) bar;
                AndroidPlatformSurface.captureLayerFrameTask(owner, param, value, capture);
            }
        }
    }
}
