/*
 * Runs callbacks on the main thread: a lazily created single instance wraps a main-looper Handler
 * in an Executor, and post queues each runnable there, whichever thread calls it.
 */
package com.solvinex.videorecorder.client;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class CallbackDelivery {
    /**
     * Bound to the main Looper, so posted runnables run on the UI thread after any messages
     * already queued.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Executor mCallbackPoster = new Executor() {
        @Override
        public void execute(Runnable runnable) {
            CallbackDelivery.this.handler.post(runnable);
        }
    };

    private static CallbackDelivery instance;

    private CallbackDelivery() {
    }

    public static CallbackDelivery getInstance() {
        if (instance == null) {
            instance = new CallbackDelivery();
        }
        return instance;
    }

    public void post(Runnable r) {
        mCallbackPoster.execute(r);
    }
}
