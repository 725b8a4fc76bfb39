/*
 * Keeps an activity, two image views and a mode, all fixed at construction. On each click it calls
 * a static ScoreLayerActivity method with all three and the clicked view.
 */
package com.pridevia.app.overlaylayer.editor;

import android.view.View;
import android.widget.ImageView;

/**
 * Click listener that passes both logo image views to one of two
 * ScoreLayerActivity handlers, chosen by {@code mode}.
 */
public final class ScoreLayerClickListener implements View.OnClickListener {

    /**
     * All fields are final, so one instance always targets the same activity, images and handler.
     */
    public final ScoreLayerActivity activity;
    public final ImageView firstImage;
    public final ImageView secondImage;
    public final int mode;

    public ScoreLayerClickListener(ScoreLayerActivity activity,
                                   ImageView firstImage,
                                   ImageView secondImage,
                                   int mode) {
        this.mode = mode;
        this.activity = activity;
        this.firstImage = firstImage;
        this.secondImage = secondImage;
    }

    @Override
    public void onClick(View view) {
        // Only mode 0 selects onLogoSlotClick; every other value, negative ones included, goes to
        // onSecondaryLogoSlotClick.
        switch (mode) {
            case 0:
                ScoreLayerActivity.onLogoSlotClick(activity, firstImage, secondImage, view);
                break;
            default:
                ScoreLayerActivity.onSecondaryLogoSlotClick(activity, firstImage, secondImage, view);
                break;
        }
    }
}
