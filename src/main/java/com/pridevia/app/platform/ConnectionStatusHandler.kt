/*
 * Maps each camera connection status to a fixed message, logs both, and shows the message as a
 * short toast using the surface's application context.
 */
package com.pridevia.app.platform

import android.os.Handler
import android.os.Looper
import android.widget.Toast

import timber.log.Timber

private class ConnectionStatusHandler(
    private val surface: AndroidPlatformSurface
) : (AndroidCameraInput.ConnectionStatus) -> Unit {
    override fun invoke(status: AndroidCameraInput.ConnectionStatus) {
        val statusText = when (status) {
            AndroidCameraInput.ConnectionStatus.CONNECTING -> "相机连接中..."
            AndroidCameraInput.ConnectionStatus.CONNECTED -> "相机已连接"
            AndroidCameraInput.ConnectionStatus.DISCONNECTED -> "相机已断开"
            AndroidCameraInput.ConnectionStatus.ERROR -> "相机连接失败"
        }
        Timber.d("Camera connection status: $status -> $statusText")
        // Posting to a handler on the main looper lets invoke run on any thread, because the toast
        // is always created and shown on the main thread.
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post { Toast.makeText(surface.appContext, statusText, Toast.LENGTH_SHORT).show() }
    }
}
