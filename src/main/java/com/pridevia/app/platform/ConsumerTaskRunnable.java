/*
 * Holds a raw Consumer and a mode. When run, it passes the Consumer to one of three static
 * AndroidPlatformSurface notify methods.
 */
package com.pridevia.app.platform;

import java.util.function.Consumer;

/**
 * Runnable that hands a Consumer to one of three AndroidPlatformSurface
 * handlers, chosen by {@code mode}.
 */
public final class ConsumerTaskRunnable implements Runnable {

    public final Consumer consumer;
    public final int mode;

    public ConsumerTaskRunnable(Consumer consumer, int mode) {
        this.mode = mode;
        this.consumer = consumer;
    }

    @Override
    public void run() {
        // Mode 0 calls notifyNullCallbackSecond and 1 calls notifyNullCallbackAlt; any other value
        // uses notifyNullCallback.
        switch (mode) {
            case 0:
                AndroidPlatformSurface.notifyNullCallbackSecond(consumer);
                return;
            case 1:
                AndroidPlatformSurface.notifyNullCallbackAlt(consumer);
                return;
            default:
                AndroidPlatformSurface.notifyNullCallback(consumer);
        }
    }
}
