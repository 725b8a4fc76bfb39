/*
 * Tests AutoStitcher, which estimates how two side-by-side cameras overlap. twoCameraFrame builds
 * frames with a known overlap and row offset, so the result can be compared with exact numbers.
 * While disabled, the stitcher keeps no frames. Once enabled, it needs at least two frames before
 * computeStitch returns a result, and it returns null when the halves do not match.
 */
package velrevel.glue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoStitcherTest {
    /**
     * A 480x200 side-by-side frame of a noise panorama: the right camera starts 120 px into the
     * left camera's view (an overlap of 120 px) and sits 8 rows lower.
     */
    public static ByteBuffer twoCameraFrame(long seed) {
        // A fixed seed makes each frame reproducible, and seeds 1 and 2 give two different scenes
        // with the same geometry.
        Random random = new Random(seed);
        // The panorama is 240 rows by 400 columns of gray values from 20 to 219, since
        // nextInt(200) returns 0 to 199.
        int[][] pano = new int[240][400];
        for (int[] row : pano) for (int c = 0; c < row.length; c++) row[c] = 20 + random.nextInt(200);
        ByteBuffer b = ByteBuffer.allocateDirect(480 * 200 * 4);
        for (int r = 0; r < 200; r++) {
            for (int c = 0; c < 480; c++) {
                // The left half shows panorama rows from 20 and columns 0 to 239, while the right
                // half shows rows from 12 and columns 120 to 359. For example, c = 240 reads
                // column 120, which the left half shows at c = 120, eight rows higher.
                int v = c < 240 ? pano[r + 20][c] : pano[r + 20 - 8][c - 240 + 120];
                // Four bytes per pixel: the same gray in the first three and 255 in the fourth;
                // absolute puts leave the buffer position at 0.
                int i = (r * 480 + c) * 4;
                b.put(i, (byte) v).put(i + 1, (byte) v).put(i + 2, (byte) v).put(i + 3, (byte) 255);
            }
        }
        return b;
    }

    @Test
    public void calibratesOverlapAndOffsetFromTwoFrames() {
        AutoStitcher stitcher = new AutoStitcher();
        // A disabled stitcher returns false and stores nothing.
        assertFalse(stitcher.feedFrame(twoCameraFrame(1), 480, 200));
        assertTrue("disabled stitcher keeps nothing", stitcher.frames.isEmpty());
        stitcher.enabled = true;
        assertFalse(stitcher.feedFrame(twoCameraFrame(1), 480, 200));
        assertFalse(stitcher.feedFrame(twoCameraFrame(2), 480, 200));
        StitchResult result = stitcher.computeStitch();
        // 120 of 240 px -> 0.5 -> 0.5 / 1.5
        assertEquals(1f / 3f, result.overlap, 0.001f);
        // The 8-row offset is reported as a fraction of the 200-row height, 8 / 200 = 0.04, with
        // full confidence from both frames.
        assertEquals(8f / 200f, result.rightDy, 0.001f);
        assertEquals(1f, result.confidence, 0.01f);
        assertEquals(2, result.framesUsed);
    }

    @Test
    public void rejectsUnrelatedHalvesAndNeedsTwoFrames() {
        AutoStitcher stitcher = new AutoStitcher();
        stitcher.enabled = true;
        stitcher.feedFrame(twoCameraFrame(1), 480, 200);
        assertNull("one frame is not enough", stitcher.computeStitch());
        // Random bytes with seed 3, so the two halves share no content.
        ByteBuffer noise = ByteBuffer.allocateDirect(480 * 200 * 4);
        Random random = new Random(3);
        for (int i = 0; i < noise.capacity(); i++) noise.put(i, (byte) random.nextInt(256));
        for (int i = 0; i < 5; i++) stitcher.feedFrame(noise, 480, 200);
        // After one scene frame and five noise frames, the seventh feed returns true, and the
        // mixed set gives no match.
        assertTrue("six frames fill the set", stitcher.feedFrame(noise, 480, 200));
        assertNull("no match in the noise frames", stitcher.computeStitch());
    }
}
