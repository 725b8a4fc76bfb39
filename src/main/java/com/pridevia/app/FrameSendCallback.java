/*
 * Receives each encoded frame as a byte array and sends it over the activity's WebSocket
 * transmitter. Successes and failures are counted in one-element arrays shared with the creator.
 * Only the first success and the first failure post a toast, through PhoneCameraUiTask on the UI
 * thread.
 */
package com.pridevia.app;

import com.pridevia.app.platform.WebSocketTransmitter;

public final class FrameSendCallback implements kotlin.jvm.functions.Function1 {
    public final PhoneCameraActivity activity;
    /**
     * One-element arrays act as mutable counters; PhoneCameraUiTask creates fresh zeroed ones for
     * every encoder it builds.
     */
    public final int[] sentCount;
    public final int[] failCount;

    public FrameSendCallback(PhoneCameraActivity phoneCameraActivity, int[] sentCount, int[] failCount) {
        this.activity = phoneCameraActivity;
        this.sentCount = sentCount;
        this.failCount = failCount;
    }

    @Override
    public final Object invoke(Object obj) {
        byte[] frame = (byte[]) obj;
        PhoneCameraActivity phoneCameraActivity = this.activity;
        WebSocketTransmitter webSocketTransmitter = phoneCameraActivity.transmitter;
        // With no transmitter, or with a transmitter that is not connected, the frame is dropped
        // and neither counter changes.
        if (webSocketTransmitter != null && webSocketTransmitter.isConnected()) {
            if (phoneCameraActivity.transmitter.sendFrame(frame)) {
                int[] sent = this.sentCount;
                sent[0] = sent[0] + 1;
                // Only the step to exactly 1 posts the toast; counts of 2, 3 and so on stay
                // silent.
                if (sent[0] == 1) {
                    phoneCameraActivity.runOnUiThread(new PhoneCameraUiTask(phoneCameraActivity, 0));
                }
            } else {
                int[] failed = this.failCount;
                failed[0] = failed[0] + 1;
                if (failed[0] == 1) {
                    phoneCameraActivity.runOnUiThread(new PhoneCameraUiTask(phoneCameraActivity, 1));
                }
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
