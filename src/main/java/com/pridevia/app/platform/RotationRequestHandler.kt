/*
 * Turns a rotation request in degrees into a Rotation, stores it for the handle under the
 * surface's lock, then applies it to that handle's layer on the core's GL thread.
 */
package com.pridevia.app.platform

import com.solvinex.videorecorder.core.video.VideoCore

private class RotationRequestHandler(
    private val surface: AndroidPlatformSurface,
    private val core: VideoCore?,
    private val handle: String
) : (Int, Int) -> Unit {
    override fun invoke(slot: Int, degrees: Int) {
        android.util.Log.i("RemoteSource", "onRotationRequested: rot=${degrees}")
        // Any other angle, such as 45 or -90, falls back to R0.
        val rotation = when(degrees) { 90 -> com.pridevia.core.domain.entity.Rotation.R90; 180 -> com.pridevia.core.domain.entity.Rotation.R180; 270 -> com.pridevia.core.domain.entity.Rotation.R270; else -> com.pridevia.core.domain.entity.Rotation.R0 }
        synchronized(surface) { surface.handleToRotation[handle] = rotation }
        // With a null core or no layer for the handle nothing is applied, though the stored
        // rotation stays.
        core?.postToGlThread { surface.layerMap[handle]?.let { surface.updateRotation(it, rotation) } }
    }
}
