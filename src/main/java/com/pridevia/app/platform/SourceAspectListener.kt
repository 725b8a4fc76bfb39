package com.pridevia.app.platform

/** Forwards a video's reported size to the surface for the given handle. */
internal class SourceAspectListener(
  private val surface: AndroidPlatformSurface,
  private val handle: String,
) : (Int, Int) -> Unit {

  override fun invoke(width: Int, height: Int) {
    // Width and height are passed on unchanged; zero values are not filtered here.
    surface.updateSourceAspect(handle, width, height)
  }
}
