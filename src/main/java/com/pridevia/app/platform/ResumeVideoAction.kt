package com.pridevia.app.platform

import kotlinx.coroutines.CoroutineScope

/** Starts the surface's media player again. */
internal class ResumeVideoAction(private val surface: AndroidPlatformSurface) {

  suspend operator fun invoke(scope: CoroutineScope) {
    // Unlike the select and activate actions, this calls start() without a prepare() first.
    surface.mediaPlayer.start()
  }
}
