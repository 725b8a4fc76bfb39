/*
 * Runnable that passes a captured list and position to one of two Main5Activity static relays, for
 * loading or updating action camera settings, chosen by index.
 */
package com.pridevia.app;

import java.util.List;

public final class MainActivityTask implements Runnable {
    public final int index;
    public final Main5Activity activity;
    public final List items;
    public final int position;

    public MainActivityTask(Main5Activity main5Activity, List list, int position, int index) {
        this.index = index;
        this.activity = main5Activity;
        this.items = list;
        this.position = position;
    }

    @Override
    public void run() {
        int i = this.index;
        Main5Activity activity = this.activity;
        int position = this.position;
        List items = this.items;
        // Index 0 relays a settings load and any other index relays an update; both receive the
        // same list and position that were captured at construction.
        switch (i) {
            case 0:
                Main5Activity.relayActionCameraSettingsLoad(activity, items, position);
                break;
            default:
                Main5Activity.relayActionCameraSettingsUpdate(activity, items, position);
                break;
        }
    }
}
