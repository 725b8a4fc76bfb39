package com.pridevia.app;

import android.content.Context;

import com.blankj.utilcode.util.Utils;
import com.jiangdg.uvc.UvcDexLoader;
import com.pridevia.app.bridge.PlatformBridge;

import dagger.hilt.android.HiltAndroidApp;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * Hilt's application root. Dependency injection for the whole app starts from this class.
 */
@HiltAndroidApp
public class PrideViaApp extends PrideViaAppBase {
    @Inject
    PlatformBridge platformBridge;

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.init(this);

        // Register the injected PlatformBridge.
        PlatformBridge.initialize(platformBridge);

        // Load UVC native libraries.
        // Non-fatal: if loading fails, the app continues but the USB camera will not work.
        try {
            UvcDexLoader.init(this);
            UvcDexLoader.loadNativeLibraries();
            Timber.i("UVC native libraries loaded successfully");
        } catch (Throwable t) {
            Timber.e(t, "UVC native libraries failed to load — USB camera will not work");
        }
    }
}
