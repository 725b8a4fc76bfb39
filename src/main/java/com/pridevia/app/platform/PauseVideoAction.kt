/*
 * Callable suspending action that pauses the media player held by the wrapped surface.
 */
package com.pridevia.app.platform

import kotlinx.coroutines.CoroutineScope

/** Pauses the surface's media player. */
internal class PauseVideoAction(private val surface: AndroidPlatformSurface) {

  suspend operator fun invoke(scope: CoroutineScope) {
    surface.mediaPlayer.pause()
  }
}
