/*
 * Logs a camera frame size change for one layer handle, then passes the new width and height to
 * the surface's source-aspect update.
 */
package com.pridevia.app.platform

import timber.log.Timber

private class FrameSizeChangedHandler(
    private val handle: String,
    private val surface: AndroidPlatformSurface
) : (Int, Int) -> Unit {
    override fun invoke(w: Int, h: Int) {
        Timber.d("addLayer: Camera frame size changed for $handle: ${w}x${h}")
        surface.updateSourceAspect(handle, w, h)
    }
}
