package com.pridevia.app.platform

/** Moves the surface on to the next video for the given handle. */
internal class AdvanceVideoListAction(
  private val surface: AndroidPlatformSurface,
  private val handle: String,
) : () -> Unit {

  override fun invoke() {
    // Holding the handle lets this be used as a no-argument callback.
    surface.advanceVideoList(handle)
  }
}
