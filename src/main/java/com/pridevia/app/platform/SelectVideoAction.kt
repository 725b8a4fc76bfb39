package com.pridevia.app.platform

import com.pridevia.core.domain.entity.VideoSource
import kotlinx.coroutines.CoroutineScope

/** Prepares the updated video, applies its playback state and starts playback. */
internal class SelectVideoAction(
  private val surface: AndroidPlatformSurface,
  private val updated: VideoSource.Video,
) {

  suspend operator fun invoke(scope: CoroutineScope) {
    surface.mediaPlayer.prepare(updated)
    // Playback state is applied after prepare and before start, so start runs with it set.
    surface.applyVideoPlaybackState(updated)
    surface.mediaPlayer.start()
  }
}
