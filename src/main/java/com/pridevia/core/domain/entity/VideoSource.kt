/*
 * Models each kind of video input as a sealed hierarchy, where every variant carries a shared id
 * and displayName plus its own playback or connection settings with defaults. Image and Video pair
 * a single uri with an optional uris list and derive a combined playlist and the position of uri
 * in it. The camera, stream, USB and remote variants hold only configuration values.
 */
package com.pridevia.core.domain.entity

/** 视频源类型 */
sealed class VideoSource {
    abstract val id: String
    abstract val displayName: String

    /** 本地图片 */
    data class Image @JvmOverloads constructor(
        override val id: String,
        override val displayName: String = "图片",
        val uri: String,
        val isWatermark: Boolean = false,
        /** 多图列表 — 空时退化为单图 [uri] */
        val uris: List<String> = emptyList()
    ) : VideoSource() {
        /** 所有图片URI列表，包含当前uri */
        val allUris: List<String> get() {
            // A non-empty uris list takes precedence; otherwise the playlist is just the single
            // uri.
            val list = if (uris.isEmpty()) listOf(uri) else uris
            // A uri missing from the list is appended at the end, so uris [a, b] with uri c yields
            // [a, b, c].
            return if (uri.isNotEmpty() && uri !in list) list + uri else list
        }
        /**
         * indexOf gives the first match, so duplicates report their earliest position; a miss (-1)
         * is clamped to 0.
         */
        val currentIndex: Int get() = allUris.indexOf(uri).takeIf { it >= 0 } ?: 0
    }

    /** 本地视频文件 */
    data class Video @JvmOverloads constructor(
        override val id: String,
        override val displayName: String = "视频",
        val uri: String,
        val loop: Boolean = true,
        /** 多视频列表 — 空时退化为单视频 [uri] */
        val uris: List<String> = emptyList(),
        /** 播放音量 */
        val volume: Int = 50,
        /** 是否静音 */
        val muted: Boolean = false,
        /** 播放模式 */
        val loopMode: LoopMode = LoopMode.SINGLE
    ) : VideoSource() {
        /** 所有视频URI列表，包含当前uri */
        val allUris: List<String> get() {
            // Same playlist rule as Image: uris [a, b] with uri c gives [a, b, c] and currentIndex
            // 2.
            val list = if (uris.isEmpty()) listOf(uri) else uris
            return if (uri.isNotEmpty() && uri !in list) list + uri else list
        }
        val currentIndex: Int get() = allUris.indexOf(uri).takeIf { it >= 0 } ?: 0
    }

    /** 运动相机 */
    data class ActionCamera(
        override val id: String,
        override val displayName: String = "运动相机",
        val ipAddress: String = "192.168.1.1",
        val resolution: Resolution = Resolution.R1080
    ) : VideoSource()

    /** 手机摄像头，默认后置 */
    data class Camera(
        override val id: String,
        override val displayName: String = "摄像头",
        val facing: Facing = Facing.BACK,
        val resolution: Resolution = Resolution.R720
    ) : VideoSource() {
        enum class Facing { FRONT, BACK }
    }

    /** 网络视频流 */
    data class NetworkStream(
        override val id: String,
        override val displayName: String = "网络拉流",
        val url: String,
        val protocolHint: Protocol = Protocol.AUTO
    ) : VideoSource() {
        /**
         * AUTO is the default hint when no protocol is given.
         */
        enum class Protocol { RTMP, RTSP, HLS, HTTP_FLV, AUTO }
    }

    /** USB摄像头 */
    data class UsbCamera(
        override val id: String,
        override val displayName: String = "USB相机",
        val deviceId: String? = null,
        val resolution: Resolution = Resolution.R1080
    ) : VideoSource()

    /** 远程投屏 */
    data class RemoteSource(
        override val id: String,
        override val displayName: String = "无线投屏",
        val serverPort: Int = 8080
    ) : VideoSource()
}
