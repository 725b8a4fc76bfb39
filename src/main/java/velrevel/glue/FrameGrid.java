/*
 * Holds a reusable 64×36 grayscale grid plus the previous frame's copy, null until first stored.
 */
package velrevel.glue;

/** 64×36 灰度网格：当前帧采样结果与上一帧副本。 */
public final class FrameGrid {
    public final float[] currentFrame;
    public float[] previousFrame;

    public FrameGrid() {
        this.currentFrame = new float[2304];
    }
}
