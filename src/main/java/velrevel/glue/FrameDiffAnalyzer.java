/*
 * Measures motion between successive RGBA frames: at most once per 240 ms it reduces the frame to
 * a 64×36 luma grid in the shared FrameGrid, compares it with the grid kept from the last accepted
 * frame, and reports where the change centres, how far it spreads and whether it reaches either
 * side. Results go only through the callback, which gets null for throttled calls, the first
 * frame, empty dimensions or too little change.
 */
package velrevel.glue;

import java.nio.ByteBuffer;
import java.util.Arrays;

import kotlin.jvm.functions.Function1;

import kotlin.ranges.RangesKt;

/**
 * 帧差检测器：把连续 RGBA 帧降采样为 64×36 的灰度网格并逐格比较，
 * 输出变化区域的重心、离散度以及是否触及左右边缘。
 * Frame-difference detector: downsamples consecutive RGBA frames to a 64×36
 * grayscale grid and reports the centroid, spread and edge hits of changed cells.
 */
public final class FrameDiffAnalyzer implements Detector {
    /** 当前帧与上一帧的灰度网格。 */
    public final FrameGrid state = new FrameGrid();
    /**
     * Time of the last accepted frame; starting at zero lets the first call through.
     */
    public long lastRunMillis;

    @Override
    public final String getName() {
        return "帧差";
    }

    @Override
    public final void close() {
    }

    /**
     * 回调结果为 {重心 x, 重心 y, 离散度, 触及左边缘, 触及右边缘}，
     * 节流期间、首帧或变化不足时为 null。
     */
    @Override
    public final void analyze(ByteBuffer rgba, int frameWidth, int frameHeight, Function1 callback) {
        long now = System.currentTimeMillis();
        // Throttled calls still invoke the callback, with null, and leave both grids untouched.
        if (now - this.lastRunMillis < 240L) {
            callback.invoke(null);
            return;
        }
        this.lastRunMillis = now;
        FrameGrid grid = this.state;
        float[] result;
        if (frameWidth > 0 && frameHeight > 0) {
            float[] current = grid.currentFrame;
            // Sample each cell at four points and store the averaged grayscale value
            for (int zoneRow = 0; zoneRow < 36; zoneRow++) {
                // Each cell is sampled at its quarter and three-quarter points; for a
                // 720-pixel-high frame, cell row 0 reads rows 5 and 15. The clamps hold both
                // samples inside the frame.
                int row0 = (int) ((zoneRow + 0.25F) * frameHeight / 36);
                if (row0 > frameHeight - 2) row0 = frameHeight - 2;
                int row1 = (int) ((zoneRow + 0.75F) * frameHeight / 36);
                if (row1 > frameHeight - 1) row1 = frameHeight - 1;

                for (int i = 0; i < 64; i++) {
                    int col0 = (int) ((i + 0.25F) * frameWidth / 64);
                    if (col0 > frameWidth - 2) col0 = frameWidth - 2;
                    int col1 = (int) ((i + 0.75F) * frameWidth / 64);
                    if (col1 > frameWidth - 1) col1 = frameWidth - 1;
                    int[] rows = {row0, row1};
                    float sum = 0.0F;
                    for (int r = 0; r < 2; r++) {
                        int y = rows[r];
                        int[] cols = {col0, col1};
                        for (int c = 0; c < 2; c++) {
                            // Assumes tightly packed 4-byte pixels with no row padding; absolute
                            // gets leave the buffer position unchanged.
                            int px = (y * frameWidth + cols[c]) * 4;
                            // BT.601 luma weights turn each sample into a grayscale value.
                            float red = (rgba.get(px) & 0xff) * 0.299F;
                            float redGreen = (rgba.get(px + 1) & 0xff) * 0.587F + red;
                            sum += (rgba.get(px + 2) & 0xff) * 0.114F + redGreen;
                        }
                    }
                    current[zoneRow * 64 + i] = sum / 4.0F;
                }
            }

            float[] previous = grid.previousFrame;
            if (previous == null) {
                // The first frame only seeds the history; a copy is needed because currentFrame is
                // overwritten on every call.
                grid.previousFrame = Arrays.copyOf(current, current.length);
                result = null;
            } else {
                int zones = 0;
                float diffSum = 0.0F;
                float cumX = 0.0F;
                float cumY = 0.0F;
                boolean leftZone = false;
                boolean rightZone = false;

                // Compare current vs previous frame to find changed regions
                for (int row = 0; row < 36; row++) {
                    for (int col = 0; col < 64; col++) {
                        int index = row * 64 + col;
                        float altVar = Math.abs(current[index] - previous[index]);
                        // Changes of 13 or less count as noise; larger ones weigh in by their
                        // excess, so a jump of 20 adds weight 7.
                        if (altVar > 13.0F) {
                            float av = altVar - 13;
                            float cellX = col + 0.5F;
                            diffSum += av;
                            // Centroid sums use cell centres normalised to 0..1, e.g. column 63
                            // sits at 63.5/64 ≈ 0.99.
                            cumX = av * cellX / 64 + cumX;
                            cumY += (row + 0.5F) * av / 36;
                            zones++;
                            // The left edge means columns 0 to 7 (centre below 0.12) and the right
                            // edge columns 56 to 63 (centre above 0.88).
                            if (!leftZone && cellX / 64 < 0.12F) {
                                leftZone = true;
                            }
                            if (!rightZone && cellX / 64 > 0.88F) {
                                rightZone = true;
                            }
                        }
                    }
                }

                // History advances even when no result is reported; the local previous still
                // points to the old array, so the spread pass below compares against it.
                grid.previousFrame = Arrays.copyOf(current, current.length);
                // At least five changed cells are required before a centroid is reported.
                if (zones >= 5 && !(diffSum <= 0.0F)) {
                    float cx = cumX / diffSum;
                    float cy = cumY / diffSum;
                    float spreadSum = 0.0F;

                    // Spread is the weighted root-mean-square distance of changed cells from the
                    // centroid, in normalised units, capped at 0.6.
                    for (int row = 0; row < 36; row++) {
                        for (int col = 0; col < 64; col++) {
                            int index = row * 64 + col;
                            float ad = Math.abs(current[index] - previous[index]);
                            if (ad > 13.0F) {
                                float dx = (col + 0.5F) / 64 - cx;
                                float dy = (row + 0.5F) / 36 - cy;
                                spreadSum += (dy * dy + dx * dx) * (ad - 13);
                            }
                        }
                    }
                    float spread = RangesKt.coerceIn((float) Math.sqrt(spreadSum / diffSum), 0.0F, 0.6F);
                    result = new float[]{cx, cy, spread, leftZone ? 1.0F : 0.0F, rightZone ? 1.0F : 0.0F};
                } else {
                    result = null;
                }
            }
        } else {
            result = null;
        }
        callback.invoke(result);
    }
}
