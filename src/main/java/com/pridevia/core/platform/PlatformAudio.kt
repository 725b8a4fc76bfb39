package com.pridevia.core.platform

import kotlinx.coroutines.flow.StateFlow

/**
 * PlatformAudio encapsulates the audio capture and processing pipeline.
 *
 * ### Usage
 * ```kotlin
 * // Configure
 * audio.prepare(AudioConfig(
 *     sampleRate = 44100,
 *     channels = 1,
 *     bitrateBps = 128_000,
 *     maxInputSize = 4096,
 * ))
 *
 * audio.start()
 *
 * // Feed PCM data
 * audio.queueAudio(pcmBytes, presentationTimeUs)
 *
 * // Control
 * audio.pause()
 * audio.resume()
 * audio.stop()
 * audio.release()
 * ```
 */
interface PlatformAudio {
    /**
     * Prepare the encoder with the specified configuration.
     * Must be called before [start].
     */
    suspend fun prepare(config: AudioConfig): Result<Unit>

    /**
     * Start the audio encoder.
     * PCM data queued via [queueAudio] will be encoded to AAC.
     */
    suspend fun start(): Result<Unit>

    /**
     * Stop audio processing.
     */
    suspend fun stop()

    /**
     * Pause audio processing.
     */
    suspend fun pause()

    /**
     * Resume audio processing after pause.
     */
    suspend fun resume()

    /**
     * Release all resources.
     */
    suspend fun release()

    /**
     * Queue raw PCM audio data for encoding.
     *
     * @param data PCM sample data
     * @param presentationTimeUs presentation timestamp
     */
    fun queueAudio(data: ByteArray, presentationTimeUs: Long)

    /**
     * A plain Boolean read at each access. Unlike isRunning, it cannot be collected, so changes go
     * unseen unless polled.
     */
    fun isReady(): Boolean
    /**
     * A new collector gets the current value at once, then each change. Setting the same value
     * twice emits nothing.
     */
    val isRunning: StateFlow<Boolean>
}
