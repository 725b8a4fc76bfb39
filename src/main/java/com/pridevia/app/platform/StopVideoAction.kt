/*
 * Callable suspending action that stops the media player held by the wrapped surface.
 */
package com.pridevia.app.platform

import kotlinx.coroutines.CoroutineScope

/** Stops the surface's media player. */
internal class StopVideoAction(private val surface: AndroidPlatformSurface) {

  suspend operator fun invoke(scope: CoroutineScope) {
    surface.mediaPlayer.stop()
  }
}
