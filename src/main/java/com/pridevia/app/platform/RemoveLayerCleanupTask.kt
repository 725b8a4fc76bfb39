/*
 * Releases what a removed layer's source holds, choosing the step by the source's type: a USB
 * camera is closed for the handle, an action camera disconnected, the media player stopped for the
 * active video or stopped and released for a network stream, and a remote receiver taken from the
 * surface's map and stopped. Other source types are ignored. The source and the active-video flag
 * arrive as shared Ref holders, so their values are read when the task runs, not when it is built.
 */
package com.pridevia.app.platform

import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef

import timber.log.Timber

private class RemoveLayerCleanupTask(
    private val source: ObjectRef<com.pridevia.core.domain.entity.VideoSource>,
    private val surface: AndroidPlatformSurface,
    private val handle: String,
    private val wasActiveVideo: BooleanRef
) {
    suspend operator fun invoke() {
        val s = source.element as com.pridevia.core.domain.entity.VideoSource
        when (s) {
            is com.pridevia.core.domain.entity.VideoSource.UsbCamera -> {
                surface.usbCamera.closeForHandle(handle)
                Timber.d("removeLayer: USB camera closed for $handle")
            }
            is com.pridevia.core.domain.entity.VideoSource.ActionCamera -> {
                surface.actionCamera.disconnect()
                Timber.d("removeLayer: Action camera disconnected for $handle")
            }
            is com.pridevia.core.domain.entity.VideoSource.Video -> {
                // Only the active video's playback is stopped
                if (wasActiveVideo.element) {
                    surface.mediaPlayer.stop()
                }
                Timber.d("removeLayer: Video stopped for $handle")
            }
            is com.pridevia.core.domain.entity.VideoSource.NetworkStream -> {
                surface.mediaPlayer.stop()
                surface.mediaPlayer.release()
                Timber.d("removeLayer: Media player released for $handle")
            }
            is com.pridevia.core.domain.entity.VideoSource.RemoteSource -> {
                // The receiver is removed under the surface's lock but stopped outside it, and a
                // handle with no receiver yields null, so stop is skipped.
                val toStop = synchronized(surface) { surface.remoteReceivers.remove(handle) }
                toStop?.stop()
                Timber.d("removeLayer: Remote source server stopped for $handle")
            }
            else -> {}
        }
    }
}
