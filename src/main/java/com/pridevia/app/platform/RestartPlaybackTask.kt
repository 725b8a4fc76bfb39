/*
 * Rewinds the media player to position zero and starts it again, replaying from the beginning.
 */
package com.pridevia.app.platform

private class RestartPlaybackTask(
    private val surface: AndroidPlatformSurface
) {
    suspend operator fun invoke() {
        surface.mediaPlayer.seekTo(0)
        surface.mediaPlayer.start()
    }
}
