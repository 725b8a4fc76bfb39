package com.pridevia.core.platform

import com.pridevia.core.domain.entity.VideoSource

/**
 * Kind name identifying each [VideoSource] variant.
 */
val VideoSource.kindName: String
    get() = when (this) {
        is VideoSource.Camera -> "camera"
        is VideoSource.UsbCamera -> "usb_camera"
        is VideoSource.ActionCamera -> "action_camera"
        is VideoSource.Image -> "image"
        is VideoSource.Video -> "video"
        is VideoSource.NetworkStream -> "network_stream"
        is VideoSource.RemoteSource -> "remote_source"
    }
