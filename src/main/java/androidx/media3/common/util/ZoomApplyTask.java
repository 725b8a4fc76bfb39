package androidx.media3.common.util;

import com.pridevia.app.MainActivityRunnable;
import com.pridevia.app.SeekActionListener;
import com.pridevia.app.platform.AndroidActionCamera;

/**
 * Merged lambda; kind 4 runs off the UI thread when the zoom slider is released: progress 25 is
 * 2.5x on the action camera, then the zoom display follows the camera.
 */
public final class ZoomApplyTask implements Runnable {
    public final SeekActionListener listener;
    public final AndroidActionCamera camera;
    public final int progress;
    public final int kind;

    public ZoomApplyTask(SeekActionListener listener, AndroidActionCamera camera, int progress, int kind) {
        this.listener = listener;
        this.camera = camera;
        this.progress = progress;
        this.kind = kind;
    }

    @Override
    public void run() {
        camera.setZoom(progress / 10f);
        listener.activity.runOnUiThread(new MainActivityRunnable(listener.activity, camera, 0));
    }
}
