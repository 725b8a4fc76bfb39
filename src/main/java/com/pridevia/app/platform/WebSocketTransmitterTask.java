/*
 * Lets a WebSocketTransmitter run its connect, send or connected-notification step as a Runnable,
 * with a mode fixed at construction choosing the step.
 */
package com.pridevia.app.platform;

public final class WebSocketTransmitterTask implements Runnable {
    public final int mode;
    public final WebSocketTransmitter transmitter;

    public WebSocketTransmitterTask(WebSocketTransmitter transmitter, int mode) {
        this.mode = mode;
        this.transmitter = transmitter;
    }

    public final void run() {
        // Mode 0 notifies that the connection is made and 1 runs the connect routine; 2, or any
        // other value, runs the sender.
        switch (this.mode) {
            case 0:
                WebSocketTransmitter.notifyConnected(this.transmitter);
                return;
            case 1:
                WebSocketTransmitter.runConnect(this.transmitter);
                return;
            default:
                WebSocketTransmitter.runSender(this.transmitter);
                return;
        }
    }
}
