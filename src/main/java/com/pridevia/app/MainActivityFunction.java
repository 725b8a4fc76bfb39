/*
 * One Function1 class that calls one of three Main5Activity static callbacks, chosen by index, and
 * casts the argument to the type that callback takes.
 */
package com.pridevia.app;

import kotlin.jvm.functions.Function1;

public final class MainActivityFunction implements Function1 {
    public final int index;
    public final Main5Activity activity;

    public MainActivityFunction(Main5Activity main5Activity, int index) {
        this.index = index;
        this.activity = main5Activity;
    }

    @Override
    public Object invoke(Object obj) {
        int i = this.index;
        Main5Activity activity = this.activity;
        // Index 0 expects a Boolean and index 1 an Integer. Every other index goes to the
        // panel-init callback with an Integer, and an argument of the wrong type throws
        // ClassCastException.
        switch (i) {
            case 0:
                return Main5Activity.resolveAudioPanelState(activity, (Boolean) obj);
            case 1:
                return Main5Activity.relayAudioIndexChanged(activity, (Integer) obj);
            default:
                return Main5Activity.relayAudioPanelInit(activity, (Integer) obj);
        }
    }
}
