/*
 * Drives two USB camera layers on the director canvas from a virtual viewport held in director,
 * and runs analysis on composited frames. Once the engine is up, onEngineReady adds the layers and
 * applyViewportToLayers positions them from director's box. frameProbe copies a frame on the GL
 * thread and hands it to the single AI thread, where analyseFrame runs motion detection and, while
 * calibrating, feeds the stitcher. A stitch result sets director's overlap and right-camera
 * offset, the sliders and the minimap; an error clears calibrating.
 */
package com.pridevia.app.velrevel

import android.opengl.GLES20
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import app.compat.delegate.DispatchRunnable
import com.pridevia.app.platform.AndroidUsbCamera
import com.pridevia.app.ui.director.DirectorViewModel
import com.pridevia.core.domain.entity.CompositingLayer
import com.pridevia.core.domain.entity.LayerRect
import com.pridevia.core.domain.entity.VideoSource
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt
import live.yidaobo.app.R
import velrevel.glue.ActivityStoreProvider
import velrevel.glue.AiThreadFactory
import velrevel.glue.AutoStitcher
import velrevel.glue.BaseVelreVelActivity
import velrevel.glue.ControlMode
import velrevel.glue.Detector
import velrevel.glue.DirectorSeekListener
import velrevel.glue.DirectorTickRunnable
import velrevel.glue.FrameDiffAnalyzer
import velrevel.glue.PoseSmoother
import velrevel.glue.PreviewSurfaceListener
import velrevel.glue.StitchResult

// ─── AI 体育：两路 USB 相机拼成全景，虚拟镜头在其上平移缩放 ─────────────

class VelreVelActivity : BaseVelreVelActivity() {

    @JvmField val director = PoseSmoother()
    lateinit var minimap: MinimapView
    /** While true the tick loop holds the viewport and frames go to the stitcher. */
    @JvmField @Volatile var calibrating = false
    @JvmField var meshActive = false
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    @JvmField val tickRunnable = DirectorTickRunnable(this)
    /**
     * onDestroy clears the platform surface's GL frame probe only when this is true.
     */
    @JvmField var engineReady = false

    /**
     * ViewModelLazy creates the DirectorViewModel on first access from the store and factory the
     * two ActivityStoreProvider instances supply, plus the activity's default creation extras.
     */
    @Suppress("UNCHECKED_CAST")
    val directorViewModel: DirectorViewModel by ViewModelLazy(
        DirectorViewModel::class,
        ActivityStoreProvider(this, 1) as () -> ViewModelStore,
        ActivityStoreProvider(this, 0) as () -> ViewModelProvider.Factory,
        { defaultViewModelCreationExtras }
    )

    private val detector: Detector = FrameDiffAnalyzer()
    private val stitcher = AutoStitcher()
    /**
     * One thread, so analyseFrame calls run one after another in the order frames were taken.
     */
    private val aiExecutor = Executors.newSingleThreadExecutor(AiThreadFactory())
    /**
     * Set by frameProbe when it takes a frame and cleared in analyseFrame's finally block, so at
     * most one frame is in flight.
     */
    private val analysing = AtomicBoolean(false)
    /** Left and right camera layers, as last placed on the canvas. */
    private val cameraLayers = arrayOfNulls<CompositingLayer>(2)
    private lateinit var overlapBar: SeekBar
    private lateinit var offsetBar: SeekBar
    private lateinit var modeButton: Button
    private lateinit var statusText: TextView

    /**
     * Runs on the GL thread after each composite. One frame at a time is read back and handed to
     * the AI thread; frames arriving while it is busy are skipped.
     */
    @JvmField val frameProbe: (Int, Int, Int) -> Unit = { fbo, w, h ->
        if (w > 0 && h > 0 && !aiExecutor.isShutdown && analysing.compareAndSet(false, true)) {
            // Four bytes per pixel: a 1280×720 frame needs 3,686,400 bytes, allocated anew for
            // each taken frame.
            val rgba = ByteBuffer.allocateDirect(w * h * 4)
            // The probe framebuffer is bound just for the read; the default framebuffer is bound
            // again afterwards.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo)
            GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            // The isShutdown test above keeps frames from being submitted to the executor that
            // onDestroy has shut down.
            aiExecutor.execute { analyseFrame(rgba, w, h) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_velrevel)
        minimap = findViewById<MinimapView>(R.id.velrevelMinimap)!!
        minimap.director = director
        findViewById<TextureView>(R.id.velrevelPreview)!!.surfaceTextureListener = PreviewSurfaceListener(this)
        overlapBar = findViewById<SeekBar>(R.id.seekVelreVelOverlap)!!
        // The overlap slider holds alpha × 200, so 0.15 shows as 30; onStitchResult uses the same
        // scale.
        overlapBar.progress = (director.alpha * 200).roundToInt()
        overlapBar.setOnSeekBarChangeListener(DirectorSeekListener(this, 0))
        offsetBar = findViewById<SeekBar>(R.id.seekVelreVelOffset)!!
        // 50 is what onStitchResult's rightDy × 500 + 50 gives for a rightDy of 0.
        offsetBar.progress = 50
        offsetBar.setOnSeekBarChangeListener(DirectorSeekListener(this, 1))
        statusText = findViewById<TextView>(R.id.tvVelreVelStatus)!!
        modeButton = findViewById<Button>(R.id.btnVelreVelMode)!!
        modeButton.setOnClickListener {
            // Any mode other than AI switches to AI.
            director.mode = if (director.mode == ControlMode.AI) ControlMode.CRUISE else ControlMode.AI
            showMode()
        }
        findViewById<View>(R.id.btnVelreVelCalibrate)!!.setOnClickListener { startCalibration() }
        showMode()
    }

    /** ActivityTask 7: the engine is up, so the two camera layers go on the canvas. */
    fun onEngineReady() {
        val surface = directorViewModel.platformSurface
        surface.setLifecycleOwner(this)
        for (i in 0..1) {
            // Each layer that addLayer returns is stored, so later geometry updates can use its
            // handle.
            cameraLayers[i] = directorViewModel.addLayer(
                CompositingLayer(source = VideoSource.UsbCamera(id = "velrevel_cam$i"))
            )
        }
        applyViewportToLayers()
        // Cameras plugged in before the screen opened may still wait for their permission.
        mainHandler.postDelayed(androidx.activity.SharedDispatchTask(23, surface.usbCamera), 1000L)
    }

    /**
     * Places both cameras so the director box fills the canvas. The panorama is 1 wide; each
     * camera covers getScale() of it, the right one from 1 - getScale() and targetScore lower.
     */
    fun applyViewportToLayers() {
        val d = director
        val w = d.size
        val h = d.boxWidth
        val share = d.scale
        for (i in 0..1) {
            val layer = cameraLayers[i] ?: continue
            // Example: scale 0.6, left 0.2 and size 0.5 put the right camera at x 0.4, giving an
            // offset of (0.4 − 0.2) / 0.5 = 0.4 and a width of 0.6 / 0.5 = 1.2 canvas units.
            val x = if (i == 0) 0f else 1f - share
            val y = if (i == 0) 0f else d.targetScore
            // Offsets are clamped to the range −2 to 2, and the copy replaces the stored entry.
            val placed = layer.copy(
                rect = LayerRect(((x - d.left) / w).coerceIn(-2f, 2f), ((y - d.top) / h).coerceIn(-2f, 2f), share / w, 1f / h)
            )
            cameraLayers[i] = placed
            directorViewModel.updateLayerGeometry(placed.handle, placed)
        }
    }

    /** The same mapping for warp-mesh layers, as a view scale and offset. */
    fun updateWarpViews() {
        val d = director
        val surface = directorViewModel.platformSurface
        for (layer in cameraLayers) {
            // Layers not yet added are skipped.
            if (layer == null) continue
            surface.setLayerWarpView(layer.handle, 1f / d.size, -d.left / d.size, 1f / d.boxWidth, -d.top / d.boxWidth)
        }
    }

    private fun startCalibration() {
        // Cleared under the list's own lock before calibrating is set, so a new run starts from an
        // empty list.
        synchronized(stitcher.frames) { stitcher.frames.clear() }
        calibrating = true
        stitcher.enabled = true
        statusText.setText(R.string.velrevel_calibrating)
    }

    private fun showMode() {
        modeButton.setText(if (director.mode == ControlMode.AI) R.string.velrevel_mode_ai else R.string.velrevel_mode_cruise)
    }

    /** On the AI thread: motion detection on every frame, stitching while calibrating. */
    private fun analyseFrame(rgba: ByteBuffer, w: Int, h: Int) {
        try {
            // Observations go to the UI thread; detection runs on every taken frame, whether
            // calibrating or not.
            detector.analyze(rgba, w, h) { observation: Any? -> runOnUiThread(DispatchRunnable(observation, 22, this)) }
            // When feedFrame returns true, collection ends: the stitcher is disabled before the
            // stitch is computed.
            if (calibrating && stitcher.feedFrame(rgba, w, h)) {
                stitcher.enabled = false
                // getExternalFilesDir returns null when shared storage is unavailable; the
                // internal files directory is used then.
                stitcher.dumpLastFramePng(getExternalFilesDir(null) ?: filesDir)
                // A null stitch becomes an exception so the catch below reports it like any other
                // failure.
                val result = stitcher.computeStitch() ?: throw IllegalStateException(getString(R.string.velrevel_stitch_failed))
                runOnUiThread(DispatchRunnable(result, 20, this))
            }
        } catch (t: Throwable) {
            // Any failure in detection or stitching stops the stitcher and is reported on the UI
            // thread.
            stitcher.enabled = false
            runOnUiThread(DispatchRunnable(this, 21, t))
        } finally {
            // Released even after a failure so frameProbe can take the next frame.
            analysing.set(false)
        }
    }

    override fun onDestroy() {
        // Removes a pending tick so it does not run after the activity is destroyed.
        mainHandler.removeCallbacks(tickRunnable)
        if (engineReady) directorViewModel.platformSurface.glFrameProbe = null
        detector.close()
        // Analysis already queued still runs; frameProbe stops submitting once isShutdown is true.
        aiExecutor.shutdown()
        super.onDestroy()
    }

    companion object {
        @JvmStatic
        fun onStitchResult(result: StitchResult, activity: VelreVelActivity) {
            // The sliders follow the scales set in onCreate; a rightDy of −0.02 gives offset
            // progress −10 + 50 = 40.
            activity.director.alpha = result.overlap
            activity.director.targetScore = result.rightDy
            activity.overlapBar.progress = (result.overlap * 200).roundToInt()
            activity.offsetBar.progress = (result.rightDy * 500 + 50).roundToInt()
            // With calibrating cleared, the tick loop moves the viewport again, starting from the
            // new layout.
            activity.calibrating = false
            activity.applyViewportToLayers()
            activity.minimap.invalidate()
            activity.statusText.text = activity.getString(R.string.velrevel_stitch_done, result.confidence, result.framesUsed)
        }

        @JvmStatic
        fun onProcessingError(activity: VelreVelActivity, error: Throwable) {
            activity.calibrating = false
            // Falls back to the exception's class name when it has no message.
            activity.statusText.text = activity.getString(R.string.velrevel_error, error.message ?: error.javaClass.simpleName)
        }

        @JvmStatic
        fun requestCameraPermissions(usbCamera: AndroidUsbCamera) {
            usbCamera.requestPermissionsForAttachedCameras()
        }
    }
}
