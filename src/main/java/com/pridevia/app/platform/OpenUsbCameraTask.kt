/*
 * Opens the surface's USB camera for one layer handle, rendering into the given surface texture at
 * the source's resolution, and returns the opener's result.
 */
package com.pridevia.app.platform

private class OpenUsbCameraTask(
    private val surface: AndroidPlatformSurface,
    private val handle: String,
    private val source: com.pridevia.core.domain.entity.VideoSource.UsbCamera,
    private val surfaceTexture: android.graphics.SurfaceTexture
) {
    suspend operator fun invoke(): Any {
        // A null device id is passed on as an empty string.
        val deviceId = source.deviceId ?: ""
        return surface.usbCamera.openForHandle(handle, deviceId, surfaceTexture, source.resolution)
    }
}
