/*
 * Adapts integer slider values to one of four static beauty setters in Main5Activity, all applied
 * to the BeautyConfig captured at construction.
 */
package com.pridevia.app;

import com.pridevia.app.beauty.BeautyConfig;

import java.util.function.IntConsumer;

/**
 * Forwards a beauty value to the Main5Activity handler selected by mode.
 */
public final class BeautyIntConsumer implements IntConsumer {
    public final int mode;
    public final BeautyConfig config;

    public BeautyIntConsumer(BeautyConfig config, int mode) {
        this.mode = mode;
        this.config = config;
    }

    @Override
    public final void accept(int value) {
        // Modes 0 to 2 pick smooth, whiten and redden; every other mode, not only 3, goes to
        // sharpen.
        switch (mode) {
            case 0:
                Main5Activity.setBeautySmooth(config, value);
                break;
            case 1:
                Main5Activity.setBeautyWhiten(config, value);
                break;
            case 2:
                Main5Activity.setBeautyRedden(config, value);
                break;
            default:
                Main5Activity.setBeautySharpen(config, value);
                break;
        }
    }
}
