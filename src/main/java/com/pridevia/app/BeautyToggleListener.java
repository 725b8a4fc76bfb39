/*
 * Routes a switch's checked-state change, together with the switch view itself, to one of five
 * static beauty setters in Main5Activity for the captured BeautyConfig.
 */
package com.pridevia.app;

import android.widget.CompoundButton;

import com.pridevia.app.beauty.BeautyConfig;

/**
 * Forwards a beauty switch change to the Main5Activity handler selected by mode.
 */
public final class BeautyToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final BeautyConfig config;

    public BeautyToggleListener(BeautyConfig config, int mode) {
        this.mode = mode;
        this.config = config;
    }

    @Override
    public final void onCheckedChanged(CompoundButton view, boolean checked) {
        // Modes 0 to 3 map to the enable, camera, USB and action-camera toggles; any other value,
        // including a negative one, falls through to compare.
        switch (mode) {
            case 0:
                Main5Activity.setBeautyEnabled(config, view, checked);
                break;
            case 1:
                Main5Activity.setBeautyCameraEnabled(config, view, checked);
                break;
            case 2:
                Main5Activity.setBeautyUsbEnabled(config, view, checked);
                break;
            case 3:
                Main5Activity.setBeautyActionEnabled(config, view, checked);
                break;
            default:
                Main5Activity.setBeautyCompare(config, view, checked);
                break;
        }
    }
}
