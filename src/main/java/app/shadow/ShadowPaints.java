/*
 * Holds the path and paints for drawing a shadow. The shadow colors are black with alpha 68, 20
 * and 0, and the three gradient stops are at 0, 0.5 and 1.
 */
package app.shadow;

import android.graphics.Paint;
import android.graphics.Path;

public final class ShadowPaints {
    /**
     * These arrays are static and shared by every instance; the color arrays start as zeros, which
     * is transparent, and nothing here fills them.
     */
    public static final int[] gradientColors = new int[3];
    public static final float[] gradientPositions = {0.0f, 0.5f, 1.0f};
    public static final int[] edgeColors = new int[4];
    public static final float[] edgePositions = {0.0f, 0.0f, 0.5f, 1.0f};
    public final Path path = new Path();
    public final Paint clearPaint = new Paint();
    public final Paint shadowPaint = new Paint();
    /**
     * -16777216 is opaque black, 0xFF000000; setAlphaComponent replaces its alpha with 68 out of
     * 255.
     */
    public int startShadowColor = androidx.core.graphics.ColorUtils.setAlphaComponent(-16777216, 68);
    public int midShadowColor = androidx.core.graphics.ColorUtils.setAlphaComponent(-16777216, 20);
    public int endShadowColor = androidx.core.graphics.ColorUtils.setAlphaComponent(-16777216, 0);
    public final Paint cornerPaint;
    public final Paint cornerCopyPaint;

    public ShadowPaints() {
        this.shadowPaint.setColor(this.startShadowColor);
        this.clearPaint.setColor(0);
        // Flag 4 is Paint.DITHER_FLAG. The copy below takes this paint's settings at construction
        // and is separate from it afterwards.
        this.cornerPaint = new Paint(4);
        this.cornerPaint.setStyle(Paint.Style.FILL);
        this.cornerCopyPaint = new Paint(this.cornerPaint);
    }
}
