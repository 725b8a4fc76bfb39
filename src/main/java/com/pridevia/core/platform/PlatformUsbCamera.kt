package com.pridevia.core.platform

import com.pridevia.core.domain.entity.Resolution
import com.pridevia.core.domain.entity.VideoSource
import kotlinx.coroutines.flow.StateFlow

/**
 * PlatformUsbCamera manages UVC USB cameras.
 *
 * ### Lifecycle
 * 1. [open] — Open the camera device
 * 2. [close] — Close the camera session
 */
interface PlatformUsbCamera {
    /**
     * Ordinals follow declaration order, so reordering entries changes ordinal and compareTo
     * results.
     */
    enum class ConnectionState { DISCONNECTED, ATTACHED, REQUESTING_PERMISSION, OPENED, FAILED }

    /**
     * Equality and hashCode cover all four fields, so the same deviceId with a different
     * productName counts as a distinct entry.
     */
    data class UsbDeviceInfo(
        val deviceId: String,
        val productName: String?,
        val vendorId: Int,
        val productId: Int,
    )

    /** StateFlow of discovered USB devices. */
    val devices: StateFlow<List<UsbDeviceInfo>>
    /** Current connection state of the active camera. */
    val connectionState: StateFlow<ConnectionState>

    /**
     * Open the specified USB camera device with the given resolution.
     *
     * @param deviceId Device ID from [devices]
     * @param resolution Target resolution
     */
    suspend fun open(deviceId: String, resolution: Resolution): Result<Unit>

    /**
     * Close the currently active USB camera session.
     */
    suspend fun close()

    /**
     * Query the supported resolutions of the camera.
     *
     * @return List of supported [Resolution] values
     */
    suspend fun supportedResolutions(): List<Resolution>

    /**
     * Change resolution of the currently opened camera.
     */
    suspend fun setResolution(resolution: Resolution): Result<Unit>

    /**
     * Switch to another connected camera by device ID.
     */
    suspend fun switchTo(deviceId: String): Result<Unit>

    /**
     * Only declared here. Nothing in this interface enforces the limit.
     */
    companion object {
        /** Maximum concurrent USB cameras. */
        const val MAX_CONCURRENT_USB_CAMERAS = 4
    }
}

/** Kind tag for USB camera sources. */
val VideoSource.UsbCamera.kindTag: String
    get() = "uvc"
