package com.pridevia.core.platform

import com.pridevia.core.domain.entity.VideoSource
import kotlinx.coroutines.flow.StateFlow

/**
 * PlatformMediaPlayer wraps platform-specific video/audio playback.
 *
 * ### Lifecycle
 * 1. [prepare] — Load the video source.
 * 2. [setSurface] — Bind to a rendering surface.
 * 3. [start] / [pause] / [stop] — Playback control.
 * 4. [release] — Free all resources.
 */
interface PlatformMediaPlayer {
    /**
     * Prepare the player with a video source.
     */
    suspend fun prepare(source: VideoSource.Video): Result<Unit>

    /**
     * Prepare the player with a network stream.
     */
    suspend fun prepare(source: VideoSource.NetworkStream): Result<Unit>

    /**
     * Bind to a rendering surface.
     *
     * @param surface Platform-specific rendering target.
     */
    fun setSurface(surface: Any?)

    /**
     * Start playback from the current position.
     */
    suspend fun start()

    /**
     * Pause playback.
     */
    suspend fun pause()

    /**
     * Stop playback.
     */
    suspend fun stop()

    /**
     * Seek to a specific position.
     *
     * @param positionMs Target position in milliseconds.
     */
    suspend fun seekTo(positionMs: Long)

    /**
     * Set playback volume.
     *
     * @param left Volume for left channel.
     * @param right Volume for right channel; defaults to [left].
     */
    fun setVolume(left: Float, right: Float = left)

    /**
     * Enable/disable looping.
     */
    fun setLooping(looping: Boolean)

    /**
     * Current playback progress as a StateFlow.
     */
    val progressMs: StateFlow<Long>

    /**
     * Total duration in milliseconds.
     */
    val durationMs: StateFlow<Long>

    /**
     * Whether the player is currently playing.
     */
    val isPlaying: StateFlow<Boolean>

    /**
     * Release all resources immediately.
     */
    fun release()
}
