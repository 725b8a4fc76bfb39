/*
 * Prepares the surface's media player with a network stream source and then starts it, so start
 * runs only after prepare returns.
 */
package com.pridevia.app.platform

private class NetworkStreamStartTask(
    private val surface: AndroidPlatformSurface,
    private val source: com.pridevia.core.domain.entity.VideoSource.NetworkStream
) {
    suspend operator fun invoke() {
        surface.mediaPlayer.prepare(source)
        surface.mediaPlayer.start()
    }
}
