/*
 * Wraps a CarouselLayoutManager together with an orientation and a mode, and derives an end
 * coordinate from the manager's width. The debug decoration reads it from the manager's p field
 * when it draws horizontal keylines.
 */
package app.carousel;

import com.google.android.material.carousel.CarouselLayoutManager;

public final class KeylineAnchor extends KeylineBase {
    public final int mode;
    public final CarouselLayoutManager layoutManager;

    public KeylineAnchor(int orientation, CarouselLayoutManager carouselLayoutManager, int mode) {
        super(orientation);
        this.mode = mode;
        this.layoutManager = carouselLayoutManager;
    }

    /**
     * Mode 0 subtracts the right padding and any other mode uses the full width. For example,
     * width 1080 with right padding 24 gives 1056 in mode 0 and 1080 otherwise.
     */
    public final int getEnd() {
        int mode = this.mode;
        CarouselLayoutManager carouselLayoutManager = this.layoutManager;
        switch (mode) {
            case 0:
                return carouselLayoutManager.getWidth() - carouselLayoutManager.getPaddingRight();
            default:
                return carouselLayoutManager.getWidth();
        }
    }
}
