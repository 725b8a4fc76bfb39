/*
 * Runnable that loads a thumbnail for the given string into an ImageView through the owning
 * Main5Activity. Mode 0 loads it as an image, and any other mode loads it as a video.
 */
package com.pridevia.app;

import android.widget.ImageView;

public final class ViewportDirector implements Runnable {
    public final int mode;
    public final Main5Activity activity;
    /**
     * Source string, handed unchanged to the chosen loader.
     */
    public final String value;
    /**
     * The ImageView that the chosen loader fills.
     */
    public final ImageView tvValue;

    public ViewportDirector(Main5Activity activity, String value, ImageView tvValue, int mode) {
        this.mode = mode;
        
        this.activity = activity;
        this.value = value;
        this.tvValue = tvValue;
    }
    
    @Override
    public final void run() {
        final int mode = this.mode;
        final Main5Activity activity = this.activity;
        final ImageView tvValue = this.tvValue;
        final String value = this.value;
        switch (mode) {
            default: {
                Main5Activity.loadVideoThumbnail(activity, value, tvValue);
                return;
            }
            case 0: {
                Main5Activity.loadImageThumbnail(activity, value, tvValue);
                return;
            }
        }
    }
}
