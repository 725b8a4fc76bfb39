/*
 * Runnable that hands a stored prefix string to a Main5Activity handler. Mode 0 calls
 * onGeneratePreRecordResult, and any other mode calls relayAddLayerDialogResult.
 */
package com.pridevia.app;

public final class UsbDeviceItemListener implements Runnable {
    public final int mode;
    public final Main5Activity activity;
    public final String prefix;

    public UsbDeviceItemListener(Main5Activity activity, String prefix, int mode) {
        this.mode = mode;
        
        this.activity = activity;
        // Passed unchanged, including null, to whichever handler runs.
        this.prefix = prefix;
    }
    
    @Override
    public final void run() {
        final int mode = this.mode;
        final String prefix = this.prefix;
        final Main5Activity activity = this.activity;
        switch (mode) {
            default: {
                Main5Activity.relayAddLayerDialogResult(activity, prefix);
                return;
            }
            case 0: {
                Main5Activity.onGeneratePreRecordResult(activity, prefix);
                return;
            }
        }
    }
}
