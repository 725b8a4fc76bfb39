/*
 * Keeps a normalised box on a 0..1 plane whose vertical extent is its size stretched by 2 − alpha,
 * clamping centres and rates so boxes stay inside the plane. update and the getters all read
 * alpha, which is volatile.
 */
package velrevel.glue;

import kotlin.ranges.RangesKt;

public final class PoseSmoother {
    public int stableFrames;
    public float centerX = 0.5F;
    public float centerY = 0.5F;
    public float size = 0.5F;
    public float offsetX = 0.5F;
    public float offsetY = 0.5F;
    public float rate = 0.5F;
    public volatile float alpha = 0.06F;
    public volatile float targetScore;
    public volatile ControlMode mode;
    public final float tiltLimit;
    public long lastUpdateMillis;
    public float jitter;
    public float scaleX;
    public float momentum;
    public float scaleY;
    public float lastWidth;
    public int frameCount;

    public final float getScale() {
        // With the default alpha 0.06 this is 1/1.94 ≈ 0.515, the largest rate for which rate·(2 −
        // alpha) stays at or below 1.
        return 1.0F / (2.0F - this.alpha);
    }

    public final void update() {
        this.rate = RangesKt.coerceIn(this.rate, 0.15F, this.getScale());
        float px = this.rate * (2.0F - this.alpha);
        this.offsetX = RangesKt.coerceIn(this.offsetX, this.rate / 2.0F, 1.0F - this.rate / 2.0F);
        // When the stretched extent fills the plane, the vertical offset is pinned to the centre.
        this.offsetY = px >= 1.0F ? 0.5F : RangesKt.coerceIn(this.offsetY, px / 2.0F, 1.0F - px / 2.0F);
    }

    /** Overlap share of the panorama width, drawn by the minimap. */
    public final float getSpan() {
        return this.alpha;
    }

    public final float getLeft() {
        float center = this.centerX;
        float boxSize = this.size;
        return RangesKt.coerceIn(center - boxSize / 2.0F, 0.0F, 1.0F - boxSize);
    }

    public final float getTop() {
        float center = this.centerY;
        // The vertical extent comes from getBoxWidth: size 0.5 and alpha 0.06 give 0.97, so a
        // centre of 0.5 yields a top of 0.015.
        float boxWidth = this.getBoxWidth();
        return RangesKt.coerceIn(center - boxWidth / 2.0F, 0.0F, 1.0F - this.getBoxWidth());
    }

    public final float getBoxWidth() {
        float s = (2.0F - this.alpha) * this.size;
        return RangesKt.coerceAtMost(s, 1.0F);
    }

    public PoseSmoother() {
        this.mode = ControlMode.AI;
        // 15° in radians
        this.tiltLimit = 0.2617994F;
    }

}
