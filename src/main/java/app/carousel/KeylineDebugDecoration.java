/*
 * Draws one colored line for each keyline entry over a RecyclerView whose layout manager is a
 * CarouselLayoutManager, taking the line's extent from that manager's KeylineAnchor field p. The
 * stroke width is reset from a dimension resource on every draw, so the 5 set in the constructor
 * only lasts until the first draw. The manager's I0() result picks between a vertical line at x 0
 * and a horizontal line at y 0.
 */
package app.carousel;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.u0_2;
import androidx.recyclerview.widget.x0_2;

import color.ColorHelper;

import com.google.android.material.carousel.CarouselLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import live.yidaobo.app.R;

public final class KeylineDebugDecoration extends u0_2 {
    /**
     * A single paint is reused for every line; its width is overwritten on each draw and its color
     * for each keyline.
     */
    public final Paint linePaint;
    public final List keylines;

    public KeylineDebugDecoration() {
        this.linePaint = new Paint();
        this.keylines = Collections.unmodifiableList(new ArrayList());
        this.linePaint.setStrokeWidth(5.0f);
        this.linePaint.setColor(-65281);
    }

    @Override
    // Draws the debug keylines over the recycler view
    public final void f(Canvas canvas, RecyclerView recyclerView) {
        Paint paint = this.linePaint;
        paint.setStrokeWidth(recyclerView.getResources().getDimension(R.dimen.m3_carousel_debug_keyline_width));
        for (KeylineItem keyline : (List<KeylineItem>) this.keylines) {
            keyline.getClass();
            ThreadLocal tempArray = ColorHelper.tempArray;
            // Blends magenta towards blue with a ratio of 0
            float inverseRatio = 1.0f - 0.0f;
            // With weight 0 each channel is start * 1 + end * 0, so any channel value c comes out
            // as c and the paint gets the first color unchanged.
            float alphaStart = Color.alpha(-65281) * inverseRatio;
            float alpha = Color.alpha(-16776961) * 0.0f + alphaStart;
            float redStart = Color.red(-65281) * inverseRatio;
            float red = Color.red(-16776961) * 0.0f + redStart;
            float greenStart = Color.green(-65281) * inverseRatio;
            float green = Color.green(-16776961) * 0.0f + greenStart;
            float blueStart = Color.blue(-65281) * inverseRatio;
            paint.setColor(Color.argb((int) alpha, (int) red, (int) green, (int) (Color.blue(-16776961) * 0.0f + blueStart)));
            // The layout manager is cast on every use, so a RecyclerView with any other layout
            // manager throws ClassCastException here.
            boolean drawVertical = ((CarouselLayoutManager) recyclerView.getLayoutManager()).I0();
            int start = 0;
            if (drawVertical) {
                keyline.getClass();
                KeylineAnchor anchor = ((CarouselLayoutManager) recyclerView.getLayoutManager()).p;
                // In the vertical case, mode 0 starts the line at 0 and every other mode starts it
                // at the manager's I() value.
                switch (anchor.mode) {
                    case 0:
                        break;
                    default:
                        start = anchor.layoutManager.I();
                        break;
                }
                float top = start;
                keyline.getClass();
                KeylineAnchor endAnchor = ((CarouselLayoutManager) recyclerView.getLayoutManager()).p;
                int endMode = endAnchor.mode;
                x0_2 endLayoutManager = endAnchor.layoutManager;
                int bottom;
                // Mode 0 ends at the o value of the anchor's manager, and other modes subtract F()
                // from it; for example, o 800 and F() 40 give 760.
                switch (endMode) {
                    case 0:
                        bottom = endLayoutManager.o;
                        break;
                    default:
                        bottom = endLayoutManager.o - endLayoutManager.F();
                        break;
                }
                // The line runs down x 0 from top to bottom, and continue skips the horizontal
                // branch.
                canvas.drawLine(0.0f, top, 0.0f, bottom, paint);
                continue;
            }
            KeylineAnchor anchor = ((CarouselLayoutManager) recyclerView.getLayoutManager()).p;
            // For horizontal lines the start rule is reversed: mode 0 starts at G() and other
            // modes start at 0. The end comes from getEnd().
            switch (anchor.mode) {
                case 0:
                    start = anchor.layoutManager.G();
                    break;
                default:
                    break;
            }
            float left = start;
            keyline.getClass();
            float right = ((CarouselLayoutManager) recyclerView.getLayoutManager()).p.getEnd();
            keyline.getClass();
            canvas.drawLine(left, 0.0f, right, 0.0f, paint);
        }
    }
}
