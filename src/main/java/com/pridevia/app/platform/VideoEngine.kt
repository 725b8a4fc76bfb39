/*
 * Wraps one VideoCore for the app, building its MediaMakerConfig and RecordConfig from the size,
 * frame rate and bitrate given to prepare(), then passing preview, texture, layout and
 * frame-available calls through to it. prepare() must run before startPreview(), which throws
 * otherwise, while the other pass-through methods quietly do nothing when no core exists. Calling
 * prepare() again releases the current core first, so at most one core is held at a time. The two
 * setRecording methods reach the core's own config object through reflection and change it in
 * place, logging and ignoring any failure.
 */
package com.pridevia.app.platform

import android.graphics.SurfaceTexture
import com.solvinex.videorecorder.core.video.VideoCore
import com.solvinex.videorecorder.model.MediaMakerConfig
import com.solvinex.videorecorder.model.RecordConfig
import timber.log.Timber
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 视频引擎：管理 VideoCore 生命周期。
 */
@Singleton
class VideoEngine @Inject constructor() {

    /**
     * Non-null only from a successful prepare() until release(); isInitialized() reports exactly
     * this.
     */
    private var videoCore: VideoCore? = null
    /**
     * The config built by the latest prepare(); release() clears it along with the core.
     */
    private var makerConfig: MediaMakerConfig? = null

    /**
     * 初始化编码器配置（不开始预览）。
     * @param videoWidth 录制宽度
     * @param videoHeight 录制高度
     * @param videoFPS 帧率
     * @param mediacdoecAVCBitRate 码率
     */
    fun prepare(
        videoWidth: Int = 1280,
        videoHeight: Int = 720,
        videoFPS: Int = 30,
        mediacdoecAVCBitRate: Int = 4_000_000
    ) {
        // Re-preparing tears down the old core so its resources are destroyed before a new one is
        // built.
        if (videoCore != null) {
            Timber.w("VideoEngine already prepared, releasing first")
            release()
        }

        val mediaMakerConfig = MediaMakerConfig().apply {
            this.videoWidth = videoWidth
            this.videoHeight = videoHeight
            this.videoFPS = videoFPS
            // Portrait only when height strictly exceeds width: 720x1280 is portrait, while
            // 1280x720 and a square size are not.
            isPortrait = videoHeight > videoWidth
            // The preview size starts equal to the recording size; updatePreview() can change it
            // later.
            previewVideoWidth = videoWidth
            previewVideoHeight = videoHeight
            isSquare = false
            cropRatio = 0f
            frontCameraDirectionMode = 16
            backCameraDirectionMode = 16
            this.mediacdoecAVCBitRate = mediacdoecAVCBitRate
            mediacodecAVCIFrameInterval = 2
            // The encoder frame rate follows videoFPS, and setRecordingParams keeps the two in
            // step as well.
            mediacodecAVCFrameRate = videoFPS
            videoBufferQueueNum = 3
        }
        makerConfig = mediaMakerConfig

        val videoCore = VideoCore(mediaMakerConfig)
        // prepare() 编码器，但不开始录制；预览在 startPreview() 时单独启动
        val recordConfig = RecordConfig.obtain().apply {
            setRenderingMode(2)
            setBitRate(mediacdoecAVCBitRate)
            // The GOP value is the frame rate itself, so it is 30 with the defaults.
            setVideoGOP(videoFPS)
            setVideoBufferQueueNum(3)
        }
        videoCore.prepare(recordConfig)
        // Stored only after videoCore.prepare returns, so if that call throws, the engine stays
        // unprepared.
        this.videoCore = videoCore

        Timber.d("VideoEngine prepared: ${videoWidth}x$videoHeight @ ${videoFPS}fps")
    }

    /**
     * 释放所有资源。
     */
    fun release() {
        // Destroy errors are logged and swallowed, and both fields are still cleared, so a later
        // prepare() starts fresh.
        try {
            videoCore?.destroy()
        } catch (e: Exception) {
            Timber.w(e, "Error destroying VideoCore")
        }
        videoCore = null
        makerConfig = null
        Timber.d("VideoEngine released")
    }

    /** 动态调整录制码率（通过反射修改 MediaMakerConfig） */
    fun setRecordingBitrate(bps: Int) {
        // Does nothing before prepare() or after release().
        val core = videoCore ?: return
        try {
            // getDeclaredField looks only at fields declared on the core's runtime class. A
            // missing field throws NoSuchFieldException, which the catch below logs.
            val field = core.javaClass.getDeclaredField("mediaMakerConfig")
            field.isAccessible = true
            (field.get(core) as? MediaMakerConfig)?.mediacdoecAVCBitRate = bps
            Timber.d("VideoEngine: recording bitrate set to $bps bps")
        } catch (e: Exception) {
            Timber.w(e, "Failed to set recording bitrate via reflection")
        }
    }

    /** 动态调整录制参数（分辨率/码率/帧率），通过反射修改 MediaMakerConfig。 */
    fun setRecordingParams(videoWidth: Int, videoHeight: Int, videoFPS: Int, bitrate: Int) {
        val core = videoCore ?: return
        try {
            val field = core.javaClass.getDeclaredField("mediaMakerConfig")
            field.isAccessible = true
            (field.get(core) as? MediaMakerConfig)?.apply {
                this.videoWidth = videoWidth
                this.videoHeight = videoHeight
                this.videoFPS = videoFPS
                this.mediacodecAVCFrameRate = videoFPS
                this.mediacdoecAVCBitRate = bitrate
                Timber.d("VideoEngine: recording params set to ${videoWidth}x${videoHeight} @ ${videoFPS}fps ${bitrate}bps")
            }
        } catch (e: Exception) {
            Timber.w(e, "Failed to set recording params via reflection")
        }
    }

    /**
     * 启动纯预览（不启动编码/录制）。
     * @param surfaceTexture 相机输出的 SurfaceTexture
     */
    fun startPreview(surfaceTexture: SurfaceTexture, previewWidth: Int, previewHeight: Int) {
        // Order rule: prepare() must have run. Without it this throws instead of silently doing
        // nothing.
        val core = videoCore ?: throw IllegalStateException("VideoEngine not prepared")
        core.startPreview(surfaceTexture, previewWidth, previewHeight)
        Timber.d("VideoEngine preview started: ${previewWidth}x$previewHeight")
    }

    /**
     * 停止预览（不影响编码状态）。
     */
    fun stopPreview(clearFrame: Boolean = false) {
        // Safe to call without a core, but the stop message is still logged.
        videoCore?.stopPreview(clearFrame)
        Timber.d("VideoEngine preview stopped")
    }

    /**
     * 通过 VideoCore 更新 camera SurfaceTexture。
     */
    fun updateCameraTexture(surfaceTexture: SurfaceTexture) {
        // Forwarded only while prepared; a texture passed before prepare() is dropped.
        videoCore?.updateCamTexture(surfaceTexture)
    }

    /**
     * 设置预览窗口尺寸（布局变化时调用）。
     */
    fun updatePreview(w: Int, h: Int) {
        // Ignored when no core exists, so layout changes before prepare() have no effect.
        videoCore?.updatePreview(w, h)
    }

    /**
     * 获取底层 VideoCore 引用。
     */
    fun getVideoCore(): VideoCore? = videoCore

    /**
     * 编码器是否已初始化。
     */
    fun isInitialized(): Boolean = videoCore != null

    /**
     * 通知 VideoCore camera 有新帧可用。
     */
    fun onFrameAvailable() {
        // Frame notifications that arrive before prepare() or after release() are ignored.
        videoCore?.onFrameAvailable()
    }
}
