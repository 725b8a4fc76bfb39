/*
 * Composites several layer sources (cameras, USB and action cameras, video files, images, network
 * and remote streams) into one output frame on VideoCore's GL thread. Callers register a layer by
 * handle: its source, aspect and order are recorded under the object's monitor right away, and a
 * SurfaceTextureInfo is built later on the GL thread. That info is written into layerMap only if
 * the handle is still in layerOrder, so a removal in between destroys the orphan instead of
 * leaking it. Each onComposite pass walks layerOrder, latches each layer's texture, folds the
 * layer rotation into the texture matrix, and draws a center-cropped quad, a warp mesh or a
 * beauty-filtered copy into the target framebuffer. init must run before layers are added, because
 * both the canvas size and videoCore come from it.
 */
package com.pridevia.app.platform

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import androidx.lifecycle.LifecycleOwner
import com.solvinex.videorecorder.core.GLHelper
import com.solvinex.videorecorder.core.video.SurfaceTextureInfo
import com.solvinex.videorecorder.core.video.VideoCore
import com.solvinex.videorecorder.filter.DrawMulti
import com.solvinex.videorecorder.tools.GLESTools
import com.pridevia.app.beauty.BeautyConfig
import com.pridevia.app.beauty.BeautyManager
import com.pridevia.app.beauty.BeautyRenderBridge
import com.pridevia.app.beauty.BeautyVideoFilter
import com.pridevia.core.domain.entity.CompositingLayer
import com.pridevia.core.domain.entity.LayerRect
import com.pridevia.core.domain.entity.LoopMode
import com.pridevia.core.domain.entity.Rotation
import com.pridevia.core.domain.entity.VideoSource
import com.pridevia.core.platform.FrameListener
import com.pridevia.core.platform.PlatformSurface
import dagger.hilt.android.qualifiers.ApplicationContext
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.Consumer
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import timber.log.Timber

/**
 * Android implementation of [PlatformSurface] that composites layer sources
 * (cameras, video, images, network and remote streams) on the VideoCore GL thread.
 */
@Singleton
class AndroidPlatformSurface @Inject constructor(
    @ApplicationContext private val appContext: Context,
    val usbCamera: AndroidUsbCamera,
    val cameraInput: AndroidCameraInput,
    private val mediaPlayer: AndroidMediaPlayer,
    private val actionCamera: AndroidActionCamera
) : PlatformSurface, VideoCore.CompositeCallback, BeautyRenderBridge {

    /**
     * Set by init and cleared by release. Every GL-thread post goes through it, so while it is
     * null a layer add posts nothing: the handle stays in layerOrder with no layerMap entry and is
     * never drawn.
     */
    private var videoCore: VideoCore? = null
    /**
     * Set by attachOutputSink when it receives a SurfaceTexture. resize reallocates layer frame
     * buffers only while this is non-null.
     */
    var previewSurface: SurfaceTexture? = null
        private set
    var encoderSurface: Surface? = null
        private set
    /**
     * Holds a callback registered before the canvas size is known. init fires it once and clears
     * it, and a later onReady call before init replaces it.
     */
    private var readyCallback: PlatformSurface.ReadyCallback? = null
    /**
     * Output size in pixels. It is 0 until init and reset to 0 by release, and it is used to map
     * normalized LayerRect values to pixels.
     */
    private var canvasW: Int = 0
    private var canvasH: Int = 0
    /**
     * Notified at the end of every composite pass that had at least one active layer, with
     * System.nanoTime() and 0.
     */
    private var frameListener: FrameListener? = null

    /** Optional GL frame probe, invoked once per composited frame with (target FBO, canvas width, canvas height). */
    @Volatile
    var glFrameProbe: ((Int, Int, Int) -> Unit)? = null

    /**
     * Required for opening a Camera layer. If it is null when the GL setup runs, addLayer only
     * logs and the camera is not opened.
     */
    private var lifecycleOwner: LifecycleOwner? = null
    /** Owner saved by [rebindCamera] so [restoreCameraLifecycle] can switch back to it */
    private var savedLifecycleOwner: LifecycleOwner? = null

    /** Handle of the video layer currently driving the media player */
    var activeVideoHandle: String? = null
        private set

    /** Layer handle → SurfaceTextureInfo */
    private val layerMap = LinkedHashMap<String, SurfaceTextureInfo>()
    /** Layer render order (add order = render order) */
    private val layerOrder = mutableListOf<String>()

    /** Layer handle → RemoteSourceServer (for RemoteSource sources) */
    private val remoteReceivers = mutableMapOf<String, RemoteSourceServer>()

    /** Layer handle → VideoSource */
    private val handleToSource = mutableMapOf<String, VideoSource>()

    /** Layer handle → cached thumbnail of an inactive video layer */
    private val handleToVideoThumb = mutableMapOf<String, Bitmap>()

    /** Layer handle → VideoSource.Video (tracks current URI per layer for video list) */
    private val handleToVideoSource = mutableMapOf<String, VideoSource.Video>()

    /** Layer handle → Rotation (for 90°/270° dimension handling) */
    private val handleToRotation = mutableMapOf<String, Rotation>()

    /** Layer handle → Beauty filter */
    private val beautyFilterMap = mutableMapOf<String, BeautyVideoFilter>()

    /** Layer handle → warp mesh data */
    private val handleToWarpMesh = mutableMapOf<String, WarpMeshData>()

    /**
     * Grid mesh warp slot. When set via [setLayerWarpMesh], [drawWarpMesh]
     * renders the layer as an indexed triangle mesh (vs the default unit quad) with
     * per-vertex alpha. NDC mapping is applied per-frame via
     * [viewScaleX]/[viewScaleY]/[viewOffX]/[viewOffY] uniforms so the viewport
     * can change without re-uploading the mesh buffers.
     */
    class WarpMeshData(
        val vertices: FloatBuffer,
        val indices: ShortBuffer,
        val indexCount: Int
    ) {
        /** NDC x scale: ndcX = meshX * scaleX + offsetX */
        @Volatile var viewScaleX: Float = 2f
        // The defaults map mesh x from 0..1 to NDC -1..1: x=0 gives -1 and x=1 gives 1.
        @Volatile var viewOffX: Float = -1f
        /** NDC y scale: ndcY = meshY * scaleY + offsetY */
        @Volatile var viewScaleY: Float = -2f
        // The negative y scale flips the axis, so mesh y=0 maps to NDC 1 (top) and y=1 maps to -1
        // (bottom). Mesh coordinates therefore use a top-left origin, like the layer rects.
        @Volatile var viewOffY: Float = 1f
    }

    /**
     * Warp-mesh shader program: passes a per-vertex alpha attribute and applies
     * an NDC transform uniform. Compiled lazily on the GL thread.
     */
    private var warpProgram = 0
    /**
     * Attribute and uniform locations cached by ensureWarpProgram. They are meaningful only once
     * warpProgram is non-zero.
     */
    private var warpPosLoc = 0
    private var warpUvLoc = 0
    private var warpAlphaLoc = 0
    private var warpViewLoc = 0
    private var warpTexMatrixLoc = 0
    private var warpTexLoc = 0

    // uView = (scaleX, offX, scaleY, offY)
    private val WARP_VS = """
        attribute vec2 aPosition;
        attribute vec2 aTexCoord;
        attribute float aAlpha;
        uniform vec4 uView;
        uniform mat4 uTextureMatrix;
        varying vec2 vTexCoord;
        varying float vAlpha;
        void main() {
            gl_Position = vec4(aPosition.x * uView.x + uView.y,
                               aPosition.y * uView.z + uView.w, 0.0, 1.0);
            vTexCoord = (uTextureMatrix * vec4(aTexCoord, 0.0, 1.0)).xy;
            vAlpha = aAlpha;
        }
    """.trimIndent()

    /**
     * Samples the external OES texture that a SurfaceTexture fills and replaces the source alpha
     * with the interpolated per-vertex alpha. drawWarpMesh enables SRC_ALPHA blending, so that
     * alpha fades mesh edges into what is already in the target.
     */
    private val WARP_FS = """
        #extension GL_OES_EGL_image_external : require
        precision mediump float;
        varying vec2 vTexCoord;
        varying float vAlpha;
        uniform samplerExternalOES uTexture;
        void main() {
            vec4 c = texture2D(uTexture, vTexCoord);
            gl_FragColor = vec4(c.rgb, vAlpha);
        }
    """.trimIndent()

    /** Current beauty config (synced from BeautyManager) */
    private var currentBeautyConfig: BeautyConfig = BeautyConfig()

    /** Layer handle → source image/video aspect ratio (W/H) for center-crop scaling */
    private val handleToSourceAspect = LinkedHashMap<String, Float>()

    /** Layer handle → original texture coordinate FloatBuffer (for center-crop recalculation) */
    private val handleToBaseTexCoords = LinkedHashMap<String, FloatBuffer>()

    /** Layer handle → cached center-crop FloatBuffer (avoids per-frame allocation) */
    private val handleToCropTexCoords = LinkedHashMap<String, FloatBuffer>()

    private val centerCropBufferCache = HashMap<Long, FloatBuffer>()

    private val actionCameraFrameFlags = mutableMapOf<String, AtomicBoolean>()

    /** Lock for synchronizing removeLayer */
    private val removeLayerLock = Any()

    /** Cached transform matrices per layer — WeakHashMap ensures cleanup when info is GC'd.
     *  Synchronized for access from several threads. */
    private val transformMatrixCache: MutableMap<SurfaceTextureInfo, FloatArray> =
        java.util.Collections.synchronizedMap(java.util.WeakHashMap())

    /** Layers whose SurfaceTexture has received at least one real frame. */
    private val validFrameLayers: MutableSet<String> =
        java.util.Collections.synchronizedSet(HashSet())

    /** Last time (ms) a frame was consumed per action-camera handle. Used to detect
     *  when the frame listener went quiet so onComposite can consume frames itself. */
    private val actionCamLastConsumeMs = ConcurrentHashMap<String, Long>()

    private var drawMulti: DrawMulti? = null

    private var pongFb: Int = 0
    private var pongTex: Int = 0
    private var pongInitialized: Boolean = false


    // ===== Output ready =====

    override fun onReady(callback: PlatformSurface.ReadyCallback) {
        // If init has already set a size, the callback fires at once on the caller's thread;
        // otherwise it is parked until init.
        if (canvasW > 0 && canvasH > 0) {
            callback.onReady(canvasW, canvasH)
        } else {
            readyCallback = callback
        }
    }

    /**
     * Returns (0, 0) before init and after release.
     */
    override fun canvasSize(): Pair<Int, Int> = Pair(canvasW, canvasH)

    // ===== Output sinks =====

    override fun attachOutputSink(surface: Any?) {
        // Dispatches on the runtime type. A SurfaceTexture becomes the preview, a Surface becomes
        // the encoder input, null detaches the encoder, and any other type is only logged.
        when (surface) {
            is SurfaceTexture -> {
                // Preview: UI's SurfaceTexture where VideoCore renders frames
                previewSurface = surface
                // startPreview runs on VideoCore's GL handler with the canvas size current at that
                // moment. If videoCore is null nothing is posted and only the reference is kept.
                videoCore?.videoGLHandler?.post {
                    videoCore?.startPreview(surface, canvasW, canvasH)
                }
                Timber.d("attachOutputSink: SurfaceTexture (preview)")
            }
            is Surface -> {
                // Encoder: MediaCodec's input Surface
                encoderSurface = surface
                // Unlike the preview, the encoder surface is handed to VideoCore directly on the
                // calling thread.
                videoCore?.setExternalEncoderSurface(surface)
                Timber.d("attachOutputSink: Surface (encoder) passed to VideoCore")
            }
            null -> {
                // Detach the encoder surface (stop encoding)
                if (encoderSurface != null) {
                    encoderSurface = null
                    videoCore?.setExternalEncoderSurface(null)
                }
                Timber.d("attachOutputSink: null (encoder detached)")
            }
            else -> {
                Timber.w("attachOutputSink: unknown type ${surface.javaClass.name}")
            }
        }
    }

    // ===== Layer operations =====

    /**
     * Add an image layer from a pre-loaded Bitmap. GL resources are created on the
     * VideoCore GL thread, and the bitmap is recycled once it has been drawn.
     */
    fun addImageLayerBitmap(layer: CompositingLayer, bitmap: Bitmap): String {
        // An empty handle is replaced by a nanoTime-based one. The returned handle is the only way
        // the caller can address this layer later.
        val handle = layer.handle.ifEmpty { "layer_${System.nanoTime()}" }
        // Registration happens before the GL task is posted, so the write-back at the end of that
        // task finds the handle in layerOrder. Dropping the cached crop forces it to be rebuilt
        // from the new aspect; for example, a 1920x1080 bitmap stores 1.778.
        synchronized(this) {
            handleToSource[handle] = layer.source
            handleToSourceAspect[handle] = bitmap.width.toFloat() / bitmap.height
            handleToCropTexCoords.remove(handle)
            layerOrder.add(handle)
        }

        // Everything below runs on the GL thread, because the SurfaceTexture, frame buffer and
        // program belong to VideoCore's GL context.
        videoCore?.postToGlThread {
            val info = SurfaceTextureInfo()
            // The layer buffer covers the whole canvas rather than the layer rect. Placement
            // within the canvas is applied at draw time through the viewport.
            info.setSize(canvasW, canvasH)
            val fbArr = IntArray(1); val texArr = IntArray(1)
            GLHelper.createCamFrameBuff(fbArr, texArr, canvasW, canvasH)
            info.frameBuffer = fbArr[0]
            info.frameBufferTexture = texArr[0]
            // Image layers use createCamera2DProgram, while addLayer uses
            // createCamera2DOpaqueProgram for other sources. onComposite also enables alpha
            // blending only for Image sources.
            info.init(GLHelper.createCamera2DProgram())
            configureLayer(info, layer, handle)

            // The bitmap is drawn into the SurfaceTexture through a Surface canvas. updateTexImage
            // then latches it, so the texture already has content before the first composite pass.
            val st = info.surfaceTexture
            if (st != null) {
                st.setDefaultBufferSize(info.w, info.h)
                val surface = Surface(st)
                info.setSurface(surface)
                try {
                    val c = surface.lockCanvas(Rect(0, 0, info.w, info.h))
                    if (c != null) {
                        // The bitmap is stretched to the full buffer without regard to aspect.
                        // onComposite undoes the stretch using handleToSourceAspect: a 1000x500
                        // bitmap fills 1920x1080 here, but its stored aspect of 2.0 drives the
                        // crop.
                        val scaled = Bitmap.createScaledBitmap(bitmap, info.w, info.h, true)
                        c.drawBitmap(scaled, 0f, 0f, null)
                        // createScaledBitmap can return the same instance when the size already
                        // matches, so only a distinct copy is recycled.
                        if (scaled != bitmap) scaled.recycle()
                        surface.unlockCanvasAndPost(c)
                    }
                } catch (e: Exception) {
                    Timber.w(e, "addImageLayerBitmap: Canvas draw failed for $handle")
                }
                try {
                    st.updateTexImage()
                } catch (e: Exception) {
                    Timber.w(e, "addImageLayerBitmap: initial updateTexImage failed for $handle")
                }
            }
            // If the handle was removed while this task was queued, it is no longer in layerOrder
            // and the fresh resources are destroyed. A duplicate handle replaces the older info,
            // and the older info's GL objects are destroyed so they do not leak.
            synchronized(this) {
                if (layerOrder.contains(handle)) {
                    val old = layerMap.put(handle, info)
                    if (old != null && old !== info) {
                        Timber.w("addImageLayerBitmap: duplicate handle $handle, destroying old GL resources")
                        runCatching { old.destroy() }
                    }
                } else {
                    Timber.w("addImageLayerBitmap: handle $handle removed before GL setup, destroying orphan resources")
                    runCatching { info.destroy() }
                }
            }
            Timber.d("addImageLayerBitmap: GL resource created for $handle")
            // The caller's bitmap is consumed here, so it must not be used after
            // addImageLayerBitmap returns.
            runCatching { bitmap.recycle() }
        }
        return handle
    }

    /**
     * Registration happens synchronously on the caller. Image sources branch to a decoding thread,
     * and every other source gets its GL setup posted. The handle is returned before any GL info
     * exists, so getLayerInfo returns null until the posted task has run.
     */
    override fun addLayer(layer: CompositingLayer): String {
        Log.i("RemoteSource", "addLayer: source=${layer.source::class.simpleName} handle=${layer.handle}")
        val handle = layer.handle.ifEmpty { "layer_${System.nanoTime()}" }

        val core = videoCore

        synchronized(this) {
            handleToSource[handle] = layer.source
            // Cache source aspect ratio for center-crop scaling
            val aspectRatio = when (val src = layer.source) {
                is VideoSource.Camera -> src.resolution.width.toFloat() / src.resolution.height.toFloat()
                is VideoSource.UsbCamera -> src.resolution.width.toFloat() / src.resolution.height.toFloat()
                is VideoSource.ActionCamera -> src.resolution.width.toFloat() / src.resolution.height.toFloat()
                is VideoSource.Video -> 16f / 9f
                is VideoSource.NetworkStream -> 16f / 9f
                is VideoSource.RemoteSource -> 16f / 9f
                else -> null
            }
            if (aspectRatio != null) handleToSourceAspect[handle] = aspectRatio
            // Ordered here, before any decode or GL setup starts, so their write-back finds the handle.
            layerOrder.add(handle)
        }

        // An image returns before any GL post. With an empty URI the handle stays in layerOrder
        // and handleToSource but never gets a layerMap entry, so it is never drawn.
        if (layer.source is VideoSource.Image) {
            val image = layer.source as VideoSource.Image
            if (image.uri.isNotEmpty()) {
                handleImageLayer(handle, layer, image)
            } else {
                Timber.w("addLayer: Image layer $handle has empty URI, skipping")
            }
            return handle
        }

        core?.postToGlThread {
            // removeLayer clears both collections, so finding the handle in either one means no
            // removal has happened yet.
            val stillPresent = synchronized(this) {
                handleToSource.containsKey(handle) || layerOrder.contains(handle)
            }
            if (!stillPresent) {
                Timber.w("addLayer: handle $handle was removed before GL setup, aborting")
                return@postToGlThread
            }
            // A 1920x1080 fallback is used when the canvas has not been sized yet.
            val layerW = if (canvasW > 0) canvasW else 1920
            val layerH = if (canvasH > 0) canvasH else 1080

            val info = SurfaceTextureInfo()
            info.setSize(layerW, layerH)
            val fbArr = IntArray(1); val texArr = IntArray(1)
            GLHelper.createCamFrameBuff(fbArr, texArr, layerW, layerH)
            info.frameBuffer = fbArr[0]
            info.frameBufferTexture = texArr[0]
            info.init(GLHelper.createCamera2DOpaqueProgram())
            configureLayer(info, layer, handle)

            // The USB device is opened on a new thread via runBlocking so the GL thread is not
            // blocked. A null deviceId is passed as an empty string. On failure, the cleanup drops
            // the handle's map entries under the monitor so composite passes stop seeing it, then
            // destroys its GL objects back on the GL thread.
            if (layer.source is VideoSource.UsbCamera) {
                val camera = layer.source as VideoSource.UsbCamera
                val surfaceTexture = info.surfaceTexture
                if (surfaceTexture != null) {
                    surfaceTexture.setDefaultBufferSize(camera.resolution.width, camera.resolution.height)
                    Thread {
                        val result = runBlocking { usbCamera.openForHandle(handle, camera.deviceId ?: "", surfaceTexture, camera.resolution) }
                        if (result.isFailure) {
                            Timber.w("addLayer: openForHandle failed for $handle, removing layer")
                            core?.postToGlThread {
                                try {
                                    synchronized(this) {
                                        layerMap.remove(handle)
                                        layerOrder.remove(handle)
                                        handleToSource.remove(handle)
                                        handleToSourceAspect.remove(handle)
                                        handleToCropTexCoords.remove(handle)
                                        handleToBaseTexCoords.remove(handle)
                                        handleToRotation.remove(handle)
                                    }
                                    info.destroy()
                                } catch (e: Exception) {
                                    Timber.w(e, "addLayer: error cleaning up failed USB layer $handle")
                                }
                            }
                        }
                    }.start()
                }
                Timber.d("addLayer: USB camera connected for $handle")
            }

            // For action cameras, each frame-available event posts a latch to the GL thread,
            // caches the transform matrix and timestamps the consumption. onComposite reads that
            // timestamp to decide whether to latch frames itself.
            if (layer.source is VideoSource.ActionCamera) {
                val camera = layer.source as VideoSource.ActionCamera
                val surfaceTexture = info.surfaceTexture
                if (surfaceTexture != null) {
                    // Consume each new frame on the GL thread and remember its transform
                    surfaceTexture.setOnFrameAvailableListener { texture ->
                        core?.postToGlThread {
                            try {
                                info.updateTexImage()
                            } catch (e: Exception) {
                                // ignored
                            }
                            try {
                                val matrix = FloatArray(16)
                                texture.getTransformMatrix(matrix)
                                transformMatrixCache[info] = matrix
                            } catch (e: Exception) {
                                // ignored
                            }
                            onActionCamFrameConsumed(handle)
                        }
                    }
                    actionCamera.startPreview(surfaceTexture, null, camera.resolution)
                }
                Timber.d("addLayer: Action camera connecting for $handle (auto-discovery)")
            }

            // cameraInput is one shared instance, so each Camera layer added replaces the size
            // listener, and the most recent camera layer receives aspect updates. The buffer is
            // sized to the canvas; reported frame sizes then refine the stored aspect.
            if (layer.source is VideoSource.Camera) {
                val camera = layer.source as VideoSource.Camera
                val surfaceTexture = info.surfaceTexture
                val owner = lifecycleOwner
                if (owner != null && surfaceTexture != null) {
                    surfaceTexture.setDefaultBufferSize(canvasW, canvasH)
                    cameraInput.setOnFrameSizeChangedListener { width, height ->
                        updateSourceAspect(handle, width, height)
                    }
                    cameraInput.setLifecycleOwner(owner)
                    Timber.d("addLayer: Opening camera for $handle, resolution=${camera.resolution}")
                    cameraInput.openOnMainThread(surfaceTexture, camera.resolution)
                    Timber.d("addLayer: Camera open initiated for $handle")
                } else {
                    Timber.w("addLayer: Cannot open camera, LifecycleOwner not set for $handle")
                }
            }

            // The Surface created here is what setActiveVideo later hands to the media player. A
            // first-frame thumbnail is decoded regardless. Playback starts only if the layer is
            // visible and no other video is active, so only one video plays at a time.
            if (layer.source is VideoSource.Video) {
                val video = layer.source as VideoSource.Video
                synchronized(this) { handleToVideoSource[handle] = video }
                if (video.uri.isNotEmpty()) {
                    val surfaceTexture = info.surfaceTexture
                    if (surfaceTexture != null) {
                        surfaceTexture.setDefaultBufferSize(canvasW, canvasH)
                        info.setSurface(Surface(surfaceTexture))
                        showVideoThumbnail(handle, video.uri)
                        if (layer.visible && activeVideoHandle == null) {
                            setActiveVideo(handle)
                        }
                    }
                } else {
                    Timber.d("addLayer: Video layer $handle has empty URI, skipping")
                }
            }

            // Network streams share the single mediaPlayer with video layers, so setSurface here
            // redirects the player's output to this layer. play blocks, so it runs on its own
            // thread.
            if (layer.source is VideoSource.NetworkStream) {
                val stream = layer.source as VideoSource.NetworkStream
                if (stream.url.isNotEmpty()) {
                    val surfaceTexture = info.surfaceTexture
                    if (surfaceTexture != null) {
                        mediaPlayer.setSurface(surfaceTexture)
                        mediaPlayer.setOnVideoSizeChangedListener { width, height ->
                            updateSourceAspect(handle, width, height)
                        }
                        Thread {
                            runBlocking { mediaPlayer.play(stream.url) }
                            Timber.d("addLayer: Network stream started for $handle")
                        }.start()
                    }
                } else {
                    Timber.d("addLayer: Network stream layer $handle has empty URL, skipping player start")
                }
            }

            // The remote server decodes into a fixed 1280x720 buffer: on connect it is handed the
            // Surface built on this layer's SurfaceTexture. Rotation requests map 90, 180 and 270
            // to the matching Rotation, and any other value maps to R0. The server is stored so
            // removeLayer and release can stop it.
            if (layer.source is VideoSource.RemoteSource) {
                val remote = layer.source as VideoSource.RemoteSource
                val surfaceTexture = info.surfaceTexture
                Log.i("RemoteSource", "addLayer: RemoteSource branch, surfaceTexture=$surfaceTexture")
                if (surfaceTexture != null) {
                    surfaceTexture.setDefaultBufferSize(1280, 720)
                    val outputSurface = Surface(surfaceTexture)
                    val server = RemoteSourceServer(appContext)
                    server.onSourceConnected = { _, _, _ -> outputSurface }
                    server.onSourceDisconnected = {}
                    server.onRotationRequested = { _, degrees ->
                        val rotation = when (degrees) { 90 -> Rotation.R90; 180 -> Rotation.R180; 270 -> Rotation.R270; else -> Rotation.R0 }
                        core?.postToGlThread {
                            // The layer is looked up at request time because the info may not be
                            // written back yet. A request that arrives before the write-back is
                            // dropped.
                            val layerInfo = synchronized(this) { layerMap[handle] }
                            if (layerInfo != null) {
                                updateRotation(layerInfo, rotation)
                                synchronized(this) { handleToRotation[handle] = rotation }
                            }
                        }
                    }
                    server.start(remote.serverPort)
                    synchronized(this) { remoteReceivers[handle] = server }
                    Log.i("RemoteSource", "Server started for $handle on port ${remote.serverPort}")
                } else {
                    Log.e("RemoteSource", "surfaceTexture is NULL, cannot start server!")
                }
            }

            // Write-back happens only if the handle is still ordered and has no info yet. Unlike
            // the image path, an existing entry is kept and this new info is destroyed.
            synchronized(this) {
                if (layerOrder.contains(handle) && !layerMap.containsKey(handle)) {
                    layerMap[handle] = info
                } else {
                    Timber.w("addLayer: handle $handle no longer valid at write-back, destroying orphan resources")
                    runCatching { info.destroy() }
                }
            }
            Timber.d("addLayer: GL resource created for $handle")
        }

        Timber.d("addLayer: $handle (${layer.source::class.simpleName})")
        return handle
    }

    /**
     * Decoding runs on a new thread: the content URI is read and decoded, and the real bitmap
     * aspect replaces any cached crop. The bitmap is then scaled to the canvas, and GL setup is
     * posted the same way as in addImageLayerBitmap. If decoding returns null, the handle stays
     * registered but is never drawn.
     */
    private fun handleImageLayer(handle: String, layer: CompositingLayer, image: VideoSource.Image) {
        Thread {
            try {
                val uri = Uri.parse(image.uri)
                val stream = appContext.contentResolver.openInputStream(uri)
                val bitmap = BitmapFactory.decodeStream(stream)
                stream?.close()
                if (bitmap == null) {
                    Timber.w("handleImageLayer: Failed to decode bitmap for $handle")
                    return@Thread
                }
                synchronized(this) {
                    handleToSourceAspect[handle] = bitmap.width.toFloat() / bitmap.height
                    handleToCropTexCoords.remove(handle)
                }
                // createScaledBitmap rejects a zero size, so with an unsized canvas this throws.
                // The outer catch only logs, and the layer gets no GL info.
                val scaledBitmap = Bitmap.createScaledBitmap(bitmap, canvasW, canvasH, true)
                if (bitmap != scaledBitmap) bitmap.recycle()
                videoCore?.postToGlThread {
                    val info = SurfaceTextureInfo()
                    info.setSize(canvasW, canvasH)
                    val fbArr = IntArray(1); val texArr = IntArray(1)
                    GLHelper.createCamFrameBuff(fbArr, texArr, canvasW, canvasH)
                    info.frameBuffer = fbArr[0]
                    info.frameBufferTexture = texArr[0]
                    info.init(GLHelper.createCamera2DProgram())
                    configureLayer(info, layer, handle)

                    val st = info.surfaceTexture
                    if (st != null) {
                        st.setDefaultBufferSize(info.w, info.h)
                        val surface = Surface(st)
                        info.setSurface(surface)
                        try {
                            val c = surface.lockCanvas(Rect(0, 0, info.w, info.h))
                            if (c != null) {
                                c.drawBitmap(scaledBitmap, 0f, 0f, null)
                                surface.unlockCanvasAndPost(c)
                                Timber.d("handleImageLayer: Bitmap drawn on Canvas for $handle")
                            }
                        } catch (e: Exception) {
                            Timber.e(e, "handleImageLayer: Canvas draw failed for $handle")
                        }
                        try {
                            st.updateTexImage()
                        } catch (e: Exception) {
                            Timber.w(e, "handleImageLayer: initial updateTexImage failed for $handle")
                        }
                    }
                    synchronized(this) {
                        if (layerOrder.contains(handle)) {
                            val old = layerMap.put(handle, info)
                            if (old != null && old !== info) {
                                runCatching { old.destroy() }
                            }
                        } else {
                            Timber.w("handleImageLayer: handle $handle removed during decode, destroying orphan resources")
                            runCatching { info.destroy() }
                        }
                    }
                    Timber.d("handleImageLayer: GL resource created for $handle")
                    // The scaled copy is owned by this task and is recycled once it has been
                    // drawn.
                    scaledBitmap.recycle()
                }
            } catch (e: Exception) {
                Timber.e(e, "handleImageLayer: Failed for $handle")
            }
        }.start()
    }

    /**
     * Installs the default texture coordinates and remembers them as the layer's base, maps the
     * rect, and records the rotation that onComposite folds into the texture matrix. It runs on
     * the GL thread before the write-back.
     */
    private fun configureLayer(info: SurfaceTextureInfo, layer: CompositingLayer, handle: String) {
        val baseCoords = SurfaceTextureInfo.getFloatBuffer2()
        info.setTextureVerticesBuffer(baseCoords)
        synchronized(this) {
            handleToBaseTexCoords[handle] = baseCoords
        }
        applyRect(info, layer.rect)
        if (layer.rotation != Rotation.R0) {
            updateRotation(info, layer.rotation)
        }
        synchronized(this) {
            handleToRotation[handle] = layer.rotation
        }
        info.setVisibility(layer.visible)
    }

    /**
     * Does nothing until the layer has GL info. The rect, rotation and visibility are reapplied,
     * and the crop and transform caches are invalidated. For video sources, showing a layer makes
     * it the active video (the previous one is stopped); hiding the active video stops it and
     * refreshes its thumbnail.
     */
    override fun updateLayer(handle: String, layer: CompositingLayer) {
        val info = synchronized(this) { layerMap[handle] } ?: return
        applyRect(info, layer.rect)
        updateRotation(info, layer.rotation)
        synchronized(this) {
            handleToRotation[handle] = layer.rotation
            handleToCropTexCoords.remove(handle) // invalidate cached crop on layer update
            transformMatrixCache.remove(info) // invalidate transform cache on layer update
            handleToSource[handle] = layer.source
            val src = layer.source
            if (src is VideoSource.Video) {
                handleToVideoSource[handle] = src
            }
        }
        info.setVisibility(layer.visible)

        // Start video playback when visible, stop it when hidden
        val src = layer.source
        if (src is VideoSource.Video) {
            if (layer.visible && activeVideoHandle != handle) {
                setActiveVideo(handle)
            } else if (!layer.visible && activeVideoHandle == handle) {
                stopVideoInternal(handle)
                showVideoThumbnail(handle, src.uri)
            }
        }
    }

    override fun updateRect(handle: String, rect: LayerRect) {
        val info = synchronized(this) { layerMap[handle] } ?: return
        applyRect(info, rect)
        synchronized(this) { handleToCropTexCoords.remove(handle) } // invalidate cached crop on rect change
    }

    /**
     * Converts the normalized rect to pixels; the third and fourth values are absolute right and
     * bottom edges. For example, on a 1920x1080 canvas, x 0.5, y 0.25, width 0.5, height 0.5 gives
     * Rect(960, 270, 1920, 810).
     */
    private fun applyRect(info: SurfaceTextureInfo, rect: LayerRect) {
        val x = (rect.x * canvasW).toInt()
        val y = (rect.y * canvasH).toInt()
        val w = ((rect.x + rect.width) * canvasW).toInt()
        val h = ((rect.y + rect.height) * canvasH).toInt()
        info.setRect(Rect(x, y, w, h))
    }

    private fun applyCenterCropToLayer(info: SurfaceTextureInfo, handle: String) {
        val containerAspect: Float
        synchronized(this) {
            val rectF = info.rectF
            containerAspect = (rectF.width() * canvasW).coerceAtLeast(1f) /
                (rectF.height() * canvasH).coerceAtLeast(1f)
            val cached = handleToCropTexCoords[handle]
            if (cached != null) {
                info.setTextureVerticesBuffer(cached)
                return
            }
        }

        // Maps a point given in transformed texture space back through the inverse texture matrix
        fun transformBack(inverse: FloatArray, x: Float, y: Float): FloatArray {
            val point = floatArrayOf(x, y, 0f, 1f)
            val out = FloatArray(4)
            Matrix.multiplyMV(out, 0, inverse, 0, point, 0)
            return floatArrayOf(out[0], out[1])
        }

        val ratio = (getSourceAspect(handle) ?: containerAspect) / containerAspect
        // Four crop corners as (x, y) pairs
        val corners = when {
            ratio > 1f -> {
                val inset = (1f - 1f / ratio) * 0.5f
                floatArrayOf(inset, 1f, 1f - inset, 0f, 1f - inset, 0f, inset, 1f)
            }
            ratio < 1f -> {
                val inset = (1f - ratio) * 0.5f
                floatArrayOf(0f, 1f - inset, 0f, inset, 1f, inset, 1f, 1f - inset)
            }
            else -> floatArrayOf(0f, 1f, 0f, 0f, 1f, 0f, 1f, 1f)
        }
        if (ratio == 1f) {
            synchronized(this) {
                val base = handleToBaseTexCoords[handle]
                if (base != null) {
                    info.setTextureVerticesBuffer(base)
                    handleToCropTexCoords[handle] = base
                }
            }
            return
        }
        val texMatrix = FloatArray(16)
        info.surfaceTexture?.getTransformMatrix(texMatrix)
        val inverse = FloatArray(16)
        if (!Matrix.invertM(inverse, 0, texMatrix, 0)) {
            Timber.w("applyCenterCropToLayer: matrix not invertible for $handle, skipping crop")
            return
        }
        val p0 = transformBack(inverse, corners[0], corners[1])
        val p1 = transformBack(inverse, corners[2], corners[3])
        val p2 = transformBack(inverse, corners[4], corners[5])
        val p3 = transformBack(inverse, corners[6], corners[7])
        val coords = floatArrayOf(p0[0], p0[1], p1[0], p1[1], p2[0], p2[1], p3[0], p3[1])
        val buffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer()
        buffer.put(coords)
        buffer.position(0)
        synchronized(this) {
            handleToCropTexCoords[handle] = buffer
        }
        info.setTextureVerticesBuffer(buffer)
    }

    /**
     * Removals are serialized on their own lock, so two removals never interleave their teardown.
     * The caller is blocked while a camera closes and for up to 500 ms while GL objects are
     * destroyed.
     */
    override fun removeLayer(handle: String) {
        synchronized(removeLayerLock) {
            internalRemoveLayer(handle)
        }
    }

    private fun internalRemoveLayer(handle: String) {
        val core = videoCore

        // Capture and remove all per-layer state in one locked block
        var destroyInfo: SurfaceTextureInfo? = null
        var capturedSource: VideoSource? = null
        var wasActiveVideo: Boolean
        // All per-layer state is removed in one monitor block, so a composite pass sees either the
        // whole layer or none of it.
        synchronized(this) {
            layerOrder.remove(handle)
            destroyInfo = layerMap.remove(handle)
            handleToSourceAspect.remove(handle)
            handleToBaseTexCoords.remove(handle)
            handleToCropTexCoords.remove(handle)
            handleToRotation.remove(handle)
            capturedSource = handleToSource.remove(handle)
            actionCameraFrameFlags.remove(handle)
            validFrameLayers.remove(handle)
            handleToVideoThumb.remove(handle)
            handleToVideoSource.remove(handle)
            handleToWarpMesh.remove(handle)
            wasActiveVideo = activeVideoHandle == handle
            if (wasActiveVideo) activeVideoHandle = null
        }
        val removedSource = capturedSource

        // Remove beauty filter (destroyed on GL thread)
        val removedBeauty = synchronized(this) { beautyFilterMap.remove(handle) }
        if (removedBeauty != null && core != null) {
            core.postToGlThread { runCatching { removedBeauty.onDestroy() } }
        }

        // Stop active video playback if removing the active video layer
        if (wasActiveVideo) {
            Thread {
                runBlocking { mediaPlayer.stopVideoAsync() }
            }.start()
        }

        if (removedSource is VideoSource.ActionCamera) {
            Thread {
                try {
                    actionCamera.stopPreview()
                } catch (e: Exception) {
                    Timber.w(e, "removeLayer: Error stopping action camera preview for $handle")
                }
            }.start()
        }
        if (removedSource is VideoSource.Camera) {
            // Close synchronously so the camera is fully released before another Camera layer opens it
            try {
                Timber.d("removeLayer: Closing camera for $handle...")
                runBlocking { cameraInput.close() }
                Timber.d("removeLayer: Camera closed for $handle (synchronous)")
            } catch (e: Exception) {
                Timber.w(e, "removeLayer: Error closing camera for $handle")
            }
        }

        // Destroy GL resources on the VideoCore GL thread, waiting up to 500 ms
        destroyInfo?.let { info ->
            if (core != null) {
                // The latch lets removeLayer return after the destroy in the usual case. If the GL
                // thread does not run the task within 500 ms, or the wait is interrupted, removal
                // continues and the destroy still runs later.
                val latch = CountDownLatch(1)
                core.postToGlThread {
                    try {
                        info.destroy()
                    } catch (e: Exception) {
                        Timber.w(e, "removeLayer: Error destroying GL resources for $handle")
                    } finally {
                        latch.countDown()
                    }
                }
                try { latch.await(500, TimeUnit.MILLISECONDS) }
                catch (e: InterruptedException) { /* proceed without waiting */ }
            }
        }

        // Source-specific cleanup runs on a separate thread
        if (removedSource != null && removedSource !is VideoSource.Camera) {
            val capturedHandle = handle
            val capturedSrcForCleanup = removedSource
            val capturedWasActive = wasActiveVideo
            Thread {
                try {
                    runBlocking<Unit> {
                        when (capturedSrcForCleanup) {
                            is VideoSource.UsbCamera -> usbCamera.closeForHandle(capturedHandle)
                            is VideoSource.NetworkStream -> if (!capturedWasActive) mediaPlayer.stopVideoAsync()
                            is VideoSource.RemoteSource -> {
                                val server = synchronized(this@AndroidPlatformSurface) {
                                    remoteReceivers.remove(capturedHandle)
                                }
                                server?.stop()
                            }
                            else -> Unit
                        }
                    }
                } catch (e: Exception) {
                    Timber.w(e, "removeLayer: Error cleaning up platform resources for $capturedHandle")
                }
            }.start()
        }

        Timber.d("removeLayer: $handle")
    }

    /** Redraws a layer's Surface with [bitmap]; the bitmap is recycled afterwards. */
    fun setLayerBitmap(handle: String, bitmap: Bitmap) {
        val core = videoCore ?: return
        core.postToGlThread {
            try {
                val info = synchronized(this) { layerMap[handle] } ?: return@postToGlThread
                val surface = info.surface
                if (surface != null && surface.isValid) {
                    var canvas: Canvas? = null
                    try {
                        canvas = surface.lockCanvas(Rect(0, 0, info.w, info.h))
                        if (canvas != null) {
                            val scaled = Bitmap.createScaledBitmap(bitmap, info.w, info.h, true)
                            canvas.drawBitmap(scaled, 0f, 0f, null)
                            if (scaled != bitmap) scaled.recycle()
                        }
                    } catch (e: Exception) {
                        Timber.w(e, "setLayerBitmap: Canvas draw failed for $handle")
                    } finally {
                        // Unlocking in finally keeps the Surface from staying locked if a draw
                        // throws, since a locked Surface refuses the next lockCanvas.
                        canvas?.let { runCatching { surface.unlockCanvasAndPost(it) } }
                    }
                }
            } finally {
                bitmap.recycle()
            }
        }
    }

    /**
     * Decodes the same way handleImageLayer does, but redraws into the layer's existing Surface
     * instead of creating GL resources. With an unsized canvas the bitmap is drawn unscaled. The
     * new aspect is stored first, so the next pass crops for the new image.
     */
    fun replaceImage(handle: String, uri: String) {
        if (uri.isEmpty()) return
        Thread {
            try {
                val parsed = Uri.parse(uri)
                val stream = appContext.contentResolver.openInputStream(parsed)
                val bitmap = BitmapFactory.decodeStream(stream)
                stream?.close()
                if (bitmap == null) {
                    Timber.w("replaceImage: Failed to decode bitmap for $handle ($uri)")
                    return@Thread
                }
                synchronized(this) {
                    handleToSourceAspect[handle] = bitmap.width.toFloat() / bitmap.height
                    handleToCropTexCoords.remove(handle)
                }
                val w = canvasW
                val h = canvasH
                val scaledBitmap: Bitmap = if (w > 0 && h > 0) {
                    Bitmap.createScaledBitmap(bitmap, w, h, true)
                } else {
                    bitmap
                }
                if (bitmap != scaledBitmap) bitmap.recycle()
                videoCore?.postToGlThread {
                    val info = synchronized(this) { layerMap[handle] } ?: return@postToGlThread
                    val surface = info.surface
                    val st = info.surfaceTexture
                    if (surface != null && surface.isValid && st != null) {
                        try {
                            // Resets the buffer size to the layer size before locking, so the
                            // canvas matches the Rect passed to lockCanvas.
                            st.setDefaultBufferSize(info.w, info.h)
                            val c = surface.lockCanvas(Rect(0, 0, info.w, info.h))
                            if (c != null) {
                                c.drawBitmap(scaledBitmap, 0f, 0f, null)
                                surface.unlockCanvasAndPost(c)
                            }
                            try {
                                st.updateTexImage()
                            } catch (e: Exception) {
                                Timber.w(e, "replaceImage: updateTexImage failed for $handle")
                            }
                            // Drops the cached matrix so none from the previous content remains.
                            synchronized(this) { transformMatrixCache.remove(info) }
                        } catch (e: Exception) {
                            Timber.e(e, "replaceImage: redraw failed for $handle")
                        }
                    }
                    scaledBitmap.recycle()
                }
            } catch (e: Exception) {
                Timber.e(e, "replaceImage: Failed for $handle")
            }
        }.start()
    }

    /**
     * True when at least one ordered layer has GL info and is both visible and initialised.
     */
    fun hasActiveLayers(): Boolean = getActiveLayerInfos().isNotEmpty()

    /**
     * Does nothing until the layer has GL info. Texture coordinates are reset and the new rotation
     * is stored for onComposite to apply.
     */
    override fun rotate(handle: String, rotation: Rotation) {
        val info = synchronized(this) { layerMap[handle] } ?: return
        updateRotation(info, rotation)
        synchronized(this) { handleToRotation[handle] = rotation }
    }

    /**
     * Resets the layer's texture coordinates. The rotation itself is applied in
     * [onComposite] through the texture matrix, from handleToRotation, which the callers set.
     */
    private fun updateRotation(info: SurfaceTextureInfo, @Suppress("UNUSED_PARAMETER") rotation: Rotation) {
        info.setTextureVerticesBuffer(SurfaceTextureInfo.getFloatBuffer2())
    }

    private fun createStandardTexCoordBuffer(): FloatBuffer {
        val buffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer()
        buffer.put(floatArrayOf(0f, 0f, 0f, 1f, 1f, 1f, 1f, 0f))
        buffer.position(0)
        return buffer
    }

    // ===== Warp mesh =====

    fun setLayerWarpMesh(handle: String, vertices: FloatBuffer, indices: ShortBuffer, indexCount: Int) {
        synchronized(this) {
            handleToWarpMesh[handle] = WarpMeshData(vertices, indices, indexCount)
        }
        Timber.d("setLayerWarpMesh: installed for $handle ($indexCount indices)")
    }

    /**
     * Does nothing without an installed mesh. The fields are volatile, so the GL thread reads the
     * new values without taking the monitor.
     */
    fun setLayerWarpView(handle: String, scaleX: Float, offX: Float, scaleY: Float, offY: Float) {
        val data = synchronized(this) { handleToWarpMesh[handle] } ?: return
        data.viewScaleX = scaleX
        data.viewOffX = offX
        data.viewScaleY = scaleY
        data.viewOffY = offY
    }

    fun clearLayerWarpMesh(handle: String) {
        synchronized(this) { handleToWarpMesh.remove(handle) }
    }

    /**
     * Compiles the warp program once, lazily, on the GL thread. On a compile failure warpProgram
     * stays 0, so the next call tries again.
     */
    private fun ensureWarpProgram() {
        if (warpProgram != 0) return
        val program = GLESTools.createProgram(WARP_VS, WARP_FS)
        if (program == 0) {
            Timber.e("ensureWarpProgram: compile failed")
            return
        }
        warpProgram = program
        warpPosLoc = GLES20.glGetAttribLocation(program, "aPosition")
        warpUvLoc = GLES20.glGetAttribLocation(program, "aTexCoord")
        warpAlphaLoc = GLES20.glGetAttribLocation(program, "aAlpha")
        warpViewLoc = GLES20.glGetUniformLocation(program, "uView")
        warpTexMatrixLoc = GLES20.glGetUniformLocation(program, "uTextureMatrix")
        warpTexLoc = GLES20.glGetUniformLocation(program, "uTexture")
        Timber.d("ensureWarpProgram: ok program=$program")
    }

    /**
     * Draws into the target framebuffer with alpha blending. Placement comes from the mesh
     * positions and uView, not the layer rect. The attribute arrays are disabled in finally so
     * they are not left enabled if a draw call throws.
     */
    private fun drawWarpMesh(info: SurfaceTextureInfo, data: WarpMeshData, texMatrix: FloatArray, targetFb: Int) {
        ensureWarpProgram()
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetFb)
        GLES20.glUseProgram(warpProgram)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, info.id)
        GLES20.glUniform1i(warpTexLoc, 0)
        GLES20.glUniformMatrix4fv(warpTexMatrixLoc, 1, false, texMatrix, 0)
        GLES20.glUniform4f(warpViewLoc, data.viewScaleX, data.viewOffX, data.viewScaleY, data.viewOffY)
        GLES20.glEnableVertexAttribArray(warpPosLoc)
        GLES20.glEnableVertexAttribArray(warpUvLoc)
        GLES20.glEnableVertexAttribArray(warpAlphaLoc)
        try {
            // Interleaved vertex layout: x, y, u, v, alpha (20-byte stride)
            data.vertices.position(0)
            GLES20.glVertexAttribPointer(warpPosLoc, 2, GLES20.GL_FLOAT, false, 20, data.vertices)
            data.vertices.position(2)
            GLES20.glVertexAttribPointer(warpUvLoc, 2, GLES20.GL_FLOAT, false, 20, data.vertices)
            data.vertices.position(4)
            GLES20.glVertexAttribPointer(warpAlphaLoc, 1, GLES20.GL_FLOAT, false, 20, data.vertices)
            // The viewport covers the whole canvas because uView maps mesh coordinates onto the
            // full canvas.
            GLES20.glViewport(0, 0, canvasW, canvasH)
            data.indices.position(0)
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, data.indexCount, GLES20.GL_UNSIGNED_SHORT, data.indices)
        } finally {
            GLES20.glDisableVertexAttribArray(warpPosLoc)
            GLES20.glDisableVertexAttribArray(warpUvLoc)
            GLES20.glDisableVertexAttribArray(warpAlphaLoc)
        }
    }

    // ===== Beauty =====

    override fun onBeautyConfigChanged(config: BeautyConfig) {
        currentBeautyConfig = config
        videoCore?.postToGlThread {
            val smooth = config.smooth / 100f
            val whiten = config.whiten / 100f
            val redden = config.redden / 100f
            val sharpen = config.sharpen / 100f
            synchronized(this) {
                for (filter in beautyFilterMap.values) {
                    filter.updateIntensity(smooth, whiten, redden, sharpen)
                }
            }
        }
    }

    /**
     * Filters are created on first use during a composite pass, initialised at the canvas size,
     * and cached per handle until removeLayer or release destroys them.
     */
    private fun getOrCreateBeautyFilter(handle: String): BeautyVideoFilter {
        synchronized(this) {
            beautyFilterMap[handle]?.let { return it }
        }
        val config = currentBeautyConfig
        val filter = BeautyVideoFilter(
            config.smooth / 100f,
            config.whiten / 100f,
            config.redden / 100f,
            config.sharpen / 100f
        )
        filter.onInit(canvasW, canvasH)
        synchronized(this) {
            beautyFilterMap[handle] = filter
        }
        return filter
    }

    /**
     * Beauty applies only when BeautyManager accepts the layer's source and the current config is
     * effective. A handle with no recorded source never gets it.
     */
    private fun shouldApplyBeauty(handle: String): Boolean {
        val source = synchronized(this) { handleToSource[handle] } ?: return false
        return BeautyManager.applyToLayer(source) && currentBeautyConfig.effective()
    }

    // ===== Lifecycle =====

    override fun release() {
        val core = videoCore
        val receivers = synchronized(this) { remoteReceivers.toMap() }
        for ((key, server) in receivers) {
            runCatching { server.stop() }.exceptionOrNull()?.let {
                Timber.w(it, "release: error stopping remote source server for $key")
            }
        }

        val beauty: Map<String, BeautyVideoFilter>
        synchronized(this) {
            beauty = beautyFilterMap.toMap()
            beautyFilterMap.clear()
        }
        for ((_, filter) in beauty) {
            core?.postToGlThread { runCatching { filter.onDestroy() } }
        }

        synchronized(this) {
            // GL resources must be destroyed on the VideoCore GL thread
            for (layerInfo in layerMap.values) {
                // GL objects must be destroyed on the GL thread, so each layer's destroy is posted
                // to VideoCore's GL handler. If videoCore is null nothing is posted, and the maps
                // are cleared anyway.
                core?.videoGLHandler?.post { layerInfo.destroy() }
            }
            layerMap.clear()
            layerOrder.clear()
            handleToSource.clear()
            handleToRotation.clear()
            handleToVideoThumb.clear()
            handleToVideoSource.clear()
            activeVideoHandle = null
        }
        transformMatrixCache.clear()

        if (pongInitialized && core != null) {
            core.postToGlThread {
                GLES20.glDeleteFramebuffers(1, intArrayOf(pongFb), 0)
                GLES20.glDeleteTextures(1, intArrayOf(pongTex), 0)
            }
        }
        pongFb = 0; pongTex = 0; pongInitialized = false

        this.videoCore = null
        canvasW = 0; canvasH = 0
        previewSurface = null
        encoderSurface = null
        readyCallback = null
        frameListener = null
        drawMulti = null

        Timber.d("AndroidPlatformSurface released")
    }

    // ===== CompositeCallback =====

    override fun onComposite(screenTexture: Int, timestamp: Int) {
        val allLayers = getActiveLayerInfos()
        if (allLayers.isEmpty()) return

        // Reverse map for source type detection during draw
        val layerToHandle = mutableMapOf<SurfaceTextureInfo, String>()
        synchronized(this) {
            for ((handle, info) in layerMap) layerToHandle[info] = handle
        }

        // Quad vertex buffer, refilled per layer with that layer's scale params
        val reusableBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer()

        for (layerInfo in allLayers) {
            // The flags can change after the snapshot was taken, because updateLayer and
            // removeLayer run on other threads.
            if (!layerInfo.isVisibility || !layerInfo.isInit) {
                if (!layerInfo.isInit) {
                    val h = layerToHandle[layerInfo]
                    if (h != null && synchronized(this) { handleToSource[h] } is VideoSource.Camera) {
                        Timber.d("onComposite: Camera layer $h not yet initialized, skipping")
                    }
                }
                continue
            }

            val handle = layerToHandle[layerInfo]
            val source = if (handle != null) synchronized(this) { handleToSource[handle] } else null

            // Image layers may carry transparency; other sources are drawn opaque
            if (source is VideoSource.Image) {
                GLES20.glEnable(GLES20.GL_BLEND)
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            } else {
                GLES20.glDisable(GLES20.GL_BLEND)
            }

            // Action cameras consume frames in their frame listener; consume them here
            // instead when the listener has been quiet longer than the staleness window.
            val frameAvailable = if (source is VideoSource.ActionCamera) {
                if (handle != null) {
                    val lastConsume = actionCamLastConsumeMs[handle]
                    // Within the 400 ms window, the listener owns latching, and a layer is drawn
                    // only after it has consumed at least one frame. Past the window, this pass
                    // latches the frame itself and always draws.
                    if (lastConsume != null && System.currentTimeMillis() - lastConsume <= ACTION_CAM_CONSUME_STALE_MS) {
                        hasValidFrame(layerInfo, handle)
                    } else {
                        if (layerInfo.updateTexImage()) {
                            onActionCamFrameConsumed(handle)
                            // The log fires only when no consume was ever recorded or the gap
                            // exceeded 5 s, so brief stalls are not logged.
                            if (lastConsume == null || System.currentTimeMillis() - lastConsume > 5000L) {
                                Timber.d("onComposite: action-cam fallback consuming frames for $handle (listener inactive?)")
                            }
                        }
                        true
                    }
                } else {
                    true
                }
            } else {
                // For every other source, the return value decides drawing. It is false only when
                // latching throws; a pass without a new frame draws the last one again.
                layerInfo.updateTexImage()
            }
            if (!frameAvailable) continue

            // rectF is treated as canvas fractions with a top-left origin. For example, on
            // 1920x1080 with left 0.5, top 0.25, right 1, bottom 0.75: px 960, py 1080×0.25 = 270,
            // vw 960, vh 540.
            val rectF = layerInfo.rectF
            val px = (canvasW * rectF.left).toInt()
            val py = (canvasH * (1f - rectF.bottom)).toInt() // Android top-left origin → GL bottom-left origin
            val vw = ((rectF.right - rectF.left) * canvasW).toInt()
            val vh = ((rectF.bottom - rectF.top) * canvasH).toInt()
            // A layer with zero width or height after rounding is skipped.
            if (vw <= 0 || vh <= 0) continue

            val sourceAspect = handle?.let { getSourceAspect(it) }
            val containerAspect = vw.toFloat() / vh

            // Marks that the layer has shown a frame; the action-camera branch reads this flag.
            if (frameAvailable && handle != null) markFrameValid(handle)

            val matrix: FloatArray
            if (frameAvailable) {
                matrix = FloatArray(16)
                layerInfo.surfaceTexture.getTransformMatrix(matrix)
                transformMatrixCache[layerInfo] = matrix
            } else {
                matrix = transformMatrixCache[layerInfo] ?: FloatArray(16).also {
                    layerInfo.surfaceTexture.getTransformMatrix(it)
                    transformMatrixCache[layerInfo] = it
                }
            }

            // A texture matrix with off-diagonal terms swaps the source axes
            val isSwapped = Math.abs(matrix[1]) > 0.01f || Math.abs(matrix[4]) > 0.01f
            // Rotation 90°/270° also changes the effective aspect ratio
            val rotation = handle?.let { synchronized(this) { handleToRotation[it] } }
            val isRotated90or270 = (rotation == Rotation.R90 || rotation == Rotation.R270)
            val effectiveAspect = if (sourceAspect != null) {
                // Each condition inverts the aspect once, so both together cancel out. For example,
                // a 16:9 source (1.778) shown at 90° is treated as 0.5625.
                if (isSwapped != isRotated90or270) 1f / sourceAspect else sourceAspect
            } else containerAspect

            // Apply the layer rotation to the texture matrix, translated so the
            // rotated texture coordinates stay inside the unit square.
            val adjustedMatrix = if (rotation != null && rotation != Rotation.R0) {
                val angle = when (rotation) {
                    Rotation.R90 -> 90f
                    Rotation.R180 -> 180f
                    Rotation.R270 -> 270f
                    else -> 0f
                }
                val rotMat = FloatArray(16)
                Matrix.setIdentityM(rotMat, 0)
                Matrix.rotateM(rotMat, 0, angle, 0f, 0f, 1f)
                val translateMat = FloatArray(16)
                Matrix.setIdentityM(translateMat, 0)
                when (rotation) {
                    Rotation.R90 -> translateMat[12] = 1f
                    Rotation.R180 -> { translateMat[12] = 1f; translateMat[13] = 1f }
                    Rotation.R270 -> translateMat[13] = 1f
                    else -> {}
                }
                val centerMat = FloatArray(16)
                Matrix.multiplyMM(centerMat, 0, translateMat, 0, rotMat, 0)
                val result = FloatArray(16)
                Matrix.multiplyMM(result, 0, centerMat, 0, matrix, 0)
                result
            } else matrix

            // Layers with a warp mesh are drawn as a mesh instead of the default quad
            val warpData = handle?.let { synchronized(this) { handleToWarpMesh[it] } }
            // A warped layer skips the quad and beauty paths entirely. Afterwards the blend,
            // texture and program state are reset for the next layer.
            if (warpData != null) {
                drawWarpMesh(layerInfo, warpData, adjustedMatrix, screenTexture)
                GLES20.glDisable(GLES20.GL_BLEND)
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
                GLES20.glUseProgram(0)
                continue
            }

            // Center-crop: enlarge the quad along the axis where the source is wider
            // than the layer rect; the viewport clips the overflow.
            var scaleX = 1f
            var scaleY = 1f
            if (effectiveAspect > containerAspect) {
                scaleX = effectiveAspect / containerAspect
            } else if (effectiveAspect < containerAspect) {
                scaleY = containerAspect / effectiveAspect
            }

            reusableBuffer.clear()
            // The corners, in NDC, go top-left, bottom-left, bottom-right, top-right, and are
            // paired with the layer's texture coordinates in the same order.
            reusableBuffer.put(floatArrayOf(-scaleX, scaleY, -scaleX, -scaleY, scaleX, -scaleY, scaleX, scaleY))
            reusableBuffer.position(0)
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
            GLES20.glUseProgram(0)

            // The beauty path first renders the layer into its own frame buffer over the full
            // canvas viewport. The filter then reads that frame buffer's texture and writes into
            // the target within the layer's viewport.
            if (handle != null && shouldApplyBeauty(handle)) {
                // Draw layer content to its own frame buffer
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, layerInfo.frameBuffer)
                GLES20.glUseProgram(layerInfo.textureProgram.program)
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, layerInfo.id)
                GLES20.glUniform1i(layerInfo.textureProgram.textureLoc, 0)
                GLHelper.enableVertex(layerInfo.textureProgram.postionLoc, layerInfo.textureProgram.textureCoordLoc, reusableBuffer, layerInfo.textureVerticesBuffer)
                GLES20.glUniformMatrix4fv(layerInfo.textureProgram.textureMatrix, 1, false, adjustedMatrix, 0)
                GLES20.glViewport(0, 0, canvasW, canvasH)
                // Clear FBO to transparent before layer content is drawn
                GLES20.glClearColor(0f, 0f, 0f, 0f)
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, SurfaceTextureInfo.getShortBuffer().limit(), GLES20.GL_UNSIGNED_SHORT, SurfaceTextureInfo.getShortBuffer())
                GLHelper.disableVertex(layerInfo.textureProgram.postionLoc, layerInfo.textureProgram.textureCoordLoc)
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
                GLES20.glUseProgram(0)
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
                // Apply beauty shader (reads FB texture, writes to the target FBO)
                val bFilter = getOrCreateBeautyFilter(handle)
                // Reads the layer's frame-buffer texture and writes into screenTexture inside the
                // pixel rectangle px, py, vw, vh.
                bFilter.onDrawWithViewport(
                    layerInfo.frameBufferTexture, screenTexture,
                    SurfaceTextureInfo.getFloatBuffer1(), SurfaceTextureInfo.getFloatBuffer2(),
                    px, py, vw, vh
                )
            } else {
                // Draw directly into the target FBO within the layer's viewport
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, screenTexture)
                GLES20.glUseProgram(layerInfo.textureProgram.program)
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, layerInfo.id)
                GLES20.glUniform1i(layerInfo.textureProgram.textureLoc, 0)
                GLHelper.enableVertex(layerInfo.textureProgram.postionLoc, layerInfo.textureProgram.textureCoordLoc, reusableBuffer, layerInfo.textureVerticesBuffer)
                GLES20.glUniformMatrix4fv(layerInfo.textureProgram.textureMatrix, 1, false, adjustedMatrix, 0)
                GLES20.glViewport(px, py, vw, vh)
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, SurfaceTextureInfo.getShortBuffer().limit(), GLES20.GL_UNSIGNED_SHORT, SurfaceTextureInfo.getShortBuffer())
                GLHelper.disableVertex(layerInfo.textureProgram.postionLoc, layerInfo.textureProgram.textureCoordLoc)
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
                GLES20.glUseProgram(0)
            }
        }

        // Leaves framebuffer 0 bound and blending off for whatever VideoCore does after the
        // callback.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glDisable(GLES20.GL_BLEND)

        // The probe runs after every layer has been drawn, so it sees the finished frame in the
        // target framebuffer.
        glFrameProbe?.invoke(screenTexture, canvasW, canvasH)

        frameListener?.onFrame(System.nanoTime(), 0L)
    }

    /**
     * A null handle counts as valid. Otherwise the layer counts as valid once any composite pass
     * or the action-camera listener has marked it.
     */
    private fun hasValidFrame(layer: SurfaceTextureInfo, handle: String?): Boolean {
        if (handle == null) return true
        return validFrameLayers.contains(handle)
    }

    private fun markFrameValid(handle: String) {
        validFrameLayers.add(handle)
    }

    /**
     * Called both from the action-camera listener task and from the onComposite fallback; the
     * timestamp restarts the staleness window.
     */
    private fun onActionCamFrameConsumed(handle: String) {
        actionCamLastConsumeMs[handle] = System.currentTimeMillis()
        markFrameValid(handle)
    }

    // ===== Frame capture =====

    /**
     * Capture the current content of a layer as a Bitmap no larger than [maxSize]
     * on either side. The callback runs on the main thread and receives null when
     * the layer is unavailable.
     */
    fun captureLayerFrame(handle: String, maxSize: Int = 180, callback: Consumer<Bitmap?>) {
        val core = videoCore
        if (core == null) {
            Handler(Looper.getMainLooper()).post { callback.accept(null) }
            return
        }
        core.postToGlThread {
            val info = synchronized(this) { layerMap[handle] }
            if (info == null || !info.isInit) {
                Handler(Looper.getMainLooper()).post { callback.accept(null) }
                return@postToGlThread
            }
            val w = info.w
            val h = info.h
            if (w <= 0 || h <= 0) {
                Handler(Looper.getMainLooper()).post { callback.accept(null) }
                return@postToGlThread
            }
            // Inactive video layers use their cached thumbnail
            val source = synchronized(this) { handleToSource[handle] }
            if (source is VideoSource.Video && activeVideoHandle != handle) {
                // If no thumbnail is cached yet, the code falls through to the framebuffer
                // readback below.
                var thumb = synchronized(this) { handleToVideoThumb[handle] }
                if (thumb != null) {
                    // Scaling keeps the aspect and fits the longer side to maxSize. For example,
                    // 1920x1080 with maxSize 180 gives scale 0.09375 and a 180x101 result.
                    if (thumb.width > maxSize || thumb.height > maxSize) {
                        val scale = maxSize.toFloat() / maxOf(thumb.width, thumb.height)
                        thumb = Bitmap.createScaledBitmap(
                            thumb, (thumb.width * scale).toInt(), (thumb.height * scale).toInt(), true
                        )
                    }
                    val result: Bitmap = thumb
                    Handler(Looper.getMainLooper()).post { callback.accept(result) }
                    return@postToGlThread
                }
            }
            info.updateTexImage()
            info.drawSample2DFrameBuffer()
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, info.frameBuffer)
            // Four bytes per pixel; for example, 1920x1080 needs 8,294,400 bytes.
            val pixels = ByteBuffer.allocateDirect(w * h * 4)
            pixels.order(ByteOrder.nativeOrder())
            GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            val raw = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            pixels.position(0)
            // Android stores ARGB_8888 in memory as RGBA bytes, so glReadPixels' RGBA output can
            // be copied in directly.
            raw.copyPixelsFromBuffer(pixels)
            // GL rows are bottom-up; flip vertically
            val flip = android.graphics.Matrix()
            flip.preScale(1f, -1f)
            var flipped = Bitmap.createBitmap(raw, 0, 0, w, h, flip, true)
            if (flipped !== raw) raw.recycle()
            if (flipped.width > maxSize || flipped.height > maxSize) {
                val scale = maxSize.toFloat() / maxOf(flipped.width, flipped.height)
                flipped = Bitmap.createScaledBitmap(
                    flipped, (flipped.width * scale).toInt(), (flipped.height * scale).toInt(), true
                )
            }
            val result: Bitmap = flipped
            Handler(Looper.getMainLooper()).post { callback.accept(result) }
        }
    }

    // ===== Video =====

    fun setActiveVideo(handle: String) {
        val video = synchronized(this) { handleToVideoSource[handle] } ?: return
        if (activeVideoHandle == handle) return
        val previous = activeVideoHandle
        if (previous != null && previous != handle) {
            stopVideoInternal(previous)
            val previousVideo = synchronized(this) { handleToVideoSource[previous] }
            if (previousVideo != null) {
                showVideoThumbnail(previous, previousVideo.uri)
            }
        }
        activeVideoHandle = handle
        val core = videoCore
        // Without videoCore the activation is undone; the previous video has already been stopped
        // at this point.
        if (core == null) {
            activeVideoHandle = null
            return
        }
        core.postToGlThread {
            val info = synchronized(this) { layerMap[handle] }
            if (info != null && info.isInit) {
                val surface = info.surface
                if (surface != null && surface.isValid) {
                    mediaPlayer.setSurface(surface)
                } else {
                    val st = info.surfaceTexture ?: return@postToGlThread
                    st.setDefaultBufferSize(canvasW, canvasH)
                    mediaPlayer.setSurface(st)
                }
                mediaPlayer.setOnVideoSizeChangedListener { width, height ->
                    updateSourceAspect(handle, width, height)
                }
                // Playback end drives the playlist through advanceVideoList for this handle.
                mediaPlayer.setOnPlaybackEndedListener { advanceVideoList(handle) }
                Thread {
                    runBlocking {
                        applyVideoPlaybackState(video)
                        mediaPlayer.play(video.uri)
                    }
                    Timber.d("setActiveVideo: playing $handle (${video.uri})")
                }.start()
            }
        }
    }

    /**
     * Only the active handle is stopped. activeVideoHandle is cleared at once, even though the
     * stop itself finishes on another thread.
     */
    private fun stopVideoInternal(handle: String) {
        if (activeVideoHandle != handle) return
        Thread { runBlocking { mediaPlayer.stopVideoAsync() } }.start()
        activeVideoHandle = null
    }

    /**
     * Calls for a handle that is not the active video are ignored, because the shared player is
     * playing something else.
     */
    fun pauseVideo(handle: String) {
        if (activeVideoHandle != handle) return
        Thread { runBlocking { mediaPlayer.pause() } }.start()
    }

    fun resumeVideo(handle: String) {
        if (activeVideoHandle != handle) return
        Thread { runBlocking { mediaPlayer.resume() } }.start()
    }

    /**
     * Blocks the calling thread until the isPlaying flow yields its first value.
     */
    fun isVideoPlaying(handle: String): Boolean {
        if (activeVideoHandle != handle) return false
        return runBlocking { mediaPlayer.isPlaying.first() }
    }

    /**
     * Choosing the URI already current does nothing. The active layer restarts playback with the
     * new URI; an inactive layer only refreshes its thumbnail.
     */
    fun selectVideo(handle: String, uri: String) {
        val video = synchronized(this) { handleToVideoSource[handle] } ?: return
        if (uri == video.uri) return
        val updated = sourceUpdated(video, uri = uri)
        synchronized(this) { handleToVideoSource[handle] = updated }
        if (activeVideoHandle == handle) {
            Thread {
                runBlocking {
                    applyVideoPlaybackState(updated)
                    mediaPlayer.play(updated.uri)
                }
            }.start()
        } else {
            showVideoThumbnail(handle, uri)
        }
    }

    /** Moves a video layer to the next entry of its list according to its loop mode. */
    private fun advanceVideoList(handle: String) {
        val video = synchronized(this) { handleToVideoSource[handle] } ?: return
        if (video.loopMode == LoopMode.SINGLE) return
        val allUris = video.allUris
        if (allUris.size <= 1) {
            Thread { runBlocking { mediaPlayer.stopVideoAsync() } }.start()
            return
        }
        val currentIndex = video.currentIndex
        val nextIndex = when (video.loopMode) {
            LoopMode.SHUFFLE -> {
                var index = (0 until allUris.size).random()
                if (index == currentIndex) {
                    index = (index + 1) % allUris.size
                }
                index
            }
            else -> (currentIndex + 1) % allUris.size
        }
        val nextUri = allUris[nextIndex]
        val updated = sourceUpdated(video, uri = nextUri)
        synchronized(this) { handleToVideoSource[handle] = updated }
        Thread {
            runBlocking {
                applyVideoPlaybackState(updated)
                mediaPlayer.play(updated.uri)
            }
            Timber.d("advanceVideoList: $handle \u2192 $nextUri")
        }.start()
    }

    /**
     * Volume is clamped to 0..100 and scaled to 0..1, so 150 gives 1.0 and 40 gives 0.4. Muted
     * forces 0. The player loops only in SINGLE mode.
     */
    private fun applyVideoPlaybackState(video: VideoSource.Video) {
        val volume = if (video.muted) 0f else video.volume.coerceIn(0, 100) / 100f
        mediaPlayer.setVolume(volume, volume)
        mediaPlayer.setLooping(video.loopMode == LoopMode.SINGLE)
    }

    /**
     * Builds a copy of the source with the chosen fields replaced; id, displayName and loop are
     * always carried over.
     */
    private fun sourceUpdated(
        src: VideoSource.Video,
        uri: String = src.uri,
        uris: List<String> = src.uris,
        volume: Int = src.volume,
        muted: Boolean = src.muted,
        loopMode: LoopMode = src.loopMode
    ): VideoSource.Video = VideoSource.Video(src.id, src.displayName, uri, src.loop, uris, volume, muted, loopMode)

    /**
     * The mode is stored for every layer, but the player is changed only when this layer is the
     * active video.
     */
    fun setVideoLoopMode(handle: String, mode: LoopMode) {
        val video = synchronized(this) { handleToVideoSource[handle] } ?: return
        val updated = sourceUpdated(video, loopMode = mode)
        synchronized(this) { handleToVideoSource[handle] = updated }
        if (activeVideoHandle == handle) {
            mediaPlayer.setLooping(mode == LoopMode.SINGLE)
        }
    }

    /**
     * The clamped volume is stored for later plays and applied at once only to the active video.
     */
    fun setVideoVolume(handle: String, volume: Int, muted: Boolean) {
        val video = synchronized(this) { handleToVideoSource[handle] } ?: return
        val updated = sourceUpdated(video, volume = volume.coerceIn(0, 100), muted = muted)
        synchronized(this) { handleToVideoSource[handle] = updated }
        if (activeVideoHandle == handle) {
            val level = if (muted) 0f else volume.coerceIn(0, 100) / 100f
            mediaPlayer.setVolume(level, level)
        }
    }

    /**
     * Replaces the stored source wholesale. Volume and looping are applied to an active video at
     * once; a new URI takes effect only at the next play.
     */
    fun updateVideoSource(handle: String, source: VideoSource.Video) {
        synchronized(this) { handleToVideoSource[handle] = source }
        if (activeVideoHandle == handle) {
            applyVideoPlaybackState(source)
        }
    }

    /** Decodes the first frame of a video and caches it as the layer's thumbnail. */
    fun showVideoThumbnail(handle: String, uri: String) {
        Thread {
            try {
                val retriever = MediaMetadataRetriever()
                val frame = try {
                    retriever.setDataSource(appContext, Uri.parse(uri))
                    retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                } finally {
                    try {
                        retriever.release()
                    } catch (e: Exception) {
                        // ignored
                    }
                }
                if (frame == null) {
                    Timber.w("showVideoThumbnail: no frame for $handle ($uri)")
                    return@Thread
                }
                synchronized(this) {
                    handleToSourceAspect[handle] = frame.width.toFloat() / frame.height
                    handleToCropTexCoords.remove(handle)
                    handleToVideoThumb[handle] = frame
                }
                Timber.d("showVideoThumbnail: cached frame for $handle")
            } catch (e: Exception) {
                Timber.e(e, "showVideoThumbnail: failed for $handle")
            }
        }.start()
    }

    // ===== Layer info accessors =====

    fun getActiveLayerInfos(): List<SurfaceTextureInfo> = synchronized(this) {
        layerOrder.mapNotNull { layerMap[it] }.filter { it.isVisibility && it.isInit }.toList()
    }

    fun getLayerInfo(handle: String): SurfaceTextureInfo? = synchronized(this) { layerMap[handle] }

    /**
     * Non-positive sizes are ignored, so a zero report from a player that does not yet know its
     * size keeps the previous aspect.
     */
    fun updateSourceAspect(handle: String, width: Int, height: Int) {
        if (width > 0 && height > 0) {
            synchronized(this) {
                handleToSourceAspect[handle] = width.toFloat() / height.toFloat()
                handleToCropTexCoords.remove(handle) // invalidate cached crop
            }
        }
    }

    fun getSourceAspectRatio(handle: String): Float? = getSourceAspect(handle)

    private fun getSourceAspect(handle: String): Float? = synchronized(this) {
        handleToSourceAspect[handle]
    }

    /**
     * Counts only layers whose GL info has been written back, not handles still being set up.
     */
    fun getLayerCount(): Int = synchronized(this) { layerMap.size }

    fun getCameraConnectionStatus() = cameraInput.connectionStatus

    fun setFrameListener(listener: FrameListener) {
        frameListener = listener
    }

    // ===== Setup =====

    fun init(videoCore: VideoCore, canvasW: Int, canvasH: Int) {
        this.videoCore = videoCore
        this.canvasW = canvasW
        this.canvasH = canvasH
        // Fire pending callback registered before init
        readyCallback?.onReady(canvasW, canvasH)
        readyCallback = null

        // Initialize beauty bridge
        BeautyManager.setBeautyRenderBridge(this)
        currentBeautyConfig = BeautyManager.config

        cameraInput.onConnectionStatusChanged = { status ->
            Timber.d("AndroidPlatformSurface: camera connection status $status")
        }

        Timber.d("AndroidPlatformSurface initialized: ${canvasW}x$canvasH")
    }

    /**
     * Registers onComposite with VideoCore and starts headless mode; init must have run first, or
     * this only logs.
     */
    fun setupCompositing() {
        val core = videoCore
        if (core != null) {
            core.setCompositeCallback(this)
            core.startHeadlessMode()
            Timber.d("AndroidPlatformSurface: compositing callback registered, headless mode started")
        } else {
            Timber.w("AndroidPlatformSurface: cannot setup compositing, videoCore is null")
        }
    }

    /**
     * An unchanged size does nothing. Layer frame buffers are reallocated only when a preview is
     * attached; otherwise the new size affects only later layers and rect mapping.
     */
    fun resize(canvasW: Int, canvasH: Int) {
        if (this.canvasW == canvasW && this.canvasH == canvasH) return
        this.canvasW = canvasW
        this.canvasH = canvasH
        val core = videoCore
        if (previewSurface != null && core != null) {
            core.updatePreview(canvasW, canvasH)
            // Reallocate every layer's frame buffer at the new size
            core.postToGlThread {
                synchronized(this) {
                    for (info in layerMap.values) {
                        runCatching {
                            // The old frame buffer and texture are deleted before new ones are
                            // created at the new size, so the GL names do not pile up.
                            GLES20.glDeleteFramebuffers(1, intArrayOf(info.frameBuffer), 0)
                            GLES20.glDeleteTextures(1, intArrayOf(info.frameBufferTexture), 0)
                        }
                        info.setSize(canvasW, canvasH)
                        val fbArr = IntArray(1); val texArr = IntArray(1)
                        GLHelper.createCamFrameBuff(fbArr, texArr, canvasW, canvasH)
                        info.frameBuffer = fbArr[0]
                        info.frameBufferTexture = texArr[0]
                    }
                }
            }
        }
        Timber.d("AndroidPlatformSurface: resized to ${canvasW}x$canvasH")
    }

    /**
     * An Activity owner is also passed to usbCamera, which receives only Activity owners.
     */
    fun setLifecycleOwner(owner: LifecycleOwner) {
        lifecycleOwner = owner
        if (owner is Activity) {
            usbCamera.setActivity(owner)
        }
        Timber.d("AndroidPlatformSurface: LifecycleOwner set")
    }

    /**
     * The original owner is saved only on the first rebind, so after several rebinds
     * restoreCameraLifecycle still returns to that first owner.
     */
    suspend fun rebindCamera(owner: LifecycleOwner) {
        if (savedLifecycleOwner == null) {
            savedLifecycleOwner = lifecycleOwner
        }
        lifecycleOwner = owner
        cameraInput.rebind(owner)
    }

    /**
     * Does nothing when no rebind happened; otherwise it restores cameraInput and clears the saved
     * owner.
     */
    suspend fun restoreCameraLifecycle() {
        val owner = savedLifecycleOwner ?: return
        cameraInput.restoreLifecycleOwner()
        lifecycleOwner = owner
        savedLifecycleOwner = null
        Timber.d("AndroidPlatformSurface: camera lifecycle restored to Activity owner")
    }

    /**
     * Swaps only the stored reference without calling cameraInput, and keeps savedLifecycleOwner
     * so restoreCameraLifecycle can still run later.
     */
    fun restoreLifecycleOwnerReference() {
        val owner = savedLifecycleOwner
        if (owner != null) {
            lifecycleOwner = owner
            Timber.d("AndroidPlatformSurface: lifecycleOwner reference restored synchronously")
        }
    }

    /**
     * Holds the action-camera staleness threshold and static entry points that forward to
     * SurfaceTextureInfo.destroy or to an instance method.
     */
    companion object {
        /** Staleness window (ms) after which onComposite consumes action-camera frames itself. */
        @Deprecated("Internal threshold for action-camera frame staleness")
        private const val ACTION_CAM_CONSUME_STALE_MS = 400L

        // Bodies named by the shared R8 dispatchers (androidx.activity.SharedDispatchTask, processing.l_2, ProgressSyncTask).
        @JvmStatic fun destroyLayerInfo(info: SurfaceTextureInfo) = info.destroy()
        /**
         * Forwards to resize, so the same early return applies when the size is unchanged.
         */
        @JvmStatic fun applyUpdate(surface: AndroidPlatformSurface, width: Int, height: Int) = surface.resize(width, height)
        /**
         * Forwards to captureLayerFrame, with the same main-thread callback and null result when
         * the layer is unavailable.
         */
        @JvmStatic fun captureLayerFrameTask(surface: AndroidPlatformSurface, handle: String, maxSize: Int, callback: Consumer<Bitmap?>) =
            surface.captureLayerFrame(handle, maxSize, callback)
    }
}
