/*
 * Starts the action camera preview: chooses an IP, reconnects if needed, binds a Surface made from
 * the texture to the preview renderer, then tries an H264 stream and falls back to MJPEG. Outcomes
 * are reported through the shared _connectionState, _lastErrorMessage and _previewActive values,
 * with a success clearing the error message. On stream failure or an exception the created Surface
 * is released and previewSurface reset to null.
 */
package com.pridevia.app.platform

import android.graphics.SurfaceTexture
import android.view.Surface
import com.evsalor.pancam.customer.ICatchPancamConfig
import com.evsalor.pancam.customer.surface.ICatchSurfaceContext
import com.pridevia.core.domain.entity.Resolution
import timber.log.Timber

/**
 * Suspend body of [AndroidActionCamera.startPreview]: resolves the camera IP,
 * connects if needed and starts the preview stream on the given surface.
 */
internal suspend fun AndroidActionCamera.startPreviewBody(
    ipAddress: String?,
    surfaceTexture: SurfaceTexture,
    resolution: Resolution
) {
    val ip = ipAddress.takeUnless { it.isNullOrEmpty() || it == "0.0.0.0" } ?: _discoveredIp ?: discoverCamera()
    if (ip.isNullOrEmpty()) {
        Timber.w("ActionCamera no IP address available, cannot start preview")
        _connectionState.value = AndroidActionCamera.ConnectionState.FAILED
        _lastErrorMessage.value = "未发现运动相机，请确保已连接相机WiFi"
        return
    }

    // Reconnects when not connected or connected to another IP; the state is read again below
    // after connect.
    if (_connectionState.value != AndroidActionCamera.ConnectionState.CONNECTED || connectedIp != ip) {
        connect(ip)
    }

    if (_connectionState.value != AndroidActionCamera.ConnectionState.CONNECTED) {
        Timber.w("ActionCamera not connected, cannot start preview")
        _lastErrorMessage.value = "连接运动相机失败"
        return
    }

    try {
        // The return inside run leaves the whole function; nothing has been created yet, so no
        // cleanup is needed.
        val cameraPreview = preview ?: run {
            Timber.w("ActionCamera preview is null")
            _lastErrorMessage.value = "预览对象为空"
            return
        }

        previewSurface = Surface(surfaceTexture)
        val surfaceContext = ICatchSurfaceContext(previewSurface!!)

        ICatchPancamConfig.getInstance().setOutputCodec(64, 151)

        cameraPreview.enableRender(surfaceContext)
        surfaceContext.setViewPort(0, 0, resolution.width, resolution.height)

        // Short-circuit: MJPEG is tried only when H264 returns false.
        if (!tryStartH264(cameraPreview, resolution) && !tryStartMJPEG(cameraPreview, resolution)) {
            Timber.e("ActionCamera: all stream types failed to start")
            _lastErrorMessage.value = "预览流启动失败（H264和MJPEG均不支持）"
            cameraPreview.disableRender()
            previewSurface?.release()
            previewSurface = null
            return
        }

        isPreviewing = true
        _previewActive.value = true
        _lastErrorMessage.value = null
        Timber.d("ActionCamera preview started: %dx%d", resolution.width, resolution.height)
    } catch (e: Exception) {
        Timber.e(e, "ActionCamera startPreview failed")
        _lastErrorMessage.value = "预览启动异常: ${e.message}"
        previewSurface?.release()
        previewSurface = null
    }
}
