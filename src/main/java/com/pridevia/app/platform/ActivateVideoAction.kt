package com.pridevia.app.platform

import com.pridevia.core.domain.entity.VideoSource
import kotlinx.coroutines.CoroutineScope

/** Prepares the given video, applies its playback state and starts playback. */
internal class ActivateVideoAction(
  private val surface: AndroidPlatformSurface,
  private val source: VideoSource.Video,
) {

  suspend operator fun invoke(scope: CoroutineScope) {
    surface.mediaPlayer.prepare(source)
    // Prepare, then apply state, then start; start runs after the state is set.
    surface.applyVideoPlaybackState(source)
    surface.mediaPlayer.start()
  }
}
