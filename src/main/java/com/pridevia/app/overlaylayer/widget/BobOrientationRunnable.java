package com.pridevia.app.overlaylayer.widget;

/**
 * Runnable for BobOrientationTextView; {@code mode} selects between the view's
 * delayed scrolling start and the scrolling animation restart.
 */
public final class BobOrientationRunnable implements Runnable {

    public final BobOrientationTextView view;
    public final int mode;

    public BobOrientationRunnable(BobOrientationTextView view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public void run() {
        // Only mode 0 starts the delayed scrolling. Every other value restarts the scrolling
        // animation on the same view.
        switch (mode) {
            case 0:
                BobOrientationTextView.runStartScrollingDelayed(view);
                return;
            default:
                BobOrientationTextView.restartScrollingAnimation(view);
                return;
        }
    }
}
