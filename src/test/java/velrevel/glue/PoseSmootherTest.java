/*
 * Checks the limits PoseSmoother.update puts on rate and on the window offsets, then the box
 * getters for a box set near the top right corner.
 */
package velrevel.glue;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PoseSmootherTest {
    @Test
    public void keepsTargetWindowInsidePanorama() {
        PoseSmoother d = new PoseSmoother();
        d.alpha = 0f;
        d.rate = 0.05f;
        d.offsetX = 0.99f;
        d.offsetY = 0f;
        d.update();
        assertEquals("rate floor", 0.15f, d.rate, 1e-6f);
        // With rate raised to 0.15, offsetX 0.99 is expected to drop to 0.925, half that rate
        // short of the right edge.
        assertEquals(1f - 0.075f, d.offsetX, 1e-6f);
        // With alpha 0 the height is 0.15 * 2 = 0.3, so offsetY 0 is expected to rise to half of
        // it, 0.15.
        assertEquals("window height is rate * (2 - alpha)", 0.15f, d.offsetY, 1e-6f);
        d.rate = 0.9f;
        d.update();
        assertEquals("rate capped at one camera", 0.5f, d.rate, 1e-6f);
        // At rate 0.5 the height is 0.5 * 2 = 1, so the expected offsetY is 0.5.
        assertEquals("full height pins Y", 0.5f, d.offsetY, 1e-6f);
        d.centerX = 0.9f;
        d.centerY = 0.1f;
        d.size = 0.4f;
        assertEquals(0.6f, d.getLeft(), 1e-6f);
        assertEquals(0.8f, d.getBoxWidth(), 1e-6f);
        assertEquals(0f, d.getTop(), 1e-6f);
    }
}
