/*
 * Bundles a target and two arguments so that one of nineteen jobs can be posted as a Runnable,
 * spanning camera surface processing, audio sources, emoji font loading, fragment transitions,
 * media event dispatch, USB devices and app screens. Most modes only cast the three fields and
 * forward them to a static method; modes 5 to 8 carry their own logic inline. Callers must pair
 * each mode with objects of the matching types, because run relies on the mode alone and a
 * mismatch surfaces as ClassCastException.
 */
package androidx.camera.core.processing;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.camera.core.ImageProcessor;
import androidx.camera.video.internal.audio.AudioSource;
import androidx.camera.video.internal.audio.AudioStream;
import androidx.camera.video.internal.audio.BufferedAudioStream;
import androidx.fragment.app.g_2;
import androidx.fragment.app.k1_2;
import androidx.fragment.app.p1_2;
import androidx.media3.common.Format;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSourceEventListener;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import com.jiangdg.usb.USBMonitor;
import com.pridevia.app.Main5Activity;
import com.pridevia.app.overlaylayer.widget.LayerImageLoader;

import app.compat.delegate.d0_2;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import w0.t_2;

import x2.m_2;
import x2.r_2;
import x2.x_2;

// Runnable whose action is selected by mode.
public final class b_2 implements Runnable {

    public final int mode;

    public final Object target;

    public final Object first;

    public final Object second;

    public b_2(Object target, Object first, Object second, int mode) {
        this.mode = mode;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        // Modes 0 to 17 are listed; 18 and every other value run the image loader branch at the
        // end.
        switch (this.mode) {
            case 0:
                // Both Runnables are passed through to DefaultSurfaceProcessor.j; run itself calls
                // neither.
                DefaultSurfaceProcessor.j((DefaultSurfaceProcessor) this.target,
                        (Runnable) this.first, (Runnable) this.second);
                return;
            case 1:
                InternalImageProcessor.a((InternalImageProcessor) this.target,
                        (ImageProcessor.Request) this.first,
                        (r.h_2) this.second);
                return;
            case 2:
                SurfaceProcessorNode.b((SurfaceProcessorNode) this.target,
                        (SurfaceEdge) this.first,
                        (Map.Entry) this.second);
                return;
            case 3:
                AudioSource.j((AudioSource) this.target,
                        (Executor) this.first,
                        (AudioSource.AudioSourceCallback) this.second);
                return;
            case 4:
                BufferedAudioStream.c((BufferedAudioStream) this.target,
                        (AudioStream.AudioStreamCallback) this.first,
                        (Executor) this.second);
                return;
            case 5: {
                // Target is the loader, first the callback that receives failures, and second the
                // pool that loading runs on.
                i.a_2 loader = (i.a_2) this.target;
                s3.a_2 callback = (s3.a_2) this.first;
                ThreadPoolExecutor executor = (ThreadPoolExecutor) this.second;
                loader.getClass();
                // Everything inside the try, including the RuntimeException thrown for a null
                // config and a failed cast of config.a, lands in the catch, which reports to the
                // callback and shuts the pool down.
                try {
                    w0.h_2 config = s3.a_2.A0(loader.a);
                    if (config == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    t_2 metadataLoader = (t_2) config.a;
                    // Field f is assigned while holding the loader's d_2 lock, so code that locks
                    // the same object sees the new pool.
                    synchronized (metadataLoader.d_2) {
                        metadataLoader.f = executor;
                    }
                    // Loading starts only after the executor is stored above, with a w0.n_2 built
                    // from the same callback and pool.
                    config.a.a(new w0.n_2(callback, executor));
                } catch (Throwable throwable) {
                    callback.s2(throwable);
                    // Shutdown lets already queued tasks finish but accepts no new ones; this
                    // happens only on the failure path.
                    executor.shutdown();
                }
                return;
            }
            case 6: {
                List awaitingContainerChanges = (List) this.target;
                p1_2 operation = (p1_2) this.first;
                androidx.fragment.app.l_2 controller = (androidx.fragment.app.l_2) this.second;
                s3.a_2.X(awaitingContainerChanges, "$awaitingContainerChanges");
                s3.a_2.X(operation, "$operation");
                s3.a_2.X(controller, "this$0");
                // The view update runs only while the operation is still in the awaiting list;
                // remove drops the first match, so a later run with the same operation skips the
                // update unless it was listed twice.
                if (awaitingContainerChanges.contains(operation)) {
                    awaitingContainerChanges.remove(operation);
                    View view = operation.c.H;
                    int finalState = operation.a;
                    s3.a_2.V(view, "view");
                    android.support.v4.media.session.OutlinedHelpers.a(finalState, view);
                }
                return;
            }
            case 7: {
                k1_2 impl = (k1_2) this.target;
                View epicenter = (View) this.first;
                Rect exitEpicenter = (Rect) this.second;
                s3.a_2.X(impl, "$impl");
                s3.a_2.X(exitEpicenter, "$lastInEpicenterRect");
                // Only the epicenter view and the rect reach k1_2.g.
                k1_2.g(epicenter, exitEpicenter);
                return;
            }
            case 8: {
                androidx.fragment.app.l_2 controller = (androidx.fragment.app.l_2) this.target;
                View view = (View) this.first;
                d0_2 animationInfo = (g_2) this.second;
                s3.a_2.X(controller, "this$0");
                s3.a_2.X(animationInfo, "$animationInfo");
                // endViewTransition is called for this view on the controller's a field before
                // animationInfo.b runs.
                controller.a.endViewTransition(view);
                animationInfo.b();
                return;
            }
            case 9:
                // Second stays an untyped Object and is handed straight to Util.a.
                Util.a((x_2) this.target,
                        (Runnable) this.first,
                        this.second);
                return;
            case 10:
                Util.d((r_2) this.target,
                        (x_2) this.first,
                        (m_2) this.second);
                return;
            case 11:
                // Modes 11 to 14 forward media events: audio and video calls each take a Format
                // with its DecoderReuseEvaluation, the DRM call takes a listener and an Exception,
                // and the media source call takes a listener and MediaLoadData.
                AudioRendererEventListener.EventDispatcher.j(
                        (AudioRendererEventListener.EventDispatcher) this.target,
                        (Format) this.first,
                        (DecoderReuseEvaluation) this.second);
                return;
            case 12:
                DrmSessionEventListener.EventDispatcher.c(
                        (DrmSessionEventListener.EventDispatcher) this.target,
                        (DrmSessionEventListener) this.first,
                        (Exception) this.second);
                return;
            case 13:
                MediaSourceEventListener.EventDispatcher.e(
                        (MediaSourceEventListener.EventDispatcher) this.target,
                        (MediaSourceEventListener) this.first,
                        (MediaLoadData) this.second);
                return;
            case 14:
                VideoRendererEventListener.EventDispatcher.b(
                        (VideoRendererEventListener.EventDispatcher) this.target,
                        (Format) this.first,
                        (DecoderReuseEvaluation) this.second);
                return;
            case 15:
                // The device and its control block go to USBMonitor.a together with the monitor
                // from target.
                USBMonitor.a((USBMonitor) this.target,
                        (UsbDevice) this.first,
                        (USBMonitor.UsbControlBlock) this.second);
                return;
            case 16:
                // Modes 16 and 17 call Main5Activity statics with the activity as the first
                // argument, passing the TextView and Button, or two Strings.
                Main5Activity.onSpeedTestFinished((Main5Activity) this.target,
                        (TextView) this.first,
                        (Button) this.second);
                return;
            case 17:
                Main5Activity.saveActionCameraWifi((Main5Activity) this.target,
                        (String) this.first,
                        (String) this.second);
                return;
            default:
                // In the default branch the WeakReference from target and the Bitmap and Drawable
                // are forwarded to LayerImageLoader.setImageIfTagged.
                LayerImageLoader.setImageIfTagged(
                        (WeakReference) this.target,
                        (Bitmap) this.first,
                        (Drawable) this.second);
                return;
        }
    }
}
