/*
 * Defers small actions on activities, fragments, camera, player, text-field and app objects. A
 * caller stores a case number and a target, and whoever runs the task triggers that one action.
 * Both fields are final and the task keeps no other state, so running it again repeats the same
 * action; case 1 clears its runnable after running it, so a repeat does nothing there.
 */
package androidx.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import androidx.savedstate.SavedStateRegistryOwner;

import androidx.camera.core.impl.CameraStateRegistry;
import androidx.camera.core.impl.DeferrableSurfaces;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.internal.audio.AudioStream;
import androidx.camera.video.internal.audio.SilentAudioStream;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransition;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;

import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;
import com.solvinex.videorecorder.core.video.SurfaceTextureInfo;
import com.pridevia.app.MainPageActivity;
import com.pridevia.app.VideoListActivity;
import com.pridevia.app.WelcomeActivity;
import com.pridevia.app.velrevel.VelreVelActivity;
import com.pridevia.app.VideoDirObserver;
import com.pridevia.app.platform.AndroidPlatformSurface;
import com.pridevia.app.platform.AndroidUsbCamera;
import com.pridevia.app.platform.H264Decoder;
import com.pridevia.app.platform.H264EncoderSurface;
import com.pridevia.app.platform.MusicPcmDecoder;
import com.pridevia.app.platform.RemoteSourceServer;

import io.reactivex.rxjava3.disposables.Disposable;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;
import compat.RecreateSupport;
import compat.RecreationCallbacks;
import androidx.customview.widget.ViewDragHelper;
import com.google.common.util.concurrent.ListenableFuture;
import tasks.PairRunnable;

/**
 * Runs one of many actions chosen by b, casting e to the type that case expects; a mismatched pair
 * throws ClassCastException. Values 3, 16 and anything above 28 fall to the default, which casts
 * to Disposable.
 */
public final class SharedDispatchTask implements Runnable {
    /**
     * Selects the case; it must be paired with a target of the type that case casts to.
     */
    public final int b;
    /**
     * The target object, fixed at construction.
     */
    public final Object e;

    public SharedDispatchTask(int kind, Object target) {
        this.b = kind;
        this.e = target;
    }

    @Override
    public final void run() {
        switch (this.b) {
            case 0:
                ((ComponentActivity) this.e).invalidateMenu();
                return;
            case 1: {
                ComponentActivity.ReportFullyDrawnExecutorApi16Impl owner = (ComponentActivity.ReportFullyDrawnExecutorApi16Impl) this.e;
                // The stored runnable runs once and is then cleared; if it throws, the field stays
                // set.
                Runnable runnable = owner.mRunnable;
                if (runnable != null) {
                    runnable.run();
                    owner.mRunnable = null;
                }
                return;
            }
            case 2:
                ((FullyDrawnReporter) this.e).fullyDrawnReported();
                return;
            case 4:
                ((CameraStateRegistry.OnOpenAvailableListener) this.e).onOpenAvailable();
                return;
            case 5:
                ((CameraStateRegistry.OnConfigureAvailableListener) this.e).onConfigureAvailable();
                return;
            case 6:
                ((ListenableFuture) this.e).cancel(true);
                return;
            case 7:
                ((ProcessCameraProvider) this.e).shutdownAsync();
                return;
            case 8:
                ((AudioStream.AudioStreamCallback) this.e).onSilenceStateChanged(true);
                return;
            case 9: {
                Activity activity = (Activity) this.e;
                // A finishing activity is not recreated.
                if (!activity.isFinishing()) {
                    int sdkInt = Build.VERSION.SDK_INT;
                    // From API 28 the plain recreate is used, with no reflection.
                    if (sdkInt >= Build.VERSION_CODES.P) {
                        Class threadClass = RecreateSupport.threadClass;
                        activity.recreate();
                    } else {
                        Class threadClass = RecreateSupport.threadClass;
                        // API 26 and 27 relaunch through the main thread object instead of recreate()
                        boolean legacyRelaunch = sdkInt == Build.VERSION_CODES.O || sdkInt == Build.VERSION_CODES.O_MR1;
                        Method relaunchMethod = RecreateSupport.relaunchMethod;
                        // The reflective path needs at least one hook and, on 26 and 27, the
                        // relaunch method; otherwise control drops straight to the plain recreate
                        // below.
                        if ((!legacyRelaunch || relaunchMethod != null)
                                && (RecreateSupport.primaryHook != null || RecreateSupport.secondaryHook != null)) {
                            try {
                                // Token and main thread are read from the activity by reflection;
                                // if either is null, control skips to the plain recreate.
                                Object token = RecreateSupport.tokenField.get(activity);
                                if (token != null) {
                                    Object mainThread = RecreateSupport.mainThreadField.get(activity);
                                    if (mainThread != null) {
                                        Application application = activity.getApplication();
                                        RecreationCallbacks callbacks = new RecreationCallbacks(activity);
                                        // The callbacks are registered on the application, and a
                                        // PairRunnable carrying the token is posted to the main
                                        // handler, before the relaunch starts.
                                        application.registerActivityLifecycleCallbacks(callbacks);
                                        Handler handler = RecreateSupport.mainHandler;
                                        handler.post(new PairRunnable(callbacks, token, 1));
                                        try {
                                            if (!legacyRelaunch) {
                                                activity.recreate();
                                            } else {
                                                // Nine arguments are passed by position (token, two
                                                // nulls, 0, false, two nulls, false, false), and
                                                // their order must match the reflected method's
                                                // parameter list.
                                                relaunchMethod.invoke(mainThread, token, null, null, 0, Boolean.FALSE,
                                                        null, null, Boolean.FALSE, Boolean.FALSE);
                                            }
                                        } finally {
                                            // Posted in finally, so this second runnable is queued
                                            // even if the relaunch throws.
                                            handler.post(new PairRunnable(application, callbacks, 2));
                                        }
                                        return;
                                    }
                                }
                            } catch (Throwable ignored) {
                                // falls back to a plain recreate below
                            }
                        }
                        // Reached below API 28 whenever the reflective path is unavailable, a
                        // field is null or the attempt failed.
                        activity.recreate();
                    }
                }
                return;
            }
            case 10: {
                View view = (View) this.e;
                ((InputMethodManager) view.getContext().getSystemService("input_method")).showSoftInput(view, 0);
                return;
            }
            case 11: {
                ArrayList transitioningViews = (ArrayList) this.e;
                Intrinsics.checkNotNullParameter(transitioningViews, "$transitioningViews");
                // 4 is View.INVISIBLE, so the views stay in layout but are hidden.
                FragmentTransition.setViewVisibility(transitioningViews, 4);
                return;
            }
            case 12: {
                Fragment fragment = (Fragment) this.e;
                // getViewLifecycleOwner throws IllegalStateException when the fragment has no
                // view, so this case must run after the view exists.
                SavedStateRegistryOwner controller = (SavedStateRegistryOwner) fragment.getViewLifecycleOwner();
                Bundle savedState;
                // The fragment's package-private saved state is handed over and then dropped, so it is
                // restored only once.
                try {
                    Field savedField = Fragment.class.getDeclaredField("mSavedViewRegistryState");
                    savedField.setAccessible(true);
                    savedState = (Bundle) savedField.get(fragment);
                    savedField.set(fragment, null);
                } catch (ReflectiveOperationException e) {
                    // A missing field or denied access becomes an unchecked exception here, so the
                    // failure surfaces instead of nothing being restored.
                    throw new IllegalStateException(e);
                }
                controller.getSavedStateRegistry().performRestore$savedstate_release(savedState);
                return;
            }
            case 13: {
                ProcessLifecycleOwner owner = (ProcessLifecycleOwner) this.e;
                Intrinsics.checkNotNullParameter(owner, "this$0");
                // Pause is sent only when the resumed count reaches zero, and is recorded as sent.
                owner.dispatchPauseIfNeeded$lifecycle_process_release();
                // Stop requires the earlier pause, so ON_STOP never comes before ON_PAUSE.
                owner.dispatchStopIfNeeded$lifecycle_process_release();
                return;
            }
            case 14:
                ((DefaultAnalyticsCollector) this.e).release();
                return;
            case 15:
                ((CarouselLayoutManager) this.e).requestLayout();
                return;
            case 17: {
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) this.e;
                // Once settling ends in state 2, the target state is applied.
                if (sideSheetBehavior.getState() == 2) {
                    sideSheetBehavior.setState(sideSheetBehavior.getLastStableState());
                }
                return;
            }
            case 18:
                ((TextInputLayout) this.e).setEndIconVisible(true);
                return;
            case 19: {
                TextInputLayout delegate = (TextInputLayout) this.e;
                // The edit text must be an AutoCompleteTextView or this throws ClassCastException;
                // the end icon's activated state then mirrors whether the dropdown is showing.
                boolean isPopupShowing = ((AutoCompleteTextView) delegate.getEditText()).isPopupShowing();
                delegate.setEndIconActivated(isPopupShowing);
                return;
            }
            case 20:
                ((TextInputLayout) this.e).getEditText().requestLayout();
                return;
            case 21: {
                VideoDirObserver observer = (VideoDirObserver) this.e;
                int noEvent = VideoDirObserver.NO_EVENT;
                // getClass() acts as a null check, throwing NullPointerException before the
                // activity field is read.
                observer.getClass();
                observer.activity.refreshFileList();
                return;
            }
            case 22: {
                WelcomeActivity welcomeActivity = (WelcomeActivity) this.e;
                welcomeActivity.getClass();
                // The main page is started before finish(), so the welcome screen closes only
                // after the next screen has been requested.
                welcomeActivity.startActivity(new Intent(welcomeActivity, MainPageActivity.class));
                welcomeActivity.finish();
                return;
            }
            case 23:
                VelreVelActivity.requestCameraPermissions((AndroidUsbCamera) this.e);
                return;
            case 24:
                ((SurfaceTextureInfo) this.e).destroy();
                return;
            case 25:
                ((H264Decoder) this.e).decodeLoop();
                return;
            case 26:
                // As in case 23, the target is passed as the argument to a static method.
                H264EncoderSurface.runDrainLoop((H264EncoderSurface) this.e);
                return;
            case 27:
                ((MusicPcmDecoder) this.e).decodeLoop();
                return;
            case 28:
                ((RemoteSourceServer) this.e).acceptLoop();
                return;
            default:
                ((Disposable) this.e).dispose();
                return;
        }
    }
}
