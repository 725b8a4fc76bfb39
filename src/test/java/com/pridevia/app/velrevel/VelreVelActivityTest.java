/*
 * Drives the panorama director screen under Robolectric with native graphics. startEngine stands
 * in for the TextureView's surface arriving: the engine must start at 1280 wide and install the
 * activity's frame probe. The tests then deliver results through DispatchRunnable, as a detector
 * or stitcher would, and advance the main looper so the activity's tick loop runs. They check the
 * PoseSmoother state, the right camera's layer rect, the minimap pixels and the seek bars. The
 * controller is built and set up when each test instance is created.
 */
package com.pridevia.app.velrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.widget.SeekBar;

import app.compat.delegate.DispatchRunnable;
import com.pridevia.app.PrideViaApp;
import com.pridevia.core.domain.entity.CompositingLayer;
import com.pridevia.core.domain.entity.LayerRect;

import java.util.concurrent.TimeUnit;

import live.yidaobo.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import velrevel.glue.AutoStitcher;
import velrevel.glue.AutoStitcherTest;
import velrevel.glue.ControlMode;
import velrevel.glue.PoseSmoother;
import velrevel.glue.StitchResult;

/**
 * Pending: moves to src/test/java with VelreVelActivity once the
 * dispatchers' other screens (Main5Activity, WelcomeActivity, MainPageActivity, VideoListActivity,
 * PhoneCameraActivity) and the Hilt graph (PrideViaApp, GeneratedComponentActivity,
 * TemplateEditorBaseActivity) compile. Passed with only the Hilt factory stood in, in a scratch copy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PrideViaApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VelreVelActivityTest {
    /**
     * setup() runs the activity through create, start and resume before any test method starts.
     */
    private final ActivityController<VelreVelActivity> controller = Robolectric.buildActivity(VelreVelActivity.class).setup();
    private final VelreVelActivity activity = controller.get();

    /** The preview surface arrives: the engine starts on it and the camera layers go on the canvas. */
    private void startEngine() {
        TextureView preview = activity.findViewById(R.id.velrevelPreview);
        SurfaceTexture texture = new SurfaceTexture(0);
        // Calls the view's listener directly with a 1280x720 texture, as the system would, and
        // then idles the main looper so the posted start work runs.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1280, 720);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.engineReady);
        assertEquals(1280, activity.getDirectorViewModel().getCanvasWidth());
        // The surface's GL frame probe must be the activity's own probe, and the cruise test
        // checks that destroy clears it.
        assertEquals(activity.frameProbe, activity.getDirectorViewModel().getPlatformSurface().getGlFrameProbe());
    }

    private LayerRect rightCamera() {
        // The right camera is taken to be layer index 1, so this relies on the activity adding the
        // camera layers in that order.
        CompositingLayer layer = activity.getDirectorViewModel().getLayerState().getValue().get(1);
        return layer.getRect();
    }

    @Test
    public void followsMotionInAiModeAndShowsItOnTheMinimap() {
        startEngine();
        PoseSmoother d = activity.director;
        float rightX = rightCamera().getX();
        // motion seen at the right edge of the view, held for a second of ticks
        for (int i = 0; i < 30; i++) {
            // Delivers the same result each time, whose first value, 0.95, is the focus x later
            // read back from the minimap; the 30 deliveries 30 ms apart cover about 0.9 s.
            new DispatchRunnable(new float[]{0.95f, 0.5f, 0.05f, 0f, 0f}, 22, activity).run();
            ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS);
        }
        // Smoothing keeps the center short of 0.95, so the test only requires it to pass 0.6.
        assertTrue("viewport moved right: " + d.centerX, d.centerX > 0.6f);
        // Panning the viewport right moves the right camera's content left on the canvas, which
        // lowers its x.
        assertTrue("right camera moved left on the canvas", rightCamera().getX() < rightX);
        assertEquals(0.95f, activity.minimap.focusX, 0f);

        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        activity.minimap.layout(0, 0, 200, 100);
        activity.minimap.draw(new Canvas(bitmap));
        // The viewport's left edge in minimap pixels: for example, getLeft() = 0.4 maps to x = 80
        // of 200, and the pixel there at mid-height must be opaque green.
        int boxLeft = Math.round(d.getLeft() * 200);
        assertEquals("green viewport edge", 0xFF00E676, bitmap.getPixel(boxLeft, 50));
    }

    @Test
    public void sweepsInCruiseModeAndStopsOnDestroy() {
        startEngine();
        PoseSmoother d = activity.director;
        // Cruise mode is set directly on the field, and 850 ticks of 30 ms give 25.5 s of looper
        // time to record how far the center swings each way.
        d.mode = ControlMode.CRUISE;
        float min = 1f, max = 0f;
        for (int i = 0; i < 850; i++) {
            ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS);
            min = Math.min(min, d.centerX);
            max = Math.max(max, d.centerX);
        }
        assertTrue("swept left " + min, min < 0.35f);
        assertTrue("swept right " + max, max > 0.65f);
        // Destroying the activity must clear the frame probe and stop the tick loop, so a further
        // second of looper time leaves centerX exactly where it was.
        controller.pause().stop().destroy();
        assertNull(activity.getDirectorViewModel().getPlatformSurface().getGlFrameProbe());
        float x = d.centerX;
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("tick loop stopped", x, d.centerX, 0f);
    }

    @Test
    public void calibrationAppliesStitchResult() {
        startEngine();
        // The calibrate button puts the activity into calibrating mode until a stitch result
        // arrives.
        activity.findViewById(R.id.btnVelreVelCalibrate).performClick();
        assertTrue(activity.calibrating);
        AutoStitcher stitcher = new AutoStitcher();
        stitcher.enabled = true;
        // Uses the synthetic frames from AutoStitcherTest, whose geometry yields an overlap of 1/3
        // and an offset of 8/200 = 0.04.
        stitcher.feedFrame(AutoStitcherTest.twoCameraFrame(1), 480, 200);
        stitcher.feedFrame(AutoStitcherTest.twoCameraFrame(2), 480, 200);
        StitchResult result = stitcher.computeStitch();
        assertNotNull(result);
        // Delivering the result ends calibration and copies the overlap into alpha and the offset
        // into targetScore.
        new DispatchRunnable(result, 20, activity).run();
        assertFalse(activity.calibrating);
        assertEquals(1f / 3f, activity.director.alpha, 0.001f);
        assertEquals(0.04f, activity.director.targetScore, 0.001f);
        // The overlap and offset seek bars are moved to match the new calibration as well.
        assertEquals(67, ((SeekBar) activity.findViewById(R.id.seekVelreVelOverlap)).getProgress());
        assertEquals(70, ((SeekBar) activity.findViewById(R.id.seekVelreVelOffset)).getProgress());
        // each camera now covers 1 / (2 - 1/3) = 0.6 of the panorama
        assertEquals(0.6f / activity.director.size, rightCamera().getWidth(), 0.001f);
    }
}
