/*
 * Prepares the media player with a video source, applies that video's playback state through the
 * surface, and only then starts playback.
 */
package com.pridevia.app.platform

private class PrepareVideoTask(
    private val surface: AndroidPlatformSurface,
    private val updated: com.pridevia.core.domain.entity.VideoSource.Video
) {
    suspend operator fun invoke() {
        surface.mediaPlayer.prepare(updated)
        surface.applyVideoPlaybackState(updated)
        surface.mediaPlayer.start()
    }
}
