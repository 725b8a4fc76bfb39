/*
 * Holds up to four objects so one of several unrelated jobs can be posted as a Runnable:
 * cancelling a future completer, reporting an upstream discard to a media source listener, saving
 * the current layers as a template, or finishing a scan screen. Which fields are read, and as what
 * types, depends entirely on mode.
 */
package androidx.camera.core.processing;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.camera.core.DynamicRange;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MediaSourceEventListener;

import com.pridevia.app.Main5Activity;
import com.pridevia.app.PhoneCameraActivity;
import com.pridevia.app.PhoneCameraUiTask;
import com.pridevia.core.domain.entity.LayerTemplate;

import java.util.List;

// Runnable whose action is selected by mode.
public final class TemplateSaveOrScanTask implements Runnable {

    public final int mode;

    public final Object target;

    public final Object first;

    public final Object second;

    public final Object third;

    public TemplateSaveOrScanTask(Object target, Object first, Object second, Object third, int mode) {
        this.mode = mode;
        this.target = target;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        Object third = this.third;
        Object second = this.second;
        Object first = this.first;
        Object target = this.target;
        // Mode 0 reads only third; the other fields may hold anything.
        switch (mode) {
            case 0:
                ((CallbackToFutureAdapter.Completer) third).setCancelled();
                return;
            // Window index comes from the dispatcher in target, while the listener, period id and
            // load data come from first, second and third.
            case 1:
                ((MediaSourceEventListener) first).onUpstreamDiscarded(((MediaSourceEventListener.EventDispatcher) target).windowIndex, (MediaSource.MediaPeriodId) second, (MediaLoadData) third);
                return;
            case 2:
                Main5Activity.saveCurrentAsTemplate((Main5Activity) target, (String) first, (LayerTemplate.Orientation) second, (List) third);
                return;
            default:
                PhoneCameraActivity phoneCameraActivity = (PhoneCameraActivity) target;
                TextView textView = (TextView) first;
                LifecycleOwner lifecycleOwner = (LifecycleOwner) second;
                Dialog dialog = (Dialog) third;
                // getClass throws NullPointerException for a null activity before any UI is
                // touched.
                phoneCameraActivity.getClass();
                textView.setText("扫描成功 ✓");
                textView.setTextColor(-11751600);
                // Camera use cases are unbound before the lifecycle owner is forced to DESTROYED,
                // so nothing stays bound to a lifecycle that has ended.
                phoneCameraActivity.cameraProvider.unbindAll();
                // The cast fails unless the owner's lifecycle is a LifecycleRegistry, since only
                // that type exposes setCurrentState.
                LifecycleRegistry lifecycleRegistry = (LifecycleRegistry) lifecycleOwner.getLifecycle();
                Lifecycle.State state = Lifecycle.State.DESTROYED;
                lifecycleRegistry.setCurrentState(state);
                dialog.dismiss();
                // The main looper handler runs PhoneCameraUiTask in mode 2 about 500 ms after the
                // dialog is dismissed.
                new Handler(Looper.getMainLooper()).postDelayed(new PhoneCameraUiTask(phoneCameraActivity, 2), 500L);
                return;
        }
    }
}
