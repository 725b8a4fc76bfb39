package androidx.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.camera.core.impl.CameraStateRegistry;
import androidx.camera.core.impl.DeferrableSurfaces;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.internal.audio.AudioStream;
import androidx.camera.video.internal.audio.SilentAudioStream;
import androidx.fragment.app.d1_2;
import androidx.fragment.app.l1;
import androidx.lifecycle.n0_2;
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

import io.reactivex.rxjava3.android.MainThreadDisposable;

import java.lang.reflect.Method;
import java.util.ArrayList;

import checks.AppUtils;
import compat.ActivityHelper;
import compat.RecreateSupport;
import compat.RecreationCallbacks;
import drag.DragHelper;
import endicon.ClearIconDelegate;
import endicon.DropdownIconDelegate;
import futures.ResultCompleter;
import sheets.SettleTask;
import tasks.PairRunnable;

/**
 * Runs one of many actions chosen by b, casting e to the type that case expects; a mismatched pair
 * throws ClassCastException. Values 3, 16 and anything above 28 fall to the default, which casts
 * to MainThreadDisposable.
 */
public final class d implements Runnable {
    public final int b;
    public final Object e;

    public d(int kind, Object target) {
        this.b = kind;
        this.e = target;
    }

    @Override
    public final void run() {
        switch (this.b) {
            case 0:
                ((p_2) this.e).invalidateMenu();
                return;
            case 1: {
                o_2 owner = (o_2) this.e;
                // The runnable is cleared only after it returns, so it runs at most once through
                // this path unless it throws.
                Runnable runnable = owner.e;
                if (runnable != null) {
                    runnable.run();
                    owner.e = null;
                }
                return;
            }
            case 2:
                q_2.a((q_2) this.e);
                return;
            case 4:
                ((CameraStateRegistry.OnOpenAvailableListener) this.e).onOpenAvailable();
                return;
            case 5:
                ((CameraStateRegistry.OnConfigureAvailableListener) this.e).onConfigureAvailable();
                return;
            case 6:
                DeferrableSurfaces.a((ResultCompleter) this.e);
                return;
            case 7:
                ProcessCameraProvider.e((ProcessCameraProvider) this.e);
                return;
            case 8:
                SilentAudioStream.a((AudioStream.AudioStreamCallback) this.e);
                return;
            case 9: {
                Activity activity = (Activity) this.e;
                int flags = ActivityHelper.FLAGS;
                // A finishing activity is left alone, since recreating it would bring it back.
                if (!activity.isFinishing()) {
                    int sdkInt = Build.VERSION.SDK_INT;
                    // From API 28 the plain recreate() is used with no hooks.
                    if (sdkInt >= Build.VERSION_CODES.P) {
                        Class threadClass = RecreateSupport.threadClass;
                        activity.recreate();
                    } else {
                        Class threadClass = RecreateSupport.threadClass;
                        // API 26 and 27 relaunch through the main thread object instead of recreate()
                        boolean legacyRelaunch = sdkInt == Build.VERSION_CODES.O || sdkInt == Build.VERSION_CODES.O_MR1;
                        Method relaunchMethod = RecreateSupport.relaunchMethod;
                        // The hooked path needs at least one hook and, on API 26 and 27, the
                        // relaunch method; otherwise this goes straight to recreate().
                        if ((!legacyRelaunch || relaunchMethod != null)
                                && (RecreateSupport.primaryHook != null || RecreateSupport.secondaryHook != null)) {
                            try {
                                Object token = RecreateSupport.tokenField.get(activity);
                                // A null token or main thread skips the hooked path and goes to
                                // the plain recreate below.
                                if (token != null) {
                                    Object mainThread = RecreateSupport.mainThreadField.get(activity);
                                    if (mainThread != null) {
                                        Application application = activity.getApplication();
                                        RecreationCallbacks callbacks = new RecreationCallbacks(activity);
                                        // The callbacks are registered before the relaunch, so
                                        // they see the activity being recreated.
                                        application.registerActivityLifecycleCallbacks(callbacks);
                                        Handler handler = RecreateSupport.mainHandler;
                                        handler.post(new PairRunnable(callbacks, token, 1));
                                        try {
                                            if (!legacyRelaunch) {
                                                activity.recreate();
                                            } else {
                                                // The argument list must match the reflected
                                                // method's parameters exactly; a mismatch throws,
                                                // and the catch below falls back to recreate().
                                                relaunchMethod.invoke(mainThread, token, null, null, 0, Boolean.FALSE,
                                                        null, null, Boolean.FALSE, Boolean.FALSE);
                                            }
                                        } finally {
                                            // Posted whether or not the relaunch throws, so it
                                            // always follows the first post.
                                            handler.post(new PairRunnable(application, callbacks, 2));
                                        }
                                        return;
                                    }
                                }
                            } catch (Throwable ignored) {
                                // falls back to a plain recreate below
                            }
                        }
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
                AppUtils.checkParameterNotNull(transitioningViews, "$transitioningViews");
                d1_2.a(transitioningViews, 4);
                return;
            }
            case 12: {
                androidx.fragment.app.b0_2 fragment = (androidx.fragment.app.b0_2) this.e;
                l1 controller = fragment.Q;
                Bundle savedState = fragment.g;
                // The saved state is handed over and then dropped, so it is restored only once.
                controller.i.b(savedState);
                fragment.g = null;
                return;
            }
            case 13: {
                n0_2 owner = (n0_2) this.e;
                n0_2 processOwner = n0_2.l;
                AppUtils.checkParameterNotNull(owner, "this$0");
                if (owner.e == 0) {
                    owner.f = true;
                    // Pause is sent only when e reaches zero, and f records that it was sent.
                    owner.i.e(androidx.lifecycle.o_2.ON_PAUSE);
                }
                // Stop requires the earlier pause (f), so ON_STOP never comes before ON_PAUSE.
                if (owner.b == 0 && owner.f) {
                    owner.i.e(androidx.lifecycle.o_2.ON_STOP);
                    owner.g = true;
                }
                return;
            }
            case 14:
                DefaultAnalyticsCollector.o((DefaultAnalyticsCollector) this.e);
                return;
            case 15:
                ((CarouselLayoutManager) this.e).p0();
                return;
            case 17: {
                SettleTask settleTask = (SettleTask) this.e;
                // pending is cleared first so that schedule() below can post again.
                settleTask.pending = false;
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) settleTask.behavior;
                DragHelper dragHelper = sideSheetBehavior.i;
                // While the drag helper is still settling, the task reschedules itself; once
                // settling ends in state 2, the target state is applied.
                if (dragHelper != null && dragHelper.continueSettling()) {
                    settleTask.schedule(settleTask.targetState);
                } else if (sideSheetBehavior.h == 2) {
                    sideSheetBehavior.s(settleTask.targetState);
                }
                return;
            }
            case 18:
                ((ClearIconDelegate) this.e).updateIcon(true);
                return;
            case 19: {
                DropdownIconDelegate delegate = (DropdownIconDelegate) this.e;
                // Read once so the popup update and the stored flag cannot disagree.
                boolean isPopupShowing = delegate.dropdownView.isPopupShowing();
                delegate.updatePopupState(isPopupShowing);
                delegate.popupShowing = isPopupShowing;
                return;
            }
            case 20:
                ((TextInputLayout) this.e).g.requestLayout();
                return;
            case 21: {
                VideoDirObserver observer = (VideoDirObserver) this.e;
                int noEvent = VideoDirObserver.NO_EVENT;
                // getClass() serves as a null check and throws NullPointerException on a null
                // target.
                observer.getClass();
                int sortMode = VideoListActivity.SORT_MODE;
                observer.activity.refreshFileList();
                return;
            }
            case 22: {
                WelcomeActivity welcomeActivity = (WelcomeActivity) this.e;
                int defaultFlags = WelcomeActivity.FLAGS;
                welcomeActivity.getClass();
                // Finishing after starting the main page keeps the welcome screen off the back
                // stack.
                welcomeActivity.startActivity(new Intent(welcomeActivity, MainPageActivity.class));
                welcomeActivity.finish();
                return;
            }
            case 23:
                VelreVelActivity.requestCameraPermissions((AndroidUsbCamera) this.e);
                return;
            case 24:
                AndroidPlatformSurface.destroyLayerInfo((SurfaceTextureInfo) this.e);
                return;
            case 25:
                H264Decoder.runDecodeLoop((H264Decoder) this.e);
                return;
            case 26:
                H264EncoderSurface.runDrainLoop((H264EncoderSurface) this.e);
                return;
            case 27:
                MusicPcmDecoder.runDecodeLoop((MusicPcmDecoder) this.e);
                return;
            case 28:
                RemoteSourceServer.runAcceptLoop((RemoteSourceServer) this.e);
                return;
            default:
                ((MainThreadDisposable) this.e).onDispose();
                return;
        }
    }
}
