package velrevel.glue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;

import org.junit.Test;

public class FrameDiffAnalyzerTest {
    private final FrameDiffAnalyzer analyzer = new FrameDiffAnalyzer();
    private float[] last;

    /** A grey 640x360 frame with a white square of the given size at (x, y). */
    private static ByteBuffer frame(int x, int y, int size) {
        ByteBuffer b = ByteBuffer.allocate(640 * 360 * 4);
        for (int r = 0; r < 360; r++) {
            for (int c = 0; c < 640; c++) {
                byte v = (byte) (c >= x && c < x + size && r >= y && r < y + size ? 250 : 60);
                int i = (r * 640 + c) * 4;
                b.put(i, v).put(i + 1, v).put(i + 2, v).put(i + 3, (byte) 255);
            }
        }
        return b;
    }

    private float[] run(ByteBuffer b) {
        analyzer.lastRunMillis = 0L;
        analyzer.analyze(b, 640, 360, o -> { last = (float[]) o; return null; });
        return last;
    }

    @Test
    public void reportsCentroidSpreadAndEdgeOfChangedCells() {
        assertNull("first frame only seeds", run(frame(0, 0, 0)));
        // 80x80 px square, 8x8 cells, centred at (560, 180)
        float[] o = run(frame(520, 140, 80));
        assertEquals(560f / 640, o[0], 0.01f);
        assertEquals(0.5f, o[1], 0.01f);
        assertEquals(0.07f, o[2], 0.02f);
        assertArrayEquals(new float[]{0f, 1f}, new float[]{o[3], o[4]}, 0f);
        // the same frame again: nothing changed
        assertNull(run(frame(520, 140, 80)));
    }

    @Test
    public void ignoresSmallChangesAndThrottles() {
        run(frame(0, 0, 0));
        // 20x20 px covers fewer than 5 cells
        assertNull(run(frame(300, 100, 20)));
        // within 240 ms of the last run every frame reports null without being looked at
        analyzer.analyze(frame(100, 100, 200), 640, 360, o -> { last = (float[]) o; return null; });
        assertNull(last);
    }
}
