package com.pridevia.core.platform

import com.pridevia.core.domain.entity.Resolution
import kotlinx.coroutines.flow.StateFlow

/**
 * PlatformVideoInput handles capture from a single video input source.
 */
interface PlatformVideoInput {
    /**
     * Start capturing from this video input source, targeting the given surface.
     *
     * @param targetSurface The surface to draw frames onto.
     * @param resolution Target capture resolution.
     */
    suspend fun open(targetSurface: Any, resolution: Resolution)

    /** Stop capturing and release resources. */
    suspend fun close()

    /** Whether this input is currently providing frames. */
    val isStreaming: StateFlow<Boolean>

    /**
     * Flip camera facing (front ↔ back).
     */
    suspend fun flipFacing()

    /**
     * The source kind name, matching [kindName].
     */
    val kind: String?
    
    /**
     * Set playback volume. No-op by default.
     */
    fun setVolume(volume: Float) {}
}
