/*
 * Bundles a deferred action into a Runnable. The target and argument fields hold the two objects
 * that action needs, and run() casts them to the types its kind expects. Kind 0 is the wrapper
 * that SerialExecutor queues to chain its tasks, and kind 1 runs a task and then releases a latch.
 * The other kinds forward to media, camera, fragment, profile installer and screen callbacks.
 * Objects of the wrong type for their kind throw ClassCastException.
 */
package app.compat.delegate;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.camera.core.impl.utils.Threads;
import androidx.camera.video.internal.BufferProvider;
import androidx.camera.video.internal.audio.AudioSource;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.SpecialEffectsController;
import androidx.fragment.app.strictmode.FragmentStrictMode;
import androidx.fragment.app.strictmode.Violation;
import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.common.util.NetworkTypeObserver;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView;
import androidx.profileinstaller.ProfileInstaller;
import androidx.profileinstaller.ProfileInstallerInitializer;

import com.jiangdg.usb.USBMonitor;
import com.pridevia.app.Main5Activity;
import com.pridevia.app.PhoneCameraActivity;
import com.pridevia.app.velrevel.VelreVelActivity;
import com.pridevia.app.velrevel.MinimapView;
import com.pridevia.app.overlaylayer.widget.LayerImageLoader;
import com.pridevia.app.platform.BackgroundMusicPlayer;
import velrevel.glue.ControlMode;
import velrevel.glue.PoseSmoother;
import velrevel.glue.StitchResult;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

// Runs one of several deferred actions, selected by kind.
public final class DispatchRunnable implements Runnable {

    /**
     * Selects the branch in run(); a value with no case of its own, such as 8, falls through to
     * the String Consumer default.
     */
    public final int kind;
    public final Object target;
    public final Object argument;

    public DispatchRunnable(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {

            case 0:
            {
                SerialExecutor executor = (SerialExecutor) target;
                Runnable work = (Runnable) argument;
                // Dereferencing the executor here makes a null target throw before the task runs.
                executor.getClass();
                try {
                    work.run();
                } finally {
                    executor.drain();
                }
                break;
            }
            case 1:
                ((Runnable) argument).run();
                ((CountDownLatch) target).countDown();
                break;
            case 2:
                ((AudioSource) target).setBufferProvider((BufferProvider) argument);
                break;
            case 3:
                ((AudioSource) target).release();
                break;
            case 4:
                ((AudioSource) target).setAudioSourceCallback(Runnable::run, (AudioSource.AudioSourceCallback) argument);
                break;
            case 5:
                ((AudioSource.AudioSourceCallback) target).onError((Throwable) argument);
                break;
            case 6:
                ((ResourcesCompat.FontCallback) target).onFontRetrieved((Typeface) argument);
                break;
            case 7:
            {
                SpecialEffectsController.Operation operation = (SpecialEffectsController.Operation) argument;
                Intrinsics.checkNotNullParameter(operation, "$operation");
                operation.complete();
                // Level 2 is Log.VERBOSE, so the completion message appears only when verbose
                // logging is enabled for this tag.
                if (Log.isLoggable("FragmentManager", 2)) {
                    Log.v("FragmentManager", "Transition for operation " + operation + " has completed");
                }
            }
            break;
            case 9:
            {
                String tag = (String) target;
                Violation violation = (Violation) argument;
                FragmentStrictMode.Policy policy = FragmentStrictMode.INSTANCE.getDefaultPolicy();
                Intrinsics.checkNotNullParameter(violation, "$violation");
                Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in " + tag, violation);
                // After logging, the violation is rethrown and propagates out of run() to the
                // thread executing it.
                throw violation;
            }
            case 10:
                ((SimpleBasePlayer) target).getPlaybackState();
                break;
            case 11:
                ((NetworkTypeObserver.Listener) argument).onNetworkTypeChanged(((NetworkTypeObserver) target).getNetworkType());
                break;
            case 12:
                // Carries cancellation from the settable future over to the argument future, with
                // false so a task already running is not interrupted.
                if (((SettableFuture) target).isCancelled()) {
                    ((ListenableFuture) argument).cancel(false);
                }
                break;
            case 13:
                ((AudioRendererEventListener.EventDispatcher) target).decoderReleased((String) argument);
                break;
            case 14:
                ((SphericalGLSurfaceView) target).onResume();
                break;
            case 15:
            {
                ProfileInstallerInitializer installer = (ProfileInstallerInitializer) target;
                Context context = (Context) argument;
                installer.getClass();
                // On API 28 and later an asynchronous handler is used, whose messages are not held
                // back by synchronization barriers; older versions use an ordinary main-looper
                // handler.
                Handler handler = Build.VERSION.SDK_INT >= 28
                        ? Handler.createAsync(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                Random random = new Random();
                // Math.max(1000, 1) is 1000, so the jitter is 0 to 999 and the profile write runs
                // 5000 to 5999 ms later, for example 5000 + 437 = 5437 ms.
                int jitter = random.nextInt(Math.max(1000, 1));
                handler.postDelayed(() -> ProfileInstaller.writeProfile(context), 5000 + jitter);
            }
            break;
            case 16:
                ((USBMonitor) target).openGrantedDevice((UsbDevice) argument);
                break;
            case 17:
                Main5Activity.onBooleanResult((Main5Activity) target, (Boolean) argument);
                break;
            case 18:
                Main5Activity.onMusicItemReady((Main5Activity) target, (BackgroundMusicPlayer.MusicItem) argument);
                break;
            case 19:
            {
                PhoneCameraActivity activity = (PhoneCameraActivity) target;
                String message = (String) argument;
                // Shows the message after a fixed prefix in the status text, recolors that text,
                // and repeats the bare message in a long toast.
                activity.statusText.setText("\u9519\u8bef: " + message);
                activity.statusText.setTextColor(0xFFF44336);
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
            break;
            case 20:
                VelreVelActivity.onStitchResult((StitchResult) target, (VelreVelActivity) argument);
                break;
            case 21:
                VelreVelActivity.onProcessingError((VelreVelActivity) target, (Throwable) argument);
                break;
            case 22:
            {
                // Indexes 0 and 1 are normalized x and y, 2 is a jitter value, and 3 and 4 are
                // left and right fist scores, each counted as a fist when above 0.5.
                float[] observation = (float[]) target;
                VelreVelActivity activity = (VelreVelActivity) argument;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                if (observation != null) {
                    PoseSmoother director = activity.director;
                    float normX = observation[0];
                    float normY = observation[1];
                    float jitterValue = observation[2];
                    boolean leftFist = observation[3] > 0.5f;
                    boolean rightFist = observation[4] > 0.5f;
                    long now = System.currentTimeMillis();

                    // The observation steers the director only in AI mode; in other modes the
                    // director is left alone but the minimap still follows the observation.
                    if (director.mode == ControlMode.AI) {
                        director.lastUpdateMillis = now;

                        // Maps the normalized point into the director's box, with x scaled by size
                        // and y by getBoxWidth().
                        float targetX = director.getLeft() + normX * director.size;
                        float targetY = director.getTop() + normY * director.getBoxWidth();

                        float smooth = 0.25f;
                        // Exponential smoothing moves each offset a quarter of the way toward its
                        // target per frame: with target 100 and offset 60, the new offset is 25 +
                        // 45 = 70.
                        director.offsetX = smooth * targetX + (1f - smooth) * director.offsetX;
                        director.offsetY = smooth * targetY + (1f - smooth) * director.offsetY;

                        float panStep = 0.02f;
                        // frameCount counts consecutive frames with either fist closed. On the
                        // third such frame the rate rises by 0.04, capped at getScale(). The
                        // offset then pans 0.02, down for a left fist and up for a right one, and
                        // the count restarts.
                        director.frameCount = (leftFist || rightFist) ? director.frameCount + 1 : 0;
                        if (director.frameCount >= 3) {
                            float nextRate = director.rate + 0.04f;
                            director.rate = RangesKt.coerceAtMost(nextRate, director.getScale());
                            if (leftFist) director.offsetX -= panStep;
                            if (rightFist) director.offsetX += panStep;
                            director.frameCount = 0;
                        }

                        float threshold = 0.03f;
                        // A frame is steady when jitter changes by less than 0.03 from the
                        // previous frame and stays below 0.12. Eight steady frames in a row lower
                        // the rate by 0.03, but not below 0.15, so 0.17 becomes 0.15 rather than
                        // 0.14.
                        float jitterDelta = Math.abs(jitterValue - director.jitter);
                        boolean steady = jitterDelta < threshold;
                        float modeThreshold = 0.12f;
                        director.jitter = jitterValue;
                        director.stableFrames = (steady && jitterValue < modeThreshold)
                                ? director.stableFrames + 1 : 0;

                        if (director.stableFrames >= 8) {
                            float relaxStep = 0.03f;
                            float minRate = 0.15f;
                            float relaxed = director.rate - relaxStep;
                            director.rate = RangesKt.coerceAtLeast(relaxed, minRate);
                            director.stableFrames = 0;
                        } else if (jitterValue > 0.25f) {
                            float bumpStep = 0.02f;
                            float bumped = director.rate + bumpStep;
                            director.rate = RangesKt.coerceAtMost(bumped, director.getScale());
                        }

                        // update() runs after every AI-mode frame so the new offsets and rate take
                        // effect.
                        director.update();
                    }

                    float focusX = observation[0];
                    float focusY = observation[1];
                    MinimapView minimap = activity.minimap;
                    if (minimap == null) {
                        // throwUninitializedPropertyAccessException always throws, so the focus
                        // fields below are written only once the minimap has been set.
                        Intrinsics.throwUninitializedPropertyAccessException("minimap");
                        throw null;
                    }
                    minimap.focusX = focusX;
                    minimap.focusY = focusY;
                } else {
                    MinimapView minimap = activity.minimap;
                    if (minimap == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("minimap");
                        throw null;
                    }
                    // A null observation clears focusX and resets focusY to zero.
                    minimap.focusX = null;
                    minimap.focusY = 0.0f;
                }
            }
            break;
            case 23:
                // Forwards the drawable to the shared loader, which places it on the given image
                // view.
                LayerImageLoader.INSTANCE.setDrawableOnView((ImageView) target, (Drawable) argument);
                break;
            // Any kind without its own case treats target as a String consumer and passes it the
            // argument.
            default:
                ((Consumer) target).accept((String) argument);
        }
    }

    /**
     * Shorthand for kind 1: run() executes the given runnable, then counts the latch down.
     */
    public DispatchRunnable(Runnable argument, CountDownLatch target) {
        this.kind = 1;
        this.argument = argument;
        this.target = target;
    }
}
