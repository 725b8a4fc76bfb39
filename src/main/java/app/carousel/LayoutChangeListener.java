/*
 * Listens for layout changes on a view and, when any edge moved, posts a SharedDispatchTask built
 * with code 15 and the carousel layout manager to that view's message queue.
 */
package app.carousel;

import android.view.View;

import com.google.android.material.carousel.CarouselLayoutManager;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final int mode;
    public final CarouselLayoutManager layoutManager;

    public LayoutChangeListener(CarouselLayoutManager carouselLayoutManager, int mode) {
        this.mode = mode;
        this.layoutManager = carouselLayoutManager;
    }

    @Override
    // Posts a refresh to the layout manager whenever the view's bounds change
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Both mode values run the same test. A layout pass that leaves all four edges equal posts
        // nothing, so repeated relayouts at a fixed size queue no work.
        switch (this.mode) {
            case 0:
                this.layoutManager.getClass();
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    // Posting defers the task until after this layout callback has returned,
                    // instead of running it inside the layout pass.
                    view.post(new androidx.activity.SharedDispatchTask(15, this.layoutManager));
                    return;
                }
                return;
            default:
                this.layoutManager.getClass();
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    view.post(new androidx.activity.SharedDispatchTask(15, this.layoutManager));
                    return;
                }
                return;
        }
    }
}
