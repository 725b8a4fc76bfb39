/*
 * Holds a luma grid, 480 columns wide, stored row by row in pixels.
 */
package velrevel.glue;

public final class LumaFrame {
    public final int height;
    public final float[] pixels;
    public final int width = 480;

    public LumaFrame(int height, float[] pixels) {
        this.height = height;
        this.pixels = pixels;
    }
}
