/*
 * Estimates how far the right half of each frame overlaps the left half, and how far it is shifted
 * vertically. feedFrame turns each RGBA frame into a 480-column luma grid, keeps it as latest, and
 * stores up to six grids in frames; computeStitch reads that list under the same lock.
 * computeStitch copies the stored grids and searches each one, using correlate, for the strip of
 * the right half that matches the left half's last 20 columns. Matches scoring at least 0.65 are
 * kept, and the medians of two or more matches become a StitchResult. dumpLastFramePng writes the
 * latest grid as a PNG for inspection.
 */
package velrevel.glue;

import android.graphics.Bitmap;
import android.util.Log;

import kotlin.Triple;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import comparators.IndexComparator;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kotlin.ranges.RangesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.io.CloseableKt;

public final class AutoStitcher {
    /**
     * Filled by feedFrame and capped at six entries; every read and write locks on the list
     * itself.
     */
    public final ArrayList frames = new ArrayList();
    /**
     * feedFrame checks this first; while it is false, incoming frames are dropped without being
     * converted.
     */
    public volatile boolean enabled;
    /**
     * Holds the most recent converted grid and is read only by dumpLastFramePng.
     */
    public volatile LumaFrame latest;

    /**
     * Returns the element at index size/2 after sorting, so an even count gives the upper of the
     * two middle values: [4, 1, 3, 2] sorts to [1, 2, 3, 4] and gives 3. An empty list would make
     * get(0) throw; computeStitch only calls this with two or more values.
     */
    public static float median(ArrayList arrayList) {
        List list;
        if (arrayList.size() <= 1) {
            list = CollectionsKt.toList(arrayList);
        } else {
            Comparable[] comparables = (Comparable[]) arrayList.toArray(new Comparable[0]);
            if (comparables.length > 1) {
                Arrays.sort(comparables);
            }
            list = ArraysKt.asList(comparables);
        }
        return ((Number) list.get(list.size() / 2)).floatValue();
    }

    /**
     * Normalised cross-correlation of two 20px wide strips; -2 when a strip is out of bounds or too flat.
     */
    public static float correlate(LumaFrame frame, int leftX, int top, int rows, int rightX, int shift) {
        // The right strip starts shift rows lower than the left strip; a negative shift moves it
        // up.
        int shiftedTop = top + shift;
        if (leftX >= 0 && rightX >= 0) {
            int width = frame.width;
            // Covers the right strip's bounds and a minimum of 8 rows; any failed condition falls
            // through to the -2 result.
            if (rightX + 20 <= width && rows >= 8 && shiftedTop >= 0 && shiftedTop + rows <= frame.height) {
                double sumLeft = 0.0;
                double sumRight = 0.0;
                float[] pixels = frame.pixels;
                // First pass: sums both strips to get their means.
                for (int row = 0; row < rows; row++) {
                    int leftIndex = (top + row) * width + leftX;
                    int rightIndex = (shiftedTop + row) * width + rightX;
                    for (int k = 0; k < 20; k++) {
                        sumLeft += (double) pixels[leftIndex + k];
                        sumRight += (double) pixels[rightIndex + k];
                    }
                }
                double count = rows * 20;
                float meanLeft = (float) (sumLeft / count);
                float meanRight = (float) (sumRight / count);
                double varianceRight = 0.0;
                double cross = 0.0;
                double varianceLeft = 0.0;
                // Second pass: accumulates the cross term and each strip's squared deviations
                // around its mean.
                for (int row = 0; row < rows; row++) {
                    int leftIndex = (top + row) * width + leftX;
                    int rightIndex = (shiftedTop + row) * width + rightX;
                    for (int k = 0; k < 20; k++) {
                        float deltaLeft = pixels[leftIndex + k] - meanLeft;
                        float deltaRight = pixels[rightIndex + k] - meanRight;
                        cross += (double) (deltaLeft * deltaRight);
                        varianceLeft += (double) (deltaLeft * deltaLeft);
                        varianceRight += (double) (deltaRight * deltaRight);
                    }
                }
                // A summed squared deviation below the pixel count means a variance under one luma
                // level squared. Otherwise the value is Pearson's correlation, which lies within
                // -1 to 1, so -2 sits below every real score.
                return !(varianceLeft < count) && !(varianceRight < count)
                        ? (float) (cross / Math.sqrt(varianceLeft * varianceRight))
                        : -2.0f;
            }
        }
        return -2.0f;
    }

    /**
     * Returns null when fewer than two frames yield an accepted match. Each frame goes through a
     * coarse search, a refinement, then three acceptance checks.
     */
    public final StitchResult computeStitch() {
        ArrayList snapshot;
        // Copies under the lock so that feedFrame can keep adding frames while the slow search
        // runs on the copy.
        synchronized (this.frames) {
            snapshot = new ArrayList<>(this.frames);
        }
        ArrayList overlaps = new ArrayList<>();
        ArrayList offsets = new ArrayList<>();
        ArrayList scores = new ArrayList<>();
        Iterator iterator = snapshot.iterator();
        int frameIndex = 0;
        while (iterator.hasNext()) {
            int nextIndex = frameIndex + 1;
            LumaFrame frame = (LumaFrame) iterator.next();
            // LumaFrame width is always 480, so halfWidth is 240 and the left half spans columns 0
            // to 239.
            int halfWidth = frame.width / 2;
            int height = frame.height;
            // The strips start at row 30 and coarse shifts reach 16 rows either way, so leaving
            // out 60 rows keeps every coarse shift inside the frame; for example, height 270 gives
            // 210 rows.
            int rows = height - 60;
            Triple match;
            matching: {
                // A frame shorter than 100 rows leaves rows below 40 and is logged as bad
                // geometry.
                if (rows >= 40 && halfWidth > 28) {
                    ArrayList candidates = new ArrayList<>();
                    // The left strip is fixed at columns 220 to 239. searchX is also the largest
                    // offset tried, so the right strip ends no later than column 479.
                    int searchX = halfWidth - 20;
                    // Stays at -2 unless the verify pass runs, is set to -1 when that pass is
                    // skipped, and is only ever logged.
                    float verify = -2.0f;
                    // coarse search over overlaps and vertical shifts
                    for (int offset = 0; offset <= searchX; offset += 4) {
                        // Offsets step by 4 (0, 4, ..., 220, 56 positions); each tries five shifts
                        // 8 rows apart and keeps the best one.
                        int[] shifts = {-16, -8, 0, 8, 16};
                        int bestShift = 0;
                        float bestScore = -2.0f;
                        for (int k = 0; k < 5; k++) {
                            int shift = shifts[k];
                            float score = correlate(frame, searchX, 30, rows, halfWidth + offset, shift);
                            if (score > bestScore) {
                                bestScore = score;
                                bestShift = shift;
                            }
                        }
                        // An offset becomes a candidate only if at least one of its shifts gave a
                        // real correlation.
                        if (bestScore > -2.0f) {
                            candidates.add(new Triple(Integer.valueOf(offset), Integer.valueOf(bestShift), Float.valueOf(bestScore)));
                        }
                    }
                    if (candidates.isEmpty()) {
                        Log.d("AutoStitch", "matchFrame: no valid candidates");
                        match = null;
                    } else {
                        // Finds the highest score; only a strictly higher score replaces the
                        // current pick, so ties keep the earliest, smallest offset.
                        Iterator candidateIterator = candidates.iterator();
                        Object top;
                        if (!candidateIterator.hasNext()) {
                            top = null;
                        } else {
                            top = candidateIterator.next();
                            if (candidateIterator.hasNext()) {
                                float topScore = ((Number) ((Triple) top).getThird()).floatValue();
                                do {
                                    Object next = candidateIterator.next();
                                    float nextScore = ((Number) ((Triple) next).getThird()).floatValue();
                                    if (Float.compare(topScore, nextScore) < 0) {
                                        top = next;
                                        topScore = nextScore;
                                    }
                                } while (candidateIterator.hasNext());
                            }
                        }
                        Triple best = (Triple) top;
                        if (best != null) {
                            // refine around the three leading candidates
                            for (Triple seed : (List<Triple>) CollectionsKt.take(CollectionsKt.sortedWith(candidates, new IndexComparator(4)), 3)) {
                                // Around each of the first three candidates in IndexComparator(4)
                                // order, tries offsets within 3 and shifts within 6 of the seed,
                                // one step apart, skipping offsets outside 0 to searchX. best
                                // changes only on a strictly higher score, so the final offset
                                // need not be a multiple of 4.
                                for (int dx = -3; dx < 4; dx++) {
                                    int refined = ((Number) seed.getFirst()).intValue() + dx;
                                    if (refined >= 0 && refined <= searchX) {
                                        for (int dy = -6; dy < 7; dy++) {
                                            Number seedShift = (Number) seed.getSecond();
                                            float score = correlate(frame, searchX, 30, rows, halfWidth + refined, seedShift.intValue() + dy);
                                            if (score > ((Number) best.getThird()).floatValue()) {
                                                best = new Triple(refined, seedShift.intValue() + dy, score);
                                            }
                                        }
                                    }
                                }
                            }
                            // Collects candidates at least 24 columns from the refined offset;
                            // their top score, far, only appears in the log and does not affect
                            // acceptance.
                            ArrayList distant = new ArrayList<>();
                            for (Object candidate : candidates) {
                                if (Math.abs(((Number) ((Triple) candidate).getFirst()).intValue() - ((Number) best.getFirst()).intValue()) >= 24) {
                                    distant.add(candidate);
                                }
                            }
                            Iterator distantIterator = distant.iterator();
                            Float farMax;
                            if (!distantIterator.hasNext()) {
                                farMax = null;
                            } else {
                                float maxScore = ((Number) ((Triple) distantIterator.next()).getThird()).floatValue();
                                while (distantIterator.hasNext()) {
                                    maxScore = Math.max(maxScore,
                                            ((Number) ((Triple) distantIterator.next()).getThird()).floatValue());
                                }
                                farMax = maxScore;
                            }
                            // -2 when no candidate lies that far away.
                            float far = farMax != null ? farMax.floatValue() : -2.0f;
                            float bestScore = ((Number) best.getThird()).floatValue();
                            Object scoreValue = best.getThird();
                            Object overlapValue = best.getFirst();
                            // Checks run in order: a score of at least 0.65, then the verify pass,
                            // then agreement of the two row halves; failing any one leaves the
                            // frame without a match.
                            if (!(bestScore < 0.65f)) {
                                Number overlapNumber = (Number) overlapValue;
                                Object shiftValue = best.getSecond();
                                // The verify pass needs a right strip 20 columns further left,
                                // which exists only for offsets of 20 or more.
                                if (overlapNumber.intValue() >= 20) {
                                    int base = overlapNumber.intValue() - 20;
                                    // Compares left columns 200 to 219 with the right half 20
                                    // columns before the match over a 13 by 13 grid of adjustments
                                    // and keeps the best score; for example, offset 100 puts the
                                    // right strip's start between columns 314 and 326.
                                    for (int dx = -6; dx < 7; dx++) {
                                        for (int dy = -6; dy < 7; dy++) {
                                            float score = correlate(frame, halfWidth - 40, 30, rows, halfWidth + base + dx,
                                                    ((Number) shiftValue).intValue() + dy);
                                            if (score > verify) {
                                                verify = score;
                                            }
                                        }
                                    }
                                    // The strips 20 columns to the left must also correlate at
                                    // 0.55 or more.
                                    if (verify < 0.55f) {
                                        String verifyText = String.format("%.3f", verify);
                                        Log.d("AutoStitch",
                                                "matchFrame: reject verify off=" + overlapValue + " verify=" + verifyText + " (<0.55)");
                                        match = null;
                                        break matching;
                                    }
                                } else {
                                    verify = -1.0f;
                                }
                                // both halves of the strip have to agree
                                int halfRows = rows / 2;
                                // rows is at least 40, so each half has at least 20 rows, above
                                // correlate's minimum of 8.
                                int matchX = overlapNumber.intValue() + halfWidth;
                                Number shiftNumber = (Number) shiftValue;
                                // Both halves use the same offset and shift and must each reach
                                // 0.3, so a match carried only by the top or bottom rows fails.
                                float upper = correlate(frame, searchX, 30, halfRows, matchX, shiftNumber.intValue());
                                float lower = correlate(frame, searchX, 30 + halfRows, halfRows, overlapNumber.intValue() + halfWidth, shiftNumber.intValue());
                                if (!(upper < 0.3f) && !(lower < 0.3f)) {
                                    // Overlap counts from column 240 to the end of the matched
                                    // strip, which is offset plus 20: offset 100 matches columns
                                    // 340 to 359 and gives 120.
                                    int overlapPixels = overlapNumber.intValue() + 20;
                                    String scoreText = String.format("%.3f", scoreValue);
                                    String farText = String.format("%.3f", far);
                                    String verifyText = String.format("%.3f", verify);
                                    String upperText = String.format("%.3f", upper);
                                    String lowerText = String.format("%.3f", lower);
                                    Log.d("AutoStitch",
                                            "matchFrame: ov=" + overlapPixels + "(off=" + overlapValue + ") v=" + shiftValue + " score=" + scoreText + " far="
                                            + farText + " verify=" + verifyText + " h1=" + upperText + " h2=" + lowerText);
                                    match = new Triple(overlapPixels, shiftValue, scoreValue);
                                } else {
                                    String upperText = String.format("%.3f", upper);
                                    String lowerText = String.format("%.3f", lower);
                                    Log.d("AutoStitch",
                                            "matchFrame: reject split off=" + overlapValue + " half1=" + upperText + " half2=" + lowerText);
                                    match = null;
                                }
                            } else {
                                String scoreText = String.format("%.3f", scoreValue);
                                Log.d("AutoStitch", "matchFrame: reject weak off=" + overlapValue + " score=" + scoreText + " (<0.65)");
                                match = null;
                            }
                        } else {
                            match = null;
                        }
                    }
                } else {
                    Log.d("AutoStitch", "matchFrame: bad geometry halfW=" + halfWidth + " H=" + height);
                    match = null;
                }
            }
            if (match == null) {
                Log.d("AutoStitch", "compute: frame#" + frameIndex + " match returned null");
            } else {
                int overlap = ((Number) match.component1()).intValue();
                int shift = ((Number) match.component2()).intValue();
                float score = ((Number) match.component3()).floatValue();
                String scoreText = String.format("%.3f", score);
                String verdict = score >= 0.65f ? "OK" : "LOW";
                Log.d("AutoStitch",
                        new StringBuilder("compute: frame#").append(frameIndex).append(" ov=").append(overlap).append(" v=")
                        .append(shift).append(" score=").append(scoreText).append(" ").append(verdict).toString());
                // Only matches scoring 0.65 or more feed the medians.
                if (score >= 0.65f) {
                    overlaps.add(Float.valueOf(overlap));
                    offsets.add(Float.valueOf(shift));
                    scores.add(Float.valueOf(score));
                }
            }
            frameIndex = nextIndex;
        }
        // Needs at least two accepted frames; snapshot.size() is logged alongside for comparison.
        if (overlaps.size() < 2) {
            Log.w("AutoStitch",
                    "compute: only " + overlaps.size() + "/" + snapshot.size()
                    + " frames valid -> FAIL");
            return null;
        }
        // Each median sorts its own list, so the three values need not come from the same frame.
        float medianOverlap = median(overlaps);
        float medianShift = median(offsets);
        float medianScore = median(scores);
        // Overlap as a fraction of the 240-column half, capped at 0.6; for example, a median of
        // 120 gives 0.5.
        float overlapFraction = RangesKt.coerceIn(medianOverlap / 240, 0.0f, 0.6f);
        // Maps f to f/(2-f): 0.5 becomes 0.333, and the 0.6 cap gives 0.429, just inside 0.43.
        // DirectorSeekListener clamps its slider values to these same bounds, 0 to 0.43 here and
        // -0.05 to 0.05 below.
        float overlapRatio = RangesKt.coerceIn(overlapFraction / (2.0f - overlapFraction), 0.0f, 0.43f);
        // Vertical shift as a fraction of the first stored frame's height; for example, a shift of
        // 8 with height 270 gives 0.0296.
        float rightDy = RangesKt.coerceIn(medianShift / Math.max(1.0f, ((LumaFrame) CollectionsKt.first(snapshot)).height), -0.05f, 0.05f);
        // confidence is the median score; framesUsed counts accepted frames, not all stored ones.
        return new StitchResult(overlapRatio, rightDy, medianScore, overlaps.size());
    }

    /**
     * Returns the written file's absolute path, or null when no frame has been fed yet or when any
     * step throws; exceptions are logged, not rethrown.
     */
    public final String dumpLastFramePng(File directory) {
        LumaFrame frame = this.latest;
        if (frame == null) {
            return null;
        }
        try {
            // The bitmap doubles the grid in each direction, so a 480 by 270 grid becomes 960 by
            // 540.
            Bitmap bitmap = Bitmap.createBitmap(frame.width * 2, frame.height * 2, Bitmap.Config.ARGB_8888);
            Intrinsics.checkNotNullExpressionValue(bitmap, "createBitmap(...)");
            int height = frame.height;
            for (int y = 0; y < height; ++y) {
                int width = frame.width;
                for (int x = 0; x < width; ++x) {
                    // Luma is truncated to int, clamped to 0..255, and copied into red, green and
                    // blue with full alpha, giving opaque gray.
                    int gray = RangesKt.coerceIn((int) frame.pixels[frame.width * y + x], 0, 255);
                    int color = 0xFF000000 | gray << 16 | gray << 8 | gray;
                    // each luma sample becomes a 2x2 block
                    for (int dy = 0; dy < 2; ++dy) {
                        for (int dx = 0; dx < 2; ++dx) {
                            bitmap.setPixel(x * 2 + dx, y * 2 + dy, color);
                        }
                    }
                }
            }
            File output = new File(directory, "autostitch_debug_" + System.currentTimeMillis() + ".png");
            FileOutputStream stream = new FileOutputStream(output);
            // The stream is closed through closeFinally on both paths: with null after a normal
            // write, or with the caught throwable, which is then rethrown.
            Throwable throwable = null;
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
            }
            catch (Throwable throwable2) {
                try {
                    throw throwable2;
                }
                catch (Throwable throwable3) {
                    CloseableKt.closeFinally(stream, throwable2);
                    throw throwable3;
                }
            }
            CloseableKt.closeFinally(stream, throwable);
            // Frees the pixel memory right after writing, since the bitmap is not used again.
            bitmap.recycle();
            // Prunes debug PNGs by sorting them with IndexComparator(3); listFiles returns null
            // when the directory cannot be listed, and pruning is then skipped.
            Object[] files = directory.listFiles(new DebugFrameFilter());
            if (files != null) {
                IndexComparator comparator = new IndexComparator(3);
                if (files.length != 0) {
                    files = Arrays.copyOf(files, files.length);
                    Intrinsics.checkNotNullExpressionValue(files, "copyOf(...)");
                    if (files.length > 1) {
                        Arrays.sort(files, comparator);
                    }
                }
                // drop(5) keeps the first five files in sorted order out of the deletion; delete
                // results are ignored.
                Iterator fileIterator = CollectionsKt.drop(ArraysKt.asList(files), 5).iterator();
                while (fileIterator.hasNext()) {
                    ((File) fileIterator.next()).delete();
                }
            }
            Log.i("AutoStitch", "dumped debug frame to " + output.getAbsolutePath());
            return output.getAbsolutePath();
        }
        catch (Exception exception) {
            Log.w("AutoStitch", "dumpLastFramePng failed: " + exception.getMessage());
            return null;
        }
    }

    /**
     * Returns true once six frames are stored, and false while disabled or while fewer than six
     * are stored.
     */
    public final boolean feedFrame(ByteBuffer buffer, int width, int height) {
        boolean isEnabled = this.enabled;
        boolean full = false;
        if (!isEnabled) {
            return false;
        }
        // Keeps the source aspect ratio at 480 columns with at least 2 rows; 1920 by 1080 gives
        // 270 rows.
        int rows = Math.max(2, height * 480 / width);
        float[] luma = new float[rows * 480];
        for (int i = 0; i < rows; ++i) {
            // Nearest-neighbour sampling: for 1920 by 1080, grid row i reads source row 4i and
            // column j reads source column 4j, and the clamps keep the indices inside the image.
            int sourceY = RangesKt.coerceIn(i * height / rows, 0, height - 1);
            for (int j = 0; j < 480; ++j) {
                int index = sourceY * width + RangesKt.coerceIn(j * width / 480, 0, width - 1);
                // Expects 4 bytes per pixel with rows packed without padding, so the byte offset
                // is the pixel index times 4.
                index *= 4;
                // Bytes 0, 1 and 2 of each pixel are read unsigned and weighted 0.299, 0.587 and
                // 0.114, the standard luma weights for red, green and blue.
                luma[i * 480 + j] = (float)(255 & buffer.get(index)) * 0.299f + (float)(255 & buffer.get(index + 1)) * 0.587f + (float)(255 & buffer.get(index + 2)) * 0.114f;
            }
        }
        LumaFrame frame = new LumaFrame(rows, luma);
        // latest is replaced even when frames is already full.
        this.latest = frame;
        synchronized (this.frames) {
            // Frames past the sixth are not stored, so the list keeps the first six it was fed.
            if (this.frames.size() < 6) {
                this.frames.add(frame);
            }
            if (this.frames.size() >= 6) {
                full = true;
            }
            return full;
        }
    }
}
