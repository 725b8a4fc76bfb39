/*
 * Kotlin one-argument callback whose kind decides both how the argument is read and which target
 * it acts on. Kind 0 sends a frame over the activity's transmitter, and kind 1 posts a received
 * message to the UI thread. Any other kind relays a volume level to Main5Activity for a
 * VolumeIndicatorView.
 */
package com.pridevia.app;

import android.app.Activity;
import android.view.KeyEvent;

import com.pridevia.app.platform.VolumeIndicatorView;
import com.pridevia.app.platform.WebSocketTransmitter;

import app.compat.delegate.DispatchRunnable;

public final class PhoneCameraCallback implements kotlin.jvm.functions.Function1 {
    public final int kind;
    /**
     * Typed as KeyEvent.Callback so that both an activity and a view fit. The cast in invoke must
     * match the kind, or a ClassCastException follows.
     */
    public final KeyEvent.Callback target;

    public PhoneCameraCallback(KeyEvent.Callback callback, int kind) {
        this.kind = kind;
        this.target = callback;
    }

    @Override
    public final Object invoke(Object obj) {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        int kind = this.kind;
        KeyEvent.Callback callback = this.target;
        switch (kind) {
            case 0:
                PhoneCameraActivity phoneCameraActivity = (PhoneCameraActivity) callback;
                byte[] frame = (byte[]) obj;
                WebSocketTransmitter transmitter = phoneCameraActivity.transmitter;
                // Unlike FrameSendCallback, this path ignores whether the send succeeded and keeps
                // no counts.
                if (transmitter != null && transmitter.isConnected()) {
                    transmitter.sendFrame(frame);
                }
                return unit;
            case 1:
                Activity activity = (PhoneCameraActivity) callback;
                String message = (String) obj;
                activity.getClass();
                // The message string is handed to a DispatchRunnable that runs on the UI thread.
                activity.runOnUiThread(new DispatchRunnable(activity, 19, message));
                return unit;
            default:
                // Only this branch returns the handler's own result instead of Unit.
                return Main5Activity.relayVolumeChanged((VolumeIndicatorView) callback, (Float) obj);
        }
    }
}
