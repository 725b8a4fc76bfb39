/*
 * Stops the surface's media player and does nothing else.
 */
package com.pridevia.app.platform

private class StopPlayerTask(
    private val surface: AndroidPlatformSurface
) {
    suspend operator fun invoke() {
        surface.mediaPlayer.stop()
    }
}
