/*
 * Pools feature matches across a snapshot of queued frames and estimates one homography with
 * OpenCV. The first call probes the native library and caches the answer in a static shared by all
 * instances. Frames are copied under the list's monitor, and work goes on only with two or more
 * frames, enough matches and enough RANSAC inliers; exceptions inside the computation are logged
 * and swallowed.
 */
package velrevel.glue;

import java.util.ArrayList;
import java.util.Iterator;

import org.opencv.android.OpenCVLoader;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.Algorithm;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.ORB;

import com.pridevia.app.overlaylayer.editor.EditorHelpers;

import frame.FrameListBuilder;
import kotlin.jvm.internal.Intrinsics;

import timber.log.Timber;

public final class FrameStitcher {
    /** OpenCV 原生库是否可用；首次拼接时初始化。 */
    public static volatile Boolean openCvReady;
    /** 待拼接的帧。 */
    public final ArrayList frames = new ArrayList();

    /** 用 ORB 特征匹配与 RANSAC 单应性估计累积帧之间的变换。 */
    public final void stitch() {
        if (openCvReady == null) {
            Boolean ready;
            try {
                ready = OpenCVLoader.initLocal();
            } catch (Throwable e) {
                Timber.Forest.w(e, "OpenCV initLocal failed");
                ready = Boolean.FALSE;
            }
            openCvReady = ready;
            Timber.Forest.i("OpenCV native ready = " + openCvReady);
        }
        if (!Intrinsics.areEqual(openCvReady, Boolean.TRUE)) return;
        ArrayList snapshot;
        // Copying under the list's monitor lets the long computation run without holding it.
        synchronized(this.frames) {
            ArrayList framesList = this.frames;
            snapshot = new ArrayList(framesList);
        }

        if (snapshot.size() < 2) return;

        try {
            // ORB finds up to 1600 features; its binary descriptors are matched by Hamming
            // distance.
            Algorithm orb = ORB.create(1600, 1.2F, 8, 31, 0, 2, 1, 31, 20);
            DescriptorMatcher matcher = DescriptorMatcher.create(DescriptorMatcher.BRUTEFORCE_HAMMING);
            ArrayList srcPoints = new ArrayList();
            ArrayList<Point> dstPoints = new ArrayList<>();

            // 用 ORB + 暴力匹配构建帧间匹配点对
            Iterator frameIterator = snapshot.iterator();
            if (frameIterator.hasNext()) {
                Object curr = frameIterator.next();
                EditorHelpers.assertNullObject(curr);
                throw null;
            }

            orb.clear();
            matcher.clear();

            Timber.Forest.i("CvStitch: pooled " + srcPoints.size() + " matches from " + snapshot.size() + " frames");

            // Fewer than 40 pooled matches ends the attempt before estimation.
            if (srcPoints.size() < 40) return;

            MatOfPoint2f src = new MatOfPoint2f();
            src.fromList(srcPoints);
            MatOfPoint2f dst = new MatOfPoint2f();
            dst.fromList(dstPoints);
            Mat mask = new Mat();
            // Method 8 is Calib3d.RANSAC with a 5-pixel reprojection threshold; mask marks each
            // match nonzero for an inlier.
            Mat H = Calib3d.findHomography(src, dst, 8, 5.0D, mask);

            int inliers = 0;
            if (!H.empty() && !mask.empty()) {
                int rows = mask.rows();

                for(int row = 0; row < rows; ++row) {
                    if (mask.get(row, 0)[0] > 0.5D) {
                        ++inliers;
                    }
                }
            }

            src.release();
            dst.release();
            mask.release();

            Timber.Forest.i("CvStitch: RANSAC inliers=" + inliers + " / " + srcPoints.size());

            // At least 20 inliers are required; H is released on both paths to free its native
            // memory.
            if (H.empty() || inliers < 20) {
                H.release();
                return;
            } else {
                float[] matrix = new float[9];
                // The 3×3 homography is flattened row-major, so matrix[5] holds row 1, column 2.
                for (int k = 0; k < 3; ++k)
                    for (int m = 0; m < 3; ++m)
                        matrix[k * 3 + m] = (float) H.get(k, m)[0];
                H.release();

                EditorHelpers.assertNullObject(FrameListBuilder.build(snapshot));
                throw null;
            }
        } catch (Exception e) {
            Timber.Forest.w(e, "CvStitch compute failed");
        }
    }
}
