package androidx.media3.exoplayer.drm;

import android.widget.SeekBar;
import android.widget.TextView;

import com.pridevia.app.ProgressSyncTask;
import com.pridevia.app.SeekActionListener;
import com.pridevia.app.platform.AndroidActionCamera;

/**
 * Merged lambda; kind 2 runs off the UI thread when the exposure slider is released: the raw EV
 * goes to the action camera, then the slider and label show the value the camera holds.
 */
public final class ExposureApplyTask implements Runnable {
    public final SeekActionListener listener;
    public final AndroidActionCamera camera;
    public final int value;
    public final TextView label;
    public final SeekBar seekBar;
    public final int kind;

    public ExposureApplyTask(SeekActionListener listener, AndroidActionCamera camera, int value, TextView label, SeekBar seekBar, int kind) {
        this.listener = listener;
        this.camera = camera;
        this.value = value;
        this.label = label;
        this.seekBar = seekBar;
        this.kind = kind;
    }

    @Override
    public void run() {
        int applied = camera.setExposure(value) ? value : camera.getExposure();
        seekBar.post(new ProgressSyncTask(listener, label, applied, seekBar, 0));
    }
}
